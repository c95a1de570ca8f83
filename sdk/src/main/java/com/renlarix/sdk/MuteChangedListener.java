/*
 * Told the new mute state each time sound is muted or unmuted.
 */
package com.renlarix.sdk;

public interface MuteChangedListener {
    void onMuteChanged(boolean muted);
}
