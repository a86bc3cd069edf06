/*
 * Shows a broadcaster header of avatar, name and watch count, and turns a tap anywhere on it into
 * a profile-card request. setContentView inflates widget_head_top into this group, and
 * initBaseRelative then finds the three child views in it and gives each of them, plus the group
 * itself, its own ProfileCardListener. Callers push data in through the three update methods and
 * register one OnUserProfileCardListener that every tap reports to.
 */
package com.pritatix.mediaplay.ui.pushflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.ui.base.BaseRelativeGroup;
import com.pritatix.mediaplay.ui.pushflow.callback.OnUserProfileCardListener;
import com.pritatix.mediaplay.widget.BezelImageView;

public class HeadTopWidget extends BaseRelativeGroup {

    private BezelImageView bezelImageView;
    private TextView tvName, tvLookNum;

    private int headSize;

    private OnUserProfileCardListener listener;

    public HeadTopWidget(Context context) {
        super(context);
    }

    public HeadTopWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadTopWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setContentView(LayoutInflater inflater) {
        inflater.inflate(R.layout.widget_head_top, this);
    }

    @Override
    protected void initBaseRelative() {
        // Read as a float dimension and truncated to whole pixels; it is used as both width and
        // height when the avatar is loaded.
        headSize = (int) getResources().getDimension(R.dimen.retry_btn_height);

        bezelImageView = (BezelImageView) findViewById(R.id.iv_image);
        tvName = (TextView) findViewById(R.id.title);
        tvLookNum = (TextView) findViewById(R.id.water);

        this.setOnClickListener(new ProfileCardListener());
        bezelImageView.setOnClickListener(new ProfileCardListener());
        tvName.setOnClickListener(new ProfileCardListener());
        tvLookNum.setOnClickListener(new ProfileCardListener());
    }

    /**
     * Appends the suffix to the given URL and loads the image scaled to a headSize square into the
     * avatar view. The same small header icon shows while the image loads and when the load fails.
     */
    public void updateHeadIv(String headUrl) {
        Glide.with(getContext()).load(headUrl + "@!thumb").override(headSize, headSize)
                .placeholder(R.mipmap.small_header_icon).error(R.mipmap.small_header_icon)
                .dontAnimate().into(bezelImageView);
    }

    public void updateTitle(String title) {
        tvName.setText(title);
    }

    /**
     * Formats lookNum into the live_watch_info string resource rather than showing the bare value.
     */
    public void updateLookNum(String lookNum) {
        tvLookNum.setText(getResources().getString(R.string.live_watch_info,
                lookNum));
    }

    public void setOnUserProfileCardListener(
            OnUserProfileCardListener onUserProfileCardListener) {
        listener = onUserProfileCardListener;
    }

    private class ProfileCardListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Sends null instead of a user id, so all four views produce the same call.
            if (listener != null) {
                listener.userProfileCard(null);
            }
        }

    }
}
