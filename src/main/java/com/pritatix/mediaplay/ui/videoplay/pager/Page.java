/*
 * Contract for a player page: inflate its root view and hand that view back.
 */
package com.pritatix.mediaplay.ui.videoplay.pager;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 播放器界面布局基类
 */
public interface Page {
    View getView();

    View setContentView(LayoutInflater inflater);
}
