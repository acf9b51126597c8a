/*
 * Checks how PitchConfig handles its file: load clamps each value into range, a missing file is
 * written with the defaults, an empty file changes nothing, and save leaves mic test mode out.
 * Each test works on its own PitchConfig rather than the shared instance.
 */
package IxdeRo.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PitchConfigTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("pitchshifter.json");

    @BeforeEach
    void configFolder() throws Exception {
        Files.createDirectories(FILE.getParent());
    }

    @Test
    void loadClampsEveryValueIntoItsRange() throws Exception {
        Files.writeString(FILE, "{\"pitch\": 9, \"formant\": 0.1, \"bassShift\": 3, \"eqLow\": -40, \"eqMid\": 40,"
                + " \"eqHigh\": 13, \"distortion\": 2, \"compression\": -1, \"reverb\": 1.5, \"reverbDecay\": -0.5}");
        PitchConfig config = new PitchConfig();
        config.load();
        // Each out-of-range value lands on its nearest bound; for example, pitch 9 becomes 2.0,
        // eqLow −40 becomes −12.0, and eqHigh 13 shows that the EQ top is 12.
        assertEquals(List.of(2.0, 0.5, 2.0, -12.0, 12.0, 12.0, 1.0, 0.0, 1.0, 0.0), values(config));
    }

    @Test
    void missingFileIsWrittenWithTheDefaults() throws Exception {
        Files.deleteIfExists(FILE);
        new PitchConfig().load();
        PitchConfig written = new PitchConfig();
        // Changed before the second load, so the check proves the value came from the file that
        // the first load wrote.
        written.pitch = 1.9;
        written.load();
        assertEquals(values(new PitchConfig()), values(written));
    }

    @Test
    void emptyFileLeavesTheValues() throws Exception {
        Files.writeString(FILE, "");
        PitchConfig config = new PitchConfig();
        config.pitch = 1.7;
        config.load();
        // An empty file is not treated as a missing one and resets no field.
        assertEquals(1.7, config.pitch);
    }

    @Test
    void saveLeavesOutMicTestMode() throws Exception {
        PitchConfig config = new PitchConfig();
        config.micTestMode = true;
        config.save();
        assertFalse(Files.readString(FILE).contains("micTestMode"));
    }

    private static List<Double> values(PitchConfig c) {
        return List.of(c.pitch, c.formant, c.bassShift, c.eqLow, c.eqMid, c.eqHigh, c.distortion, c.compression, c.reverb, c.reverbDecay);
    }
}
