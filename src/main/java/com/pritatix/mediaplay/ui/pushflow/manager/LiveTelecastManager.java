/*
 * A Fragment that lays out the controls over a live broadcast and keeps them updated from pushed
 * room events. Fragment setup finds the widgets, wires their clicks and registers the fragment
 * with ReceiverUtils. From then on, onMessage sorts each pushed Bundle by its typeValue into the
 * chat list, viewer list, counters and like animation. Clicks are either handled here (chat popup,
 * full-screen toggle) or passed to the host through OnLiveTelecastStatusListener as an integer
 * code. A main-looper Handler runs the like animation and gift-removal work, and onDestroy
 * unregisters the receiver.
 */
package com.pritatix.mediaplay.ui.pushflow.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.api.utils.ReceiverUtils;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.mode.ChatSystemMsg;
import com.pritatix.mediaplay.mode.LiveLikeMode;
import com.pritatix.mediaplay.ui.pushflow.NewMediaPlayerActivity;
import com.pritatix.mediaplay.ui.pushflow.callback.OnUserProfileCardListener;
import com.pritatix.mediaplay.ui.pushflow.dialogs.PWProfileCardView;
import com.pritatix.mediaplay.ui.pushflow.widget.HeadTopWidget;
import com.pritatix.mediaplay.ui.pushflow.widget.LookUserListWidget;
import com.pritatix.mediaplay.ui.pushflow.widget.MiaoTicketWidget;
import com.pritatix.mediaplay.ui.videoplay.popup.PWPlayerChatInput;
import com.pritatix.mediaplay.ui.videoplay.service.WSDataPush;
import com.pritatix.mediaplay.ui.videoplay.widget.CircleFavorWidget;
import com.pritatix.mediaplay.ui.videoplay.widget.GiftDisplayWidget;
import com.pritatix.mediaplay.ui.videoplay.widget.PlayerChatListWidget;
import com.pritatix.mediaplay.ui.widget.popup.BasePopup;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Broadcast to manage
 * 直播管理类
 */
public class LiveTelecastManager extends Fragment implements ReceiverUtils.MessageReceiver,View.OnClickListener,OnUserProfileCardListener{

    private HeadTopWidget headTopWidget;//头部信息
    private LookUserListWidget lookUserLv;//观众头像列表
    private PlayerChatListWidget playerChatListWidget;//聊天信息列表
    private PWPlayerChatInput pwPlayerChatInput;//聊天输入框
    private MiaoTicketWidget miaoTicketWidget;
    private GiftDisplayWidget giftDisplayWidget;
    /**
     * Its visibility also records the full-screen state: VISIBLE means the overlay is shown, GONE
     * means it is hidden.
     */
    private View chatBtnView;
    private CircleFavorWidget circleFavorWidget;

    /**
     * roomId filters incoming pushes in onMessage, and title is shown in the head widget.
     */
    private String roomId,title;//房间的ID
    /**
     * Compared with the sender of like and join pushes, so the room owner's own actions are not
     * shown as viewer activity.
     */
    private String userId;//房卡的用户id
    private Logger logger = new Logger(getClass().getSimpleName());

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_live_telecast_manager,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are looked up here and not in onCreateView, because getView() is only non-null
        // after onCreateView has returned.
        super.onActivityCreated(savedInstanceState);
        // Missing keys default to "", but with no arguments at all the fields stay null, so
        // roomId.equals(null) is false and onMessage then accepts only system-notify types.
        Bundle bundle = getArguments();
        if(bundle!=null){
            roomId = bundle.getString("roomId","");
            userId = bundle.getString("roomUserId","");
            title = bundle.getString("title", "");
        }
        // Registers before the widgets below are assigned, so a message that arrives during setup
        // could reach onMessage while those fields are still null.
        ReceiverUtils.addReceiver(this);
        headTopWidget = (HeadTopWidget)getView().findViewById(R.id.head_top_widget);
        lookUserLv = (LookUserListWidget)getView().findViewById(R.id.look_user_lv);
        circleFavorWidget = (CircleFavorWidget)getView().findViewById(R.id.circle_favor_widget);
        playerChatListWidget = (PlayerChatListWidget)getView().findViewById(R.id.play_chat_widget);
        miaoTicketWidget = (MiaoTicketWidget)getView().findViewById(R.id.miao_ticket_tv);

        // Puts one ChatContentMode with C set to 1 into the chat list before any pushed message
        // arrives.
        ChatContentMode chatContentMode = new ChatContentMode();
        chatContentMode.setC(1);
        playerChatListWidget.addChatItemMode(chatContentMode);

