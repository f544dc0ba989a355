/*
 * Gives an ad layout's text piece a fixed build order: create(holder) asks the subclass first for
 * its view and then for its controller, storing both in public fields. The subclass supplies both
 * factories and every text setter.
 */
package com.lormetix.adn.text;

import android.view.View;

import com.lormetix.adn.component.Component;
import com.lormetix.adn.context.ContextHolder;

/** A text component: holds the view it made and its controller, and takes the layout's text attributes. */
public abstract class BaseTextComponent extends Component {
    public View view;
    public TextViewController controller;

    @Override
    public void create(ContextHolder holder) {
        // The view is made first, so a subclass's createController can already read view, which
        // TextViewController needs to join.
        this.view = createView(holder);
        this.controller = createController();
    }

    public abstract TextViewController createController();

    public abstract View createView(ContextHolder holder);

    public abstract void setGravity(int gravity);

    public abstract void setMaxLines(int maxLines);

    public abstract void setTextColor(int color);

    public abstract void setTextSize(int size);

    public abstract void setText(CharSequence text);

    public abstract void setTextStyle(int style);

    public abstract void setAutoSize(boolean enabled);

    public abstract boolean setAutoSizeConfig(int[] config);

    public abstract void setShadow(int[] shadow);

    public abstract void setViewFeatureEnabled(boolean enabled);
}
