/*
 * Static image helpers. They cover Glide cache clearing, decoding a local file at a reduced sample
 * size, turning a picked Uri into a file path through the media content provider, writing a JPEG,
 * and a fast blur. doBlur shrinks the bitmap, runs boxBlur three times in each direction over a
 * packed ARGB int array, then scales back to the original size. The path helpers chain:
 * selectImage and getPath both end in getDataColumn for content Uris.
 */
package com.pritatix.mediaplay.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {

    /**
     * Lower bound for the decoded shorter side, used when the screen is narrower than this.
     */
    private static final int MIN_DECODE_SIDE = 1024;

    /**
     * Clears Glide's memory cache here (main thread) and its disk cache on a worker thread.
     */
    public static void ClearCache(Context context) {
        // The application context is used because the worker thread may outlive the calling
        // activity.
        final Context app = context.getApplicationContext();
        // Glide requires clearMemory on the main thread and clearDiskCache off it, hence the
        // split.
        Glide.get(app).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(app).clearDiskCache();
            }
        }).start();
    }

    /**
     * Gift images are shown through Glide (cleared by ClearCache); the APNG loader keeps no cache
     * that can be cleared from here.
     */
    public static void ClearImageLoaderCache() {
    }

    /**
     * Decodes a local image file, halving while the shorter side stays at least the larger of
     * the screen width and MIN_DECODE_SIDE. Null if the file is no image.
     */
    public static Bitmap getBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size into options, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // When the file is missing or not an image, the bounds stay non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Example: screen 1080 wide, image 4000x3000. minSide is 1080 and shorter is 3000; 3000/2
        // = 1500 ≥ 1080 gives sample 2, and 3000/4 = 750 < 1080 stops. The image decodes at
        // 2000x1500. An image of 800 or less keeps sample 1.
        int minSide = Math.max(context.getResources().getDisplayMetrics().widthPixels, MIN_DECODE_SIDE);
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubling keeps the sample a power of two, the only values inSampleSize applies exactly.
        while (shorter / (sample * 2) >= minSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Can still return null if the full decode fails.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * File path of a picked image: document, content or file Uri.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document ids have the form "type:rest". For example, "primary:DCIM/a.jpg" splits into
        // "primary" and "DCIM/a.jpg".
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // An id without a colon cannot be mapped to a path.
            if (split.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && "primary".equalsIgnoreCase(split[0])) {
                // External-storage documents on the primary volume map directly onto the external
                // storage directory.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media documents are looked up by their numeric id in the images table. The row's
                // DATA column is the path.
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            // Document Uris from any other provider give null.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri is queried directly for its DATA column.
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Schemes other than content and file give null.
        return null;
    }

    /**
     * File path of the image a (pre-KitKat) picker returned.
     */
    public static String selectImage(Context context, Intent data) {
        return data == null ? null : getPath(context, data.getData());
    }

    /**
     * Returns the DATA column of the first row, or null when the resolver returns no cursor or no
     * rows. The finally block always closes the cursor. getColumnIndexOrThrow throws if the
     * provider lacks that column.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG (quality 80) to the file, keeping its size.
     */
    public static void compressBmpToFile(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The inner try closes the stream even if compress throws.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Errors are printed, not rethrown, so the caller cannot tell a failed write from a
            // good one.
            e.printStackTrace();
        }
    }

    /**
     * A blurred copy of the same size: three box-blur passes (close to a Gaussian) on a copy
     * shrunk so the radius stays near 10 px, then scaled back up.
     */
    public static Bitmap doBlur(Bitmap source, int radius) {
        // Worked scale: radius 25 gives scale 2, so a 500x300 source becomes 250x150 and r becomes
        // 12. Radius 12 gives scale 1 and r 12. A radius below 1 still gives r 1.
        int scale = Math.max(1, radius / 10);
        int w = Math.max(1, source.getWidth() / scale);
        int h = Math.max(1, source.getHeight() / scale);
        int r = Math.max(1, radius / scale);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // A box blur is separable, so a row pass then a column pass blurs in two dimensions.
        // Repeating three times approaches a Gaussian.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        // ARGB_8888 matches the packed alpha/red/green/blue ints that boxBlur writes.
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        // Filtered scaling back up makes the result exactly the source's size and also smooths the
        // shrink.
        return Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
    }

    /** One box-blur pass along rows or columns, edges clamped. */
    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        // One routine serves both directions: for rows, step 1 walks along a row; for columns,
        // step w walks down one.
        int len = horizontal ? w : h;
        int lines = horizontal ? h : w;
        int step = horizontal ? 1 : w;
        int div = 2 * r + 1;
        // The line is copied first because pixels is overwritten in place while the sliding window
        // still needs the original values.
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = horizontal ? l * w : l;
            for (int i = 0; i < len; i++) {
                line[i] = pixels[base + i * step];
            }
            int a = 0, red = 0, green = 0, blue = 0;
            // Seeds the window for position 0 over -r..r. Clamped indices repeat the edge pixel,
            // so edges do not darken.
            for (int i = -r; i <= r; i++) {
                int c = line[Math.min(len - 1, Math.max(0, i))];
                // Unsigned shift keeps alpha 0..255 even though the int is negative when alpha ≥
                // 128.
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // The mean is truncated. Example with r 1 (div 3) and red values [0,30,60]: window
                // [0,0,30] sums 30, giving 10 at position 0. Sums stay below 255*div, so int
                // cannot overflow.
                pixels[base + i * step] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | blue / div;
                // Slides the window one step: drop the value leaving at i-r and add the one
                // entering at i+r+1, both clamped to the line.
                int out = line[Math.max(0, i - r)];
                int in = line[Math.min(len - 1, i + r + 1)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
