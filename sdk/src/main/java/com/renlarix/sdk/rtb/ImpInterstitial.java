/*
 * Maps interstitial or not to the OpenRTB 0 or 1 flag that getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB imp.instl.
 */
public enum ImpInterstitial {
    NOT_INTERSTITIAL(0),
    INTERSTITIAL_OR_FULLSCREEN(1);

    private final int value;

    ImpInterstitial(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
