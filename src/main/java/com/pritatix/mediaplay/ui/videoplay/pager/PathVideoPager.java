/*
 * Horizontal swipe container around a ViewPager with up to three pages: a blurred preview of the
 * previous video, a transparent chat page, and a blurred preview of the next video. initPathData
 * copies the video list, builds the pages once and selects the current index. After a swipe onto a
 * side page, a delayed Handler message reports the chosen neighbour to the listener and moves the
 * pager back to the chat page. Neighbours wrap around the ends of the list, and resetIndex removes
 * a video and drops pages the shorter list no longer needs.
 */
package com.pritatix.mediaplay.ui.videoplay.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.ui.videoplay.widget.PlayerChatListWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放首页左右滑动所有可显示布局
 * 备注:目前只支持三个布局
 */
public class PathVideoPager extends RelativeLayout {

    private ViewPager vp;

    private OnPathVideoChangeListener listener;

    /**
     * Page views in display order; the adapter reads this list directly, so its order decides page
     * positions.
     */
    private ArrayList<View> mListViews;

    /**
     * pathIvOne exists only when there are more than two videos, pathIvTwo when there are more
     * than one; otherwise they stay null.
     */
    private PathImageView pathIvOne;
    private PathImageView pathIvTwo;
    private PathEmptyView pathEmpty;


    private Logger logger = new Logger(getClass().getSimpleName());

    /**
     * Own copy of the caller's list, refilled by initPathData and shortened by resetIndex.
     */
    private ArrayList<FlyVideoMode> arrayList = new ArrayList<>();

    /**
     * Indexes into arrayList of the videos shown on the left and right previews, recomputed by
     * formatIndex.
     */
    private int indexLeft;
    private int indexRight;
    private int index;

    public PathVideoPager(Context context) {
        super(context);
        init();
    }

    public PathVideoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PathVideoPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Inflates into this RelativeLayout itself, so the ViewPager can be found on the next
        // line.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_path_video_pager, this);

        vp = (ViewPager) findViewById(R.id.view_pager);

