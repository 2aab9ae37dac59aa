/*
 * An error reported to the app: a code with its message. description() gives the text.
 */
package ads

open class SdkError(@JvmField val code: Int, @JvmField val message: String) {

    open fun description(): String = message

    override fun toString(): String = description()
}
