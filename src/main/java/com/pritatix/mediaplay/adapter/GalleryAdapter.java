/*
 * Shows each ChatPersonMode as a round image in a RecyclerView. The image is loaded by Glide from
 * getA(), and a tap on an item passes that entry's getU() value to the registered listener. The
 * list is held by reference, so the owner must tell the adapter about changes through the
 * RecyclerView notify methods.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final List<ChatPersonMode> mDatas;
    /**
     * Used only as the Glide context for loading images.
     */
    private Context context;

    public interface OnItemClickLitener {
        void onItemClick(String userId);
    }

    /**
     * Read at bind time. Items bound before a listener is set get no click handler until they are
     * bound again.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public GalleryAdapter(Context context, List<ChatPersonMode> datas) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mDatas = datas;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached with a null list.
        return mDatas != null ? mDatas.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        BezelImageView mImg;

        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.circleimage_griditem,
                viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The image view is looked up once per holder here, not in the ViewHolder constructor, so
        // it is assigned only through this method.
        viewHolder.mImg = (BezelImageView) view
                .findViewById(R.id.iv_image);
        return viewHolder;
    }

    private void showSmallImage(BezelImageView imageView, String avatarUrl) {
        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        int number = mDatas.size();
        // Skips binding when the position is past the list's current size, which can happen if the
        // list shrank before the adapter was notified.
        if (position < number) {
            String url = mDatas.get(position).getA();
            // Captured as final so that each item's click reports its own entry's user id.
            final String userId = mDatas.get(position).getU();
            showSmallImage(viewHolder.mImg, url);

            if (mOnItemClickLitener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickLitener.onItemClick(userId);
                    }
                });
            }
        }
    }
}
