/*
 * Stand-in for the OM SDK's session context (see Omid.java): the partner and the WebView that
 * hosts the measured creative.
 */
package com.iab.omid.library.renlarix.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;

    private AdSessionContext(Partner partner, WebView webView) {
        this.partner = partner;
        this.webView = webView;
    }

    /**
     * Ignores contentUrl and customReferenceData; the OM SDK rejects customReferenceData over 256
     * characters.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and WebView are required");
        }
        return new AdSessionContext(partner, webView);
    }
}
