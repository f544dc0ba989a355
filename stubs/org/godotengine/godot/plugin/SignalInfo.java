// Stand-in for Godot's SignalInfo (the engine is not rebuilt): a signal's name and parameter types.
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;

    public SignalInfo(String signalName, Class<?>... paramTypes) {
        this.name = signalName;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignalInfo && ((SignalInfo) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
