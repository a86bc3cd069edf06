/*
 * onCreateView inflates the layout, makes the two tab views click targets and fills the pager. Tab
 * clicks move the pager, and page changes mark the matching tab as selected, so both stay in step
 * whichever side starts the change. uploadPhoto opens a popup under the title bar and needs
 * onCreateView to have run first.
 */
package com.pritatix.mediaplay.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.popupwindow.UploadPhotoWindow;

/**
 * The notifications tab: a title bar with two tabs over a pager holding FollowNotification
 * (events of followed users) and MyNotification (events addressed to me).
 */
public class NotificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Anchor view for the upload popup.
     */
    private View titleBar;
    private View followTab;
    private View myTab;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        titleBar = view.findViewById(R.id.notification_fragment_title);
        followTab = view.findViewById(R.id.follow_notification_tab);
        myTab = view.findViewById(R.id.my_notification_tab);
        followTab.setOnClickListener(this);
        myTab.setOnClickListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.notification_view_pager);
        // The child fragment manager makes the page fragments belong to this fragment. getItem is
        // asked only for a position whose fragment is not already held, so each page is created
        // once.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new FollowNotification() : new MyNotification();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // onPageSelected does not fire for the starting page, so the tab state is set once here.
        selectTab(viewPager.getCurrentItem());
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any view other than followTab leads to page 1, so only the two tabs should use this
        // listener.
        viewPager.setCurrentItem(v == followTab ? 0 : 1);
    }

    private void selectTab(int position) {
        followTab.setSelected(position == 0);
        // Exactly one tab is selected for position 0 or 1.
        myTab.setSelected(position == 1);
    }

    public void uploadPhoto(String photoUrl, String description) {
        // A null or empty URL shows nothing.
        if (TextUtils.isEmpty(photoUrl))
            return;

        UploadPhotoWindow uploadPhotoWindow = new UploadPhotoWindow(getActivity(), photoUrl, description);
        uploadPhotoWindow.showAsDropDown(titleBar);
    }
}
