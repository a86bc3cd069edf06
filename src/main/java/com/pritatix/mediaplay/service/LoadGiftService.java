/*
 * Keeps a local cache of gift images in step with a remote gift list. Each intent sends one
 * asynchronous OkHttp request. The response callback parses the JSON envelope with org.json and
 * the list with Gson. HandleGiftData then matches each entry against GiftRealm records by gift_id
 * and downloads the full image, plus a thumbnail when one is given, synchronously on the callback
 * thread. Files are named by the MD5 of the gift id plus .png, with thumbnails in a thumb/
 * subfolder of the cache directory chosen by CreateGiftCacheFile, and image caches are cleared
 * through myHandler once any download was attempted.
 */
package com.pritatix.mediaplay.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.mediaplay.MediaPlayer;
import com.pritatix.mediaplay.mode.GiftListMode;
import com.pritatix.mediaplay.realm.GiftRealm;
import com.pritatix.mediaplay.utils.ImageTools;
import com.pritatix.mediaplay.utils.MediaUtils;
import com.pritatix.mediaplay.utils.ShareedPreferenceUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadGiftService extends IntentService implements Callback {
    /**
     * Set by downLoadGift on every download attempt, whether it succeeds or not, and never reset,
     * so once any gift has been fetched it stays true for the life of this service object.
     */
    private boolean isChanged = false;

    public LoadGiftService() {
        super("LoadGiftService");
    }

    /**
     * Only builds and enqueues the request. enqueue returns at once, so this method finishes
     * before the response arrives, and the work continues in onResponse or onFailure on the HTTP
     * client's callback thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Request.Builder mBuilder = new Request.Builder();
        mBuilder.url("https://api.gift-feed.example/api/v2/gift/list");
        // The stored cookie and user agent are each added only when non-empty, so a missing value
        // leaves that header out.
        String mCookie = ShareedPreferenceUtils.getLocalCookie(this);
        if (!TextUtils.isEmpty(mCookie)) {
            mBuilder.addHeader("Cookie", mCookie);
        }
        String ua = ShareedPreferenceUtils.getUserAgent(this);
        if (!TextUtils.isEmpty(ua)) {
            mBuilder.addHeader("User-Agent", ua);
        }
        MediaPlayer.getHttpClient().newCall(mBuilder.build()).enqueue(this);
    }

    @Override
    public void onFailure(Request request, IOException e) {
        Log.w("get gift list error", e.toString());
    }

    @Override
    public void onResponse(Response response) throws IOException {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.body().string());
                int status = json.getInt("status");
                if (200 == status) {
                    String result = json.getString("result");
                    if (!TextUtils.isEmpty(result)) {
                        String giftList = new JSONObject(result).getString("list");
                        if (!TextUtils.isEmpty(giftList)) {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<GiftListMode>>() {
                            }.getType();
                            List<GiftListMode> data = gson.fromJson(giftList,
                                    listType);
                            if (data != null && data.size() > 0) {
                                // Runs on this callback thread, so every download inside it blocks
                                // this thread until it finishes.
                                HandleGiftData(data);
                            }
                        }
                    }
                } else if (json.has("message")) {
                    Log.w("get gift list error", status + ":"
                            + json.getString("message"));
                }
            } catch (JSONException e) {
                // A malformed body or a missing field ends processing here, and the body is still
                // closed below.
                e.printStackTrace();
            }
        } else {
            Log.w("get gift list error", response.code() + ":"
                    + response.message());
        }
        // Reached after a success, a non-200 status or a JSON error alike.
        response.body().close();
    }

    /**
     * For each gift there are four cases. With no record, it downloads the image and thumbnail and
     * inserts a record. With a record whose time differs, it deletes the old file, downloads both
     * again and updates the record. With the same time but a missing image file, it downloads the
     * image only and updates. With the same time and the image present, it fetches the thumbnail
     * only when is_fullscreen is "1", a thumb_url exists and the thumbnail file is missing. A
     * record is written only when the main image download returned a path.
     */
    private void HandleGiftData(List<GiftListMode> giftData) {
        // The saved path is reused only if both it and its thumb/ subfolder exist. Otherwise the
        // folders are created again and the new path is saved, and a null result skips the whole
        // list.
        String dirPath = ShareedPreferenceUtils.getGiftCachePath(this);
        if (TextUtils.isEmpty(dirPath) || !(new File(dirPath)).exists()
                || !(new File(dirPath + "thumb/")).exists()) {
            dirPath = CreateGiftCacheFile();
        }
        if (!TextUtils.isEmpty(dirPath)) {
            // A Realm instance is opened here on the callback thread and closed after the loop,
            // and each record change is its own transaction.
            Realm realm = Realm.getDefaultInstance();
            for (GiftListMode mMode : giftData) {
                GiftRealm mItem = realm.where(GiftRealm.class)
                        .equalTo("gift_id", mMode.getGift_id()).findFirst();
                if (mItem == null) {
                    String path = downLoadGift(mMode.getPic_url(),
                            mMode.getGift_id(), dirPath);
                    if (!TextUtils.isEmpty(mMode.getThumb_url())) {
                        downLoadGift(mMode.getThumb_url(), mMode.getGift_id(),
                                dirPath + "thumb/");
                    }
                    if (!TextUtils.isEmpty(path)) {
                        realm.beginTransaction();
                        mItem = realm.createObject(GiftRealm.class);
                        mItem.setGift_id(mMode.getGift_id());
                        mItem.setPic_url(mMode.getPic_url());
                        mItem.setTime(mMode.getTime());
                        mItem.setLocal_path(path);
                        realm.commitTransaction();
                    }
                } else {
                    // TextUtils.equals treats two nulls as equal, so a gift with no time on either
                    // side falls through to the file-existence check.
                    if (!TextUtils.equals(mMode.getTime(), mItem.getTime())) {
                        File tempfile = new File(mItem.getLocal_path());
                        // The stale file is deleted first. If the new image download then fails,
                        // the record keeps its old time and path, so the time still differs on the
                        // next run and the download is tried again.
                        tempfile.delete();
                        String path = downLoadGift(mMode.getPic_url(),
                                mMode.getGift_id(), dirPath);
                        if (!TextUtils.isEmpty(mMode.getThumb_url())) {
                            downLoadGift(mMode.getThumb_url(),
                                    mMode.getGift_id(), dirPath + "thumb/");
                        }
                        if (!TextUtils.isEmpty(path)) {
                            realm.beginTransaction();
                            mItem.setPic_url(mMode.getPic_url());
                            mItem.setTime(mMode.getTime());
                            mItem.setLocal_path(path);
                            realm.commitTransaction();
                        }
                    } else {
                        // Uses the same name rule as downLoadGift, so gift id "12" is looked up as
                        // the MD5 string of "12" followed by .png inside dirPath.
                        File file = new File(dirPath, MediaUtils
                                .getMD5Str(mMode.getGift_id()) + ".png");
                        if (!file.exists()) {
                            String path = downLoadGift(mMode.getPic_url(),
                                    mMode.getGift_id(), dirPath);
                            if (!TextUtils.isEmpty(path)) {
                                realm.beginTransaction();
                                mItem.setPic_url(mMode.getPic_url());
                                mItem.setTime(mMode.getTime());
                                mItem.setLocal_path(path);
                                realm.commitTransaction();
                            }
                        } else {
                            if (TextUtils.equals("1",
                                    mMode.is_fullscreen())
                                    && !TextUtils.isEmpty(mMode.getThumb_url())) {
                                File file2 = new File(dirPath + "thumb/",
                                        MediaUtils.getMD5Str(mMode.getGift_id())
                                                + ".png");
                                if (!file2.exists()) {
                                    downLoadGift(mMode.getThumb_url(),
                                            mMode.getGift_id(), dirPath
                                                    + "thumb/");
                                }
                            }
                        }
                    }
                }
            }
            realm.close();
            // True if any download was attempted during this list or during an earlier list
            // handled by this service object.
            if (isChanged) {
                myHandler.sendEmptyMessage(111);
            }
        }
    }

    /**
     * Built when the service object is constructed and bound to that thread's looper, so the cache
     * clearing runs there rather than on the HTTP callback thread. Any message, whatever its what
     * value, triggers both clears.
     */
    private Handler myHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ImageTools.ClearCache(LoadGiftService.this);
            ImageTools.ClearImageLoaderCache();
        }
    };

    /**
     * When external storage is mounted, it prefers miaomiao/image/giftCache/ under the external
     * storage directory and creates each level in turn. If any level cannot be made, it returns
     * null without falling back to internal storage. Otherwise it uses giftCache/ under the app's
     * files directory. The path ends with a slash so callers can append thumb/, and it is saved to
     * preferences only on success. The result of creating thumb/ does not affect the return value.
     */
    private String CreateGiftCacheFile() {
        String mDirPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mDirPath = Environment.getExternalStorageDirectory() + "/miaomiao";
            File mFile = new File(mDirPath);
            if (mFile.exists() || mFile.mkdirs()) {
                mDirPath += "/image";
                mFile = new File(mDirPath);
                if (mFile.exists() || mFile.mkdirs()) {
                    mDirPath += "/giftCache/";
                    mFile = new File(mDirPath);
                    if (mFile.exists() || mFile.mkdirs()) {
                        ShareedPreferenceUtils
                                .setGiftCachePath(this, mDirPath);
                        File thumbDir = new File(mDirPath + "thumb/");
                        if (!thumbDir.exists()) {
                            thumbDir.mkdirs();
                        }
                    } else {
                        mDirPath = null;
                    }
                } else {
                    mDirPath = null;
                }
            } else {
                mDirPath = null;
            }
        } else {
            mDirPath = getFilesDir() + "/giftCache/";
            File mFile = new File(mDirPath);
            if (mFile.exists() || mFile.mkdirs()) {
                ShareedPreferenceUtils.setGiftCachePath(this, mDirPath);
                File thumbDir = new File(mDirPath + "thumb/");
                if (!thumbDir.exists()) {
                    thumbDir.mkdirs();
                }
            } else {
                mDirPath = null;
            }
        }
        return mDirPath;
    }

    /**
     * Fetches url synchronously and streams it in 2048-byte chunks to dirPath/<MD5 of name>.png,
     * overwriting any file already there. It returns that file's path, or null on a non-success
     * status or an IOException, which is logged. Every file gets the .png suffix whatever the
     * image format.
     */
    private String downLoadGift(String url, String name, String dirPath) {
        String mPath = null;
        try {
            isChanged = true;
            Request request = new Request.Builder().url(url).build();
            Call call = MediaPlayer.getHttpClient().newCall(request);
            // execute blocks until the response arrives, and this method is called only from
            // HandleGiftData on the callback thread.
            Response response = call.execute();
            if (response.isSuccessful()) {
                InputStream is = response.body().byteStream();

                File file = new File(dirPath, MediaUtils.getMD5Str(name)
                        + ".png");
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buf = new byte[2048];
                int len = 0;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                is.close();
                fos.close();
                mPath = file.getPath();
            }
        } catch (IOException e) {
            Log.w("Download_Gift_Error", e.toString());
        }
        return mPath;
    }
}
