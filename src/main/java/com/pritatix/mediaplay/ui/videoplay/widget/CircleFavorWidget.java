/*
 * Inflates a layout holding a FavorLayout and plays its favor animation, either one favor per call
 * or as a timed burst. A burst is a CountDownTimer that calls addFavor on each tick. Only one
 * timer reference is kept, so starting a new burst or resetting cancels the previous one. Both add
 * paths are gated by isRunningStart.
 */
package com.pritatix.mediaplay.ui.videoplay.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.widget.FavorLayout;

/**
 * 直播爱心点赞动画view
 */
public class CircleFavorWidget extends RelativeLayout {
	
	private Logger logger = new Logger(this.getClass().getSimpleName());

	private FavorLayout mFavorLayout;
	private CountDownTimer countDownTimer;
	private boolean isRunningStart = true;

	public CircleFavorWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CircleFavorWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleFavorWidget(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.widget_circle_favor, this);
		mFavorLayout = (FavorLayout) findViewById(R.id.favorLayout);
		mFavorLayout.setFocusable(false);
	}

	/**
	 * 显示一个点赞动画
	 */
	public void showNewFavor() {
		if (isRunningStart)
			mFavorLayout.addFavor();
	}

	/**
	 * 模拟多次点赞效果
	 */
	public void showLikeShowSo(int number) {
		if (isRunningStart) {
			// Zero and negative counts also land here and show a single favor.
			if (number <= 1) {
				mFavorLayout.addFavor();
			} else {
				long interval = 300;
				// Cancelling the earlier burst keeps two timers from adding favors at the same
				// time.
				if (countDownTimer != null)
					countDownTimer.cancel();
				// The total time is number times 300 ms, worked out in long arithmetic. For number
				// 5 that is a 1500 ms timer that ticks about every 300 ms, giving roughly one
				// favor per tick and about five in all.
				countDownTimer = new CountDownTimer(number * interval, interval) {
					@Override
					public void onTick(long millisUntilFinished) {
						if (mFavorLayout != null) {
							mFavorLayout.addFavor();
						}
					}

					@Override
					public void onFinish() {

					}
				};
				countDownTimer.start();
			}
		}
	}

	/**
	 * 重置曲线动画view
	 */
	public void resetCircleFavor() {
		// The timer is cancelled before the layout is reset so that ticks still pending cannot add
		// favors to the cleared layout.
		if (countDownTimer != null)
			countDownTimer.cancel();
		mFavorLayout.resetFavorLayout();
	}
}
