/*
 * Lists recommended users, each with an avatar, nickname, follower count, a grid of their photos
 * and a follow checkbox. Checkbox state lives in three places: mSelectMap, keyed by position,
 * drives the box on each bind; selectedId holds the chosen user ids; and checkNumber counts them.
 * After every check change and every bind, an optional Handler gets message 110 when checkNumber
 * equals the item count and 119 otherwise. The bulk setters each touch only one of the three, so
 * selecting or clearing all takes the matching map, id and count calls together.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.MyRecommendationMode;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecommendFollowAdapter extends BaseAdapter{
	/**
	 * Count of checked users, compared with data.size() to choose between the 110 and 119
	 * messages.
	 */
	private int checkNumber=0;
	private List<MyRecommendationMode> data;
	private final Context context;
	private Handler mHandler;
	public void setHandler(Handler handler){
		mHandler=handler;
	}
	private static class ViewHolder {
		BezelImageView headPortrait;
		TextView userName;
		TextView followedCounts;
		CheckBox addFollow;
		GridView userPhotos;

	}

	private final LayoutInflater layoutInflater;
	private final List<String> selectedId;
	/**
	 * Checked flag per position. getView unboxes the entry, so every position below the item count
	 * needs one.
	 */
	private final SparseArray<Boolean> mSelectMap;
	/**
	 * The list is stored by reference, and every position is seeded unchecked.
	 */
	public RecommendFollowAdapter(Context context, List<MyRecommendationMode> datas) {
		this.context = context;
		this.data=datas;
		selectedId=new ArrayList<>();
		layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectMap = new SparseArray<>();
		int size = data.size();
		for (int i = 0; i < size; i++) {
			mSelectMap.put(i, false);
		}
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public MyRecommendationMode getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private void showSmallImage(BezelImageView imageView, String data) {
		Glide.with(context).load(data).placeholder(R.mipmap.small_header_icon)
				.error(R.mipmap.small_header_icon).dontAnimate()
				.into(imageView);
	}
	
	private void showPressStyle(CheckBox view) {
		view.setText(R.string.followed);
		view.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
		view.setBackgroundResource(R.drawable.media_btn_background_press);
	}

	private void showUnPressedStyle(CheckBox view) {
		view.setText(R.string.add_follow);
		view.setTextColor(ContextCompat.getColor(context, R.color.theme_color));
		view.setBackgroundResource(R.drawable.media_btn_background);
	}

	@Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		final MyRecommendationMode res = data.get(position);
		String avatarUrl = res.getAvatar_url();
		final ViewHolder viewholder;
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.recommend_follow_list_item, parent, false);
			viewholder = new ViewHolder();
			viewholder.headPortrait = (BezelImageView) convertView
					.findViewById(R.id.user_head_portrait);
			viewholder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			viewholder.followedCounts = (TextView) convertView
					.findViewById(R.id.followed_counts);
			viewholder.addFollow = (CheckBox) convertView
					.findViewById(R.id.follow_box);
			viewholder.userPhotos = (GridView) convertView
					.findViewById(R.id.photos_grid_view);

			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		showSmallImage(viewholder.headPortrait, avatarUrl);
		viewholder.userName.setText(res.getNickname());
		viewholder.followedCounts.setText(MediaUtils.getTrueCounts(context,
				res.getFollowers(), false));
		final String userId = res.getUser_id();
		final CheckBox checkBox = viewholder.addFollow;
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (isChecked) {
					showPressStyle(checkBox);
					// The contains test keeps a user from being added or counted twice when
					// setChecked fires again for a box that is already selected.
					if(!selectedId.contains(userId)){
						selectedId.add(userId);
						checkNumber++;
					}
				} else {
					showUnPressedStyle(checkBox);
					if(selectedId.size()>0&&selectedId.contains(userId)){
						selectedId.remove(userId);
						checkNumber--;
					}
				}
              // Saved under the position captured at this bind, which getView reads back to
              // restore the box.
              mSelectMap.put(position, isChecked);
              if(mHandler!=null){
      			if(checkNumber==data.size()){
      				mHandler.sendEmptyMessage(110);
      			}else {
      				mHandler.sendEmptyMessage(119);
      			}
      		}
			}
		});
		// The listener is attached first, so if this call changes a recycled box's state, the
		// change is recorded for this position rather than for the row the box showed before.
		checkBox.setChecked(mSelectMap.get(position));
		String[] dataString = res.getPhotos();
		List<String> list = Arrays.asList(dataString);
		// A new photo grid adapter is built on every bind.
		GridViewAdapter adapter = new GridViewAdapter(context, list);
		viewholder.userPhotos.setAdapter(adapter);
		// Also sent on each bind, so the receiver hears the all-or-not state even without a click.
		if(mHandler!=null){
			if(checkNumber==data.size()){
				mHandler.sendEmptyMessage(110);
			}else {
				mHandler.sendEmptyMessage(119);
			}
		}
		return convertView;
	}
	public void setSelectMapAll() {
		for (int i = 0; i < data.size(); i++) {
			mSelectMap.put(i,true);
		}
	}

	public void setSelectMapUnCheck() {
		for (int i = 0; i < data.size(); i++) {
			mSelectMap.put(i,false);
		}
	}
	/**
	 * Returns the live list, so callers see later changes and can alter it.
	 */
	public List<String> getSelectedId() {
		return selectedId;
	}
	public void setSelectedIdAll() {
		selectedId.clear();
		for (MyRecommendationMode mode : data) {
			selectedId.add(mode.getUser_id());
		}
	}

	public void setSelectedIdUnCheck() {
		selectedId.clear();
	}

	/**
	 * Only sets the count; for the 110 test to hold, it has to match selectedId's size, e.g.
	 * data.size() after setSelectedIdAll and 0 after setSelectedIdUnCheck.
	 */
	public void setCheckNumber(int checkNumber) {
		this.checkNumber = checkNumber;
	}

	/**
	 * Existing entries keep their flags and only new indexes get false, so an appended page keeps
	 * earlier choices. checkNumber is left alone, so with 5 of 5 checked and the list grown to 8,
	 * the next bind sends 119.
	 */
	public void setRecommendData(List<MyRecommendationMode> data) {
		this.data = data;
		int size=mSelectMap.size();
		for(int i=size;i<this.data.size();i++){
			mSelectMap.put(i, false);
		}
	}
	

}
