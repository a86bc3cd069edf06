/*
 * Fixed list adapter with five text rows in the platform simple_list_item_1 layout, with resource
 * strings resolved once when the adapter is built.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pritatix.mediaplay.R;

/**
 * The settings rows, in SettingsActivity.onItemClick's order: profile, user agreement, share to
 * WeChat Moments, share to Weibo, share to a WeChat friend.
 */
public class SettingsAdapter extends ArrayAdapter<String> {

    public SettingsAdapter(Context context) {
        // Backed by an array, so the list has a fixed size and ArrayAdapter add or remove would
        // throw UnsupportedOperationException.
        super(context, android.R.layout.simple_list_item_1, new String[]{
                context.getString(R.string.settings_profile),
                "用户协议",
                context.getString(R.string.share_to_moment),
                context.getString(R.string.share_to_weibo),
                context.getString(R.string.share_to_wechat)});
    }
}
