/*
 * Side page of the swipe pager that shows a blurred cover image of a neighbouring video.
 * setPathImageData loads a video's cover URL into a BlurImageView and passes a mipmap resource
 * along with it. getPathDrawable returns whatever bitmap that view holds in its cache.
 * PathVideoPager hands this bitmap to its listener when the user swipes onto this page.
 */
package com.pritatix.mediaplay.ui.videoplay.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.pritatix.mediaplay.R;
import com.pritatix.mediaplay.api.utils.Logger;
import com.pritatix.mediaplay.mode.FlyVideoMode;
import com.pritatix.mediaplay.ui.widget.image.BlurImageView;

/**视频播放进入或视频播放列表左右切换视频底部类型
 *
 */
public class PathImageView implements Page {

    private View baseView;
    private Context context;

    private Logger logger = new Logger(getClass().getSimpleName());

    private BlurImageView iv;

    public PathImageView(Context context) {
        this.context = context;
        baseView = setContentView(LayoutInflater.from(context));
        iv = (BlurImageView) baseView.findViewById(R.id.iv);

    }


    public View getView() {
        return baseView;
    }


    public View setContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.widget_path_image_view, null);
    }

    public void setPathImageData(FlyVideoMode info) {
        // Logs the cover URL each time a new neighbour is assigned to this page.
        logger.e("PathImageView : " + info.getCover_url());

        iv.loadBlurImage(info.getCover_url(), R.mipmap.large_icon_ll);


    }

    public Bitmap getPathDrawable() {
        return iv.getBitmapCache();
    }


}
