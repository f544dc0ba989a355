// Stand-in for Firebase's FirebaseApp (Firebase cannot be had here). As the SDK's start-up provider
// does once per process, the default app is made from the app's Firebase settings when the app
// carries them; each Firebase product is one instance per app.
package com.google.firebase;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();
    /** The application (the process, for the SDK) the default app was started in. */
    private static Application startedIn;

    private final Context context;
    private final String name;
    private final FirebaseOptions options;
    private final Map<Class<?>, Object> products = new HashMap<>();

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.options = options;
    }

    private static void start() {
        Application application = ActivityThread.currentApplication();
        if (application == null || application == startedIn) return;
        startedIn = application;
        apps.clear();
        FirebaseOptions options = FirebaseOptions.fromResource(application);
        if (options != null) apps.put(DEFAULT_APP_NAME, new FirebaseApp(application, DEFAULT_APP_NAME, options));
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        start();
        return new ArrayList<>(apps.values());
    }

    public static synchronized FirebaseApp getInstance() {
        start();
        FirebaseApp app = apps.get(DEFAULT_APP_NAME);
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        start();
        if (apps.containsKey(DEFAULT_APP_NAME)) throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
        FirebaseApp app = new FirebaseApp(context, DEFAULT_APP_NAME, options);
        apps.put(DEFAULT_APP_NAME, app);
        return app;
    }

    public void delete() {
        synchronized (FirebaseApp.class) {
            apps.remove(name);
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    /** This app's instance of the product [type], made by [make] from the app's context on first use. */
    public synchronized <T> T get(Class<T> type, Function<Context, T> make) {
        Object product = products.get(type);
        if (product == null) products.put(type, product = make.apply(context));
        return type.cast(product);
    }
}
