/*
 * A shared registry that maps module names to versions. Registering a name again replaces its
 * version but keeps its first position, and readers always get a copy in registration order.
 */
package com.renlarix.sdk.telemetry

/**
 * The registry of the SDK modules that are loaded, sent with each telemetry report.
 */
object TelemetryManager {
    private val modules = LinkedHashMap<String, String>()

    @JvmStatic
    fun registerModule(name: String, version: String) {
        synchronized(modules) { modules[name] = version }
    }

    @JvmStatic
    fun registeredModules(): Map<String, String> = synchronized(modules) { LinkedHashMap(modules) }
}
