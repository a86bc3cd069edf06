/*
 * Top bar of the live room. It shows the host avatar and title, the viewer count, a horizontal
 * list of viewer avatars and a ticket counter, and it handles the report, close and host-avatar
 * clicks. At init it registers with ReceiverUtils and from then on only acts on event type 1
 * messages whose roomId equals the room set through setRoom_id. Join, leave and full-list messages
 * edit masterDatas, the same list the GalleryAdapter renders, and then notify the adapter.
 * showTitleBar stores the WatchStreamMode that the profile card and report request later read, and
 * onDestory undoes the registration.
 */
package com.pritatix.mediaplay.ui.videoplay.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.adapter.GalleryAdapter;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.api.utils.ReceiverUtils;
import com.pritatix.mediaplay.mode.ChatPersonMode;
import com.pritatix.mediaplay.mode.WatchStreamMode;
import com.pritatix.mediaplay.network.request.ReportRequest;
import com.pritatix.mediaplay.popupwindow.ProfileCardWindow;
import com.pritatix.mediaplay.ui.pushflow.widget.MiaoTicketWidget;
import com.pritatix.mediaplay.ui.videoplay.service.WSDataPush;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.ListDialog;
import com.pritatix.mediaplay.widget.MyRecyclerView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 飞行播放器头像位置 头部信息位置
 */
