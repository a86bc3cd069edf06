/*
 * Shows a photo preview and a progress bar while it uploads the photo and a description, and the
 * upload starts only when showAsDropDown is called. UploadPhotoRequest reports back through
 * UploadPhotoHandler messages. Progress moves the bar. A failure swaps the success container for
 * the failure container, which holds the retry and cancel buttons, and shows a toast. Success
 * dismisses the popup, shows a toast and records tracking. Retry builds a new request, and cancel
 * stops the current one and dismisses. After dismiss the view fields are null, so the handler
 * ignores any message once the window is no longer showing.
 */
package com.pritatix.mediaplay.popupwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.network.request.UploadPhotoRequest;
import com.pritatix.mediaplay.ui.widget.image.NetImageView;
import com.pritatix.mediaplay.utils.ToastUtils;
import com.pritatix.mediaplay.utils.UFTrack;

import java.lang.ref.WeakReference;

public class UploadPhotoWindow extends PopupWindow implements View.OnClickListener {

    private Context context;

    private ProgressBar progressBar;

    private LinearLayout successCon;

    private RelativeLayout failCon;

    private String postPhotoUrl;

    private String postDescription;

    /**
     * Created during field initialization with the no-argument Handler constructor, so it runs on
     * the looper of the thread that constructs the window.
     */
    private UploadPhotoHandler uploadPhotoHandler = new UploadPhotoHandler(this);

    private UploadPhotoRequest request;

    private static class UploadPhotoHandler extends Handler {

        /**
         * Held weakly, so the handler passed to the request does not keep the window reachable on
         * its own.
         */
        private final WeakReference<UploadPhotoWindow> mActivity;


        public UploadPhotoHandler(UploadPhotoWindow activity) {
            mActivity = new WeakReference<UploadPhotoWindow>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            UploadPhotoWindow activity = mActivity.get();
            // The isShowing check also guards against the view fields that dismiss sets to null.
            if (activity != null && activity.isShowing()) {

                switch (msg.what) {
                    //检测已上传到服务器的照片变化
                    case UploadPhotoRequest.UPLOAD_PROGRESS:
                        activity.progressBar.setProgress(msg.arg1);
                        break;
                    //照片上传失败
                    case UploadPhotoRequest.UPLOAD_FAIL:
                        activity.successCon.setVisibility(View.GONE);
                        activity.failCon.setVisibility(View.VISIBLE);
                        // An arg1 of 0 means the error text is in obj. Any other value is
                        // formatted into post_photo_fail; for example, arg1 500 puts 500 into that
                        // string.
                        if (msg.arg1 == 0) {
                            activity.showMsg(msg.obj.toString());
                        } else {
                            activity.showMsg(activity.context.getResources().getString(R.string.post_photo_fail, msg.arg1));
                        }
                        break;
                    //照片上传成功
                    case UploadPhotoRequest.UPLOAD_SUCCESS:
                        // dismiss leaves context set, so the toast and tracking calls after it can
                        // still use it.
                        activity.dismiss();
                        activity.showMsg(activity.context.getResources().getString(R.string.post_photo_success));
                        UFTrack.UploadPhoto(activity.context);
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }


    public UploadPhotoWindow(Context context, String photoPath, String postDescription) {
        super(context);
        this.context = context;
        this.postPhotoUrl = photoPath;
        this.postDescription = postDescription;
        initView();
        initWindow();
    }


    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View upLoaderView = inflater.inflate(R.layout.dialog_uploader, null);

        progressBar = (ProgressBar) upLoaderView.findViewById(R.id.post_photo_progressBar);
        // With a max of 100, the arg1 of each progress message is read as a percentage.
        progressBar.setMax(100);

        successCon = (LinearLayout) upLoaderView.findViewById(R.id.upload_success_container);
        failCon = (RelativeLayout) upLoaderView.findViewById(R.id.upload_fail_container);

        // getDimension returns pixels as a float; the cast truncates it for loadImage.
        int photoSize = (int) context.getResources().getDimension(R.dimen.uploader_head_size);
        NetImageView postPhotoView = (NetImageView) upLoaderView.findViewById(R.id.post_photo_avatar);

        postPhotoView.loadImage(postPhotoUrl, R.mipmap.large_icon_ll, R.mipmap.large_icon_ll, photoSize);

        upLoaderView.findViewById(R.id.bt_retry).setOnClickListener(this);
        upLoaderView.findViewById(R.id.cancel_upload).setOnClickListener(this);
        this.setContentView(upLoaderView);
    }

    private void initWindow() {
        //设置布局大小
        this.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(false);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Only this show method starts the upload; other PopupWindow show calls display the window
        // without uploading.
        super.showAsDropDown(anchor);

        uploadPhoto();
    }

    private void uploadPhoto() {
        // Each call builds a new request and replaces the field, so cancel acts only on the most
        // recent upload.
        request = new UploadPhotoRequest(context, "v1/activity/upload", uploadPhotoHandler);
        request.addFile("file", postPhotoUrl);
        request.addParam("description", postDescription);
        request.enqueue();
    }

    private void showMsg(String msg) {
        ToastUtils.getInstance(context).showToast(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_retry:
                // Restores the progress layout before uploading again, which reverses the swap
                // done on UPLOAD_FAIL.
                failCon.setVisibility(View.GONE);
                successCon.setVisibility(View.VISIBLE);
                uploadPhoto();
                break;
            case R.id.cancel_upload:
                // Stops an upload still in progress, so the photo is not posted.
                request.Cancel();
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears queued progress or result messages before the view fields are nulled.
        uploadPhotoHandler.removeCallbacksAndMessages(null);
        progressBar = null;
        successCon = null;
        failCon = null;
    }
}
