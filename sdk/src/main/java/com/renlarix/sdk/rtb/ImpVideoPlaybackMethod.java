/*
 * Pairs the two page-load playback methods, sound on and sound off, with the OpenRTB codes that
 * getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB video playback methods.
 */
public enum ImpVideoPlaybackMethod {
    ON_PAGE_LOAD_WITH_SOUND_ON(1),
    ON_PAGE_LOAD_WITH_SOUND_OFF(2);

    private final int value;

    ImpVideoPlaybackMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
