/*
 * Holds the one geo type, GPS, together with the OpenRTB code that getValue returns.
 */
package com.renlarix.sdk.rtb;

/**
 * OpenRTB geo.type.
 */
public enum LocationType {
    GPS_LOCATION_SERVICES(1);

    private final int value;

    LocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
