/*
 * Image view that shows a placeholder, loads a picture through the inherited request manager as a
 * small bitmap, blurs it and shows the result. Each call to loadBlurImage cancels the previous
 * target, resets the cached blur and starts a new load. The blurred bitmap is kept in bitmapCache
 * so callers can reuse it after it appears.
 */
package com.pritatix.mediaplay.ui.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pritatix.mediaplay.utils.ImageTools;

/**
 * Shows a blurred copy of a picture (a stream cover) and keeps that copy for the caller.
 */
public class BlurImageView extends NetImageView {
    /** The picture is shrunk to this size before blurring: cheap, and blurred anyway. */
    private static final int BLUR_SIZE = 160;
    /**
     * Passed to doBlur: 12/10 gives scale 1, so a 160-pixel bitmap is box-blurred at radius 12
     * without further shrinking.
     */
    private static final int BLUR_RADIUS = 12;
    /**
     * Set only when a load succeeds, and reset to null at the start of each new load.
     */
    private Bitmap bitmapCache;
    /**
     * Kept so the next call can cancel this load with Glide.clear.
     */
    private SimpleTarget<Bitmap> target;

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows resId until the picture is loaded (and if it fails), then the blurred picture.
     */
    public void loadBlurImage(String url, int resId) {
        // A load still running for the previous url must not land after this one.
        if (target != null) {
            Glide.clear(target);
        }
        // Cleared first so getBitmapCache never returns the previous picture's blur while the new
        // one loads.
        bitmapCache = null;
        setImageResource(resId);
        // The target size asks Glide to deliver a bitmap fitted to 160x160 rather than the
        // full-size picture.
        target = new SimpleTarget<Bitmap>(BLUR_SIZE, BLUR_SIZE) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Glide delivers onResourceReady on the main thread, so the blur runs there before
                // the bitmap is shown.
                bitmapCache = ImageTools.doBlur(resource, BLUR_RADIUS);
                setImageBitmap(bitmapCache);
            }
        };
        // SimpleTarget's default failure callback does nothing, so on a failed load the resId
        // placeholder stays and bitmapCache stays null.
        requestManager.load(url).asBitmap().into(target);
    }

    /** The blurred picture last shown, or null while none is loaded. */
    public Bitmap getBitmapCache() {
        return bitmapCache;
    }
}
