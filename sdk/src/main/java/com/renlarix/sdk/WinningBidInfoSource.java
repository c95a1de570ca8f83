/*
 * Lets an object expose the winning bid it holds, as a WinningBidInfo.
 */
package com.renlarix.sdk;

public interface WinningBidInfoSource {
    WinningBidInfo getWinningBidInfo();
}
