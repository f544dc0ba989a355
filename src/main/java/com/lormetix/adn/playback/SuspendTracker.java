/*
 * Measures how long an ad video actually plays, leaving out spans when the host or the video is
 * paused, and tells Callback listeners about start timeouts, long host pauses and the final played
 * time. Video and host lifecycle events drive setState. Each SUSPEND-to-PLAYING switch there
 * becomes a Node in suspendNodes, and onRelease drains those nodes to get the result. Host pauses
 * are timed separately through pauseStart and paused, and reportSuspend sends onSuspended when a
 * pause lasted at least minDuration. onVideoPrepare schedules timeoutTask, and start, error and
 * release remove it.
 */
package com.lormetix.adn.playback;

import android.os.SystemClock;

import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.listener.BaseVideoListener;
import com.lormetix.adn.model.AdModel;
import com.lormetix.adn.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class SuspendTracker extends VideoEventDispatcher {
    /**
     * Holds completed suspend intervals. setState appends one on each SUSPEND-to-PLAYING switch,
     * onVideoStart clears them and onRelease drains them.
     */
    public final Queue<Node> suspendNodes = new ConcurrentLinkedQueue<>();
    /**
     * Filled from the constructor's listeners. onRelease empties it after the final onResumed, so
     * later events reach no callback.
     */
    public final List<Callback> callbacks = new ArrayList<>();
    // Suspends shorter than this (ms) are not reported.
    public final int minDuration;
    /**
     * Video length from the ad model; onRelease reports it as the played time once the video has
     * completed.
     */
    public final int maxDuration;
    public volatile boolean started = false;
    public volatile boolean finished = false;
    public boolean paused = false;
    public boolean videoPaused = false;
    /**
     * Elapsed-realtime start of the pending host pause; zero means reportSuspend has nothing to
     * report.
     */
    public long pauseStart = 0;
    public volatile long playStart = 0;
    /**
     * Set only on a PLAYING-to-SUSPEND switch, so repeated SUSPEND calls keep the earliest start.
     */
    public volatile long suspendStart = 0;
    public volatile State state = State.UNKNOWN;
    /**
     * Scheduled for 5000 ms after onVideoPrepare; start, error and release remove it, so onTimeout
     * is reached only when none of those comes within that delay.
     */
    public final Runnable timeoutTask = () -> {
        for (Callback callback : getCallbacks()) {
            callback.onTimeout();
        }
    };

    public enum State {
        SUSPEND,
        PLAYING,
        UNKNOWN
    }

    public static abstract class Callback extends BaseVideoListener {
        public abstract void onTimeout();

        public void onResumed(long duration) {
        }

        public void onSuspended(long duration) {
        }
    }

    // Reports the played time without suspended intervals, or the full duration once finished.
    @Override
    public void onRelease() {
        super.onRelease();
        // Forcing PLAYING first closes any open suspend into a node, so the drain below counts it.
        setState(State.PLAYING);
        ThreadUtils.removeCallbacks(this.timeoutTask);
        long playedDuration;
        if (this.finished) {
            playedDuration = this.maxDuration;
        } else if (this.started) {
            long suspendedTotal = 0;
            while (true) {
                Node node = this.suspendNodes.poll();
                if (node == null) {
                    break;
                }
                suspendedTotal += node.endTime - node.startTime;
            }
            // Example: started at 10,000 ms and released at 40,000 ms, with nodes of 3,000 and
            // 2,000 ms, gives 25,000 ms played.
            playedDuration = (SystemClock.elapsedRealtime() - this.playStart) - suspendedTotal;
        } else {
            playedDuration = 0;
        }
        ThreadUtils.runOnMainThread(() -> {
            List<Callback> callbacks = getCallbacks();
            for (Callback callback : callbacks) {
                callback.onResumed(playedDuration);
            }
            // Clearing makes the final report go out only once.
            callbacks.clear();
        });
    }

    @Override
    public void onVideoResume() {
        super.onVideoResume();
        // While the host is still paused, restarting pauseStart makes reportSuspend time the host
        // pause from this video resume onward.
        if (this.paused) {
            this.pauseStart = SystemClock.elapsedRealtime();
        } else {
            setState(State.PLAYING);
        }
        this.videoPaused = false;
    }

    @Override
    public void onVideoStart() {
        super.onVideoStart();
        setState(State.PLAYING);
        this.suspendNodes.clear();
        this.playStart = SystemClock.elapsedRealtime();
        ThreadUtils.removeCallbacks(this.timeoutTask);
        this.started = true;
    }

    @Override
    public void onHostResume() {
        super.onHostResume();
        // Must run before paused is cleared, because reportSuspend discards the pause when paused
        // is false.
        reportSuspend();
        this.paused = false;
        // A video paused by its own event stays SUSPEND until onVideoResume.
        if (this.videoPaused) {
            return;
        }
        setState(State.PLAYING);
    }

    @Override
    public void onHostPause() {
        super.onHostPause();
        this.paused = true;
        this.pauseStart = SystemClock.elapsedRealtime();
        setState(State.SUSPEND);
    }

    @Override
    public void onVideoPause() {
        super.onVideoPause();
        // Flushes a pending host pause before the video's own pause takes over the state.
        reportSuspend();
        this.videoPaused = true;
        setState(State.SUSPEND);
    }

    @Override
    public void onVideoError(int code, Exception exception) {
        super.onVideoError(code, exception);
        setState(State.SUSPEND);
        ThreadUtils.removeCallbacks(this.timeoutTask);
    }

    @Override
    public void onVideoComplete() {
        super.onVideoComplete();
        this.finished = true;
    }

    @Override
    public void onVideoPrepare() {
        super.onVideoPrepare();
        // Cancelled by start, error or release; otherwise timeoutTask runs after 5 seconds.
        ThreadUtils.postDelayed(this.timeoutTask, 5000L);
    }

    public final void reportSuspend() {
        long start = this.pauseStart;
        // Example: with minDuration 3,000 ms, a 2,000 ms host pause is dropped and a 4,000 ms one
        // is reported; pauseStart is reset either way.
        if (start != 0) {
            if (!this.paused) {
                this.pauseStart = 0L;
                return;
            }
            long pausedDuration = SystemClock.elapsedRealtime() - start;
            if (pausedDuration < this.minDuration) {
                this.pauseStart = 0L;
                return;
            }
            this.pauseStart = 0L;
            for (Callback callback : getCallbacks()) {
                callback.onSuspended(pausedDuration);
            }
        }
    }

    public static class Node {
        public long endTime;
        public long startTime;

        public Node(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            // Example output for nodes 1,000 to 4,500: duration = 4500 - 1000 = 3500 (ms).
            return String.format(Locale.getDefault(), "VideoSuspendNode { duration = %d - %d = %d (ms) }", this.endTime, this.startTime, this.endTime - this.startTime);
        }
    }

    public final List<Callback> getCallbacks() {
        return this.callbacks;
    }

    public SuspendTracker(AdModel adModel, List listeners) {
        super(listeners);
        getCallbacks().addAll(listeners);
        // Multiplying by 1000 turns seconds into milliseconds; a value of 3 gives 3,000 ms.
        minDuration = ConfigReader.getInt("skvsdd", 3, adModel) * 1000;
        maxDuration = adModel.getVideoDuration();
    }

    // Records each SUSPEND -> PLAYING interval; a suspend before playback has begun is ignored.
    public synchronized void setState(State state) {
        switch (state) {
            case SUSPEND:
                if (this.state == State.UNKNOWN) {
                    break;
                } else {
                    if (this.state == State.PLAYING) {
                        this.suspendStart = SystemClock.elapsedRealtime();
                    }
                    this.state = state;
                    break;
                }
            case PLAYING:
                // PLAYING from UNKNOWN or PLAYING only records the state, and no node is made.
                if (this.state == State.SUSPEND) {
                    this.suspendNodes.offer(new Node(this.suspendStart, SystemClock.elapsedRealtime()));
                    this.suspendStart = 0L;
                }
                this.state = state;
                break;
        }
    }
}
