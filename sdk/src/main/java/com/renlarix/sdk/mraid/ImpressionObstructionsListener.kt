/*
 * Keeps OMID friendly obstructions in step with the view tree. On each change it clears the bridge
 * and re-adds the reported views as not visible. It then restores the close button and the
 * external obstructions.
 */
package com.renlarix.sdk.mraid

import android.view.View
import android.webkit.WebView
import com.renlarix.sdk.omid.MraidOmidBridge
import com.renlarix.sdk.omid.OmidFriendlyObstructionPurpose
import com.renlarix.sdk.omid.viewtree.ViewTreeInspector

internal class ImpressionObstructionsListener(
    private val bridge: MraidOmidBridge,
    private val webView: WebView,
    private val renderer: MraidAdRenderer
) : ViewTreeInspector.ObstructionsChangeListener {
    override fun onChanged(friendlyObstructions: List<View>?) {
        // Clearing first means views that left the tree no longer count as obstructions.
        bridge.removeAllFriendlyObstructions()
        if (friendlyObstructions != null) {
            for (view in friendlyObstructions) {
                // The close button and external views are skipped here because the two renderer
                // calls below re-add them.
                if (view !== renderer.closeBtn && !renderer.externalFriendlyObstructions
                        .contains(view)
                ) {
                    bridge.addFriendlyObstruction(
                        view,
                        OmidFriendlyObstructionPurpose.NOT_VISIBLE,
                        null
                    )
                }
            }
        }
        renderer.updateCloseBtnAsOmidFriendlyObstruction()
        renderer.addRegisteredExternalFriendlyObstructions()
    }
}
