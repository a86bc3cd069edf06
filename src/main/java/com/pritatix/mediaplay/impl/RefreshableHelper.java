/*
 * Callback contract for refresh state changes, setting up the refresh header height and supplying
 * the header view.
 */
package com.pritatix.mediaplay.impl;

import android.view.View;

public interface RefreshableHelper{

    public void onRefreshStateChanged(View v, int state);

    public boolean onInitRefreshHeight(int maxPartHeight);

    public View onInitRefreshHeaderView();


}
