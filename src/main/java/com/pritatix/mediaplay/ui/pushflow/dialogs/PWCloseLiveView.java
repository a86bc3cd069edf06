/*
 * Builds the summary popup for a finished live session: the stored user avatar, the given title, a
 * duration worked out from the start and end times, and the watch and like counts. Every view is
 * filled once inside the constructor, and nothing updates it afterwards. The finish button closes
 * the hosting Activity and dismisses the popup. The two overrides give BasePopup the bottom_dialog
 * layout, a resize-on-keyboard input mode and the take_photo_anim animation.
 */
package com.pritatix.mediaplay.ui.pushflow.dialogs;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.ui.widget.popup.BasePopup;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

public class PWCloseLiveView extends BasePopup {

    /**
     * The constructor does all the work right after super(context), so getView() already holds the
     * inflated layout when the views are looked up.
     */
    public PWCloseLiveView(Activity context, String title, long livingStartDates, long livingEndDates, String watchCounts, String likeCounts) {
        super(context);

        BezelImageView user_avatar = (BezelImageView) getView().findViewById(R.id.user_avatar);
        String headUrl = ShareedPreferenceUtils.getUserAvatar(getContext());
        /** 设置图片*/
        int size = (int) getContext().getResources().getDimension(R.dimen.retry_btn_width);
        // The retry_btn_width dimension is cast to int and used as both the width and the height
        // of the loaded avatar.
        showSmallHeaderImage(user_avatar, headUrl, size);

        TextView topTitle = (TextView) getView().findViewById(R.id.topTitle);
        topTitle.setText(title);

        /** 计算时间 */
        TextView timeZhibo = (TextView) getView().findViewById(R.id.timeZhibo);
        // Both timestamps are handed to MediaUtils.getTimeResult, and its text is put into the
        // string_4 format.
        String result = MediaUtils.getTimeResult(getContext(), livingStartDates, livingEndDates);
        timeZhibo.setText(getContext().getResources().getString(R.string.string_4, result));

        /** 计算人次 */
        TextView renci = (TextView) getView().findViewById(R.id.renci);
        // TextUtils.isEmpty is true for both null and "", so a missing count shows "0" and the
        // view is never left blank.
        if (!TextUtils.isEmpty(watchCounts)) {
            renci.setText(watchCounts);
        } else {
            renci.setText("0");
        }

        /** 计算赞几次 */
        TextView dianzan = (TextView) getView().findViewById(R.id.dianzan);
        if (!TextUtils.isEmpty(likeCounts)) {
            dianzan.setText(likeCounts);
        } else {
            dianzan.setText("0");
        }

        /** 设置点击事件 */
        Button finishBtn = (Button) getView().findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the hosting Activity first, then dismisses this popup.
                getContext().finish();
                dismissPopup();
            }
        });
    }

    @Override
    public View setContextInflate(LayoutInflater inflater) {
        // With a null parent, the root element's layout_ attributes from the XML are not applied
        // by inflate.
        return inflater.inflate(R.layout.bottom_dialog, null);
    }

    @Override
    public void setPopupAttrs(PopupWindow popupWindow) {
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.take_photo_anim);
    }

    private void showSmallHeaderImage(BezelImageView user_avatar, String headUrl, int size) {
        // Uses the same icon as placeholder and error image, so a failed load looks like an empty
        // avatar. dontAnimate skips the fade-in, and override fixes the decoded size to size by
        // size.
        Glide.with(getContext())
                .load(headUrl + "@!thumb")
                .override(size, size)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(user_avatar);
    }
}
