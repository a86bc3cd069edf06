/*
 * Shows a swipeable, auto-advancing banner of ads fetched from v1/ad/home. getBannerData starts
 * the request; on success the view parses the list into SplashMode items, tells the listener,
 * sizes the pager and fills it through the inner adapter. With more than one item it adds page
 * dots and starts a BannerHandler loop that moves to the next page every six seconds, based on
 * lastPosition, which the page listener keeps current. cancelLoop removes pending messages and
 * stops the loop.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.AgreementActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.SplashMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.ui.widget.image.NetImageView;
import com.pritatix.mediaplay.utils.MediaUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeBannerView extends RelativeLayout implements ResponseListener {
    /**
     * Milliseconds between automatic page changes.
     */
    private static final int DELAY_TIME = 6000;

    /**
     * Banner aspect ratio; the banner height is derived from the window width.
     */
    private static final int BANNER_TARGET_WIDTH = 1440;
    private static final int BANNER_TARGET_HEIGHT = 466;

    private HomeBannerListener listener;

    /**
     * Set only by a successful response, and read by the adapter and the loop.
     */
    private List<SplashMode> data;
    private ImageView[] circleViews;

    private ViewPager viewPager;
    private BannerHandler bannerHandler;
    /**
     * Index of the currently selected page. It starts at 0 to match the first highlighted dot.
     */
    private int lastPosition = 0;

    public HomeBannerView(Context context) {
        super(context);
    }

    public HomeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(HomeBannerListener listener) {
        this.listener = listener;
    }

    public void getBannerData() {
        GetRequest getRequest = new GetRequest("v1/ad/home", 0, this);
        getRequest.enqueue(getContext());
    }

    @Override
    public void onSuccessResponse(JSONObject jsonObject, String s, int i) throws JSONException {
        // The result field holds a JSON string that is parsed again for its list field. An empty
        // result, an empty list or zero items leave the listener uncalled.
        String result = jsonObject.getString("result");
        if (!TextUtils.isEmpty(result)) {
            String json = new JSONObject(result).getString("list");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<SplashMode>>() {}.getType();
                data = gson.fromJson(json, type);
                if (data != null && data.size() > 0) {
                    if (listener != null)
                        listener.onInflateFinish(true);
                    showView();
                }
            }
        }
    }

    @Override
    public void onFailResponse(String s, int i, int i1) {
        if (listener != null)
            listener.onInflateFinish(false);
    }

    @Override
    public void onExceptionResponse(String s, int i) {
        if (listener != null)
            listener.onInflateFinish(false);
    }

    private void showView() {
        viewPager = (ViewPager) findViewById(R.id.home_banner_view_pager);
        int windowWidth = MediaUtils.getWindowWidth(getContext());
        // Multiplying before dividing keeps integer precision: a window 1080 pixels wide gives
        // 1080 * 466 / 1440 = 349 pixels.
        int height = windowWidth * BANNER_TARGET_HEIGHT / BANNER_TARGET_WIDTH;
        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
        layoutParams.width = windowWidth;
        layoutParams.height = height;
        viewPager.setLayoutParams(layoutParams);
        viewPager.setAdapter(new HomeBannerAdapter());
        // A single banner gets no dots and no auto-scroll.
        if (data.size() > 1) {
            initCircleView();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Moving the highlight and storing the index lets the loop continue from
                    // whatever page the user swiped to.
                    circleViews[lastPosition].setSelected(false);
                    circleViews[i].setSelected(true);
                    lastPosition = i;
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            startLoop();
        }
    }

    private void initCircleView() {
        circleViews = new ImageView[data.size()];
        LinearLayout circle = (LinearLayout) findViewById(R.id.home_banner_circle_view);
        // All dots share one LayoutParams with a right margin only.
        int margin = (int) (getResources().getDimension(R.dimen.margin_5dp));
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margins.setMargins(0, 0, margin, 0);
        for (int i = 0; i < data.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(margins);
            imageView.setImageResource(R.drawable.circle_view_selector);
            circleViews[i] = imageView;
            circle.addView(imageView);
        }
        circleViews[0].setSelected(true);
    }

    private void startLoop() {
        // Each call creates a new handler. The message code sent here must match the check in
        // handleMessage.
        bannerHandler = new BannerHandler(this);
        bannerHandler.sendEmptyMessageDelayed(111, DELAY_TIME);
    }

    public void cancelLoop() {
        if (bannerHandler != null) {
            bannerHandler.removeCallbacksAndMessages(null);
            bannerHandler = null;
        }
    }

    /**
     * Holds the view weakly so queued messages do not keep it alive; if the view has been
     * collected, the loop simply stops.
     */
    private static class BannerHandler extends Handler {
        private final WeakReference<HomeBannerView> mBannerView;

        public BannerHandler(HomeBannerView bannerView) {
            mBannerView = new WeakReference<>(bannerView);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeBannerView bannerView = mBannerView.get();
            if (bannerView != null && msg.what == 111) {
                // Wraps after the last page: with 3 items and lastPosition 2, item becomes 0.
                int item = bannerView.lastPosition + 1;
                if (item >= bannerView.data.size())
                    item = 0;
                bannerView.viewPager.setCurrentItem(item);
                // Reschedules through the view's current handler. cancelLoop removes the messages
                // and sets that handler to null, which ends the loop.
                bannerView.bannerHandler.sendEmptyMessageDelayed(111, DELAY_TIME);
            }
        }
    }

    private final class HomeBannerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * Each page is a new NetImageView that shows the banner image over the placeholder
         * background. Tapping it opens AgreementActivity with the item's title and URL.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NetImageView view = new NetImageView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final SplashMode res = data.get(position);
            view.setBackgroundResource(R.mipmap.banner_show_image);
            view.loadImage(res.getImg(), R.mipmap.banner_show_image);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), AgreementActivity.class);
                    intent.putExtra("title", res.getTitle());
                    intent.putExtra("loadUrl", res.getUrl());
                    getContext().startActivity(intent);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself.
            return view == object;
        }
    }

    public interface HomeBannerListener {
        void onInflateFinish(boolean success);
    }
}
