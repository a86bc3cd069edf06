/*
 * Plays one live or recorded stream for a viewer and layers a chat room, likes, gifts, follow,
 * share and report controls on top of it. onCreate reads the stream path and room from the Intent
 * and sets up the player. onPostCreate opens the room's WebSocket, and onResume starts loading and
 * asks the server for the stream status. Incoming socket messages, chosen by their numeric type t,
 * update the viewer strip, the chat list, floating hearts and two shared gift slots; taps send
 * chat and likes over the same socket and gifts over HTTP. Timer threads and delayed steps all
 * post to mHandler on the main looper, and a vanished stream ends in a summary popup.
 */
package com.pritatix.mediaplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.adapter.Chat2Adapter;
import com.pritatix.mediaplay.adapter.GalleryAdapter;
import com.pritatix.mediaplay.adapter.GiftAdapter;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.mode.GiftListMode;
import com.pritatix.mediaplay.mode.HomePageUserInfo;
import com.pritatix.mediaplay.mode.LiveLikeMode;
import com.pritatix.mediaplay.mode.LiveStatusMode;
import com.pritatix.mediaplay.mode.ReceiverGiftMode;
import com.pritatix.mediaplay.mode.SendGiftMode;
import com.pritatix.mediaplay.mode.StopWatchStreamMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.network.request.FollowRequest;
import com.pritatix.mediaplay.network.request.ReportRequest;
import com.pritatix.mediaplay.network.request.UnFollowRequest;
import com.pritatix.mediaplay.utils.DialogTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.PopupWindowUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.pritatix.mediaplay.widget.AspectLayout;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.EmojiIndicatorView;
import com.pritatix.mediaplay.widget.FavorLayout;
import com.pritatix.mediaplay.widget.GiftViewPager;
import com.pritatix.mediaplay.widget.ListDialog;
import com.pritatix.mediaplay.widget.MediaController;
import com.pritatix.mediaplay.widget.MyListView;
import com.pritatix.mediaplay.widget.MyRecyclerView;
import com.pritatix.mediaplay.widget.SharePopupWindow;
import com.pritatix.mediaplay.widget.StrokedTextView;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.player.widget.VideoView;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.squareup.okhttp.FormEncodingBuilder;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Registered in onCreate as the player's completion, info, error, prepared and video-size
 * listener, and in initView as the layout listener of the content root so it can see the keyboard
 * close. Button taps arrive in onClick through the setOnClickListener(this) calls in initView and
 * in the popups.
 */
public class VideoPlayerActivity extends BasicActivity implements IMediaPlayer.OnCompletionListener,IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener,IMediaPlayer.OnPreparedListener,IMediaPlayer.OnVideoSizeChangedListener,View.OnLayoutChangeListener{
	private VideoView mVideoView;
	private AspectLayout videoLayout;
	private PowerManager.WakeLock wakeLock;
	private FavorLayout mFavorLayout;
	private RelativeLayout gift_container;
	private TextView water,userText,guzhuNumber;
	private MyListView chatListView;
	private RelativeLayout gift_container_two;
	/**
	 * True while hideView has hidden the overlay; the R.id.three tap switches between hideView and
	 * showView on this flag.
	 */
	private boolean isPressed=false;
	private EditText inputText;
	private View topMaster,oneView,twoView;
	private RelativeLayout getGiftLayout,getGiftLayout2;
	private Button one,five,sendGiftBtn,guanzhuBtn,zhuanShow;
	private LinearLayout input_edit;
	/**
	 * Summary popup, gift panel and follow popup. Each is built on first show and then reused, and
	 * onDestroy dismisses and clears all three.
	 */
	private PopupWindow popWindow,giftWindow,tipsPopWindow;
	private Dialog dialog;
	private AudioManager audio;
	private GiftAdapter giftAdapter;
	private MyRecyclerView mRecyclerView;
	private TextView jubao,gift_remain_sum;
	/**
	 * Stream URL from the Intent. Each stream_status response with a non-empty playback_url
	 * replaces it, and every setVideoPath call reads it.
	 */
	private String mVideoPath = "";
	/**
	 * Set once in onCreate from the URL; live streams get the extra AVOptions and never seek back
	 * to a saved position.
	 */
	private boolean mIsLiveStream =false;
	/**
	 * Set by onCompletion and not reset anywhere in this class; it picks how onError treats one
	 * extra code and stops playCheck from seeking.
	 */
	private boolean mIsCompleted =false;
	/**
	 * Pending retry posted on the video view. onError removes the old one before posting a new
	 * one, so at most one is queued.
	 */
	private Runnable mVideoReconnect;
	/**
	 * Retry delay in ms: starts at 3000, grows by 200 after each retry (3000, 3200, 3400...) and
	 * goes back to 3000 in onPrepared and onResume.
	 */
	private int mReqDelayMills=REQ_DELAY_MILLS;
	/**
	 * Playback position saved in onPause, used by onResume and playCheck to seek on-demand video
	 * back to where it was.
	 */
	private long mLastPosition = 0;
	/**
	 * startTime is taken in onCreate, and endAllTime when the summary popup is built; the span
	 * between them is shown as the watched time.
	 */
	private long startTime,endAllTime;
	private String description="";
	/**
	 * Room id from the "activity_id" extra, sent as activity_id with every HTTP request and as
	 * room_id in the socket URI.
	 */
	private String room_id="";
	private String activityUserId="";
	/**
	 * Chat messages owned by mChatAdapter; the t == 1 branch appends ChatContentMode items to it.
	 */
	private List datas;
	/**
	 * Viewer entries for the horizontal strip, shared with mAdapter. It is created in initView,
	 * before onPostCreate opens the socket that fills it.
	 */
	private List<ChatPersonMode> masterDatas;
	private Chat2Adapter mChatAdapter;
	private GalleryAdapter mAdapter;
	private WebSocketConnection mConnection;
	/**
	 * mTimer drives the 4 s socket ping and statusTimer the 15 s status poll. Both run on their
	 * own threads and only post work to mHandler.
	 */
	private Timer mTimer=null;
	private TimerTask pingTimerTask;
	private Timer statusTimer=null;
	private TimerTask timerTask;
	/**
	 * Received combo gifts use two tracks: track one is enterUserID with currentGiftId, and track
	 * two is enterUserID2 with currentGiftId2. mHandler writes these same initial strings back
	 * when a track's 3 s idle timeout clears it.
	 */
	private String enterUserID2="jack";
	private String currentGiftId2="Rose";
	private String enterUserID="Bok";
	private String currentGiftId="fuck";
	private String nickName="";
	/**
	 * Gift pages hold GIFT_COLUMNS × GIFT_ROW = 8 items, used by getPagerCount and
	 * GiftNewPageAdapter.
	 */
	private static final int GIFT_COLUMNS = 4;
	private static final int GIFT_ROW = 2;
	private SharePopupWindow shareWindow;
	private SsoHandler ssoHandler;
	/**
	 * 3000 ms serves as both the first video retry delay and the idle time after which a received
	 * combo gift view is taken down.
	 */
	private static final int REQ_DELAY_MILLS = 3000;
	/**
	 * Count labels of the received combo views for track one and track two; each is replaced
	 * whenever a new view of that track is built.
	 */
	private StrokedTextView giftText,giftTextSub;
	/**
	 * Follower count and following state from user_home. A successful follow or unfollow changes
	 * them locally; only the text "true" counts as following.
	 */
	private String followNumber = "";
	private String isFollowingFlag = "";
	private SendTextMessageToWeb sendTextMessageToWeb;
	private SendClickNumber sendClickNumber;
	/**
	 * Chat text handed to SendTextMessageToWeb, which reads it when the posted runnable runs.
	 */
	private String textChat = "";
	/**
	 * Count of the user's own combo: 1 after sendLianFaAPI succeeds and +1 per zhuanShow tap. It
	 * is sent as combo_count and shown as "x N".
	 */
	private int jiaNumber=1;
	/**
	 * Returned by the server when a combo starts, then sent with each later tap of that combo.
	 */
	private String combo_id="";
	private SendHeartPackageToWeb sendHeartPackageToWeb;
	/**
	 * Gift picked in a grid. All three send methods read its gift id, so a send needs a gift to be
	 * picked first.
	 */
	private GiftListMode selectedMode;
	private RelativeLayout ringSend;
	/**
	 * Seconds-style counter shown on zhuanShow; runnable lowers it by one every 100 ms, and taps
	 * and new combos set it back to 30.
	 */
	private int comboCountdown=30;
	private ImageView zhuan;
	private StrokedTextView jiabeiText;
	/**
	 * Container holding the user's own combo view, or null. It is used to take that view down when
	 * a new combo starts or when the countdown ends.
	 */
	private RelativeLayout resultLayout;

	/**
	 * Skipped once the activity is finishing; the dialog itself is built in initView.
	 */
	private void showLiveProgress(){
		if(!isFinishing()&&dialog!=null){
			dialog.show();
		}
	}

	/**
	 * Called from the player callbacks and from every HTTP response, whether or not the dialog is
	 * showing.
	 */
	private void hideLiveProgress(){
		if(dialog!=null){
			dialog.dismiss();			
			dialog.cancel();

		}
	}


