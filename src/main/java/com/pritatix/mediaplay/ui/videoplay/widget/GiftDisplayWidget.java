/*
 * Shows gift banners and full-screen animated gifts for one live room. Gift messages arrive
 * through onMessage, are parsed in analysisGift, and are placed as banners in gift_container or
 * gift_container_two. Both containers are shared by every banner kind: received single and combo
 * gifts, and the local user's own single and combo gifts. Banners slide in over 600 ms and fade
 * out over 1000 ms, and a container counts as free only once it has no children. Chat entries,
 * combo timers and delayed removal requests go out through the Handler set by setmHandler.
 * Full-screen gifts play one at a time from cached files, with later gift ids waiting in a FIFO
 * queue.
 */
package com.pritatix.mediaplay.ui.videoplay.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galbeno.library.ApngDrawable;
import com.galbeno.library.ApngImageView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.ReceiverUtils;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.GiftListMode;
import com.pritatix.mediaplay.mode.ReceiverGiftMode;
import com.pritatix.mediaplay.ui.videoplay.service.WSDataPush;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.StrokedTextView;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class GiftDisplayWidget extends RelativeLayout implements ReceiverUtils.MessageReceiver {
    /**
     * Container holding the local user's own combo banner; set by showLianFaAnimatorLayout and
     * cleared by removeMyLianFa, null when none is shown.
     */
    private RelativeLayout resultLayout;
    /**
     * Each container holds at most one banner, and placement code treats it as free only when
     * getChildCount() is 0.
     */
    private RelativeLayout gift_container;
    private RelativeLayout gift_container_two;
    /**
     * Container used by combo slot one, or null when slot one has no banner; getGiftLayout2 is the
     * same for slot two.
     */
    private RelativeLayout getGiftLayout;
    private RelativeLayout getGiftLayout2;

    /**
     * Last banner view put into each container, whatever its kind; the remove methods animate this
     * view, not the container.
     */
    private View oneView;
    private View twoView;
    /**
     * Count text of the local user's own combo banner, which showMyMultiGift updates.
     */
    private StrokedTextView jiabeiText;
    /**
     * Count text of the current slot one banner; giftTextSub is the same for slot two. Each is
     * reassigned whenever that slot builds a new banner.
     */
    private StrokedTextView giftText;
    private StrokedTextView giftTextSub;

    /**
     * Receives chat entries (201), combo timers (165, 169) and the delayed messages 177 and 117.
     * Every path that posts to it dereferences it, so it must be set before gifts or banners
     * arrive.
     */
    private Handler mHandler;



    private String room_id;
    /**
     * Read once in onFinishInflate. File names are appended to it with no separator added.
     */
    private String giftCachePath;

    // Sentinel values meaning "no combo in progress" for each slot
    private String enterUserID = "Bok";
    private String currentGiftId = "fuck";

    /**
     * Reset values for slot two, written back by removeLianFa2.
     */
    private String enterUserID2 = "jack";
    private String currentGiftId2 = "Rose";

    private ApngImageView fullScreenView;


    /**
     * Gift ids waiting while a full-screen gift plays, served in arrival order by the play
     * listener and cleared in onDestroy.
     */
    private Queue<String> bigGiftQueue =new LinkedList<>();
    /**
     * True from a successful loadApng until the listener reports that playback stopped.
     */
    private boolean isPlaying = false;

    public GiftDisplayWidget(Context context) {
        super(context);
    }

    public GiftDisplayWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GiftDisplayWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after inflation, because initView looks up children that exist only once the layout
        // is inflated.
        initView();

        giftCachePath = ShareedPreferenceUtils.getGiftCachePath(getContext());
    }

    private void initView() {
        // Registration lasts until onDestroy, which is the only place that removes this receiver.
        ReceiverUtils.addReceiver(this);

        gift_container = (RelativeLayout) findViewById(R.id.gift_container);
        gift_container_two = (RelativeLayout) findViewById(R.id.gift_container_two);
        fullScreenView = (ApngImageView) findViewById(R.id.full_screen_gift_view);
        fullScreenView.setOnApngPlayListener(new ApngDrawable.OnPlayLoopListener() {
            @Override
            public void playLoop(int playsNum, boolean isRunning) {
                // Runs when a full-screen APNG stops. isPlaying is cleared first so that
                // showFullScreenGift can set it again for the next queued id; queued ids without a
                // cached file are skipped. When nothing more plays, the drawable is released and
                // the view hidden.
                if (!isRunning){
                    isPlaying = false;
                    while (!isPlaying && bigGiftQueue.size() > 0){
                        showFullScreenGift(bigGiftQueue.poll());
                    }
                    if (!isPlaying) {
                        fullScreenView.setImageDrawable(null);
                        fullScreenView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

    }

    public void onDestroy() {
        // Stops the current full-screen animation and drops queued ids, so none of them plays
        // later.
        ReceiverUtils.removeReceiver(this);
        fullScreenView.stopPlayApng();
        bigGiftQueue.clear();
    }

    @Override
    public void onMessage(int channel, Bundle bundle) {
        // With room_id still null, no message passes, because TextUtils.equals(null, "") is false
        // even when roomId is missing and defaults to "".
        if (channel != 1) return;
        if (bundle == null) return;
        String roomId = bundle.getString("roomId", "");
        if (!TextUtils.equals(roomId, room_id)) return;
        int typeValue = bundle.getInt("typeValue", 0);
        if (typeValue == WSDataPush.WS_SEND_GIFT_TYPE) {
            String value = bundle.getString("value", "");
            analysisGift(value);
        }
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }



    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Expects JSON with "u" (sender id), "n" (sender name) and "p" (a nested JSON string that Gson
     * maps to ReceiverGiftMode). A missing key makes getString throw, and the catch at the end
     * drops the gift.
     */
    private void analysisGift(String value) {
        try {
            JSONObject resultJson = new JSONObject(value);

            String userId = resultJson.getString("u");
            String userId2 = ShareedPreferenceUtils.getUserId(getContext());
            if (TextUtils.isEmpty(userId))return;
            if (TextUtils.isEmpty(userId2))return;
            // Gifts whose sender matches the stored local user id are ignored here.
            if (userId2.equals(userId))return;
            String giftResult = resultJson.getString("p");
            if (TextUtils.isEmpty(giftResult)) return;
            Gson gson = new Gson();
            ReceiverGiftMode giftMode = gson.fromJson(giftResult, ReceiverGiftMode.class);
            if (giftMode == null) return;
            // When f is "1", the gift gets a single banner, full-screen playback or a queue place,
            // and a chat entry. The banner needs a free container, but playback and the chat entry
            // do not.
            if (TextUtils.equals("1", giftMode.getF())) {
                String userName = resultJson.getString("n");
                getGiftAddDanFaLayout(userId,userName,giftMode);
                // Only one APNG plays at a time. The play listener takes the next id from the
                // queue when the current one stops.
                if (isPlaying){
                    bigGiftQueue.add(giftMode.getG());
                }else {
                    showFullScreenGift(giftMode.getG());
                }
                showGiftSystemMsg(resultJson.getString("n"),userId,giftMode.getN());
                return;
            }

            // An empty c drops the gift entirely, and "0" shows a single banner and a chat entry
            // without combo tracking.
            String sendP = giftMode.getC();
            if (TextUtils.isEmpty(sendP)) return;
            if ("0".equals(sendP)) {
                String userName = resultJson.getString("n");
                getGiftAddDanFaLayout(userId,userName,giftMode);
                showGiftSystemMsg(userName,userId,giftMode.getN());
                return;
            }
            // Combo handling. Two tracking slots, each keyed by (user id, gift id). Slot one uses
            // handler message 165 and giftText; slot two uses 169 and giftTextSub. The same user
            // with the same gift only bumps the count and restarts its 3000 ms timer. The same
            // user with a different gift replaces that slot's banner. An untracked user takes the
            // first free slot. If both slots are busy, or no container is free for its banner, the
            // gift gets no banner and no chat message, and its sender is not tracked.
            String giftId = giftMode.getG();
            if (userId.equals(enterUserID)) {
                if (giftId.equals(currentGiftId)) {
                    // Removing and re-posting 165 means it fires only after 3 s without another
                    // hit from this user and gift. mHandler must be set through setmHandler
                    // before any gift arrives; otherwise the call throws and the catch below drops
                    // the gift.
                    mHandler.removeMessages(165);
                    mHandler.sendEmptyMessageDelayed(165, 3000);
                    // Cc is the running count, so "5" shows "x 5". A non-numeric value throws in
                    // addBeiViewShow after the timer has already been restarted.
                    String number = giftMode.getCc();
                    addBeiViewShow(giftText, number);

                } else {
                    if (getGiftLayout != null) {
                        if (mHandler.hasMessages(165)) {
                            mHandler.removeMessages(165);
                        }
                        // The slot may sit in either container, depending on which one was free
                        // when its banner was placed.
                        if (getGiftLayout == gift_container) {
                            removeReceiverGiftLianFaLayout(gift_container,oneView);
                        } else {
                            removeReceiverGiftLianFaLayout(gift_container_two,twoView);
                        }
                        // The old banner's container only empties when its 1000 ms fade ends, so
                        // receiverGiftAddView places the new banner in the other container if that
                        // one is free. If neither is free, no view is added and the sender is no
                        // longer tracked.
                        getGiftLayout = null;
                    }
                    String userName = resultJson.getString("n");
                    receiverGiftAddView(userId, userName, giftMode);
                    if (getGiftLayout == null) {
                        // Only the user id is reset, which is enough to send this user's next gift
                        // to the untracked branch.
                        enterUserID = "Bok";
                        return;
                    }
                    String number = giftMode.getCc();
                    addBeiViewShow(giftText, number);
                    currentGiftId = giftId;
                    // The timer starts only after a banner is actually shown, so a gift that gets
                    // no container never posts 165.
                    mHandler.sendEmptyMessageDelayed(165, 3000);
                    showGiftSystemMsg(userName,userId,giftMode.getN());
                }
            } else if (userId.equals(enterUserID2)) {
                // Mirrors slot one, using getGiftLayout2, giftTextSub and message 169.
                if (giftId.equals(currentGiftId2)) {
                    mHandler.removeMessages(169);
                    mHandler.sendEmptyMessageDelayed(169, 3000);
                    String number = giftMode.getCc();
                    addBeiViewShow(giftTextSub, number);
                } else {
                    if (getGiftLayout2 != null) {
                        if (mHandler.hasMessages(169)) {
                            mHandler.removeMessages(169);
                        }
                        if (getGiftLayout2 == gift_container) {
                            removeReceiverGiftLianFaLayout(gift_container,oneView);
                        } else {
                            removeReceiverGiftLianFaLayout(gift_container_two,twoView);
                        }
                        getGiftLayout2 = null;
                    }
                    String userName = resultJson.getString("n");
                    receiverGiftAddViewSub(userId, userName, giftMode);
                    if (getGiftLayout2 == null) {
                        enterUserID2 = "jack";
                        return;
                    }
                    String number = giftMode.getCc();
                    addBeiViewShow(giftTextSub, number);
                    currentGiftId2 = giftId;
                    mHandler.sendEmptyMessageDelayed(169, 3000);
                    showGiftSystemMsg(userName,userId,giftMode.getN());
                }
            } else {
                // Slot one is tried before slot two. For example, A sending g1 takes slot one, B
                // takes slot two, and C gets nothing while both stay tracked.
                if (getGiftLayout == null) {
                    String userName = resultJson.getString("n");
                    receiverGiftAddView(userId, userName, giftMode);
                    // The slot can still stay null when both containers hold other banners, such
                    // as single-gift banners still on screen.
                    if (getGiftLayout == null) return;
                    String number = giftMode.getCc();
                    addBeiViewShow(giftText, number);
                    mHandler.sendEmptyMessageDelayed(165, 3000);
                    enterUserID = userId;
                    currentGiftId = giftId;
                    showGiftSystemMsg(userName,userId,giftMode.getN());
                } else if (getGiftLayout2 == null) {
                    String userName = resultJson.getString("n");
                    receiverGiftAddViewSub(userId, userName, giftMode);
                    if (getGiftLayout2 == null) return;
                    String number = giftMode.getCc();
                    addBeiViewShow(giftTextSub, number);
                    mHandler.sendEmptyMessageDelayed(169, 3000);
                    enterUserID2 = userId;
                    currentGiftId2 = giftId;
                    showGiftSystemMsg(userName,userId,giftMode.getN());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a chat entry from the localized user_send_gift text filled with the gift name, and
     * posts it at once as message 201.
     */
    private void showGiftSystemMsg(String userName, String userId, String giftName) {
        ChatContentMode chatContentMode = new ChatContentMode();
        chatContentMode.setN(userName);
        chatContentMode.setU(userId);
        chatContentMode.setP(getResources().getString(R.string.user_send_gift,giftName));
        Message msg = mHandler.obtainMessage();
        msg.obj = chatContentMode;
        msg.what = 201;
        mHandler.sendMessage(msg);
    }

    /**
     * Shows the local user's own full-screen gift: a single banner (which posts 117) and then
     * playback, or a queue place while another gift plays.
     */
    public void showMyFullScreenGift(GiftListMode selectedMode) {
        showDanFaAnimatorLayout(selectedMode);
        if (isPlaying){
            bigGiftQueue.add(selectedMode.getGift_id());
        }else {
            showFullScreenGift(selectedMode.getGift_id());
        }
    }

    /**
     * Plays only a file already in the cache, named by the MD5 of the gift id plus ".png". If the
     * file is missing, nothing plays and isPlaying stays false (the end listener then tries the
     * next queued id).
     */
    private void showFullScreenGift(String giftId){
        // Uses the same name scheme as the second lookup in showGiftImage, but without the thumb/
        // folder.
        String picName = MediaUtils.getMD5Str(giftId) + ".png";
        final String giftPath = giftCachePath + picName;
        final File file = new File(giftPath);
        if (file.exists()){
            isPlaying = true;
            // Restores visibility, because the play listener hides the view once the queue runs
            // dry.
            if (View.INVISIBLE == fullScreenView.getVisibility()){
                fullScreenView.setVisibility(View.VISIBLE);
            }
            // The cached path is turned into a file URI for the player.
            fullScreenView.loadApng("file://" + giftPath,1);
        }
    }

    //收到礼物，弹幕动画
    private void getGiftAddDanFaLayout(String userId, String userName, ReceiverGiftMode giftMode){
        // Uses the first free container. If both are busy, the gift gets no banner, though the
        // caller still plays it and posts the chat entry.
        if (gift_container.getChildCount() < 1) {
            oneView = addReceiverGiftDanFaView(userName,userId,giftMode);
            gift_container.addView(oneView);
            startReceiverGiftDanFaAnima(gift_container);
        } else if (gift_container_two.getChildCount() < 1) {
            twoView = addReceiverGiftDanFaView(userName,userId,giftMode);
            gift_container_two.addView(twoView);
            startReceiverGiftDanFaAnima(gift_container_two);
        }
    }

    private View addReceiverGiftDanFaView(String userName, String userId,ReceiverGiftMode giftMode) {
        // Inflated without a parent, so the layout params are set on the view explicitly before it
        // is returned.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String headUrl = MediaUtils.getMd5Url(userId);
            int size = (int) getResources().getDimension(R.dimen.galley_32dp);
            header.loadCommentIconImage(headUrl + "@!tiny", R.mipmap.small_header_icon, size);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        if (giftMode != null) {
            giftName.setText("送了" + giftMode.getN());
        }
        StrokedTextView jiabeiText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        // Single banners hide the count text that combo banners show.
        jiabeiText.setVisibility(GONE);
        ImageView receivergiftImg = (ImageView) view.findViewById(R.id.giftImg);
        if (giftMode != null) {
            // The image lookup needs a gift id and a thumb URL, so it is skipped when no gift data
            // is given.
            showGiftImage(receivergiftImg, giftMode.getG(), giftMode.getT());
        }
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);
        return view;
    }

    private void startReceiverGiftDanFaAnima(final RelativeLayout resultLayout) {
        // If the container has not been laid out, its width is 0 and only the fade runs; with a
        // width of 600 px, it slides in from -600.
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a2 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0f);
        set.playTogether(a2, a3);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Posts 177 with the container as obj 1500 ms after the 600 ms slide ends, so
                // about 2100 ms after the banner appears.
                Message msg = mHandler.obtainMessage();
                msg.what = 177;
                msg.obj = resultLayout;
                mHandler.sendMessageDelayed(msg, 1500);
            }
        });
        set.start();
    }

    private void addBeiViewShow(TextView text, String number) {
        if (!TextUtils.isEmpty(number)) {
            // Integer.parseInt normalizes the text, so "05" shows as "x 5". A non-number throws
            // NumberFormatException to the caller.
            int lianFaNumber = Integer.parseInt(number);
            if (text != null) {
                text.setText("x " + lianFaNumber);
                likeAnimatorShow(text);
            }
        }
    }

    private void likeAnimatorShow(TextView text) {
        // Pops from 1.8x to 0.5x and settles at 1.0x over 250 ms, so the text ends at normal size.
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleX", 1.8f, 0.5f, 1.0f);
        PropertyValuesHolder p3 = PropertyValuesHolder.ofFloat("scaleY", 1.8f, 0.5f, 1.0f);
        ObjectAnimator.ofPropertyValuesHolder(text, p2, p3).setDuration(250).start();
    }

    private void removeReceiverGiftLianFaLayout(final RelativeLayout resultLayout, View view) {
        // The dimension is only a default for a null view. Otherwise the banner rises by its own
        // height, which is 0 if it was never laid out.
        int translationY = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        if (view != null) {
            translationY = -view.getHeight();
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "translationY", 0, translationY);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        set.playTogether(a, a2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The container empties only here, so it stays busy for the full 1000 ms of the
                // fade and new banners go elsewhere meanwhile.
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

    /**
     * Sets getGiftLayout only when a container is free; otherwise the field keeps its previous
     * value, which analysisGift has already nulled on the replace path.
     */
    private void receiverGiftAddView(String userId, String userName, ReceiverGiftMode giftMode) {
        if (gift_container.getChildCount() < 1) {
            oneView = addReceiverGiftLianFaView(userName, userId,giftMode);
            gift_container.addView(oneView);
            getGiftLayout = gift_container;
            startReceiverGiftLianFaAnima(gift_container);
        } else if (gift_container_two.getChildCount() < 1) {
            twoView = addReceiverGiftLianFaView(userName, userId,giftMode);
            gift_container_two.addView(twoView);
            getGiftLayout = gift_container_two;
            startReceiverGiftLianFaAnima(gift_container_two);
        }
    }

    private View addReceiverGiftLianFaView(String userName, String userId, ReceiverGiftMode giftMode) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String headUrl = MediaUtils.getMd5Url(userId);
            int size = (int) getResources().getDimension(R.dimen.galley_32dp);
            header.loadCommentIconImage(headUrl + "@!tiny", R.mipmap.small_header_icon, size);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        giftName.setText("送了" + giftMode.getN());
        // From here on, addBeiViewShow updates this new banner's count, not any earlier slot one
        // banner.
        giftText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        giftText.setVisibility(VISIBLE);
        // Loads the typeface from assets again each time a combo banner is built.
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "font/HelveticaNeueMedium.ttf");
        giftText.setTypeface(fontFace);
        ImageView receivergiftImg = (ImageView) view.findViewById(R.id.giftImg);
        showGiftImage(receivergiftImg, giftMode.getG(), giftMode.getT());
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);
        return view;
    }

    /**
     * Unlike the single-banner slide-in, this one posts no handler message. Combo banners stay
     * until removeLianFa, removeLianFa2 or a replacement removes them.
     */
    private void startReceiverGiftLianFaAnima(RelativeLayout resultLayout) {
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a2 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0f);
        set.playTogether(a2, a3);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600);
        set.start();
    }

    /**
     * Same placement as receiverGiftAddView, but records the container in getGiftLayout2 for slot
     * two.
     */
    private void receiverGiftAddViewSub(String userId, String userName, ReceiverGiftMode giftMode) {
        if (gift_container.getChildCount() < 1) {
            oneView = addReceiverGiftLianFaViewSub(userName, userId,giftMode);
            gift_container.addView(oneView);
            getGiftLayout2 = gift_container;
            startReceiverGiftLianFaAnima(gift_container);
        } else if (gift_container_two.getChildCount() < 1) {
            twoView = addReceiverGiftLianFaViewSub(userName, userId, giftMode);
            gift_container_two.addView(twoView);
            getGiftLayout2 = gift_container_two;
            startReceiverGiftLianFaAnima(gift_container_two);
        }
    }

    /**
     * Same as addReceiverGiftLianFaView, except that the count view goes to giftTextSub.
     */
    private View addReceiverGiftLianFaViewSub(String userName, String userId,ReceiverGiftMode giftMode) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        if (!TextUtils.isEmpty(userId)) {
            String headUrl = MediaUtils.getMd5Url(userId);
            int size = (int) getResources().getDimension(R.dimen.galley_32dp);
            header.loadCommentIconImage(headUrl + "@!tiny", R.mipmap.small_header_icon, size);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        username.setText(userName);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        giftName.setText("送了" + giftMode.getN());
        giftTextSub = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        giftTextSub.setVisibility(VISIBLE);
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "font/HelveticaNeueMedium.ttf");
        giftTextSub.setTypeface(fontFace);
        ImageView receivergiftImg2 = (ImageView) view.findViewById(R.id.giftImg);
        showGiftImage(receivergiftImg2, giftMode.getG(), giftMode.getT());
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);
        return view;
    }

    /**
     * Tries giftCachePath/thumb/<md5>.png, then giftCachePath/<md5>.png, and then the remote
     * giftUrl. For example, with only the full file cached, the second path is used.
     */
    private void showGiftImage(ImageView imageView, String giftId, String giftUrl) {
        int avatarSize = (int) getResources().getDimension(R.dimen.post_avatar_size_36dp);

        String picName = MediaUtils.getMD5Str(giftId) + ".png";
        String giftPath = giftCachePath + "thumb/" + picName;
        File file = new File(giftPath);
        if (!file.exists()) {
            giftPath = giftCachePath + picName;
            file = new File(giftPath);
            if (!file.exists()) {
                giftPath = giftUrl;
            }
        }
        // Shows gift_b001 while loading and on failure, scaled to a square of
        // post_avatar_size_36dp.
        Glide.with(getContext())
                .load(giftPath).centerCrop()
                .placeholder(R.mipmap.gift_b001)
                .error(R.mipmap.gift_b001)
                .dontAnimate()
                .override(avatarSize, avatarSize)
                .into(imageView);
    }

    //移除连发
    public void removeLianFa() {
        // Does nothing when slot one has no banner. Otherwise it fades that banner out and resets
        // the slot to its reset values, so the next gift from that user starts a new combo.
        if (getGiftLayout != null) {
            if (getGiftLayout == gift_container) {
                removeReceiverGiftLianFaLayout(gift_container,oneView);
            } else {
                removeReceiverGiftLianFaLayout(gift_container_two,twoView);
            }
            getGiftLayout = null;
            enterUserID = "Bok";
            currentGiftId = "fuck";
        }
    }

    public void removeLianFa2() {
        // Same as removeLianFa, applied to slot two and its reset values.
        if (getGiftLayout2 != null) {
            if (getGiftLayout2 == gift_container) {
                removeReceiverGiftLianFaLayout(gift_container,oneView);
            } else {
                removeReceiverGiftLianFaLayout(gift_container_two,twoView);
            }
            getGiftLayout2 = null;
            enterUserID2 = "jack";
            currentGiftId2 = "Rose";
        }
    }

    //移除接收的礼物弹发layout
    public void removeDanFa(RelativeLayout layout) {
        // Any non-null layout other than gift_container is handled as container two.
        if (layout != null) {
            if (layout == gift_container) {
                removeReceiverGiftDanFaLayout(gift_container,oneView);
            } else {
                removeReceiverGiftDanFaLayout(gift_container_two,twoView);
            }
        }
    }


    /**
     * Fades out a received single banner the same way as a combo banner: it rises by its height
     * over 1000 ms, and the container empties at the end.
     */
    private void removeReceiverGiftDanFaLayout(final RelativeLayout resultLayout, View view) {
        int translationY = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        if (view != null) {
            translationY = -view.getHeight();
        }
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "translationY", 0, translationY);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        set.playTogether(a, a2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

    /**
     * Shows the local user's own single-gift banner in the first free container; nothing is shown
     * if both are busy.
     */
    public void showDanFaAnimatorLayout(GiftListMode selectedMode) {
        if (gift_container.getChildCount() < 1) {
            oneView = showGiftView(selectedMode);
            gift_container.addView(oneView);
            startDanFaAnima(gift_container);
        } else if (gift_container_two.getChildCount() < 1) {
            twoView = showGiftView(selectedMode);
            gift_container_two.addView(twoView);
            startDanFaAnima(gift_container_two);
        }
    }

    private View showGiftView(GiftListMode selectedMode) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        // The avatar and nickname come from the stored local user, not from the gift data.
        String userId = ShareedPreferenceUtils.getUserId(getContext());
        if (!TextUtils.isEmpty(userId)) {
            String headUrl = MediaUtils.getMd5Url(userId);
            int size = (int) getResources().getDimension(R.dimen.galley_32dp);
            header.loadCommentIconImage(headUrl + "@!tiny", R.mipmap.small_header_icon, size);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        String nickname = ShareedPreferenceUtils.getUserNickname(getContext());
        username.setText(nickname);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        if (selectedMode != null) {
            giftName.setText("送了" + selectedMode.getName());
        }
        StrokedTextView jiabeiText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        jiabeiText.setVisibility(GONE);
        ImageView giftImg = (ImageView) view.findViewById(R.id.giftImg);
        if (selectedMode != null) {
            showGiftImage(giftImg, selectedMode.getGift_id(), selectedMode.getThumb_url());
        }
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);
        return view;
    }

    private void startDanFaAnima(final RelativeLayout resultLayout) {
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a2 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0f);
        set.playTogether(a2, a3);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Same as the received single banner, but posts 117 instead of 177, 1500 ms after
                // the slide-in ends.
                Message msg = mHandler.obtainMessage();
                msg.obj = resultLayout;
                msg.what = 117;
                mHandler.sendMessageDelayed(msg, 1500);
            }
        });
        set.start();
    }

    public void showLianFaAnimatorLayout(GiftListMode selectedMode) {
        // Fades out the previous own combo banner first. Because its container empties only after
        // the fade, the new banner goes to the other container if that one is free.
        if (resultLayout != null) {
            if (resultLayout == gift_container) {
                removeLianFaLayout(gift_container,oneView);
            } else {
                removeLianFaLayout(gift_container_two,twoView);
            }
            resultLayout = null;
        }
        // If no container is free, resultLayout stays null and jiabeiText still points at the old
        // banner's count view.
        if (gift_container.getChildCount() < 1) {
            oneView = showGiftSwingView(selectedMode);
            gift_container.addView(oneView);
            resultLayout = gift_container;
            startLianFaAnima(gift_container);
        } else if (gift_container_two.getChildCount() < 1) {
            twoView = showGiftSwingView(selectedMode);
            gift_container_two.addView(twoView);
            resultLayout = gift_container_two;
            startLianFaAnima(gift_container_two);
        }
    }

    /**
     * Fades out the local user's own combo banner; the container empties only when the 1000 ms
     * animation ends.
     */
    private void removeLianFaLayout(final RelativeLayout resultLayout, View view) {
        int translationY = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        AnimatorSet set = new AnimatorSet();
        if (view != null) {
            translationY = -view.getHeight();
        }
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "translationY", 0, translationY);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        set.playTogether(a, a2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

    /**
     * Builds the local user's own combo banner, starting the count at "x 1" with the pop
     * animation, and points jiabeiText at its count view.
     */
    private View showGiftSwingView(GiftListMode selectedMode) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_message, null);
        BezelImageView header = (BezelImageView) view.findViewById(R.id.header);
        String userId = ShareedPreferenceUtils.getUserId(getContext());
        if (!TextUtils.isEmpty(userId)) {
            String headUrl = MediaUtils.getMd5Url(userId);
            int size = (int) getResources().getDimension(R.dimen.galley_32dp);
            header.loadCommentIconImage(headUrl + "@!tiny", R.mipmap.small_header_icon, size);
        }

        TextView username = (TextView) view.findViewById(R.id.username);
        String nickname = ShareedPreferenceUtils.getUserNickname(getContext());
        username.setText(nickname);
        TextView giftName = (TextView) view.findViewById(R.id.giftName);
        giftName.setText("送了" + selectedMode.getName());
        jiabeiText = (StrokedTextView) view.findViewById(R.id.jiabeiText);
        jiabeiText.setVisibility(VISIBLE);
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "font/HelveticaNeueMedium.ttf");
        jiabeiText.setTypeface(fontFace);
        jiabeiText.setText("x 1");
        likeAnimatorShow(jiabeiText);
        ImageView giftImg = (ImageView) view.findViewById(R.id.giftImg);
        showGiftImage(giftImg, selectedMode.getGift_id(), selectedMode.getThumb_url());
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(vlp);
        return view;
    }

    /**
     * Slides in the own combo banner; like the received combo slide-in, it posts no message when
     * it ends.
     */
    private void startLianFaAnima(RelativeLayout resultLayout) {
        int distance = resultLayout.getWidth();
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator a2 = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(resultLayout, "translationX", -distance, 0f);
        set.playTogether(a2, a3);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(600);
        set.start();
    }

    //移除我送出的礼物，弹幕效果
    public void removeMyDanFa(RelativeLayout layout) {
        // Any non-null layout other than gift_container is handled as container two.
        if (layout != null) {
            if (layout == gift_container) {
                removeDanFaLayout(gift_container,oneView);
            } else {
                removeDanFaLayout(gift_container_two,twoView);
            }
        }
    }

    /**
     * Fades out the local user's own single banner over 1000 ms, then empties its container.
     */
    private void removeDanFaLayout(final RelativeLayout resultLayout, View view) {
        int translationY = -(int) getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
        AnimatorSet set = new AnimatorSet();
        if (view != null) {
            translationY = -view.getHeight();
        }
        ObjectAnimator a = ObjectAnimator.ofFloat(view, "translationY", 0, translationY);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        set.playTogether(a, a2);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(1000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resultLayout.removeAllViews();
            }
        });
        set.start();
    }

    /**
     * Sets the own combo count, so 3 shows "x 3". jiabeiText is never cleared, so this still
     * writes to the last own combo view after its banner is removed.
     */
    public void showMyMultiGift(int jiaNumber) {
        if (jiabeiText != null) {
            jiabeiText.setText("x " + jiaNumber);
            likeAnimatorShow(jiabeiText);
        }
    }

    public void removeMyLianFa() {
        // Does nothing when no own combo banner is recorded; otherwise it fades the banner out and
        // forgets its container.
        if (resultLayout != null) {
            if (resultLayout == gift_container) {
                removeLianFaLayout(gift_container,oneView);
            } else {
                removeLianFaLayout(gift_container_two,twoView);
            }
            resultLayout = null;
        }
    }
}
