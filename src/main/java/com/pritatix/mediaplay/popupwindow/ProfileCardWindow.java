/*
 * Shows a popup card for one user with avatar, nickname, follower count and a follow toggle. The
 * constructor inflates and configures the window, and showData then fetches the user's info by id
 * and fills the views when the response arrives. The follow flag and follower count from that
 * response are kept in fields, which the toggle reads to choose between following and unfollowing
 * and which each success handler updates locally. Following the anchor of the current room also
 * sends a socket message naming the room.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.ui.videoplay.service.WebSocketServiceApi;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCardWindow extends PopupWindow implements View.OnClickListener{

    private TextView userNameText;
    private BezelImageView userAvatar;
    private TextView followersText;
    private Button followButton;

    /**
     * Both hold the server's values as strings; isFollowing is compared with the literal "true",
     * so any other value, including the initial empty string, is treated as not following.
     */
    private String followers = "";
    private String isFollowing = "";
    /**
     * The follow button gets its click listener only in showData, right after this field is set,
     * so both follow requests always see a user id.
     */
    private String userId;

    private Context context;
    /**
     * roomId and anchorId are used only after a successful follow: anchorId decides whether a
     * socket message is sent, and roomId goes into it.
     */
    private String roomId;
    private String anchorId;

    public ProfileCardWindow(Context context, String roomId, String anchorId) {
        super(context);
        // Toasts, resources and requests use the application context, while the inflater below
        // uses the passed context, so the layout is styled from it.
        this.context = context.getApplicationContext();
        this.roomId = roomId;
        this.anchorId = anchorId;
        View view  = LayoutInflater.from(context).inflate(R.layout.show_time_pounp, null);
        // R.id.btn only closes the card; the follow button is wired later in showData.
        view.findViewById(R.id.btn).setOnClickListener(this);

        userAvatar = (BezelImageView) view.findViewById(R.id.user_avatar);
        userNameText = (TextView) view.findViewById(R.id.userText);
        followersText = (TextView) view.findViewById(R.id.guzhuNumber);
        followButton = (Button) view.findViewById(R.id.guanzhuBtn);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touch plus focus let a tap outside or the back key dismiss the window; the
        // transparent background drawable is set because older platform versions need one for
        // outside taps to dismiss.
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.take_photo_anim_averse);
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent));
        this.setBackgroundDrawable(dw);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                this.dismiss();
                break;
            case R.id.guanzhuBtn:
                // The stored flag picks the request, not the button label, so the two stay in step
                // only because each success handler updates both.
                if (TextUtils.equals("true", isFollowing)){
                    sendUnfollowRequest();
                } else {
                    sendFollowRequest();
                }
                break;
        }
    }

    private void showMsg(String msg) {
        ToastUtils.getInstance(context).showToast(msg);
    }

    public void showData(String userId){
        this.userId = userId;
        // When the card shows the signed-in user, the button is hidden and never gets a listener.
        if (TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(context))){
            followButton.setVisibility(View.GONE);
        } else{
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(this);
        }

        // The views keep their layout defaults until this request answers; the user_id parameter
        // is added before the request is enqueued.
        GetRequest request = new GetRequest("v1/user_info", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String jsonString = response.getString("result");
                // An empty result leaves the card and the follow fields unchanged.
                if (!TextUtils.isEmpty(jsonString)) {
                    Gson gson = new Gson();
                    HomePageUserInfo homePageUserInfo = gson.fromJson(jsonString, HomePageUserInfo.class);
                    if (homePageUserInfo != null) {
                        isFollowing = homePageUserInfo.getIs_following();
                        followers = homePageUserInfo.getFollowers();
                        // The avatar is sized by the retry_btn_width dimension, with the thumbnail
                        // suffix appended to the URL and the small header icon passed for both
                        // fallback images.
                        int size = (int) context.getResources().getDimension(R.dimen.retry_btn_width);
                        userAvatar.loadImage(homePageUserInfo.getAvatar_url() + "@!thumb",
                                R.mipmap.small_header_icon,
                                R.mipmap.small_header_icon,
                                size);
                        userNameText.setText(homePageUserInfo.getNickname());
                        // The raw count stays in followers, and only the formatted text from
                        // getTrueCounts is displayed.
                        followersText.setText(MediaUtils.getTrueCounts(context, followers, false));
                        if (TextUtils.equals("true", isFollowing)){
                            followButton.setText(R.string.unfollow_user_text);
                        } else {
                            followButton.setText(R.string.follow_user_text);
                        }

                    }
                }
            }
            @Override
            public void onFailResponse(String failMsg, int statusCode, int requestCode) {
                // Failure only shows a toast with the message and status; the follow fields keep
                // their previous values.
                showMsg(context.getResources().getString(R.string.error_status_response, failMsg, statusCode));
            }

            @Override
            public void onExceptionResponse(String exceptionMsg, int requestCode) {
                showMsg(exceptionMsg);
            }
        });
        request.addParam("user_id", userId);
        request.enqueue(context);
    }

    private void sendUnfollowRequest() {
        // Only success is handled here, so a failed unfollow leaves the flag, the label and the
        // count as they were.
        UnFollowRequest unFollowRequest = new UnFollowRequest(context, userId);
        unFollowRequest.enqueue(new UnFollowRequest.UnFollowListener() {
            @Override
            public void onUnFollowSuccess() {
                // The flag flips first, so the next tap on the button sends a follow request.
                isFollowing = "false";
                showMsg(context.getResources().getString(R.string.unfollow_user_success));
                followButton.setText(R.string.follow_user_text);
                // The count is adjusted locally instead of being fetched again. For example, "12"
                // becomes "11"; an empty or missing count counts as "0".
                int result = Integer.parseInt(MediaUtils.getTrueCounts(context, followers, false)) - 1;
                // followers stores the plain number, and it is reformatted for display on the next
                // line.
                followers = String.valueOf(result);
                followersText.setText(MediaUtils.getTrueCounts(context, followers, false));
            }
        });
    }
    private void sendFollowRequest() {
        FollowRequest followRequest = new FollowRequest(context, userId);
        followRequest.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                // Mirrors the unfollow handler: the flag flips so the next tap unfollows, then the
                // label and the count change.
                isFollowing = "true";
                showMsg(context.getResources().getString(R.string.follow_user_success));
                followButton.setText(context.getResources().getString(R.string.unfollow_user_text));
                // For example, a count of "12" becomes "13", and an empty or missing one "1".
                int result = Integer.parseInt(MediaUtils.getTrueCounts(context, followers, false)) + 1;
                followers = String.valueOf(result);
                followersText.setText(MediaUtils.getTrueCounts(context, followers, false));
                // A socket message goes out only when the followed user is the room's anchor, and
                // only if both the signed-in id and nickname are stored.
                if ( TextUtils.equals(anchorId, userId) ) {
                    String user_id = ShareedPreferenceUtils.getUserId(context);
                    String nickName = ShareedPreferenceUtils.getUserNickname(context);
                    if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(nickName)) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("t", "9"); // type
                            json.put("u", user_id); // userId
                            json.put("n", nickName); // user nickname
                            json.put("a", roomId); // activity

                            json.put("fu", anchorId); // _following_user_id
                            json.put("ac", "f"); // action
                            json.put("p", context.getResources().getString(R.string.user_followed_anchor)); // payload
                            // A JSON error is only logged; the follow itself has already succeeded
                            // by this point.
                            WebSocketServiceApi.startSendTextMsg(context, String.valueOf(json.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
