/*
 * One-method callback through which the asset manager hands over an asset's text.
 */
package com.renlarix.sdk.assetsmanager

interface ResultCallback {
    /** The asset's text, or null when there is no such asset. */
    fun onResult(result: Any?)
}
