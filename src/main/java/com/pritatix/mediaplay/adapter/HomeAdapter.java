/*
 * Builds the rows of the home feed from a list of UserActivities. Each row shows the author's
 * avatar and name, a full-width square cover, the description, like and comment counts, and a
 * category label. Rows typed "stream" open a video player over all stream entries and offer a
 * share popup. Rows typed "photo" open PhotoActivity, share the cover as a cached JPEG, show the
 * latest comment and offer a more menu. That menu leads to a confirmation dialog that sets the
 * cover as avatar, deletes the activity or reports it. Avatar and delete results go to the
 * Context, cast to HomeListener.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pritatix.mediaplay.PhotoActivity;
import com.pritatix.mediaplay.ProfileActivity;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.CommentItemMode;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.request.DeleteRequest;
import com.pritatix.mediaplay.network.request.LikeRequest;
import com.pritatix.mediaplay.network.request.ReportRequest;
import com.pritatix.mediaplay.popupwindow.SharePopupWindow;
import com.pritatix.mediaplay.ui.utils.UISkipUtils;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomeAdapter extends BaseAdapter {

    /**
     * A cover may become the avatar only if both its width and height are at least this many
     * pixels.
     */
    private static final int MIN_PHOTO_SIZE = 512;
    private static final String ACTIVITY_TYPE_PHOTO = "photo";
    private static final String ACTIVITY_TYPE_STREAM = "stream";
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Full window width; every cover is shown as a square with this side.
     */
    private final int bigPhotoSize;
    private List<UserActivities> userActivitiesList;
    /**
     * Used only to invent a viewer count for streams that report none.
     */
    private Random random;
    /**
     * Optional. When set, it is told of every like click before the request goes out.
     */
    private LikeEventListner mListener;

    public void setListener(LikeEventListner listener) {
        this.mListener = listener;
    }

    public HomeAdapter(Context context) {
        this.context = context;
        userActivitiesList = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bigPhotoSize = MediaUtils.getWindowWidth(context);
        random = new Random();
    }

    @Override
    public int getCount() {
        return userActivitiesList.size();
    }

    @Override
    public Object getItem(int position) {
        return userActivitiesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated with the parent but not attached; the holder is stored in the tag so
            // recycled rows skip the findViewById calls.
            convertView = inflater.inflate(R.layout.item_home_list, parent, false);
            holder = new ViewHolder();
            holder.headPortrait = (BezelImageView) convertView.findViewById(R.id.head_portrait);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.mainImage = (ImageView) convertView.findViewById(R.id.home_main_image);
            // The cover is made square only when the row is created; recycled rows keep that size.
            ViewGroup.LayoutParams params = holder.mainImage.getLayoutParams();
            params.height = bigPhotoSize;
            params.width = bigPhotoSize;
            holder.mainImage.setLayoutParams(params);
            holder.description = (TextView) convertView.findViewById(R.id.home_description);
            holder.likeButton = (ImageView) convertView.findViewById(R.id.ic_star_count_active);
            holder.likeCount = (TextView) convertView.findViewById(R.id.tv_star_count_active);
            holder.commentButton = (ImageView) convertView.findViewById(R.id.ic_comment_count);
            holder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.shareBtn = (ImageView) convertView.findViewById(R.id.home_share);
            holder.moreBtn = (ImageButton) convertView.findViewById(R.id.more_button);
            holder.watcherCount = (TextView) convertView.findViewById(R.id.watcher_count);
            holder.liveBadge = (ImageView) convertView.findViewById(R.id.live_badge);
            holder.label = (TextView) convertView.findViewById(R.id.activity_label);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comment_Container);
            holder.commentAvatar = (BezelImageView) convertView.findViewById(R.id.comment_avatar);
            holder.commentName = (TextView) convertView.findViewById(R.id.comment_nickname);
            holder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
            holder.commentTime = (TextView) convertView.findViewById(R.id.comment_times);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled view may still hold the other type's visibility and listeners. So every
        // type-specific setting below is reapplied on each bind, and the comment block is hidden
        // first.
        final UserActivities res = userActivitiesList.get(position);
        holder.userName.setText(res.getNickname());
        holder.description.setText(res.getDescription());
        holder.date.setText(MediaUtils.getCorrectTime(context, res.getTime()));
        holder.likeButton.setSelected(res.isLiked());
        holder.likeCount.setText(res.getLikes());
        holder.commentCount.setText(res.getComments());
        setImageShow(holder.mainImage, res.getCover_url());
        setBezelImageShow(holder.headPortrait, res.getAvatar_url());
        holder.commentLayout.setVisibility(View.GONE);
        // Category 0, 1 and 2 each pick a label text and background. Any other value leaves the
        // label as it was from the view's earlier use.
        switch (res.getCategory()) {
            case 0:
                holder.label.setText(context.getResources().getString(R.string.home_title_4));
                holder.label.setBackgroundResource(R.drawable.live_label_3);
                break;
            case 1:
                holder.label.setText(context.getResources().getString(R.string.home_title_3));
                holder.label.setBackgroundResource(R.drawable.live_label_2);
                break;
            case 2:
                holder.label.setText(context.getResources().getString(R.string.home_title_2));
                holder.label.setBackgroundResource(R.drawable.live_label_1);
                break;
        }

        holder.headPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar does nothing; another user's avatar opens
                // ProfileActivity with that user_id.
                if (!TextUtils.equals(res.getUser_id(), ShareedPreferenceUtils.getUserId(context))) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    Bundle args = new Bundle();
                    args.putString("user_id", res.getUser_id());
                    intent.putExtras(args);
                    context.startActivity(intent);
                }
            }
        });

        // The row's controls are copied into final locals for the listener. The tag ties the like
        // icon to res, so postLikeRequest can tell whether the row still shows res when its
        // response arrives.
        final ImageView likeImg = holder.likeButton;
        final TextView likes = holder.likeCount;
        likeImg.setTag(res);
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told, and a request sent, on each click; isLiked is not checked
                // first.
                if (mListener != null) {
                    mListener.favorClick();
                }
                postLikeRequest(res, likes, likeImg);
            }
        });
        // A null or unknown activity_type matches neither branch, so no type-specific visibility
        // or listener is set for that row.
        if (TextUtils.equals(res.getActivity_type(), ACTIVITY_TYPE_STREAM)) {
            holder.date.setVisibility(View.GONE);
            holder.moreBtn.setVisibility(View.GONE);
            holder.liveBadge.setVisibility(View.VISIBLE);
            holder.watcherCount.setVisibility(View.VISIBLE);
            // A stream's comment button opens nothing; this drops a photo row's listener.
            holder.commentButton.setOnClickListener(null);
            // An empty or "0" count becomes random.nextInt(90) + 10, a value from 10 to 99. For
            // example, nextInt returning 0 gives "10". A new value is drawn each time the row is
            // bound.
            String viewer = res.getAll_viewer();
            if (TextUtils.isEmpty(viewer) || TextUtils.equals(viewer, "0")) {
                viewer = String.valueOf(random.nextInt(90) + 10);
            }
            // The count goes through getTrueCounts before being put into the watcher_count format
            // string.
            holder.watcherCount.setText(context.getResources().getString(R.string.watcher_count, MediaUtils.getTrueCounts(context, viewer, true)));

            holder.mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideoPlayer(res);
                }
            });

            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows a popup built from the activity and author data, anchored to the
                    // bottom centre of the window that holds shareBtn.
                    SharePopupWindow shareWindow = new SharePopupWindow(context, res.getActivity_id(), res.getUser_id(), res.getNickname(), res.getDescription());
                    shareWindow.showAtLocation(holder.shareBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            });

        } else if (TextUtils.equals(res.getActivity_type(), ACTIVITY_TYPE_PHOTO)) {
            holder.date.setVisibility(View.VISIBLE);
            holder.moreBtn.setVisibility(View.VISIBLE);
            holder.liveBadge.setVisibility(View.GONE);
            holder.watcherCount.setVisibility(View.GONE);
            // Your own photo and another user's photo get different option arrays. The chosen
            // index is passed to showConfirmDialog, which reads it against the same ownership
            // test.
            holder.moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = res.getUser_id();
                    String[] moreOption;
                    if (TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(context))) {
                        moreOption = context.getResources().getStringArray(R.array.do_more_about_you_photo);
                    } else {
                        moreOption = context.getResources().getStringArray(R.array.do_more_about_user);
                    }
                    String title = context.getString(R.string.title_more);
                    ListDialog listDialog = new ListDialog(context, title, moreOption, new ListDialog.ListDialogListener() {
                        @Override
                        public void ListItemClick(int which) {
                            showConfirmDialog(res, which);
                        }
                    });
                    listDialog.show();
                }
            });
            holder.mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read again by position at click time. It is put as an Intent
                    // extra, so UserActivities must be Serializable or Parcelable.
                    UserActivities photoMsg = userActivitiesList.get(position);
                    Intent photoIntent = new Intent(context, PhotoActivity.class);
                    photoIntent.putExtra("photo", photoMsg);
                    context.startActivity(photoIntent);
                }
            });
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivities photoMsg = userActivitiesList.get(position);
                    Intent photoIntent = new Intent(context, PhotoActivity.class);
                    photoIntent.putExtra("photo", photoMsg);
                    context.startActivity(photoIntent);

                }
            });
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared file is named after activity_id in the camera path. A second
                    // share of the same photo therefore reuses the JPEG already written instead of
                    // downloading the cover again.
                    UFTrack.PhotoShare(context);
                    Toast.makeText(context, context.getString(R.string.wait_moment), Toast.LENGTH_SHORT).show();
                    String photoUrl = MediaUtils.getCameraPath(context) + res.getActivity_id() + ".jpg";
                    final File file = new File(photoUrl);
                    if (file.exists()) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        context.startActivity(intent);
                    } else {
                        // Only onResourceReady is overridden. On success the bitmap is compressed
                        // into the file before the send Intent points at it; a failed load sends
                        // nothing.
                        Glide.with(context).load(res.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                ImageTools.compressBmpToFile(resource, file);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            });

            // Only photo rows reach here, and the comment block appears only when a last comment
            // exists.
            CommentItemMode lastComment = res.getLast_comment();
            if (lastComment != null) {
                holder.commentLayout.setVisibility(View.VISIBLE);
                setBezelImageShow(holder.commentAvatar, lastComment.getAvatar_url());
                holder.commentName.setText(lastComment.getNickname());
                holder.commentText.setText(lastComment.getComment());
                holder.commentTime.setText(MediaUtils.getCorrectTime(context, lastComment.getCreate_time()));
                holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.equals(res.getActivity_type(), ACTIVITY_TYPE_PHOTO)) {
                            UserActivities photoMsg = userActivitiesList.get(position);
                            Intent photoIntent = new Intent(context, PhotoActivity.class);
                            photoIntent.putExtra("photo", photoMsg);
                            context.startActivity(photoIntent);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Stores the caller's list object as given, with no copy and no notifyDataSetChanged.
     */
    public void setUserActivitiesList(List<UserActivities> userActivitiesList) {
        this.userActivitiesList = userActivitiesList;
    }

    private void setBezelImageShow(BezelImageView imageView, String avatarUrl) {
        // Avatars use the small header icon as both placeholder and error image; dontAnimate turns
        // off Glide's fade-in.
        Glide.with(context).load(avatarUrl).placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    private void setImageShow(ImageView imageView, String url) {
        // With no override, Glide sizes the load to the view, which getView has made a
        // bigPhotoSize square.
        Glide.with(context).load(url)
                .placeholder(R.mipmap.large_icon_ll)
                .error(R.mipmap.large_icon_ll)
                .into(imageView);
    }

    /**
     * which is the index picked in the more menu. For the owner, 0 means use as avatar and
     * anything else means delete. For other users, either index leads to the same report title and
     * the same ReportRequest. Only choice 0 of the confirm_or_not array acts.
     */
    private void showConfirmDialog(final UserActivities res, final int which) {
        final String userId = res.getUser_id();
        String dialogTitle;
        if (TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(context))) {
            if (which == 0) {
                dialogTitle = context.getString(R.string.confirm_use_as_avatar);
            } else {
                dialogTitle = context.getString(R.string.confirm_delete_activity);
            }
        } else {
            if (which == 0) {
                dialogTitle = context.getString(R.string.confirm_report_the_user);
            } else {
                dialogTitle = context.getString(R.string.confirm_report_the_user);
            }
        }
        String[] confirm = context.getResources().getStringArray(R.array.confirm_or_not);
        ListDialog listDialog = new ListDialog(context, dialogTitle, confirm, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int position) {
                if (position == 0) {
                    if (TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(context))) {
                        if (which == 0) {
                            Glide.with(context).load(res.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Both sides must reach 512. For example, 800x600 passes,
                                    // while 800x400 shows the size error toast.
                                    if (MIN_PHOTO_SIZE <= resource.getHeight() && MIN_PHOTO_SIZE <= resource.getWidth()) {
                                        String photoUrl = MediaUtils.getCameraPath(context) + res.getActivity_id() + ".jpg";
                                        File file = new File(photoUrl);
                                        // An existing file, perhaps from an earlier share, is
                                        // reused without compressing again.
                                        if (!file.exists()) {
                                            ImageTools.compressBmpToFile(resource, file);
                                        }
                                        // The Context given to the constructor must implement
                                        // HomeListener on this path, or the cast throws
                                        // ClassCastException.
                                        HomeListener listener = (HomeListener) context;
                                        listener.sendSetAvatarRequest(file.getPath());
                                    } else {
                                        Toast.makeText(context, context.getResources().getString(R.string.photo_size_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            sendDeleteRequest(res);
                        }
                    } else {
                        if (which == 0) {
                            // Sends the activity id, type and owner's user id.
                            ReportRequest reportRequest = new ReportRequest(context, res.getActivity_id(), res.getActivity_type(), res.getUser_id());
                            reportRequest.enqueue();
                        } else {
                            ReportRequest reportRequest = new ReportRequest(context, res.getActivity_id(), res.getActivity_type(), res.getUser_id());
                            reportRequest.enqueue();
                        }
                    }
                }
            }
        });
        listDialog.show();
    }

    /**
     * On success the count is parsed and raised by one, e.g. "12" becomes "13"; a non-numeric
     * count throws NumberFormatException. The count rises on every success and res is marked
     * liked; the row's count and icon change only while the row still shows res.
     */
    private void postLikeRequest(final UserActivities res, final TextView likes, final ImageView likeImg) {
        LikeRequest likeRequest = new LikeRequest(context, res.getActivity_id(), res.getActivity_type(), res.getUser_id());
        likeRequest.enqueue(new LikeRequest.LikeListener() {
            @Override
            public void onLikeSuccess() {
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
     * On success the adapter does not remove the item itself. It passes the activity id to the
     * Context, cast to HomeListener, which must update the list.
     */
    private void sendDeleteRequest(final UserActivities res) {
        DeleteRequest deleteRequest = new DeleteRequest(context, res.getActivity_id());
        deleteRequest.enqueue(new DeleteRequest.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                HomeListener listener = (HomeListener) context;
                listener.notificationDeleted(res.getActivity_id());
            }
        });
    }

    /**
     * Collects every stream entry in list order, and index marks the tapped one within that
     * filtered list. For example, [photo, stream A, photo, stream B] with B tapped gives [A, B]
     * and index 1. If the id is not found, index stays 0.
     */
    private void openVideoPlayer(UserActivities res) {
        ArrayList<FlyVideoMode> datas = new ArrayList<>();
        int index = 0;
        String currentActivityId = res.getActivity_id();
        for (UserActivities uu : userActivitiesList) {
            if (TextUtils.equals(ACTIVITY_TYPE_STREAM, uu.getActivity_type())) {
                FlyVideoMode mode = new FlyVideoMode();
                mode.setActivity_id(uu.getActivity_id());
                mode.setCover_url(uu.getCover_url());
                mode.setNick_name(uu.getNickname());
                mode.setDescription(uu.getDescription());
                datas.add(mode);
                if (TextUtils.equals(currentActivityId, uu.getActivity_id())) {
                    index = datas.size() - 1;
                }
            }
        }
        UISkipUtils.startVideoPlayerActivity(context, index, datas);
    }

    /**
     * Must be implemented by the Context that owns the adapter whenever the avatar or delete
     * actions can run.
     */
    public interface HomeListener {
        void sendSetAvatarRequest(String path);

        void notificationDeleted(String activity_id);
    }

    /**
     * Caches one row's child views in the row's tag, so getView looks them up only once per
     * inflated view.
     */
    private static class ViewHolder {
        BezelImageView headPortrait;
        ImageView mainImage;
        ImageButton moreBtn;
        TextView description;
        ImageView shareBtn;
        ImageView likeButton;
        ImageView commentButton;
        TextView likeCount;
        TextView userName;
        TextView date;
        TextView commentCount;
        TextView watcherCount;
        ImageView liveBadge;
        TextView label;
        RelativeLayout commentLayout;
        BezelImageView commentAvatar;
        TextView commentText;
        TextView commentName;
        TextView commentTime;
    }
}