        giftDisplayWidget = (GiftDisplayWidget)getView().findViewById(R.id.gift_display_widget);
        // Passes the handler to the gift widget, so messages it receives on the main looper reach
        // the handler cases below.
        giftDisplayWidget.setmHandler(handler);
        getView().findViewById(R.id.live_close_btn).setOnClickListener(this);
        chatBtnView = getView().findViewById(R.id.chat_btn);
        chatBtnView.setOnClickListener(this);
        getView().findViewById(R.id.change_carme_btn).setOnClickListener(this);
        getView().findViewById(R.id.heart_btn).setOnClickListener(this);
        getView().findViewById(R.id.screen_full_btn).setOnClickListener(this);
        getView().findViewById(R.id.beauty_btn).setOnClickListener(this);
        headTopWidget.setOnUserProfileCardListener(this);
        lookUserLv.setOnUserProfileCardListener(this);

        giftDisplayWidget.setRoom_id(roomId);
        headTopWidget.updateTitle(title);
        headTopWidget.updateHeadIv(ShareedPreferenceUtils.getUserAvatar(getContext()));
    }

    @Override
    public void onMessage(int receiverType, Bundle bundle) {
        // Only receiver type 1 carries room events. Messages for another room are dropped unless
        // WSDataPush marks their type as a system notification.
        if(receiverType == 1&&bundle!=null){
            String roomId = bundle.getString("roomId","");
            int typeValue = bundle.getInt("typeValue", 0);
            if(roomId.equals(this.roomId)||WSDataPush.isSystemNotifyType(typeValue)){
                switch (typeValue){
                    case WSDataPush.WS_CHAT_DATA_TYPE://聊天信息
                        ChatContentMode mode = (ChatContentMode)bundle.getSerializable("mode");
                        playerChatListWidget.addChatItemMode(mode);
                        // A chat popup that is open has its own list, so each new item is added to
                        // both lists to keep them the same.
                        if(pwPlayerChatInput!=null&&pwPlayerChatInput.isShowing()) {
                            pwPlayerChatInput.getChatListView().addChatItemMode(mode);
                        }
                        break;
                    case WSDataPush.WS_LIKE_NUM_TYPE://点赞
                        LiveLikeMode liveLikeMode = (LiveLikeMode)bundle.getSerializable("mode");
                        String likeNumber = liveLikeMode.getP();
                        String u = liveLikeMode.getU();
                        // Example: p "5" and u "abc", with userId "xyz", sends what 124 with arg1
                        // 5, and the handler calls showLikeShowSo(5). Likes sent by the owner,
                        // empty values and counts of 0 or less are ignored.
                        if(!TextUtils.isEmpty(likeNumber)&&!TextUtils.isEmpty(u)&&!u.equals(userId)) {
                            int number = Integer.parseInt(likeNumber);
                            if(number>0) {
                                Message msg = Message.obtain();
                                msg.arg1 = number;
                                msg.what = 124;
                                // Sending the like through the main-looper handler keeps the
                                // animation call on the UI thread.
                                handler.sendMessage(msg);
                            }
                        }
                        break;
                    case WSDataPush.WS_USER_JOIN_ROOM_TYPE://加入房间
                        ChatPersonMode chatPerson = (ChatPersonMode)bundle.getSerializable("mode");
                        // The viewer count is updated before the owner check, so it changes even
                        // when the owner is the one joining.
                        String lookNum = bundle.getString("lookNum", "0");
                        headTopWidget.updateLookNum(lookNum);
                        String result,personId = chatPerson.getU();
                        if(!TextUtils.isEmpty(personId)&&!TextUtils.equals(personId,userId)) {
                            // Removes any earlier entry with the same id, so a viewer who rejoins
                            // shows up once, as the newest entry.
                            for(int i=0;i<lookUserLv.getMasterList().size();i++){
                                ChatPersonMode res = (ChatPersonMode) lookUserLv.getMasterList().get(i);
                                if(res!=null&&!TextUtils.isEmpty(res.getU())&&personId.equals(res.getU())){
                                    lookUserLv.getMasterList().remove(res);
                                }
                            }
                            result = MediaUtils.getMd5Url(personId);
                            // Sets A from MediaUtils.getMd5Url(personId) before the person is
                            // added to the list.
                            chatPerson.setA(result);
                            lookUserLv.addItemMaster(chatPerson);

                            // Adds a join notice with C set to 2, through addNotifyData and not
                            // addChatItemMode, in both the main list and an open popup.
                            ChatContentMode chatContentMode = new ChatContentMode();
                            chatContentMode.setN(chatPerson.getN());
                            chatContentMode.setU(chatPerson.getU());
                            chatContentMode.setP(getResources().getString(R.string.user_join_room));
                            chatContentMode.setC(2);
                            playerChatListWidget.addNotifyData(chatContentMode);
                            if(pwPlayerChatInput!=null&&pwPlayerChatInput.isShowing()) {
                                pwPlayerChatInput.getChatListView().addNotifyData(chatContentMode);
                            }
                        }
                        break;
                    case WSDataPush.WS_USER_LEAVE_ROOM_TYPE://离开房间
                        lookNum = bundle.getString("lookNum","0");
                        headTopWidget.updateLookNum(lookNum);
                        // Each viewer entry whose getU() matches the leaving id is removed. The
                        // count text comes from the bundle and is not recounted from the list.
                        String leftUserId = bundle.getString("userId","");
                        for(int i=0;i<lookUserLv.getMasterList().size();i++){
                            ChatPersonMode res = (ChatPersonMode) lookUserLv.getMasterList().get(i);
                            if(res!=null&&!TextUtils.isEmpty(res.getU())&&leftUserId.equals(res.getU())){
                                lookUserLv.removeItem(res);
                            }
                        }
                        break;
                    case WSDataPush.WS_LOOK_USER_DATA_TYPE://所有在房间的人员
                        lookNum = bundle.getString("lookNum","0");
                        headTopWidget.updateLookNum(lookNum);
                        String allUsers = bundle.getString("data","");
                        // The whole audience arrives as one JSON array of ChatPersonMode. Gson
                        // with a TypeToken keeps the generic List element type when it parses the
                        // array.
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<ChatPersonMode>>() {}.getType();
                        List<ChatPersonMode> datas = gson.fromJson(allUsers, type);
                        lookUserLv.addItemAllMaster(datas);
                        break;
                    case WSDataPush.WS_MIAO_TICKET_TYPE:// 苗票数量
                        // The count is passed on as the string received, with "0" when the key is
                        // absent.
                        String curTicketNumer = bundle.getString("count","0");
                        miaoTicketWidget.updateContentTv(curTicketNumer);
                        break;
                    case WSDataPush.WS_FOLLOW_SHARE_SYS_TYPE:// 系统消息
                        ChatSystemMsg curSystemMsg = (ChatSystemMsg)bundle.getSerializable("sys_msg");
                        // A system message is copied into a ChatContentMode with C set to 3, so it
                        // goes through the same chat path as ordinary chat.
                        ChatContentMode chatContentMode = new ChatContentMode();
                        chatContentMode.setN(curSystemMsg.getN());
                        chatContentMode.setU(curSystemMsg.getU());
                        chatContentMode.setP(curSystemMsg.getP());
                        chatContentMode.setC(3);
                        playerChatListWidget.addChatItemMode(chatContentMode);
                        if(pwPlayerChatInput!=null&&pwPlayerChatInput.isShowing()) {
                            pwPlayerChatInput.getChatListView().addChatItemMode(chatContentMode);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.live_close_btn:
                // -100 asks the host to close the room. This fragment does no teardown itself.
                if(liveStatusListener!=null){
                    liveStatusListener.liveTelecastStatus(- 100,null);
                }
                break;
            case R.id.chat_btn:
                // Each click builds a new popup, filled with the current chat items and notify
                // text, so it opens in the same state as the list it covers.
                pwPlayerChatInput = new PWPlayerChatInput(getActivity());
                pwPlayerChatInput.getChatListView().setListDatas(playerChatListWidget.getDataList());
                pwPlayerChatInput.getChatListView().setNotifyTextValue(playerChatListWidget.getNotifyTextValue());
                // The list under the popup is hidden while it is open and shown again on dismiss,
                // so only one chat list is visible at a time.
                pwPlayerChatInput.setOnDismissListener(new BasePopup.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        playerChatListWidget.setChatListVisib(View.VISIBLE);
                    }
                });
                pwPlayerChatInput.showPopupDropView(getView().findViewById(R.id.fragment_content_layout), Gravity.BOTTOM, 0, 0);
                playerChatListWidget.setChatListVisib(View.GONE);
                break;
            case R.id.change_carme_btn://切换摄像头
                // 100 asks the host to switch cameras. Nothing here keeps track of which camera is
                // in use.
                if(liveStatusListener!=null){
                    liveStatusListener.liveTelecastStatus(100,null);
                }
                break;
            case R.id.screen_full_btn://切换全屏与非全屏
                // If the chat button is visible, the five overlay views are hidden. Otherwise all
                // five are shown, so each click flips between the two states.
                boolean fullScreen = chatBtnView.getVisibility()==View.VISIBLE;
                if(fullScreen){
                    headTopWidget.setVisibility(View.GONE);
                    lookUserLv.setVisibility(View.GONE);
                    playerChatListWidget.setVisibility(View.GONE);
                    chatBtnView.setVisibility(View.GONE);
                    circleFavorWidget.setVisibility(View.GONE);
                }else{
                    headTopWidget.setVisibility(View.VISIBLE);
                    lookUserLv.setVisibility(View.VISIBLE);
                    playerChatListWidget.setVisibility(View.VISIBLE);
                    chatBtnView.setVisibility(View.VISIBLE);
                    circleFavorWidget.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.beauty_btn:
                Button button = (Button) view;
                // The button's selected state is the only on/off flag. Example: an unselected
                // button becomes selected and sends arg1 0, and a selected one becomes unselected
                // and sends arg1 1.
                boolean isBeauty = button.isSelected();
                button.setSelected(!isBeauty);
                if(liveStatusListener!=null){
                    Message msg = new Message();
                    msg.what = NewMediaPlayerActivity.MSG_FB;
                    msg.arg1 = !isBeauty ? 0 : 1;
                    // The same MSG_FB value is sent both as the type and as msg.what, so the host
                    // can use the Message as it is.
                    liveStatusListener.liveTelecastStatus(NewMediaPlayerActivity.MSG_FB,msg);
                }
                break;
        }
    }

    @Override
    public void userProfileCard(String user) {
        // A null user means the owner's own card: the head widget and the viewer list both call in
        // here.
        if(user==null){
            user = userId;
        }
        showProfileCard(user);
    }


    private void showProfileCard(String user) {
        // The owner's userId is always passed as the second id, next to the user whose card is
        // shown.
        PWProfileCardView profileCardWindow = new PWProfileCardView(getActivity(), "", userId, user);
        profileCardWindow.showPopupDropView(getView().findViewById(R.id.fragment_content_layout), Gravity.TOP, 0, 0);
    }


    /**
     * Can be null. Every call through it is checked first, so without a listener the close, camera
     * and beauty clicks only change local state.
     */
    private OnLiveTelecastStatusListener liveStatusListener;

    public void setOnLiveTelecastStatusListener(OnLiveTelecastStatusListener liveStatusListener){
        this.liveStatusListener = liveStatusListener;
    }

    /**
     * Type codes: 100 switches the camera, -100 closes the room, and NewMediaPlayerActivity.MSG_FB
     * toggles beauty with a Message whose arg1 holds the new state.
     */
    public interface OnLiveTelecastStatusListener{
        /**
         * 100 切换摄像头
         * 4 美颜开关
         * -100 关闭房间
         */
        void liveTelecastStatus(int type , Message message);
    }

    /**
     * Tied to the main looper, so each case may touch views even when the message is sent from
     * another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This class only sends code 124 to this handler. The other codes must come from code
            // that holds the handler, which here includes the gift widget.
            switch (msg.what){
                case 124://点赞
                    logger.i(" like Number : "+msg.arg1);
                    circleFavorWidget.showLikeShowSo(msg.arg1);
                    break;
                case 201://聊天
                    final ChatContentMode chatContentMode = (ChatContentMode)msg.obj;
                    if(chatContentMode!=null) {
                        playerChatListWidget.addChatItemMode(chatContentMode);
                    }
                    break;
                case 177://删除单发
                    // obj must be the RelativeLayout of the single-shot gift to remove, or the
                    // cast fails.
                    RelativeLayout singleShotDisplayLayout = (RelativeLayout)msg.obj;
                    giftDisplayWidget.removeDanFa(singleShotDisplayLayout);
                    break;
                case 165://连发礼物处理
                    giftDisplayWidget.removeLianFa();
                    break;
                case 169://暴击刷新
                    giftDisplayWidget.removeLianFa2();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops pushes from reaching widgets whose views have been destroyed. The
        // gift widget then gets its own onDestroy for cleanup.
        ReceiverUtils.removeReceiver(this);
        giftDisplayWidget.onDestroy();
    }

}
