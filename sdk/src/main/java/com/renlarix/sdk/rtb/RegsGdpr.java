/*
 * Maps the GDPR flag to the integer, 0 or 1, that getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB regs.ext.gdpr.
 */
public enum RegsGdpr {
    NO(0),
    YES(1);

    private final int value;

    RegsGdpr(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
