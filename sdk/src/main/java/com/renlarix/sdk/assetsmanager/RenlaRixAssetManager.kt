/*
 * Reads a named asset fully into a string, either on the caller's thread or on a background thread
 * that then calls back.
 */
package com.renlarix.sdk.assetsmanager

import android.content.Context
import com.renlarix.sdk.concurrency.safelyRunOnBgThread

/**
 * The SDK's text assets (templates and scripts), read from the app's assets by name.
 */
object RenlaRixAssetManager {
    @JvmStatic
    fun getSpecificAssetContentSync(name: String, context: Context): String? = try {
        context.assets.open(name).bufferedReader().use { it.readText() }
    } catch (e: java.io.IOException) {
        // A missing or unreadable asset gives null instead of an exception; any other exception
        // still propagates.
        null
    }

    /** Reads the asset on a background thread and hands it to callback there. */
    @JvmStatic
    fun getSpecificAssetContent(name: String, context: Context, callback: ResultCallback) {
        safelyRunOnBgThread {
            callback.onResult(getSpecificAssetContentSync(name, context))
        }
    }
}
