// Stand-in for androidx.core's ShortcutManagerCompat: the app's dynamic shortcuts, kept by the
// framework's ShortcutManager.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import java.util.ArrayList;
import java.util.List;

public final class ShortcutManagerCompat {
    private ShortcutManagerCompat() {
    }

    private static ShortcutManager manager(Context context) {
        return context.getSystemService(ShortcutManager.class);
    }

    /**
     * Always returns true and calls the framework's pushDynamicShortcut, which exists only from
     * API 30, while androidx falls back to adding the shortcut itself on older releases.
     */
    public static boolean pushDynamicShortcut(Context context, ShortcutInfoCompat shortcut) {
        manager(context).pushDynamicShortcut(shortcut.info);
        return true;
    }

    public static void removeDynamicShortcuts(Context context, List<String> ids) {
        manager(context).removeDynamicShortcuts(ids);
    }

    public static void removeAllDynamicShortcuts(Context context) {
        manager(context).removeAllDynamicShortcuts();
    }

    public static List<ShortcutInfoCompat> getDynamicShortcuts(Context context) {
        List<ShortcutInfoCompat> out = new ArrayList<>();
        for (ShortcutInfo info : manager(context).getDynamicShortcuts()) out.add(new ShortcutInfoCompat(info));
        return out;
    }
}