        mListViews = new ArrayList<>();

    }

    /**
     * Builds pages in the order left image, chat page, right image, skipping side pages the list
     * is too short for. Three or more videos give three pages, two give chat then right, one gives
     * chat alone. Must run before getEmptyView or the bottom bar setters, since pathEmpty is
     * created here.
     */
    private void formatVpData() {

        if (arrayList.size() > 2) {
            pathIvOne = new PathImageView(getContext());
            mListViews.add(pathIvOne.getView());
        }
        pathEmpty = new PathEmptyView(getContext());
        mListViews.add(pathEmpty.getView());

        if (arrayList.size() > 1) {
            pathIvTwo = new PathImageView(getContext());
            mListViews.add(pathIvTwo.getView());
        }
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter();
        vp.setAdapter(pagerAdapter);

        if (arrayList.size() > 2) {
            // With three pages the chat page is at position 1, so start there.
            vp.setCurrentItem(1);
        }
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of 0 means the pager is resting on a page. Only a switch between
                // resting and moving is acted on, tracked in scrollOffsetPx.
                boolean flag = (positionOffsetPixels == 0);
                if (flag != scrollOffsetPx) {
                    scrollOffsetPx = flag;
                    // The chat list is shown while resting and hidden while a swipe is under way;
                    // the listener is told of each switch.
                    getEmptyView().setChatListVisib((scrollOffsetPx ?
                            View.VISIBLE : View.GONE));
                    if (listener != null) {
                        listener.onScrollStart(getEmptyView());
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Two videos: chat is page 0 and the right preview is page 1, so landing on 1
                // means moving to the other video (handler code 2).
                if (arrayList.size() == 2 && position == 1) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = position;
                    handler.sendMessageDelayed(msg, 500);
                } else if (arrayList.size() > 2) {
                    // Three pages: 0 is the left preview and 2 the right (handler code 1);
                    // arriving at 1 is the return to the chat page.
                    if (position != 1) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.arg1 = position;
                        // The switch is handled 500 ms later on the handler, not inside this
                        // callback.
                        handler.sendMessageDelayed(msg, 500);

                    } else {
                        vp.setCurrentItem(1);
                    }
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

    }

    /**
     * Valid only after initPathData, since pathEmpty is created in formatVpData.
     */
    public PlayerChatListWidget getEmptyView() {
        return pathEmpty.getChatListView();
    }

    public void setBottomBarData(ChatContentMode mode) {
        pathEmpty.getChatListView().addChatItemMode(mode);
    }
    public void setBottomBarDatas(List<ChatContentMode> datas)
    {
        pathEmpty.getChatListView().setListDatas(datas);
    }

    /**
     * Entry point: copies the list, builds pages for its size and shows index as the current
     * video; index must lie within the list.
     */
    public void initPathData(ArrayList<FlyVideoMode> arrayList, int index) {
        this.arrayList.clear();
        this.arrayList.addAll(arrayList);
        formatVpData();
        resetPathData(index);
    }

    /**
     * oldIndex is removed first, so index must point into the shortened list. A page the shorter
     * list no longer has (the left image below 3 items, the right one below 2) is dropped.
     */
    public void resetIndex(int index, int oldIndex) {
        arrayList.remove(oldIndex);
        if (arrayList.size() == 2) {
            // Example: three videos, one removed, leaves two, so the left preview is dropped and
            // the chat page becomes position 0.
            mListViews.remove(pathIvOne.getView());
        } else if (arrayList.size() == 1) {
            mListViews.remove(pathIvTwo.getView());
        }
        // getItemPosition returns POSITION_NONE for the removed view, so the pager takes it down
        // and shifts the rest.
        vp.getAdapter().notifyDataSetChanged();
        resetPathData(index);
    }

    /**
     * Returns the pager to the chat page (0 for two videos, 1 for more) and refreshes the previews
     * around nextIndex. With one video neither branch applies.
     */
    public void resetPathData(int nextIndex) {
        if (arrayList.size() == 2) {
            vp.setCurrentItem(0);
        } else if (arrayList.size() > 2) {
            vp.setCurrentItem(1);
        }
        index = nextIndex;
        formatIndex(nextIndex);
    }

    /**
     * 获取ViewPager对象
     */
    public ViewPager getViewPager() {
        return vp;
    }

    /**
     * Wraps at both ends. With 5 videos: index 0 gives left 4 and right 1, index 4 gives left 3
     * and right 0, and index 2 gives 1 and 3. With two videos only the right preview is used,
     * showing the other video: 0 gives 1, and 1 gives 0.
     */
    private void formatIndex(int indexNum) {
        if (arrayList.size() == 2) {
            indexRight = indexNum == 0 ? 1 : 0;
            pathIvTwo.setPathImageData(arrayList.get(indexRight));

        } else if (arrayList.size() > 2) {
            if (indexNum <= 0) {
                indexLeft = arrayList.size() - 1;
            } else {
                indexLeft = indexNum - 1;
            }
            if (indexNum >= arrayList.size() - 1) {
                indexRight = 0;
            } else {
                indexRight = indexNum + 1;
            }
            pathIvOne.setPathImageData(arrayList.get(indexLeft));
            pathIvTwo.setPathImageData(arrayList.get(indexRight));
        }

    }

    /**
     * Starts false, so the first resting onPageScrolled call still shows the chat list and
     * notifies the listener.
     */
    private boolean scrollOffsetPx = false;

    public void setOnPathVideoChangeListener(OnPathVideoChangeListener listener) {
        this.listener = listener;
    }

    /**
     * pathVideoChange gets the chosen video's index into the list, whether it came from the left
     * page, and that page's preview bitmap.
     */
    public interface OnPathVideoChangeListener {
        void pathVideoChange(int index, boolean isLeft, Bitmap bitmap);

        void onScrollStart(PlayerChatListWidget chatListView);
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that builds this
     * view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Position 0 is the left preview; any other position reaching case 1 is 2, the
                    // right preview.
                    boolean isLeft = (msg.arg1 == 0);
                    int positionIndex = 0;
                    positionIndex = isLeft ? indexLeft : indexRight;
                    listener.pathVideoChange(positionIndex,
                            isLeft,
                            isLeft ? pathIvOne.getPathDrawable() :
                                    pathIvTwo.getPathDrawable()
                    );
                    // The bitmap was read above before this call reloads the previews; resetting
                    // then recentres on the chat page and recomputes neighbours around the new
                    // index.
                    resetPathData(positionIndex);
                    break;
                case 2:
                    // Two videos have only a right preview, so this is always a move to
                    // indexRight.
                    listener.pathVideoChange(indexRight, false,
                            pathIvTwo.getPathDrawable());
                    resetPathData(indexRight);
                    break;
            }
        }
    };




    /**
     * Pages are fixed views held in mListViews. instantiateItem returns the view itself, which is
     * why isViewFromObject compares by identity, and a page is found by its view.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // A view removed by resetIndex is not found, and POSITION_NONE makes the pager destroy
            // it; the remaining views report their new index.
            int position = mListViews.indexOf(object);
            return position < 0 ? POSITION_NONE : position;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity works because instantiateItem returns the page view itself as the key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

    }

}
