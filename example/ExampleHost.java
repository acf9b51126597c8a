/*
 * Runs every main entrypoint and then every client entrypoint the loader lists, builds one voice
 * chat client and one game client, and then treats the arguments as a small script. Each command
 * reads its own operands by advancing the loop index inside its case, so the next command starts
 * after them. The key, click and slide commands act on the same game client and then print
 * whatever screen is open. The talk command pushes a WAV file through the voice client's frame
 * handlers, and datagen runs every data generator entrypoint on a fresh generator and prints how
 * many packs it made.
 */
import de.maxhenkel.voicechat.VoicechatClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;

/**
 * Example host: does the part of Fabric, Minecraft and Simple Voice Chat on the stand-ins in
 * stubs/, then runs its arguments in order: key P, click TEXT, slide TEXT V, talk IN OUT, datagen.
 */
public class ExampleHost {
    /**
     * Samples per frame: 960 samples at 48 kHz is 20 ms, and talk cuts its input into frames of
     * this size.
     */
    private static final int FRAME = 960;
    /**
     * 48 kHz, 16-bit, one channel, signed, and little-endian (false means not big-endian); the
     * input must match this format and the output is written in it.
     */
    private static final AudioFormat VOICE = new AudioFormat(48000f, 16, 1, true, false);

    public static void main(String[] args) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        VoicechatClient voice = new VoicechatClient();
        class_310 client = new class_310();

        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "key" -> {
                    // GLFW's key codes for letters are their upper-case characters.
                    client.pressKey(Character.toUpperCase(args[++i].charAt(0)));
                    // The press alone opens nothing, because the client acts on it at the tick, so
                    // the screen is printed only after the tick.
                    client.tick();
                    printScreen(client);
                }
                case "click" -> {
                    // find prints its own message and returns null when nothing matches, so the
                    // press is skipped but the screen is still printed.
                    class_4185 button = find(client, class_4185.class, args[++i]);
                    if (button != null) button.press();
                    printScreen(client);
                }
                case "slide" -> {
                    String label = args[++i];
                    // The number goes to setValue unchanged; in the tests the slider ends are 0.0
                    // and 1.0, so Pitch 0.0 gives pitch 0.5 and 1.0 gives 2.0.
                    double value = Double.parseDouble(args[++i]);
                    class_357 slider = find(client, class_357.class, label);
                    if (slider != null) slider.setValue(value);
                    printScreen(client);
                }
                // Java evaluates the arguments left to right, so the first ++i is the input file
                // and the second is the output file.
                case "talk" -> talk(voice, new File(args[++i]), new File(args[++i]));
                case "datagen" -> {
                    FabricDataGenerator generator = new FabricDataGenerator();
                    for (DataGeneratorEntrypoint entrypoint : loader.getEntrypoints("fabric-datagen", DataGeneratorEntrypoint.class)) {
                        entrypoint.onInitializeDataGenerator(generator);
                    }
                    System.out.println("packs created: " + generator.packCount());
                }
                default -> System.out.println("unknown argument: " + args[i]);
            }
        }
    }

    /** The widget of that type on the open screen whose label contains the text, or null. */
    private static <T extends class_339> T find(class_310 client, Class<T> type, String text) {
        // A null screen means nothing is open, and it is handled the same way as a screen with no
        // matching widget.
        T widget = client.field_1755 == null ? null : client.field_1755.widget(type, text);
        // Any type other than the slider is called a button, which covers the two types that main
        // passes.
        if (widget == null) System.out.println("no " + (type == class_357.class ? "slider" : "button") + " labelled \"" + text + "\" on the screen");
        return widget;
    }

    private static void printScreen(class_310 client) {
        if (client.field_1755 == null) {
            System.out.println("no screen open");
            return;
        }
        class_332 context = new class_332();
        // Draws with the mouse at 0,0 and a zero partial tick; the context collects one text line
        // per drawn element, and those lines are printed under the screen's class name.
        client.field_1755.method_25394(context, 0, 0, 0f);
        System.out.println(client.field_1755.getClass().getSimpleName() + ":");
        context.drawn.forEach(line -> System.out.println("  " + line));
    }

    /** Sends a 48 kHz mono 16-bit WAV file through voice chat frame by frame and writes what is sent. */
    private static void talk(VoicechatClient voice, File in, File out) throws Exception {
        byte[] bytes;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(in)) {
            // matches compares rate, sample size, channels, encoding and byte order, so a stereo
            // or 44.1 kHz file stops here and nothing is written.
            if (!stream.getFormat().matches(VOICE)) {
                System.out.println(in + " is not 48 kHz mono 16-bit: " + stream.getFormat());
                return;
            }
            bytes = stream.readAllBytes();
        }
        // Two bytes per sample, so an odd trailing byte is dropped.
        short[] samples = new short[bytes.length / 2];
        // Little-endian, to match the byte order of VOICE.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

        // The last frame is padded with silence, as a microphone frame is always whole.
        int frames = (samples.length + FRAME - 1) / FRAME;
        // Rounding up: 2000 samples give (2000 + 959) / 960 = 3 frames and a 5760-byte buffer, and
        // the last frame carries 880 zero samples.
        ByteBuffer sent = ByteBuffer.allocate(frames * FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < frames; f++) {
            // A fresh zeroed array for each frame supplies the padding, and the handlers may keep
            // it or replace it.
            short[] frame = new short[FRAME];
            // Copies one whole frame, or only the remainder on the last frame, which leaves the
            // rest of that frame at zero.
            System.arraycopy(samples, f * FRAME, frame, 0, Math.min(FRAME, samples.length - f * FRAME));
            // asShortBuffer views the bytes from the current position, so each returned frame is
            // written directly after the previous one.
            sent.asShortBuffer().put(voice.sendFrame(frame));
            // Putting into the view does not move sent's own position, so it is advanced by hand,
            // 1920 bytes per frame.
            sent.position(sent.position() + FRAME * 2);
        }
        // The length is counted in sample frames, not bytes: frames * 960, with two bytes each in
        // this mono format.
        AudioInputStream result = new AudioInputStream(new ByteArrayInputStream(sent.array()), VOICE, frames * FRAME);
        AudioSystem.write(result, AudioFileFormat.Type.WAVE, out);
        System.out.println("sent " + frames + " frames from " + in + " to " + out);
    }
}
