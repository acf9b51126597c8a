// Stand-in for Minecraft's DrawContext: records each text drawn, with its position, in place of
// rendering it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add("text \"" + text.getString() + "\" centred at " + centerX + "," + y);
    }
}
