/*
 * Binds comment entries to list rows showing the commenter's avatar, nickname, comment text and a
 * time string derived from the creation time. The list starts empty and is swapped wholesale
 * through setComments. Each getView reuses a CommentHolder stored in the row's tag and starts a
 * Glide load for the avatar.
 */
package com.pritatix.mediaplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.CommentItemMode;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Comment list adapter
 */
public class CommentListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Replaced by setComments, which does not notify the view, so callers must call
     * notifyDataSetChanged afterwards.
     */
    private List<CommentItemMode> commentList;
    private final LayoutInflater inflater;

    public CommentListAdapter(Context context) {
        this.context = context;
        commentList = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public Object getItem(int position) {
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_list_item, parent, false);
            viewHolder = new CommentHolder();

            viewHolder.avatar = (BezelImageView) convertView.findViewById(R.id.comment_user_avatar);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.comment_username);
            viewHolder.comment = (TextView) convertView.findViewById(R.id.comment_context);
            viewHolder.time = (TextView) convertView.findViewById(R.id.comment_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentHolder) convertView.getTag();
        }
        CommentItemMode res = commentList.get(position);
        viewHolder.userName.setText(res.getNickname());
        viewHolder.comment.setText(res.getComment());
        // create_time is turned into display text by MediaUtils.getCorrectTime with this adapter's
        // context.
        viewHolder.time.setText(MediaUtils.getCorrectTime(context, res.getCreate_time()));
        //load avatar use glide
        setBezelImageShow(viewHolder.avatar, res.getAvatar_url());
        return convertView;
    }

    /**
     * Glide shows the small header icon while loading and again if the load fails. Loading into a
     * recycled view replaces any earlier request for that view, so a reused row does not end up
     * with the previous avatar.
     */
    private void setBezelImageShow(BezelImageView imageView, String avatarUrl) {
        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(imageView);
    }

    public void setComments(List<CommentItemMode> commentList) {
        this.commentList = commentList;
    }

    /**
     * Static, so it holds no reference to the adapter. One is created per inflated row.
     */
    private static class CommentHolder {
        BezelImageView avatar;
        TextView userName;
        TextView comment;
        TextView time;
    }
}
