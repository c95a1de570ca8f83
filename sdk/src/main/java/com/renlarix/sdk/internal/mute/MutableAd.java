/*
 * Mute contract for ads: a muted flag plus a listener for mute changes, each with a setter and a
 * getter.
 */
package com.renlarix.sdk.internal.mute;

import com.renlarix.sdk.MuteChangedListener;

/**
 * An ad whose sound the app can switch.
 */
public interface MutableAd {
    void setMuted(boolean muted);

    boolean isMuted();

    MuteChangedListener getMuteChangedListener();

    void setMuteChangedListener(MuteChangedListener muteChangedListener);
}
