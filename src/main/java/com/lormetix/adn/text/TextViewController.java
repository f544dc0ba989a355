package com.lormetix.adn.text;

/** Joins a text component to the view it made. */
public class TextViewController {
    public final BaseTextComponent component;
    public final AdTextView view;

    public TextViewController(BaseTextComponent component, AdTextView view) {
        this.component = component;
        this.view = view;
    }
}
