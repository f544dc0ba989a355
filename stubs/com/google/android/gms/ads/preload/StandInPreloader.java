// Part of the Google Mobile Ads SDK stand-in (the SDK cannot be had here; no such class in it):
// the buffers behind its InterstitialAdPreloader and RewardedAdPreloader. Each preload id keeps up
// to its configured number of loaded ads, loads again after each poll, and reports preloaded,
// failed and exhausted to its callback on the main thread. Starting an id again replaces it.
package com.google.android.gms.ads.preload;

import android.os.SystemClock;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class StandInPreloader<T> {
    private final class Buffer {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<T> ads = new ArrayDeque<>();
        int loading;

        Buffer(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }

    private final Function<ResponseInfo, T> ad;
    private final Map<String, Buffer> buffers = new HashMap<>();

    public StandInPreloader(Function<ResponseInfo, T> ad) {
        this.ad = ad;
    }

    public synchronized boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Buffer buffer = new Buffer(configuration, callback);
        buffers.put(preloadId, buffer);
        fill(preloadId, buffer);
        return true;
    }

    public synchronized T poll(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        if (buffer == null || buffer.ads.isEmpty()) return null;
        T polled = buffer.ads.removeFirst();
        if (buffer.ads.isEmpty()) StandInAds.MAIN.post(() -> buffer.callback.onAdsExhausted(preloadId));
        fill(preloadId, buffer);
        return polled;
    }

    public synchronized boolean isAdAvailable(String preloadId) {
        Buffer buffer = buffers.get(preloadId);
        return buffer != null && !buffer.ads.isEmpty();
    }

    private void fill(String preloadId, Buffer buffer) {
        while (buffer.ads.size() + buffer.loading < buffer.configuration.getBufferSize()) {
            buffer.loading++;
            long started = SystemClock.uptimeMillis();
            StandInAds.MAIN.postDelayed(() -> loaded(preloadId, buffer, started), StandInAds.LOAD_MILLIS);
        }
    }

    private void loaded(String preloadId, Buffer buffer, long started) {
        ResponseInfo info;
        synchronized (this) {
            if (buffers.get(preloadId) != buffer) return;
            buffer.loading--;
            LoadAdError error = StandInAds.refusal(StandInAds.context(), buffer.configuration.getAdUnitId());
            if (error != null) {
                buffer.callback.onAdFailedToPreload(preloadId, error);
                return;
            }
            info = StandInAds.served(SystemClock.uptimeMillis() - started);
            buffer.ads.addLast(ad.apply(info));
        }
        buffer.callback.onAdPreloaded(preloadId, info);
    }
}
