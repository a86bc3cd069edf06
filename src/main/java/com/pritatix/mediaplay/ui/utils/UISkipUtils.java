package com.pritatix.mediaplay.ui.utils;

import android.content.Context;
import android.content.Intent;

import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.ui.pushflow.NewMediaPlayerActivity;
import com.pritatix.mediaplay.network.request.WatchStreamRequest;

import java.util.ArrayList;

/**
 * 跳转工具类
 *
 */
public class UISkipUtils {

	/**
	 * Opens the viewer screen for the chosen item: WatchStreamRequest looks the stream up and
	 * starts VideoPlayerActivity with its details.
	 */
	public static void startVideoPlayerActivity(Context mContext,int pos,ArrayList<FlyVideoMode> datas) {
		new WatchStreamRequest(mContext, datas.get(pos).getActivity_id()).enqueue();
	}

    public static void startNewMediaPlayerActivity(Context mContext,String oid) {
        Intent intent = new Intent(mContext, NewMediaPlayerActivity.class);
        // The oid travels under the key "description", not under a key named after it.
        intent.putExtra("description", oid);
        mContext.startActivity(intent);
    }

}
