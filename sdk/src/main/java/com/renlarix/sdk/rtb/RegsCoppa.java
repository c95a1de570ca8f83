/*
 * Maps the COPPA flag to the integer, 0 or 1, that getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB regs.coppa.
 */
public enum RegsCoppa {
    NO(0),
    YES(1);

    private final int value;

    RegsCoppa(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
