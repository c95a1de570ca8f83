/*
 * Names the media types by their config strings and turns a config string back into a type.
 */
package com.renlarix.sdk.rtb;

/**
 * The media types an endpoint can bid for, by their name in the SDK config.
 */
public enum MfxMediaType {
    BANNER("banner"),
    VIDEO("video"),
    NATIVE("native");

    private final String value;

    MfxMediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null for a name that is none of these.
     */
    public static MfxMediaType fromValue(String value) {
        // The match ignores case, so Video gives VIDEO; an unknown or null name gives null,
        // because equalsIgnoreCase(null) is false.
        for (MfxMediaType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