	/**
	 * Tears down everything that could still call back into the activity: the socket, both timers
	 * and the popups. The last step drops every pending handler message and runnable, including
	 * delayed gift removals, reconnects, status polls and the combo countdown.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mConnection!=null&&mConnection.isConnected()){
			mConnection.disconnect();
		}
		closePing();
		closeStatusTimer();
		closeGiftWindow();
		if(popWindow!=null){
			popWindow.dismiss();
			popWindow=null;
		}
		if(tipsPopWindow!=null){
			tipsPopWindow.dismiss();
			tipsPopWindow=null;
		}
		if(shareWindow!=null){
			shareWindow.dismiss();
			shareWindow=null;
		}
		oneView=null;
		twoView=null;
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The socket opens only after onCreate has run initView, so masterDatas, datas and both
	 * adapters exist before the first message. The first connection passes 4000, which selects the
	 * URI with an explicit port.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		openLongJoinRequest(4000);
	}


	/**
	 * Connects to the room socket with the room id and the stored user id in the query. myPort
	 * 4000 selects the URI with a port; any other value, such as the 80 sent by the reconnect
	 * message, selects the URI without one. Each connect builds a new WebSocketConnection in
	 * mConnection, which the send runnables and onDestroy read.
	 */
	private void openLongJoinRequest(final int myPort){
		mConnection = new WebSocketConnection();
		String user_id=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
		String wsuri="";
		if(myPort==4000){
			wsuri="wss://api.livechat.example:4000/api/v1/chat?room_id="+room_id+"&user_id="+user_id+"&port="+myPort;
		}else{
			wsuri="wss://api.livechat.example/api/v1/chat?room_id="+room_id+"&user_id="+user_id;
		}
		try {
			mConnection.connect(wsuri, new WebSocketHandler() {
				@Override
				public void onOpen() {
					// A fixed greeting text is sent once the connection opens.
					mConnection.sendTextMessage("Hello, sam!");
				}

				// Each message is a JSON object with an integer type t: 5 replaces the viewer
				// list, 3 adds a joining viewer, 4 removes a leaving one, 1 is chat, 2 is likes
				// and 8 is a gift; other types are ignored. A JSONException, such as one from a
				// key the message lacks, ends handling of that message.
				@Override
				public void onTextMessage(String payload) {
					boolean empty=TextUtils.isEmpty(payload);
					try{
						if(!empty){
							JSONObject resultJson=new JSONObject(payload);
							int t=resultJson.getInt("t");
							// Type 5 is a full snapshot. It starts the 4 s ping, sets the watcher
							// count from av and rebuilds masterDatas from lv.
							if(t==5){
								// startPing closes any running ping timer first, so repeated
								// snapshots still leave exactly one timer.
								startPing();
								String watcher=resultJson.getString("av");
								if(!TextUtils.isEmpty(watcher)){
									water.setText(getString(R.string.live_watch_info,watcher));
								}
								String listString=resultJson.getString("lv");
								if(!TextUtils.isEmpty(listString)){
									Gson gson=new Gson();
									Type type=new TypeToken<List<ChatPersonMode>>(){}.getType();
									List<ChatPersonMode> datas=gson.fromJson(listString, type);
									if(datas==null){
										return;
									}
									// The old list is cleared only after the new one has parsed,
									// so a null parse returns early and leaves the strip as it
									// was.
									if(masterDatas!=null){
										masterDatas.clear();	
									}
									if(datas.size()>0){
										for(int i=0;i<datas.size();i++){
											ChatPersonMode mm=datas.get(i);
											if(mm!=null){
												String userId=mm.getU();
												if(!TextUtils.isEmpty(userId)){
													// Each viewer's avatar URL is derived from the user
													// id by MediaUtils.getMd5Url. Entries with an empty
													// id are not added.
													String result=MediaUtils.getMd5Url(userId);
													mm.setA(result);
													masterDatas.add(mm);
												}
											}
										}
									}
								}
								notifyData();
							}else if(t==3){
								String joinResult=resultJson.getString("p");
								String watcher=resultJson.getString("av");
								if(!TextUtils.isEmpty(watcher)){
									water.setText(getString(R.string.live_watch_info,watcher));
								}
								if(TextUtils.isEmpty(joinResult)){
									return;
								}
								ChatPersonMode mode=new ChatPersonMode();
								Gson gson=new Gson();
								mode=gson.fromJson(joinResult, ChatPersonMode.class);
								if(mode==null){
									return;
								}
								String userId=mode.getU();
								if(TextUtils.isEmpty(userId)){
									return;
								}
								if(masterDatas.size()>0){
									for(int i=0;i<masterDatas.size();i++){
										ChatPersonMode res=masterDatas.get(i);
										if(res!=null){
											String ss=res.getU();
											if(!TextUtils.isEmpty(ss)&&userId.equals(ss)){
												masterDatas.remove(res);
											}
										}

									}
								}
								String result=MediaUtils.getMd5Url(userId);
								mode.setA(result);
								masterDatas.add(mode);
								notifyData();
							}else if(t==4){
								String personJson=resultJson.getString("p");
								String watcher=resultJson.getString("av");
								if(!TextUtils.isEmpty(watcher)){
									water.setText(getString(R.string.live_watch_info,watcher));
								}
								if(TextUtils.isEmpty(personJson)){
									return;
								}

								JSONObject jj=new JSONObject(personJson);
								String userId=jj.getString("u");
								if(masterDatas.size()>0){
									for(int i=0;i<masterDatas.size();i++){
										ChatPersonMode res=masterDatas.get(i);
										if(res!=null){
											String sd=res.getU();
											if(!TextUtils.isEmpty(sd)&&!TextUtils.isEmpty(userId)&&userId.equals(sd)){
												masterDatas.remove(res);
											}
										}
									}}

								notifyData();
							}else if(t==1){
								// Type 1 is chat. The whole message is mapped onto ChatContentMode
								// and appended, and the adapter redraw shows it.
								if(!TextUtils.isEmpty(resultJson.toString())){
									ChatContentMode res=new ChatContentMode();
									Gson gson=new Gson();
									res=gson.fromJson(resultJson.toString(), ChatContentMode.class);
									if(res!=null){
										datas.add(res);
									}
									if(mChatAdapter!=null){
										mChatAdapter.notifyDataSetChanged();
									}
								} 
							}else if(t==2){
								// Type 2 carries likes from other viewers only. A message whose u
								// is this user is skipped, because tapping R.id.four already drew
								// a heart locally. p is parsed as a decimal count, and counts
								// above zero go to the handler as ANIM_ADD_LIKE_NUMBER.
								if(!TextUtils.isEmpty(resultJson.toString())){
									LiveLikeMode mode=new LiveLikeMode();
									Gson gson=new Gson();
									mode=gson.fromJson(resultJson.toString(), LiveLikeMode.class);
									if(mode==null){
										return;
									}
									String likeNumber=mode.getP();
									String u=mode.getU();
									String userId=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
									if(TextUtils.isEmpty(likeNumber)||TextUtils.isEmpty(u)||TextUtils.isEmpty(userId)||userId.equals(u)){
										return;
									}
									int number=Integer.parseInt(likeNumber);
									if(number>0){
										Message msg=Message.obtain();
										msg.arg1=number;
										msg.what=ANIM_ADD_LIKE_NUMBER;
										mHandler.sendMessage(msg);
									}
								}
							}else if(t==8){
								// Type 8 is a gift. Gifts sent by this user are skipped, since the
								// send flow animates them already. Inside p, c equal to "0" marks
								// a single gift; any other value is part of a combo with g as the
								// gift id, cc as the running count, n as the name and p as the
								// picture URL.
								String userId=resultJson.getString("u");//送礼物的人
								String userId2=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);//接收的人
								if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(userId2)||userId2.equals(userId)){
									return;
								}
								String giftResult=resultJson.getString("p");
								if(TextUtils.isEmpty(giftResult)){
									return;
								}
								ReceiverGiftMode giftMode=new ReceiverGiftMode();
								Gson gson=new Gson();
								giftMode=gson.fromJson(giftResult, ReceiverGiftMode.class);
								if(giftMode==null){
									return;
								}
								String sendP=giftMode.getC();
								if(TextUtils.isEmpty(sendP)){
									return;
								}
								// A single gift goes to the first free slot through
								// getGiftAddDanFaLayout and is not shown if both slots are busy.
								if("0".equals(sendP)){
									String userName=resultJson.getString("n");
									getGiftAddDanFaLayout(userId,userName,giftMode);

								}else{//连发的礼物为一组
									String giftId=giftMode.getG();
									// Track one already shows this sender. The same gift restarts
									// its 3 s idle timeout and updates the count, so a stream of
									// combo messages keeps the view up. A different gift takes
									// down track one's view and shows the new gift instead.
									if(userId.equals(enterUserID)){//进入连发礼物
										if(giftId.equals(currentGiftId)){//同一个人连发
											mHandler.removeMessages(ANIM_DELAYED_ADD_LIANFA);
											mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA, REQ_DELAY_MILLS);
											String number=giftMode.getCc();
											addBeiViewShow(giftText,number);
										}else{
											// getGiftLayout records which container track one
											// owns, so the matching stored view (oneView or
											// twoView) is the one animated out.
											if(getGiftLayout!=null){//有连发礼物页面显示
												if(mHandler.hasMessages(ANIM_DELAYED_ADD_LIANFA)){
													mHandler.removeMessages(ANIM_DELAYED_ADD_LIANFA);
												}
												if(getGiftLayout==gift_container){
													removeReceiverGiftLianFaLayout(gift_container,oneView);
												}else{
													removeReceiverGiftLianFaLayout(gift_container_two,twoView);
												}
												// The old view leaves its container only when its 1
												// s exit animation ends, so the child-count test in
												// receiverGiftAddView places the new view in
												// whichever slot is empty at this moment.
												getGiftLayout=null;
											}
											String userName=resultJson.getString("n");
											String name=giftMode.getN();
											String uu=giftMode.getP();
											receiverGiftAddView(userId,userName,name,uu);
											String number=giftMode.getCc();
											addBeiViewShow(giftText,number);
											currentGiftId=giftId;
											mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA, REQ_DELAY_MILLS);
										}

									}else if(userId.equals(enterUserID2)){
										if(giftId.equals(currentGiftId2)){//同一个人连发
											mHandler.removeMessages(ANIM_DELAYED_ADD_LIANFA2);
											mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA2, REQ_DELAY_MILLS);
											String number=giftMode.getCc();
											addBeiViewShow(giftTextSub,number);
										}else{
											if(getGiftLayout2!=null){//有连发礼物页面显示
												if(mHandler.hasMessages(ANIM_DELAYED_ADD_LIANFA2)){
													mHandler.removeMessages(ANIM_DELAYED_ADD_LIANFA2);
												}
												if(getGiftLayout2==gift_container){
													removeReceiverGiftLianFaLayout(gift_container,oneView);
												}else{
													removeReceiverGiftLianFaLayout(gift_container_two,twoView);
												}

												getGiftLayout2=null;
											}
											String userName=resultJson.getString("n");
											String name=giftMode.getN();
											String uu=giftMode.getP();
											receiverGiftAddViewSub(userId,userName,name,uu);
											String number=giftMode.getCc();
											addBeiViewShow(giftTextSub,number);
											currentGiftId2=giftId;
											mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA2, REQ_DELAY_MILLS);
										}
									}else{
										// A sender on neither track takes track one if it is free,
										// otherwise track two if that is free, and otherwise the
										// combo is not shown. The sender and gift id are recorded
										// so later messages of the same combo match the branches
										// above.
										if(getGiftLayout==null){
											String userName=resultJson.getString("n");
											String name=giftMode.getN();
											String uu=giftMode.getP();
											receiverGiftAddView(userId,userName,name,uu);
											String number=giftMode.getCc();
											addBeiViewShow(giftText,number);
											mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA, REQ_DELAY_MILLS);
											enterUserID=userId;
											currentGiftId=giftId;
										}else{
											if(getGiftLayout2==null){
												String userName=resultJson.getString("n");
												String name=giftMode.getN();
												String uu=giftMode.getP();
												receiverGiftAddViewSub(userId,userName,name,uu);
												String number=giftMode.getCc();
												addBeiViewShow(giftTextSub,number);
												mHandler.sendEmptyMessageDelayed(ANIM_DELAYED_ADD_LIANFA2, REQ_DELAY_MILLS);
												enterUserID2=userId;
												currentGiftId2=giftId;
											}

										}
									}

								}
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				public void onClose(int code, String reason) {
					if(code==4000){
						showMsg("您已经被踢出直播间");
						exitCurrentWindow();
					}else{
						if(!isFinishing()){
							mHandler.removeMessages(ANIM_OPEN_PORT_LINK);
							mHandler.sendEmptyMessage(ANIM_OPEN_PORT_LINK);
						}
					}
				}
			});
		} catch (WebSocketException e) {
		}
	}

	/**
	 * Shows a combo count as "x N" and pops the label. The text is parsed first, so "07" shows as
	 * "x 7". An empty count leaves the label unchanged.
	 */
	private void addBeiViewShow(TextView text,String number){
		if(!TextUtils.isEmpty(number)){
			int lianFaNumber=Integer.parseInt(number);
			if(text!=null){
				text.setText("x "+lianFaNumber);
				likeAnimatorShow(text);


			}
		}
	}

	/**
	 * Slot choice for a received single gift: the first container with no children gets the view.
	 * The view is also stored in oneView or twoView so the delayed removal animates the right one.
	 */
	private void getGiftAddDanFaLayout(String userId,String userName,ReceiverGiftMode giftMode){
		if(gift_container.getChildCount()<1){
			oneView=addReceiverGiftDanFaView(userName, userId,giftMode);
			gift_container.addView(oneView);
			startReceiverGiftDanFaAnima(gift_container);
		}else if(gift_container_two.getChildCount()<1){
			twoView=addReceiverGiftDanFaView(userName, userId,giftMode);
			gift_container_two.addView(twoView);
			startReceiverGiftDanFaAnima(gift_container_two);	
		}
	}

	/**
	 * Same slot choice for track two's combo view. getGiftLayout2 records the container it took
	 * and stays unchanged when neither slot is free.
	 */
	private void receiverGiftAddViewSub(String userId,String userName,String name,String uu){
		if(gift_container.getChildCount()<1){
			oneView=addReceiverGiftLianFaViewSub(userName,userId,name,uu);
			gift_container.addView(oneView);
			getGiftLayout2=gift_container;
			startReceiverGiftLianFaAnima(gift_container);
		}else if(gift_container_two.getChildCount()<1){
			twoView=addReceiverGiftLianFaViewSub(userName,userId,name,uu);
			gift_container_two.addView(twoView);
			getGiftLayout2=gift_container_two;
			startReceiverGiftLianFaAnima(gift_container_two);					
		}
	}

	/**
	 * Track one's version of the slot choice; getGiftLayout records the container it took.
	 */
	private void receiverGiftAddView(String userId,String userName,String name,String uu){
		if(gift_container.getChildCount()<1){
			oneView=addReceiverGiftLianFaView(userName,userId,name,uu);
			gift_container.addView(oneView);
			getGiftLayout=gift_container;
			startReceiverGiftLianFaAnima(gift_container);
		}else if(gift_container_two.getChildCount()<1){
			twoView=addReceiverGiftLianFaView(userName,userId,name,uu);
			gift_container_two.addView(twoView);
			getGiftLayout=gift_container_two;
			startReceiverGiftLianFaAnima(gift_container_two);					
		}
	}


	/**
	 * A count of one draws a single heart at once. Larger counts are spread out by a
	 * CountDownTimer that ticks every 300 ms over number × 300 ms, drawing one heart per tick; for
	 * example, 5 likes run for 1500 ms. The socket only posts counts above zero.
	 */
	private void showLikeShowSo(int number){
		if(number<=1){
			if(mFavorLayout!=null)
				mFavorLayout.addFavor();
		}else{
			long likesGap=300;
			CountDownTimer countDownTimer=new CountDownTimer(number*likesGap, likesGap) {



				@Override
				public void onTick(long millisUntilFinished) {
					if(mFavorLayout!=null)
						mFavorLayout.addFavor();
				}

				@Override
				public void onFinish() {

				}
			};
			countDownTimer.start();
		}
	}
	/**
	 * Redraws the viewer strip after masterDatas changes.
	 */
	private void notifyData(){
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the stream and room extras, builds the views and then the player. A live URL hides the
	 * controller's progress bar, turns off its fast-forward and adds live options.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while watching; onPause clears the flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player);
		startTime=System.currentTimeMillis();
		if(getIntent()!=null){
			mVideoPath=getIntent().getStringExtra("videoPath");
			description=getIntent().getStringExtra("description");
			room_id=getIntent().getStringExtra("activity_id");
			activityUserId=getIntent().getStringExtra("userId");
			nickName=getIntent().getStringExtra("nickName");
		}
		// finish() does not end this method, so the setup below still runs, and the live check
		// below is skipped for an empty path.
		if(TextUtils.isEmpty(mVideoPath)){
			showMsg("播放地址为空，请重新获取");
			finish();
		}
		initView();
		boolean disableProgressBar = false;//播放进度条
		boolean useFastForward = true;//点播快进
		if (!TextUtils.isEmpty(mVideoPath)) {
			// Util.isLiveStreaming decides live or on-demand from the URL alone.
			mIsLiveStream = Util.isLiveStreaming(mVideoPath);
		}
		if (mIsLiveStream) {
			disableProgressBar = true;
			useFastForward = false;
		}
		audio=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		MediaController mMediaController = new MediaController(this,useFastForward,disableProgressBar);
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mMediaController.setMediaPlayer(mVideoView);
		mVideoView.setMediaController(mMediaController);
		// The options are set here, before onResume gives the view its first path.
		AVOptions options = new AVOptions();
		options.setInteger("mediacodec", 0);
		if (mIsLiveStream) {
			options.setInteger("rtmp_buffer", 1000);
			options.setInteger("get-av-frame-timeout", 30 * 1000);
			options.setString("fflags","nobuffer");
			options.setInteger("live-streaming", 1);
		}
		mVideoView.setAVOptions(options);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnVideoSizeChangedListener(this);
		mVideoView.requestFocus();
		// The loading dialog stays up until onPrepared, a buffering-end info, or a status response
		// hides it.
		showLiveProgress();
		// Creates the runnables that taps and the ping timer post to mHandler; they must exist
		// before any of those can fire.
		initData();
	}

	/**
	 * Back runs the stop-watch exit instead of finishing at once. The volume keys adjust the music
	 * stream and show the system volume UI with a sound. Returning false for other keys leaves
	 * them to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitCurrentWindow();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			break;
		default:
			result=false;
			break;
		}
		return result;
	}

	/**
	 * Loads an avatar at the 32dp size with a size suffix appended to the URL, and shows the small
	 * header icon while loading and on error. Calls that pass a BezelImageView resolve to this
	 * overload, not the ImageView one below.
	 */
	private void showSmallImage(BezelImageView profile_pic,String url) {
		int size=(int) getResources().getDimension(R.dimen.galley_32dp);
		Glide.with(VideoPlayerActivity.this)
		.load(url+"@!tiny")
		.override(size, size)
		.placeholder(R.mipmap.small_header_icon)
		.error(R.mipmap.small_header_icon)
		.dontAnimate()
		.into(profile_pic);
	}

	/**
	 * Binds the overlay views and routes their taps to onClick. The strip and chat adapters are
	 * built around masterDatas and datas, which the socket callbacks fill later.
	 */
	private void initView(){
		// Layout changes of the content root reach onLayoutChange, which hides the input bar when
		// the keyboard closes.
		findViewById(R.id.content).addOnLayoutChangeListener(this);
		videoLayout=(AspectLayout) findViewById(R.id.videoLayout);
		TextView title=(TextView) findViewById(R.id.title);
		if(!TextUtils.isEmpty(description)){
			title.setText(description);
		}
		water=(TextView) findViewById(R.id.water);
		BezelImageView headerImage=(BezelImageView) findViewById(R.id.iv_image);
		if(!TextUtils.isEmpty(activityUserId)){
			String url=MediaUtils.getMd5Url(activityUserId);
			showSmallImage(headerImage,url);
		}
		mRecyclerView=(MyRecyclerView) findViewById(R.id.galleryList);
		LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		masterDatas=new ArrayList<ChatPersonMode>();
		mAdapter=new GalleryAdapter(this, masterDatas);
		mRecyclerView.setAdapter(mAdapter);
		// Both listeners are empty, so scrolling or tapping a viewer in the strip has no effect
		// here.
		mRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
			public void onChange(View view, int position) {
			}
		});
		mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(String userId) {
			}
		});
		findViewById(R.id.live_close).setOnClickListener(this);
		findViewById(R.id.three).setOnClickListener(this);

		jubao=(TextView) findViewById(R.id.jubao);
		jubao.setOnClickListener(this);
		topMaster=findViewById(R.id.topMaster);
		topMaster.setOnClickListener(this);
		one=(Button) findViewById(R.id.one);
		one.setVisibility(View.VISIBLE);
		one.setOnClickListener(this);
		five=(Button) findViewById(R.id.five);
		five.setVisibility(View.VISIBLE);
		five.setOnClickListener(this);
		findViewById(R.id.six).setVisibility(View.VISIBLE);
		findViewById(R.id.six).setOnClickListener(this);
		// R.id.two stays hidden for viewers; R.id.six, shown just above, opens the gift panel
		// instead.
		findViewById(R.id.two).setVisibility(View.GONE);
		findViewById(R.id.four).setOnClickListener(this);
		mFavorLayout=(FavorLayout) findViewById(R.id.favorLayout);
		input_edit=(LinearLayout) findViewById(R.id.input_edit);
		input_edit.setVisibility(View.GONE);
		findViewById(R.id.sendMsg).setOnClickListener(this);
		inputText=(EditText) findViewById(R.id.inputText);
		chatListView=(MyListView) findViewById(R.id.chatListView);
		// The chat list is a quarter of the screen height, for example 480 px on a 1920 px screen.
		int height=getScreenSize();
		ViewGroup.LayoutParams params=chatListView.getLayoutParams();
		params.width=ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height=height;
		chatListView.setLayoutParams(params);
		datas=new ArrayList<ChatContentMode>();
		mChatAdapter=new Chat2Adapter(this, datas);
		chatListView.setAdapter(mChatAdapter);
	
		//默认开启过滤  
		chatListView.setTextFilterEnabled(true);
		
		gift_container=(RelativeLayout) findViewById(R.id.gift_container);
		gift_container_two=(RelativeLayout) findViewById(R.id.gift_container_two);
		// Only builds the loading dialog; showLiveProgress shows it later.
		dialog=DialogTools.showVideoDialog(this);
	}

	/**
	 * A quarter of the display height, used for the chat list height and as the keyboard threshold
	 * in onLayoutChange.
	 */
	private int getScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels/4;
	}


	/**
	 * A third of the display height, the base of the one-screen gift panel's height.
	 */
	private int getGiftScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels/3;
	} 


	/**
	 * Full display height, used by the gift panels' tap-to-close rule.
	 */
	private int getPhoneScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Stops the player and finishes without the summary popup.
	 */
	private void closeStream(){
		if(mVideoView!=null){
			mVideoView.stopPlayback();
		}
		finish();
	}

	/**
	 * Tells the server this viewer stopped watching and then closes the activity. All three
	 * callbacks do the same, so the activity closes whether the request succeeds, fails or throws.
	 */
	private void stopStreamRequestSub(){
		GetRequest request=new GetRequest("v1/activity/stop_watch_stream", 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response, String statusMessage, int statusCode) throws JSONException {
				hideLiveProgress();
				closeStream();
			}

			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				hideLiveProgress();
				closeStream();
			}

			@Override
			public void onExceptionResponse(String message, int requestCode) {
				hideLiveProgress();
				closeStream();
			}
		});
		request.addParam("activity_id", room_id);
		request.enqueue(this);
	}

	/**
	 * End-of-stream path: stops playback, hides the keyboard, input bar and overlay, then shows
	 * the summary. The summary is skipped when the activity is finishing or
	 * MediaUtils.isFastDoubleClick reports a quick repeat.
	 */
	private void closeWindow(String renShu,String likes){
		if(mVideoView!=null){
			mVideoView.stopPlayback();
		}
		if(inputText!=null){
			hideSoftInput(inputText);
		}
		input_edit.setVisibility(View.GONE);
		hideView();
		if(!isFinishing()){
			if(!MediaUtils.isFastDoubleClick()){
				initPopupWindowImage(renShu, likes);	
			}
		}
	}

	/**
	 * endAllTime is taken before showBottomWindow, which reads it to format the watched time.
	 */
	private void initPopupWindowImage(String renShu,String likes){
		mVideoView.setBackgroundResource(R.color.color_2);
		endAllTime=System.currentTimeMillis();
		View view=showBottomWindow(renShu, likes);
		// popWindow is built once, and later calls show it again with its first content.
		if(popWindow==null){
			popWindow=PopupWindowUtils.showVideoPopupWindow(view);
		}
		popWindow.showAtLocation(topMaster,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,0);
	}


	/**
	 * Builds the summary view: host avatar, title, time from startTime to endAllTime, viewer count
	 * and likes, with empty counts shown as "0". finishBtn goes to onClick, which stops playback
	 * and finishes.
	 */
	private View showBottomWindow(String renShu,String likes){
		View view=getLayoutInflater().inflate(R.layout.bottom_dialog, null);
		BezelImageView user_avatar=(BezelImageView) view.findViewById(R.id.user_avatar);
		String headUrl=MediaUtils.getMd5Url(activityUserId );
		int size=(int) getResources().getDimension(R.dimen.retry_btn_width);
		showSmallHeaderImage(user_avatar, headUrl, size);
		TextView topTitle=(TextView) view.findViewById(R.id.topTitle);
		topTitle.setText(description);
		TextView timeZhibo=(TextView) view.findViewById(R.id.timeZhibo);
		String result=MediaUtils.getTimeResult(VideoPlayerActivity.this, startTime, endAllTime);
		timeZhibo.setText(getString(R.string.string_7,result));
		TextView renci=(TextView) view.findViewById(R.id.renci);
		if(!TextUtils.isEmpty(renShu)){
			renci.setText(renShu);
		}else{
			renci.setText("0");		
		}
		TextView dianzan=(TextView) view.findViewById(R.id.dianzan);
		if(!TextUtils.isEmpty(likes)){
			dianzan.setText(likes);
		}else{
			dianzan.setText("0");		
		}
		Button finishBtn=(Button) view.findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);
		return view;
	}

	/**
	 * Used when the status poll finds the stream gone. On success it reads total_viewer_count and
	 * likes from result, closes the gift panel and shows the summary. An empty result or a null
	 * parse leaves the screen as it is, with only the dialog hidden. Failures show the message and
	 * close at once.
	 */
	private void stopStreamRequest(){
		GetRequest request=new GetRequest("v1/activity/stop_watch_stream", 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response, String statusMessage, int statusCode) throws JSONException {
				hideLiveProgress();
				String jsonString=response.getString("result");
				if(!TextUtils.isEmpty(jsonString)){
					Gson gson=new Gson();
					StopWatchStreamMode mode=gson.fromJson(jsonString, StopWatchStreamMode.class);
					if(mode!=null){
						String renShu=mode.getTotal_viewer_count();
						String likes=mode.getLikes();
						closeGiftWindow();
						closeWindow(renShu,likes);
					}
				}
			}

			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				hideLiveProgress();
				showMsg(getResources().getString(R.string.error_status_response, message,status));
				closeStream();
			}

			@Override
			public void onExceptionResponse(String message, int requestCode) {
				hideLiveProgress();
				showMsg(message);
				closeStream();
			}
		});
		request.addParam("activity_id", room_id);
		request.enqueue(this);
	}

	/**
	 * Clearing the field makes the next gift tap build a new panel from fresh data.
	 */
	private void closeGiftWindow(){
		if(giftWindow!=null){
			giftWindow.dismiss();
			giftWindow=null;
		}
	}

	/**
	 * Fetches the host's home info, asking for one item from offset 0. Only followers and
	 * is_following are kept before the follow popup is shown, and failures only show a message.
	 */
	private void sendWhichWatchRequest(String userId){
		GetRequest request=new GetRequest("v1/user_home", 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response, String statusMessage, int statusCode) throws JSONException {
				String jsonString=response.getString("result");
				if(TextUtils.isEmpty(jsonString)){
					return;
				}
				JSONObject jsonObject=new JSONObject(jsonString);
				String infoString=jsonObject.getString("user_info");
				if(TextUtils.isEmpty(infoString)){
					return;
				}
				Gson gson=new Gson();
				HomePageUserInfo homePageUserInfo=gson.fromJson(infoString, HomePageUserInfo.class);
				if(homePageUserInfo==null){
					return;
				}
				followNumber=homePageUserInfo.getFollowers();
				isFollowingFlag=homePageUserInfo.getIs_following();
				showGuzhuWindow();	
			}

			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				showMsg(getResources().getString(R.string.error_status_response, message,status));
			}

			@Override
			public void onExceptionResponse(String message, int requestCode) {
				showMsg(message);
			}
		});
		request.addParam("user_id", userId);
		request.addParam("offset", "0");
		request.addParam("limit", "1");
		request.enqueue(this);
	}

	/**
	 * Same loader as the 32dp avatar version, but with a caller-chosen size and a different URL
	 * suffix.
	 */
	private void showSmallHeaderImage(BezelImageView user_avatar,String headUrl,int size){
		Glide.with(VideoPlayerActivity.this)
		.load(headUrl+"@!thumb")
		.override(size, size)
		.placeholder(R.mipmap.small_header_icon)
		.error(R.mipmap.small_header_icon)
		.dontAnimate()
		.into(user_avatar);
	}

	/**
	 * The popup is built once, while the name, count and button label are refreshed on every show.
	 * Only the text "true" in isFollowingFlag counts as following.
	 */
	private void showGuzhuWindow(){
		if(tipsPopWindow==null){
			View view=getLayoutInflater().inflate(R.layout.show_time_pounp, null);
			view.findViewById(R.id.btn).setOnClickListener(this);
			BezelImageView user_avatar=(BezelImageView) view.findViewById(R.id.user_avatar);
			String headUrl=MediaUtils.getMd5Url(activityUserId );
			int size=(int) getResources().getDimension(R.dimen.retry_btn_width);
			showSmallHeaderImage(user_avatar, headUrl, size);
			userText=(TextView) view.findViewById(R.id.userText);
			guzhuNumber=(TextView) view.findViewById(R.id.guzhuNumber);
			guanzhuBtn=(Button)view.findViewById(R.id.guanzhuBtn);
			guanzhuBtn.setOnClickListener(this);
			tipsPopWindow=PopupWindowUtils.showVideoTipsWindow(view);
		}	
		userText.setText(nickName);
		guzhuNumber.setText(MediaUtils.getTrueCounts(VideoPlayerActivity.this, followNumber, false));
		if("true".equals(isFollowingFlag)){
			guanzhuBtn.setText(getString(R.string.unfollow_user_text));
		}else{
			guanzhuBtn.setText(getString(R.string.follow_user_text));	
		}
		// The popup is offset down by the part of the display outside the visible frame; for
		// example, a 1920 px display with a 1860 px visible frame places it 60 px from the top.
		int height=MediaUtils.getDisplaySize(this).mHeight-MediaUtils.getVisibleFrameSize(VideoPlayerActivity.this).mHeight;
		tipsPopWindow.showAtLocation(topMaster, Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,height);
	}

	/**
	 * Only success is handled. It flips the flag and button label and adds one to the shown count
	 * locally instead of fetching it again, so "120" becomes "121". followNumber must hold a
	 * decimal integer for the parse.
	 */
	private void sendFollowRequest(){
		FollowRequest followRequest=new FollowRequest(VideoPlayerActivity.this, activityUserId);
		followRequest.enqueue(new FollowRequest.FollowListener() {
			@Override
			public void onFollowSuccess() {
				isFollowingFlag="true";
				showMsg(getString(R.string.follow_user_success));
				guanzhuBtn.setText(getString(R.string.unfollow_user_text));
				int result=Integer.parseInt(followNumber);
				result=result+1;
				followNumber=String.valueOf(result);
				guzhuNumber.setText(MediaUtils.getTrueCounts(VideoPlayerActivity.this, followNumber, false));
			}
		});
	}



	/**
	 * Mirror of sendFollowRequest: on success the flag becomes "false" and the local count drops
	 * by one.
	 */
	private void sendUnfollowRequest(){
		UnFollowRequest unFollowRequest=new UnFollowRequest(VideoPlayerActivity.this, activityUserId);
		unFollowRequest.enqueue(new UnFollowRequest.UnFollowListener() {
			@Override
			public void onUnFollowSuccess() {
				isFollowingFlag="false";
				showMsg(getString(R.string.unfollow_user_success));
				guanzhuBtn.setText(getString(R.string.follow_user_text));
				int result=Integer.parseInt(followNumber);
				result=result-1;
				followNumber=String.valueOf(result);
				guzhuNumber.setText(MediaUtils.getTrueCounts(VideoPlayerActivity.this, followNumber, false));
			}
		});
	}

	/**
	 * Gift image loader at 36dp with the gift placeholder. The URL is used as given, without a
	 * size suffix.
	 */
	private void showSmallImage(ImageView imageView,String avatarUrl) {
		int avatarSize = (int) getResources().getDimension(R.dimen.post_avatar_size_36dp);
		Glide.with(VideoPlayerActivity.this)
		.load(avatarUrl)
		.fitCenter()
		.centerCrop()
		.placeholder(R.mipmap.gift_b001)
		.error(R.mipmap.gift_b001)
		.dontAnimate()
		.override(avatarSize, avatarSize)
		.into(imageView);
	}

	/**
	 * Builds the user's own combo view with their avatar, nickname, the selected gift and a
	 * visible count label. The label is kept in jiabeiText so lianJiGiftAPI can update it.
	 * selectedMode must be set, since its name is read directly.
	 */
	private View showGiftSwingView(){
		View view=getLayoutInflater().inflate(R.layout.item_gift_message, null);
		BezelImageView header=(BezelImageView) view.findViewById(R.id.header);
		String userId=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
		if(!TextUtils.isEmpty(userId)){
			String url=MediaUtils.getMd5Url(userId);
			showSmallImage(header, url);
		}
		TextView username=(TextView) view.findViewById(R.id.username);
		String name=ShareedPreferenceUtils.getUserNickname(VideoPlayerActivity.this);
		username.setText(name);
		TextView giftName=(TextView) view.findViewById(R.id.giftName);
		giftName.setText("送了"+selectedMode.getName());
		jiabeiText=(StrokedTextView) view.findViewById(R.id.jiabeiText);		
		jiabeiText.setVisibility(View.VISIBLE);
		// The font is loaded from assets each time such a view is built.
		Typeface fontFace = Typeface.createFromAsset(VideoPlayerActivity.this.getAssets(), "font/HelveticaNeueMedium.ttf");  
		jiabeiText.setTypeface(fontFace);
		jiabeiText.setText("x "+jiaNumber);
		likeAnimatorShow(jiabeiText);
		ImageView giftImg=(ImageView) view.findViewById(R.id.giftImg);
		if(selectedMode!=null){
			showSmallImage(giftImg, selectedMode.getPic_url());
		}
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}



	/**
	 * Builds the user's own single-gift view; same layout as the combo view but with the count
	 * label hidden.
	 */
	private View showGiftView(){
		View view=getLayoutInflater().inflate(R.layout.item_gift_message, null);
		BezelImageView header=(BezelImageView) view.findViewById(R.id.header);
		String userId=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
		if(!TextUtils.isEmpty(userId)){
			String url=MediaUtils.getMd5Url(userId);
			showSmallImage(header, url);
		}
		TextView username=(TextView) view.findViewById(R.id.username);
		String name=ShareedPreferenceUtils.getUserNickname(VideoPlayerActivity.this);
		username.setText(name);
		TextView giftName=(TextView) view.findViewById(R.id.giftName);
		if(selectedMode!=null){
			giftName.setText("送了"+selectedMode.getName());
		}
		StrokedTextView jiabeiText=(StrokedTextView) view.findViewById(R.id.jiabeiText);		
		jiabeiText.setVisibility(View.GONE);
		ImageView giftImg=(ImageView) view.findViewById(R.id.giftImg);
		if(selectedMode!=null){
			showSmallImage(giftImg, selectedMode.getPic_url());
		}
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Balance-too-low prompt: the positive button opens TopupActivity and the negative one only
	 * closes the dialog.
	 */
	private void goPayFor(){
		AlertDialog.Builder builder=new AlertDialog.Builder(VideoPlayerActivity.this);
		builder.setTitle("余额不足");
		builder.setMessage("当前妙币不足，充值才可以继续送礼物");
		builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent=new Intent(VideoPlayerActivity.this,TopupActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * One handler for every button wired with setOnClickListener(this), including those inside the
	 * popups.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.finishBtn:
			closeWindowTo();
			break;
		case R.id.one:
			// Shows the input bar, focuses it and toggles the soft keyboard; sendMsg and
			// onLayoutChange hide it again.
			input_edit.setVisibility(View.VISIBLE);
			inputText.requestFocus();
			InputMethodManager inputManager=(InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);  
			break;
		case R.id.three:
			// isPressed records the current state, so each tap flips the overlay between hidden
			// and shown.
			if(!isPressed){
				hideView();
			}else {
				showView();
			}
			break;
		case R.id.gift_topup:
			Intent intent=new Intent(this,TopupActivity.class);
			startActivity(intent);
			break;
		case R.id.sendGiftBtn:
			// Sending needs a picked gift.
			if(selectedMode==null){
				showMsg("请选择您要送出的礼物");
				return;
			}
			// A combo flag of "0" sends one single gift and keeps the plain send button. Any other
			// value starts a combo, and an empty flag sends nothing.
			String voteFlag=selectedMode.getCombo();
			if(!TextUtils.isEmpty(voteFlag)){
				if("0".equals(voteFlag)){
					sendGiftBtn.setVisibility(View.VISIBLE);
					ringSend.setVisibility(View.GONE);
					sendGiftDanFa();
				}else{
					sendLianFaAPI();
				}
			}
			break;
		case R.id.zhuanShow:
			// Each tap stops the countdown, resets it to 30 and raises the combo count.
			// lianJiGiftAPI posts the runnable again once the server answers or the send fails.
			// removeCallbacks there and here keeps two copies of the runnable from ticking at once.
			mHandler.removeCallbacks(runnable);
			comboCountdown=30;
			jiaNumber=jiaNumber+1;
			lianJiGiftAPI();
			break;
		case R.id.five:
			// The share and gift taps are skipped while finishing or on a quick repeat, so a
			// double tap does not open two windows or requests.
			if(!isFinishing()){
				if(!MediaUtils.isFastDoubleClick()){
					showShareWindow();
				}
			}
			break;
		case R.id.six:
			if(!isFinishing()){
				if(!MediaUtils.isFastDoubleClick()){
					getGiftDataList();
				}
			}
			break;
		case R.id.four:
			// Draws the heart locally and sends one like over the socket. The incoming t == 2
			// branch skips this user's own likes, so each tap draws only this heart.
			mFavorLayout.addFavor();
			mHandler.post(sendClickNumber);
			UFTrack.Like(this, "stream");
			break;
		case R.id.sendMsg:
			// The text is copied into textChat before the runnable is posted, and the box is
			// cleared right after. The runnable later reads textChat, so clearing the box does not
			// lose the message.
			if(inputText!=null){	
				hideSoftInput(inputText);
			}
			input_edit.setVisibility(View.GONE);
			String inputResult=inputText.getText().toString().trim();
			if(!TextUtils.isEmpty(inputResult)){
				textChat=inputResult;
				mHandler.post(sendTextMessageToWeb);
			}
			inputText.setText("");
			UFTrack.StreamComment(this);
			break;
		case R.id.topMaster:
			if(!isFinishing()){
				if(!MediaUtils.isFastDoubleClick()){
					sendWhichWatchRequest(activityUserId);
				}
			}
			break;
		case R.id.live_close:
			exitCurrentWindow();
			break;
		case R.id.jubao:
			showJuBaoDialog();
			break;
		case R.id.btn:
			if(tipsPopWindow!=null){
				tipsPopWindow.dismiss();
			}
			break;
		// Follows or unfollows depending on the last known state; only the text "true" counts as
		// following.
		case R.id.guanzhuBtn:	
			if("true".equals(isFollowingFlag)){
				sendUnfollowRequest();
			}else{
				sendFollowRequest();
			}
			break;
		}
	}

	/**
	 * One tap of an ongoing combo: sends the gift with the combo_id from sendLianFaAPI and the
	 * running count, so the third tap sends combo_count 3. On a parsed success it updates the
	 * balance and the "x N" label. Success, failure and exception all restart the countdown
	 * runnable.
	 */
	private void lianJiGiftAPI(){
		FormEncodingBuilder builder=new FormEncodingBuilder().add("gift_id", selectedMode.getGift_id()).add("activity_id",room_id).add("combo_id",combo_id).add("combo_count",""+jiaNumber);
		PostRequest request=new PostRequest("v1/gift/send", builder, 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response,String statusMessage, int statusCode) throws JSONException {
				String result=response.getString("result");
				if(!TextUtils.isEmpty(result)){
					Gson gson=new Gson();
					SendGiftMode mode=gson.fromJson(result, SendGiftMode.class);
					if(mode!=null){
						if(gift_remain_sum!=null){
							String bb=mode.getBalance();
							if(!TextUtils.isEmpty(bb)){
								gift_remain_sum.setText(bb);
							}
						}
						if(jiabeiText!=null){
							jiabeiText.setText("x "+jiaNumber);
							likeAnimatorShow(jiabeiText);
						}
						mHandler.removeCallbacks(runnable);
						mHandler.post(runnable);
					}
				}
			}
			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				mHandler.removeCallbacks(runnable);
				mHandler.post(runnable);
				// Status 6502 opens the top-up prompt unless it is a quick repeat, and 6501 shows
				// a gift-not-found message; other failures show nothing.
				if(status==6502){
					if(!MediaUtils.isFastDoubleClick()){
						goPayFor();
					}			
				}else if(status==6501){
					showMsg("礼物不存在");
				}
			}
			@Override
			public void onExceptionResponse(String message, int requestCode) {
				mHandler.removeCallbacks(runnable);
				mHandler.post(runnable);
				showMsg("网络问题，礼物没有送出");
			}
		});
		request.enqueue(this);	
	}

	/**
	 * Starts a combo by sending combo_id "0" with count 1. On success the server's combo_id is
	 * kept for later taps and jiaNumber goes back to 1. The user's own combo view is then shown,
	 * which starts the countdown. combo_id is only replaced when the parse succeeds.
	 */
	private void sendLianFaAPI(){
		FormEncodingBuilder builder=new FormEncodingBuilder().add("gift_id", selectedMode.getGift_id()).add("activity_id", room_id).add("combo_id","0").add("combo_count","1");
		PostRequest request=new PostRequest("v1/gift/send", builder, 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response,String statusMessage, int statusCode) throws JSONException {
				String result=response.getString("result");

				if(!TextUtils.isEmpty(result)){
					Gson gson=new Gson();
					SendGiftMode mode=gson.fromJson(result, SendGiftMode.class);

					if(mode!=null){
						if(gift_remain_sum!=null){
							gift_remain_sum.setText(mode.getBalance());
						}
						combo_id=mode.getCombo_id();
					}
					jiaNumber=1;
					if(!MediaUtils.isFastDoubleClick()){
						showLianFaAnimatorLayout();
					}
				}
			}
			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				if(status==6502){
					if(!MediaUtils.isFastDoubleClick()){
						goPayFor();
					}			
				}else if(status==6501){
					showMsg("礼物不存在");
				}
			}
			@Override
			public void onExceptionResponse(String message, int requestCode) {
				showMsg("网络问题，礼物没有送出");
			}
		});
		request.enqueue(this);	
	}


	/**
	 * Sends one single gift with only the gift and room ids. On success it updates the balance and
	 * animates the user's own single view.
	 */
	private void sendGiftDanFa(){
		FormEncodingBuilder builder=new FormEncodingBuilder().add("gift_id", selectedMode.getGift_id()).add("activity_id", room_id);
		PostRequest request=new PostRequest("v1/gift/send", builder, 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response,String statusMessage, int statusCode) throws JSONException {
				String result=response.getString("result");
				if(!TextUtils.isEmpty(result)){
					Gson gson=new Gson();
					SendGiftMode mode=gson.fromJson(result, SendGiftMode.class);
					if(mode!=null){
						if(gift_remain_sum!=null){
							gift_remain_sum.setText(mode.getBalance());
						}
					}
					if(!MediaUtils.isFastDoubleClick()){
						showDanFaAnimatorLayout();
					}
				}
			}

			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				if(status==6502){
					if(!MediaUtils.isFastDoubleClick()){
						goPayFor();	
					}

				}else if(status==6501){
					showMsg("礼物不存在");
				}
			}


			@Override
			public void onExceptionResponse(String message, int requestCode) {
				showMsg("网络问题，礼物没有送出");
			}
		});
		request.enqueue(this);	
	}

	/**
	 * Pops a label by scaling both axes from 1.8 down to 0.5 and back to 1.0 over 250 ms.
	 */
	private void likeAnimatorShow(TextView targetView){
		PropertyValuesHolder p2=PropertyValuesHolder.ofFloat("scaleX", 1.8f,0.5f,1.0f);
		PropertyValuesHolder p3=PropertyValuesHolder.ofFloat("scaleY", 1.8f,0.5f,1.0f);
		ObjectAnimator.ofPropertyValuesHolder(targetView, p2,p3).setDuration(250).start();
	}

	/**
	 * Leaving always closes the stream, because stopStreamRequestSub closes on success, failure
	 * and exception alike.
	 */
	private void exitCurrentWindow(){
		if(inputText!=null){
			hideSoftInput(inputText);
		}
		input_edit.setVisibility(View.GONE);
		stopStreamRequestSub();

	}
	
	/**
	 * Panel used when the list has eight or fewer gifts: a single grid with the balance, a top-up
	 * link, the send button and the combo ring.
	 */
	private void showOneScreenGiftWindow(final List<GiftListMode>datas,String balance){
		// Only the first call builds the window. While giftWindow is kept, later calls just show
		// it again, and the new list and balance are not applied. closeGiftWindow clears it.
		if(giftWindow==null){
			View view=getLayoutInflater().inflate(R.layout.gift_section, null);
			final LinearLayout bossLayout=(LinearLayout) view.findViewById(R.id.giftLayout);
			int temp=(int) getResources().getDimension(R.dimen.textsize_10dp);
			// The panel height is a third of the screen minus 10dp, for example 640 − 30 = 610 px
			// on a 1920 px screen at 3× density.
			int height=getGiftScreenSize()-temp;
			ViewGroup.LayoutParams params=bossLayout.getLayoutParams();
			params.width=ViewGroup.LayoutParams.MATCH_PARENT;
			params.height=height;
			bossLayout.setLayoutParams(params);
			gift_remain_sum=(TextView) view.findViewById(R.id.gift_remain_sum);
			gift_remain_sum.setText(balance);
			view.findViewById(R.id.gift_topup).setOnClickListener(this);
			sendGiftBtn=(Button) view.findViewById(R.id.sendGiftBtn);
			sendGiftBtn.setOnClickListener(this);
			ringSend=(RelativeLayout) view.findViewById(R.id.ringSend);
			zhuan=(ImageView) view.findViewById(R.id.zhuan);
			zhuanShow=(Button) view.findViewById(R.id.zhuanShow);
			zhuanShow.setOnClickListener(this);
			GridView giftGridView=(GridView) view.findViewById(R.id.giftGridView);
			final GiftAdapter giftAdapter=new GiftAdapter(VideoPlayerActivity.this,datas);
			// Index -1 means nothing is highlighted until the user picks a gift.
			giftAdapter.setIndex(-1);
			giftGridView.setAdapter(giftAdapter);
			giftGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View itemView,
						int index, long id) {
					// Picking a gift also brings back the plain send button in case the combo ring
					// was showing.
					selectedMode=datas.get(index);
					giftAdapter.setIndex(index);
					giftAdapter.notifyDataSetChanged();
					sendGiftBtn.setVisibility(View.VISIBLE);
					ringSend.setVisibility(View.GONE);
				}
			});
			// A tap that ends above the panel closes it and brings back the chat list. The
			// threshold is screen height − panel height − bar_height: with the numbers above and a
			// 150 px bar, 1920 − 610 − 150 = 1160, so ACTION_UP at y ≤ 1160 dismisses. Returning
			// true consumes every touch on the panel root.
			view.setOnTouchListener(new View.OnTouchListener() {					
				@Override
				public boolean onTouch(View touchedView, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						int y = (int)  event.getRawY();
						int temp=(int) getResources().getDimension(R.dimen.textsize_10dp);
						int bottom=(int) getResources().getDimension(R.dimen.bar_height);
						int result=getPhoneScreenSize()-(getGiftScreenSize()-temp)-bottom;
						if(y<=result){
							giftWindow.dismiss();
							chatListView.setVisibility(View.VISIBLE);
						}
					}
					return true;
				}
			});
			giftWindow=PopupWindowUtils.showVideoPopupWindow(view);
		}
		giftWindow.showAtLocation(topMaster,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,0);
	}
	/**
	 * Number of pages of 8: 16 gifts give 2 pages, 17 give 3, and an empty list gives 0.
	 */
	private int getPagerCount(List<GiftListMode> giftDatas) {
		int count = giftDatas.size();
		return count % (GIFT_COLUMNS * GIFT_ROW) == 0 ? count / (GIFT_COLUMNS * GIFT_ROW) : count / (GIFT_COLUMNS * GIFT_ROW) + 1;
	}

	/**
	 * Paged panel for more than eight gifts. It hides the single grid and shows a pager with an
	 * indicator sized to the page count. Like the one-screen panel, it is built only while
	 * giftWindow is null.
	 */
	private void showGiftWindow(final List<GiftListMode>datas,String balance){
		if(giftWindow==null){
			View view=getLayoutInflater().inflate(R.layout.gift_section, null);
			final LinearLayout giftLayout=(LinearLayout) view.findViewById(R.id.giftLayout);
			view.findViewById(R.id.diText).setVisibility(View.GONE);
			gift_remain_sum=(TextView) view.findViewById(R.id.gift_remain_sum);
			gift_remain_sum.setText(balance);
			view.findViewById(R.id.gift_topup).setOnClickListener(this);
			sendGiftBtn=(Button) view.findViewById(R.id.sendGiftBtn);
			sendGiftBtn.setOnClickListener(this);
			ringSend=(RelativeLayout) view.findViewById(R.id.ringSend);
			zhuan=(ImageView) view.findViewById(R.id.zhuan);
			zhuanShow=(Button) view.findViewById(R.id.zhuanShow);
			zhuanShow.setOnClickListener(this);
			view.findViewById(R.id.giftLayout).setVisibility(View.GONE);
			final EmojiIndicatorView indicatorView=(EmojiIndicatorView) view.findViewById(R.id.face_indicator);
			indicatorView.setVisibility(View.VISIBLE);
			indicatorView.init(getPagerCount(datas));
			view.findViewById(R.id.gift_container_pager).setVisibility(View.VISIBLE);
			GiftViewPager viewPager=(GiftViewPager) view.findViewById(R.id.face_viewPager);			
			GiftNewPageAdapter adapter=new GiftNewPageAdapter(datas);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// The last selected page, so the indicator can animate from it to the new page.
				int oldPosition=0;
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}
				@Override
				public void onPageSelected(int position) {	
					indicatorView.playBy(oldPosition, position);
					oldPosition = position;
					// giftAdapter holds whichever page adapter instantiateItem created last or the
					// grid that was last tapped. Changing pages clears the highlight on that
					// adapter.
					if(giftAdapter!=null){
						giftAdapter.setIndex(-1);
						giftAdapter.notifyDataSetChanged();
					}

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

			// Same tap-to-close rule as the one-screen panel, with the threshold taken from the
			// measured height of giftLayout.
			view.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View touchedView, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						int y = (int)  event.getRawY();
						int temp=giftLayout.getHeight();
						int bottom=(int) getResources().getDimension(R.dimen.bar_height);
						int result=getPhoneScreenSize()-temp-bottom;
						if(y<=result){
							giftWindow.dismiss();
							chatListView.setVisibility(View.VISIBLE);
						}
					}
					return true;
				}
			});
			giftWindow=PopupWindowUtils.showVideoPopupWindow(view);		
		}
		giftWindow.showAtLocation(topMaster,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,0);
	}





	/**
	 * Forwards results to the share sign-in handler once showShareWindow has created it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Built once together with its sign-in handler and reused afterwards; onActivityResult passes
	 * results to that handler.
	 */
	private void showShareWindow(){
		if(shareWindow==null){
			AuthInfo authInfo = new AuthInfo(VideoPlayerActivity.this,"YOUR_WEIBO_APP_KEY" ,"http://devel.livechat.example/api/v1/oauth/weibo" , "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			ssoHandler = new SsoHandler(VideoPlayerActivity.this,authInfo);
			shareWindow=new SharePopupWindow(VideoPlayerActivity.this,room_id,activityUserId,nickName,ssoHandler);

		}
		shareWindow.showAtLocation(topMaster,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,0);
	}

	/**
	 * Confirmation list: the first entry sends a report on this stream and its host, and other
	 * entries do nothing.
	 */
	private void showJuBaoDialog(){
		ListDialog dialog=new ListDialog(this,getString(R.string.confirm_report_the_stream),getResources().getStringArray(R.array.confirm_or_not), new ListDialog.ListDialogListener() {
			@Override
			public void ListItemClick(int position) {
				if(position==0){
					ReportRequest reportRequest=new ReportRequest(VideoPlayerActivity.this,room_id,"stream",activityUserId);
					reportRequest.enqueue();
				}
			}
		});
		dialog.show();
	}


	/**
	 * Reached from the summary's finish button; the stop-watch request already ran before the
	 * summary appeared.
	 */
	private void closeWindowTo(){
		if(mVideoView!=null){
			mVideoView.stopPlayback();
		}
		finish();
	}
	/**
	 * Shows the overlay again and clears isPressed.
	 */
	private void showView(){
		isPressed=false;
		topMaster.setVisibility(View.VISIBLE);
		one.setVisibility(View.VISIBLE);
		five.setVisibility(View.VISIBLE);
		jubao.setVisibility(View.VISIBLE);
		mRecyclerView.setVisibility(View.VISIBLE);
		chatListView.setVisibility(View.VISIBLE);
	}
	/**
	 * Hides the overlay and sets isPressed, so the next R.id.three tap shows it again; closeWindow
	 * also calls this before the summary.
	 */
	private void hideView(){
		isPressed=true;
		topMaster.setVisibility(View.GONE);
		one.setVisibility(View.GONE);
		five.setVisibility(View.GONE);
		jubao.setVisibility(View.GONE);
		mRecyclerView.setVisibility(View.GONE);
		chatListView.setVisibility(View.GONE);
	}

	/**
	 * Message codes for mHandler; only their being distinct matters.
	 */
	private static final int ANIM_ADD_LIKE_NUMBER=1918;
	private static final int ANIM_OPEN_PORT_LINK=176;
	private static final int ANIM_DELAYED_REMOVE_GIFT_VIEW=177;
	private static final int ANIM_DELAYED_WATCH_STREAM_STATUS=134;
	private static final int ANIM_DELAYED_REMOVE_GIFT_WINDOW=117;
	private static final int ANIM_DELAYED_ADD_LIANFA=165;
	private static final int ANIM_DELAYED_ADD_LIANFA2=169;
	/**
	 * Main-looper handler. Work from the timer threads and all delayed steps land here, so view
	 * changes run on the UI thread. onDestroy removes all of its messages and callbacks.
	 */
	private final Handler mHandler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Track one's idle timeout: after 3 s with no matching combo message, its view is
			// animated out, the track is freed and its sender and gift fields go back to their
			// initial strings.
			case ANIM_DELAYED_ADD_LIANFA:
				if(getGiftLayout!=null){
					if(getGiftLayout==gift_container){
						removeReceiverGiftLianFaLayout(gift_container,oneView);
					}else{
						removeReceiverGiftLianFaLayout(gift_container_two,twoView);
					}
					getGiftLayout=null;
					enterUserID=	"Bok";
					currentGiftId="fuck";
				}
				break;
			case ANIM_DELAYED_ADD_LIANFA2:
				if(getGiftLayout2!=null){
					if(getGiftLayout2==gift_container){
						removeReceiverGiftLianFaLayout(gift_container,oneView);
					}else{
						removeReceiverGiftLianFaLayout(gift_container_two,twoView);
					}
					getGiftLayout2=null;
					enterUserID2="jack";
					currentGiftId2="Rose";
				}
				break;
			case ANIM_ADD_LIKE_NUMBER:
				int number=msg.arg1;
				showLikeShowSo(number);
				break;
			// The user's own single gift, posted 1.5 s after its entry; msg.obj is the container
			// it was shown in.
			case ANIM_DELAYED_REMOVE_GIFT_WINDOW:
				RelativeLayout  layout=(RelativeLayout) msg.obj;
				if(layout!=null){
					if(layout==gift_container){
						removeDanFaLayout(gift_container,oneView);
					}else{
						removeDanFaLayout(gift_container_two,twoView);
					}
				}
				break;
			// A received single gift, posted the same way by startReceiverGiftDanFaAnima.
			case ANIM_DELAYED_REMOVE_GIFT_VIEW:
				RelativeLayout layout2=(RelativeLayout) msg.obj;
				if(layout2!=null){
					if(layout2==gift_container){
						removeReceiverGiftDanFaLayout(gift_container,oneView);
					}else{
						removeReceiverGiftDanFaLayout(gift_container_two,twoView);
					}
				}
				break;
			// Reconnects with a value other than 4000, which picks the socket URI without a port.
			case ANIM_OPEN_PORT_LINK:
				openLongJoinRequest(80);
				break;
			// Poll posted by the status timer's thread.
			case ANIM_DELAYED_WATCH_STREAM_STATUS:
				sendLiveStatusRequest();
				break;
			}
		}
	};
	/**
	 * A finished or dropped stream shows the dialog and starts the 15 s status poll, which either
	 * restarts playback or ends in the summary.
	 */
	@Override
	public void onCompletion(IMediaPlayer iMediaPlayer) {
		mIsCompleted = true;
		showLiveProgress();
		startCheckStreamStatus();
	}

	/**
	 * Only what = -10000 is acted on, by its extra code: some codes hide the dialog, one closes
	 * the activity, and after completion one retries the path with a growing delay. Returning true
	 * marks every error as handled.
	 */
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		if (what == -10000) {
			if (extra == -2 || (!mIsCompleted && extra == -541478725)) {
				hideLiveProgress();
			}else if (mIsCompleted && extra == -541478725) {
				// The earlier retry is removed first, so only one is ever queued.
				mVideoView.removeCallbacks(mVideoReconnect);
				mVideoReconnect = new Runnable() {
					@Override
					public void run() {
						mVideoView.setVideoPath(mVideoPath);
					}
				};
				mVideoView.postDelayed(mVideoReconnect, mReqDelayMills);
				mReqDelayMills += 200;
			}else if(extra == -875574520){
				hideLiveProgress();
				closeStream();		
			}else if(extra == -5) {
				hideLiveProgress();
			} 
		}
		return true;
	}
	/**
	 * 701 and 702 are the player's buffering-start and buffering-end info codes; the dialog
	 * follows them. Returning true marks the info as handled.
	 */
	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		if (what == 701) {
			showLiveProgress();
		} else if (what == 702) {
			hideLiveProgress();
		}
		return true;
	}

	/**
	 * A successful prepare resets the retry delay, so the next failure again waits 3000 ms.
	 */
	@Override
	public void onPrepared(IMediaPlayer iMediaPlayer) {
		hideLiveProgress();		
		mReqDelayMills = REQ_DELAY_MILLS;
	}

	/**
	 * Polls the stream status every 15 s, starting at once. The TimerTask only posts to the
	 * handler. removeMessages keeps the polls from piling up when requests are slow. A poll
	 * started by an earlier completion is stopped first.
	 */
	private void startCheckStreamStatus(){
		closeStatusTimer();
		statusTimer=new Timer();
		timerTask=new TimerTask() {			
			@Override
			public void run() {
				mHandler.removeMessages(ANIM_DELAYED_WATCH_STREAM_STATUS);
				mHandler.sendEmptyMessage(ANIM_DELAYED_WATCH_STREAM_STATUS);
			}
		};
		statusTimer.schedule(timerTask, 0,15000);
	}

	/**
	 * Cancelling stops future posts, but a status message already queued on mHandler still runs
	 * once.
	 */
	private void closeStatusTimer(){
		if(statusTimer!=null){
			statusTimer.cancel();
			statusTimer=null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask=null;
		}
	}

	/**
	 * A new wake lock is created and acquired on each resume and released in onPause. The retry
	 * delay is reset, the status is polled once and the path is set, which starts loading.
	 */
	protected void onResume() {
		super.onResume();
		wakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DPA");
		wakeLock.acquire();			
		mReqDelayMills = REQ_DELAY_MILLS;
		sendLiveStatusRequest();
		mVideoView.setVideoPath(mVideoPath);
		// Only on-demand video seeks back to the position saved in onPause, once the path is set.
		if (mVideoView != null&&!mIsLiveStream) {
			if(mLastPosition != 0){
				mVideoView.seekTo(mLastPosition);
				mVideoView.start();
			}
		}
	}

	/**
	 * Creates the runnables posted by the ping timer and by the chat and like taps.
	 */
	private void initData(){
		sendHeartPackageToWeb=new SendHeartPackageToWeb();
		sendTextMessageToWeb=new SendTextMessageToWeb();
		sendClickNumber=new SendClickNumber();
	}

	/**
	 * Posts an empty text frame every 4 s starting at once; the old timer is closed first, so each
	 * type 5 snapshot leaves exactly one ping.
	 */
	private void startPing(){
		closePing();
		mTimer=new Timer();
		pingTimerTask=new TimerTask() {			
			@Override
			public void run() {
				mHandler.post(sendHeartPackageToWeb);
			}
		};
		mTimer.schedule(pingTimerTask, 0,4000);
	}

	private void closePing(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		if(pingTimerTask!=null){
			pingTimerTask.cancel();
			pingTimerTask=null;
		}
	}

	/**
	 * Heartbeat: sends an empty text frame, only while connected.
	 */
	private final class SendHeartPackageToWeb implements Runnable{
		@Override
		public void run() {
			if(mConnection!=null&&mConnection.isConnected()){
				mConnection.sendTextMessage("");
			}
		}
	}

	/**
	 * Saves the position before pausing, for onResume and playCheck. The tracked watch time runs
	 * from onCreate rather than from the last resume, and the keep-screen-on flag is cleared.
	 */
	protected void onPause() {
		if(mVideoView!=null){
			mLastPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
		super.onPause();
		if(wakeLock!=null){
			wakeLock.release();
		}
		long endTime=System.currentTimeMillis();
		int time=(int) (endTime-startTime);
		UFTrack.WatchStream(this, MediaUtils.getTimeResult(VideoPlayerActivity.this, startTime, endTime), time);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Loads the gifts and the balance, with an empty balance shown as "0". An empty or null list
	 * shows nothing. Otherwise the chat list is hidden and a list of more than 8 gifts gets the
	 * paged panel, smaller lists the single grid.
	 */
	private void getGiftDataList(){
		GetRequest request=new GetRequest("v1/gift/list", 0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response,String statusMessage, int statusCode) throws JSONException {
				String result=response.getString("result");
				if(!TextUtils.isEmpty(result)){
					JSONObject resultJson=new JSONObject(result);
					String balance=resultJson.getString("balance");
					if(TextUtils.isEmpty(balance)){
						balance="0";
					}
					String listString=resultJson.getString("list");
					if(TextUtils.isEmpty(listString)){
						return;
					}
					Gson gson=new Gson();
					Type type=new TypeToken<List<GiftListMode>>(){}.getType();
					List<GiftListMode>datas=gson.fromJson(listString, type);
					if(datas==null){
						return;
					}
					if(datas.size()>8){
						chatListView.setVisibility(View.GONE);
						showGiftWindow(datas,balance);	
					}else{
						chatListView.setVisibility(View.GONE);
						showOneScreenGiftWindow(datas,balance);
					}
				}
			}
			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				showMsg("status = "+status+"message = "+message);
			}
			@Override
			public void onExceptionResponse(String message, int requestCode) {
				showMsg("message = "+message);
			}
		});
		request.enqueue(this);
	}

	/**
	 * Any response hides the dialog. A non-empty playback_url replaces mVideoPath. Status
	 * "not_exists" stops polling and ends in the summary through stopStreamRequest, and any other
	 * non-empty status goes to playCheck.
	 */
	private void sendLiveStatusRequest(){
		GetRequest request=new GetRequest("v1/activity/stream_status",0, new ResponseListener() {

			@Override
			public void onSuccessResponse(JSONObject response, String statusMessage, int statusCode) throws JSONException {
				hideLiveProgress();
				String resultJson=response.getString("result");
				if(TextUtils.isEmpty(resultJson)){
					return;
				}

				Gson gson=new Gson();
				LiveStatusMode liveStatusMode=gson.fromJson(resultJson, LiveStatusMode.class);
				if(liveStatusMode==null){
					return;
				}
				String liveUrl=liveStatusMode.getPlayback_url();
				if(!TextUtils.isEmpty(liveUrl)){
					mVideoPath=liveUrl;	
				}	
				String ss =liveStatusMode.getStatus();
				if(TextUtils.isEmpty(ss)){
					return;
				}
				if("not_exists".equals(ss)){
					closeStatusTimer();
					stopStreamRequest();
					return;
				}
				playCheck();
			}

			@Override
			public void onFailResponse(String message, int status, int requestCode) {
				hideLiveProgress();
			}

			@Override
			public void onExceptionResponse(String message, int requestCode) {
				hideLiveProgress();
			}
		});
		request.addParam("activity_id", room_id);
		request.enqueue(this);
	}

	/**
	 * Once the player reports playing, polling stops. Otherwise the path is set again to restart
	 * loading, and the next poll checks again. On-demand video that has not completed goes back
	 * to the position saved in onPause, as in onResume.
	 */
	private void playCheck(){
		if(mVideoView.isPlaying()){
			hideLiveProgress();
			closeStatusTimer();
		}else{
			showLiveProgress();	
			if (!TextUtils.isEmpty(mVideoPath)) {
				mVideoView.setVideoPath(mVideoPath);
				if(!mIsLiveStream&&!mIsCompleted&&mLastPosition != 0){
					mVideoView.seekTo(mLastPosition);
				}
			}
		}
	}
	/**
	 * Locks landscape for wide video and portrait otherwise, then scales the video to cover the
	 * screen. The side that fits is matched exactly and the other overflows right or down from the
	 * top-left corner. For example, a 640×480 video on a 1080×1920 screen has ratio 0.75 < 1.78,
	 * so the scale is 1920/480 = 4, giving 2560×1920.
	 */
	@Override
	public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width,int height, int sarNum, int sarDen) {
		Pair<Integer, Integer> mScreenSize;
		if (width > height) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mScreenSize = Util.getResolution(this);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mScreenSize = Util.getResolution(this);
		}
		int mobileWidth=mScreenSize.first;
		int mobileHeight=mScreenSize.second;
		int videoWidth=width;
		int videoHeight=height;
		float mobileRatio=(float)mobileHeight/mobileWidth;
		float videoRatio=(float)videoHeight/videoWidth;
		int videoLeft=0,videoTop=0,videoRight=0,videoBottom=0;
		if(mobileRatio>videoRatio){
			float HR=(float)mobileHeight/videoHeight;
			float newVW=videoWidth*HR;  
			videoWidth=(int)newVW;
			videoHeight=mobileHeight;
			videoLeft=0;
			videoTop=0;
			videoRight=videoWidth;
			videoBottom=videoHeight;
		}else if(mobileRatio<videoRatio){
			// A taller video, such as 480×1280 on 1080×1920 (2.67 > 1.78), scales by 1080/480 =
			// 2.25 to 1080×2880.
			float WR=(float)mobileWidth/videoWidth;
			float newVH=videoHeight*WR;  
			videoHeight=(int)newVH;
			videoWidth=mobileWidth;
			videoLeft=0;
			videoTop=0;
			videoRight=videoWidth;
			videoBottom=videoHeight;
		}else{
			// Equal ratios map the video exactly onto the screen.
			videoHeight=mobileHeight;
			videoWidth=mobileWidth;
			videoLeft=0;
			videoTop=0;
			videoRight=videoWidth;
			videoBottom=videoHeight;
		}
		mVideoView.layout(videoLeft, videoTop, videoRight, videoBottom);
		ViewGroup.LayoutParams params=videoLayout.getLayoutParams();
		params.width=mobileWidth;
		params.height=mobileHeight;
		videoLayout.setLayoutParams(params);
	}

	/**
	 * Detects the keyboard from bottom-edge changes larger than a quarter of the screen, for
	 * example 480 px on 1920. Zero bottoms come from the first layout and are skipped.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,int oldBottom) {
		int keyHeight=getScreenSize();
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
			// soft keyboard shown
		} else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
			// A bottom edge that grew past the threshold means the keyboard closed, so the input
			// bar hides with it.
			input_edit.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends a chat frame of type "1" with the text in p, the user id in u and the nickname in n.
	 * Nothing is sent while disconnected or when the id, nickname or textChat is empty.
	 */
	private final class SendTextMessageToWeb implements Runnable{
		@Override
		public void run() {
			if(mConnection!=null&&mConnection.isConnected()){			
				String user_id=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
				String nickName=ShareedPreferenceUtils.getUserNickname(VideoPlayerActivity.this);
				if(TextUtils.isEmpty(user_id)||TextUtils.isEmpty(nickName)||TextUtils.isEmpty(textChat)){
					return;
				}	
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("p", textChat);
					jsonObject.put("u", user_id);
					jsonObject.put("t", "1");
					jsonObject.put("n", nickName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String result=jsonObject.toString();
				mConnection.sendTextMessage(result);
			}
		}	
	}

	/**
	 * Sends one like frame: type "2", this user and a count of "1", the fields the t == 2 branch
	 * reads from incoming likes.
	 */
	private final class SendClickNumber implements Runnable{
		@Override
		public void run() {
			if(mConnection!=null&&mConnection.isConnected()){			
				String user_id=ShareedPreferenceUtils.getUserId(VideoPlayerActivity.this);
				if(TextUtils.isEmpty(user_id)){
					return;
				}
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("t", "2");
					jsonObject.put("u", user_id);
					jsonObject.put("p", "1");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String result=jsonObject.toString();
				mConnection.sendTextMessage(result);
			}
		}	
	}

	/**
	 * The user's own single gift slides in from the left by its own width while fading in over 600
	 * ms. When the animation ends, it posts ANIM_DELAYED_REMOVE_GIFT_WINDOW with the container 1.5
	 * s later.
	 */
	private void startDanFaAnima(final RelativeLayout resultLayout){
		int distance=resultLayout.getWidth();
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f,1.0f);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(resultLayout, "translationX", -distance,0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(600);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				Message msg=mHandler.obtainMessage();
				msg.obj=resultLayout;
				msg.what=ANIM_DELAYED_REMOVE_GIFT_WINDOW;
				mHandler.sendMessageDelayed(msg, 1500);

			};
		});
		set.start();
	}


	/**
	 * The first empty container gets the user's own single view; when both are busy it is not
	 * shown.
	 */
	private void showDanFaAnimatorLayout(){
		if(gift_container.getChildCount()<1){
			oneView=showGiftView();
			gift_container.addView(oneView);
			startDanFaAnima(gift_container);	
		}else if(gift_container_two.getChildCount()<1){
			twoView=showGiftView();
			gift_container_two.addView(twoView);
			startDanFaAnima(gift_container_two);
		}
	}

	/**
	 * Moves the view up by its own height while fading it out over 1 s; the dimension is used only
	 * when no view is given. Emptying the container at the end is what frees the slot for the
	 * child-count tests.
	 */
	private void removeDanFaLayout(final RelativeLayout resultLayout,View targetView){
		int up=-(int)getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);	
		AnimatorSet set=new AnimatorSet();
		if(targetView!=null){
			up=-targetView.getHeight();
		}
		ObjectAnimator animator1=ObjectAnimator.ofFloat(targetView, "translationY",0f,up);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(targetView, "alpha",1.0f,0.0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(1000);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				resultLayout.removeAllViews();

			};
		});
		set.start();
	}
	
	/**
	 * Takes down any previous own combo view first, then places the new one in an empty slot and
	 * records it in resultLayout. The old view keeps its slot during its 1 s exit, so the new one
	 * goes to whichever slot is empty, and with no empty slot nothing is shown and the countdown
	 * does not start.
	 */
	private void showLianFaAnimatorLayout(){
		if(resultLayout!=null){
			if(resultLayout==gift_container){
				removeLianFaLayout(gift_container, oneView);
			}else{
				removeLianFaLayout(gift_container_two, twoView);
			}
			resultLayout=null;
		}
		if(gift_container.getChildCount()<1){
			oneView=showGiftSwingView();
			gift_container.addView(oneView);
			resultLayout=gift_container;
			startLianFaAnima(gift_container);
		}else if(gift_container_two.getChildCount()<1){
			twoView=showGiftSwingView();
			gift_container_two.addView(twoView);
			resultLayout=gift_container_two;
			startLianFaAnima(gift_container_two);
		}
	}

	/**
	 * Besides the slide-in, swaps the send button for the spinning combo ring and starts the
	 * countdown from 30.
	 */
	private void startLianFaAnima(RelativeLayout resultLayout){
		int distance=resultLayout.getWidth();
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f,1.0f);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(resultLayout, "translationX", -distance,0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(600);
		set.start();
		sendGiftBtn.setVisibility(View.GONE);
		ringSend.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.ring_rotate); 
		zhuan.startAnimation(anim); 
		comboCountdown=30;
		mHandler.post(runnable);
	}
	
	/**
	 * Same exit animation as removeDanFaLayout; the container empties when it ends.
	 */
	private void removeLianFaLayout(final RelativeLayout resultLayout,View targetView){
		int up=-(int)getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
		AnimatorSet set=new AnimatorSet();
		if(targetView!=null){
			up=-targetView.getHeight();
		}
		ObjectAnimator animator1=ObjectAnimator.ofFloat(targetView, "translationY",0f,up);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(targetView, "alpha",1.0f,0.0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(1000);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				resultLayout.removeAllViews();
			};
		});
		set.start();

	}


	/**
	 * Received single-gift view with the sender's avatar and name, the gift name and picture, and
	 * no count label.
	 */
	private View addReceiverGiftDanFaView(String userName,String userId,ReceiverGiftMode mode){
		View view=getLayoutInflater().inflate(R.layout.item_gift_message, null);
		BezelImageView header=(BezelImageView) view.findViewById(R.id.header);
		if(!TextUtils.isEmpty(userId)){
			String url=MediaUtils.getMd5Url(userId);
			showSmallImage(header, url);
		}
		TextView username=(TextView) view.findViewById(R.id.username);
		username.setText(userName);
		TextView giftName=(TextView) view.findViewById(R.id.giftName);
		if(mode!=null){
			giftName.setText("送了"+mode.getN());
		}
		StrokedTextView jiabeiText=(StrokedTextView) view.findViewById(R.id.jiabeiText);		
		jiabeiText.setVisibility(View.GONE);
		ImageView receivergiftImg=(ImageView) view.findViewById(R.id.giftImg);
		if(mode!=null){
			showSmallImage(receivergiftImg, mode.getP());
		}
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}
	
	/**
	 * Entry for a received single gift; 1.5 s after it ends, ANIM_DELAYED_REMOVE_GIFT_VIEW takes
	 * it down.
	 */
	private void startReceiverGiftDanFaAnima(final RelativeLayout resultLayout){
		int distance=resultLayout.getWidth();
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f,1.0f);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(resultLayout, "translationX", -distance,0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(600);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				Message msg=mHandler.obtainMessage();
				msg.what=ANIM_DELAYED_REMOVE_GIFT_VIEW;
				msg.obj=resultLayout;
				mHandler.sendMessageDelayed(msg, 1500);
			};
		});
		set.start();
	}

	/**
	 * Track one's received combo view. Its count label is kept in giftText so addBeiViewShow can
	 * update it.
	 */
	private View addReceiverGiftLianFaView(String userName,String userId,String name,String uu){
		View view=getLayoutInflater().inflate(R.layout.item_gift_message, null);
		BezelImageView header=(BezelImageView) view.findViewById(R.id.header);
		if(!TextUtils.isEmpty(userId)){
			String url=MediaUtils.getMd5Url(userId);
			showSmallImage(header, url);
		}
		TextView username=(TextView) view.findViewById(R.id.username);
		username.setText(userName);
		TextView giftName=(TextView) view.findViewById(R.id.giftName);
		giftName.setText("送了"+name);
		giftText=(StrokedTextView) view.findViewById(R.id.jiabeiText);		
		giftText.setVisibility(View.VISIBLE);
		Typeface fontFace = Typeface.createFromAsset(VideoPlayerActivity.this.getAssets(), "font/HelveticaNeueMedium.ttf");  
		giftText.setTypeface(fontFace);
		ImageView receivergiftImg=(ImageView) view.findViewById(R.id.giftImg);
		showSmallImage(receivergiftImg, uu);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Track two's received combo view, with its count label kept in giftTextSub.
	 */
	private View addReceiverGiftLianFaViewSub(String userName,String userId,String name,String uu){
		View view=getLayoutInflater().inflate(R.layout.item_gift_message, null);
		BezelImageView header=(BezelImageView) view.findViewById(R.id.header);
		if(!TextUtils.isEmpty(userId)){
			String url=MediaUtils.getMd5Url(userId);
			showSmallImage(header, url);
		}
		TextView username=(TextView) view.findViewById(R.id.username);
		username.setText(userName);
		TextView giftName=(TextView) view.findViewById(R.id.giftName);
		giftName.setText("送了"+name);
		giftTextSub=(StrokedTextView) view.findViewById(R.id.jiabeiText);		
		giftTextSub.setVisibility(View.VISIBLE);
		Typeface fontFace = Typeface.createFromAsset(VideoPlayerActivity.this.getAssets(), "font/HelveticaNeueMedium.ttf");  
		giftTextSub.setTypeface(fontFace);
		ImageView receivergiftImg2=(ImageView) view.findViewById(R.id.giftImg);
		showSmallImage(receivergiftImg2, uu);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}





	/**
	 * No end listener: received combo views come down through the 3 s idle messages instead.
	 */
	private void startReceiverGiftLianFaAnima(RelativeLayout resultLayout){
		int distance=resultLayout.getWidth();
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(resultLayout, "alpha", 0.0f,1.0f);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(resultLayout, "translationX", -distance,0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(600);
		set.start();
	}

	/**
	 * Exit for a received combo view: moves it up and fades it over 1 s, then empties the
	 * container.
	 */
	private void removeReceiverGiftLianFaLayout(final RelativeLayout resultLayout,View targetView){
		int up=-(int)getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
		if(targetView!=null){
			up=-targetView.getHeight();
		}
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(targetView, "translationY",0f,up);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(targetView, "alpha",1.0f,0.0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(1000);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				resultLayout.removeAllViews();
			};
		});
		set.start();
	}
	/**
	 * Exit for a received single view, with the same animation.
	 */
	private void removeReceiverGiftDanFaLayout(final RelativeLayout resultLayout,View targetView){
		int up=-(int)getResources().getDimension(R.dimen.live_share_icon_margin_horizontal);
		if(targetView!=null){
			up=-targetView.getHeight();
		}
		AnimatorSet set=new AnimatorSet();
		ObjectAnimator animator1=ObjectAnimator.ofFloat(targetView, "translationY",0f,up);
		ObjectAnimator animator2=ObjectAnimator.ofFloat(targetView, "alpha",1.0f,0.0f);
		set.playTogether(animator1,animator2);
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.setDuration(1000);
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				resultLayout.removeAllViews();

			};
		});
		set.start();
	}
	/**
	 * Pager over the gift list in pages of 8; each page gets its own grid and adapter over a
	 * copied slice of the list.
	 */
	private final class GiftNewPageAdapter extends PagerAdapter{
		private List<GiftListMode>giftDatas;
		public GiftNewPageAdapter(List<GiftListMode> giftDatas) {
			this.giftDatas=giftDatas;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getCount() {
			return getPagerCount(giftDatas);
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.gift_section_pages, null);
			GridView  gridview = (GridView) layout.findViewById(R.id.gift_grid_view);
			final List<GiftListMode>subList = new ArrayList<GiftListMode>();
			// Page p covers indexes 8p up to min(8p + 8, size), so with 17 gifts page 2 holds only
			// index 16.
			subList.addAll(giftDatas.subList(position * (GIFT_COLUMNS * GIFT_ROW), (position + 1) * (GIFT_COLUMNS * GIFT_ROW) > giftDatas.size() ? giftDatas.size() : (position + 1) * (GIFT_COLUMNS * GIFT_ROW)));
			// The shared giftAdapter field is overwritten each time a page is built.
			giftAdapter=new GiftAdapter(VideoPlayerActivity.this,subList);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
					// The grid index is relative to the page, so it is looked up in this page's
					// slice.
					selectedMode=subList.get(index);
					if(adapterView!=null){
						giftAdapter=(GiftAdapter) adapterView.getAdapter();
						if(giftAdapter!=null){
							giftAdapter.setIndex(index);
							giftAdapter.notifyDataSetChanged();
						}
					}
					sendGiftBtn.setVisibility(View.VISIBLE);
					ringSend.setVisibility(View.GONE);
				}
			});
			gridview.setAdapter(giftAdapter);
			container.addView(layout);
			return layout;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned.
			container.removeView((View) object);
		}
	}

	/**
	 * Combo countdown. Each tick lowers comboCountdown and reposts after 100 ms, and single digits
	 * get a leading zero (9 shows as "09"). On reaching 1, which is the 29th tick, about 2.8 s
	 * after the start, the ring gives way to the send button and the user's own combo view is
	 * removed.
	 */
	private final Runnable runnable=new  Runnable() {
		public void run() {
			// The plain number is written first and replaced with a zero-padded one below 10.
			comboCountdown--;
			zhuanShow.setText(""+comboCountdown);

			if(comboCountdown<10){
				zhuanShow.setText("0"+comboCountdown);	
				if(comboCountdown == 1){
					ringSend.setVisibility(View.GONE);
					sendGiftBtn.setVisibility(View.VISIBLE);
					// Removing callbacks drops any copy queued by lianJiGiftAPI, and the count is
					// reset for the next combo.
					mHandler.removeCallbacks(runnable);
					comboCountdown=30;
					if(resultLayout!=null){
						if(resultLayout==gift_container){
							removeLianFaLayout(gift_container, oneView);
						}else{
							removeLianFaLayout(gift_container_two, twoView);
						}
						resultLayout=null;
					}
					return;
				}
			}else{
				zhuanShow.setText(""+comboCountdown);	
			}
			// Reposting keeps one tick every 100 ms until the count reaches 1 or a tap removes the
			// runnable.
			mHandler.postDelayed(this, 100);
		};
	};
}
