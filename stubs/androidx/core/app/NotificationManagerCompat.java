// Stand-in for androidx.core's NotificationManagerCompat: the app-level notification switch,
// read from the framework's NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(NotificationManager manager) {
        this.manager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public boolean areNotificationsEnabled() {
        // Framework call on every API level here; androidx makes it only from API 24, reading app
        // ops below.
        return manager.areNotificationsEnabled();
    }
}
