/*
 * Mutable holder for a height and a width in public int fields.
 */
package com.pritatix.mediaplay.mode;

public class Dimension {

    public int mHeight, mWidth;
}
