/*
 * Video widget that inflates a PLVideoView together with a background ImageView and sets the
 * view's display aspect ratio during init. It creates an AudioManager and an AVOptions that
 * requests software decoding. It registers itself as the player's listener for preparation, info,
 * size change, buffering, completion, seek-complete and error events. All of those callbacks have
 * empty bodies here, and onInfo and onError return false.
 */
package com.pritatix.mediaplay.ui.videoplay.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pritatix.mediaplay.R;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

/**
 * 基于 PLVideoView 的视频播放控件
 */
public class PLVideoWidget extends RelativeLayout implements
		PLMediaPlayer.OnPreparedListener, PLMediaPlayer.OnInfoListener,
		PLMediaPlayer.OnVideoSizeChangedListener, View.OnLayoutChangeListener,
		PLMediaPlayer.OnBufferingUpdateListener, PLMediaPlayer.OnCompletionListener,
		PLMediaPlayer.OnErrorListener, PLMediaPlayer.OnSeekCompleteListener {

	/**
	 * Read only in init, so changing it later does not change the view's aspect ratio.
	 */
	private int mDisplayAspectRatio = 2;
	private PLVideoView plVideoView;
	private ImageView ivBgs;
	private AVOptions options;
	private AudioManager audio;


	public PLVideoWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PLVideoWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PLVideoWidget(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_plvideo_view, this);
		plVideoView = (PLVideoView) findViewById(R.id.video_view);
		ivBgs = (ImageView) findViewById(R.id.video_view_bgs);
		// This has to come after findViewById, because the view reference is null until the layout
		// has been inflated.
		plVideoView.setDisplayAspectRatio(mDisplayAspectRatio);
		audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		options = new AVOptions();
		// 软解码
		options.setInteger(AVOptions.KEY_MEDIACODEC, AVOptions.MEDIA_CODEC_SW_DECODE);
		// Each listener points back to this widget, so any handling for these events belongs in
		// the overrides below.
		plVideoView.setOnPreparedListener(this);
		plVideoView.setOnInfoListener(this);
		plVideoView.setOnVideoSizeChangedListener(this);
		plVideoView.setOnBufferingUpdateListener(this);
		plVideoView.setOnCompletionListener(this);
		plVideoView.setOnSeekCompleteListener(this);
		plVideoView.setOnErrorListener(this);
		plVideoView.requestFocus();
	}
	
	@Override
	public void onPrepared(PLMediaPlayer plMediaPlayer) {

	}

	@Override
	public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int i0,
			int i1) {

	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {

	}

	@Override
	public boolean onInfo(PLMediaPlayer plMediaPlayer, int i, int i1) {
		return false;
	}
	
	@Override
	public void onSeekComplete(PLMediaPlayer plMediaPlayer) {

	}

	@Override
	public boolean onError(PLMediaPlayer plMediaPlayer, int i) {
		return false;
	}

	@Override
	public void onCompletion(PLMediaPlayer plMediaPlayer) {

	}

	@Override
	public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int i) {

	}
}
