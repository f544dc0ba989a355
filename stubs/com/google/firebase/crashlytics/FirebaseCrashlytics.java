// Stand-in for Firebase Crashlytics (Firebase cannot be had here). Reports (recorded errors, and the
// crash its handler sees) are written under files/crashlytics/unsent; sending moves them to
// files/crashlytics/sent, the stand-in's report server. With collection on, they go at once and at
// the next start; a crash seen in one run is reported by didCrashOnPreviousExecution in the next.
package com.google.firebase.crashlytics;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    /** The instance of the running app, which the process-wide crash handler reports to. */
    private static volatile FirebaseCrashlytics current;
    private static boolean handlerSet;

    private final SharedPreferences prefs;
    private final File unsent;
    private final File sent;
    private final File crashMarker;
    private final boolean crashedBefore;
    private final List<String> logs = new ArrayList<>();
    private final Map<String, String> keys = new TreeMap<>();
    private String userId = "";
    private int count;

    private FirebaseCrashlytics(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE);
        File dir = new File(context.getFilesDir(), "crashlytics");
        unsent = new File(dir, "unsent");
        sent = new File(dir, "sent");
        unsent.mkdirs();
        sent.mkdirs();
        crashMarker = new File(dir, "crashed");
        crashedBefore = crashMarker.delete();
        if (isCollectionEnabled()) sendUnsentReports();
        current = this;
        synchronized (FirebaseCrashlytics.class) {
            if (handlerSet) return;
            handlerSet = true;
            Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                current.crashed(e);
                if (next != null) next.uncaughtException(thread, e);
            });
        }
    }

    public static FirebaseCrashlytics getInstance() {
        return FirebaseApp.getInstance().get(FirebaseCrashlytics.class, FirebaseCrashlytics::new);
    }

    private boolean isCollectionEnabled() {
        return prefs.getBoolean("collection_enabled", true);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("collection_enabled", enabled).apply();
    }

    public boolean didCrashOnPreviousExecution() {
        return crashedBefore;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public void recordException(Throwable throwable) {
        write("non-fatal", throwable);
        if (isCollectionEnabled()) sendUnsentReports();
    }

    private void crashed(Throwable throwable) {
        write("fatal", throwable);
        try {
            crashMarker.createNewFile();
        } catch (IOException ignored) {
            // The next run then does not know of the crash.
        }
    }

    private synchronized void write(String kind, Throwable throwable) {
        File report = new File(unsent, System.currentTimeMillis() + "-" + (++count) + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println(kind + " user=" + userId + " keys=" + keys);
            for (String line : logs) out.println("log: " + line);
            throwable.printStackTrace(out);
        } catch (IOException ignored) {
            // A report that cannot be written is lost, as on a full disk.
        }
    }

    public synchronized void sendUnsentReports() {
        File[] reports = unsent.listFiles();
        if (reports != null) for (File report : reports) report.renameTo(new File(sent, report.getName()));
    }
}
