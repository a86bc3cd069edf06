/*
 * Shows one photo post with its comments in a paged list, and lets the user like, share, comment
 * on, delete or report the post, or take the photo as their avatar. onCreate reads the post from
 * the intent, or only its id, and enqueues the first comment page. onSuccessResponse builds the
 * post header through showView for FIRST_GET_MSG and appends every page to the shared comments
 * list that backs the adapter. The same GetRequest is reused for later pages with a new offset and
 * request code. Like and comment results go out as UpdatePhotoEvent on the event bus, and avatar
 * uploads report back through UploadAvatarHandler.
 */
package com.pritatix.mediaplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.CommentListAdapter;
import com.pritatix.mediaplay.event.DeleteActivityEvent;
import com.pritatix.mediaplay.event.UpdatePhotoEvent;
import com.pritatix.mediaplay.mode.CommentItemMode;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.DeleteRequest;
import com.pritatix.mediaplay.network.request.LikeRequest;
import com.pritatix.mediaplay.network.request.ReportRequest;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.LengthFilter;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.ListDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends BasicActivity implements AbsListView.OnScrollListener, ResponseListener {
	/**
	 * Intent extra read only when no full post object was passed in under TAG_PHOTO_MSG.
	 */
	private static final String ACTIVITY_ID = "activity_id";
	private static final String TAG_PHOTO_MSG = "photo";
	/**
	 * Request codes that tell the shared success, failure and exception callbacks which request
	 * answered.
	 */
	private static final int FIRST_GET_MSG = 1;
	private static final int LOAD_MORE = 2;
	private static final int COMMENT = 3;
	private static final int TEXT_MAX_LENGTH = 128;
	/**
	 * Smallest width and height, in pixels, a cover bitmap must have to become the avatar; for
	 * example, 1024x500 is rejected because 500 < 512.
	 */
	private static final int MIN_PHOTO_SIZE = 512;
	/**
	 * Null until it comes from the intent or from the first answer's "activity" field; header
	 * building, clicks and comment sending all read it.
	 */
	private UserActivities photoMsg = null;
	private ListView list;
	private TextView title;
	private EditText commentEdit;
	private View photoView;
	private CommentListAdapter adapter;
	private GetRequest request;
	/**
	 * The handler holds the activity only weakly, and onDestroy clears its queue.
	 */
	private final UploadAvatarHandler handler = new UploadAvatarHandler(this);
	private FavorLayout favorLayout;
	/**
	 * Newest-first store behind the adapter: server pages are appended at the end, and a comment
	 * the user posts is inserted at index 0.
	 */
	private final List<CommentItemMode> comments = new ArrayList<CommentItemMode>();
	/**
	 * Set by onScroll whenever the last row is in view, including when the whole list fits on
	 * screen.
	 */
	private boolean mGetMore = false;
	private boolean canLoadMore = true;
	/**
	 * Server offset for the next page. It equals comments.size() after each page and grows by one
	 * per posted comment, so 12 loaded plus 1 posted asks for offset 13.
	 */
	private int loadIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
		}
		// A full post passed in lets the header be built without asking the server for the
		// activity.
		photoMsg = (UserActivities) getIntent().getSerializableExtra(TAG_PHOTO_MSG);
		final String activityId;
		if (photoMsg == null) {
			activityId = getIntent().getStringExtra(ACTIVITY_ID);
		} else {
			activityId = photoMsg.getActivity_id();
		}
		initView();
		// The first page holds 12 comments from offset 0; later pages reuse this object with
		// offset replaced.
		request = new GetRequest("v1/comment/list", FIRST_GET_MSG, this);
		request.addParam("activity_id", activityId);
		request.addParam("limit", "12");
		request.addParam("offset", "0");
		// Without a post object, the server is asked to include it, and onSuccessResponse parses
		// it from the "activity" field.
		if (photoMsg == null) {
			request.addParam("with_activity_info", "1");
		}
		// Hidden again by whichever callback receives FIRST_GET_MSG.
		showProgress();
		request.enqueue(this);
		UFTrack.WatchPhoto(this);
	}

	private void initView() {
		title = (TextView) findViewById(R.id.bar_title);
		findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
		findViewById(R.id.feed_back).setOnClickListener(this);
		findViewById(R.id.send_button).setOnClickListener(this);
		list = (ListView) findViewById(R.id.photo_comment_list);
		// The adapter is set on the list only in showView, after the header has been added.
		adapter = new CommentListAdapter(this);
		list.setOnScrollListener(this);
		commentEdit = (EditText) findViewById(R.id.comment_edit_text);
		InputFilter[] filters = {new LengthFilter(TEXT_MAX_LENGTH)};
		commentEdit.setFilters(filters);
		favorLayout = (FavorLayout) findViewById(R.id.favorLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending upload result so it is not delivered after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.send_button:
				String comment = commentEdit.getText().toString().trim();
				// Only once the first answer has built the photo's header: before that, or after it
				// failed, photoMsg can be null and the comment's answer has no header to update.
				if (!TextUtils.isEmpty(comment) && photoView != null) {
					sendComment(comment);
				}
				break;
			case R.id.head_portrait:
				// Only another user's avatar opens their profile; tapping your own does nothing.
				if (!photoMsg.getUser_id().equals(ShareedPreferenceUtils.getUserId(this))) {
					Intent intent = new Intent(this, ProfileActivity.class);
					Bundle extras = new Bundle();
					extras.putString("user_id", photoMsg.getUser_id());
					intent.putExtras(extras);
					startActivity(intent);
				}
				break;
			case R.id.more_button:
				String[] moreOption;
				// Your own post offers a different option array, and the picked index is passed on
				// as which to showConfirmDialog.
				if (photoMsg.getUser_id().equals(ShareedPreferenceUtils.getUserId(this))) {
					moreOption = getResources().getStringArray(R.array.do_more_about_you_photo);
				} else {
					moreOption = getResources().getStringArray(R.array.do_more_about_user);
				}
				String title = getResources().getString(R.string.title_more);
				ListDialog listDialog = new ListDialog(this, title, moreOption, new ListDialog.ListDialogListener() {
					@Override
					public void ListItemClick(int which) {
						showConfirmDialog(which);
					}
				});
				listDialog.show();
				break;
			case R.id.ic_star_count_active:
				// The favor animation runs before the request is sent, whatever its answer turns
				// out to be.
				favorLayout.addFavor();
				postLikeRequest();
				break;
			case R.id.home_share:
				sharePhoto();
				break;
			case R.id.feed_back:
				finish();
				break;
			default:
				break;
		}
	}

	private void postLikeRequest() {
		LikeRequest likeRequest = new LikeRequest(this, photoMsg.getActivity_id(), photoMsg.getActivity_type(), photoMsg.getUser_id());
		likeRequest.enqueue(new LikeRequest.LikeListener() {
			@Override
			public void onLikeSuccess() {
				// Likes are kept as a string, so the count is parsed, raised by one and stored
				// back, for example "7" to "8". The count rises on every success, while the liked
				// flag is set only once.
				int count = Integer.valueOf(photoMsg.getLikes());
				count++;
				photoMsg.setLikes(String.valueOf(count));
				((TextView) photoView.findViewById(R.id.tv_star_count_active)).setText(photoMsg.getLikes());
				if (!photoMsg.isLiked()) {
					photoMsg.setLiked("true");
					photoView.findViewById(R.id.ic_star_count_active).setSelected(true);
				}
				MediaPlayer.getEventBus().post(new UpdatePhotoEvent(photoMsg));
			}
		});
	}

	/**
	 * Asks for a yes/no confirmation of the option picked in the more dialog. Position 0 of the
	 * confirm list means yes. On your own post, which 0 takes the photo as avatar and any other
	 * index deletes it; on another user's post, it sends a report.
	 */
	private void showConfirmDialog(final int which) {
		final String title;
		if (photoMsg.getUser_id().equals(ShareedPreferenceUtils.getUserId(this))) {
			if (which == 0) {
				title = getResources().getString(R.string.confirm_use_as_avatar);
			} else {
				title = getResources().getString(R.string.confirm_delete_activity);
			}
		} else {
			if (which == 0) {
				title = getResources().getString(R.string.confirm_report_the_user);
			} else {
				title = getResources().getString(R.string.confirm_report_the_user);
			}
		}
		String[] confirm = getResources().getStringArray(R.array.confirm_or_not);
		ListDialog listDialog = new ListDialog(this, title, confirm, new ListDialog.ListDialogListener() {
			@Override
			public void ListItemClick(int position) {
				if (position == 0) {
					if (photoMsg.getUser_id().equals(ShareedPreferenceUtils.getUserId(PhotoActivity.this))) {
						if (which == 0) {
							// Use picture as my avatar
							UploadAvatar();
						} else {
							// Delete my pictures
							DeletePhoto();
						}
					} else {
						if (which == 0) {
							ReportRequest reportRequest = new ReportRequest(PhotoActivity.this, photoMsg.getActivity_id(), photoMsg.getActivity_type(), photoMsg.getUser_id());
							reportRequest.enqueue();
						} else {
							ReportRequest reportRequest = new ReportRequest(PhotoActivity.this, photoMsg.getActivity_id(), photoMsg.getActivity_type(), photoMsg.getUser_id());
							reportRequest.enqueue();
						}
					}
				}
			}
		});
		listDialog.show();
	}

	/**
	 * Builds the header from photoMsg at most once per first answer. If photoMsg is null or the
	 * activity is finishing, it does nothing, so photoView stays null and sending comments stays
	 * off.
	 */
	private void showView(String total) {
		if (photoMsg != null && !isFinishing()) {
			title.setText(photoMsg.getNickname());
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			photoView = inflater.inflate(R.layout.item_homefragment_new, null);
			((TextView) photoView.findViewById(R.id.tv_username)).setText(photoMsg.getNickname());
			((TextView) photoView.findViewById(R.id.tv_date)).setText(MediaUtils.getCorrectTime(this, photoMsg.getTime()));
			((TextView) photoView.findViewById(R.id.home_description)).setText(photoMsg.getDescription());
			((TextView) photoView.findViewById(R.id.tv_star_count_active)).setText(photoMsg.getLikes());
			((TextView) photoView.findViewById(R.id.tv_comment_count)).setText(total);
			ImageView likeImg = (ImageView) photoView.findViewById(R.id.ic_star_count_active);
			likeImg.setSelected(photoMsg.isLiked());
			likeImg.setOnClickListener(this);
			BezelImageView avatarView = (BezelImageView) photoView.findViewById(R.id.head_portrait);
			avatarView.setOnClickListener(this);
			Glide.with(this).load(photoMsg.getAvatar_url()).placeholder(R.mipmap.small_header_icon).error(R.mipmap.small_header_icon).dontAnimate().into(avatarView);
			ImageView photo = (ImageView) photoView.findViewById(R.id.home_main_image);
			ViewGroup.LayoutParams params = photo.getLayoutParams();
			// The photo is made square, with both sides equal to the window width.
			final int bigPhotoSize = MediaUtils.getWindowWidth(this);
			params.height = bigPhotoSize;
			params.width = bigPhotoSize;
			photo.setLayoutParams(params);
			Glide.with(this).load(photoMsg.getCover_url()).placeholder(R.mipmap.large_icon_ll).error(R.mipmap.large_icon_ll).into(photo);
			photoView.findViewById(R.id.more_button).setOnClickListener(this);
			photoView.findViewById(R.id.home_share).setOnClickListener(this);
			// The header is added first and the adapter set afterwards, which older ListView
			// versions require.
			list.addHeaderView(photoView);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page is requested only when scrolling stops with the last row visible.
		if (mGetMore && scrollState == SCROLL_STATE_IDLE) {
			int lastPos = view.getLastVisiblePosition();
			// getCount includes the header row, so this is true only when the very last comment,
			// or the header alone, is in view.
			if (lastPos == view.getCount() - 1) {
				if (canLoadMore) {
					// This blocks repeat requests while one page is in flight. It is set back to
					// true when a page returns at least one comment or fails, so an empty page stops
					// further loading.
					canLoadMore = false;
					// The shared request is turned into a LOAD_MORE call at the current offset,
					// for example offset 12 after the first page of 12.
					request.replaceParam("offset", String.valueOf(loadIndex));
					request.setRequestCode(LOAD_MORE);
					request.enqueue(this);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mGetMore = firstVisibleItem + visibleItemCount == totalItemCount;
	}

	/**
	 * Sends the current user id, the post id and the trimmed text. The answer arrives as COMMENT,
	 * and until then the text stays in the edit box, where the success handler reads it again.
	 */
	private void sendComment(String comment) {
		FormEncodingBuilder builder = new FormEncodingBuilder().add("user_id", ShareedPreferenceUtils.getUserId(this)).add("activity_id", photoMsg.getActivity_id())
			.add("comment", comment);
		final PostRequest commentRequest = new PostRequest("v1/comment/add", builder, COMMENT, this);
		commentRequest.enqueue(this);
	}

	private void sharePhoto() {
		UFTrack.PhotoShare(this);
		showMsg(getResources().getString(R.string.wait_moment));
		// The photo is cached at the camera path under the post id. The same name is used by
		// UploadAvatar, so a file written by either is reused by the other. If the file is
		// missing, Glide downloads the cover and it is compressed into this file before sharing.
		String photoUrl = MediaUtils.getCameraPath(this) + photoMsg.getActivity_id() + ".jpg";
		final File file = new File(photoUrl);
		if (file.exists()) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(shareIntent);
		} else {
			Glide.with(this).load(photoMsg.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
					ImageTools.compressBmpToFile(resource, file);
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					startActivity(shareIntent);
				}
			});
		}
	}

	/**
	 * On success, the post id is broadcast as DeleteActivityEvent and the screen closes.
	 */
	private void DeletePhoto() {
		DeleteRequest deleteRequest = new DeleteRequest(this, photoMsg.getActivity_id());
		deleteRequest.enqueue(new DeleteRequest.DeleteListener() {
			@Override
			public void onDeleteSuccess() {
				showMsg(getString(R.string.delete_activity_success));
				MediaPlayer.getEventBus().post(new DeleteActivityEvent(photoMsg.getActivity_id()));
				finish();
			}
		});
	}

	@Override
	public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
		// "result" holds a JSON string that is parsed a second time; when it is empty, none of the
		// branches below runs.
		String result = response.getString("result");
		if (!TextUtils.isEmpty(result)) {
			JSONObject resultJson = new JSONObject(result);
			// A posted comment updates the count from the server's total and is shown at once as a
			// local entry built from the stored nickname and avatar, without reloading the list.
			if (COMMENT == requestCode) {
				String total = resultJson.getString("total");
				if (!TextUtils.isEmpty(total)) {
					photoMsg.setComments(total);
					((TextView) photoView.findViewById(R.id.tv_comment_count)).setText(total);
				}
				CommentItemMode newComment = new CommentItemMode();
				newComment.setAvatar_url(ShareedPreferenceUtils.getUserAvatar(this));
				newComment.setNickname(ShareedPreferenceUtils.getUserNickname(this));
				newComment.setComment(commentEdit.getText().toString());
				newComment.setCreate_time(getResources().getString(R.string.just_now));
				// Inserted at the top so the list stays newest first.
				comments.add(0, newComment);
				adapter.setComments(comments);
				adapter.notifyDataSetChanged();
				loadIndex++;
				// Cleared only after the text was copied into newComment above; swapping these
				// steps would store an empty comment.
				commentEdit.setText("");
				MediaUtils.hideSoftInput(this, commentEdit);
				photoMsg.setLast_comment(newComment);
				MediaPlayer.getEventBus().post(new UpdatePhotoEvent(photoMsg));
				UFTrack.PhotoComment(this);
			} else {
				// The first page and later pages share the list parsing below; only the first
				// builds the header.
				if (FIRST_GET_MSG == requestCode) {
					hideProgress();
					if (photoMsg == null) {
						String activity = resultJson.getString("activity");
						if (!TextUtils.isEmpty(activity)) {
							Gson gson = new Gson();
							photoMsg = gson.fromJson(activity, UserActivities.class);
						}
					}
					String total = resultJson.getString("total");
					// The header is built before the comments are added, so it is in place when
					// the adapter is first notified.
					this.showView(total);
				}
				String listString = resultJson.getString("list");
				if (!TextUtils.isEmpty(listString)) {
					Gson gson = new Gson();
					java.lang.reflect.Type type = new TypeToken<List<CommentItemMode>>() {
					}.getType();
					List<CommentItemMode> datas = gson.fromJson(listString, type);
					// An empty page leaves canLoadMore false, which ends paging.
					if (datas.size() > 0) {
						comments.addAll(datas);
						// The next offset follows the list size: 12 after the first page, 24 after
						// the second.
						loadIndex = comments.size();
						if (adapter != null) {
							adapter.setComments(comments);
							adapter.notifyDataSetChanged();
						}
						canLoadMore = true;
					}
				}
			}
		}
	}

	@Override
	public void onFailResponse(String message, int code, int requestCode) {
		// A failure of the first page only hides the progress; the header is not built.
		if (FIRST_GET_MSG == requestCode) {
			hideProgress();
		} else if (LOAD_MORE == requestCode) {
			// A failed page leaves paging open, so the next scroll to the end asks again.
			canLoadMore = true;
		}
		// The failure message includes the server's message and the status code.
		showMsg(getResources().getString(R.string.error_status_response, message, code));
	}

	@Override
	public void onExceptionResponse(String message, int requestCode) {
		// Handled like onFailResponse, but the message is shown as given.
		if (FIRST_GET_MSG == requestCode) {
			hideProgress();
		} else if (LOAD_MORE == requestCode) {
			canLoadMore = true;
		}
		showMsg(message);
	}

	/**
	 * Loads the cover as a bitmap and checks its size. It writes the JPEG file only if it is
	 * missing, then uploads that file as "profile_photo" to "v1/my_profile". The result comes back
	 * to UploadAvatarHandler on its queue.
	 */
	private void UploadAvatar() {
		Glide.with(this).load(photoMsg.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
				int height = resource.getHeight();
				int width = resource.getWidth();
				// Both sides must reach MIN_PHOTO_SIZE: 512x512 passes, 600x511 does not.
				if (MIN_PHOTO_SIZE <= height && MIN_PHOTO_SIZE <= width) {
					String photoUrl = MediaUtils.getCameraPath(PhotoActivity.this) + photoMsg.getActivity_id() + ".jpg";
					File file = new File(photoUrl);
					if (!file.exists()) {
						ImageTools.compressBmpToFile(resource, file);
					}
					showProgress();
					UploadPhotoRequest request = new UploadPhotoRequest(PhotoActivity.this, "v1/my_profile", handler);
					request.addFile("profile_photo", photoUrl);
					request.enqueue();
				} else {
					showMsg(getResources().getString(R.string.photo_size_error));
				}
			}
		});
	}

	/**
	 * Receives avatar upload results and applies them to the activity, if it still exists.
	 */
	private static class UploadAvatarHandler extends Handler {
		private final WeakReference<PhotoActivity> mActivity;

		public UploadAvatarHandler(PhotoActivity activity) {
			mActivity = new WeakReference<PhotoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PhotoActivity activity = mActivity.get();
			// Once the activity has been collected, the message is ignored.
			if (activity != null) {
				switch (msg.what) {
					case UploadPhotoRequest.UPLOAD_FAIL: // avatar upload failed
						activity.hideProgress();
						// An arg1 of 0 means obj carries a displayable text; otherwise arg1 is put
						// into the failure string as a code.
						if (msg.arg1 == 0) {
							activity.showMsg(msg.obj.toString());
						} else {
							activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_fail, msg.arg1));
						}
						break;
					case UploadPhotoRequest.UPLOAD_SUCCESS: // avatar upload succeeded
						activity.hideProgress();
						activity.showMsg(activity.getResources().getString(R.string.use_as_avatar_success));
						UFTrack.AlterAvatar(activity);
						ImageTools.ClearCache(activity);
						// On success, obj is a JSONObject whose "result" string holds the updated
						// profile.
						JSONObject obj = (JSONObject) msg.obj;
						try {
							String jsonString = obj.getString("result");
							Gson gson = new Gson();
							UserProfile profile = gson.fromJson(jsonString, UserProfile.class);
							String avatarUrl = profile.getAvatar_url();
							// Stores the new avatar URL, which later local comment entries read
							// through getUserAvatar.
							ShareedPreferenceUtils.setUserAvatar(activity, avatarUrl);
							// GroupActivity's profile tab shows the new avatar.
							MediaPlayer.getEventBus().post(profile);
							// Redraws the comment rows with the new data.
							activity.adapter.notifyDataSetChanged();
							if (!activity.isFinishing()) {
								BezelImageView avatarView = (BezelImageView) activity.photoView.findViewById(R.id.head_portrait);
								// skipMemoryCache makes Glide fetch the header avatar again
								// instead of showing the image already held in memory.
								Glide.with(activity)
										.load(activity.photoMsg.getAvatar_url()).skipMemoryCache(true).placeholder(R.mipmap.small_header_icon)
										.error(R.mipmap.small_header_icon).dontAnimate().into(avatarView);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}
	}
}
