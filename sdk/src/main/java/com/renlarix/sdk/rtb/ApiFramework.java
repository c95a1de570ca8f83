/*
 * getValue returns the OpenRTB code, such as 6 for MRAID_3, whose ordinal is 2.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB API frameworks.
 */
public enum ApiFramework {
    VPAID2(2),
    MRAID_2(5),
    MRAID_3(6);

    private final int value;

    ApiFramework(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
