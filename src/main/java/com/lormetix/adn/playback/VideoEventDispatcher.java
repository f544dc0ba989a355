/*
 * Fans each video and host callback out to a fixed set of BaseVideoListener objects. The
 * constructor takes a snapshot of the caller's list, and each method walks that snapshot, calling
 * the listener method of the same name with the same arguments.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.listener.BaseVideoListener;

import java.util.ArrayList;
import java.util.List;

/** Passes each video and host event on to its listeners, in list order. */
public abstract class VideoEventDispatcher {
    private final List<BaseVideoListener> listeners;

    public VideoEventDispatcher(List<? extends BaseVideoListener> listeners) {
        // Copying means later adds or removals on the caller's list do not change who is called,
        // and a null list throws here rather than at the first event.
        this.listeners = new ArrayList<>(listeners);
    }

    public void onVideoPrepare() {
        for (BaseVideoListener listener : listeners) listener.onVideoPrepare();
    }

    public void onVideoStart() {
        for (BaseVideoListener listener : listeners) listener.onVideoStart();
    }

    public void onVideoPause() {
        for (BaseVideoListener listener : listeners) listener.onVideoPause();
    }

    public void onVideoResume() {
        for (BaseVideoListener listener : listeners) listener.onVideoResume();
    }

    public void onVideoComplete() {
        for (BaseVideoListener listener : listeners) listener.onVideoComplete();
    }

    /**
     * If a listener throws, the exception leaves this loop and the listeners after it in the list
     * are not called; the same holds for every method here.
     */
    public void onVideoError(int code, Exception exception) {
        for (BaseVideoListener listener : listeners) listener.onVideoError(code, exception);
    }

    public void onHostPause() {
        for (BaseVideoListener listener : listeners) listener.onHostPause();
    }

    public void onHostResume() {
        for (BaseVideoListener listener : listeners) listener.onHostResume();
    }

    public void onRelease() {
        for (BaseVideoListener listener : listeners) listener.onRelease();
    }
}
