/*
 * Edits the shared PitchConfig singleton through ten sliders, three presets, a randomiser, a
 * mic-test toggle and a Done button. Each slider keeps a 0..1 position, maps it to a config value
 * with a linear helper (pitch and bass 0.5..2.0, formant 0.5..1.5, EQ -12..+12 dB, the rest used
 * raw), writes the config as it moves and relabels itself. Presets and the randomiser write config
 * fields directly and then rebuild the widgets so the sliders re-read the config. Only the Done
 * button saves to disk. Closing clears mic-test mode if this screen turned it on.
 */
package IxdeRo.client;

import IxdeRo.client.config.PitchConfig;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

@Environment(EnvType.CLIENT)
public class PitchShifterScreen extends class_437 {
    private class_357 pitchSlider;
    private class_357 formantSlider;
    private class_357 bassShiftSlider;
    private class_357 eqLowSlider;
    private class_357 eqMidSlider;
    private class_357 eqHighSlider;
    private class_357 distortionSlider;
    private class_357 compressionSlider;
    private class_357 reverbSlider;
    private class_357 reverbDecaySlider;
    /**
     * Survives rebuilds because init never resets it, so the mic button label and the config's
     * micTestMode stay in step after clearing and re-adding widgets.
     */
    private boolean isMicTesting = false;

