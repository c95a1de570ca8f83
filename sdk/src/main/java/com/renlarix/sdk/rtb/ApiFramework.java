package com.renlarix.sdk.rtb;

/**
 * OpenRTB API frameworks.
 */
public enum ApiFramework {
    VPAID2(2);

    private final int value;

    ApiFramework(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
