/*
 * UNKNOWN maps to null, which getValue returns as is; the other constants carry a one-letter code.
 */
package com.renlarix.sdk.user;

/**
 * The user's gender, with its OpenRTB value.
 */
public enum Gender {
    UNKNOWN(null),
    MALE("M"),
    FEMALE("F"),
    OTHER("O");

    private final String value;

    Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
