/*
 * Backs a list of one user's activity posts. Each row shows the same nickname and avatar, plus the
 * post's cover image, description, time, like and comment counts and, when present, its last
 * comment. getView inflates or reuses a row, caches its child views in a ViewHolder and binds one
 * UserActivities item. It then attaches click handlers that open PhotoActivity, send a like, share
 * the cover, or open a two-step option dialog. On confirmation, showConfirmDialog sets the avatar,
 * deletes the post or reports it; avatar and deletion results go back to the hosting Context
 * through UserActivitiesListener.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.impl.LikeEventListner;
import com.pritatix.mediaplay.mode.CommentItemMode;
import com.pritatix.mediaplay.mode.UserActivities;
import com.pritatix.mediaplay.network.request.DeleteRequest;
import com.pritatix.mediaplay.network.request.LikeRequest;
import com.pritatix.mediaplay.network.request.ReportRequest;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserActivitiesAdapter extends BaseAdapter {

    /**
     * Only activities whose type equals this string open PhotoActivity when their last-comment
     * area is tapped.
     */
    private static final String ACTIVITY_TYPE_PHOTO = "photo";

    /**
     * Minimum width and height in pixels a cover bitmap needs before it is sent as the new avatar;
     * a 600x400 image fails on height.
     */
    private static final int MIN_PHOTO_SIZE = 512;

    /**
     * Optional; when set, it is called on each like tap before the request is sent.
     */
    private LikeEventListner mListener;

    private final LayoutInflater inflater;

    private final Context context;

    /**
     * Holds the passed avatar URL with "@!tiny" appended; this suffixed value is loaded in every
     * row and copied into items handed to PhotoActivity. A null argument becomes the string
     * "null@!tiny" through concatenation.
     */
    private final String userAvatar;

    private final String userNickname;

    /**
     * Value from MediaUtils.getWindowWidth, used as both width and height of each row's main
     * image, so covers are shown as squares.
     */
    private final int bigPhotoSize;

    /**
     * Starts empty so getCount returns 0 before setUserActivitiesList is called; afterwards it is
     * the caller's own list object, not a copy.
     */
    private List<UserActivities> userActivitiesList;

    public UserActivitiesAdapter(Context context, String userAvatar, String userNickName) {
        this.context = context;
        this.userAvatar = userAvatar + "@!tiny";
        this.userNickname = userNickName;
        userActivitiesList = new ArrayList<>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bigPhotoSize = MediaUtils.getWindowWidth(context);
    }

    @Override
    public int getCount() {
        return userActivitiesList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle. A row is inflated, its children are
        // looked up once, and they are kept in a ViewHolder stored as the view's tag so reused
        // rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_homefragment, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.headPortrait = (BezelImageView) convertView.findViewById(R.id.head_portrait);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
            viewHolder.mainImage = (ImageView) convertView.findViewById(R.id.home_main_image);
            // Sizing happens only at inflation; recycled rows keep the square size set here.
            ViewGroup.LayoutParams layoutParams = viewHolder.mainImage.getLayoutParams();
            layoutParams.height = bigPhotoSize;
            layoutParams.width = bigPhotoSize;
            viewHolder.mainImage.setLayoutParams(layoutParams);

            viewHolder.description = (TextView) convertView.findViewById(R.id.home_description);
            viewHolder.likeButton = (ImageView) convertView.findViewById(R.id.ic_star_count_active);
            viewHolder.likeCount = (TextView) convertView.findViewById(R.id.tv_star_count_active);
            viewHolder.commentButton = (ImageView) convertView.findViewById(R.id.ic_comment_count);
            viewHolder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            viewHolder.shareBtn = (ImageView) convertView.findViewById(R.id.home_share);
            viewHolder.moreBtn = (ImageButton) convertView.findViewById(R.id.more_button);

            viewHolder.commentLayout = (RelativeLayout) convertView
                    .findViewById(R.id.comment_Container);
            viewHolder.commentAvatar = (BezelImageView) convertView.findViewById(R.id.comment_avatar);
            viewHolder.commentName = (TextView) convertView.findViewById(R.id.comment_nickname);
            viewHolder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
            viewHolder.commentTime = (TextView) convertView.findViewById(R.id.comment_times);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Throws IndexOutOfBoundsException if position is past the current list, for example when
        // the list was swapped for a shorter one without notifying the ListView.
        final UserActivities res = userActivitiesList.get(position);
        viewHolder.userName.setText(userNickname);
        viewHolder.description.setText(res.getDescription());
        viewHolder.date.setText(MediaUtils.getCorrectTime(context,res.getTime()));
        viewHolder.likeButton.setSelected(res.isLiked());
        viewHolder.likeCount.setText(res.getLikes());
        viewHolder.commentCount.setText(res.getComments());

        setImageShow(viewHolder.mainImage, res.getCover_url());
        setBezelImageShow(viewHolder.headPortrait, userAvatar);

        // Every handler captures res, the item bound in this call; handlers are replaced on each
        // getView, so a recycled row acts on the item it now shows.
        viewHolder.mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoIntent = new Intent(context, PhotoActivity.class);
                // The list item itself is stamped with this adapter's avatar and nickname before
                // being put into the intent, so PhotoActivity receives the profile owner's
                // details.
                res.setAvatar_url(userAvatar);
                res.setNickname(userNickname);
                photoIntent.putExtra("photo", res);
                context.startActivity(photoIntent);
            }
        });

        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoIntent = new Intent(context, PhotoActivity.class);
                res.setAvatar_url(userAvatar);
                res.setNickname(userNickname);
                photoIntent.putExtra("photo", res);
                context.startActivity(photoIntent);
            }
        });

        final ImageView likeImg = viewHolder.likeButton;
        final TextView likes = viewHolder.likeCount;
        // Tagging the like button with the bound item lets the asynchronous like callback compare
        // it with the item it was started for.
        likeImg.setTag(res);

        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mListener!=null){
                    mListener.favorClick();
                }

                // The request is sent on every tap; neither this handler nor postLikeRequest
                // checks res.isLiked() first.
                postLikeRequest(res, likes, likeImg);
            }
        });

        //more options: set as avatar, delete or report
        viewHolder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] moreOption = null;
                // Compares the post's owner with the stored user id to pick the own-photo or
                // other-user option array; the chosen index goes to showConfirmDialog, which
                // repeats the same check.
                if (res.getUser_id().equals(ShareedPreferenceUtils.getUserId(context))) {
                    moreOption = context.getResources().
                            getStringArray(R.array.do_more_about_you_photo);
                } else {
                    moreOption = context.getResources().
                            getStringArray(R.array.do_more_about_user);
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

        viewHolder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UFTrack.PhotoShare(context);
                Toast.makeText(context, context.getString(R.string.wait_moment), Toast.LENGTH_SHORT).show();

                // The share file is named after the activity id inside the camera path, so id "42"
                // gives "<camera path>42.jpg". The avatar flow in showConfirmDialog builds the
                // same name, so either flow can reuse a file the other wrote.
                final String photoUrl = MediaUtils.getCameraPath(context) + res.getActivity_id() + ".jpg";
                final File file = new File(photoUrl);
                // An existing file is shared at once; otherwise Glide downloads the cover as a
                // bitmap, which is written to that path before an ACTION_SEND intent is started
                // from the callback.
                if (file.exists()) {
                    //fileExist
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    context.startActivity(intent);
                } else {
                    Glide.with(context).load(res.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            ImageTools.compressBmpToFile(bitmap, file);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            context.startActivity(intent);
                        }
                    });

                }

            }
        });

        // Hidden first so a recycled row that showed a comment does not keep it when the new item
        // has none.
        viewHolder.commentLayout.setVisibility(View.GONE);
        CommentItemMode lastComment = res.getLast_comment();
        if (lastComment != null) {
            viewHolder.commentLayout.setVisibility(View.VISIBLE);
            setBezelImageShow(viewHolder.commentAvatar, lastComment.getAvatar_url());
            viewHolder.commentName.setText(lastComment.getNickname());
            viewHolder.commentText.setText(lastComment.getComment());
            viewHolder.commentTime.setText(MediaUtils.getCorrectTime(context, lastComment.getCreate_time()));
            viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For activity types other than photo the tap does nothing.
                    if (res.getActivity_type().equals(ACTIVITY_TYPE_PHOTO)) {
                        Intent photoIntent = new Intent(context, PhotoActivity.class);
                        res.setAvatar_url(userAvatar);
                        res.setNickname(userNickname);
                        photoIntent.putExtra("photo", res);
                        context.startActivity(photoIntent);
                    }
                }
            });
        }

        return convertView;
    }


    // like click
    private void postLikeRequest(final UserActivities res, final TextView likes, final ImageView likeImg) {
        // The like carries the activity id, its type and the owner's user id.
        LikeRequest likeRequest = new LikeRequest(context, res.getActivity_id(), res.getActivity_type(),
                res.getUser_id());
        likeRequest.enqueue(new LikeRequest.LikeListener() {
            @Override
            public void onLikeSuccess() {
                // Likes are held as a string; a non-numeric value makes Integer.valueOf throw.
                // Each success adds one, e.g. "12" becomes "13", and the liked flag is stored as
                // the string "true". The row's views change only while it still shows res.
                int currentLikes = Integer.valueOf(res.getLikes()) + 1;
                res.setLikes(String.valueOf(currentLikes));
                res.setLiked("true");
                // When the identity check fails because the row now shows another item, only the
                // model is updated, and the new count appears when this item is bound again.
                if (likeImg.getTag() == res) {
                    likes.setText(res.getLikes());
                    likeImg.setSelected(true);
                }

            }
        });
    }


    /**
     * The option index is mapped to a confirmation title using the same owner check as the first
     * dialog. For the owner, 0 loads the cover for the avatar and any other index deletes; for
     * other users every index sends a report. Only position 0 of confirm_or_not acts; any other
     * choice closes without effect.
     */
    private void showConfirmDialog(final UserActivities res, final int which) {
        String title;
        final String userId = res.getUser_id();
        if (userId.equals(ShareedPreferenceUtils.getUserId(context))) {
            if (which == 0) {
                title = context.getString(R.string.confirm_use_as_avatar);
            } else {
                title = context.getString(R.string.confirm_delete_activity);
            }
        } else {
            if (which == 0) {
                title = context.getString(R.string.confirm_report_the_user);
            } else {
                title = context.getString(R.string.confirm_report_the_user);
            }
        }
        String[] confirm = context.getResources().
                getStringArray(R.array.confirm_or_not);
        ListDialog listDialog = new ListDialog(context, title, confirm, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int position) {
                if (position == 0) {
                    // Ownership is checked again when the confirmation is picked, against the id
                    // stored at that moment.
                    if (userId.equals(ShareedPreferenceUtils.getUserId(context))) {
                        if (which == 0) {
                            Glide.with(context).load(res.getCover_url()).asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Both sides must be at least 512 px: a 512x700 cover passes,
                                    // while a 511x1024 one shows the size error toast and nothing
                                    // is sent.
                                    if(MIN_PHOTO_SIZE <= bitmap.getHeight() && MIN_PHOTO_SIZE <= bitmap.getWidth()){
                                        //修改头像封面
                                        final String photoUrl = MediaUtils.getCameraPath(context) + res.getActivity_id() + ".jpg";
                                        File file = new File(photoUrl);
                                        // A file already written by sharing is reused as is; only
                                        // a missing file is written from the downloaded bitmap.
                                        if (!file.exists()) {//文件不存在写进文件
                                            ImageTools.compressBmpToFile(bitmap, file);
                                        }
                                        // Needs the Context to implement UserActivitiesListener or
                                        // a ClassCastException is thrown; the listener gets the
                                        // local file path, not the cover URL.
                                        UserActivitiesListener listener = (UserActivitiesListener) context;
                                        listener.sendSetAvatarRequest(file.getPath());
                                    }
                                    else {
                                        Toast.makeText(context,context.getResources().getString(R.string.photo_size_error),Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            //delete activity
                            sendDeleteRequest(res);
                        }
                    } else {
                        if (which == 0) {
                            //report this user
                            ReportRequest reportRequest = new ReportRequest(context, res.getActivity_id(),
                                    res.getActivity_type(), res.getUser_id());
                            // Enqueued without a listener, so the report's outcome never reaches
                            // the UI.
                            reportRequest.enqueue();
                        } else {
                            ReportRequest reportRequest = new ReportRequest(context, res.getActivity_id(),
                                    res.getActivity_type(), res.getUser_id());
                            reportRequest.enqueue();
                        }
                    }
                }
            }
        });
        listDialog.show();
    }

    /**
     * Only stores the reference; the ListView redraws after notifyDataSetChanged is called on this
     * adapter.
     */
    public void setUserActivitiesList(List<UserActivities> userActivitiesList) {
        this.userActivitiesList = userActivitiesList;
    }

    /**
     * Passing null stops the like-tap notification.
     */
    public void setListener(LikeEventListner listener) {
        this.mListener = listener;
    }

    /**
     * Holds one row's child views; one instance is made per inflated row and kept as that row's
     * tag.
     */
    private static class ViewHolder {

        BezelImageView headPortrait;

        TextView userName;

        TextView date;

        ImageView mainImage;

        TextView description;

        ImageView likeButton;

        TextView likeCount;

        ImageView commentButton;

        TextView commentCount;

        ImageView shareBtn;

        ImageButton moreBtn;

        RelativeLayout commentLayout;

        BezelImageView commentAvatar;

        TextView commentName;

        TextView commentText;

        TextView commentTime;
    }

    /**
     * Avatars bypass Glide's memory cache and are loaded from disk cache or network each time. The
     * small header icon shows while loading and on error, and dontAnimate drops the fade-in.
     */
    private void setBezelImageShow(BezelImageView imageView, String headUrl) {
        Glide.with(context).load(headUrl).skipMemoryCache(true)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate().into(imageView);
    }

    /**
     * Covers use Glide's default caching, with large_icon_ll as both placeholder and error image.
     */
    private void setImageShow(ImageView imageView, String url) {
        Glide.with(context).load(url).placeholder(R.mipmap.large_icon_ll).error(R.mipmap.large_icon_ll).into(imageView);
    }

    //delete Request
    private void sendDeleteRequest(final UserActivities activity) {
        // On success the activity id is passed to the hosting Context; this adapter's list is left
        // unchanged, so removing the row falls to that listener.
        DeleteRequest deleteRequest = new DeleteRequest(context, activity.getActivity_id());
        deleteRequest.enqueue(new DeleteRequest.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                UserActivitiesListener listener = (UserActivitiesListener) context;
                listener.notificationDeleted(activity.getActivity_id());
            }
        });
    }

    /**
     * Must be implemented by the Context given to the constructor: notificationDeleted receives
     * the deleted activity's id and sendSetAvatarRequest a local file path.
     */
    public interface UserActivitiesListener {
        public void notificationDeleted(String activity_id);

        public void sendSetAvatarRequest(String photoUri);
    }

}
