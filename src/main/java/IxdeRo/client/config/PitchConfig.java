/*
 * Holds the client's voice-effect settings in one lazily created shared instance and stores them
 * as pretty-printed JSON in a config directory. load reads the file when it exists and copies each
 * value onto this instance after clamping it into its range; when the file is absent, it writes
 * the current values through save. getConfigDir asks Fabric Loader for its config directory by
 * reflection and falls back to a folder under the user's home.
 */
package IxdeRo.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 音声設定のパラメータと保存状態を保持するクラス。
 */
@Environment(EnvType.CLIENT)
public class PitchConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "pitchshifter.json";

    private static PitchConfig INSTANCE;

    /**
     * Created on first call with field defaults; load is not called here, so values stay at
     * defaults until load runs.
     */
    public static PitchConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PitchConfig();
        }
        return INSTANCE;
    }

    // --- パラメータ ---
    /** ピッチ倍率 (0.5 - 2.0) / Pitch shift multiplier */
    public double pitch = 1.0;

    /** フォルマント補正倍率 (0.5 - 1.5) / Simple formant shift multiplier */
    public double formant = 1.0;

    /** 低域ブースト倍率 (0.5 - 2.0) / Bass boost multiplier */
    public double bassShift = 1.0;

    /** EQ 帯域ゲイン (-12dB - +12dB) / EQ band gains */
    public double eqLow = 0.0;
    public double eqMid = 0.0;
    public double eqHigh = 0.0;

    /** 音声エフェクト / Voice FX */
    public double distortion = 0.0;
    /**
     * load clamps these three amounts and reverbDecay to 0.0 - 1.0.
     */
    public double compression = 0.0;
    public double reverb = 0.0;
    public double reverbDecay = 0.5;

    /** 保存されない一時フラグ / Not persisted */
    public transient boolean micTestMode = false;

    // --- 読み込み/保存 ---

    public void load() {
        try {
            Path configDir = getConfigDir();
            Path file = configDir.resolve(FILE_NAME);
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Gson builds a separate object through the no-argument constructor, so keys
                // missing from the JSON keep their initializer defaults.
                PitchConfig loaded = GSON.fromJson(json, PitchConfig.class);
                // Gson returns null for an empty file, and then the current values are kept.
                if (loaded != null) {
                    // A stored pitch of 3.0 becomes 2.0, and 0.2 becomes 0.5.
                    this.pitch = clamp(loaded.pitch, 0.5, 2.0);
                    this.formant = clamp(loaded.formant, 0.5, 1.5);
                    this.bassShift = clamp(loaded.bassShift, 0.5, 2.0);
                    this.eqLow = clamp(loaded.eqLow, -12.0, 12.0);
                    this.eqMid = clamp(loaded.eqMid, -12.0, 12.0);
                    this.eqHigh = clamp(loaded.eqHigh, -12.0, 12.0);
                    this.distortion = clamp(loaded.distortion, 0.0, 1.0);
                    this.compression = clamp(loaded.compression, 0.0, 1.0);
                    this.reverb = clamp(loaded.reverb, 0.0, 1.0);
                    this.reverbDecay = clamp(loaded.reverbDecay, 0.0, 1.0);
                }
            } else {
                // On first run this writes the defaults so the file exists.
                save();
            }
        } catch (Exception e) {
            // Read errors and malformed JSON are only logged, and no field is changed.
            System.out.println("[PitchShifter] Error loading config: " + e.getMessage());
        }
    }

    public void save() {
        try {
            Path configDir = getConfigDir();
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            Path file = configDir.resolve(FILE_NAME);
            // micTestMode is transient, so Gson leaves it out of the file.
            String json = GSON.toJson(this);
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // ignore
        }
    }

    private Path getConfigDir() {
        String userHome = System.getProperty("user.home");
        try {
            // Any lookup failure, including Fabric Loader being absent, drops to the fallback
            // below.
            Class<?> loader = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = loader.getMethod("getInstance").invoke(null);
            return (Path) loader.getMethod("getConfigDir").invoke(instance);
        } catch (Throwable e) {
            return Paths.get(userHome, ".minecraft", "config");
        }
    }

    private static double clamp(double v, double min, double max) {
        // Math.min caps at max, then Math.max raises to min: clamp(-15, -12, 12) gives min(12,
        // -15) = -15, then max(-12, -15) = -12.
        return Math.max(min, Math.min(max, v));
    }
}
