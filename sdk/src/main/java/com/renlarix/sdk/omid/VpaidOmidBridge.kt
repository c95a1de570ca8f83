/*
 * Adds OMID to a VPAID page in two steps. initAdSession creates the session and registers the
 * WebView, and startAdSession starts it later; calling start before init does nothing because
 * adSession is still null. The script injection leaves the page as it is when the asset is
 * missing.
 */
package com.renlarix.sdk.omid

import android.content.Context
import android.webkit.WebView
import com.iab.omid.library.renlarix.ScriptInjector
import com.iab.omid.library.renlarix.adsession.AdSession
import com.iab.omid.library.renlarix.adsession.AdSessionContext
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager

/**
 * OMID for a VPAID ad: the OM SDK script goes into the VPAID page, and the session measures its
 * WebView.
 */
class VpaidOmidBridge(private val context: Context) : OmidBridge() {
    /**
     * Each read builds a new Partner just to take its name or version.
     */
    val partnerName: String? get() = OmidService.getOmidPartner().name
    val partnerVersion: String? get() = OmidService.getOmidPartner().version

    fun injectServiceScript(html: String): String {
        val script = RenlaRixAssetManager.getSpecificAssetContentSync(OmidService.SERVICE_SCRIPT, context) ?: return html
        return ScriptInjector.injectScriptContentIntoHtml(script, html)
    }

    fun initAdSession(context: Context, webView: WebView) {
        adSession = AdSession.createAdSession(
            AdSessionContext.createHtmlAdSessionContext(OmidService.getOmidPartner(), webView, null, null)
        ).apply { registerAdView(webView) }
    }

    fun startAdSession() {
        adSession?.start()
    }

    fun finishAdSession() = finishSession()
}
