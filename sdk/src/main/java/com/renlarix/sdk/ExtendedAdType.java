package com.renlarix.sdk;

/**
 * The kind of extended controller an ad is shown with.
 */
public interface ExtendedAdType {
}
