/*
 * Binds UserListMode rows showing an avatar, a nickname, a formatted follower count and a follow
 * toggle. Tapping the toggle sends an unfollow or follow request, chosen by the row's isFollowed()
 * at tap time. On success the callback adjusts the follower string and is_following in the model,
 * then updates the button and count only if the row still shows that user. The caller supplies
 * rows through setUserList and must notify the adapter to redraw.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.UserListMode;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of users with a follow toggle. postType is compared against SEARCH to decide the button
 * visibility; the follow state is the row's is_following.
 */
public class UserListAdapter extends BaseAdapter {

    private static final int FOLLOWING = 2;
    private static final int FANS = 1;
    private static final int SEARCH = 3;

    /**
     * Set by the caller at construction; getView compares it only with SEARCH (3), where it
     * decides whether the follow button is shown.
     */
    private final int postType;
    private final Context context;
    private final LayoutInflater layoutInflater;
    private List<UserListMode> userList;

    private static class ViewHolder {
        BezelImageView headPortrait;
        TextView userName;
        TextView followedMsg;
        ImageButton followButton;
    }


    public UserListAdapter(Context context, int type) {
        this.context = context;
        this.postType = type;
        this.userList = new ArrayList<>();
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return userList.size();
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
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_user_list_item, parent, false);
            holder = new ViewHolder();
            holder.headPortrait = (BezelImageView) convertView.findViewById(R.id.user_list_avatar);
            holder.userName = (TextView) convertView.findViewById(R.id.user_list_user_name);
            holder.followedMsg = (TextView) convertView.findViewById(R.id.user_list_followed);
            holder.followButton = (ImageButton) convertView.findViewById(R.id.user_list_follow_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final UserListMode res = userList.get(position);
        // The avatar loads with small_header_icon as placeholder and error image, and without a
        // fade.
        String avatarUrl = res.getAvatar_url();

        setImageShow(avatarUrl, holder.headPortrait);
        holder.userName.setText(res.getNickname());
        // The follower string is formatted by MediaUtils.getTrueCounts before display; the same
        // call renders the new count after a follow or unfollow.
        holder.followedMsg.setText(MediaUtils.getTrueCounts(context, res.getFollowers(), false));
        // In search mode the button is made visible, then set INVISIBLE (keeping its space) on the
        // signed-in user's own row, so you cannot follow yourself from search results.
        if (SEARCH == postType) {
            holder.followButton.setVisibility(View.VISIBLE);
            if (res.getUser_id().equals(ShareedPreferenceUtils.getUserId(context))) {
                holder.followButton.setVisibility(View.INVISIBLE);
            }
        }
        holder.followButton.setSelected(res.isFollowed());
        final ImageButton button = holder.followButton;
        final TextView textView = holder.followedMsg;
        // The button's tag marks which user the row shows, so async callbacks can tell whether the
        // row was recycled for another user before they touch its views.
        button.setTag(res);
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is read from the model at tap time, so after a successful request the
                // next tap sends the opposite one.
                if (res.isFollowed()) {
                    sendUnfollowRequest(button, textView, res);
                } else {
                    sendFollowRequest(button, textView, res);
                }
            }
        });

        return convertView;
    }

    /**
     * Only replaces the reference; the caller must notify the adapter for the rows to change.
     */
    public void setUserList(List<UserListMode> userList) {
        this.userList = userList;
    }

    private void setImageShow(String userAvatar, BezelImageView imageView) {
        Glide.with(context).load(userAvatar).placeholder(R.mipmap.small_header_icon).error(R
                .mipmap.small_header_icon).dontAnimate().into(imageView);
    }

    private void sendFollowRequest(final ImageButton button, final TextView textView, final
                                   UserListMode res) {
        FollowRequest followRequest = new FollowRequest(context, res.getUser_id());
        followRequest.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                // Followers is a numeric string, for example "99" becomes "100". A non-numeric
                // value throws NumberFormatException. The model and both views change only after
                // the server reports success, the views only while the row still shows res.
                int followers = Integer.valueOf(res.getFollowers()) + 1;
                res.setFollowers(String.valueOf(followers));
                res.setIs_following("true");
                if (button.getTag() == res) {
                    button.setSelected(true);
                    textView.setText(MediaUtils.getTrueCounts(context, res.getFollowers(),
                            false));
                }
            }
        });
    }


    private void sendUnfollowRequest(final ImageButton button, final TextView textView, final
                                     UserListMode res) {
        UnFollowRequest unFollowRequest = new UnFollowRequest(context, res.getUser_id());
        unFollowRequest.enqueue(new UnFollowRequest.UnFollowListener() {
            @Override
            public void onUnFollowSuccess() {
                // Mirror of follow: "100" becomes "99", and a non-numeric string throws
                // NumberFormatException; the model changes first, and the views only if the
                // button's tag is still res.
                int followers = Integer.valueOf(res.getFollowers()) - 1;
                res.setFollowers(String.valueOf(followers));
                res.setIs_following("false");
                if (button.getTag() == res) {
                    button.setSelected(false);
                    textView.setText(MediaUtils.getTrueCounts(context, res.getFollowers(),
                            false));
                }
            }
        });


    }
}
