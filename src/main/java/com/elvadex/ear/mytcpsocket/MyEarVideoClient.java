/*
 * A lazily created singleton that fronts one NetVideoClient. It passes frame and play-state
 * listener registration, recording and connection calls through to that client. It also keeps its
 * own connection state and the playing flag in PlayState.
 */
package com.elvadex.ear.mytcpsocket;

import android.util.Log;

import com.elvadex.ear.tools.Configuration;

public class MyEarVideoClient {
    private NetVideoClient client = new NetVideoClient();
    public final static int CONNECTSTATE_NONE = 0;
    public final static int CONNECTSTATE_CONNECTING = 1;
    public final static int CONNECTSTATE_CONNECTED = 2;
    public final static int CONNECTSTATE_DISCONNECT = 3;
    public final static int CONNECTSTATE_FAILED = 4;
    private int connectState;
    private final static String TAG = "VideoClient";

    private static volatile MyEarVideoClient myEarClient;

    /**
     * The whole method is synchronized, so only one instance is ever created.
     */
    public static synchronized MyEarVideoClient getInstance() {
        if (myEarClient == null) {
            myEarClient = new MyEarVideoClient();
        }
        return myEarClient;
    }

    public void registerYUVDataListener(IYUVCallback yuvCallback) {
        client.registerYUVDataListener(yuvCallback);
    }

    public void unregisterYUVDataListener(IYUVCallback yuvCallback) {
        client.unregisterYUVDataListener(yuvCallback);
    }

    public void registerPlayStateListener(IPlayStateCallback stateCallback) {
        this.client.registerPlayStateListener(stateCallback);
    }

    public void unregisterPlayStateListener(IPlayStateCallback stateCallback) {
        this.client.unregisterPlayStateListener(stateCallback);
    }

    /**
     * CONNECTING is never set here, so the client is either connected or one of these three.
     */
    public boolean isDisconnected() {
        return connectState == MyEarVideoClient.CONNECTSTATE_DISCONNECT
                || connectState == MyEarVideoClient.CONNECTSTATE_FAILED
                || connectState == MyEarVideoClient.CONNECTSTATE_NONE;
    }

    public boolean isConnected() {
        return connectState == MyEarVideoClient.CONNECTSTATE_CONNECTED;
    }

    public void connect() {
        PlayState.getInstance().setPlaying(true);
        client.connect(Configuration.SERVER_IP, Configuration.SERVER_PORT_VIDEO);
        // Marked connected as soon as client.connect returns, without waiting for any video to
        // arrive.
        connectState = CONNECTSTATE_CONNECTED;
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
        // Clears the playing flag before the client is torn down, the reverse of connect().
        PlayState.getInstance().setPlaying(false);
        client.disconnect();
        connectState = CONNECTSTATE_DISCONNECT;
        Log.i(TAG, "disconnect end");
    }

    public boolean getVideoTaskExist() {
        return client.getVideoTaskExist();
    }

    private MyEarVideoClient() {
    }

    public void startRecording(String fileName) {
        client.startRecording(fileName);

    }

    public void stopRecording() {
        client.stopRecording();
    }
}