public class FlyPlayerTopBar extends RelativeLayout implements
		View.OnClickListener, ReceiverUtils.MessageReceiver {
	private Logger logger = new Logger(this.getClass().getSimpleName());

	private View titleView;
	private BezelImageView biv;
	private TextView tvTitle, tvWater, tvReport;
	private MyRecyclerView myRecyclerView;
	private MiaoTicketWidget miaoTicketWidget;
	private GalleryAdapter mAdapter;
	private List<ChatPersonMode> masterDatas;
	private ProfileCardWindow profileCardWindow;

	/**
	 * Set by showTitleBar. Its user id is the host id used for the profile card and the report.
	 */
	private WatchStreamMode mode;
	// 聊天室房间号
	private String room_id;
	/**
	 * When false, list edits are skipped and setTopBarVisib leaves the report button and the
	 * viewer list alone.
	 */
	private boolean isRunningStart = true;

	public FlyPlayerTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FlyPlayerTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlyPlayerTopBar(Context context) {
		super(context);
		init();
	}

	@Override
	public void onMessage(int eventType, Bundle msg) {
		// A null room_id never equals the incoming string, so room messages are ignored until
		// setRoom_id has been called.
		if (eventType == 1 && msg != null) {
			String roomIdDes = msg.getString("roomId", "");
			if (!roomIdDes.equals(room_id))
				return;
		} else {
			return;
		}
		int typeValue = msg.getInt("typeValue", 0);
		switch (typeValue) {
		case WSDataPush.WS_USER_JOIN_ROOM_TYPE:
			// 用户加入群组
			ChatPersonMode mode = (ChatPersonMode) msg
					.getSerializable("mode");
			// When lookNum is absent the count shows "0".
			showWaterNum(msg.getString("lookNum", "0"));
			String userId = mode.getU();

			// Any existing entry for this user is removed before the entry is added again, so a
			// rejoin does not leave the old entry behind. The avatar URL is rebuilt from the id.
			if (!TextUtils.isEmpty(userId)) {
				// 删除list 中 存在的用户
				for (int i = 0; i < getMasterList().size(); i++) {
					ChatPersonMode mm = getMasterList().get(i);
					if (mm != null && !TextUtils.isEmpty(mm.getU())) {
						if (userId.equals(mm.getU())) {
							// 从list 中删除这个元素
							getMasterList().remove(mm);
						}
					}
				}
				// The avatar URL comes from the user id through getMd5Url and is stored with setA,
				// the same way addItemAllMaster does it.
				String media_url = MediaUtils.getMd5Url(userId);
				mode.setA(media_url);
				addItemMaster(mode);
			}
			break;
		case WSDataPush.WS_USER_LEAVE_ROOM_TYPE:
			// 用户退出群组
			showWaterNum(msg.getString("lookNum", "0"));
			// Leave messages carry only a userId string, not a serialized ChatPersonMode, so
			// entries are matched on getU.
			String userId2 = msg.getString("userId", "");
			// 删除list 中 存在的用户
			for (int i = 0; i < getMasterList().size(); i++) {
				ChatPersonMode mm = getMasterList().get(i);
				if (mm != null && !TextUtils.isEmpty(mm.getU())) {
					if (userId2.equals(mm.getU())) {
						removeItem(mm);
					}
				}
			}
			break;
		case WSDataPush.WS_LOOK_USER_DATA_TYPE:
			// 所有成员
			String lookNum = msg.getString("lookNum", "0");
			showWaterNum(lookNum);
			String array = msg.getString("data", "");
			// json array string to ChatPersonMode list
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic List<ChatPersonMode> type, which
			// Gson needs to build typed elements.
			Type type = new TypeToken<List<ChatPersonMode>>() {
			}.getType();
			List<ChatPersonMode> mmm = gson
					.fromJson(array, type);

			// A null or empty parse result leaves the current viewer list unchanged, because
			// addItemAllMaster ignores it.
			addItemAllMaster(mmm);
			break;
		case WSDataPush.WS_MIAO_TICKET_TYPE:
			// When count is absent the ticket widget shows "0".
			miaoTicketWidget.updateContentTv(msg.getString("count", "0"));
			break;
		default:
			break;
		}
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.fly_player_top_bar_view, this);
		// Registration happens as soon as the view is built. It stays in place until onDestory
		// calls removeReceiver.
		ReceiverUtils.addReceiver(this);
		titleView = findViewById(R.id.topMaster);
		// 用户头像
		biv = (BezelImageView) findViewById(R.id.iv_image);
		// 直播间标题
		tvTitle = (TextView) findViewById(R.id.title);
		tvWater = (TextView) findViewById(R.id.water);
		// 举报
		tvReport = (TextView) findViewById(R.id.jubao);
		// 观众列表
		myRecyclerView = (MyRecyclerView) findViewById(R.id.galleryList);
		miaoTicketWidget = (MiaoTicketWidget) findViewById(R.id.miao_ticket_tv);
		tvReport.setOnClickListener(this);
		titleView.setOnClickListener(this);
		findViewById(R.id.live_close).setOnClickListener(this);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getContext());
		// The horizontal orientation makes the viewer avatars scroll sideways in one row.
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		myRecyclerView.setLayoutManager(linearLayoutManager);
		masterDatas = new ArrayList<>();
		mAdapter = new GalleryAdapter(getContext(), masterDatas);
		myRecyclerView.setAdapter(mAdapter);
		myRecyclerView
				.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {

					@Override
					public void onChange(View view, int position) {

					}
				});
		mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
			@Override
			public void onItemClick(String userId) {
				// The cast assumes the view was inflated with an Activity context.
				// isFastDoubleClick drops repeated taps so the card is not opened twice.
				if (!((Activity) getContext()).isFinishing()) {
					if (!MediaUtils.isFastDoubleClick())
						showProfileCard(userId);
				}
			}
		});
	}

	/**
	 * 显示头像和标题
	 */
	public void showTitleBar(WatchStreamMode mode) {
		this.mode = mode;
		if (!TextUtils.isEmpty(mode.getUser_id())) {
			String userUrl = MediaUtils.getMd5Url(mode.getUser_id());
			// The avatar request is scaled to the pixel size of the galley_32dp dimension, with
			// the small header icon used as placeholder and as error image.
			int s = (int) getResources().getDimension(
					R.dimen.galley_32dp);
			Glide.with(getContext()).load(userUrl + "@!tiny").override(s, s)
					.placeholder(R.mipmap.small_header_icon)
					.error(R.mipmap.small_header_icon).dontAnimate()
					.into(biv);
		}
		// 直播间标题
		if (!TextUtils.isEmpty(mode.getDescription()))
			tvTitle.setText(mode.getDescription());
	}

	/**
	 * 更新直播观看人数
	 */
	public void showWaterNum(String paramString) {
		tvWater.setText(getResources().getString(
				R.string.live_watch_info, paramString));
	}

	/**
	 * 设置顶部栏可见性
	 */
	public void setTopBarVisib(int type) {
		// The title area always follows type. The report button and viewer list follow it only
		// while isRunningStart is true.
		titleView.setVisibility(type);
		if (isRunningStart) {
			tvReport.setVisibility(type);
			myRecyclerView.setVisibility(type);
		}
	}

	/**
	 * 获取观众list
	 */
	public List<ChatPersonMode> getMasterList() {
		return masterDatas;
	}

	/**
	 * 添加观众
	 */
	public void addItemMaster(ChatPersonMode mpm) {
		if (isRunningStart) {
			masterDatas.add(mpm);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 添加所有观众
	 */
	public void addItemAllMaster(List<ChatPersonMode> mpmList) {
		if (isRunningStart) {
			// A null or empty input keeps the old list. Otherwise the list is replaced, and
			// entries that are null or have an empty user id are dropped.
			if (mpmList != null && mpmList.size() != 0) {
				masterDatas.clear();
				for (int i = 0; i < mpmList.size(); i++) {
					ChatPersonMode mm = mpmList.get(i);
					if (mm != null) {
						String nn = mm.getU();
						if (!TextUtils.isEmpty(nn)) {
							String media_url = MediaUtils.getMd5Url(nn);
							mm.setA(media_url);
							masterDatas.add(mm);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 根据位置删除
	 */
	public void removeItem(int position) {
		if (isRunningStart)
			if (masterDatas.size() > position) {
				masterDatas.remove(position);
				mAdapter.notifyDataSetChanged();
			}
	}

	/**
	 * 根据对象删除
	 */
	public void removeItem(Object mm) {
		if (isRunningStart) {
			if (mm != null) {
				// List.remove(Object) removes only the first element equal to mm, so the match
				// depends on ChatPersonMode's equals.
				masterDatas.remove(mm);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 设置房间号
	 */
	public void setRoom_id(String room_id) {
		this.room_id = room_id;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topMaster:
			// Tapping the host area opens the profile card for the host id, but only after
			// showTitleBar has supplied mode.
			if (!((Activity) getContext()).isFinishing() && mode != null) {
				if (!MediaUtils.isFastDoubleClick()) {
					showProfileCard(mode.getUser_id());
				}
			}
			break;
		case R.id.live_close:
			Bundle bundle = new Bundle();
			// Close does not finish anything itself. It sends event 1 with typeValue 100 through
			// ReceiverUtils for a receiver to handle the exit.
			bundle.putInt("typeValue", 100);
			// 退出直播间
			ReceiverUtils.sendReceiver(1, bundle);
			break;

		case R.id.jubao:
			showJuBaoDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 举报对话框
	 */
	private void showJuBaoDialog() {
		ListDialog dialog = new ListDialog(getContext(), getResources()
				.getString(R.string.confirm_report_the_stream),
				getResources()
						.getStringArray(R.array.confirm_or_not),
				new ListDialog.ListDialogListener() {
					@Override
					public void ListItemClick(int which) {
						// Only choice 0 (confirm) sends a report, carrying the activity id, the
						// type "stream" and the host id. Any other choice just closes the dialog.
						switch (which) {
						case 0:
							ReportRequest fr = new ReportRequest(
									getContext(),
									mode.getActivity_id(), "stream",
									mode.getUser_id());
							fr.enqueue();
							break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * 显示头像卡片
	 */
	private void showProfileCard(String author) {
		// The window is built once, using the room id and host id current at that moment, and is
		// reused for every later card until onDestory drops it.
		if (profileCardWindow == null) {
			profileCardWindow = new ProfileCardWindow(getContext(),
					room_id, mode.getUser_id());
		}
		profileCardWindow.showData(author);
		// The vertical offset is the height from getDisplaySize minus the height from getVisibleFrameSize.
		int pheight = MediaUtils.getDisplaySize((Activity) getContext()).mHeight
				- MediaUtils.getVisibleFrameSize((Activity) getContext()).mHeight;
		// Example: with a display height of 1920 and a visible frame height of 1845, the card
		// appears 75 px below the top, centred horizontally under the title view.
		profileCardWindow.showAtLocation(titleView,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, pheight);
	}

	/**
	 * 重置顶部数据
	 */
	public void resetTopBar() {
		// Only the viewer list is cleared. The title, avatar and counts keep their last values.
		if (isRunningStart) {
			masterDatas.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 界面销毁
	 */
	public void onDestory() {
		ReceiverUtils.removeReceiver(this);
		if (profileCardWindow != null) {
			profileCardWindow.dismiss();
			// Clearing the field means a later showProfileCard would build a new window.
			profileCardWindow = null;
		}
	}
}
