/*
 * Shows a user's photo in a zoomable PhotoView, with the URL built from the "user_id" extra by
 * MediaUtils.getMd5Url. The progress bar is hidden once loading ends either way. A missing id or a
 * failed load shows an error message instead, and the back icon closes the screen.
 */
package com.pritatix.mediaplay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pritatix.mediaplay.utils.MediaUtils;

import uk.co.senab.photoview.PhotoView;

public class DisplayPhotoActivity extends BasicActivity {

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_photo);

        findViewById(R.id.feed_back_icon).setOnClickListener(this);

        progressBar= (ProgressBar) findViewById(R.id.load_photo_progress_bar);

        String userId = getIntent().getStringExtra("user_id");
        if(!TextUtils.isEmpty(userId)){
            displayPhoto(userId);
        }else{
            loadError();
        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feed_back_icon:
                finish();
                break;
           default:
               break;



        }

    }
    /**
     * Both listener callbacks return false, so Glide still sets the image or the error icon.
     * onException additionally calls loadError, and fitCenter scales the photo to fit the view.
     */
    private void displayPhoto(String userId) {
        String url= MediaUtils.getMd5Url(userId);
        PhotoView photoView = (PhotoView) findViewById(R.id.displayed_photo);
        Glide.with(this)
                .load(url).dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        loadError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .error(R.mipmap.small_header_icon)
                .fitCenter()
                .into(photoView);
    }

    /**
     * Shared by the missing-id case and failed loads; hiding the bar here stops it spinning over
     * the error icon.
     */
    private void loadError() {
        showMsg(R.string.load_photo_error);
        progressBar.setVisibility(View.GONE);
    }


}
