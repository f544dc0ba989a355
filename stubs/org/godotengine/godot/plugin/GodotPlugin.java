// Stand-in for Godot's plugin base class (the engine is not rebuilt): no native code; emitted
// signals go to the listener set on the Godot stand-in.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.util.Collections;
import java.util.Set;
import org.godotengine.godot.Godot;

/**
 * emitSignal here sends any signal name unchecked, or drops it when no listener is set; real Godot
 * warns about, and in debug builds throws on, unregistered signals.
 */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getContext();
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        Godot.SignalListener listener = godot.getSignalListener();
        if (listener != null) listener.onSignal(getPluginName(), signalName, signalArgs);
    }

    public View onMainCreate(Activity activity) {
        return null;
    }

    public void onMainResume() {
    }

    public void onMainPause() {
    }

    public void onMainDestroy() {
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
