package com.elvadex.ear.mytcpsocket;

/**
 * The video client's state. type: 0 decoding started, 1 decoding ended, 3 recording started,
 * 4 recording ended, 5 recorded time (utcPlay, in milliseconds).
 */
public interface IPlayStateCallback {
    void callbackState(int type, int playState, int writeBytes, long utcPlay);

    void callbackPlayUTC(long utc);
}
