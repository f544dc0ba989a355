// Stand-in for Firebase Installations (Firebase cannot be had here): one installation id (FID),
// made at first use and kept for the install in the app's private storage.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;

public class FirebaseInstallations {
    private final SharedPreferences prefs;

    private FirebaseInstallations(Context context) {
        prefs = context.getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE);
    }

    public static FirebaseInstallations getInstance() {
        return FirebaseApp.getInstance().get(FirebaseInstallations.class, FirebaseInstallations::new);
    }

    public synchronized Task<String> getId() {
        String id = prefs.getString("fid", null);
        if (id == null) {
            // A FID: 16 random bytes whose first four bits are 0111, as 22 URL-safe base64 characters.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("fid", id).apply();
        }
        return Tasks.forResult(id);
    }
}
