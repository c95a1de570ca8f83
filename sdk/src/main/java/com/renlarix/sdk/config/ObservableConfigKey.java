/*
 * The keys of ObservableConfig. Each key's comment names the type stored under it, which the typed
 * getters depend on.
 */
package com.renlarix.sdk.config;

public enum ObservableConfigKey {
    /** utils.AdErrorCallback */
    AD_ERROR_CALLBACK,
    /** AdInstanceInfo */
    AD_INSTANCE_INFO,
    /** Boolean */
    FULLSCREEN,
    /** Long, milliseconds */
    MAX_CLOSE_BUTTON_DELAY,
    /** Boolean */
    MUTED,
    /** Integer anchor, 0 to 3 */
    POSITION,
    /** Boolean */
    ALLOW_CLICKTHROUGH_WITHOUT_TAP,
    /** Boolean */
    VPAID_ENABLED,
    /** Float, seconds */
    FORCE_SKIP_SECONDS,
    /** Float, seconds */
    BLOCK_SKIP_SECONDS,
    /** Boolean */
    TEST_MODE
}
