/*
 * Binds a list of UserActivities into feed rows that show a square cover image, the poster's
 * avatar, name, time, like and comment counts and, when there is one, the latest comment, and
 * wires each row's buttons. Taps on the image, the comment icon or the comment block open
 * PhotoActivity with the activity, and tapping another user's avatar opens ProfileActivity. The
 * more button shows a ListDialog whose options depend on whether the activity belongs to the
 * signed-in user, and showConfirmDialog then sets the cover as avatar, deletes the activity or
 * reports it. Likes update the model and the count view directly, while delete and set-avatar
 * results go to the Context, which must implement UserLikedActivitiesListener.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

public class UserLikedActivitiesAdapter extends BaseAdapter {

    /**
     * Compared with getActivity_type() before the comment block opens PhotoActivity, so comment
     * taps on other activity types do nothing.
     */
    private static final String ACTIVITY_TYPE_PHOTO = "photo";
    /**
     * Smallest width and height in pixels a downloaded cover must have on both sides to be used as
     * avatar; for example 600x480 is rejected because 480 < 512.
     */
    private static final int MIN_PHOTO_SIZE = 512;

    /**
     * Window width in pixels, read once in the constructor; every main image is forced to a square
     * of this size.
     */
    private final int bigPhotoSize;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Starts empty and is replaced wholesale by setUserActivitiesList; getCount and getView read
     * whichever list is current.
     */
    private List<UserActivities> userActivitiesList;

    // notified when the like button is clicked
    private LikeEventListner mListener;
    /**
     * Caches each inflated row's child views and is stored as the row's tag, so recycled rows skip
     * the findViewById lookups.
     */
    private static class ViewHolder {
        BezelImageView headPortrait;
        TextView userName;
        TextView date;
        ImageView mainImage;
        TextView description;
        ImageView liveBadge;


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
     * Must be implemented by the Context given to the constructor: showConfirmDialog and
     * sendDeleteRequest cast context to this type, so any other Context throws ClassCastException
     * when those paths run.
     */
    public interface UserLikedActivitiesListener {
        /**
         * Receives the path of the local JPEG written from the activity's cover, only after the
         * size check in showConfirmDialog passes.
         */
        void sendSetAvatarRequest(String filePath);
        /**
         * Called after the server confirms a deletion, with the activity id; the adapter does not
         * remove the item from its own list.
         */
        void notificationDeleted(String activityId);
    }

    public UserLikedActivitiesAdapter(Context context) {
        this.context = context;
        this.userActivitiesList = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so an id follows the slot, not the activity, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflation, the lookups and the image sizing run only for a new row; a recycled row
        // reuses the holder from its tag and keeps its square size.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_homefragment, parent, false);
            holder = new ViewHolder();
            holder.headPortrait = (BezelImageView) convertView.findViewById(R.id.head_portrait);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.mainImage = (ImageView) convertView.findViewById(R.id.home_main_image);
            ViewGroup.LayoutParams imageLayoutParams = holder.mainImage.getLayoutParams();
            imageLayoutParams.height = bigPhotoSize;
            imageLayoutParams.width = bigPhotoSize;
            holder.mainImage.setLayoutParams(imageLayoutParams);

            holder.description = (TextView) convertView.findViewById(R.id.home_description);
            holder.likeButton = (ImageView) convertView.findViewById(R.id.ic_star_count_active);
            holder.likeCount = (TextView) convertView.findViewById(R.id.tv_star_count_active);
            holder.commentButton = (ImageView) convertView.findViewById(R.id.ic_comment_count);
            holder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.shareBtn = (ImageView) convertView.findViewById(R.id.home_share);
            holder.moreBtn = (ImageButton) convertView.findViewById(R.id.more_button);

            holder.liveBadge = (ImageView) convertView.findViewById(R.id.live_badge);

            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comment_Container);
            holder.commentAvatar = (BezelImageView) convertView.findViewById(R.id.comment_avatar);
            holder.commentName = (TextView) convertView.findViewById(R.id.comment_nickname);
            holder.commentText = (TextView) convertView.findViewById(R.id.comment_text);
            holder.commentTime = (TextView) convertView.findViewById(R.id.comment_times);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every listener below is set again on each bind and captures this res, so a recycled row
        // acts on the activity it now shows, not the one it showed before.
        final UserActivities res = userActivitiesList.get(position);
        holder.userName.setText(res.getNickname());
        holder.description.setText(res.getDescription());

        holder.date.setText(MediaUtils.getCorrectTime(context, res.getTime()));
        holder.likeCount.setText(res.getLikes());
        holder.commentCount.setText(res.getComments());
        setImageShow(holder.mainImage, res.getCover_url());
        setBezelImageShow(holder.headPortrait, res.getAvatar_url());

        // Passes the whole activity as the "photo" extra, so UserActivities must be storable in an
        // Intent; the comment button does the same.
        holder.mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent photoIntent = new Intent(context, PhotoActivity.class);
                    photoIntent.putExtra("photo", res);
                    context.startActivity(photoIntent);
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent photoIntent = new Intent(context, PhotoActivity.class);
                    photoIntent.putExtra("photo", res);
                    context.startActivity(photoIntent);

            }
        });

        holder.headPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar does nothing; for another user, ProfileActivity gets
                // that user's id under "user_id".
                if (!res.getUser_id().equals(ShareedPreferenceUtils.getUserId(context))){
                    Intent intent = new Intent(context, ProfileActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("user_id",res.getUser_id());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] moreOption;
                // The option list depends on ownership: own activities use do_more_about_you_photo
                // and others use do_more_about_user; showConfirmDialog reads the chosen index only
                // as 0 or not 0.
                if (res.getUser_id().equals(ShareedPreferenceUtils.getUserId(context))){
                    moreOption = context.getResources().getStringArray(R.array
                            .do_more_about_you_photo);
                } else {
                    moreOption = context.getResources().getStringArray(R.array
                    .do_more_about_user);
                }
                final String title = context.getString(R.string.title_more);
                ListDialog listDialog = new ListDialog(context, title, moreOption, new
                        ListDialog.ListDialogListener() {
                    @Override
                    public void ListItemClick(int i) {
                        showConfirmDialog(res,i);
                    }
                });
                listDialog.show();
            }
        });

        holder.likeButton.setSelected(true);
        final TextView likes = holder.likeCount;
        // Tagging the count view with res lets the like callback check that this view still shows
        // the same activity before it writes the new count.
        likes.setTag(res);
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told at click time, before the request is sent, whatever the
                // request's result.
                if(mListener!=null){
                    mListener.favorClick();
                }
                postLikeRequest(res, likes);

            }
        });

        holder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "photo" activities share; for any other type the tap has no effect.
                if(res.getActivity_type().equals("photo")){
                    //埋点
                    UFTrack.PhotoShare(context);
                    Toast.makeText(context, context.getString(R.string.wait_moment), Toast.LENGTH_SHORT)
                            .show();
                    // The share file is the camera path plus activity id plus ".jpg", for example
                    // id "a1" gives <cameraPath>a1.jpg; the set-avatar path uses the same name, so
                    // either can reuse a file the other wrote.
                    final String photoFile = MediaUtils.getCameraPath(context) + res.getActivity_id
                            () + ".jpg";
                    final File file = new File(photoFile);
                    if (file.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        context.startActivity(intent);
                    } else {
                        Glide.with(context).load(res.getCover_url()).asBitmap().into(new
                                SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<?
                                    super Bitmap> glideAnimation) {
                                ImageTools.compressBmpToFile(resource, file);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                context.startActivity(intent);
                            }
                        });
                    }
                }

            }
        });

        // Hidden first because a recycled row may still show an earlier item's comment; it becomes
        // visible again only when this activity has a last comment.
        holder.commentLayout.setVisibility(View.GONE);
        CommentItemMode lastComment = res.getLast_comment();
        if (lastComment != null) {
            holder.commentLayout.setVisibility(View.VISIBLE);
            setBezelImageShow(holder.commentAvatar, lastComment.getAvatar_url());
            holder.commentName.setText(lastComment.getNickname());
            holder.commentText.setText(lastComment.getComment());
            holder.commentTime.setText(MediaUtils.getCorrectTime(context, lastComment
                    .getCreate_time()));

            // Set only when a comment exists; a recycled row without one keeps its old listener,
            // but the layout is GONE, so it cannot be tapped.
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(res.getActivity_type().equals(ACTIVITY_TYPE_PHOTO)) {
                        Intent photoIntent = new Intent(context, PhotoActivity.class);
                        photoIntent.putExtra("photo", res);
                        context.startActivity(photoIntent);
                    }

                }
            });
        }

        return convertView;
    }

    /**
     * @param userActivitiesList 活动列表
     */
    public void setUserActivitiesList(List<UserActivities> userActivitiesList) {
        // Only swaps the reference; rows change when the caller notifies the adapter, and the
        // list's later changes show through because it is not copied here.
        this.userActivitiesList = userActivitiesList;
    }

    /**
     * The listener's favorClick runs on every like tap; with null, taps still send the like
     * request.
     */
    public void setListener(LikeEventListner listener){
        this.mListener = listener;
    }

    /**
     * Avatar loads skip Glide's memory cache and show small_header_icon while loading and on
     * error; dontAnimate sets the image without a fade.
     */
    private void setBezelImageShow(BezelImageView imageView, String avatarUrl) {
        Glide.with(context).load(avatarUrl).skipMemoryCache(true).placeholder(R.mipmap
                .small_header_icon)
                .error(R.mipmap.small_header_icon).dontAnimate().into(imageView);
    }

    /**
     * Cover loads use the memory cache and show large_icon_ll while loading and on failure.
     */
    private void setImageShow(ImageView imageView, String url) {
        Glide.with(context).load(url).placeholder(R.mipmap.large_icon_ll).error(R.mipmap
                .large_icon_ll).into(imageView);
    }

    /**
     * <ul>
     *     <li>点击"设为头像", 将弹出确认对话框, 要求用户确认是否要设为头像</li>
     *     <li>对话框包含确认和取消, 随后通过接口回调的方式,将相关数据发送到 context 所实现的
     *     {@link UserLikedActivitiesListener}, 最后完成动作 {@link UserLikedActivitiesListener#sendSetAvatarRequest(String)}</li>
     * </ul>
     *
     * @param which {@link ListDialog.ListDialogListener#ListItemClick(int)}
     */
    private void showConfirmDialog(final UserActivities res,final int which) {

        // The meaning of which depends on ownership: for your own activity, 0 sets the cover as
        // avatar and any other index deletes it, while for another user's activity every index
        // leads to a report.
        final String userId = res.getUser_id();
        String title;
        if(userId.equals(ShareedPreferenceUtils.getUserId(context))){
            if(which == 0) {
                title = context.getString(R.string.confirm_use_as_avatar);
            }else {
                title = context.getString(R.string.confirm_delete_activity);
            }
        }else {
            if(which == 0) {
                title = context.getString(R.string.confirm_report_the_user);
            }else {
                title = context.getString(R.string.confirm_report_the_user);
            }
        }

        // In the confirm dialog, index 0 confirms; any other index closes it with no action.
        String[] confirm = context.getResources().getStringArray(R.array
                .confirm_or_not);
        ListDialog listDialog = new ListDialog(context, title, confirm, new
                ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int i) {
                if(i == 0) {
                    if (userId.equals(ShareedPreferenceUtils.getUserId(context))) {
                        if (which == 0) {
                            // Set-avatar path: the cover is downloaded as a Bitmap and accepted
                            // only if both sides are at least 512; for example 1080x1080 passes,
                            // while 1080x400 only shows the photo_size_error toast.
                            Glide.with(context).load(res.getCover_url()).asBitmap().into(new
                                    SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (MIN_PHOTO_SIZE <= resource.getHeight() && MIN_PHOTO_SIZE <= resource.getWidth()) {
                                        final String photoFile = MediaUtils.getCameraPath(context) + res.getActivity_id() + ".jpg";
                                        final File file = new File(photoFile);
                                        // An existing file, perhaps written earlier by sharing, is
                                        // sent as it is without compressing again; the path goes
                                        // to the Context through sendSetAvatarRequest.
                                        if (!file.exists()) {
                                            ImageTools.compressBmpToFile(resource, file);
                                        }
                                        UserLikedActivitiesListener listener = (UserLikedActivitiesListener) context;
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
                        // The report carries the activity id, type and owner id, and the same
                        // request is sent whichever option was chosen.
                        if(which == 0){
                            ReportRequest reportRequest = new ReportRequest(context,res.getActivity_id(),res.getActivity_type(),res.getUser_id());
                            reportRequest.enqueue();
                        }else{
                            ReportRequest reportRequest = new ReportRequest(context,res.getActivity_id(),res.getActivity_type(),res.getUser_id());
                            reportRequest.enqueue();
                        }
                    }
                }
            }
        });
        listDialog.show();
    }

    /**
     * <ul>
     *     <li>利用 {@link LikeRequest} 对图片点赞</li>
     *     <li>点赞成功后会将结果返回, 并将数值更新</li>
     * </ul>
     *
     * @param res   点赞的 Activity
     * @param likes 计数的文本部分, 在成功点赞, 会更新该部分文本
     */
    private void postLikeRequest(final UserActivities res, final TextView likes) {
        // Only the success callback is handled, so if the request fails, the model and the count
        // keep their old values.
        LikeRequest likeRequest = new LikeRequest(context, res.getActivity_id(), res
                .getActivity_type(), res.getUser_id());
        likeRequest.enqueue(new LikeRequest.LikeListener() {
            @Override
            public void onLikeSuccess() {
                // Likes are stored as a numeric string, for example "41" becomes "42". A
                // non-numeric value throws NumberFormatException. The model is updated so that
                // later binds show the new count; the text changes only while it still shows res.
                int likeNum = Integer.valueOf(res.getLikes()) + 1;
                res.setLikes(String.valueOf(likeNum));
                if (likes.getTag() == res) {
                    likes.setText(res.getLikes());
                }
            }
        });
    }

    /**
     * 删除图片
     */
    private void sendDeleteRequest(final UserActivities res) {
        // On success, the id goes to the Context through notificationDeleted; removing the row and
        // refreshing are left to that Context.
        DeleteRequest deleteRequest = new DeleteRequest(context, res.getActivity_id());
        deleteRequest.enqueue(new DeleteRequest.DeleteListener() {
            @Override
            public void onDeleteSuccess() {
                UserLikedActivitiesListener listener = (UserLikedActivitiesListener) context;
                listener.notificationDeleted(res.getActivity_id());
            }
        });
    }
}
