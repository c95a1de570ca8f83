/*
 * Holds the single OpenRTB secure flag, whose value getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB imp.secure.
 */
public enum ImpSecure {
    SECURE(1);

    private final int value;

    ImpSecure(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
