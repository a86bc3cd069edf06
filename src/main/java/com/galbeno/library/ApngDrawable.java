/*
 * Parses a PNG or animated PNG from bytes and plays it as an Android Drawable. decode walks the
 * chunks once, collecting the header, the shared chunks, and each frame's control values and
 * compressed data, then framePng wraps each frame's data into a standalone image. The constructor
 * composes frame 0 onto canvasBitmap. start posts this Runnable on a main-looper Handler; each run
 * composes the next frame through renderFrame and reposts itself after that frame's delay,
 * counting plays each time the index wraps. renderFrame depends on being called in index order
 * from 0, because undoing the previous frame's dispose uses savedRegion, which only the previous
 * call sets.
 */
package com.galbeno.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An animated PNG (APNG; a plain PNG is one frame). Each frame is kept compressed, rebuilt as a
 * small PNG and decoded with BitmapFactory when it is due, then composed on one canvas bitmap
 * following the frame's dispose and blend operations. Frames advance on the main thread.
 */
public class ApngDrawable extends Drawable implements Animatable, Runnable {
    /**
     * Eight bytes that every input must begin with; framePng writes the same bytes at the start of
     * each rebuilt frame image.
     */
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Dispose and blend codes as stored in fcTL. Any other dispose value leaves the frame's pixels
     * on the canvas, and any other blend value draws the frame over what is already there.
     */
    private static final int DISPOSE_BACKGROUND = 1;
    private static final int DISPOSE_PREVIOUS = 2;
    private static final int BLEND_SOURCE = 0;

    /**
     * Never empty, because decode always adds at least one frame; start and run index it without
     * checking its size.
     */
    private final List<Frame> frames;
    /**
     * The composed image at the full IHDR size; renderFrame and clear write it, and draw only
     * reads it.
     */
    private final Bitmap canvasBitmap;
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * SRC mode, so a restored savedRegion replaces the pixels under it, transparent ones included,
     * instead of being blended over them.
     */
    private final Paint sourcePaint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy of the area that a DISPOSE_PREVIOUS frame is about to cover, taken before the frame is
     * drawn, and null otherwise; the next renderFrame call pastes it back.
     */
    private Bitmap savedRegion;
    /**
     * 0 means play until stop; taken from acTL in decode and replaceable through setNumPlays.
     */
    private int numPlays;
    private OnPlayLoopListener listener;
    /**
     * -1 until the constructor renders frame 0; start skips re-rendering when this is already 0.
     */
    private int frameIndex = -1;
    /**
     * Complete passes through all frames since the last start.
     */
    private int playCount;
    private boolean running;

    private ApngDrawable(List<Frame> frames, int width, int height, int numPlays) {
        this.frames = frames;
        this.numPlays = numPlays;
        canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(canvasBitmap);
        sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Composing frame 0 here makes the first frame visible before start is ever called.
        renderFrame(0);
    }

