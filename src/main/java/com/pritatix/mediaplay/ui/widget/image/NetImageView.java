/*
 * Displays remote images through Glide: each instance takes a request manager from its context
 * when constructed, and the load methods build requests from a URL. The loadImage overloads and
 * loadCommentIconImage all funnel into the five-argument loadImage. That method stores the request
 * in drawableRequestBuilder and hands it to formatBuilder, which attaches error, placeholder and
 * size options and then loads into this view. The bitmap methods instead load into a detached
 * target and report the decoded Bitmap to a listener.
 */
package com.pritatix.mediaplay.ui.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class NetImageView extends ImageView {
    /** 请求管理器 */
    protected RequestManager requestManager;
    /** 图片加载请求 */
    protected DrawableRequestBuilder drawableRequestBuilder;

    public NetImageView(Context context) {
        super(context);
        init();
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from all three constructors, so requestManager is set before any load method can be
     * called; Glide ties the requests it makes to the lifecycle of this context.
     */
    private void init() {
        requestManager = Glide.with(getContext());
    }


    /* 加载网络图片 */
    public void loadImage(String url, int errorResId) {
        loadImage(url, errorResId, 0);
    }

    /**
     * Passes 0 as the placeholder, which formatBuilder skips; a size of 120 becomes an override of
     * 120 by 120.
     */
    public void loadImage(String url, int errorResId, int size) {
        loadImage(url, errorResId, 0, size);

    }

    public void loadImage(String url, int errorResId, int placeHolderId, int size) {
        loadImage(url, errorResId, placeHolderId, size, size);
    }

    /**
     * 聊天界面专用
     * */
    public void loadCommentIconImage(String url, int resourcesId, int size) {
        loadImage(url, resourcesId, resourcesId, size, size);
    }

    /**
     * An empty or null URL starts no request, so the view keeps whatever it already shows and
     * drawableRequestBuilder keeps the previous request.
     */
    public void loadImage(String url, int errorResId, int placeHolderId, int width, int height) {
        if (!TextUtils.isEmpty(url)) {
            drawableRequestBuilder = requestManager.load(url);
            formatBuilder(errorResId, placeHolderId, width, height);
        }

    }

    /**
     * 返回可自定义的图片加载请求
     */
    public DrawableRequestBuilder loadCustomImage(String url) {
        // The builder comes back unstarted: the caller adds its own options and must call into()
        // itself, or nothing loads.
        return requestManager.load(url);
    }

    /**
     * 加载bitmap图片
     */
    public void loadBitmap(String url, int errorResourceId, final OnGlideBitmapListener listener) {
        // The bitmap goes only to the listener and this view's image is left unchanged; with a
        // null listener the result is dropped.
        requestManager.load(url).asBitmap().error(errorResourceId).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (listener != null) {
                    listener.glideBitmap(resource);
                }
            }
        });
    }

    /**
     * URL 加载图片 且 返回 Bitmap
     */

    public void loadAndResponseImage(String url, int errorResourceId, int placeResourceId, final OnGlideBitmapListener listener) {
        requestManager.load(url).asBitmap().error(errorResourceId).placeholder(placeResourceId).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Unlike loadBitmap, the view shows the bitmap before the listener is told.
                setImageBitmap(resource);
                if (listener != null) {
                    listener.glideBitmap(resource);
                }
            }
        });
    }

    /* 先填充后导入 */
    private void formatBuilder(int errorResId, int placeHolderId, int width, int height) {
        // Resource ids of 0 or less mean none, so those options are left to Glide's defaults.
        if (errorResId > 0) {
            drawableRequestBuilder.error(errorResId);
        }
        if (placeHolderId > 0) {
            drawableRequestBuilder.placeholder(placeHolderId);
        }

        // Size is overridden only when both sides are positive; a width of 200 with a height of 0
        // loads at the size Glide chooses.
        if (width > 0 && height > 0) {
            drawableRequestBuilder.override(width, height);
        }
        // Animation is turned off before into(), which starts the load; options set after into()
        // would not reach this request.
        drawableRequestBuilder.dontAnimate();
        drawableRequestBuilder.into(this);
    }

    //glide加载完成回调
    public interface OnGlideBitmapListener {
        //glide加载图片完毕
        void glideBitmap(Bitmap bitmap);
    }
}
