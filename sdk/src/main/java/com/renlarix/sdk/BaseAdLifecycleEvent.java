/*
 * The lifecycle steps common to every ad, as AdLifecycleEvent values.
 */
package com.renlarix.sdk;

public enum BaseAdLifecycleEvent implements AdLifecycleEvent {
    AD_DATA_LOAD_STARTED,
    AD_PRELOAD_COMPLETE,
    AD_RENDERED,
    AD_CLICKED
}
