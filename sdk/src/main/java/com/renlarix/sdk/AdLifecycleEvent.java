package com.renlarix.sdk;

/**
 * A step in an ad's life, reported by the renderers and their extended controllers.
 */
public interface AdLifecycleEvent {
}
