package com.lormetix.adn.text;

import android.content.Context;
import android.widget.TextView;

/** The TextView of an ad layout, with a switch for the layout's view feature. */
public class AdTextView extends TextView {
    public boolean featureEnabled;

    public AdTextView(Context context) {
        super(context);
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }
}
