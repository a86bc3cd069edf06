/*
 * Wraps another request body and passes its type, length and bytes through unchanged, adding
 * progress reports. writeTo puts a counting sink between the delegate and the real sink, and each
 * write that changes the whole-number percentage calls loading. Subclasses supply loading.
 */
package com.pritatix.mediaplay.network;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a body and reports, through loading, the percentage (0-100) written so far, each time it
 * changes.
 */
public abstract class UploadRequestBody extends RequestBody {

    private final RequestBody delegate;

    public UploadRequestBody(RequestBody delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs on whatever thread writes the body, not necessarily the main thread, so UI work in it
     * must be posted.
     */
    public abstract void loading(int progress);

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per write. If the delegate reports -1 (unknown length), total is not positive
        // and every report is 0.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;
            // Starting at -1 makes the first chunk report even when it rounds to 0%.
            private int last = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The bytes are passed on before being counted, so a reported percentage never
                // runs ahead of what the real sink received.
                super.write(source, byteCount);
                written += byteCount;
                // Integer percentage, truncated: with total 2000 and 500 bytes written,
                // 500*100/2000 = 25. Repeated 25s are dropped by the check below.
                int progress = total > 0 ? (int) (written * 100 / total) : 0;
                if (progress != last) {
                    last = progress;
                    loading(progress);
                }
            }
        });
        delegate.writeTo(counting);
        // Okio.buffer holds bytes until it emits them. Without this flush the last chunk might
        // never reach the forwarding write, leaving the final report short of 100.
        counting.flush();
    }
}
