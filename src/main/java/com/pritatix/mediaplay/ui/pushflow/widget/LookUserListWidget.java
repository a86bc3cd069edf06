/*
 * Shows viewers as a horizontal scrolling row and reports the id of a tapped viewer as a
 * profile-card request. initBaseRelative builds a GalleryAdapter over masterDatas, and each
 * mutator below edits that list and then calls notifyDataSetChanged. Taps travel from the
 * adapter's item click, which carries a user id, to the registered OnUserProfileCardListener.
 */
package com.pritatix.mediaplay.ui.pushflow.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.adapter.GalleryAdapter;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.ui.base.BaseRelativeGroup;
import com.pritatix.mediaplay.ui.pushflow.callback.OnUserProfileCardListener;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.MyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LookUserListWidget extends BaseRelativeGroup {

    private MyRecyclerView myRecyclerView;

    private OnUserProfileCardListener listener;

    private List<ChatPersonMode> masterDatas;

    private GalleryAdapter mAdapter;

    public LookUserListWidget(Context context) {
        super(context);
    }

    public LookUserListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LookUserListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setContentView(LayoutInflater inflater) {
        inflater.inflate(R.layout.widget_look_user_list, this);
    }

    @Override
    protected void initBaseRelative() {
        myRecyclerView = (MyRecyclerView) findViewById(R.id.galleryList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        myRecyclerView.setLayoutManager(linearLayoutManager);

        masterDatas = new ArrayList<ChatPersonMode>();
        mAdapter = new GalleryAdapter(getContext(), masterDatas);
        myRecyclerView.setAdapter(mAdapter);

        myRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {
            }
        });

        mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(String userId) {
                // A tap made before any listener is set is dropped.
                if (listener != null) {
                    listener.userProfileCard(userId);
                }
            }
        });
    }

    public void setOnUserProfileCardListener(
            OnUserProfileCardListener onUserProfileCardListener) {
        listener = onUserProfileCardListener;
    }

    /**
     * Returns the backing list itself, not a copy. Editing it directly does not call
     * notifyDataSetChanged, so the adapter is not told about the change.
     */
    public List<ChatPersonMode> getMasterList() {
        return masterDatas;
    }

    public void addItemMaster(ChatPersonMode data) {
        masterDatas.add(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list, except that a null or empty input returns early and keeps the
     * current entries. Entries that are null or have an empty getU() are dropped: for example,
     * three entries with ids "7", "" and "9" leave two rows.
     */
    public void addItemAllMaster(List<ChatPersonMode> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        masterDatas.clear();
        for (int i = 0; i < list.size(); i++) {
            ChatPersonMode dd = list.get(i);
            if (dd == null) {
                continue;
            }
            String userId = dd.getU();
            if (TextUtils.isEmpty(userId)) {
                continue;
            }
            // Writes the getMd5Url result back into the caller's own object through setA before
            // keeping it, so the items in the passed list are changed too.
            String result = MediaUtils.getMd5Url(userId);
            dd.setA(result);
            masterDatas.add(dd);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Only an index below the current size is removed: with three rows, position 3 is ignored
        // instead of throwing.
        if (masterDatas.size() > position) {
            masterDatas.remove(position);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void removeItem(Object data) {
        if (data != null) {
            // Removes the first entry equal to data. An entry that is not found still triggers a
            // refresh.
            masterDatas.remove(data);
            mAdapter.notifyDataSetChanged();
        }
    }
}
