package com.lormetix.adn.listener;

/** Receives a video ad's events from a VideoEventDispatcher; every method does nothing by default. */
public abstract class BaseVideoListener {
    public void onVideoPrepare() {
    }

    public void onVideoStart() {
    }

    public void onVideoPause() {
    }

    public void onVideoResume() {
    }

    public void onVideoComplete() {
    }

    public void onVideoError(int code, Exception exception) {
    }

    public void onHostPause() {
    }

    public void onHostResume() {
    }

    public void onRelease() {
    }
}
