/*
 * Shows gift message rows with the sender's avatar, name, gift name and a fixed gift image. Each
 * row slides in from its animation resource every time it is bound. Each bind also calls
 * showRingRotate, which after a delay counts "X1", "X2", and so on into jiabeiText, with a
 * scale-and-shake pulse from tada. Timers and pending starts are kept per ViewHolder, so they
 * follow the reused row view, not the data position. tada and nope are static ObjectAnimator
 * builders that take any View.
 */
package com.pritatix.mediaplay.adapter;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.GiftMode;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.List;

public class GiftBaseAdapter extends BaseAdapter {
    private static final String TAG = "GiftBaseAdapter";
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<GiftMode> datas;
    /**
     * Posts each row's delayed counter start, so binding the row again can take it back.
     */
    private final Handler handler = new Handler();

    public GiftBaseAdapter(Context context, List<GiftMode> datas) {
        this.context = context;
        this.datas = datas;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void showSmallImage(final String userAvatar, final BezelImageView imageView) {
        Glide.with(context)
                .load(userAvatar)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before the holder is set up. An out-of-range position throws here, before any
        // inflation.
        final GiftMode mode = datas.get(position);
        GiftViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_gift_message, parent, false);
            viewHolder = new GiftViewHolder();
            viewHolder.header = (BezelImageView) convertView.findViewById(R.id.header);
            viewHolder.username = (TextView) convertView.findViewById(R.id.username);
            viewHolder.giftName = (TextView) convertView.findViewById(R.id.giftName);
            viewHolder.jiabeiText = (TextView) convertView.findViewById(R.id.jiabeiText);
            viewHolder.giftImg = (ImageView) convertView.findViewById(R.id.giftImg);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GiftViewHolder) convertView.getTag();
        }

        showSmallImage(mode.getHeaderUrl(), viewHolder.header);
        viewHolder.username.setText(mode.getUserName());
        viewHolder.giftName.setText(mode.getGiftName());
        // Restarted on every bind, so scrolling a row back into view starts its count again from
        // X1. Until the first tick, jiabeiText keeps whatever text it last had.
        showRingRotate(viewHolder);
        // Always the same resource, whatever the mode holds.
        viewHolder.giftImg.setImageResource(R.mipmap.gift_b001);

        // Loaded and started on every getView call, including rebinds of recycled rows.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        convertView.startAnimation(anim);

        return convertView;
    }

    /**
     * A factor of 1 gives rotation swings of plus or minus 4 degrees.
     */
    public static ObjectAnimator tada(View view) {
        return tada(view, 1f);
    }

    private void playHeartbeatAnimation(TextView view) {
        ObjectAnimator animator = GiftBaseAdapter.tada(view);
        // A repeat count of 1 means two runs of 1000 ms each. Every 500 ms tick starts a new one
        // on the same view, so pulses overlap in time.
        animator.setRepeatCount(1);
        animator.start();
    }

    /**
     * Over 1000 ms, scale goes 1 to 1.9 by 10%, 2.1 from 30% to 90%, then back to 1. Rotation
     * swings between plus and minus 4 times shakeFactor from 10% to 90% and is 0 at both ends. For
     * example, shakeFactor 2 gives swings of plus and minus 8 degrees.
     */
    public static ObjectAnimator tada(View view, float shakeFactor) {

        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, 1.9f),
                Keyframe.ofFloat(.2f, 1.9f),
                Keyframe.ofFloat(.3f, 2.1f),
                Keyframe.ofFloat(.4f, 2.1f),
                Keyframe.ofFloat(.5f, 2.1f),
                Keyframe.ofFloat(.6f, 2.1f),
                Keyframe.ofFloat(.7f, 2.1f),
                Keyframe.ofFloat(.8f, 2.1f),
                Keyframe.ofFloat(.9f, 2.1f),
                Keyframe.ofFloat(1f, 1f)
        );

        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(.1f, 1.9f),
                Keyframe.ofFloat(.2f, 1.9f),
                Keyframe.ofFloat(.3f, 2.1f),
                Keyframe.ofFloat(.4f, 2.1f),
                Keyframe.ofFloat(.5f, 2.1f),
                Keyframe.ofFloat(.6f, 2.1f),
                Keyframe.ofFloat(.7f, 2.1f),
                Keyframe.ofFloat(.8f, 2.1f),
                Keyframe.ofFloat(.9f, 2.1f),
                Keyframe.ofFloat(1f, 1f)
        );

        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.1f, -4f * shakeFactor),
                Keyframe.ofFloat(.2f, -4f * shakeFactor),
                Keyframe.ofFloat(.3f, 4f * shakeFactor),
                Keyframe.ofFloat(.4f, -4f * shakeFactor),
                Keyframe.ofFloat(.5f, 4f * shakeFactor),
                Keyframe.ofFloat(.6f, -4f * shakeFactor),
                Keyframe.ofFloat(.7f, 4f * shakeFactor),
                Keyframe.ofFloat(.8f, -4f * shakeFactor),
                Keyframe.ofFloat(.9f, 4f * shakeFactor),
                Keyframe.ofFloat(1f, 0f)
        );

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, pvhRotate).setDuration(1000);
    }

    /**
     * Shakes the view sideways by delta pixels, taken from profile_text_padding. It alternates
     * minus and plus delta at 10, 26, 42, 58, 74 and 90% of 500 ms and returns to 0 at the end.
     * With a delta of 10, the offsets go 0, -10, 10, -10, 10, -10, 10, 0.
     */
    public static ObjectAnimator nope(View view) {
        int delta = view.getResources().getDimensionPixelOffset(R.dimen.profile_text_padding);

        PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0f)
        );

        return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
    }

    private static class GiftViewHolder {
        BezelImageView header;
        TextView username;
        TextView giftName;
        TextView jiabeiText;
        ImageView giftImg;
        // The row's pending counter start and running counter, cancelled when the row is bound again.
        Runnable ringStart;
        CountDownTimer ringTimer;
    }

    /**
     * After a 2000 ms delay, runs a 5000 ms timer ticking every 500 ms, about ten ticks. Each tick
     * shows "X" plus the row's own counter and plays the pulse. A row bound again first drops its
     * earlier start and timer.
     */
    private void showRingRotate(final GiftViewHolder holder) {
        final TextView textView = holder.jiabeiText;
        // Drops this holder's still-pending start, so a quick rebind does not queue a second
        // timer.
        handler.removeCallbacks(holder.ringStart);
        if (holder.ringTimer != null) {
            // Stops a timer that is already running, so two counters never write into the same
            // reused TextView.
            holder.ringTimer.cancel();
        }

        // The handler is bound to the looper of the thread that built the adapter, the main
        // thread, as getView is; the timer and the text updates run there too.
        holder.ringStart = new Runnable() {
            @Override
            public void run() {
                CountDownTimer countDownTimer = new CountDownTimer(5000, 500) {
                    /**
                     * Counter of this timer alone. Each tick advances it and onFinish sets it back
                     * to 0.
                     */
                    private int number;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        number++;
                        textView.setText("X" + number);
                        playHeartbeatAnimation(textView);
                    }

                    @Override
                    public void onFinish() {
                        number = 0;
                    }
                };
                // Stored only once the delayed start runs. A rebind before then is handled by
                // removeCallbacks, and a rebind after it is handled by cancel.
                holder.ringTimer = countDownTimer;
                countDownTimer.start();
            }
        };
        handler.postDelayed(holder.ringStart, 2000);
    }
}
