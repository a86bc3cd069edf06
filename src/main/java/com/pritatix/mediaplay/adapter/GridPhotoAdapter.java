/*
 * Fills a grid with square thumbnails. Each side is a third of the window width, and each image
 * comes from the cover URL of a UserActivities entry given through setUserActivitiesList. getView
 * reuses the recycled ImageView or builds one, then Glide loads the URL at that square size, with
 * one mipmap shown while loading and on failure.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class GridPhotoAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount returns 0 until setUserActivitiesList is called. The setter keeps
     * the caller's list object and does not call notifyDataSetChanged.
     */
    private List<UserActivities> userActivitiesList;
    private final int size;

    public GridPhotoAdapter(Context mContext) {
        context = mContext;
        userActivitiesList = new ArrayList<>();
        // Integer division drops any remainder. For example, a 1080-pixel window gives 360-pixel
        // cells, and a 1081-pixel one also gives 360.
        size = MediaUtils.getWindowWidth(context) / 3;
    }

    @Override
    public int getCount() {
        return userActivitiesList.size();
    }

    @Override
    public UserActivities getItem(int position) {
        return userActivitiesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView mainImage;
        // Recycled views are cast straight to ImageView, so only views built here need their size
        // and crop set.
        if (convertView == null) {
            mainImage = new ImageView(context);
            final AbsListView.LayoutParams param = new AbsListView.LayoutParams(size, size);
            mainImage.setLayoutParams(param);
            mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            mainImage = (ImageView) convertView;
        }
        String url = userActivitiesList.get(position).getCover_url();
        showImage(mainImage, url);
        return mainImage;
    }

    private void showImage(ImageView imageView, String url) {
        // override decodes at the cell size rather than the view's measured size.
        Glide.with(context).load(url)
                .override(size, size)
                .placeholder(R.mipmap.large_icon_ll)
                .error(R.mipmap.large_icon_ll)
                .into(imageView);
    }

    public void setUserActivitiesList(List<UserActivities> userActivitiesList) {
        this.userActivitiesList = userActivitiesList;
    }
}
