/*
 * Lets the user edit their own profile: nickname, email, phone, gender and age. onCreate builds
 * the form and sends a GET to v1/my_profile; the answer fills the fields. The tick button posts
 * every field to the same path; on success the nickname is stored locally, a GroupEvent is posted
 * and the screen closes. Both requests report to the same ResponseListener methods, which tell
 * them apart by the request codes GET_PROFILE and SET_PROFILE. Progress is shown before each
 * request and hidden in every callback.
 */
package com.pritatix.mediaplay;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.pritatix.mediaplay.event.GroupEvent;
import com.pritatix.mediaplay.mode.UserProfile;
import com.pritatix.mediaplay.network.GetRequest;
import com.pritatix.mediaplay.network.PostRequest;
import com.pritatix.mediaplay.network.ResponseListener;
import com.pritatix.mediaplay.utils.LengthFilter;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.utils.UFTrack;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingActivity extends BasicActivity implements ResponseListener {
    /**
     * Request codes passed with each request and handed back to the callbacks, which choose their
     * branch by them.
     */
    private static final int GET_PROFILE=1;
    private static final int SET_PROFILE=2;
    /**
     * Length limit that LengthFilter applies to the nickname field.
     */
    private static final int TEXT_MAX_LENGTH=32;
    private  Spinner gender;
    private  Spinner age;
    private  EditText nickName;
    private  EditText eMail;
    private  EditText phone;
    private LinearLayout phoneBoss;
    /**
     * The last profile parsed from either answer; null until the GET succeeds, and showUserMessage
     * does nothing while it is null.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();
        // The profile is requested once, at creation; the form stays empty until the answer
        // arrives.
        GetRequest request=new GetRequest("v1/my_profile",GET_PROFILE,this);
        showProgress();
        request.enqueue(this);
    }

    private void initView(){
        TextView title= (TextView) findViewById(R.id.bar_title);
        title.setText(R.string.settings_profile);
        ImageView feedBack= (ImageView) findViewById(R.id.feed_back);
        feedBack.setVisibility(View.VISIBLE);
        feedBack.setOnClickListener(this);
        ImageView tick= (ImageView) findViewById(R.id.tick);
        tick.setVisibility(View.VISIBLE);
        tick.setOnClickListener(this);
        // Both spinners are filled from string arrays, so a position stands for an array entry;
        // showUserMessage and saveUserMessage map positions to values.
        String[] profile_setting_gender = getResources().getStringArray(R.array.profile_setting_gender);
        gender= (Spinner) findViewById(R.id.gender_setting);
        ArrayAdapter<String> adapter_gender = new ArrayAdapter<>(this,
                R.layout.spinner_item, profile_setting_gender);
        adapter_gender
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gender.setAdapter(adapter_gender);
        String[] profile_setting_age = getResources().getStringArray(R.array.profile_setting_age);
        age= (Spinner) findViewById(R.id.age_setting);
        ArrayAdapter<String> adapter_age = new ArrayAdapter<>(this,
                R.layout.spinner_item, profile_setting_age);
        adapter_age
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        age.setAdapter(adapter_age);
        nickName= (EditText) findViewById(R.id.nick_name_setting);
        eMail= (EditText) findViewById(R.id.e_mail_setting);
        phoneBoss= (LinearLayout) findViewById(R.id.phoneBoss);
        phone= (EditText) findViewById(R.id.phone_setting);
        // Only the nickname gets a length filter; email and phone are not limited here.
        InputFilter[] filters={new LengthFilter(TEXT_MAX_LENGTH)};
        nickName.setFilters(filters);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.feed_back:
                finish();
                break;
            case R.id.tick:
                saveUserMessage();
                // Tracked as soon as the save is sent, before its answer is known.
                UFTrack.AlterProfile(this);
                break;
        }
    }
    /**
     * Spinner positions follow the string arrays. Gender "M" selects 1 and "F" 2; "FM", sent when
     * none is chosen, keeps 0. The age position is the age minus 15, so an age of 20 selects
     * position 5. Position 0 stays when the server value is empty.
     */
    private void showUserMessage(){
        if(userProfile!=null){
            String name=userProfile.getNickname();
            nickName.setText(name);
            // Puts the cursor after the last character of the nickname before the keyboard is
            // shown.
            nickName.setSelection(nickName.length());
            showSoftInput(nickName);
            if (!TextUtils.isEmpty(userProfile.getGender())) {
                if (userProfile.getGender().equals("M")) {
                    gender.setSelection(1);
                } else if (userProfile.getGender().equals("F")) {
                    gender.setSelection(2);
                }
            }
            if (!TextUtils.isEmpty(userProfile.getAge())) {
                int result=Integer.parseInt(userProfile.getAge())-15;
                age.setSelection(result);
            }
            if (!TextUtils.isEmpty(userProfile.getEmail())) {
                eMail.setText(userProfile.getEmail());
            }
            // The phone row is shown only when the server has a phone; when hidden, its field
            // stays empty and a save sends "".
            if (!TextUtils.isEmpty(userProfile.getPhone())) {
                phoneBoss.setVisibility(View.VISIBLE);
                phone.setText(userProfile.getPhone());
            }else {
                phoneBoss.setVisibility(View.GONE);
            }

        }
    }
    /**
     * Sends all five fields on every save. Gender positions 1 and 2 send "M" and "F"; any other
     * position sends "FM". Age is position plus 15, so position 5 sends "20"; position 0 sends ""
     * and sets no Flurry age. No check is made on the email or phone text.
     */
    private void saveUserMessage(){
        showProgress();
        String newNick=nickName.getText().toString();
        String emails=eMail.getText().toString();
        String phones=phone.getText().toString();
        String genders="FM";
        if(gender.getSelectedItemPosition()==1){
            genders="M";
        }else if(gender.getSelectedItemPosition()==2){
            genders="F";
        }
        String ages="";
        if(age.getSelectedItemPosition()!=0){
            int position=age.getSelectedItemPosition();
            int realAge=position+15;
            ages=String.valueOf(realAge);
            FlurryAgent.setAge(realAge);
        }
        FormEncodingBuilder builder=new FormEncodingBuilder().add("nickname",newNick).add("email",emails)
                .add("phone",phones).add("gender",genders).add("age",ages);
        // The same path as the GET; only the method and the form body differ.
        PostRequest request=new PostRequest("v1/my_profile",builder,SET_PROFILE,this);
        request.enqueue(this);
    }
    @Override
    public void onSuccessResponse( JSONObject response, String cookie, int requestCode) throws JSONException {
        hideProgress();
        String dataString=response.getString("result");
        Gson gson=new Gson();

        userProfile=gson.fromJson(dataString, UserProfile.class);
        switch (requestCode){
            case GET_PROFILE:
                showUserMessage();
                break;
            case SET_PROFILE:
                // The stored nickname is the one in the server's answer, not the field text.
                ShareedPreferenceUtils.setUserNickname(this,userProfile.getNickname());
                showMsg(getString(R.string.settings_success));
                // The GroupEvent tells listeners elsewhere that the profile changed, just before
                // this screen closes.
                MediaPlayer.getEventBus().post(new GroupEvent());
                finish();
                break;
        }
    }

    @Override
    public void onFailResponse(String tag, int result, int requestCode) {
        hideProgress();
        switch (requestCode){
            case GET_PROFILE:
                showMsg(getResources().getString(R.string.error_status_response,tag,result));
                break;
            case SET_PROFILE:
                // Result 6002 shows the settings_nickname_exist message; any other code shows the
                // general failure.
                if(6002==result){
                    showMsg(getResources().getString(R.string.settings_nickname_exist));
                }else {
                    showMsg(getResources().getString(R.string.settings_failed));
                }
                break;
        }
    }

    @Override
    public void onExceptionResponse(String tag, int requestCode) {
        hideProgress();
        switch (requestCode){
            case GET_PROFILE:
                showMsg(tag);
                break;
            case SET_PROFILE:
                showMsg(getResources().getString(R.string.settings_failed));
                break;
        }
    }
}
