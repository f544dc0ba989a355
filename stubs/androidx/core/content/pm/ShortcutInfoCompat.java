// Stand-in for androidx.core's ShortcutInfoCompat: builds the framework's ShortcutInfo.
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import androidx.core.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {
    final ShortcutInfo info;

    ShortcutInfoCompat(ShortcutInfo info) {
        this.info = info;
    }

    public String getId() {
        return info.getId();
    }

    public static class Builder {
        private final ShortcutInfo.Builder builder;

        public Builder(Context context, String id) {
            builder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setShortLabel(CharSequence label) {
            builder.setShortLabel(label);
            return this;
        }

        public Builder setLongLabel(CharSequence label) {
            builder.setLongLabel(label);
            return this;
        }

        public Builder setIntent(Intent intent) {
            builder.setIntent(intent);
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            builder.setIcon(icon.toIcon());
            return this;
        }

        /**
         * Unlike androidx, build() here makes no checks of its own; androidx throws
         * IllegalArgumentException when the short label is empty or no intent was set.
         */
        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(builder.build());
        }
    }
}
