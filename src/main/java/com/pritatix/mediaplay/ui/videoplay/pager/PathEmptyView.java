/*
 * Transparent page that holds the chat list widget. The constructor inflates the layout, makes its
 * background fully see-through and looks up the list once, so getChatListView can hand the same
 * widget out to callers. Those callers then feed the widget chat messages.
 */
package com.pritatix.mediaplay.ui.videoplay.pager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.ui.videoplay.widget.PlayerChatListWidget;

/**
 * 视频播放区域主界面布局
 */
public class PathEmptyView implements Page {

    private View baseView;
    private Context context;

    private PlayerChatListWidget playerChatListWidget;

    public PathEmptyView(Context context) {
        this.context = context;
        baseView = setContentView(LayoutInflater.from(context));
        // Alpha 00 makes the page see-through, so whatever is drawn beneath the pager stays
        // visible.
        baseView.setBackgroundColor(Color.parseColor("#00000000"));//透明
        playerChatListWidget = (PlayerChatListWidget) baseView.findViewById(R.id.player_chat_lv);
    }

    @Override
    public View getView() {
        return baseView;
    }

    @Override
    public View setContentView(LayoutInflater inflater) {
        // Null parent: the view is inflated unattached, and the ViewPager adapter in
        // PathVideoPager adds it when the page is shown.
        return inflater.inflate(R.layout.widget_path_empty_view, null);
    }


    public PlayerChatListWidget getChatListView() {
        return playerChatListWidget;
    }
}