    /** The view's drawable if it is an ApngDrawable, else null. */
    public static ApngDrawable getFromView(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof ApngDrawable) {
            return (ApngDrawable) ((ImageView) view).getDrawable();
        }
        return null;
    }

    static ApngDrawable fromFile(File file) throws IOException {
        // The buffer is sized from the file length up front, so the whole file must fit in one
        // array.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            // Loops because one read may return fewer bytes than asked for; reaching end of file
            // early throws instead of decoding a partial buffer.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("short read: " + file);
                }
                read += n;
            }
        } finally {
            // Closed in finally, so the stream is released even when the read throws.
            in.close();
        }
        return decode(data);
    }

    static ApngDrawable decode(byte[] data) throws IOException {
        // Input shorter than 20 bytes, or not starting with SIGNATURE, is rejected before any
        // chunk is read.
        if (data.length < 20 || !Arrays.equals(Arrays.copyOf(data, 8), SIGNATURE)) {
            throw new IOException("not a PNG file");
        }
        ByteBuffer buf = ByteBuffer.wrap(data);
        byte[] ihdr = null;
        int numPlays = 0;
        boolean animated = false;
        boolean seenIdat = false;
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        List<Frame> frames = new ArrayList<Frame>();
        Frame current = null;
        // Chunks start after the 8 signature bytes. Each chunk is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so 12 bytes is the least one chunk can take.
        int pos = 8;
        while (pos + 12 <= data.length) {
            int length = buf.getInt(pos);
            int start = pos + 8;
            // A length with the top bit set reads as negative; that, or a chunk running past the
            // end of the data, stops decoding with an error. Chunk CRCs are not verified.
            if (length < 0 || start + length + 4 > data.length) {
                throw new IOException("truncated PNG chunk");
            }
            String type = new String(data, pos + 4, 4, "US-ASCII");
            // pos moves on before the type is examined, so every branch, including ignored types,
            // continues with the next chunk.
            pos = start + length + 4;
            if ("IHDR".equals(type)) {
                ihdr = Arrays.copyOfRange(data, start, start + length);
            } else if ("acTL".equals(type)) {
                animated = true;
                // acTL holds the frame count first and the play count at offset 4; only the play
                // count is used.
                numPlays = buf.getInt(start + 4);
            } else if ("fcTL".equals(type)) {
                // Each fcTL opens a new frame, and the data chunks that follow are appended to it
                // until the next fcTL.
                current = new Frame();
                current.width = buf.getInt(start + 4);
                current.height = buf.getInt(start + 8);
                current.x = buf.getInt(start + 12);
                current.y = buf.getInt(start + 16);
                int num = buf.getShort(start + 20) & 0xFFFF;
                int den = buf.getShort(start + 22) & 0xFFFF;
                // Delay in ms from the fraction num/den of a second, with den 0 treated as 100 and
                // a floor of 16 ms. Example: num 1, den 10 gives 1*1000/10 = 100 ms, while num 1,
                // den 100 gives 10, which is raised to 16.
                current.delay = Math.max(16, num * 1000 / (den == 0 ? 100 : den));
                current.dispose = data[start + 24];
                current.blend = data[start + 25];
                frames.add(current);
            } else if ("IDAT".equals(type)) {
                seenIdat = true;
                if (current != null) {
                    // IDAT seen before any fcTL has no frame to join and is skipped here; it is
                    // kept only when the input falls back to one still frame.
                    current.data.write(data, start, length);
                }
            } else if ("fdAT".equals(type)) {
                if (current != null && length > 4) {
                    // fdAT starts with a 4-byte sequence number, which is dropped; the rest has
                    // the same form as IDAT data, and the pieces are joined in file order.
                    current.data.write(data, start + 4, length - 4);
                }
            } else if ("IEND".equals(type)) {
                break;
            } else if (!seenIdat) {
                // Other chunks before the first IDAT are copied whole, with length and CRC, into
                // every rebuilt frame; unknown chunks after it are dropped.
                shared.write(data, start - 8, length + 12);
            }
        }
        if (ihdr == null || ihdr.length < 8) {
            throw new IOException("PNG without IHDR");
        }
        // IHDR starts with the big-endian width, then the height, and these set the canvas size.
        int width = ByteBuffer.wrap(ihdr).getInt(0);
        int height = ByteBuffer.wrap(ihdr).getInt(4);
        // Without acTL, or with acTL but no fcTL, the original bytes are decoded as a single still
        // frame.
        if (!animated || frames.isEmpty()) {
            Frame still = new Frame();
            still.width = width;
            still.height = height;
            still.delay = 100;
            still.png = data;
            frames.clear();
            frames.add(still);
        } else {
            // Every frame gets a standalone image, and data is then nulled so the collected stream
            // can be freed.
            for (Frame frame : frames) {
                frame.png = framePng(ihdr, shared.toByteArray(), frame);
                frame.data = null;
            }
        }
        return new ApngDrawable(frames, width, height, numPlays);
    }

    /**
     * Builds a complete image for one frame: SIGNATURE, the original IHDR with width and height
     * replaced by the frame's size, the shared chunks unchanged, all frame data in one IDAT, and
     * an empty IEND. Example: a 20x10 frame in a 100x100 file gets an IHDR saying 20x10 and keeps
     * the remaining header fields.
     */
    private static byte[] framePng(byte[] ihdr, byte[] shared, Frame frame) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(SIGNATURE);
        byte[] header = ihdr.clone();
        ByteBuffer.wrap(header).putInt(0, frame.width).putInt(4, frame.height);
        writeChunk(out, "IHDR", header);
        out.write(shared);
        writeChunk(out, "IDAT", frame.data.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Writes one chunk in the layout decode reads: big-endian length, type, data, then a CRC32
     * over type plus data; the int cast keeps the low 32 bits of the CRC.
     */
    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * Composes frame index onto canvasBitmap. Index 0 starts from a fully transparent canvas; any
     * other index first applies the previous frame's dispose, so calls must come in order, as
     * start and run make them.
     */
    private void renderFrame(int index) {
        if (index == 0) {
            canvasBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            Frame previous = frames.get(index - 1);
            if (previous.dispose == DISPOSE_BACKGROUND) {
                clear(previous);
            } else if (previous.dispose == DISPOSE_PREVIOUS && savedRegion != null) {
                // Puts back what lay under the previous frame before that frame was drawn.
                canvas.drawBitmap(savedRegion, previous.x, previous.y, sourcePaint);
            }
        }
        Frame frame = frames.get(index);
        savedRegion = null;
        // The area is copied before drawing, so the next call can restore exactly what lay under
        // this frame.
        if (frame.dispose == DISPOSE_PREVIOUS) {
            savedRegion = Bitmap.createBitmap(canvasBitmap, frame.x, frame.y, frame.width, frame.height);
        }
        // Every shown frame is decoded here on the calling thread. A null result leaves the canvas
        // as disposed, but frameIndex still advances.
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame.png, 0, frame.png.length);
        if (bitmap != null) {
            // BLEND_SOURCE clears the frame's area first, so the frame's transparent pixels
            // replace the canvas pixels instead of letting them show through; otherwise the null
            // paint draws the frame over the existing pixels.
            if (frame.blend == BLEND_SOURCE) {
                clear(frame);
            }
            canvas.drawBitmap(bitmap, frame.x, frame.y, null);
            // Recycled at once, because only the pixels it left on canvasBitmap are needed.
            bitmap.recycle();
        }
        frameIndex = index;
        invalidateSelf();
    }

    /**
     * Makes the frame's rectangle fully transparent; the clip limits CLEAR to that area, and
     * save/restore keeps the clip from affecting later draws.
     */
    private void clear(Frame frame) {
        canvas.save();
        canvas.clipRect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.restore();
    }

    /** How many times start() plays the frames; 0 plays until stop(). */
    public void setNumPlays(int numPlays) {
        this.numPlays = numPlays;
    }

    /** Called after each play with isRunning true, and with false when the last play ends. */
    public void setOnPlayLoopListener(OnPlayLoopListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts from frame 0 with playCount reset, and does nothing if already running; the first
     * advance comes after frame 0's own delay.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        playCount = 0;
        if (frameIndex != 0) {
            renderFrame(0);
        }
        handler.postDelayed(this, frames.get(0).delay);
    }

    /** Stops at the current frame; the listener is not called. */
    @Override
    public void stop() {
        running = false;
        // Drops the pending advance; a later start begins again at frame 0.
        handler.removeCallbacks(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Advances one frame. Example with three frames and numPlays 2: frames 0, 1, 2, then the wrap
     * gives playCount 1 and playLoop(1, true); frames 0, 1, 2 again, then playCount 2 reaches
     * numPlays, so playLoop(2, false) fires and frame 2 stays shown. With numPlays 0 it wraps
     * forever.
     */
    @Override
    public void run() {
        if (!running) {
            return;
        }
        int next = frameIndex + 1;
        if (next >= frames.size()) {
            playCount++;
            if (numPlays > 0 && playCount >= numPlays) {
                running = false;
                if (listener != null) {
                    listener.playLoop(playCount, false);
                }
                return;
            }
            if (listener != null) {
                listener.playLoop(playCount, true);
            }
            next = 0;
        }
        renderFrame(next);
        handler.postDelayed(this, frames.get(next).delay);
    }

    /**
     * Scales the whole composed bitmap into the bounds; the paint filters the scaling and carries
     * the alpha and color filter.
     */
    @Override
    public void draw(Canvas target) {
        target.drawBitmap(canvasBitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return canvasBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return canvasBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Always translucent, because frames may hold transparent pixels and setAlpha can fade the
     * image.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * One animation frame: its rectangle on the canvas, its delay in ms, its dispose and blend
     * codes, data collecting compressed pixels during decode, and png, the standalone image that
     * takes data's place afterwards.
     */
    private static class Frame {
        int x;
        int y;
        int width;
        int height;
        int delay;
        int dispose;
        int blend;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] png;
    }

    /**
     * playsNum is the play count reached so far; isRunning says whether another play follows.
     */
    public interface OnPlayLoopListener {
        void playLoop(int playsNum, boolean isRunning);
    }
}
