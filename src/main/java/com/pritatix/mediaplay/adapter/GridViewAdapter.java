/*
 * Shows a fixed list of image URLs as a grid of square thumbnails, each a third of the window
 * width. getView reuses the recycled ImageView or builds one, then Glide loads the URL at that
 * square size, falling back to one mipmap while loading or on error.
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
import com.pritatix.mediaplay.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private final Context context;
    private List<String> photosUrl;
    private final int size;

    public GridViewAdapter(Context mContext, List<String> photos) {
        context = mContext;
        photosUrl = new ArrayList<>();
        // The field ends up holding the caller's list object, not a copy. Later edits to that list
        // appear on the next getView, and a null list makes getCount throw.
        photosUrl = photos;
        // Cell side in pixels, for example 1080 / 3 = 360. Both the cell layout and Glide's decode
        // size use it.
        size = MediaUtils.getWindowWidth(context) / 3;
    }

    @Override
    public int getCount() {
        return photosUrl.size();
    }

    @Override
    public String getItem(int position) {
        return photosUrl.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView mainImage;
        if (convertView == null) {
            mainImage = new ImageView(context);
            final AbsListView.LayoutParams param = new AbsListView.LayoutParams(size, size);
            mainImage.setLayoutParams(param);
            mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            // A recycled view keeps the size and CENTER_CROP set when it was created.
            mainImage = (ImageView) convertView;
        }
        String url = photosUrl.get(position);
        showImage(mainImage, url);
        return mainImage;
    }

    private void showImage(ImageView imageView, String url) {
        // Decoding at size by size keeps each bitmap no larger than its cell.
        Glide.with(context).load(url)
                .override(size, size)
                .placeholder(R.mipmap.large_icon_ll)
                .error(R.mipmap.large_icon_ll)
                .into(imageView);
    }
}
