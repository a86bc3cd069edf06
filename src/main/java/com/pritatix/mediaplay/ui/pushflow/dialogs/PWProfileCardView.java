/*
 * Popup card showing another user's avatar, nickname and follower count, with a button to follow
 * or unfollow them. The constructor binds the views and calls showData. showData hides the button
 * when the card shows the signed-in user and asks v1/user_info for the profile. The parsed reply
 * fills the views and sets two string fields, isFollowing and followers. Those fields decide what
 * a button tap does, and each follow or unfollow success flips them and moves the count by one
 * without fetching again. A follow of the room's anchor also sends a chat message over the web
 * socket.
 */
package com.pritatix.mediaplay.ui.pushflow.dialogs;

import android.app.Activity;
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
import com.pritatix.mediaplay.ui.widget.popup.BasePopup;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.widget.BezelImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class PWProfileCardView extends BasePopup implements View.OnClickListener {

    /**
     * Set by showData. The follow and unfollow requests both target this id.
     */
    private String userId;
    /**
     * Filled from the info response. Follow and unfollow parse it as an int, empty as 0.
     */
    private String followers = "";
    private String anchorId;
    private String roomId;
    /**
     * Stays "" until the info reply arrives. Until then a tap is treated as not following, so it
     * sends a follow request.
     */
    private String isFollowing = "";

    private BezelImageView userAvatar;
    private TextView userNameText;
    private TextView followersText;
    private Button followButton;

    /**
     * roomId and anchorId are used only to build the follow message. userId reaches showData,
     * which stores it.
     */
    public PWProfileCardView(Activity context, String roomId, String anchorId, String userId) {
        // The popup fills the screen width and is as tall as its content.
        super(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.roomId = roomId;
        this.anchorId = anchorId;

        getView().findViewById(R.id.btn).setOnClickListener(this);

        userAvatar = (BezelImageView) getView().findViewById(R.id.user_avatar);
        userNameText = (TextView) getView().findViewById(R.id.userText);
        followersText = (TextView) getView().findViewById(R.id.guzhuNumber);
        followButton = (Button) getView().findViewById(R.id.guanzhuBtn);

        /** 显示用户信息 */
        showData(userId);
    }

    @Override
    public View setContextInflate(LayoutInflater inflater) {
        return inflater.inflate(R.layout.show_time_pounp, null);
    }

    @Override
    public void setPopupAttrs(PopupWindow popupWindow) {
        popupWindow.setAnimationStyle(R.style.take_photo_anim_averse);
        // 空白背景
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent));
        popupWindow.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {
        // The guanzhuBtn case can only happen for other users, because showData attaches the
        // listener only when the ids differ.
        switch (v.getId()) {
            case R.id.btn:
                dismissPopup();
                break;
            case R.id.guanzhuBtn:
                if(TextUtils.equals("true", isFollowing)) {
                    sendUnfollowRequest();
                } else {
                    sendFollowRequest();
                }
                break;
        }
    }

    private void showMsg(String msg) {
        ToastUtils.getInstance(getContext()).showToast(msg);
    }

    private void showData(String userId) {

        this.userId = userId;

        /** 判断是否是自己, 自己则隐藏掉关注按钮 */
        if(TextUtils.equals(userId, ShareedPreferenceUtils.getUserId(getContext()))) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(this);
        }

        /** 请求用户信息接口, 并且解析返回 */
        GetRequest request = new GetRequest("v1/user_info", 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                // getString throws JSONException when the "result" key is absent, so such a reply
                // skips every update below.
                String jsonString = response.getString("result");
                if (!TextUtils.isEmpty(jsonString)) {
                    Gson gson = new Gson();
                    HomePageUserInfo homePageUserInfo = gson.fromJson(jsonString, HomePageUserInfo.class);
                    if (homePageUserInfo != null) {
                        /** 更新关注状态和粉丝数目 */
                        isFollowing = homePageUserInfo.getIs_following();
                        followers = homePageUserInfo.getFollowers();

                        /** 设置用户头像和用户名称 */
                        int size = (int) getContext().getResources().getDimension(R.dimen.retry_btn_width);
                        userAvatar.loadImage(homePageUserInfo.getAvatar_url() + "@!thumb", R.mipmap.small_header_icon, R.mipmap.small_header_icon, size);
                        userNameText.setText(homePageUserInfo.getNickname());
                        // The count is shown through MediaUtils.getTrueCounts, the same formatter
                        // the follow and unfollow paths use on this field.
                        followersText.setText(MediaUtils.getTrueCounts(getContext(), followers, false));


                        /** 判断是否是关注用户 */
                        if(TextUtils.equals("true", isFollowing)) {
                            followButton.setText(R.string.unfollow_user_text);
                        } else {
                            followButton.setText(R.string.follow_user_text);
                        }
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                // Shows the server message and status through the error_status_response format.
                showMsg(getContext().getResources().getString(R.string.error_status_response, message, status));
            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {
                showMsg(message);
            }
        });
        // The id goes in as the user_id parameter before the request is enqueued.
        request.addParam("user_id", userId);
        request.enqueue(getContext());
    }

    private void sendUnfollowRequest() {
        // Only a success callback is given here. On success the state and count change locally,
        // and nothing is fetched again.
        UnFollowRequest unFollowRequest = new UnFollowRequest(getContext(), userId);
        unFollowRequest.enqueue(new UnFollowRequest.UnFollowListener() {
            @Override
            public void onUnFollowSuccess() {
                // Flipping the flag means the next tap sends a follow request.
                isFollowing = "false";
                showMsg(getResString(R.string.unfollow_user_success));
                followButton.setText(R.string.follow_user_text);

                // followers holds the count from the info response; for example "12" becomes "11".
                // An empty or non-numeric value counts as "0".
                int result = Integer.parseInt(MediaUtils.getTrueCounts(getContext(), followers, false)) - 1;
                followers = String.valueOf(result);
                followersText.setText(MediaUtils.getTrueCounts(getContext(), followers, false));
            }
        });
    }

    private void sendFollowRequest() {
        FollowRequest followRequest = new FollowRequest(getContext(), userId);
        followRequest.enqueue(new FollowRequest.FollowListener() {
            @Override
            public void onFollowSuccess() {
                // Flipping the flag means the next tap sends an unfollow request.
                isFollowing = "true";
                showMsg(getResString(R.string.follow_user_success));
                followButton.setText(getResString(R.string.unfollow_user_text));

                // As in unfollow; for example "12" becomes "13".
                int result = Integer.parseInt(MediaUtils.getTrueCounts(getContext(), followers, false)) + 1;
                followers = String.valueOf(result);
                followersText.setText(MediaUtils.getTrueCounts(getContext(), followers, false));


                /** 关注的是主播时, 发送关注消息 */
                if(TextUtils.equals(anchorId, userId)) {
                    String user_id = ShareedPreferenceUtils.getUserId(getContext());
                    String nickName = ShareedPreferenceUtils.getUserNickname(getContext());
                    // Needs both the signed-in user's id and nickname. If either is empty, no
                    // message is sent, though the follow itself already succeeded.
                    if(!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(nickName)) {
                        try {
                            // Fields: t "9", u the signer's id, n the nickname, a the room id, fu
                            // the anchor id, ac "f", and p the localized user_followed_anchor
                            // text.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("t", "9");
                            jsonObject.put("u", user_id);
                            jsonObject.put("n", nickName);
                            jsonObject.put("a", roomId);
                            jsonObject.put("fu", anchorId);
                            jsonObject.put("ac", "f");
                            jsonObject.put("p" , getResString(R.string.user_followed_anchor));

                            // The serialized JSON text is handed to
                            // WebSocketServiceApi.startSendTextMsg for sending.
                            WebSocketServiceApi.startSendTextMsg(getContext(), String.valueOf(jsonObject.toString()));
                        } catch (JSONException e) {
                            // A put failure is only printed. The follow state and count shown on
                            // the card stay updated.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
