/*
 * A Java-callable static shortcut that registers a module name and version with TelemetryManager.
 */
package com.renlarix.sdk.telemetry

object ExceptionHandler {
    @JvmStatic
    fun registerModule(name: String, version: String) = TelemetryManager.registerModule(name, version)
}
