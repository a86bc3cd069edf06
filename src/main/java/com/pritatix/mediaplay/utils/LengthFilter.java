/*
 * Input filter that keeps a weighted character count within a limit. On each edit it totals the
 * weights of the existing text outside the replaced range, then accepts source characters one by
 * one while the total fits. It truncates the rest and records whether it had to.
 */
package com.pritatix.mediaplay.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Caps text at max units, a CJK ideograph (U+4E00 to U+9FA5) counting 2 and any other char 1,
 * as UpLoadPhotoActivity's counter counts. Input that does not fit is cut.
 */
public class LengthFilter implements InputFilter {

    private final int max;
    private boolean outOfBound;

    public LengthFilter(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Characters in dstart..dend are being replaced, so they are left out of the count.
        int used = 0;
        for (int i = 0; i < dest.length(); i++) {
            if (i < dstart || i >= dend) {
                used += weight(dest.charAt(i));
            }
        }
        int keep = start;
        // Example with max 10: the kept text uses 7 and the source is two ideographs. The first
        // brings the total to 9; the second would make 11, so only one is kept.
        while (keep < end && used + weight(source.charAt(keep)) <= max) {
            used += weight(source.charAt(keep));
            keep++;
        }
        // Reset on every call, so it reflects only the most recent edit.
        outOfBound = keep < end;
        if (!outOfBound) {
            // Null tells the framework to accept the source unchanged.
            return null;
        }
        // Surrogate halves each weigh 1. Dropping a trailing high surrogate avoids inserting half
        // of a pair.
        if (keep > start && Character.isHighSurrogate(source.charAt(keep - 1))) {
            keep--;
        }
        return source.subSequence(start, keep);
    }

    /**
     * True when the last text filtered had to be cut.
     */
    public boolean isOutOfBound() {
        return outOfBound;
    }

    private static int weight(char c) {
        return c >= '\u4e00' && c <= '\u9fa5' ? 2 : 1;
    }
}
