/*
 * Stand-in for the OM SDK's ad session (see Omid.java): keeps the ad view and the friendly
 * obstructions registered with it while the session runs.
 */
package com.iab.omid.library.renlarix.adsession;

import android.view.View;

import com.iab.omid.library.renlarix.Omid;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdSession {
    private final AdSessionContext context;
    private final Map<View, FriendlyObstructionPurpose> friendlyObstructions = new LinkedHashMap<>();
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionContext context) {
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        return new AdSession(context);
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        started = false;
        friendlyObstructions.clear();
    }

    /**
     * The OM SDK throws on a null view and checks detailedReason (50 characters at most, letters,
     * digits, spaces); this stub accepts null and ignores the reason.
     */
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        if (!finished && view != adView) {
            friendlyObstructions.put(view, purpose);
        }
    }

    public void removeAllFriendlyObstructions() {
        friendlyObstructions.clear();
    }

    public Map<View, FriendlyObstructionPurpose> getFriendlyObstructions() {
        return friendlyObstructions;
    }

    public boolean isStarted() {
        return started;
    }
}
