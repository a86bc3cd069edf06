/*
 * Turns NotificationMode records into list rows, each with a sender avatar, an HTML message, and a
 * second image whose content depends on the record's type. getView reuses row views through a
 * ViewHolder kept in the view tag, so each branch resets the visibility, image and click listener
 * that an earlier row may have left behind. Avatar URLs come from MediaUtils.getMd5Url applied to
 * a user id. Taps open ProfileActivity with the id under "user_id", or PhotoActivity with the
 * record's activity id. setNotificationList only swaps the list reference and never calls
 * notifyDataSetChanged, so the caller must do that.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.ProfileActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.NotificationMode;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;

public class FollowNotificationAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private List<NotificationMode> notificationList;
    /**
     * Pixel size read from a dimension resource and truncated to int. Glide uses it as the decode
     * size for the head portrait only.
     */
    private final int avatarSize;
    /**
     * Each of these is compared with equals against getType(). The match picks the message
     * resource and what the second image shows.
     */
    private static final String STREAMING = "streaming";
    private static final String STREAM_SHARE = "stream_share";
    private static final String FOLLOW = "follow";
    private static final String LIKE = "like";
    private static final String COMMENT = "comment";

    public FollowNotificationAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        notificationList = new ArrayList<>();
        avatarSize = (int) context.getResources().getDimension(R.dimen.user_head_portrait_size);
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row itself; the parent
            // is passed only so the layout params resolve.
            convertView = layoutInflater.inflate(R.layout.fragment_notification_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.headPortrait = (BezelImageView) convertView.findViewById(R.id.notification_user_head_portrait);
            viewHolder.notification = (TextView) convertView.findViewById(R.id.notification_text);
            viewHolder.followImage = (ImageView) convertView.findViewById(R.id.notification_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final NotificationMode res = notificationList.get(position);

        final String userId = res.getFrom_user_id();
        // With an empty sender id, the head portrait shows the default icon and opens nothing.
        if (!TextUtils.isEmpty(userId)) {
            final String userAvatar = MediaUtils.getMd5Url(userId);
            setImageShow(userAvatar, viewHolder.headPortrait);
            viewHolder.headPortrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", userId);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        } else {
            setImageShow(null, viewHolder.headPortrait);
            viewHolder.headPortrait.setOnClickListener(null);
        }

        String fromNickName = res.getFrom_user_nickname();
        String toNickName = res.getTo_user_nickname();

        // Hidden by default because a recycled row may still show it. Streaming and stream_share
        // leave it hidden, while follow and the final branch show it again.
        viewHolder.followImage.setVisibility(View.GONE);

        String type = res.getType();
        if (type.equals(STREAMING)) {
            // For streaming, the second format argument is the record's description rather than
            // the receiving user's nickname.
            String msg = context.getResources().getString(R.string.following_streaming, fromNickName, res.getDescription());
            viewHolder.notification.setText(Html.fromHtml(msg));

        } else if (type.equals(STREAM_SHARE)) {
            String msg = context.getResources().getString(R.string.following_stream_share, fromNickName, toNickName);
            viewHolder.notification.setText(Html.fromHtml(msg));

        } else if (type.equals(FOLLOW)) {
            String msg = context.getResources().getString(R.string.following_follow, fromNickName, toNickName);
            viewHolder.notification.setText(Html.fromHtml(msg));
            viewHolder.followImage.setVisibility(View.VISIBLE);

            // For follow, the second image shows the followed user's avatar and opens that user's
            // profile. It goes through the cover overload, so it gets the large placeholder and no
            // size override.
            final String followedId = res.getTo_user_id();
            if (!TextUtils.isEmpty(followedId)) {
                final String userAvatar = MediaUtils.getMd5Url(followedId);
                setImageShow(viewHolder.followImage, userAvatar);
                viewHolder.followImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", followedId);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                    }
                });
            } else {
                setImageShow(viewHolder.followImage, null);
                // Clearing the listener stops a recycled row from opening the profile of whoever
                // it showed before.
                viewHolder.followImage.setOnClickListener(null);
            }
        } else {
            // Types other than like and comment show no text.
            viewHolder.notification.setText(null);
            if (type.equals(LIKE)) {
                String msg = context.getResources().getString(R.string.following_like, fromNickName, toNickName);
                viewHolder.notification.setText(Html.fromHtml(msg));
            }
            
            if (type.equals(COMMENT)) {
                String msg = context.getResources().getString(R.string.following_comment, fromNickName, toNickName);
                viewHolder.notification.setText(Html.fromHtml(msg));
            }
            
            // Reached for like, comment and every other type. The cover image and its click to
            // PhotoActivity are set in all of these cases.
            viewHolder.followImage.setVisibility(View.VISIBLE);
            final String coverUrl = res.getActivity_cover_url();
            setImageShow(viewHolder.followImage, coverUrl);
            viewHolder.followImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    // res is captured as final, so the id is read from this row's record at the
                    // moment of the tap.
                    intent.putExtra("activity_id", res.getActivity_id());
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    /**
     * The list is kept by reference, not copied. Changes to it or to this field take effect on the
     * next getView only after the caller calls notifyDataSetChanged.
     */
    public void setNotificationList(List<NotificationMode> notificationList) {
        this.notificationList = notificationList;
    }

    private static class ViewHolder {
        BezelImageView headPortrait;
        TextView notification;
        ImageView followImage;
    }

    /**
     * The two overloads differ only in parameter order. (String, BezelImageView) loads a round
     * avatar, decoded at avatarSize and without animation.
     */
    private void setImageShow(final String userAvatar, final BezelImageView imageView) {
        Glide.with(context)
                .load(userAvatar)
                .override(avatarSize, avatarSize)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }
    
    /**
     * Cover overload: it uses the large placeholder and error icon, keeps Glide's default
     * animation, and applies no size override.
     */
    private void setImageShow(final ImageView imageView, final String coverUrl) {
        Glide.with(context)
                .load(coverUrl)
                .placeholder(R.mipmap.large_icon_ll)
                .error(R.mipmap.large_icon_ll)
                .into(imageView);
    }
}
