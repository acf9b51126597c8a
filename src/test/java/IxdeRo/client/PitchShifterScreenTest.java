/*
 * Drives the pitch shifter screen through the game client: key P followed by a tick opens it, and
 * the tests then read the drawn lines, press buttons and move sliders before checking the shared
 * PitchConfig instance and the config file. The client entrypoints run once for the whole class,
 * after the file has been written with pitch 1.25, so the value recorded at start shows what the
 * client loaded. Before each test a default config is saved and loaded back, which resets both the
 * file and the shared instance, and mic test mode is cleared by hand because the file does not
 * carry it.
 */
package IxdeRo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IxdeRo.client.config.PitchConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PitchShifterScreenTest {
    /**
     * The config dir is the game dir's config folder, and the game dir is the current working
     * directory, so this path depends on where the tests run.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("pitchshifter.json");
    /**
     * Read straight after client start, before any per-test reset overwrites the file.
     */
    private static double pitchAtStart;

    /**
     * JUnit makes one instance per test method by default, so each test gets a new client and no
     * open screen carries over, while the PitchConfig instance does.
     */
    private final class_310 client = new class_310();

    @BeforeAll
    static void startClient() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A non-default pitch, so the test can tell a real load apart from the defaults.
        Files.writeString(FILE, "{\"pitch\": 1.25}");
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        pitchAtStart = PitchConfig.getInstance().pitch;
    }

    @BeforeEach
    void defaults() {
        // A new PitchConfig holds the defaults, and saving it overwrites whatever file an earlier
        // test left.
        new PitchConfig().save();
        PitchConfig.getInstance().load();
        PitchConfig.getInstance().micTestMode = false;
    }

    @Test
    void clientStartLoadsTheConfigAndPOpensTheScreenAtTheNextTickOnlyWhenNoneIsOpen() {
        assertEquals(1.25, pitchAtStart);

        client.pressKey(GLFW.GLFW_KEY_P);
        // The press is only queued here; the screen opens at the tick.
        assertNull(client.field_1755);
        client.tick();
        assertInstanceOf(PitchShifterScreen.class, client.field_1755);

        class_437 other = new class_437(class_2561.method_43470("Other")) {
        };
        // With another screen already open, pressing P must leave that screen in place.
        client.method_1507(other);
        client.pressKey(GLFW.GLFW_KEY_P);
        client.tick();
        assertSame(other, client.field_1755);
    }

    @Test
    void screenShowsItsTextsAndWidgetsWhereTheCodePutsThem() {
        List<String> drawn = draw(open());
        assertTrue(drawn.contains("text \"Pitch Shifter\" centred at 320,20"), drawn::toString);
        assertTrue(drawn.contains("text \"§7Adjust your voice pitch\" centred at 320,95"), drawn::toString);
        // Children keep the order in which the screen adds them; sliders and buttons are filtered
        // into separate lists.
        assertEquals(List.of("Pitch: 1.00 (Normal)", "Formant: 1.00 (Natural)", "Bass: 1.00 (Normal)", "Low: 0.0 dB", "Mid: 0.0 dB",
                        "High: 0.0 dB", "Distortion: 0% (Clean)", "Compression: 0% (Off)", "Reverb: 0% (Dry)", "Decay: 50% (Medium)"),
                labels(open(), class_357.class));
        assertEquals(List.of("Deep Voice", "Reset", "High Voice", "§6Randomise", "Done", "§a▶ Mic Test"),
                labels(open(), class_4185.class));
        // Value 0.333 for pitch 1.00 fits the 0.5 to 2.0 mapping checked below: (1.0 − 0.5) / 1.5
        // = 0.333, and pitch 0.7 gives 0.133 in the same way.
        assertTrue(drawn.contains("slider 0.333 \"Pitch: 1.00 (Normal)\" at 170,110 size 300x20"), drawn::toString);
        // 0 dB sits at the middle, which fits the ±12 dB range that PitchConfigTest shows the
        // loader clamps to: (0 + 12) / 24 = 0.5.
        assertTrue(drawn.contains("slider 0.500 \"High: 0.0 dB\" at 380,170 size 90x20"), drawn::toString);
        assertTrue(drawn.contains("button \"§6Randomise\" at 275,315 size 90x20"), drawn::toString);
        assertTrue(drawn.contains("button \"Done\" at 245,350 size 150x20"), drawn::toString);
        assertTrue(drawn.contains("button \"§a▶ Mic Test\" at 530,365 size 100x25"), drawn::toString);
    }

    @Test
    void pitchSliderWritesItsMappedValueAndRelabels() {
        class_357 slider = widget(open(), class_357.class, "Pitch");
        slider.setValue(0.0);
        assertEquals(0.5, PitchConfig.getInstance().pitch);
        slider.setValue(1.0);
        assertEquals(2.0, PitchConfig.getInstance().pitch);
        assertEquals("Pitch: 2.00 (Very High)", slider.method_25369().getString());
    }

    @Test
    void presetsSetTheirValuesAndLeaveOneSetOfWidgets() {
        PitchShifterScreen screen = open();
        preset(screen, "Deep Voice");
        assertConfig(0.7, 0.85, 0.7, 4.0, -2.0, -4.0, 0.4, 0.2);
        assertTrue(draw(screen).contains("slider 0.133 \"Pitch: 0.70 (Deep)\" at 170,110 size 300x20"));
        // Distortion is not among assertConfig's arguments, so it is set by hand to show that
        // Reset clears it as well.
        PitchConfig.getInstance().distortion = 0.5;
        preset(screen, "Reset");
        assertConfig(1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        assertEquals(0.0, PitchConfig.getInstance().distortion);
        preset(screen, "High Voice");
        assertConfig(1.5, 1.15, 1.3, -3.0, 2.0, 5.0, 0.3, 0.15);
    }

    /** Presses a preset, which must leave one set of widgets: ten sliders and six buttons. */
    private static void preset(class_437 screen, String label) {
        click(screen, label);
        // Sixteen children are the ten sliders and six buttons; a rebuild that kept the old
        // widgets would raise this count.
        assertEquals(16, screen.children().size());
    }

    @Test
    void randomiseKeepsEveryValueInsideItsRange() {
        PitchShifterScreen screen = open();
        PitchConfig config = PitchConfig.getInstance();
        // Each bound is half-open, because assertRange needs the value below max.
        for (int i = 0; i < 50; i++) {
            click(screen, "Randomise");
            assertRange(config.pitch, 0.6, 1.8);
            assertRange(config.formant, 0.6, 1.4);
            assertRange(config.bassShift, 0.6, 1.6);
            assertRange(config.eqLow, -6.0, 6.0);
            assertRange(config.eqMid, -6.0, 6.0);
            assertRange(config.eqHigh, -6.0, 6.0);
            assertRange(config.distortion, 0.0, 0.3);
            assertRange(config.compression, 0.2, 0.6);
            assertRange(config.reverb, 0.0, 0.4);
            assertRange(config.reverbDecay, 0.3, 0.7);
        }
        assertEquals(16, screen.children().size());
    }

    @Test
    void doneSavesTheConfigAndClosesTheScreen() throws Exception {
        PitchShifterScreen screen = open();
        widget(screen, class_357.class, "Pitch").setValue(1.0);
        // Deleting the file first proves that Done writes it, rather than the test reading the
        // file left by the per-test reset.
        Files.delete(FILE);
        click(screen, "Done");
        // A slider at 1.0 maps to pitch 2.0, which the saved JSON shows as 2.0.
        assertTrue(Files.readString(FILE).contains("\"pitch\": 2.0"));
        assertNull(client.field_1755);
    }

    @Test
    void micTestTogglesAndClosingEndsOnlyATestTheScreenStarted() {
        PitchShifterScreen screen = open();
        click(screen, "Mic Test");
        assertTrue(PitchConfig.getInstance().micTestMode);
        assertTrue(labels(screen, class_4185.class).contains("§c■ Stop Test"));
        click(screen, "Stop Test");
        assertFalse(PitchConfig.getInstance().micTestMode);
        click(screen, "Mic Test");
        screen.method_25419();
        assertFalse(PitchConfig.getInstance().micTestMode);
        assertNull(client.field_1755);

        // A test that was already running when the screen opened stays on when that screen closes.
        PitchConfig.getInstance().micTestMode = true;
        open().method_25419();
        assertTrue(PitchConfig.getInstance().micTestMode);
    }

    private PitchShifterScreen open() {
        // Any open screen is closed first, because P opens nothing while another screen is open.
        client.method_1507(null);
        client.pressKey(GLFW.GLFW_KEY_P);
        client.tick();
        return (PitchShifterScreen) client.field_1755;
    }

    private static List<String> draw(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        return context.drawn;
    }

    private static List<String> labels(class_437 screen, Class<? extends class_339> type) {
        return screen.children().stream().filter(type::isInstance)
                .map(child -> ((class_339) child).method_25369().getString()).collect(Collectors.toList());
    }

    private static <T extends class_339> T widget(class_437 screen, Class<T> type, String label) {
        // Matches on part of the label, so colour codes and symbols can be left out; for example,
        // Mic Test finds §a▶ Mic Test.
        T widget = screen.widget(type, label);
        assertNotNull(widget, label);
        return widget;
    }

    private static void click(class_437 screen, String label) {
        widget(screen, class_4185.class, label).press();
    }

    private static void assertConfig(double pitch, double formant, double bass, double low, double mid, double high,
                                     double compression, double reverb) {
        PitchConfig config = PitchConfig.getInstance();
        assertEquals(List.of(pitch, formant, bass, low, mid, high, compression, reverb),
                List.of(config.pitch, config.formant, config.bassShift, config.eqLow, config.eqMid, config.eqHigh,
                        config.compression, config.reverb));
    }

    private static void assertRange(double value, double min, double max) {
        // The upper bound itself counts as outside the range.
        assertTrue(value >= min && value < max, value + " outside [" + min + ", " + max + ")");
    }
}
