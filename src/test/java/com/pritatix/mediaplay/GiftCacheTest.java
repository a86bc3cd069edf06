package com.pritatix.mediaplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.pritatix.mediaplay.realm.GiftRealm;
import com.pritatix.mediaplay.server.ApiServer;
import com.pritatix.mediaplay.server.CoinRoutes;
import com.pritatix.mediaplay.service.LoadGiftService;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftCacheTest {

    /** The gifts of stubs/server/.../gifts.json. */
    static final String[] GIFTS = {"1", "2", "3", "4"};

    /** Each test is a fresh app process: empty the in-memory Realm of an earlier test. */
    @Before
    public void freshRealm() throws Exception {
        Field store = Realm.class.getDeclaredField("STORE");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();
    }

    @Test
    public void groupScreenCachesEachGiftAndFetchesOnlyANewVersionAgain() throws Exception {
        ApiServer server = ServerHelper.connect();
        CoinRoutes coins = server.area(CoinRoutes.class);
        String dir = cacheGifts(coins);
        byte[] junk = "stale".getBytes(StandardCharsets.US_ASCII);
        for (String id : GIFTS) {
            File picture = new File(dir, MediaUtils.getMD5Str(id) + ".png");
            assertEquals(picture.getPath(), record(id).getLocal_path());
            assertEquals(48, width(picture));
            assertEquals(24, width(new File(dir + "thumb/", picture.getName())));
            assertEquals(id, coins.gift(id).fullScreen, new String(Files.readAllBytes(picture.toPath()),
                    StandardCharsets.ISO_8859_1).contains("acTL"));
            Files.write(picture.toPath(), junk);
        }

        coins.gift("4").time = ApiServer.class.getSimpleName() + System.nanoTime();
        cacheGifts(coins);
        for (String id : GIFTS) {
            File picture = new File(dir, MediaUtils.getMD5Str(id) + ".png");
            assertEquals(id, !"4".equals(id), Arrays.equals(junk, Files.readAllBytes(picture.toPath())));
        }
        assertEquals(48, width(new File(dir, MediaUtils.getMD5Str("4") + ".png")));
    }

    /**
     * Runs the gift cache service as GroupActivity starts it, until every gift of the catalogue
     * is recorded at its version; returns the cache folder.
     */
    static String cacheGifts(final CoinRoutes coins) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(GroupActivity.class).create();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoadGiftService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(LoadGiftService.class, start).create().startCommand(0, 1);
        ServerHelper.waitFor(() -> {
            for (String id : GIFTS) {
                GiftRealm record = record(id);
                if (record == null || !coins.gift(id).time.equals(record.getTime())) {
                    return false;
                }
            }
            return true;
        });
        String dir = ShareedPreferenceUtils.getGiftCachePath(app);
        assertTrue(dir, dir.endsWith("/giftCache/"));
        return dir;
    }

    static GiftRealm record(String id) {
        return Realm.getDefaultInstance().where(GiftRealm.class).equalTo("gift_id", id).findFirst();
    }

    private static int width(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth;
    }
}
