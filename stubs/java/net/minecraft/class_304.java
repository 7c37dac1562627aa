// Stand-in for Minecraft's KeyBinding (class_304): counts the presses of its key until they are read.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** The bindings that the stand-in client presses, filled by the stand-in KeyBindingHelper. */
    public static final List<class_304> registered = new ArrayList<>();

    final int code;
    private int timesPressed;

    /**
     * The translation key, type and category are ignored.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    void press() { timesPressed++; }

    public enum class_11900 {
        field_62556
    }
}
