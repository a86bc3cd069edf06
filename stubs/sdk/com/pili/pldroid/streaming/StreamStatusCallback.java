// Stand-in for the Pili streaming SDK's stream-status callback; written from this app's calls.
package com.pili.pldroid.streaming;

public interface StreamStatusCallback {
    void notifyStreamStatusChanged(StreamingProfile.StreamStatus streamStatus);
}
