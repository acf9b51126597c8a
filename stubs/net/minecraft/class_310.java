// Stand-in for Minecraft's client: holds the open screen, takes key presses and runs ticks.
// No window is opened; screens are laid out on a 640 x 400 scaled window.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    public class_437 field_1755;
    public final class_327 textRenderer = new class_327();
    public final int width = 640;
    public final int height = 400;

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    public void pressKey(int code) {
        class_304.press(code);
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
