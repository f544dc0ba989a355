// Stand-in for Firebase Remote Config (Firebase cannot be had here). The config server is replaced by
// a data file per project, server/<project_id>.json on the class path ({"latency_ms": n,
// "parameters": {key: value}}; no file answers 404), answering after latency_ms. Fetches within the
// minimum fetch interval of the last successful one are throttled; activate makes the last fetched
// values active and keeps them for the install in files/remote_config_active.json.
package com.google.firebase.remoteconfig;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final int LAST_FETCH_STATUS_THROTTLED = 2;
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final ScheduledExecutorService SERVER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "remote-config-server");
        thread.setDaemon(true);
        return thread;
    });

    private final String projectId;
    private final File activeFile;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private long fetchTimeMillis = -1L;
    private Map<String, String> fetched;
    private long fetchedAt = -1L;
    private Map<String, String> active = new HashMap<>();
    private long activeAt = -1L;

    private FirebaseRemoteConfig(Context context, String projectId) {
        this.projectId = projectId;
        activeFile = new File(context.getFilesDir(), "remote_config_active.json");
        try {
            JSONObject kept = new JSONObject(new String(Files.readAllBytes(activeFile.toPath()), StandardCharsets.UTF_8));
            active = parameters(kept);
            activeAt = kept.getLong("fetched_at");
        } catch (Exception e) {
            // Nothing activated yet on this install.
        }
    }

    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        return app.get(FirebaseRemoteConfig.class, context -> new FirebaseRemoteConfig(context, app.getOptions().getProjectId()));
    }

    private static Map<String, String> parameters(JSONObject json) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        JSONObject parameters = json.getJSONObject("parameters");
        for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, parameters.getString(key));
        }
        return out;
    }

    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        long time = fetchTimeMillis;
        int status = lastFetchStatus;
        FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            public long getFetchTimeMillis() { return time; }
            public int getLastFetchStatus() { return status; }
            public FirebaseRemoteConfigSettings getConfigSettings() { return current; }
        };
    }

    public Task<Void> fetch() {
        return fetch(getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds());
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (this) {
            long until = fetchTimeMillis + minimumFetchIntervalInSeconds * 1000L;
            // A fetch inside the minimum interval fails here with a throttled exception, unlike
            // the SDK, which completes it successfully from the values it fetched before and
            // throws that exception only after the server's throttling responses.
            if (fetchTimeMillis >= 0 && System.currentTimeMillis() < until) {
                lastFetchStatus = LAST_FETCH_STATUS_THROTTLED;
                return failed(new FirebaseRemoteConfigFetchThrottledException(until));
            }
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        long latency = 0L;
        Map<String, String> answer = null;
        Exception failure = null;
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("server/" + projectId + ".json")) {
            if (in == null) throw new FirebaseRemoteConfigServerException(404, "no Remote Config for project " + projectId);
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            latency = json.optLong("latency_ms");
            answer = parameters(json);
        } catch (Exception e) {
            failure = e;
        }
        Map<String, String> values = answer;
        Exception error = failure;
        // The settings' fetch timeout is never applied, so the answer always waits the full
        // latency_ms, whereas the SDK fails a fetch whose connection outlasts that timeout.
        SERVER.schedule(() -> {
            synchronized (this) {
                lastFetchStatus = error == null ? LAST_FETCH_STATUS_SUCCESS : LAST_FETCH_STATUS_FAILURE;
                if (error == null) {
                    fetchTimeMillis = System.currentTimeMillis();
                    fetched = values;
                    fetchedAt = fetchTimeMillis;
                }
            }
            if (error == null) done.setResult(null);
            else done.setException(error);
        }, latency, TimeUnit.MILLISECONDS);
        return done.getTask();
    }

    /** Makes the last fetched values active if they are newer than the active ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetchedAt <= activeAt) return Tasks.forResult(false);
        try (FileOutputStream out = new FileOutputStream(activeFile)) {
            JSONObject kept = new JSONObject().put("fetched_at", fetchedAt).put("parameters", new JSONObject(fetched));
            out.write(kept.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return failed(e);
        }
        active = fetched;
        activeAt = fetchedAt;
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().continueWithTask(Runnable::run, done -> done.isSuccessful() ? activate() : failed(done.getException()));
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        // Only active keys are listed; the SDK also includes keys that have just a default value.
        for (String key : active.keySet()) all.put(key, getValue(key));
        return all;
    }

    /** The active value of [key], or the static "" when it has none. */
    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        // No defaults can be set in this stub, so a missing key is always static and
        // VALUE_SOURCE_DEFAULT never occurs, unlike the SDK, where values given to
        // setDefaultsAsync come back with that source.
        int source = value == null ? VALUE_SOURCE_STATIC : VALUE_SOURCE_REMOTE;
        String text = value == null ? "" : value;
        return new FirebaseRemoteConfigValue() {
            public String asString() { return text; }
            public int getSource() { return source; }
        };
    }
}
