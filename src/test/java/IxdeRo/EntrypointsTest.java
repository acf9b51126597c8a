/*
 * Checks that the loader, reading fabric.mod.json from the classpath, creates exactly one object
 * of the expected class for each entrypoint key, and that running the datagen entrypoints makes
 * exactly one pack. Each getEntrypoints call builds its objects anew, so the main object whose
 * type is checked is not the one then initialised.
 */
package IxdeRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import IxdeRo.client.PitchShifterClient;
import IxdeRo.client.PitchShifterDataGenerator;
import IxdeRo.client.voice.PitchShifterVoicePlugin;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

class EntrypointsTest {
    private static final FabricLoader LOADER = FabricLoader.getInstance();

    @Test
    void eachEntrypointKeyCreatesItsClassAndMainStarts() {
        assertEquals(PitchShifterClient.class, single("client").getClass());
        assertEquals(PitchShifterDataGenerator.class, single("fabric-datagen").getClass());
        assertEquals(PitchShifterVoicePlugin.class, single("voicechat").getClass());
        assertInstanceOf(PitchShifter.class, single("main"));
        ((ModInitializer) single("main")).onInitialize();
    }

    @Test
    void dataGenerationCreatesOnePack() {
        FabricDataGenerator generator = new FabricDataGenerator();
        for (DataGeneratorEntrypoint entrypoint : LOADER.getEntrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
            entrypoint.onInitializeDataGenerator(generator);
        }
        // Counts createPack calls across all datagen entrypoints, so a second pack from any of
        // them fails the test.
        assertEquals(1, generator.packCount());
    }

    /**
     * Fails with the key as the message unless exactly one class is listed under it.
     */
    private static Object single(String key) {
        List<Object> entrypoints = LOADER.getEntrypoints(key, Object.class);
        assertEquals(1, entrypoints.size(), key);
        return entrypoints.get(0);
    }
}
