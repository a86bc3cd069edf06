/*
 * Checks the broadcaster's full-screen gift player. The test inflates the live-screen layout in a
 * bare activity, points GiftDisplayWidget at the main looper and a room, and pushes gift messages
 * through WSDataPush as the chat socket would. The Choreographer is paused and the main looper is
 * stepped by hand in 100 ms slices. Each cached gift's frames must then show once, in turn; a gift
 * missing from the cache is skipped, and the view is cleared and hidden at the end. Native
 * graphics mode lets color() read real pixels from each frame.
 */
package com.pritatix.mediaplay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.galbeno.library.ApngDrawable;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.ui.videoplay.service.WSDataPush;
import com.pritatix.mediaplay.ui.videoplay.widget.GiftDisplayWidget;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenGiftTest {

    @Before
    public void freshRealm() throws Exception {
        // Reuses the Realm reset so that gift records left by an earlier test are not taken as
        // already cached.
        new GiftCacheTest().freshRealm();
    }

    @Test
    public void receivedFullScreenGiftsPlayTheirFramesOnceEachInTurn() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        ServerHelper.signedIn(server, "Full Screen Host", "13900101041");
        ApiServer.User viewer = server.addUser("Full Screen Viewer", ServerHelper.png(Color.RED, 16));
        // Only the catalogue gifts 1 to 4 get local files, which is why the id 5 pushed below has
        // nothing to play.
        GiftCacheTest.cacheGifts(coins);

        // the broadcaster's live screen, as LiveTelecastManager sets up its gift widget
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View screen = LayoutInflater.from(activity).inflate(R.layout.view_live_telecast_manager, null);
        activity.setContentView(screen);
        GiftDisplayWidget widget = (GiftDisplayWidget) screen.findViewById(R.id.gift_display_widget);
        // The widget posts its work to the main looper, which the test advances only by explicit
        // idle calls.
        widget.setmHandler(new Handler(Looper.getMainLooper()));
        widget.setRoom_id("50001");
        ImageView full = (ImageView) screen.findViewById(R.id.full_screen_gift_view);

        // frames follow the clock alone: animations do not move it
        ShadowChoreographer.setPaused(true);
        WSDataPush socket = new WSDataPush();
        CoinRoutes.Gift uncached = new CoinRoutes.Gift(); // new in the catalogue, not cached yet: skipped
        uncached.id = "5";
        uncached.name = "Comet";
        // The messages use the same room id that the widget was given. They go in order 3,
        // uncached 5, then 4.
        socket.setDataPushValue(giftMessage(viewer, coins.gift("3")), "50001");
        socket.setDataPushValue(giftMessage(viewer, uncached), "50001");
        socket.setDataPushValue(giftMessage(viewer, coins.gift("4")), "50001");
        // Runs the posted work so that the first gift is on screen before any frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, full.getVisibility());
        for (String id : new String[] {"3", "4"}) {
            for (String frame : coins.gift(id).colors) {
                assertTrue(full.getDrawable() instanceof ApngDrawable);
                // Each frame is identified by its solid color, compared against the gift's colors
                // list from the catalogue.
                assertEquals(id + " " + frame, Color.parseColor(frame), color(full.getDrawable()));
                // The loop expects exactly one frame per 100 ms step. Gift 4's first frame must
                // therefore follow gift 3's last with no gap and no repeat, and the skipped gift
                // takes no steps.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // After the last frame of the last gift, the view holds no drawable and is invisible.
        assertNull(full.getDrawable());
        assertEquals(View.INVISIBLE, full.getVisibility());
        // Stops the widget so that no animation work outlives the test.
        widget.onDestroy();
    }

    /** A gift message of the chat socket (t 8): sender, name and the gift, "f" 1 for full-screen. */
    private static JSONObject giftMessage(ApiServer.User from, CoinRoutes.Gift gift) throws Exception {
        // Besides the full-screen flag, the payload carries the gift's combo, "cc" and its coin
        // price, all as the strings the socket sends.
        JSONObject p = new JSONObject().put("g", gift.id).put("n", gift.name).put("f", "1")
                .put("c", gift.combo).put("cc", "1").put("p", String.valueOf(gift.coins));
        // Here "t" is a number, 8, unlike the string form that ChatClient.say sends.
        return new JSONObject().put("t", 8).put("u", from.id).put("n", from.nickname).put("p", p);
    }

    private static int color(Drawable drawable) {
        // The drawable is drawn scaled into a 4x4 bitmap, and the pixel at (2,2) is sampled away
        // from the edges, where scaling could blend colors.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        // Restoring the old bounds leaves the ImageView's own drawing unchanged after sampling.
        drawable.setBounds(bounds);
        return bitmap.getPixel(2, 2);
    }
}
