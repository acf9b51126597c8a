/*
 * Sends 960-sample frames through the voice chat client to check the plugin's processing: neutral
 * settings pass a frame unchanged, each effect alters it without changing its length, an empty
 * frame stays empty, and mic test mode leaves the sent samples as they are. Every send builds a
 * new client, which loads the config, and only then applies the test's settings to the shared
 * PitchConfig, so that load does not overwrite them.
 */
package IxdeRo.client.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import IxdeRo.client.config.PitchConfig;
import de.maxhenkel.voicechat.VoicechatClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PitchShifterVoicePluginTest {
    private static String startOutput;
    private static double pitchAtStart;

    /**
     * One 20 ms frame at 48 kHz.
     */
    private final short[] frame = new short[960];

    /** Two voice chat clients start: the plugin prints its init line on the first only. */
    @BeforeAll
    static void startVoiceChat() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("pitchshifter.json");
        Files.createDirectories(file.getParent());
        // A non-default pitch, so pitchAtStart shows that the plugin loaded the file.
        Files.writeString(file, "{\"pitch\": 1.5}");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures everything both client starts print, so the test can count the init lines.
        System.setOut(new PrintStream(printed, true));
        try {
            new VoicechatClient();
            new VoicechatClient();
        } finally {
            // Restored even if a start throws, so later output goes back to the console.
            System.setOut(out);
        }
        startOutput = printed.toString();
        pitchAtStart = PitchConfig.getInstance().pitch;
    }

    @BeforeEach
    void neutralSettingsAndAVoice() {
        new PitchConfig().save();
        PitchConfig.getInstance().load();
        PitchConfig.getInstance().micTestMode = false;
        for (int i = 0; i < frame.length; i++) {
            // A 220 Hz sine at amplitude 8000; one period is 48000 / 220 ≈ 218 samples, so the
            // frame holds about 4.4 periods.
            frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 220 * i / 48000.0));
        }
    }

    @Test
    void pluginLoadsTheConfigAndPrintsItsInitLineOnce() {
        assertEquals(1.5, pitchAtStart);
        // The match is exact with a single line ending, so an init line from the second client
        // would fail it.
        assertEquals("[PitchShifter] VoiceChat plugin initialized; pitch=1.50" + System.lineSeparator(), startOutput);
    }

    @Test
    void neutralSettingsSendTheFrameAsCaptured() {
        assertArrayEquals(frame, send(config -> { }, frame));
    }

    @Test
    void pitchDownAndUpAlterTheFrameAndKeepItsLength() {
        for (double pitch : new double[] {0.7, 1.5}) {
            short[] sent = send(config -> config.pitch = pitch, frame);
            assertEquals(frame.length, sent.length);
            assertFalse(Arrays.equals(frame, sent), "pitch " + pitch);
        }
    }

    @Test
    void everyOtherEffectAltersTheFrame() {
        List<Consumer<PitchConfig>> effects = List.of(
                c -> c.formant = 1.3, c -> c.bassShift = 0.7, c -> c.eqLow = 6.0, c -> c.eqMid = 6.0, c -> c.eqHigh = 6.0,
                c -> c.distortion = 0.5, c -> c.compression = 0.5, c -> c.reverb = 0.5);
        for (int i = 0; i < effects.size(); i++) {
            // Each round starts from the neutral file and values, so only the one effect under
            // test is on.
            neutralSettingsAndAVoice();
            short[] sent = send(effects.get(i), frame);
            assertEquals(frame.length, sent.length);
            assertFalse(Arrays.equals(frame, sent), "effect " + i);
        }
    }

    @Test
    void emptyFrameIsPassedOver() {
        assertEquals(0, send(config -> config.pitch = 1.5, new short[0]).length);
    }

    @Test
    void micTestStillSendsTheProcessedFrameWhenNoSoundDeviceOpens() {
        short[] processed = send(config -> config.pitch = 1.5, frame);
        short[] tested = send(config -> {
            config.pitch = 1.5;
            config.micTestMode = true;
        }, frame);
        assertFalse(Arrays.equals(frame, processed));
        // Mic test mode must not change what is sent: the samples must be the same with it and
        // without it.
        assertArrayEquals(processed, tested);
    }

    /** Starts voice chat, which loads the config, then changes the settings and sends one frame. */
    private static short[] send(Consumer<PitchConfig> settings, short[] frame) {
        VoicechatClient voice = new VoicechatClient();
        settings.accept(PitchConfig.getInstance());
        // A copy is sent because the handlers may write into the array, and frame is compared
        // afterwards.
        return voice.sendFrame(frame.clone());
    }
}
