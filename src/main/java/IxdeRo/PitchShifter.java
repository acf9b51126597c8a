/*
 * Registers a common-side Fabric entry point whose initializer does nothing.
 */
package IxdeRo;

import net.fabricmc.api.ModInitializer;

public class PitchShifter implements ModInitializer {
    @Override
    public void onInitialize() {
    }
}
