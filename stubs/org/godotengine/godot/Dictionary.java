// Stand-in for Godot's Dictionary (the host program is not rebuilt): a plain HashMap of String keys.
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
    public Dictionary() {
        super();
    }
}
