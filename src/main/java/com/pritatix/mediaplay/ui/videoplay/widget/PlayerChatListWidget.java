/*
 * Chat list for the player. The datas list is shared with Chat2Adapter and changed in place, and
 * each change is followed by notifyDataSetChanged. getLastChat loads earlier messages from the
 * server and then, on success, failure or exception alike, appends a warning entry, so that entry
 * always comes after any history. addChatItemMode and setListDatas apply incoming messages only
 * while playStartFlag is true. A separate TextView shows join notices.
 */
package com.pritatix.mediaplay.ui.videoplay.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.adapter.Chat2Adapter;
import com.pritatix.mediaplay.mode.ChatContentMode;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.widget.MyListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器聊天列表
 */
public class PlayerChatListWidget extends RelativeLayout {

	private Chat2Adapter mChatAdapter;
	/**
	 * datas is created once in init and never reassigned, which keeps the adapter bound to the
	 * same list.
	 */
	private List<ChatContentMode> datas, datasNotify;
	private MyListView myListView;
	private TextView tvNotify;

	/**
	 * 播放状态运行状态
	 */
	private boolean playStartFlag = true;

	public PlayerChatListWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlayerChatListWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayerChatListWidget(Context context) {
		super(context);
		init();
	}
	

	private void init() {
		LayoutInflater.from(getContext()).inflate(
				R.layout.widget_player_chat_list_view, this);
		// 聊天列表
		myListView = (MyListView) findViewById(R.id.my_lv);
		// 提示列表
		tvNotify = (TextView) findViewById(R.id.tv_notify);
		
		 // The list has to exist before the adapter, because the adapter is built around this
		 // list.
		 datas = new ArrayList<>();
		 mChatAdapter = new Chat2Adapter(getContext(),
		 datas);
		 myListView.setAdapter(mChatAdapter);
		 myListView.setTextFilterEnabled(true);
	}

	/**
	 * 从服务器 上次最后聊天记录
	 */
	public void getLastChat(String room_id) {
		// Request code 0 identifies this request in the listener callbacks.
		GetRequest fr = new GetRequest("v1/chat/last", 0,
				new ResponseListener() {
					@Override
					public void onSuccessResponse(JSONObject json,
							String requestUrl, int requestCode)
							throws JSONException {
						// A missing result or list key throws a JSONException out of this method
						// before addStreamWarning is reached.
						String result = json.getString("result");
						if (!TextUtils.isEmpty(result)) {
							// result holds another JSON text, so it is parsed a second time to
							// reach list.
							JSONObject rr = new JSONObject(result);
							String list = rr.getString("list");
							if (!TextUtils.isEmpty(list)) {
								Gson gson = new Gson();
								Type type = new TypeToken<List<ChatContentMode>>() {
								}.getType();
								List<ChatContentMode> aa = gson
										.fromJson(list, type);
								// History is appended without clearing the list first. The notify
								// inside addStreamWarning then refreshes both the history and the
								// warning together.
								if (aa != null && aa.size() > 0)
									datas.addAll(aa);
							}
						}

						addStreamWarning();
					}

					@Override
					public void onFailResponse(String message, int code,
							int requestCode) {
						addStreamWarning();
					}

					@Override
					public void onExceptionResponse(String exception,
							int requestCode) {
						addStreamWarning();
					}
				});
		fr.addParam("room_id", room_id);
		fr.enqueue(getContext());
	}

	private void addStreamWarning() {
		// 添加警告头
		ChatContentMode ccm = new ChatContentMode();
		// An otherwise empty entry with C set to 1 serves as the warning header row.
		ccm.setC(1);
		datas.add(ccm);
		mChatAdapter.notifyDataSetChanged();
	}

	/**
	 * 接受聊天数据
	 */
	public void addChatItemMode(ChatContentMode ccm) {
		// While the flag is false, incoming messages are dropped, not queued.
		if (playStartFlag) {
			datas.add(ccm);
			mChatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 重置聊天数据
	 */
	public void resetChatList() {
		// Unlike the add paths, this ignores playStartFlag.
		datas.clear();
		mChatAdapter.notifyDataSetChanged();
	}

	/**
	 * 设置聊天列表可见性
	 */
	public void setChatListVisib(int type) {
		myListView.setVisibility(type);
		tvNotify.setVisibility(type);
	}

	/**
	 * 获取聊天列表是否隐藏
	 */
	public boolean getChatListVisibType() {
		// Only GONE counts as hidden. An INVISIBLE list returns false.
		return myListView.getVisibility() == View.GONE ? true : false;
	}

	/**
	 * 传递数据并更新数据
	 */
	public void setListDatas(List<ChatContentMode> dataList) {
		// dataList must not be null, because addAll would throw. The contents are replaced in
		// place so the adapter keeps the same list.
		if (datas != null && mChatAdapter != null && playStartFlag) {
			datas.clear();
			datas.addAll(dataList);
			mChatAdapter.notifyDataSetChanged();
		}
	}

	public List<ChatContentMode> getDataList() {
		return datas;
	}

	/**
	 * 设置播放运行状态
	 */
	public void setPlayStartFlag(boolean playStartFlag) {
		this.playStartFlag = playStartFlag;
	}

	/**
	 * 添加提示数据
	 */
	public void addNotifyData(ChatContentMode info) {
		// For a name "abc" the notice reads "abc  加入了直播", with two spaces between the name and the
		// text.
		StringBuffer sb = new StringBuffer();
		sb.append(info.getN());
		sb.append("  ");
		sb.append("加入了直播");
		tvNotify.setText(sb.toString());
	}
	
	public void setNotifyTextValue(String tt){
		tvNotify.setText(tt);
	}
	
	public String getNotifyTextValue(){
		// The value is trimmed, so leading and trailing spaces do not come back.
		return tvNotify.getText().toString().trim();
	}
}
