/*
 * Settings the app turns on while it debugs; debugMode enables the SDK's debug log lines.
 */
package config

class DebugSettings {

    @JvmField
    var debugMode = false

    companion object {
        @JvmField
        val instance = DebugSettings()
    }
}
