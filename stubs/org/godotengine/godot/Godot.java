// Stand-in for the Godot host (the engine is not rebuilt): holds the host's Activity and hands
// each plugin's signals to the listener that the host sets.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;

public class Godot {
    /** Receives every signal a plugin emits: (plugin name, signal name, args). */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private final Activity activity;
    private volatile SignalListener signalListener;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    public SignalListener getSignalListener() {
        return signalListener;
    }
}
