// Stand-in for the Pili streaming SDK's microphone settings; written from this app's calls.
package com.pili.pldroid.streaming;

public class MicrophoneStreamingSetting {

    private boolean bluetoothSCOEnabled;

    public void setBluetoothSCOEnabled(boolean enabled) {
        this.bluetoothSCOEnabled = enabled;
    }
}
