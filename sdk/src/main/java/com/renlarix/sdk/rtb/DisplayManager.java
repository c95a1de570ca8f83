/*
 * Holds the one display manager, whose name string getValue returns for bid requests.
 */
package com.renlarix.sdk.rtb;

/**
 * The display manager named in bid requests.
 */
public enum DisplayManager {
    MFX("renlarix");

    private final String value;

    DisplayManager(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
