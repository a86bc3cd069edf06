/*
 * Bottom popup for typing a chat message while a video plays. The constructor finds the input
 * field, emoji icon, send button and a chat list in the inflated layout. It wires both the
 * keyboard send action and the send button to the same sending routine, then brings up the
 * keyboard at once. Sending trims the text and, when it is non-empty and a user id and nickname
 * are stored, packs it into a small JSON object for WebSocketServiceApi. Whether or not anything
 * was sent, the field is then cleared, a comment event is tracked and the popup closes.
 */
package com.pritatix.mediaplay.ui.videoplay.popup;

import android.app.Activity;
import android.app.Service;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.ui.videoplay.service.WebSocketServiceApi;
import com.pritatix.mediaplay.ui.videoplay.widget.PlayerChatListWidget;
import com.pritatix.mediaplay.ui.widget.popup.BasePopup;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class PWPlayerChatInput extends BasePopup {

    /**
     * 调试类
     */
    private Logger logger = new Logger(getClass().getSimpleName());

    private EditText edtInput;
    private ImageView ivEmoji;
    private Button btnSend;

    private PlayerChatListWidget playerChatListWidget;

    public PWPlayerChatInput(Activity context) {
        // The popup spans the full width and takes the height of its content.
        super(context, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        edtInput = (EditText) getView().findViewById(R.id.inputText);

        ivEmoji = (ImageView) getView().findViewById(R.id.smileMode);
        btnSend = (Button) getView().findViewById(R.id.sendMsg);

        playerChatListWidget = (PlayerChatListWidget) getView().findViewById(R.id.chatListView);

        edtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action triggers sending; returning false leaves the event to the
                // default editor handling.
                if (EditorInfo.IME_ACTION_SEND == actionId) {
                    setEdtInputMsg();
                }
                return false;
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEdtInputMsg();
            }
        });

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                logger.test_i("onKey",String.valueOf(event.getAction()));
                // The key action is not checked, so the back key's down and up events both reach
                // dismissPopup; false lets the key pass on.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dismissPopup();
                }

                return false;
            }
        });


        // Opens the keyboard as soon as the popup is built.
        showChatEdit();
    }

    @Override
    public void setPopupAttrs(PopupWindow popupWindow) {

    }

    @Override
    public View setContextInflate(LayoutInflater inflater) {
        // Null parent: the layout is inflated unattached.
        return inflater.inflate(R.layout.player_chat_edit_view, null);
    }


    public PlayerChatListWidget getChatListView() {
        return playerChatListWidget;
    }



    public void showChatEdit() {

        // Focus comes first so the keyboard types into this field.
        edtInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) edtInput.getContext().getSystemService(Service
                .INPUT_METHOD_SERVICE);
        // A toggle: if the keyboard is already up, this call hides it instead of showing it.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /*******************
     * 与InputEdt相关主要方法  开始
     ********************/

    public void hideSoftInput() {
        // Lets callers close the keyboard for the input field without sending anything.
        hideSoftInput(edtInput);
    }

    private void setEdtInputMsg() {
        if (edtInput != null) {
            hideSoftInput(edtInput);
        }
        // Trimming means text made only of spaces counts as empty and is not sent.
        String inputResult = edtInput.getText().toString().trim();


        if (!TextUtils.isEmpty(inputResult)) {

            String user_id = ShareedPreferenceUtils.getUserId(getContext());
            String nickName = ShareedPreferenceUtils.getUserNickname(getContext());
            // Nothing is sent without both a stored user id and nickname; the popup still closes
            // below.
            if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(nickName)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("p", inputResult);//内容
                    json.put("u", user_id);//UserID
                    // Keys are p for the text, u for the user id, t for the fixed string "1" and n
                    // for the nickname.
                    json.put("t", String.valueOf(1));
                    json.put("n", nickName);
                    WebSocketServiceApi.startSendTextMsg(getContext(), String.valueOf(json.toString()));

                } catch (JSONException e) {
                    // A JSON failure is only logged, and the clearing and closing below still
                    // happen.
                    logger.w(e);
                }
            }
        }
        edtInput.setText("");
        // Tracked on every send attempt, including empty or unsent ones.
        UFTrack.StreamComment(getContext());
        dismissPopup();
    }

    private void showSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    private void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        // Uses the view's window token to pick which window's keyboard to hide.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }


}
