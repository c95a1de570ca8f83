/*
 * Maps each supported VAST protocol constant to the fixed integer that getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB video protocols.
 */
public enum Protocol {
    VAST_2(2),
    VAST_3(3),
    VAST_4(7);

    private final int value;

    Protocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
