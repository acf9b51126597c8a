/*
 * On client start, loads the shared pitch config, registers a P key binding in a general category,
 * and opens the pitch-shifter screen from an end-of-tick listener.
 */
package IxdeRo.client;

import IxdeRo.client.config.PitchConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class PitchShifterClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Loads before any screen exists, so the first screen built reads saved values.
        PitchConfig.getInstance().load();

        class_304 openGuiKeybind = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "key.pitchshifter.open_gui",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_P,
                        class_304.class_11900.method_74698(class_2960.method_60655("pitchshifter", "general"))
                )
        );

        ClientTickEvents.END_CLIENT_TICK.register((client) -> {
        // The loop drains every queued press; the null check opens the screen only when no other
        // screen is open.
        while (openGuiKeybind.method_1436()) {
            if (client.field_1755 == null) {
                client.method_1507(new PitchShifterScreen());
                }
            }
        });
    }
}
