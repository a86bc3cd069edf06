package com.pritatix.mediaplay.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.ui.pushflow.NewMediaPlayerActivity;
import com.pritatix.mediaplay.ui.videoplay.FlyVideoPlayerActivity;

import java.util.ArrayList;

/**
 * 跳转工具类
 *
 */
public class UISkipUtils {

	/**
	 * The extras keys "index" (start position) and "datas" (the video list) are the contract with
	 * FlyVideoPlayerActivity.
	 */
	public static void startVideoPlayerActivity(Context mContext,int pos,ArrayList<FlyVideoMode> datas) {
		Intent intent = new Intent(mContext, FlyVideoPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", pos); 
		bundle.putParcelableArrayList("datas", datas);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

    public static void startNewMediaPlayerActivity(Context mContext,String oid) {
        Intent intent = new Intent(mContext, NewMediaPlayerActivity.class);
        // The oid travels under the key "description", not under a key named after it.
        intent.putExtra("description", oid);
        mContext.startActivity(intent);
    }

}
