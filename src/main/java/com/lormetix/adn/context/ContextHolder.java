package com.lormetix.adn.context;

import android.content.Context;

/** The Android context an ad layout's views are made in. */
public class ContextHolder {
    private final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }
}
