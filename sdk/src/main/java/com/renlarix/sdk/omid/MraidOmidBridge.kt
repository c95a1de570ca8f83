/*
 * Adds OMID to an MRAID ad: injectOmidScriptContentIntoAdm puts the service script into the
 * markup, and startSession opens an HTML session on the ad's WebView and starts it at once.
 */
package com.renlarix.sdk.omid

import android.content.Context
import android.webkit.WebView
import com.iab.omid.library.renlarix.ScriptInjector
import com.iab.omid.library.renlarix.adsession.AdSession
import com.iab.omid.library.renlarix.adsession.AdSessionContext
import com.renlarix.sdk.assetsmanager.RenlaRixAssetManager

/**
 * OMID for an MRAID ad: the OM SDK script goes into the markup, and the session measures the
 * ad's WebView.
 */
class MraidOmidBridge(private val context: Context) : OmidBridge() {

    fun injectOmidScriptContentIntoAdm(adm: String?): String? {
        if (adm == null) return null
        // Without the script asset, the markup passes through unchanged; a null markup stays null.
        val script = RenlaRixAssetManager.getSpecificAssetContentSync(OmidService.SERVICE_SCRIPT, context) ?: return adm
        return ScriptInjector.injectScriptContentIntoHtml(script, adm)
    }

    fun startSession(webView: WebView) {
        val sessionContext = AdSessionContext.createHtmlAdSessionContext(OmidService.getOmidPartner(), webView, null, null)
        // The WebView is registered before start, and the new session replaces whatever adSession
        // held.
        adSession = AdSession.createAdSession(sessionContext).apply {
            registerAdView(webView)
            start()
        }
    }
}
