/*
 * Shows a bottom gift panel where the user picks a gift and sends it to a room through the
 * v2/gift/send endpoint, updating the shown balance from each reply. Gifts appear either in a
 * single grid or, in multiScreen mode, split into pages of eight in a ViewPager with a page
 * indicator. A gift whose combo flag is "1" starts a combo: the first send returns a combo id,
 * then a rotating ring and a countdown runnable on the caller's Handler let each tap on the
 * counter resend with a rising combo count until the countdown runs out. setSomeParams must be
 * called before any send, because the send paths and the countdown use its listener, handler and
 * room id directly.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.TopupActivity;
import com.pritatix.mediaplay.adapter.GiftAdapter;
import com.pritatix.mediaplay.mode.GiftListMode;
import com.pritatix.mediaplay.mode.SendGiftMode;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.EmojiIndicatorView;
import com.pritatix.mediaplay.widget.GiftViewPager;
import com.pritatix.mediaplay.widget.PromptDialog;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPopupWindow extends PopupWindow implements View.OnClickListener {

    private static final int GIFT_ROW = 2;

    private static final int GIFT_COLUMNS = 4;

    private Context context;

    private TextView gift_remain_sum;

    private GiftPopupWindowListener listener;

    private List<GiftListMode> datas;

    private String room_id;

    /**
     * The gift tapped last in either grid; while it is null, the send button only shows a prompt.
     */
    private GiftListMode selectedMode;

    /**
     * In multiScreen mode this holds the adapter of the page built or tapped most recently; in
     * single-grid mode a local adapter shadows it and the field stays null.
     */
    private GiftAdapter giftAdapter;

    private RelativeLayout ringSend;

    private Button sendGiftBtn;

    private ImageView zhuan;

    private Button zhuanShow;

    private String balance;

    private Handler handler;

    /**
     * Ticks left in the combo countdown. Each tick takes one off, 100 ms apart, and the combo ends
     * on reaching 1, so starting from 30 gives 29 ticks, the first immediate and the rest about
     * 2.8 s later in total.
     */
    private int comboCountdown = 30;

    /**
     * Id from the first combo reply, passed back on every follow-up send of that combo.
     */
    private   String combo_id = "";

    /**
     * combo_count for the next follow-up send; the first combo reply sets it to 1 and each counter
     * tap raises it by one before sending.
     */
    private   int jiaNumber= 1;


    public GiftPopupWindow(Context context , String balance , List<GiftListMode> datas, boolean multiScreen){
        super(context);
        this.context = context;
        this.balance = balance;
        this.datas = datas;
        initView(multiScreen);
    }

    public interface GiftPopupWindowListener{
        void onSendButtonClick(GiftListMode selectedMode);
        void  showMultiGift(int index);
        void  removeGift();
    }

    /**
     * Rounds up to whole pages of eight: 17 gifts give 17 / 8 = 2 remainder 1, so 3 pages; 16
     * gifts give 2 pages; an empty list gives 0.
     */
    private int getPagerCount(List<GiftListMode> giftDatas){
        int count = giftDatas.size();
        return count % 8 == 0 ? count / 8 : count / 8 + 1;
    }

    private void initView(boolean multiScreen){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.gift_section, null);
        gift_remain_sum = (TextView) rootView.findViewById(R.id.gift_remain_sum);
        gift_remain_sum.setText(balance);
        rootView.findViewById(R.id.gift_topup).setOnClickListener(this);
        sendGiftBtn = (Button) rootView.findViewById(R.id.sendGiftBtn);
        sendGiftBtn.setOnClickListener(this);

        //自定义圈组动画
        ringSend = (RelativeLayout) rootView.findViewById(R.id.ringSend);
        zhuan = (ImageView) rootView.findViewById(R.id.zhuan); //旋转圈圈
        zhuanShow = (Button) rootView.findViewById(R.id.zhuanShow);  //发送礼物成功后的数字显示
        zhuanShow.setOnClickListener(this);

        // multiScreen hides the single grid and its label and shows the paged grid with its
        // indicator instead.
        if(multiScreen){
            rootView.findViewById(R.id.diText).setVisibility(View.GONE);
            rootView.findViewById(R.id.giftLayout).setVisibility(View.GONE);
            final EmojiIndicatorView indicatorView = (EmojiIndicatorView) rootView.findViewById(R.id.face_indicator);
            indicatorView.setVisibility(View.VISIBLE);
            indicatorView.init(getPagerCount(datas));
            rootView.findViewById(R.id.gift_container_pager).setVisibility(View.VISIBLE);
            GiftViewPager viewPager = (GiftViewPager) rootView.findViewById(R.id.face_viewPager);
            GiftNewPageAdapter adapter = new GiftNewPageAdapter();
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Kept so that the indicator can animate from the previous page to the new one.
                int oldPosition = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    indicatorView.playBy(oldPosition, position);
                    oldPosition = position;
                    // Turning a page clears the highlight on the stored adapter, but selectedMode
                    // is kept, so the gift tapped last can still be sent from another page.
                    if (giftAdapter != null) {
                        giftAdapter.setIndex(-1);
                        giftAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }else {
            GridView giftGridView = (GridView) rootView.findViewById(R.id.giftGridView);
            // This local adapter shadows the field, so onPageSelected never touches it; the single
            // grid keeps its own highlight.
            final GiftAdapter giftAdapter = new GiftAdapter(context, datas);
            giftAdapter.setIndex(-1);
            giftGridView.setAdapter(giftAdapter);
            giftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Here position indexes the full list, because this grid holds every gift.
                    selectedMode = datas.get(position);
                    giftAdapter.setIndex(position);
                    giftAdapter.notifyDataSetChanged();

                    // Picking a gift hides the combo ring and brings back the send button.
                    sendGiftBtn.setVisibility(View.VISIBLE);
                    ringSend.setVisibility(View.GONE);
                }
            });
        }
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.take_photo_anim);
        // A background drawable, even a transparent one, is set so that the focusable,
        // outside-touchable popup can be closed by outside touches and the back key on platform
        // versions that require one.
        ColorDrawable dw = new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent));
        setBackgroundDrawable(dw);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Finger-up above the gift area, but still inside the panel's root, closes the panel;
        // every touch that reaches the root is consumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int height = (int)event.getY();
                int top = v.findViewById(R.id.gift_container_pager).getTop();
                // A pager top of 0 is taken as the paged view not being in use, so the single
                // grid's top is used instead.
                if(top == 0){
                    top = v.findViewById(R.id.giftLayout).getTop();
                }
                if(event.getAction() == MotionEvent.ACTION_UP && height < top){
                    dismiss();
                }
                return true;
            }
        });
    }

    /**
     * 提供给外界的接口,这里写一些基本参数
     * @param room_id 房间的id
     */
    public void setSomeParams(String room_id,Handler handler,GiftPopupWindowListener listener){
        this.listener = listener;
        this.handler = handler;
        this.room_id = room_id;
    }

    private void showMsg(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.gift_topup:
                // Opens TopupActivity and closes the panel.
                context.startActivity(new Intent(context, TopupActivity.class));
                dismiss();
                break;
            case R.id.sendGiftBtn:
                if(selectedMode == null){
                    showMsg(context.getResources().getString(R.string.no_gift_selected));
                    return;
                }
                // Only the string "1" starts a combo; any other value, null included, sends a
                // single gift.
                if(TextUtils.equals("1",selectedMode.getCombo())) {
                    sendLianFaAPI();
                }else{
                    // Restores the send button in case an earlier combo left the ring showing.
                    sendGiftBtn.setVisibility(View.VISIBLE);
                    ringSend.setVisibility(View.GONE);
                    sendGiftDanFa();
                }
                break;
            // A tap pauses the countdown and bumps the count. The countdown restarts when the
            // request returns, unless the balance is too low.
            case R.id.zhuanShow:
                handler.removeCallbacks(runnable);
                comboCountdown = 30;
                jiaNumber++;
                lianJiGiftAPI();
                break;

        }
    }

    /**
     * 单发礼物
     */
    private void sendGiftDanFa(){
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("gift_id",selectedMode.getGift_id())
                .add("activity_id", room_id);
        PostRequest request = new PostRequest("v2/gift/send", builder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String result = response.getString("result");
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    SendGiftMode sendGiftMode = gson.fromJson(result, SendGiftMode.class);
                    if (sendGiftMode != null) {
                        if(gift_remain_sum != null) {
                            gift_remain_sum.setText(sendGiftMode.getBalance());
                        }
                    }
                    // The listener is told only when MediaUtils.isFastDoubleClick() returns false,
                    // but the balance is updated either way.
                    if(!MediaUtils.isFastDoubleClick()) {
                        listener.onSendButtonClick(selectedMode);
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                // Status 6502 opens the top-up prompt and 6501 shows the gift-missing message; any
                // other failing status shows nothing.
                if(status == 6502) {
                    if(!MediaUtils.isFastDoubleClick()) {
                        goPayFor();
                    }
                }else if(status == 6501){
                    showMsg(context.getResources().getString(R.string.gift_not_exist));
                }
            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {
                showMsg(context.getResources().getString(R.string.gift_send_error));
            }
        });
        request.enqueue(context);
    }

    /**
     *gift发送第一个连发礼物
     */
    private void sendLianFaAPI(){
        // The first combo send always uses combo_id "0" and combo_count "1"; the id that the
        // server returns replaces combo_id for the follow-ups.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("gift_id",selectedMode.getGift_id())
                .add("activity_id", room_id)
                .add("combo_id", "0")
                .add("combo_count", "1");

        PostRequest request = new PostRequest("v2/gift/send", builder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {
                String result = response.getString("result");
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    SendGiftMode sendGiftMode = gson.fromJson(result, SendGiftMode.class);
                    if (sendGiftMode != null) {
                        if (gift_remain_sum != null) {
                            gift_remain_sum.setText(sendGiftMode.getBalance());
                        }
                        combo_id = sendGiftMode.getCombo_id();
                    }
                    // The counter restarts at 1, so the first tap on the counter sends combo_count
                    // 2.
                    jiaNumber = 1;
                    // When isFastDoubleClick returns true, the reply only updates the balance and
                    // the combo id; the ring stays hidden and no countdown starts, so no follow-up
                    // taps are possible.
                    if (!MediaUtils.isFastDoubleClick()) {
                        listener.onSendButtonClick(selectedMode);
                        sendGiftBtn.setVisibility(View.GONE);
                        ringSend.setVisibility(View.VISIBLE);

                        //旋转圈圈，产生倒计时的效果
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.ring_rotate);
                        zhuan.startAnimation(animation);
                        // Uses post rather than postDelayed so that the first tick shows 29 at
                        // once.
                        comboCountdown = 30;
                        handler.post(runnable);
                    }
                }
            }

            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                if (status == 6502) {
                    if(!MediaUtils.isFastDoubleClick()) {
                        goPayFor();
                    }
                }else if(status == 6501){
                    showMsg(context.getResources().getString(R.string.gift_not_exist));
                }
            }

            @Override
            public void onExceptionResponse(String message, int requestCode) {
                showMsg(context.getResources().getString(R.string.gift_send_error));
            }
        });
        request.enqueue(context);
    }

    /**
     * 连击送礼的核心接口
     */
    private void lianJiGiftAPI() {
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("gift_id", selectedMode.getGift_id())
                .add("activity_id", room_id)
                .add("combo_id",combo_id )
                .add("combo_count", jiaNumber + "");
        // The count is captured so that showMultiGift receives the count of this request even if
        // more taps raise jiaNumber before the reply arrives; taps sending 2 and then 3 report 2
        // and then 3.
        final int sentNumber = jiaNumber;

        PostRequest request = new PostRequest("v2/gift/send", builder, 0, new ResponseListener() {
            @Override
            public void onSuccessResponse(JSONObject response, String cookie, int requestCode) throws JSONException {

                String result = response.getString("result");
                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new Gson();
                        SendGiftMode sendGiftMode = gson.fromJson(result, SendGiftMode.class);
                        if (sendGiftMode != null) {
                            // 更新显示
                            if (gift_remain_sum != null) {
                                String newBalance = sendGiftMode.getBalance();
                                // An empty balance in the reply keeps the old text instead of
                                // blanking it.
                                if(!TextUtils.isEmpty(newBalance)) {
                                    gift_remain_sum.setText(newBalance);
                                }
                            }
                            listener.showMultiGift(sentNumber);
                            // Resumes the countdown from 30, which was reset on the tap. A countdown
                            // already resumed by an earlier reply is dropped, so only one runs.
                            handler.removeCallbacks(runnable);
                            handler.post(runnable);
                        }
                    }
            }
            @Override
            public void onFailResponse(String message, int status, int requestCode) {
                // Rolls back the increment so the next tap resends the same count, and resumes
                // the countdown (the 6502 branch below stops it again).
                jiaNumber--;
                handler.removeCallbacks(runnable);
                handler.post(runnable);
                if (status == 6502) {
                    // On this status the whole combo ends: the counter is reset to 30, the ring
                    // gives way to the send button, and the listener removes the combo gift before
                    // the top-up prompt opens.
                    handler.removeCallbacks(runnable);
                    comboCountdown = 30;
                    sendGiftBtn.setVisibility(View.VISIBLE);
                    ringSend.setVisibility(View.GONE);
                    listener.removeGift();
                    if(!MediaUtils.isFastDoubleClick()) {
                        goPayFor();
                    }
                }else if(status == 6501){
                    showMsg(context.getResources().getString(R.string.gift_not_exist));
                }

            }
            @Override
            public void onExceptionResponse(String message, int requestCode) {
                // Rolls back the same way as a failed reply: with jiaNumber at 3, a tap sends 4
                // and an exception brings it back to 3.
                jiaNumber--;
                handler.removeCallbacks(runnable);
                handler.post(runnable);
                showMsg(context.getResources().getString(R.string.gift_send_error));
            }
        });
        request.enqueue(context);

    }

    /**
     * Only the confirm button opens top-up and closes the panel; any other choice leaves the
     * panel, and any combo on it, as they were.
     */
    private void goPayFor(){
        String msg=context.getResources().getString(R.string.insufficient_balance_prompt);
        String title=context.getResources().getString(R.string.topup_title);
        PromptDialog promptDialog=new PromptDialog(context, msg,title,true);
        promptDialog.setPromptDialogListener(new PromptDialog.PromptDialogListener() {
            @Override
            public void onPromptDialogClick(int id) {
                if(R.id.dialog_confirm==id){
                    Intent intent=new Intent(context, TopupActivity.class);
                    context.startActivity(intent);
                    dismiss();
                }
            }
        });
        promptDialog.show();
    }

    /**
     * 连击倒计时显示
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick first takes one off, then shows the count; values under 10 get a leading
            // zero, so 9 shows "09".
            comboCountdown--;
            zhuanShow.setText(comboCountdown+"");
            if (comboCountdown < 10) {
                zhuanShow.setText("0"+comboCountdown);
                // The combo ends on the tick that reaches 1: the ring is hidden, the send button
                // returns, the count is reset to 30 for the next combo and the listener removes
                // the gift, and returning skips the repost so ticking stops.
                if(comboCountdown==1){
                    ringSend.setVisibility(View.GONE);
                    sendGiftBtn.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(runnable);
                    comboCountdown = 30;
                    listener.removeGift();
                    return;
                }
            } else {
                zhuanShow.setText(comboCountdown + "");
            }
            // Reposts itself 100 ms later while the combo lasts.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Pages of the multiScreen pager, each one a grid of up to eight gifts taken in order from
     * datas.
     */
    private final class GiftNewPageAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return getPagerCount(datas);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View giftLayout = inflater.inflate(R.layout.gift_section_pages, null);
            GridView gridview = (GridView) giftLayout.findViewById(R.id.gift_grid_view);
            final List<GiftListMode> subList = new ArrayList<>();
            // The slice end is clamped to the list size: with 17 gifts, page 1 takes items 8 to 15
            // and page 2 takes subList(16, 17), the last gift alone.
            subList.addAll(datas.subList(position * 8, (position + 1) * 8 > datas.size() ? datas.size() : (position + 1) * 8));
            // Each page that is built overwrites the shared giftAdapter field.
            giftAdapter = new GiftAdapter(context, subList);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts within this page, so subList, not datas, maps it to the
                    // gift.
                    selectedMode = subList.get(position);
                    if(parent != null) {
                        // Reloads the field from the tapped grid so that the highlight, and the
                        // clearing on a later page turn, act on this page even if other pages
                        // replaced the field after it was built.
                        giftAdapter = (GiftAdapter) parent.getAdapter();
                        if(giftAdapter != null) {
                            giftAdapter.setIndex(position);
                            giftAdapter.notifyDataSetChanged();
                        }
                    }
                    sendGiftBtn.setVisibility(View.VISIBLE);
                    ringSend.setVisibility(View.GONE);
                }
            });
            gridview.setAdapter(giftAdapter);
            container.addView(giftLayout);
            return giftLayout;
        }
    }
}
