/*
 * Creates exchange services; every call returns a new instance, never a shared one.
 */
package com.renlarix.sdk.http;

public class AdExchangeServiceFactory {
    /**
     * A new service for each auction, so cancelling one auction leaves the others running.
     */
    public static AdExchangeService getAdExchangeService() {
        return new AdExchangeService();
    }
}
