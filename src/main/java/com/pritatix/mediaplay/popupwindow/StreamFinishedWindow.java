/*
 * Shows an end-of-stream popup with a grid of other streams to watch and reports the user's choice
 * to a StreamFinishedListener. One constructor builds a compact layout with just the grid and a
 * finish button. The other adds the ended stream's avatar, title, duration, viewer and like
 * counts, and hides the grid section when the list is empty. As grid covers load, each is blurred
 * on a background task and cached by position, so picking a stream can hand its blurred cover to
 * onClickOtherStream. Other ways of closing report onClose through the overridden dismiss.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.ui.widget.image.NetImageView;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.RoundAngleImageView;

import java.util.HashMap;
import java.util.List;

public class StreamFinishedWindow extends PopupWindow {

    private Context context;
    private StreamFinishedListener listener;
    /**
     * The grid reads this list on every getCount and getView, so it must be non-null, and its size
     * decides whether the full layout shows the grid.
     */
    private List<FlyVideoMode> data;
    /**
     * Blurred covers are keyed by grid position and filled by background tasks. The map is set to
     * null on dismiss, so tasks that read the field later skip the put.
     */
    private HashMap<Integer, Bitmap> bitmapList = new HashMap<>();
    /**
     * Cleared by OpenStream, and by the compact layout's finish button which reports onClose
     * itself, so that the dismiss which follows does not also report onClose.
     */
    private boolean unWatchOthers = true;

    /**
     * Compact variant: no header, and the grid is set up even when data is empty.
     */
    public StreamFinishedWindow(Context context, List<FlyVideoMode> data) {
        super(context);
        this.context = context;
        this.data = data;
        initView();
    }

    /**
     * Full variant: description and time are shown as given, and viewers and likes fall back to
     * "0".
     */
    public StreamFinishedWindow(Context context, List<FlyVideoMode> data, String userId, String description, String viewers, String likes, String time) {
        super(context);
        this.context = context;
        this.data = data;
        initView(userId, description, viewers, likes, time);
    }

    private void initView(String userId, String description, String viewers, String likes, String time) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.window_stream_finished, null);

        BezelImageView user_avatar = (BezelImageView) view.findViewById(R.id.user_avatar);
        int size = (int) context.getResources().getDimension(R.dimen.retry_btn_width);
        // The avatar URL is derived from the user id with the thumbnail suffix, sized by the
        // retry_btn_width dimension.
        user_avatar.loadCommentIconImage(MediaUtils.getMd5Url(userId) + "@!thumb", R.mipmap.small_header_icon, size);

        TextView topTitle = (TextView) view.findViewById(R.id.topTitle);
        topTitle.setText(description);

        TextView timeZhibo = (TextView) view.findViewById(R.id.timeZhibo);
        timeZhibo.setText(time);

        TextView renci = (TextView) view.findViewById(R.id.renci);
        // For example, viewers "35" shows 35, while an empty or null string shows "0".
        if (!TextUtils.isEmpty(viewers))
            renci.setText(viewers);
        else
            renci.setText("0");
        TextView dianzan = (TextView) view.findViewById(R.id.dianzan);
        if (!TextUtils.isEmpty(likes))
            dianzan.setText(likes);
        else
            dianzan.setText("0");

        Button finishBtn = (Button) view.findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the finish button only dismisses, so onClose is reported by dismiss itself
                // while unWatchOthers is still true.
                dismiss();
            }
        });

        // With no streams, the whole section is hidden and no adapter or item listener is
        // attached.
        if (data.size() > 0) {
            GridView gridView = (GridView) view.findViewById(R.id.more_hot_stream_grid_view);
            gridView.setAdapter(new GridMoreStreamAdapter());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OpenStream(position);
                }
            });
        } else {
            view.findViewById(R.id.more_hot_stream_container).setVisibility(View.GONE);
        }

        initWindow(view);
    }

    private void initView() {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.window_stream_finished_2, null);
        GridView gridView = (GridView) view.findViewById(R.id.more_hot_stream_grid_view);

        gridView.setAdapter(new GridMoreStreamAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenStream(position);
            }
        });
        Button finishBtn = (Button) view.findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the compact layout onClose runs while the window is still showing, and only
                // then does the window close.
                if (listener != null) {
                    listener.onClose();
                }
                unWatchOthers = false;
                dismiss();
            }
        });
        initWindow(view);
    }

    /**
     * This is the window setup shared by both layouts; unlike the other popups, the background
     * uses share_tip_background_color rather than transparent.
     */
    private void initWindow(View view) {
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.take_photo_anim);
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context, R.color.share_tip_background_color));
        this.setBackgroundDrawable(dw);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setListener(StreamFinishedListener listener) {
        this.listener = listener;
    }

    public interface StreamFinishedListener {
        /**
         * The bitmap is either the cached blurred cover for that position or one decoded from
         * large_icon_ll.
         */
        public void onClickOtherStream(int position, Bitmap bitmap);

        public void onClose();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any cover callback that arrives after this sees null and starts no blur task.
        bitmapList = null;
        if (unWatchOthers && listener != null) {
            listener.onClose();
        }
    }

    private void OpenStream(int position) {
        unWatchOthers = false;
        // A cover that never loaded, or whose blur has not finished, is missing from the map, so
        // the fallback icon is decoded. For example, tapping position 2 before its task has stored
        // a bitmap passes large_icon_ll.
        Bitmap bitmap = bitmapList.get(position);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.context.getResources(),
                    R.mipmap.large_icon_ll);
        }
        // The listener hears the choice before the window closes, and because unWatchOthers is
        // already false, it gets no onClose.
        if (listener != null) {
            listener.onClickOtherStream(position, bitmap);
        }
        dismiss();
    }

    private static class ViewHolder {
        RoundAngleImageView avatar;
        TextView userName;
        TextView description;
    }

    /**
     * The adapter reads data directly, and item ids are simply grid positions.
     */
    private class GridMoreStreamAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views are looked up once; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_more_hot_stream, parent, false);
                holder = new ViewHolder();
                holder.avatar = (RoundAngleImageView) convertView.findViewById(R.id.more_hot_stream_avatar);
                holder.userName = (TextView) convertView.findViewById(R.id.more_hot_stream_nickname);
                holder.description = (TextView) convertView.findViewById(R.id.more_hot_stream_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FlyVideoMode res = data.get(position);
            // Each bind captures its own position, so a recycled row's cover is cached under the
            // item it now shows.
            final int location = position;
            holder.avatar.loadAndResponseImage(res.getCover_url() + "@!cover", R.mipmap.small_header_icon, R.mipmap.small_header_icon, new NetImageView.OnGlideBitmapListener() {
                @Override
                public void glideBitmap(final Bitmap bitmap) {
                    // Positions that already have a cached cover start no new task.
                    if (bitmapList != null && bitmapList.get(location) == null) {
                        // blur the cover off the main thread and cache it for this position
                        new AsyncTask<Integer, Integer, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                // Read once and checked again because dismiss() may null the field
                                // while the task is queued or running.
                                HashMap<Integer, Bitmap> covers = bitmapList;
                                if (covers != null) {
                                    // The blurred copy, made with a radius argument of 80, is what
                                    // OpenStream later hands out; the original bitmap is not
                                    // cached.
                                    covers.put(location, ImageTools.doBlur(bitmap, 80));
                                }

                                return true;
                            }
                        }.execute(0);
                    }
                }
            });
            // Nickname and description are bound on every call, including for recycled rows.
            holder.userName.setText(res.getNick_name());
            holder.description.setText(res.getDescription());
            return convertView;
        }
    }
}
