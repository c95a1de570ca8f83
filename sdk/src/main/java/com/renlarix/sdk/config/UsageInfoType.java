/*
 * Categories under which ExternalUsageInfo stores the app's usage values.
 */
package com.renlarix.sdk.config;

public enum UsageInfoType {
    /** The module (engine or plug-in) the app uses the SDK from. */
    MODULE
}
