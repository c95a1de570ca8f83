/*
 * Pairs each device type with an OpenRTB integer code, which getValue returns instead of the
 * ordinal.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB device types.
 */
public enum DeviceType {
    PHONE(4),
    TABLET(5);

    private final int value;

    DeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
