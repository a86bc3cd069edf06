/*
 * Lets the user pick an option for each of five notification categories from a dialog list and
 * shows the pick in that row. A row click first stores which string array and which TextView the
 * next dialog uses, then builds and shows the dialog. The dialog's item handler writes the chosen
 * string into that stored TextView. The picks are only shown on screen, and both the back and the
 * tick buttons just close the screen.
 */
package com.pritatix.mediaplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class NotificationSettingActivity extends BasicActivity {

    /**
     * Set by each row click just before dialog() runs; the item handler reads both, so they must
     * be assigned first.
     */
    private String[] resultArray;
    private TextView resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        // From KitKat the status bar is made translucent and tinted with the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.settings_notifications);
        ImageView feedBackView = (ImageView) findViewById(R.id.feed_back);
        feedBackView.setVisibility(View.VISIBLE);
        feedBackView.setOnClickListener(this);
        ImageView tick = (ImageView) findViewById(R.id.tick);
        tick.setVisibility(View.VISIBLE);
        // The tick is shown here and, like the back arrow, just finishes the screen.
        tick.setOnClickListener(this);
        findViewById(R.id.living_notification).setOnClickListener(this);
        findViewById(R.id.like_notification).setOnClickListener(this);
        findViewById(R.id.comment_notification).setOnClickListener(this);
        findViewById(R.id.follow_notification).setOnClickListener(this);
        findViewById(R.id.system_notification).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Living, like and comment rows offer notification_setting_array1; follow and system
            // rows offer notification_setting_array2.
            case R.id.living_notification:
                resultArray = getResources().getStringArray(R.array.notification_setting_array1);
                resultView = (TextView) findViewById(R.id.living_notification_setting);
                dialog(getString(R.string.settings_notification_living)).show();
                break;
            case R.id.like_notification:
                resultArray = getResources().getStringArray(R.array.notification_setting_array1);
                resultView = (TextView) findViewById(R.id.like_notification_setting);
                dialog(getString(R.string.settings_notification_like)).show();
                break;
            case R.id.comment_notification:
                resultArray = getResources().getStringArray(R.array.notification_setting_array1);
                resultView = (TextView) findViewById(R.id.comment_notification_setting);
                dialog(getString(R.string.settings_notification_comment)).show();
                break;
            case R.id.follow_notification:
                resultArray = getResources().getStringArray(R.array.notification_setting_array2);
                resultView = (TextView) findViewById(R.id.follow_notification_setting);
                dialog(getString(R.string.settings_notification_follow)).show();
                break;
            case R.id.system_notification:
                resultArray = getResources().getStringArray(R.array.notification_setting_array2);
                resultView = (TextView) findViewById(R.id.system_notification_setting);
                dialog(getString(R.string.settings_notification_system)).show();
                break;
            case R.id.feed_back:
                finish();
                break;
            case R.id.tick:
                finish();
                break;
        }
    }

    /**
     * A new dialog is built per click, listing resultArray as it stands then.
     */
    private AlertDialog dialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setItems(resultArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        // The tapped index points into the same array the dialog listed, e.g. the
                        // third item gives index 2, and resultArray[2] is shown.
                        resultView.setText(resultArray[index]);
                    }
                });
        return builder.create();
    }
}
