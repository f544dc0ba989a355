// Stand-in for the Facebook SDK's login (sign-in service, not available here). A login starts the
// login Activity for result; its result, forwarded through the CallbackManager, signs the
// install's user in with the requested permissions (RESULT_OK), cancels (RESULT_CANCELED) or
// fails (any other result).
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

public class LoginManager {
    /** The request code the login Activity answers with. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    // The open login: its permissions and the app it signs into.
    private Set<String> requested;
    private Context context;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            Set<String> permissions = requested;
            requested = null;
            if (permissions == null) return;
            if (resultCode == Activity.RESULT_OK) {
                AccessToken token = new AccessToken(userId(context), permissions, Collections.emptySet(),
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException("the login ended with result " + resultCode));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requested = new LinkedHashSet<>(permissions);
        context = activity.getApplicationContext();
        Intent login = new Intent("com.facebook.login.LOGIN").setPackage(activity.getPackageName())
                .putExtra("permissions", permissions.toArray(new String[0]));
        activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The user this install signs in as, made on the first login. */
    private static String userId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("facebook.standin", Context.MODE_PRIVATE);
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", String.valueOf(new Random().nextLong() & Long.MAX_VALUE)).commit();
        }
        return prefs.getString("user_id", "");
    }
}
