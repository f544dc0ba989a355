package com.lormetix.adn.component;

import com.lormetix.adn.context.ContextHolder;

/** A piece of an ad layout, made by its Factory and then created on a ContextHolder. */
public abstract class Component {

    public interface Factory {
        Component create();
    }

    /** Makes the component's view and controller in the holder's context. */
    public abstract void create(ContextHolder holder);
}
