/*
 * Binds live-stream entries to feed rows showing avatar, nickname, description, viewer count, like
 * and comment counts and a square cover image. Row layout is adjusted once when a row is inflated,
 * and listeners are reattached on every bind so they capture the current entry. Taps open the
 * video player over the whole list, open the host's profile, send a like that updates the count
 * locally, or show a share popup. setAlbums swaps in a new list and redraws, and setListener lets
 * a host hear like taps.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.ProfileActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.mode.HostStreamMode;
import com.pritatix.mediaplay.network.request.LikeRequest;
import com.pritatix.mediaplay.popupwindow.SharePopupWindow;
import com.pritatix.mediaplay.ui.utils.UISkipUtils;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ConstantAdapter extends BaseAdapter {
    private final Context context;
    private List<HostStreamMode> mode;
    private final LayoutInflater layoutInflater;
    /**
     * Window width read once in the constructor; covers are sized to this width on both sides.
     */
    private final int bigPhotoSize;
    /**
     * Used only to fill in a viewer count when the entry has none.
     */
    private Random random;
    /**
     * Optional. While it is null, favorClick is skipped.
     */
    private LikeEventListner mListener;

    public void setListener(LikeEventListner listener) {
        this.mListener = listener;
    }

    public ConstantAdapter(Context context) {
        this.context = context;
        mode = new ArrayList<>();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bigPhotoSize = MediaUtils.getWindowWidth(context);
        random = new Random();
    }

    @Override
    public int getCount() {
        return mode.size();
    }

    @Override
    public Object getItem(int position) {
        return mode.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_homefragment_new, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.headPortrait = (BezelImageView) convertView.findViewById(R.id.head_portrait);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
            // These changes are made only when a row is inflated: the date and more button are
            // hidden, the viewer count and live badge are shown, and the cover becomes a square of
            // window width. Recycled rows keep them.
            viewHolder.date.setVisibility(View.GONE);
            viewHolder.mainImage = (ImageView) convertView.findViewById(R.id.home_main_image);
            ViewGroup.LayoutParams params = viewHolder.mainImage.getLayoutParams();
            params.height = bigPhotoSize;
            params.width = bigPhotoSize;
            viewHolder.mainImage.setLayoutParams(params);

            viewHolder.description = (TextView) convertView.findViewById(R.id.home_description);
            viewHolder.likeButton = (ImageView) convertView.findViewById(R.id.ic_star_count_active);
            viewHolder.likeCount = (TextView) convertView.findViewById(R.id.tv_star_count_active);
            viewHolder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            viewHolder.shareBtn = (ImageView) convertView.findViewById(R.id.home_share);
            viewHolder.moreBtn = (ImageButton) convertView.findViewById(R.id.more_button);
            viewHolder.moreBtn.setVisibility(View.GONE);
            viewHolder.watcherCount = (TextView) convertView.findViewById(R.id.watcher_number);
            viewHolder.watcherCount.setVisibility(View.VISIBLE);
            viewHolder.liveBadge = (ImageView) convertView.findViewById(R.id.live_badge);
            viewHolder.liveBadge.setVisibility(View.VISIBLE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //显示用户头像
        final HostStreamMode mm = mode.get(position);
        showSmallImage(viewHolder.headPortrait, mm.getAvatar_url());
        //用户的昵称
        viewHolder.userName.setText(mm.getNickname());
        //主播简述
        viewHolder.description.setText(mm.getDescription());
        //观众数量
        String viewer = mm.getAll_viewer();
        // An empty or "0" count is replaced by random.nextInt(90) + 10, a value from 10 to 99. It
        // is drawn again on every bind, so the number can change when the row scrolls back into
        // view.
        if (TextUtils.isEmpty(viewer) || viewer.equals("0")) {
            viewer = String.valueOf ( random.nextInt(90) + 10);
        }
        // The count string goes through MediaUtils.getTrueCounts before it fills the watcher_count
        // resource.
        viewHolder.watcherCount.setText(context.getResources().getString(R.string.watcher_count, MediaUtils.getTrueCounts(context,viewer,true)));
        //鼓掌人次
        viewHolder.likeButton.setSelected(mm.isLiked());
        viewHolder.likeCount.setText(mm.getLikes());
        //评论的人次
        viewHolder.commentCount.setText(mm.getComments());
        //加载照片
        showBigImage(mm.getCover_url(), viewHolder.mainImage);
        //点击图片，跳转
        final String userId = mm.getUser_id();

        // New listeners on every bind replace those of whatever entry this recycled row showed
        // before.
        viewHolder.mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoPlayer(mm);
            }
        });
        //点击头像，跳转到用户的中心
        viewHolder.headPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("user_id", userId);
                intent.putExtras(mBundle);
                context.startActivity(intent);
            }
        });

        final ImageView likeImg = viewHolder.likeButton;
        final TextView likes = viewHolder.likeCount;
        // The button, not the row, is tagged with the bound entry, so the row's tag stays the
        // ViewHolder. A later bind retags the button, which is how the like callback tells whether
        // the row still shows this entry.
        likeImg.setTag(mm);
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told of the tap before the request is sent, whether or not the like
                // succeeds.
                if (mListener != null) {
                    mListener.favorClick();
                }
                postLikeRequest(mm, likes, likeImg);
            }
        });


        final ImageView shareBtn = viewHolder.shareBtn;
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets the stream's activity id, host id, nickname and description, and
                // is shown at the bottom centre of the window that holds the share button.
                SharePopupWindow shareWindow = new SharePopupWindow(context,
                        mm.getActivity_id(), mm.getUser_id(), mm.getNickname(), mm.getDescription());
                shareWindow.showAtLocation(shareBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });


        return convertView;
    }


    /**
     * Cover loads show the large placeholder while loading and on error. Unlike the avatar load,
     * dontAnimate is not applied.
     */
    private void showBigImage(String s, ImageView imageView) {
        Glide.with(context)
                .load(s)
                .placeholder(R.mipmap.large_icon_ll)
                .error(R.mipmap.large_icon_ll)
                .into(imageView);
    }

    private void showSmallImage(BezelImageView imageView, String avatarUrl) {
        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Replaces the list reference and redraws at once; openVideoPlayer later walks this same list.
     */
    public void setAlbums(List<HostStreamMode> albums) {
        this.mode = albums;
        notifyDataSetChanged();
    }

    /**
     * Sends a like for the stream's activity id, activity type and host id. Only success is
     * handled here, so a failed like changes nothing on screen.
     */
    private void postLikeRequest(final HostStreamMode res, final TextView likes, final ImageView likeImg) {
        LikeRequest likeRequest = new LikeRequest(context, res.getActivity_id(),
                res.getActivity_type(), res.getUser_id());
        likeRequest.enqueue(new LikeRequest.LikeListener() {
            @Override
            public void onLikeSuccess() {
                // getLikes() must be a numeric string, or Integer.valueOf throws. The count grows
                // only locally; the row's views captured at bind time are updated only while the
                // row still shows this stream.
                int newLikes = Integer.valueOf(res.getLikes()) + 1;
                res.setLikes(String.valueOf(newLikes));
                res.setLiked("true");
                if (likeImg.getTag() == res) {
                    likes.setText(res.getLikes());
                    likeImg.setSelected(true);
                }
            }
        });
    }

    /**
     * Builds one FlyVideoMode per entry in feed order and starts the player at the clicked entry.
     * index is the last position whose activity id equals the clicked one (compared null-safely),
     * or 0 if none matches; clicking the second of three distinct streams gives index 1. Inside
     * the loop, mode names the new item and hides the field.
     */
    private void openVideoPlayer(HostStreamMode mm) {
        ArrayList<FlyVideoMode> datas = new ArrayList<>();
        int index = 0;
        String currentActivityId = mm.getActivity_id();
        for (HostStreamMode uu : mode) {
            FlyVideoMode mode = new FlyVideoMode();
            mode.setActivity_id(uu.getActivity_id());
            mode.setCover_url(uu.getCover_url());
            mode.setNick_name(uu.getNickname());
            mode.setDescription(uu.getDescription());
            datas.add(mode);
            if (TextUtils.equals(currentActivityId,uu.getActivity_id())) {
                index = datas.size()-1;
            }
        }
        UISkipUtils.startVideoPlayerActivity(context,index,datas);

    }

    /**
     * One holder is created per inflated row and kept in its tag, so findViewById runs once per
     * row.
     */
    static class ViewHolder {
        //头像
        BezelImageView headPortrait;
        //名字
        TextView userName;
        //日期
        TextView date;
        //照片
        ImageView mainImage;
        //描述
        TextView description;
        //鼓掌
        ImageView likeButton;
        //鼓掌次数
        TextView likeCount;
        //评论
        TextView commentCount;
        //分享
        ImageView shareBtn;
        //更多
        ImageButton moreBtn;
        //观众数量
        TextView watcherCount;
        //直播小图标
        ImageView liveBadge;
    }
}
