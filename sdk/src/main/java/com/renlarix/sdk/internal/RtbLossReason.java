/*
 * Causes for losing a won bid, from internal errors to creative and media problems.
 */
package com.renlarix.sdk.internal;

/**
 * Why a won bid could not be shown.
 */
public enum RtbLossReason {
    INTERNAL_ERROR,
    ASSET_LOAD_TIMEOUT,
    MEDIA_FILE_NOT_FOUND,
    UNSUPPORTED_MEDIA_FILE,
    CREATIVE_GENERAL
}
