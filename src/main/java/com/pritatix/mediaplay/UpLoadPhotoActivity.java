/*
 * Lets the user prepare a photo post. It shows the image whose path arrives in the photo_url
 * extra, lets the user replace it from the camera or the gallery, turn it a quarter turn
 * counterclockwise and type a caption, then hands the path and caption to GroupActivity. photoUrl
 * holds the file that will be sent and photoBitmap its decoded pixels, and every picture source
 * and the rotation update both together. On Android 6.0 and later the picker first goes through a
 * runtime permission check, and onRequestPermissionsResult resumes the same action once all asked
 * permissions are granted.
 */
package com.pritatix.mediaplay;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.LengthFilter;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.pritatix.mediaplay.widget.BezelImageView;
import com.pritatix.mediaplay.widget.ListDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpLoadPhotoActivity extends BasicActivity {

    /**
     * Caption limit given to the LengthFilter on postText.
     */
    private static final int TEXT_MAX_LENGTH = 40;

    private String photoUrl;
    /**
     * Path the camera app is told to write to; it becomes photoUrl only when the capture returns
     * RESULT_OK.
     */
    private String cameraUrl;
    /**
     * Decoded copy of the picture at photoUrl, replaced by each new source and by rotation, and
     * recycled in onDestroy.
     */
    private Bitmap photoBitmap;

    private BezelImageView avatar;
    private EditText postText;
    private TextView textCounts;
    private ImageView postPhoto;

    // 拍照
    private static final int TAKE_PICTURE = 0;
    // 选图
    private static final int CHOOSE_PICTURE = 1;
    /**
     * Permission request codes, matched in onRequestPermissionsResult to know which action to
     * resume.
     */
    private static final int MY_PERMISSIONS_REQUEST_TAKE_CAMERA = 0X77;
    private static final int MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE = 0X78;

    // 4.4及以上
    private static final int SELECT_PIC_KITKAT = 0x4de;
    // 4.4以下
    private static final int SELECT_PIC = 0x4df;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_upload_photo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ContextCompat.getColor(this, R.color.theme_dim));
        }

        if (getIntent() != null) {
            photoUrl = getIntent().getStringExtra("photo_url");
            // A recreation, e.g. while the camera app is in front, keeps the photo shown and the
            // path the camera writes to.
            if (savedState != null) {
                photoUrl = savedState.getString("photo_url");
                cameraUrl = savedState.getString("camera_url");
            }
            // If the file cannot be decoded, photoBitmap stays null and the done button refuses to
            // continue.
            photoBitmap = BitmapFactory.decodeFile(photoUrl);
        }
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_url", photoUrl);
        outState.putString("camera_url", cameraUrl);
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the pixels at once; the field is nulled so no later code touches the
        // recycled bitmap.
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        super.onDestroy();
    }

    private void initView() {
        avatar = (BezelImageView) findViewById(R.id.post_avatar);
        postText = (EditText) findViewById(R.id.post_text);
        textCounts = (TextView) findViewById(R.id.post_text_counts);
        postPhoto = (ImageView) findViewById(R.id.post_photo);
        ViewGroup.LayoutParams layoutParams = postPhoto.getLayoutParams();
        // The photo area is made as tall as the window is wide minus the side padding on both
        // sides; with a 1080 px window and 54 px padding it is 972 px high.
        layoutParams.height = MediaUtils.getWindowWidth(this) - getResources().getDimensionPixelSize(R.dimen.post_photo_padding_18dp) * 2;
        postPhoto.setLayoutParams(layoutParams);
        if (photoBitmap != null)
            postPhoto.setImageBitmap(photoBitmap);

        ((TextView) findViewById(R.id.bar_title)).setText(R.string.home_title);
        findViewById(R.id.feed_back).setVisibility(View.VISIBLE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);
        setBezelImageShow();

        findViewById(R.id.feed_back).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.clockwise_btn).setOnClickListener(this);
        postPhoto.setOnClickListener(this);
        // The counter starts at 0; textWatcher updates it on each edit.
        textCounts.setText(getString(R.string.post_text_counts, 0));

        InputFilter[] filters = {new LengthFilter(TEXT_MAX_LENGTH)};
        postText.setFilters(filters);
        postText.addTextChangedListener(textWatcher);
        postText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Reports an Enter key event as handled; IME actions delivered without a key event
                // return false and keep the default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clockwise_btn:
                changeOrientation();
                break;
            case R.id.post_photo:
                showPicturePicker();
                break;
            case R.id.feed_back:
                finish();
                break;
            case R.id.done:
                // Posting needs a picture; the caption may be empty.
                if (photoBitmap == null) {
                    showMsg(getString(R.string.post_photo_toast));
                    return;
                }
                hideSoftInput(postText);
                // The button is disabled so a second tap cannot start GroupActivity twice before
                // finish takes effect.
                findViewById(R.id.done).setEnabled(false);
                Bundle data = new Bundle();
                // GroupActivity receives type 1 with the file path and caption, not the bitmap
                // itself.
                data.putInt("type", 1);
                data.putString("photo_url", photoUrl);
                data.putString("description", postText.getText().toString());
                Intent in = new Intent(UpLoadPhotoActivity.this, GroupActivity.class);
                in.putExtras(data);
                startActivity(in);
                finish();
                break;
        }
    }

    /**
     * 统计字符串中的中文字符个数，用于中文算两个字符的长度计算
     */
    private int getChineseCount(String str) {

        String regEx = "[\\u4e00-\\u9fa5]";
        int count = 0;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        while (m.find()) {
            // The pattern has no groups, so groupCount is 0 and the inner loop adds exactly 1 per
            // match; for "ab中文" the result is 2.
            for (int i = 0; i <= m.groupCount(); i++) {
                count = count + 1;
            }
        }
        return count;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Each character counts once and each one in the range counted by getChineseCount once
            // more, and the sum is halved and rounded down: "ab中文" gives (4 + 2) / 2 = 3, so a
            // Chinese character counts as one and any other as half.
            int lengthNows = text.length() + getChineseCount(text.toString());
            int lengthNow = lengthNows / 2;
            textCounts.setText(getString(R.string.post_text_counts, lengthNow));
        }
    };

    private void setBezelImageShow() {
        // The suffix is appended to the stored avatar address as it stands; the placeholder icon
        // also stands in when loading fails.
        final String imageUrl = ShareedPreferenceUtils.getUserAvatar(this) + "@!thumb";
        final int avatarSize = (int) getResources().getDimension(R.dimen.post_avatar_size_36dp);
        Glide.with(this).load(imageUrl)
                .override(avatarSize, avatarSize)
                .placeholder(R.mipmap.small_header_icon)
                .error(R.mipmap.small_header_icon)
                .dontAnimate()
                .into(avatar);
    }

    private void showPicturePicker() {
        String title = getString(R.string.photo_source);
        String[] strings = getResources().getStringArray(R.array.choose_photo_array);
        ListDialog listDialog = new ListDialog(this, title, strings, new ListDialog.ListDialogListener() {
            @Override
            public void ListItemClick(int position) {
                // Position 0 is the camera and 1 the gallery; from Android 6.0 the permission
                // check decides whether the action starts now or after the user answers.
                switch (position) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission();
                            break;
                        }
                        takePictureAction();
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkReadPermission();
                            break;
                        }
                        choosePictureAction();
                        break;
                }
            }
        });
        listDialog.show();
    }

    private void checkCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions still denied are requested, so a second attempt after granting one
            // asks just for the other.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                mPermissionList.add(permission);
            }
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]),
                    MY_PERMISSIONS_REQUEST_TAKE_CAMERA);
        } else {
            // Nothing is missing, so the camera starts at once.
            takePictureAction();
        }
    }

    private void takePictureAction() {
        // Devices without a camera get a toast instead of an intent.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // cameraUrl is set before the camera starts because the TAKE_PICTURE result reads it
            // back; a cancelled capture keeps photoUrl. The timestamp gives each capture its own
            // file name.
            final long timestamp = System.currentTimeMillis();
            cameraUrl = MediaUtils.getCameraPath(this) + timestamp + ".jpg";
            File out = new File(cameraUrl);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the image to cameraUrl; the TAKE_PICTURE branch
            // of onActivityResult reads that path and not the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
            startActivityForResult(intent, TAKE_PICTURE);
        } else {
            showMsg(getResources().getString(R.string.no_feature_camera));
        }
    }

    private void checkReadPermission() {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE);
        } else {
            choosePictureAction();
        }
    }

    private void choosePictureAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only JPEG images are offered by the picker.
        intent.setType("image/jpeg");
        // On 4.4 and later the reply is resolved with ImageTools.getPath, and on older versions
        // with ImageTools.selectImage, both in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            startActivityForResult(intent, SELECT_PIC);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Proceeds only if every requested permission was granted, and an interrupted request (no
        // results) grants none. Otherwise one toast is shown and nothing is launched.
        int times = 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                times++;
            }
        }
        if (times < grantResults.length || grantResults.length == 0) {
            showMsg(getResources().getString(R.string.permission_denied));
        } else {
            if (requestCode == MY_PERMISSIONS_REQUEST_TAKE_CAMERA) {
                takePictureAction();
            }
            if (requestCode == MY_PERMISSIONS_REQUEST_CHOOSE_PICTURE) {
                choosePictureAction();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves photoUrl and photoBitmap as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE:
                    // cameraUrl survives recreation through onSaveInstanceState, so it is still
                    // set when the camera returns into a rebuilt activity.
                    if (!TextUtils.isEmpty(cameraUrl)) {
                        photoUrl = cameraUrl;
                        // The camera file is loaded through ImageTools.getBitmap, while gallery
                        // picks are decoded directly with BitmapFactory.
                        photoBitmap = ImageTools.getBitmap(photoUrl, this);
                        if (photoBitmap != null) {
                            postPhoto.setImageBitmap(photoBitmap);
                        }
                    }
                    break;
                case CHOOSE_PICTURE:
                    Uri originalUri = data.getData();
                    photoUrl = MediaUtils.getPhotoPath(this, originalUri);
                    photoBitmap = BitmapFactory.decodeFile(photoUrl);
                    if (photoBitmap != null) {
                        postPhoto.setImageBitmap(photoBitmap);
                    }
                    break;
                case SELECT_PIC_KITKAT:
                    Uri uri = data.getData();
                    photoUrl = ImageTools.getPath(this, uri);
                    photoBitmap = BitmapFactory.decodeFile(photoUrl);
                    if (photoBitmap != null) {
                        postPhoto.setImageBitmap(photoBitmap);
                    }
                    break;
                case SELECT_PIC:
                    photoUrl = ImageTools.selectImage(this, data);
                    photoBitmap = BitmapFactory.decodeFile(photoUrl);
                    if (photoBitmap != null) {
                        postPhoto.setImageBitmap(photoBitmap);
                    }
                    break;
            }
        }
    }

    private void changeOrientation() {
        if (photoBitmap != null) {
            Matrix matrix = new Matrix();
            // 270 - 360 is -90, a quarter turn counterclockwise, so a 400×300 bitmap becomes
            // 300×400.
            matrix.setRotate(270 - 360, (float) photoBitmap.getWidth(), (float) photoBitmap.getHeight());//逆时针旋转90°
            photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);//旋转图片
            postPhoto.setImageBitmap(photoBitmap);
            // "done" sends the file, so the turned picture is written to a file of its own.
            photoUrl = MediaUtils.getCameraPath(this) + System.currentTimeMillis() + ".jpg";
            ImageTools.compressBmpToFile(photoBitmap, new File(photoUrl));
        }
    }
}
