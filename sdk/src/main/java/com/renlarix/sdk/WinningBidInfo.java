/*
 * Immutable holder for a winning bid's price and its width and height, fixed in the constructor
 * and read through getters.
 */
package com.renlarix.sdk;

/**
 * The bid an ad won with.
 */
public class WinningBidInfo {
    private final float price;
    private final int width;
    private final int height;

    public WinningBidInfo(float price, int width, int height) {
        this.price = price;
        this.width = width;
        this.height = height;
    }

    public float getPrice() {
        return price;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
