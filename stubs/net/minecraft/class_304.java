// Stand-in for Minecraft's KeyBinding: counts the presses of its key until they are read.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    /** Makes the binding receive presses of its key; called by the key binding helper. */
    public static void register(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
    }

    /** A press of the key with this code counts on every registered binding of that key. */
    public static void press(int code) {
        for (class_304 keyBinding : REGISTERED) {
            if (keyBinding.code == code) keyBinding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
