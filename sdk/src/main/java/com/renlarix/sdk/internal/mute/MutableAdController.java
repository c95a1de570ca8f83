/*
 * Implements MutableAd on top of the ad's ObservableConfig, keeping the flag under MUTED. Any
 * writer of that key, not only setMuted, reaches the app's listener. init must run before use: it
 * seeds the default only when no value exists, and it registers the config listener that forwards
 * changes.
 */
package com.renlarix.sdk.internal.mute;

import com.renlarix.sdk.AdInstanceInfo;
import com.renlarix.sdk.MuteChangedListener;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.config.ObservableConfigKey;

/**
 * An ad's mute state, kept under ObservableConfigKey.MUTED, where the renderers follow it.
 */
public class MutableAdController implements MutableAd {
    private final ObservableConfig observableConfig;
    private final boolean mutedByDefault;
    private final AdInstanceInfo adInstanceInfo;
    private MuteChangedListener muteChangedListener;

    public MutableAdController(ObservableConfig observableConfig, boolean mutedByDefault, AdInstanceInfo adInstanceInfo) {
        this.observableConfig = observableConfig;
        this.mutedByDefault = mutedByDefault;
        this.adInstanceInfo = adInstanceInfo;
    }

    /**
     * Sets the default mute state and tells the listener of every later change.
     */
    public void init() {
        // An earlier value beats the default: if MUTED is set to false before init, sound stays on
        // even when mutedByDefault is true.
        if (!observableConfig.hasValue(ObservableConfigKey.MUTED)) {
            observableConfig.setValue(ObservableConfigKey.MUTED, mutedByDefault);
        }
        // Added after seeding, so the default never reaches the app's listener. The listener field
        // is read at each change, so setMuteChangedListener works whether it is called before or
        // after init.
        observableConfig.addListener((key, value) -> {
            if (key == ObservableConfigKey.MUTED && muteChangedListener != null) {
                try {
                    // A removed (null) value is reported as unmuted.
                    muteChangedListener.onMuteChanged(Boolean.TRUE.equals(value));
                } catch (Throwable e) {
                    StabilityHelper.logException(adInstanceInfo.getOwner(), e);
                }
            }
        });
    }

    @Override
    public void setMuted(boolean muted) {
        observableConfig.setValue(ObservableConfigKey.MUTED, muted);
    }

    @Override
    public boolean isMuted() {
        return observableConfig.getBooleanValue(ObservableConfigKey.MUTED);
    }

    @Override
    public MuteChangedListener getMuteChangedListener() {
        return muteChangedListener;
    }

    @Override
    public void setMuteChangedListener(MuteChangedListener muteChangedListener) {
        this.muteChangedListener = muteChangedListener;
    }
}
