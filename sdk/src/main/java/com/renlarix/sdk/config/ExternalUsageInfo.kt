/*
 * Process-wide sets of string values, one set per usage type, which the app adds to and the SDK
 * queries.
 */
package com.renlarix.sdk.config

import java.util.concurrent.ConcurrentHashMap

/**
 * What the app tells the SDK about how it is used, for example the module it is called from.
 */
object ExternalUsageInfo {
    private val usageInfo = ConcurrentHashMap<UsageInfoType, MutableSet<String>>()

    @JvmStatic
    fun addUsageInfo(type: UsageInfoType, value: String) {
        // The per-type set ignores duplicates, so a repeated value is stored once.
        usageInfo.getOrPut(type) { ConcurrentHashMap.newKeySet() }.add(value)
    }

    @JvmStatic
    fun hasUsageInfo(type: UsageInfoType, value: String): Boolean = usageInfo[type]?.contains(value) == true
}
