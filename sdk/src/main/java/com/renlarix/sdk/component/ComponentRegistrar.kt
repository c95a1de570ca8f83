/*
 * Process-wide registry from ComponentType to renderer factory. The concurrent map lets any thread
 * register or look up components.
 */
package com.renlarix.sdk.component

import java.util.concurrent.ConcurrentHashMap

/**
 * The renderer components the SDK has, one per type; a later registration replaces an earlier one.
 */
object ComponentRegistrar {
    private val components = ConcurrentHashMap<ComponentType, AdRendererComponent>()

    @JvmStatic
    fun registerComponent(type: ComponentType, component: AdRendererComponent) {
        components[type] = component
    }

    @JvmStatic
    fun getComponent(type: ComponentType): AdRendererComponent? = components[type]
}
