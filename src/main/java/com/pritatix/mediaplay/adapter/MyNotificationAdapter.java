/*
 * Binds NotificationMode entries to rows of a list. Each row shows the sender's avatar, which
 * opens ProfileActivity for that sender, and then either a follow toggle or a cover image,
 * depending on the entry's type. The avatar URL is derived from the sender id through
 * MediaUtils.getMd5Url and loaded with Glide at a fixed square size. Follow toggles send
 * FollowRequest or UnFollowRequest and write the result back into the same NotificationMode, so
 * the model object, not the view, holds follow state across rebinds. Data comes from
 * setMyNotificationList, and the list starts empty.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.ProfileActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.NotificationMode;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;

public class MyNotificationAdapter extends BaseAdapter {
	private static final String FOLLOW = "follow";
	private static final String LIKE = "like";
	private static final String COMMENT = "comment";
	/**
	 * Starts as an empty list so getCount is 0 before data arrives; setMyNotificationList replaces
	 * it wholesale.
	 */
	private List<NotificationMode> myNotificationList;
	/**
	 * Pixel size from the user_head_portrait_size dimension, used as both width and height for
	 * avatar loads.
	 */
	private final int avatarSize;
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		BezelImageView headPortrait;
		TextView notification;
		ImageView followImage;
		ImageButton followButton;
	}
	private final LayoutInflater layoutInflater;
	private final Context context;
	public MyNotificationAdapter(Context context){
		this.context=context;
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myNotificationList = new ArrayList<>();
		avatarSize = (int) context.getResources().getDimension(
				R.dimen.user_head_portrait_size);
		
	}
	@Override
	public int getCount() {
		return myNotificationList.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.fragment_notification_list_item, parent, false);
			holder = new ViewHolder();
			holder.headPortrait = (BezelImageView) convertView.findViewById(R.id.notification_user_head_portrait);
			holder.notification = (TextView) convertView.findViewById(R.id.notification_text);
			holder.followImage = (ImageView) convertView.findViewById(R.id.notification_image);
			holder.followButton = (ImageButton) convertView.findViewById(R.id.notification_follow_box);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final NotificationMode res = myNotificationList.get(position);
		final String userId=res.getFrom_user_id();
		// The avatar and its profile click are bound only when the sender id is non-empty;
		// otherwise the row shows the default icon and opens nothing.
		if(!TextUtils.isEmpty(userId)){
			String avatarUrl = MediaUtils.getMd5Url(userId);
			setImageShow(avatarUrl, holder.headPortrait);
			holder.headPortrait.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProfileActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("user_id", userId);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		} else {
			setImageShow(null, holder.headPortrait);
			holder.headPortrait.setOnClickListener(null);
		}
		
			
		final String fromNickname = res.getFrom_user_nickname();
		String msg;
		// A recycled row may still carry the other type's state, so both widgets are hidden and
		// the button unselected before the type branch turns on what this entry needs.
		holder.followImage.setVisibility(View.GONE);
		holder.followButton.setVisibility(View.GONE);
		holder.followButton.setSelected(false);
		String type = res.getType();
		
		// A null type throws here; any type other than follow falls into the image branch.
		if(type.equals(FOLLOW)){
			msg = context.getResources().getString(
					R.string.someone_follow_you, fromNickname);
			holder.notification.setText(Html.fromHtml(msg));
			holder.followButton.setVisibility(View.VISIBLE);
			// The selected state mirrors isFollowing, which the request callbacks update.
			holder.followButton.setSelected(res.isFollowing());
			final ImageButton button = holder.followButton;
			// The tag marks which entry the button currently shows; the request callbacks compare
			// against it to decide whether to touch the button.
			button.setTag(res);
			holder.followButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads the flag at click time, so after a successful follow the next click on
					// this row sends an unfollow.
					if (res.isFollowing()) {
						sendUnfollowRequest(button, res);
					} else {
						sendFollowRequest(button, res);
					}
				}
			});
		}else {
			// Every non-follow type shows the cover image, but the text is set only for "like" and
			// "comment"; other types show none.
			holder.notification.setText(null);
			if(type.equals(LIKE)){
				msg = context.getResources().getString(
						R.string.someone_like_your_photo, fromNickname);
				holder.notification.setText(Html.fromHtml(msg));
			}
			if(type.equals(COMMENT)){
				msg = context.getResources().getString(
						R.string.someone_comment_your_photo, fromNickname);
				holder.notification.setText(Html.fromHtml(msg));
			}
			holder.followImage.setVisibility(View.VISIBLE);
			String url = res.getActivity_cover_url();
			setImageShow(holder.followImage,url);
			// The listener is replaced on each bind, so the opened PhotoActivity gets the
			// activity_id of the entry the row now shows.
			holder.followImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent photoIntent = new Intent(context, PhotoActivity.class);
					photoIntent.putExtra("activity_id", res.getActivity_id());
					context.startActivity(photoIntent);
				}
			});
		}
		
		return convertView;
	}
	/**
	 * Keeps the given list itself, not a copy, and does not notify observers; getView reads it by
	 * position.
	 */
	public void setMyNotificationList(List<NotificationMode> myNotificationList) {
		this.myNotificationList = myNotificationList;
	}
	
	/**
	 * Avatar loader: a null URL, as passed for rows with no sender id, shows small_header_icon,
	 * and dontAnimate stops Glide's fade-in.
	 */
	private void setImageShow(String userAvatar,BezelImageView imageView) {
		Glide.with(context).load(userAvatar).override(avatarSize, avatarSize)
				.placeholder(R.mipmap.small_header_icon).error(R.mipmap.small_header_icon).dontAnimate().into(imageView);
	}
	
	/**
	 * Cover loader using large_icon_ll as placeholder and error image; unlike the avatar overload,
	 * it neither resizes nor turns off animation.
	 */
	private void setImageShow(ImageView imageView,String url){
		Glide.with(context).load(url)
				.placeholder(R.mipmap.large_icon_ll).error(R.mipmap.large_icon_ll).into(imageView);
	}
	/**
	 * The request targets the sender of res; only the success callback is handled, so a request
	 * that does not succeed leaves the flag and the button as they were.
	 */
	private void sendFollowRequest(final ImageButton button, final NotificationMode res) {
    	FollowRequest followRequest = new FollowRequest(
    			context, res.getFrom_user_id());
    	followRequest.enqueue(new FollowRequest.FollowListener() {

			@Override
			public void onFollowSuccess() {
				// Storing the flag on the model lets later binds and clicks of this row see the
				// new state; the button changes only while the row still shows res.
				res.setIs_following("true");
				if (button.getTag() == res) {
					button.setSelected(true);
				}
			}
		});
    }
    
    /**
     * Mirrors sendFollowRequest: on success the flag becomes false, and the button is unselected
     * if the row still shows res.
     */
    private void sendUnfollowRequest(final ImageButton button, final NotificationMode res) {
    	UnFollowRequest unFollowRequest = new UnFollowRequest(
    			context, res.getFrom_user_id());
    	unFollowRequest.enqueue(new UnFollowRequest.UnFollowListener() {

			@Override
			public void onUnFollowSuccess() {
				 res.setIs_following("false");
				 if (button.getTag() == res) {
					 button.setSelected(false);
				 }
			}
		});
    }
}
