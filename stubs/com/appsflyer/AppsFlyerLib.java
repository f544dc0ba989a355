// Stand-in for the AppsFlyer SDK (attribution service, not available here). Keeps what it is
// given and logs it; answers the launch request on the main looper with success and, once per
// install, conversion data for an organic install; resolves links handed to performDeepLinking
// into the link and its query parameters. The AppsFlyer id and install time live in the app's
// private storage; the rest is process-global, like the SDK itself.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.appsflyer.share.AFAdRevenueData;
import com.appsflyer.share.AppsFlyerConsent;
import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.SessionReadyListener;
import com.appsflyer.share.attribution.AppsFlyerRequestListener;
import com.appsflyer.share.deeplink.DeepLink;
import com.appsflyer.share.deeplink.DeepLinkListener;
import com.appsflyer.share.deeplink.DeepLinkResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance = new AppsFlyerLib();

    // What the SDK was given, kept for inspection.
    public String devKey;
    public String host;
    public boolean debugLog;
    public boolean tcfDataCollection;
    public String oneLinkId;
    public AppsFlyerConsent consent;
    public String uninstallToken;
    public int launches;
    public final List<Object[]> events = new ArrayList<>();
    public final List<Object[]> adRevenues = new ArrayList<>();
    public AppsFlyerConversionListener conversionListener;
    public DeepLinkListener deepLinkListener;
    public SessionReadyListener sessionReadyListener;
    /** The launch request not yet answered; the answer goes to whoever takes it first. */
    public AppsFlyerRequestListener pendingRequest;
    private Context context;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** A fresh SDK, as in a new process. */
    public static void reset() {
        instance = new AppsFlyerLib();
    }

    public String getSdkVersion() {
        return "7.0.0-standin";
    }

    public void setHost(String hostPrefix, String hostName) {
        host = hostPrefix.isEmpty() ? hostName : hostPrefix + "." + hostName;
        Log.d(TAG, "host " + host);
    }

    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context ctx) {
        devKey = key;
        conversionListener = listener;
        context = ctx.getApplicationContext();
        Log.d(TAG, "init with dev key " + key);
        return this;
    }

    public void registerSessionReadyListener(SessionReadyListener listener) {
        sessionReadyListener = listener;
    }

    public void enableTCFDataCollection(boolean enabled) {
        tcfDataCollection = enabled;
        Log.d(TAG, "TCF data collection " + enabled);
    }

    public void setAppInviteOneLink(String id) {
        oneLinkId = id;
        Log.d(TAG, "OneLink id " + id);
    }

    public void collectDataFromLauncherActivity(Activity activity) {
        Log.d(TAG, "launcher activity " + activity.getComponentName());
    }

    public String getAppsFlyerUID(Context ctx) {
        return install(ctx).getString("uid", null);
    }

    /** A later session. */
    public void start() {
        launches++;
        Log.d(TAG, "session " + launches);
    }

    /** The launch request: answered on the main looper. */
    public void start(AppsFlyerRequestListener listener) {
        start();
        pendingRequest = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            AppsFlyerRequestListener answer = pendingRequest;
            pendingRequest = null;
            if (answer == null) return;
            answer.onSuccess();
            SharedPreferences install = install(context);
            if (conversionListener != null && !install.getBoolean("conversion_sent", false)) {
                install.edit().putBoolean("conversion_sent", true).commit();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Map<String, Object> data = new HashMap<>();
                data.put("af_status", "Organic");
                data.put("is_first_launch", true);
                data.put("install_time", format.format(install.getLong("install_time", 0)));
                conversionListener.onConversionDataSuccess(data);
            }
        });
    }

    public void updateServerUninstallToken(Context ctx, String token) {
        uninstallToken = token;
        Log.d(TAG, "uninstall token " + token);
    }

    /** Resolves [link] into its click event, the link and its query parameters, on the main looper. */
    public void performDeepLinking(String link, boolean fromIntent) {
        Log.d(TAG, "deep link " + link + (fromIntent ? " from an intent" : ""));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (deepLinkListener == null) return;
            Uri uri = Uri.parse(link);
            DeepLinkResult result;
            try {
                if (uri.getScheme() == null) throw new JSONException("not a link: " + link);
                JSONObject click = new JSONObject().put("link", link);
                if (uri.isHierarchical()) {
                    for (String name : uri.getQueryParameterNames()) click.put(name, uri.getQueryParameter(name));
                }
                result = new DeepLinkResult(new DeepLink(click, false), null);
            } catch (JSONException e) {
                result = new DeepLinkResult(null, DeepLinkResult.Error.UNEXPECTED);
            }
            deepLinkListener.onDeepLinking(result);
        });
    }

    public void logEvent(Context ctx, String name, Map<String, Object> values) {
        events.add(new Object[] {name, values});
        Log.d(TAG, "event " + name + " " + values);
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> parameters) {
        adRevenues.add(new Object[] {data, parameters});
        Log.d(TAG, "ad revenue " + data + " " + parameters);
    }

    public void setConsentData(AppsFlyerConsent data) {
        consent = data;
        Log.d(TAG, "consent " + data);
    }

    /** This install's id and install time, made on first use. */
    private static SharedPreferences install(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("appsflyer.standin", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            long now = System.currentTimeMillis();
            prefs.edit().putString("uid", now + "-" + (new Random().nextLong() & Long.MAX_VALUE))
                    .putLong("install_time", now).commit();
        }
        return prefs;
    }
}