    public PitchShifterScreen() {
        super(class_2561.method_43471("screen.pitchshifter.title"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Centres a 240-pixel block vertically; with height 480, startY is (480 - 240) / 2 = 120,
        // and the rows then sit at startY + 30, 60, 90 and so on in 30-pixel steps.
        int centerX = this.field_22789 / 2;
        int totalHeight = 240;
        int startY = (this.field_22790 - totalHeight) / 2;

        // Pitch slider
        double pitch = PitchConfig.getInstance().pitch;
        // Inverse of getPitchFromValue. Pitch 1.0 gives (1.0 - 0.5) / 1.5 = 0.333; a stored 2.5
        // gives 1.33 and is clamped to 1, so the slider shows 2.00.
        double norm = (pitch - 0.5) / 1.5;
        if (norm < 0) norm = 0;
        if (norm > 1) norm = 1;

        this.pitchSlider = new class_357(
                centerX - 150,
                startY + 30,
                300,
                20,
                class_2561.method_43471("option.pitchshifter.pitch"),
                norm
        ) {
            {
                // The game calls method_25346 only when the slider moves, so each slider labels
                // itself with its starting value here.
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                // String.format here uses the default locale, so the decimal separator in the
                // label follows it.
                double val = getPitchFromValue(this.field_22753);
                String label = getPitchLabel(val);
                this.method_25355(class_2561.method_43470("Pitch: " + String.format("%.2f", val) + " " + label));
            }

            @Override
            protected void method_25344() {
                // Writes to the shared config while dragging, so listeners see the new pitch at
                // once, but nothing reaches disk until Done saves.
                PitchConfig.getInstance().pitch = getPitchFromValue(this.field_22753);
            }
        };
        this.method_37063(this.pitchSlider);

        // Formant slider
        double formant = PitchConfig.getInstance().formant;
        // Formant spans only 0.5..1.5; formant 1.0 sits at the middle, (1.0 - 0.5) / 1.0 = 0.5.
        double formantNorm = (formant - 0.5) / 1.0;
        if (formantNorm < 0) formantNorm = 0;
        if (formantNorm > 1) formantNorm = 1;

        this.formantSlider = new class_357(
                centerX - 150,
                startY + 60,
                145,
                20,
                class_2561.method_43470("Formant"),
                formantNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = getFormantFromValue(this.field_22753);
                String label = getFormantLabel(val);
                this.method_25355(class_2561.method_43470("Formant: " + String.format("%.2f", val) + " " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().formant = getFormantFromValue(this.field_22753);
            }
        };
        this.method_37063(this.formantSlider);

        // Bass shift slider
        double bassShift = PitchConfig.getInstance().bassShift;
        // Same 0.5..2.0 scale as pitch, so bass 1.0 also sits a third of the way along.
        double bassNorm = (bassShift - 0.5) / 1.5;
        if (bassNorm < 0) bassNorm = 0;
        if (bassNorm > 1) bassNorm = 1;

        this.bassShiftSlider = new class_357(
                centerX + 5,
                startY + 60,
                145,
                20,
                class_2561.method_43470("Bass"),
                bassNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = getBassShiftFromValue(this.field_22753);
                String label = getBassShiftLabel(val);
                this.method_25355(class_2561.method_43470("Bass: " + String.format("%.2f", val) + " " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().bassShift = getBassShiftFromValue(this.field_22753);
            }
        };
        this.method_37063(this.bassShiftSlider);

        // EQ sliders
        int eqY = startY + 90;
        int eqSliderWidth = 90;
        int eqSpacing = 15;
        // Three 90-pixel sliders with two 15-pixel gaps give 90 * 3 + 15 * 2 = 300, the same width
        // as the pitch slider, so this row starts at centerX - 150 and lines up with it.
        int eqTotalWidth = eqSliderWidth * 3 + eqSpacing * 2;
        int eqStartX = centerX - eqTotalWidth / 2;

        // Maps -12..+12 dB to 0..1; for example a 4 dB gain gives (4 + 12) / 24 = 0.667 and 0 dB
        // gives 0.5.
        double eqLowNorm = (PitchConfig.getInstance().eqLow + 12.0) / 24.0;
        if (eqLowNorm < 0) eqLowNorm = 0;
        if (eqLowNorm > 1) eqLowNorm = 1;

        this.eqLowSlider = new class_357(
                eqStartX,
                eqY,
                eqSliderWidth,
                20,
                class_2561.method_43470("Low"),
                eqLowNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = getEQFromValue(this.field_22753);
                this.method_25355(class_2561.method_43470("Low: " + String.format("%.1f", val) + " dB"));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().eqLow = getEQFromValue(this.field_22753);
            }
        };
        this.method_37063(this.eqLowSlider);

        double eqMidNorm = (PitchConfig.getInstance().eqMid + 12.0) / 24.0;
        if (eqMidNorm < 0) eqMidNorm = 0;
        if (eqMidNorm > 1) eqMidNorm = 1;

        this.eqMidSlider = new class_357(
                eqStartX + eqSliderWidth + eqSpacing,
                eqY,
                eqSliderWidth,
                20,
                class_2561.method_43470("Mid"),
                eqMidNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = getEQFromValue(this.field_22753);
                this.method_25355(class_2561.method_43470("Mid: " + String.format("%.1f", val) + " dB"));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().eqMid = getEQFromValue(this.field_22753);
            }
        };
        this.method_37063(this.eqMidSlider);

        double eqHighNorm = (PitchConfig.getInstance().eqHigh + 12.0) / 24.0;
        if (eqHighNorm < 0) eqHighNorm = 0;
        if (eqHighNorm > 1) eqHighNorm = 1;

        this.eqHighSlider = new class_357(
                eqStartX + (eqSliderWidth + eqSpacing) * 2,
                eqY,
                eqSliderWidth,
                20,
                class_2561.method_43470("High"),
                eqHighNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = getEQFromValue(this.field_22753);
                this.method_25355(class_2561.method_43470("High: " + String.format("%.1f", val) + " dB"));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().eqHigh = getEQFromValue(this.field_22753);
            }
        };
        this.method_37063(this.eqHighSlider);

        // Distortion slider
        int distY = startY + 120;
        // Distortion is stored on the slider's own 0..1 scale, so it is only clamped, and the
        // slider writes its raw position back.
        double distNorm = PitchConfig.getInstance().distortion;
        if (distNorm < 0) distNorm = 0;
        if (distNorm > 1) distNorm = 1;

        this.distortionSlider = new class_357(
                centerX - 150,
                distY,
                300,
                20,
                class_2561.method_43470("Distortion"),
                distNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = this.field_22753;
                // Bands are checked low to high with strict less-than, so a value of 0.5 shows
                // "50% (Crunchy)" and 0.2 shows "(Warm)".
                String label = val < 0.2 ? "(Clean)" : val < 0.5 ? "(Warm)" : val < 0.8 ? "(Crunchy)" : "(Heavy)";
                this.method_25355(class_2561.method_43470("Distortion: " + String.format("%.0f", val * 100) + "% " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().distortion = this.field_22753;
            }
        };
        this.method_37063(this.distortionSlider);

        // Compression slider
        int compY = startY + 150;
        double compNorm = PitchConfig.getInstance().compression;
        if (compNorm < 0) compNorm = 0;
        if (compNorm > 1) compNorm = 1;

        this.compressionSlider = new class_357(
                centerX - 150,
                compY,
                300,
                20,
                class_2561.method_43470("Compression"),
                compNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = this.field_22753;
                // Same four-band layout as distortion; 0.8 exactly falls in "(Heavy)".
                String label = val < 0.2 ? "(Off)" : val < 0.5 ? "(Light)" : val < 0.8 ? "(Medium)" : "(Heavy)";
                this.method_25355(class_2561.method_43470("Compression: " + String.format("%.0f", val * 100) + "% " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().compression = this.field_22753;
            }
        };
        this.method_37063(this.compressionSlider);

        // Reverb slider
        int reverbY = startY + 180;
        double reverbNorm = PitchConfig.getInstance().reverb;
        if (reverbNorm < 0) reverbNorm = 0;
        if (reverbNorm > 1) reverbNorm = 1;

        this.reverbSlider = new class_357(
                centerX - 150,
                reverbY,
                145,
                20,
                class_2561.method_43470("Reverb"),
                reverbNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = this.field_22753;
                // Reverb is stored raw on 0..1; 0.15 displays as "15% (Dry)".
                String label = val < 0.2 ? "(Dry)" : val < 0.5 ? "(Room)" : val < 0.8 ? "(Hall)" : "(Cathedral)";
                this.method_25355(class_2561.method_43470("Reverb: " + String.format("%.0f", val * 100) + "% " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().reverb = this.field_22753;
            }
        };
        this.method_37063(this.reverbSlider);

        // Reverb Decay slider
        double decayNorm = PitchConfig.getInstance().reverbDecay;
        // Decay is also raw 0..1 and shares the reverb row, to the right of the reverb slider.
        if (decayNorm < 0) decayNorm = 0;
        if (decayNorm > 1) decayNorm = 1;

        this.reverbDecaySlider = new class_357(
                centerX + 5,
                reverbY,
                145,
                20,
                class_2561.method_43470("Decay"),
                decayNorm
        ) {
            {
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                double val = this.field_22753;
                // Only three bands here: below 0.3, below 0.7, and the rest; 0.3 shows "(Medium)".
                String label = val < 0.3 ? "(Fast)" : val < 0.7 ? "(Medium)" : "(Long)";
                this.method_25355(class_2561.method_43470("Decay: " + String.format("%.0f", val * 100) + "% " + label));
            }

            @Override
            protected void method_25344() {
                PitchConfig.getInstance().reverbDecay = this.field_22753;
            }
        };
        this.method_37063(this.reverbDecaySlider);

        // Preset buttons
        int btnY = startY + 210;
        int btnW = 90;
        int spacing = 10;
        // Three 90-pixel buttons with 10-pixel gaps span 290 pixels, so the row starts at centerX
        // - 145; Randomise reuses the middle column one row lower.
        int totalWidth = btnW * 3 + spacing * 2;
        int btnStartX = centerX - totalWidth / 2;

        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("Deep Voice"),
                        button -> {
                            // Each setter call rebuilds the widgets on its own, so one click
                            // rebuilds several times; this preset leaves distortion and reverb
                            // decay as they were.
                            setPitch(0.7);
                            setFormant(0.85);
                            setBassShift(0.7);
                            setEQ(4.0, -2.0, -4.0);
                            setCompression(0.4);
                            setReverb(0.2);
                        }
                ).method_46434(btnStartX, btnY, btnW, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("Reset"),
                        button -> {
                            // Puts pitch, formant and bass at 1.0 and EQ at 0 dB, which map to
                            // slider positions 0.333, 0.5, 0.333 and 0.5; reverb decay is not
                            // touched.
                            setPitch(1.0);
                            setFormant(1.0);
                            setBassShift(1.0);
                            setEQ(0.0, 0.0, 0.0);
                            setDistortion(0.0);
                            setCompression(0.0);
                            setReverb(0.0);
                        }
                ).method_46434(btnStartX + btnW + spacing, btnY, btnW, 20).method_46431()
        );

        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("High Voice"),
                        button -> {
                            // Pitch 1.5 maps to slider position 0.667 and formant 1.15 to 0.65,
                            // both inside the slider ranges so no clamping occurs on rebuild.
                            setPitch(1.5);
                            setFormant(1.15);
                            setBassShift(1.3);
                            setEQ(-3.0, 2.0, 5.0);
                            setCompression(0.3);
                            setReverb(0.15);
                        }
                ).method_46434(btnStartX + (btnW + spacing) * 2, btnY, btnW, 20).method_46431()
        );

        // Randomize button
        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470("§6Randomise"),
                        button -> randomiseSettings()
                ).method_46434(btnStartX + btnW + spacing, btnY + 25, btnW, 20).method_46431()
        );

        // Done button
        this.method_37063(
                class_4185.method_46430(
                        class_5244.field_24334,
                        button -> {
                            // Saves before closing; every other path only changes the in-memory
                            // config.
                            PitchConfig.getInstance().save();
                            method_25419();
                        }
                ).method_46434(centerX - 75, btnY + 60, 150, 20).method_46431()
        );

        // Mic test button
        int micBtnX = this.field_22789 - 110;
        // Anchored to the bottom-right corner with a 10-pixel margin: x = width - 110 with width
        // 100, y = height - 35 with height 25.
        int micBtnY = this.field_22790 - 35;
        this.method_37063(
                class_4185.method_46430(
                        class_2561.method_43470(isMicTesting ? "§c■ Stop Test" : "§a▶ Mic Test"),
                        button -> {
                            // The label is fixed when the button is built, so flipping the flag
                            // alone would not change it; clearing and re-running init builds a
                            // button with the new label.
                            isMicTesting = !isMicTesting;
                            PitchConfig.getInstance().micTestMode = isMicTesting;
                            // Clearing first stops the re-run of init from stacking a second set
                            // of widgets on top of the first.
                            this.method_37067();
                            this.method_25426();
                        }
                ).method_46434(micBtnX, micBtnY, 100, 25).method_46431()
        );
    }

    private void setPitch(double pitch) {
        PitchConfig.getInstance().pitch = pitch;
        this.method_25426();
    }

    /**
     * Writes the field, then clears and rebuilds every widget so each slider is built from the new
     * config value.
     */
    private void setFormant(double formant) {
        PitchConfig.getInstance().formant = formant;
        this.method_37067();
        this.method_25426();
    }

    private void setEQ(double low, double mid, double high) {
        PitchConfig.getInstance().eqLow = low;
        PitchConfig.getInstance().eqMid = mid;
        PitchConfig.getInstance().eqHigh = high;
        this.method_37067();
        this.method_25426();
    }

    private void setDistortion(double distortion) {
        PitchConfig.getInstance().distortion = distortion;
        this.method_37067();
        this.method_25426();
    }

    private void setCompression(double compression) {
        PitchConfig.getInstance().compression = compression;
        this.method_37067();
        this.method_25426();
    }

    private void setReverb(double reverb) {
        PitchConfig.getInstance().reverb = reverb;
        this.method_37067();
        this.method_25426();
    }

    private void setBassShift(double bassShift) {
        PitchConfig.getInstance().bassShift = bassShift;
        this.method_37067();
        this.method_25426();
    }

    /**
     * Every range drawn here lies inside its slider's range, so no clamping happens on rebuild.
     * nextDouble is in [0, 1), so each upper bound is never reached: pitch 0.6..1.8, formant
     * 0.6..1.4, bass 0.6..1.6.
     */
    private void randomiseSettings() {
        Random rand = new Random();
        PitchConfig config = PitchConfig.getInstance();

        config.pitch = 0.6 + rand.nextDouble() * 1.2;
        config.formant = 0.6 + rand.nextDouble() * 0.8;
        config.bassShift = 0.6 + rand.nextDouble() * 1.0;

        // EQ gains fall in -6..+6 dB, half the slider's span.
        config.eqLow = -6.0 + rand.nextDouble() * 12.0;
        config.eqMid = -6.0 + rand.nextDouble() * 12.0;
        config.eqHigh = -6.0 + rand.nextDouble() * 12.0;

        // Distortion 0..0.3, compression 0.2..0.6, reverb 0..0.4 and decay 0.3..0.7 keep the
        // effects mild.
        config.distortion = rand.nextDouble() * 0.3;
        config.compression = 0.2 + rand.nextDouble() * 0.4;
        config.reverb = rand.nextDouble() * 0.4;
        config.reverbDecay = 0.3 + rand.nextDouble() * 0.4;

        this.method_37067();
        this.method_25426();
    }

    /**
     * Strict less-than on each bound, so 0.95 reads "(Normal)" and 1.05 reads "(High)".
     */
    private static String getPitchLabel(double pitch) {
        if (pitch < 0.8) return "(Deep)";
        else if (pitch < 0.95) return "(Low)";
        else if (pitch < 1.05) return "(Normal)";
        else if (pitch < 1.3) return "(High)";
        else return "(Very High)";
    }

    private static String getFormantLabel(double formant) {
        if (formant < 0.8) return "(Masculine)";
        else if (formant < 0.95) return "(Deep)";
        else if (formant < 1.05) return "(Natural)";
        else if (formant < 1.2) return "(Bright)";
        else return "(Feminine)";
    }

    /**
     * Inverse of the formantNorm mapping in init; position 0.65 gives 0.5 + 0.65 = 1.15.
     */
    private static double getFormantFromValue(double value) {
        return 0.5 + value * 1.0;
    }

    /**
     * Position 0 gives 0.5 and position 1 gives 2.0; bass uses the same line.
     */
    private static double getPitchFromValue(double value) {
        return 0.5 + value * 1.5;
    }

    private static double getBassShiftFromValue(double value) {
        return 0.5 + value * 1.5;
    }

    /**
     * Same thresholds as the pitch label, but the top band is named "(Thin)".
     */
    private static String getBassShiftLabel(double bass) {
        if (bass < 0.8) return "(Deep)";
        else if (bass < 0.95) return "(Low)";
        else if (bass < 1.05) return "(Normal)";
        else if (bass < 1.3) return "(High)";
        else return "(Thin)";
    }

    /**
     * Position 0.5 gives 0 dB; the ends give -12 and +12 dB.
     */
    private static double getEQFromValue(double value) {
        return -12.0 + value * 24.0;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Drawn after the super call so the text lands on top of it. The title sits at y 20 and
        // the subtitle at height / 2 - 105, above the pitch slider row at height / 2 - 90.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);
        context.method_27534(
                this.field_22793,
                class_2561.method_43470("§7Adjust your voice pitch"),
                this.field_22789 / 2,
                this.field_22790 / 2 - 105,
                0xAAAAAA
        );
    }

    @Override
    public void method_25419() {
        // Clears the config flag only when this screen set it, so leaving with the test off does
        // not touch a mode turned on elsewhere.
        if (isMicTesting) {
            PitchConfig.getInstance().micTestMode = false;
        }
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running instead of pausing while this screen is open.
        return false;
    }
}
