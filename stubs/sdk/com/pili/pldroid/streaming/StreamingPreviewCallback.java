// Stand-in for the Pili streaming SDK's preview-frame callback; written from this app's calls (which also override Camera.PreviewCallback's method).
package com.pili.pldroid.streaming;

import android.hardware.Camera;

public interface StreamingPreviewCallback extends Camera.PreviewCallback {
    boolean onPreviewFrame(byte[] data, int width, int height);
}
