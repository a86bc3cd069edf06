package com.galbeno.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ApngImageView extends ImageView {
	/**
	 * The drawable last played or stopped, taken from the view on each call, since a later load
	 * puts a new one in the view.
	 */
	private ApngDrawable apngDrawable = null;

	private ApngDrawable.OnPlayLoopListener listener;

	public ApngImageView(Context context) {
		super(context);
	}

	public ApngImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ApngImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Init the shared ApngImageLoader used by ApngImageView
	 */
	public static void initApngImage(Context context) {
		ApngImageLoader apngImageLoader = ApngImageLoader.getInstance();
		apngImageLoader.init(context);
	}

	/**
	 * Load the apng file from url.
	 * @param apngUrl apng file's url
	 */
	public void loadApng(String apngUrl) {
		ApngImageLoader.getInstance().displayImage(apngUrl, this);
	}

	/**
	 * Load the apng file from url, playing it playNums times.
	 * @param apngUrl  apng file's url
	 * @param playNums loop times
	 */
	public void loadApng(String apngUrl, int playNums) {
		ApngImageLoader.ApngConfig config = new ApngImageLoader.ApngConfig(playNums, true, listener);
		ApngImageLoader.getInstance().displayApng(apngUrl, this, config);
	}

	/**
	 * start playing the apng imageView once.
	 */
	public void startPlayApng() {
		startPlayApng(1);
	}

	/**
	 * start playing the apng imageView
	 *
	 * @param playNums loop times
	 */
	public void startPlayApng(int playNums) {
		apngDrawable = ApngDrawable.getFromView(this);
		if (apngDrawable != null && !apngDrawable.isRunning()) {
			apngDrawable.setOnPlayLoopListener(listener);
			apngDrawable.setNumPlays(playNums);
			apngDrawable.start();
		}
	}

	/**
	 * stop changing the apng imageView
	 */
	public void stopPlayApng() {
		apngDrawable = ApngDrawable.getFromView(this);
		if (apngDrawable != null && apngDrawable.isRunning())
			apngDrawable.stop();
	}

	/**
	 * auto change the apng imageView
	 * if the animating  it will stop else start play
	 */
	public void autoPlayApng() {
		autoPlayApng(1);
	}

	/**
	 * auto change the apng imageView with playNums times
	 * if the animating  it will stop else start play
	 */
	public void autoPlayApng(int playNums) {
		apngDrawable = ApngDrawable.getFromView(this);
		if (apngDrawable != null) {
			if (apngDrawable.isRunning())
				apngDrawable.stop();
			else {
				apngDrawable.setOnPlayLoopListener(listener);
				apngDrawable.setNumPlays(playNums);
				apngDrawable.start();
			}
		}

	}

	/**
	 * set on apng play listen
	 */
	public void setOnApngPlayListener(ApngDrawable.OnPlayLoopListener listener) {
		this.listener = listener;
	}
}
