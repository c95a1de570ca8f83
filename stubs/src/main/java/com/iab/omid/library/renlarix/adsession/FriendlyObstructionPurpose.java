/*
 * Stand-in for the OM SDK's obstruction purposes (see Omid.java).
 */
package com.iab.omid.library.renlarix.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
