/*
 * Static helpers shared across screens: network check, double-tap guard, MD5 hex and avatar URLs,
 * count abbreviation, camera folder, time formatting, phone-number check, screen sizes, keyboard
 * hiding and photo paths. The only shared state is lastClickTime, which every isFastDoubleClick
 * caller uses. getMd5Url builds on getMD5Str, and getPhotoPath hands off to ImageTools.getPath.
 */
package com.pritatix.mediaplay.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pritatix.mediaplay.mode.Dimension;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtils {

    /**
     * Window in milliseconds within which a second call counts as a double tap.
     */
    private static final long FAST_CLICK_MS = 500;
    /**
     * Starting at -FAST_CLICK_MS lets the first call return false even if elapsedRealtime is still
     * below 500.
     */
    private static long lastClickTime = -FAST_CLICK_MS;

    /**
     * False when the service is unavailable, there is no active network, or that network is not
     * connected.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when called again within FAST_CLICK_MS of the last call that returned false.
     */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: calls at 1000, 1300 and 1600 ms give false, true, false. The blocked call at
        // 1300 does not move lastClickTime, so 1600 is measured from 1000. The static field is
        // shared, so a tap anywhere blocks taps everywhere.
        if (now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String getMD5Str(String str) {
        try {
            // A null str throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps leading zeros, so the result is always 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so these are wrapped as unchecked
            // errors.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Avatar URL of a user, without a size suffix ("@!thumb" etc. are appended by callers).
     */
    public static String getMd5Url(String userId) {
        // The prefix is followed by the 32-character hash of the id, so the same user always gets
        // the same URL.
        return GlobalConstant.AVATAR_URL_HEADER + getMD5Str(userId);
    }

    /**
     * A count for display: "" or non-numeric gives "0". With abbreviate, 10000 and more read as
     * "12.3K" and from about a million as "1.2M"; otherwise the plain number.
     */
    public static String getTrueCounts(Context context, String count, boolean abbreviate) {
        long n;
        try {
            // Surrounding spaces are trimmed. A null count throws NullPointerException, which is
            // caught below and gives "0".
            n = Long.parseLong(count.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return "0";
        }
        if (!abbreviate || n < 10000) {
            // Negative numbers also land here and are shown as they are.
            return String.valueOf(n);
        }
        // At 999950 the K form would round to "1000.0K", so it switches to M. Examples: 12345
        // gives "12.3K", 999949 gives "999.9K", 999950 gives "1M".
        String text = n >= 999950
                ? String.format(Locale.US, "%.1fM", n / 1000000.0)
                : String.format(Locale.US, "%.1fK", n / 1000.0);
        // Only a trailing ".0" can occur with one decimal place, so 10000 becomes "10K" and
        // 1000000 becomes "1M".
        return text.replace(".0", "");
    }

    /**
     * Folder for camera captures and share copies, created if missing, ending in "/".
     */
    public static String getCameraPath(Context context) {
        File dir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Uses external storage when mounted, otherwise the app's private files directory.
            dir = new File(Environment.getExternalStorageDirectory(), "miaomiao/image/camera");
        } else {
            dir = new File(context.getFilesDir(), "miaomiao/camera");
        }
        // The mkdirs result is ignored, so the path is returned even if the folder could not be
        // created.
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    public static int getWindowWidth(Context context) {
        // Width in pixels for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * "Time ago" text for a server time "yyyy-MM-dd HH:mm:ss"; any other text is returned as is.
     */
    public static String getCorrectTime(Context context, String time) {
        if (TextUtils.isEmpty(time)) {
            return time;
        }
        try {
            // Parsed in the device's default time zone. Extra trailing text after the pattern is
            // ignored, not rejected.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
            return FuzzyDateTimeFormatter.getTimeAgo(context, date);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Duration between two millisecond times as "HH:mm:ss".
     */
    public static String getTimeResult(Context context, long start, long end) {
        // A negative span reads as zero. Hours are not capped: 3725 s gives "01:02:05", and 90000
        // s gives "25:00:00".
        long seconds = Math.max(0, (end - start) / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * An 11-digit mainland-China mobile number.
     */
    public static boolean isMobile(String number) {
        // The number must be exactly eleven digits: 1, then 3 to 9, then nine more. Spaces, dashes
        // or a country prefix make it fail.
        return number != null && number.matches("1[3-9]\\d{9}");
    }

    /** Full display size. */
    public static Dimension getDisplaySize(Activity activity) {
        Point point = new Point();
        // Display.getSize can leave out system decoration areas such as the navigation bar, so
        // this may be smaller than the physical screen.
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        Dimension dimension = new Dimension();
        dimension.mWidth = point.x;
        dimension.mHeight = point.y;
        return dimension;
    }

    /** The app's visible frame (the display less the status bar). */
    public static Dimension getVisibleFrameSize(Activity activity) {
        Rect rect = new Rect();
        // This frame also shrinks while the soft keyboard is shown, so comparing it with
        // getDisplaySize reveals the keyboard.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        Dimension dimension = new Dimension();
        dimension.mWidth = rect.width();
        dimension.mHeight = rect.height();
        return dimension;
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must be attached to a window; otherwise its token is null and the keyboard is
        // not hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getPhotoPath(Context context, Uri uri) {
        return ImageTools.getPath(context, uri);
    }
}
