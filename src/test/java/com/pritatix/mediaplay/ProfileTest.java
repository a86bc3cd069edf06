package com.pritatix.mediaplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pritatix.mediaplay.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /** The avatar opens the full-size picture; without a user id the screen shows its load error. */
    @Test
    public void displayPhotoShowsTheFullAvatarOrItsLoadError() throws Exception {
        ApiServer server = ServerHelper.connect();
        ServerHelper.signedIn(server, "People Me 7", "13900080007");
        ApiServer.User star = server.addUser("People Star 7", ServerHelper.png(Color.MAGENTA, 64));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayPhotoActivity.class);
        intent.putExtra("user_id", star.id);
        final DisplayPhotoActivity shown = Robolectric.buildActivity(DisplayPhotoActivity.class, intent).setup().get();
        final PhotoView photo = (PhotoView) shown.findViewById(R.id.displayed_photo);
        ServerHelper.waitFor(() -> shown.findViewById(R.id.load_photo_progress_bar).getVisibility() == View.GONE);
        Bitmap picture = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        intent.removeExtra("user_id");
        Robolectric.buildActivity(DisplayPhotoActivity.class, intent).setup();
        assertEquals(shown.getString(R.string.load_photo_error), ShadowToast.getTextOfLatestToast());
    }
}
