/*
 * Display names of the ad networks, by network id.
 */
package ads

object AdTypes {

    @JvmStatic
    fun nameOf(networkId: Int): String = "Network $networkId"
}
