package IxdeRo.client.voice;

import IxdeRo.client.config.PitchConfig;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.audiochannel.ClientAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Simple voice plugin integration
@Environment(EnvType.CLIENT)
public class PitchShifterVoicePlugin implements VoicechatPlugin {
    /**
     * Processes outgoing microphone frames through a fixed effect chain. Pitch, filter, compressor
     * and reverb state lives in instance fields and carries from frame to frame, so one instance
     * handles one continuous stream. All filters, delay lengths and the loopback line assume 48
     * kHz mono 16-bit audio; at another rate every cutoff and delay shifts.
     */
    private VoicechatClientApi clientApi;
    private ClientAudioChannel loopbackChannel;
    private SourceDataLine speaker;
    /**
     * Static, so the init message prints once per JVM even if initialize runs on several
     * instances.
     */
    private static volatile boolean initLogged = false;
    
    // Pitch shifting state
    private short[] pitchPreviousTail = new short[0];
    /**
     * Holds the previous input frame for downward shifts. It starts empty, so the first frame
     * reads only its own samples.
     */
    private short[] pitchPreviousFrame = new short[0];
    private double pitchReadPosition = 0.0;
    
    // Formant shifting (vocal tract simulation) state
    private double[] filterState = new double[4]; // Simple 2-pole filter state
    
    // Advanced effects state
    private double[] eqLowState = new double[4];      // Low band filter state
    private double[] eqMidState = new double[4];      // Mid peak filter state
    private double[] eqHighState = new double[4];     // High band filter state
    private double compressorEnvelope = 0.0;          // Compressor envelope follower
    private short[][] reverbBuffers = new short[8][4800]; // Multiple reverb delay lines (8 taps)
    private int[] reverbPositions = new int[8];           // Multiple write positions
    
    // Bass shifting state  
    private short[] bassPreviousTail = new short[0];
    private short[] bassPreviousFrame = new short[0];
    private double bassReadPosition = 0.0;

    @Override
    public String getPluginId() {
        return "pitchshifter";
    }

    @Override
    public void initialize(VoicechatApi api) {
        if (api instanceof VoicechatClientApi) {
            this.clientApi = (VoicechatClientApi) api;
        }
        // Load errors are swallowed. The reads below then use whatever values getInstance() holds.
        try { PitchConfig.getInstance().load(); } catch (Throwable ignored) {}
        if (!initLogged) {
            initLogged = true;
            System.out.println("[PitchShifter] VoiceChat plugin initialized; pitch=" + String.format("%.2f", PitchConfig.getInstance().pitch));
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Capture outgoing mic audio from the Simple Voice Chat client
        registration.registerEvent(ClientSoundEvent.class, event -> {
            short[] raw = event.getRawAudio();
            if (raw == null || raw.length == 0) return;
            
            // Get current settings
            double pitch = PitchConfig.getInstance().pitch;
            // Settings are re-read and clamped on every frame, so a change applies from the next
            // frame. The EQ gains are not clamped.
            if (pitch < 0.5) pitch = 0.5;  // Safety minimum
            if (pitch > 2.0) pitch = 2.0;  // Safety maximum
            
            double formant = PitchConfig.getInstance().formant;
            if (formant < 0.5) formant = 0.5;  // Safety minimum
            if (formant > 1.5) formant = 1.5;  // Safety maximum
            
            double bassShift = PitchConfig.getInstance().bassShift;
            if (bassShift < 0.5) bassShift = 0.5;  // Safety minimum  
            if (bassShift > 2.0) bassShift = 2.0;  // Safety maximum
            
            // Get equalizer settings
            double eqLow = PitchConfig.getInstance().eqLow;
            double eqMid = PitchConfig.getInstance().eqMid;
            double eqHigh = PitchConfig.getInstance().eqHigh;
            
            // Get distortion settings
            double distortion = PitchConfig.getInstance().distortion;
            if (distortion < 0.0) distortion = 0.0;  // Safety minimum
            if (distortion > 1.0) distortion = 1.0;  // Safety maximum
            
            // Get compression settings
            double compression = PitchConfig.getInstance().compression;
            if (compression < 0.0) compression = 0.0;  // Safety minimum
            if (compression > 1.0) compression = 1.0;  // Safety maximum
            
            // Get reverb settings
            double reverb = PitchConfig.getInstance().reverb;
            if (reverb < 0.0) reverb = 0.0;  // Safety minimum
            if (reverb > 1.0) reverb = 1.0;  // Safety maximum
            
            double reverbDecay = PitchConfig.getInstance().reverbDecay;
            if (reverbDecay < 0.0) reverbDecay = 0.0;  // Safety minimum
            if (reverbDecay > 1.0) reverbDecay = 1.0;  // Safety maximum
            
            // Near-neutral values count as off: factors within 1e-6 of 1.0, EQ gains within 0.1 dB
            // of flat, and amounts at or below 0.01.
            boolean needsPitch = Math.abs(pitch - 1.0) > 1e-6;
            boolean needsFormant = Math.abs(formant - 1.0) > 1e-6;
            boolean needsBassShift = Math.abs(bassShift - 1.0) > 1e-6;
            boolean needsEQ = Math.abs(eqLow) > 0.1 || Math.abs(eqMid) > 0.1 || Math.abs(eqHigh) > 0.1;
            boolean needsDistortion = distortion > 0.01;
            boolean needsCompression = compression > 0.01;
            boolean needsReverb = reverb > 0.01;
            boolean anyEffect = needsPitch || needsFormant || needsBassShift || needsEQ || needsDistortion || needsCompression || needsReverb;
            
            // With every effect idle, the frame is left as captured. Pitch, filter and reverb
            // state from the last processed frame is kept, and the loopback speaker is closed
            // once test mode is off, as on the processed path.
            if (!anyEffect && !PitchConfig.getInstance().micTestMode) closeSpeaker();
            if (!anyEffect) return;
            
            try {
                short[] processed = raw;
                
                // Apply effects in a fixed chain
                if (needsPitch) processed = pitchShiftSimple(processed, pitch);
                if (needsFormant && processed != null) processed = applyFormantShift(processed, formant);  
                if (needsBassShift && processed != null) processed = applyBassShift(processed, bassShift);
                if (needsEQ && processed != null) processed = applyEQ(processed, eqLow, eqMid, eqHigh);
                if (needsDistortion && processed != null) processed = applyDistortion(processed, distortion);
                if (needsCompression && processed != null) processed = applyCompression(processed, compression);
                if (needsReverb && processed != null) processed = applyReverb(processed, reverb, reverbDecay);
                
                // Write result back
                if (processed != null && processed.length == raw.length) {
                    event.setRawAudio(processed);
                    
                    // Loopback test if enabled
                    if (PitchConfig.getInstance().micTestMode) {
                        playLoopbackAudio(processed);
                    } else {
                        // Called on every processed frame while test mode is off. It does nothing
                        // once speaker is null.
                        closeSpeaker();
                    }
                }
            } catch (Throwable ignored) {
                // Leave the frame unprocessed if processing fails
            }
        });
    }
    
    private void closeSpeaker() {
        if (speaker != null) {
            try {
                // drain() blocks until queued loopback audio has played.
                speaker.drain();
                speaker.stop();
                speaker.close();
                // Cleared only after close succeeds. If any call throws, the line stays set and
                // the close is tried again on the next frame.
                speaker = null;
                System.out.println("[PitchShifter] Speaker closed");
            } catch (Throwable ignored) {}
        }
    }
    
    private void playLoopbackAudio(short[] audio) {
        try {
            // Initialize speaker if needed
            if (speaker == null || !speaker.isOpen()) {
                // 48 kHz, 16-bit, mono, signed, little-endian. The byte loop below must match this
                // layout.
                AudioFormat format = new AudioFormat(48000f, 16, 1, true, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                // Opened lazily on the first loopback frame, and reopened if it was closed.
                speaker = (SourceDataLine) AudioSystem.getLine(info);
                speaker.open(format);
                speaker.start();
                System.out.println("[PitchShifter] Speaker initialized");
            }
            
            // Convert shorts to bytes
            byte[] audioBytes = new byte[audio.length * 2];
            for (int i = 0; i < audio.length; i++) {
                // Low byte first, matching the little-endian format. The shift keeps the sign, and
                // the mask keeps only the high byte.
                audioBytes[i * 2] = (byte) (audio[i] & 0xFF);
                audioBytes[i * 2 + 1] = (byte) ((audio[i] >> 8) & 0xFF);
            }
            
            // Write to speaker
            speaker.write(audioBytes, 0, audioBytes.length);
            
        } catch (Throwable t) {
            System.out.println("[PitchShifter] Error in loopback: " + t.getMessage());
            t.printStackTrace();
        }
    }
    
    // Pitch shifting with cubic interpolation and artifact reduction
    private short[] pitchShiftSimple(short[] input, double pitchFactor) {
        int len = input.length;
        if (len == 0) return input;

        short[] output = new short[len];

        // Pitch exactly 1.0 never arrives here because needsPitch is false. Values above 1.0 take
        // the stateless branch.
        if (pitchFactor < 1.0) {
            // For downward pitch shifting (pitch < 1.0), we need to stretch the signal
            short[] extended = new short[pitchPreviousFrame.length + len];
            System.arraycopy(pitchPreviousFrame, 0, extended, 0, pitchPreviousFrame.length);
            System.arraycopy(input, 0, extended, pitchPreviousFrame.length, len);
            
            double pos = pitchReadPosition;
            double step = pitchFactor; // Step < 1.0 for downward pitch shift
            
            for (int i = 0; i < len; i++) {
                int idx = (int) pos;
                
                // Bounds check - if we run out of extended buffer, just use last sample
                if (idx >= extended.length - 2) { 
                    output[i] = extended[extended.length - 1]; 
                } else {
                    double frac = pos - idx;
                    
                    // Use cubic Hermite interpolation for smoother results
                    if (idx > 0 && idx < extended.length - 2) {
                        double y0 = extended[idx - 1];
                        double y1 = extended[idx];
                        double y2 = extended[idx + 1];
                        double y3 = extended[idx + 2];
                        
                        double c0 = y1;
                        double c1 = 0.5 * (y2 - y0);
                        // Catmull-Rom form. It passes through y1 at frac 0 and y2 at frac 1.
                        // Example: y0..y3 = 0, 0, 100, 100 gives c1 = 50, c2 = 150, c3 = -100,
                        // which is 50 at frac 0.5.
                        double c2 = y0 - 2.5 * y1 + 2.0 * y2 - 0.5 * y3;
                        double c3 = 0.5 * (y3 - y0) + 1.5 * (y1 - y2);
                        
                        double val = c0 + c1 * frac + c2 * frac * frac + c3 * frac * frac * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    } else {
                        // Fallback to linear interpolation for edge cases
                        double v0 = extended[idx];
                        double v1 = extended[idx + 1];
                        double val = v0 * (1.0 - frac) + v1 * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    }
                }
                pos += step;
            }
            
            // Keep any leftover fractional position for next frame
            double prevLen = pitchPreviousFrame.length;
            // Rebases the read position onto the frame stored next. Example: pitch 0.5 with
            // 960-sample frames reads 0 to 480 on the first frame, where there is no previous
            // frame, so 480 is kept. The next frame reads 480 to 960 across previous plus current,
            // and subtracting 960 gives 0.
            pitchReadPosition = (pos < prevLen) ? pos : pos - prevLen;
            
            // Store current frame for next iteration
            pitchPreviousFrame = input.clone();
            
        } else {
            // For upward pitch shifting (pitch > 1.0), we read from the input at faster rate
            double step = pitchFactor;
            // Reading restarts at 0 every frame, so this branch keeps no read position between
            // frames. Once idx reaches len-2, the last input sample repeats for the rest of the
            // frame.
            double pos = 0.0;
            
            for (int i = 0; i < len; i++) {
                int idx = (int) pos;
                if (idx >= len - 2) { 
                    output[i] = input[len - 1]; 
                } else {
                    double frac = pos - idx;
                    
                    // Use cubic interpolation when we have enough samples
                    if (idx > 0 && idx < len - 2) {
                        double y0 = input[idx - 1];
                        double y1 = input[idx];
                        double y2 = input[idx + 1];
                        double y3 = input[idx + 2];
                        
                        double c0 = y1;
                        double c1 = 0.5 * (y2 - y0);
                        double c2 = y0 - 2.5 * y1 + 2.0 * y2 - 0.5 * y3;
                        double c3 = 0.5 * (y3 - y0) + 1.5 * (y1 - y2);
                        
                        double val = c0 + c1 * frac + c2 * frac * frac + c3 * frac * frac * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    } else {
                        // Fallback to linear interpolation
                        double v0 = input[idx];
                        double v1 = input[idx + 1];
                        double val = v0 * (1.0 - frac) + v1 * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    }
                }
                pos += step;
            }
        }

        // Post-processing: Apply a gentle low-pass filter to reduce artifacts
        if (len > 4) {
            short[] smoothed = new short[len];
            // Simple 5-point weighted average in the middle section
            smoothed[0] = output[0];
            smoothed[len-1] = output[len-1];
            
            for (int i = 2; i < len - 2; i++) {
                // Weights 1, 2, 3, 2, 1 sum to 9, so a constant signal passes unchanged. The
                // shorts promote to int, and 9 × 32767 fits easily. Integer division truncates
                // toward zero.
                smoothed[i] = (short) ((output[i-2] + output[i-1] * 2 + output[i] * 3 + output[i+1] * 2 + output[i+2]) / 9);
            }
            
            // Copy edges
            smoothed[1] = output[1];
            smoothed[len-2] = output[len-2];
            output = smoothed;
        }

        // Soft saturation to prevent clipping and reduce harsh artifacts
        for (int i = 0; i < len; i++) {
            double x = output[i] / 32768.0;
            // Soft clipping using tanh
            double y = Math.tanh(x);
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
        }

        // Micro crossfade to reduce boundary clicks
        int fadeLen = Math.min(64, len);
        // Blends only when the stored tail matches this frame's fade length. The first frame and
        // any frame after a size change below 64 samples skip it. The previous frame's last 64
        // outputs fade out over this frame's first 64, with weight t running from 0 to 63/64.
        if (fadeLen > 0 && pitchPreviousTail != null && pitchPreviousTail.length == fadeLen) {
            for (int i = 0; i < fadeLen; i++) {
                double t = (double) i / fadeLen;
                double a = pitchPreviousTail[i] / 32768.0;
                double b = output[i] / 32768.0;
                double y = a * (1.0 - t) + b * t;
                output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
            }
        }
        
        // Save tail for next crossfade
        if (fadeLen > 0) {
            pitchPreviousTail = new short[fadeLen];
            // The tail is taken after smoothing, saturation and crossfade, so it is exactly what
            // this frame emits.
            System.arraycopy(output, len - fadeLen, pitchPreviousTail, 0, fadeLen);
        }

        return output;
    }
    
    // Formant shifting - shifts vocal tract resonances independently of pitch
    private short[] applyFormantShift(short[] input, double formant) {
        if (input == null || input.length == 0) return input;
        
        short[] output = new short[input.length];
        
        // Simple 2nd order formant filter - adjust frequency based on formant setting
        // Lower formant = lower frequency focus (darker voice)
        // Higher formant = higher frequency focus (brighter voice)
        double baseFreq = 500.0; // Base formant frequency in Hz
        double freq = baseFreq + (formant - 0.5) * 3000.0; // Range: 500-3500 Hz
        
        // Simple resonant filter calculation
        double sampleRate = 48000.0;
        double q = 0.5; // Resonance factor
        // Gain is -9 dB at formant 0.5 (500 Hz) and +9 dB at 1.5 (3500 Hz). At 1.0 it is 0 dB, A
        // is 1, and the filter passes signal unchanged.
        double gain = (formant - 1.0) * 18.0; // Gain in dB
        
        // Peaking equalizer coefficients
        double A = Math.pow(10, gain / 40.0);
        double w0 = 2 * Math.PI * freq / sampleRate;
        double cosw0 = Math.cos(w0);
        double sinw0 = Math.sin(w0);
        double alpha = sinw0 / (2 * q);
        
        // Filter coefficients
        double a0 = 1 + alpha / A;
        double a1 = -2 * cosw0;
        double a2 = 1 - alpha / A;
        double b0 = 1 + alpha * A;
        double b1 = -2 * cosw0;
        double b2 = 1 - alpha * A;
        
        // Normalize coefficients
        b0 /= a0; b1 /= a0; b2 /= a0; a1 /= a0; a2 /= a0;
        
        // Apply filter
        for (int i = 0; i < input.length; i++) {
            double x = input[i] / 32768.0;
            
            // Apply 2nd order filter
            double y = b0 * x + b1 * filterState[2] + b2 * filterState[3] 
                      - a1 * filterState[0] - a2 * filterState[1];
            
            // Update filter state
            filterState[3] = filterState[2];
            // filterState holds y[n-1], y[n-2], x[n-1], x[n-2] in that order and persists across
            // frames. The older slot must be copied before the newer one is overwritten.
            filterState[2] = x;
            filterState[1] = filterState[0];
            filterState[0] = y;
            
            // Clamp and convert back
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
        }
        
        return output;
    }
    
    // Bass shifting - pitch shifts only the low frequencies and keeps the rest
    private short[] applyBassShift(short[] input, double bassShiftFactor) {
        if (input == null || input.length == 0) return input;
        
        int len = input.length;
        short[] output = new short[len];
        double[] bassFiltered = new double[len];
        double[] highFiltered = new double[len];
        
        // Simple separation into bass and treble
        double sampleRate = 48000.0;
        double cutoff = 180.0; // Frequency cutoff for bass vs treble (Hz)
        
        // Low-pass filter for bass extraction
        double rc = 1.0 / (2.0 * Math.PI * cutoff);
        double dt = 1.0 / sampleRate;
        // One-pole low-pass. At 180 Hz and 48 kHz, rc is about 8.84e-4 s, dt about 2.08e-5 s, and
        // alpha about 0.023.
        double alpha = dt / (rc + dt);
        
        // prevBass restarts at 0 on every frame, unlike the other filters, so each frame's bass
        // band rises from zero at its start.
        double prevBass = 0.0;
        for (int i = 0; i < len; i++) {
            double sample = input[i] / 32768.0;
            
            // Simple first-order low-pass filter
            prevBass += alpha * (sample - prevBass);
            bassFiltered[i] = prevBass;
            // Because high is sample minus bass, the two bands sum back to the exact input until
            // the bass band is shifted.
            highFiltered[i] = sample - prevBass; // Complement = high frequencies
        }
        
        // Process bass frequencies with pitch shifting
        short[] bassShort = new short[len];
        for (int i = 0; i < len; i++) {
            bassShort[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(bassFiltered[i] * 32768.0)));
        }
        
        // pitchShiftBass uses its own fields, so bass shifting and the main pitch stage never
        // disturb each other's read position or tails.
        bassShort = pitchShiftBass(bassShort, bassShiftFactor);
        
        // Recombine bass and treble
        for (int i = 0; i < len; i++) {
            double bass = bassShort[i] / 32768.0;
            // The sum then passes through tanh, so loud content is reduced even where the bass is
            // unshifted.
            double combined = bass + highFiltered[i];
            
            // Soft limiting to prevent clipping
            combined = Math.tanh(combined);
            
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(combined * 32768.0)));
        }
        
        return output;
    }
    
    // Pitch shifting for the bass band, with its own state
    private short[] pitchShiftBass(short[] input, double pitchFactor) {
        // Same resampling, smoothing, saturation and crossfade as pitchShiftSimple, applied to
        // bassPreviousFrame, bassReadPosition and bassPreviousTail.
        int len = input.length;
        if (len == 0) return input;

        short[] output = new short[len];

        if (pitchFactor < 1.0) {
            // Downward bass shifting
            short[] extended = new short[bassPreviousFrame.length + len];
            System.arraycopy(bassPreviousFrame, 0, extended, 0, bassPreviousFrame.length);
            System.arraycopy(input, 0, extended, bassPreviousFrame.length, len);
            
            double pos = bassReadPosition;
            double step = pitchFactor;
            
            for (int i = 0; i < len; i++) {
                int idx = (int) pos;
                if (idx >= extended.length - 2) { 
                    output[i] = extended[extended.length - 1]; 
                } else {
                    double frac = pos - idx;
                    
                    // Use cubic interpolation for smoother bass reproduction
                    if (idx > 0 && idx < extended.length - 2) {
                        double y0 = extended[idx - 1];
                        double y1 = extended[idx];
                        double y2 = extended[idx + 1];
                        double y3 = extended[idx + 2];
                        
                        double c0 = y1;
                        double c1 = 0.5 * (y2 - y0);
                        double c2 = y0 - 2.5 * y1 + 2.0 * y2 - 0.5 * y3;
                        double c3 = 0.5 * (y3 - y0) + 1.5 * (y1 - y2);
                        
                        double val = c0 + c1 * frac + c2 * frac * frac + c3 * frac * frac * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    } else {
                        // Fallback to linear interpolation
                        double v0 = extended[idx];
                        double v1 = extended[idx + 1];
                        double val = v0 * (1.0 - frac) + v1 * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    }
                }
                pos += step;
            }
            
            double prevLen = bassPreviousFrame.length;
            bassReadPosition = (pos < prevLen) ? pos : pos - prevLen;
            bassPreviousFrame = input.clone();
            
        } else {
            // Upward bass shifting
            double step = pitchFactor;
            double pos = 0.0;
            
            for (int i = 0; i < len; i++) {
                int idx = (int) pos;
                if (idx >= len - 2) { 
                    output[i] = input[len - 1]; 
                } else {
                    double frac = pos - idx;
                    
                    // Use cubic interpolation when possible
                    if (idx > 0 && idx < len - 2) {
                        double y0 = input[idx - 1];
                        double y1 = input[idx];
                        double y2 = input[idx + 1];
                        double y3 = input[idx + 2];
                        
                        double c0 = y1;
                        double c1 = 0.5 * (y2 - y0);
                        double c2 = y0 - 2.5 * y1 + 2.0 * y2 - 0.5 * y3;
                        double c3 = 0.5 * (y3 - y0) + 1.5 * (y1 - y2);
                        
                        double val = c0 + c1 * frac + c2 * frac * frac + c3 * frac * frac * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    } else {
                        // Fallback to linear interpolation
                        double v0 = input[idx];
                        double v1 = input[idx + 1];
                        double val = v0 * (1.0 - frac) + v1 * frac;
                        output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(val)));
                    }
                }
                pos += step;
            }
        }
        
        // Post-processing for bass - gentle smoothing to reduce artifacts
        if (len > 4) {
            short[] smoothed = new short[len];
            smoothed[0] = output[0];
            smoothed[len-1] = output[len-1];
            
            for (int i = 2; i < len - 2; i++) {
                smoothed[i] = (short) ((output[i-2] + output[i-1] * 2 + output[i] * 3 + output[i+1] * 2 + output[i+2]) / 9);
            }
            
            smoothed[1] = output[1];
            smoothed[len-2] = output[len-2];
            output = smoothed;
        }

        // Soft saturation for natural bass warmth
        for (int i = 0; i < len; i++) {
            double x = output[i] / 32768.0;
            double y = Math.tanh(x); // Soft clipping
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
        }

        // Crossfade to reduce clicks
        int fadeLen = Math.min(64, len);
        if (fadeLen > 0 && bassPreviousTail != null && bassPreviousTail.length == fadeLen) {
            for (int i = 0; i < fadeLen; i++) {
                double t = (double) i / fadeLen;
                double a = bassPreviousTail[i] / 32768.0;
                double b = output[i] / 32768.0;
                double y = a * (1.0 - t) + b * t;
                output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
            }
        }
        
        if (fadeLen > 0) {
            bassPreviousTail = new short[fadeLen];
            System.arraycopy(output, len - fadeLen, bassPreviousTail, 0, fadeLen);
        }

        return output;
    }
    
    // 3-Band Equalizer - three cascaded peaking filters
    private short[] applyEQ(short[] input, double lowGainDB, double midGainDB, double highGainDB) {
        if (input == null || input.length == 0) return input;
        
        short[] output = new short[input.length];
        // Coefficients are rebuilt on every frame from the current gains. Each band keeps its own
        // state array across frames.
        double sampleRate = 48000.0;
        
        // Low frequency band - peaking filter
        double lowFreq = 100.0;
        // All three bands use Q 0.7. At 0 dB a band's numerator equals its denominator, so it
        // passes signal unchanged.
        double[][] lowCoeffs = calculatePeakingEQ(lowFreq, lowGainDB, 0.7, sampleRate);
        
        // Mid frequency band - peaking filter  
        double midFreq = 1000.0;
        double[][] midCoeffs = calculatePeakingEQ(midFreq, midGainDB, 0.7, sampleRate);
        
        // High frequency band - peaking filter
        double highFreq = 8000.0;
        double[][] highCoeffs = calculatePeakingEQ(highFreq, highGainDB, 0.7, sampleRate);
        
        // Apply filters in cascade
        for (int i = 0; i < input.length; i++) {
            double x = input[i] / 32768.0;
            
            // Apply low band filter
            double y = applyBiquad(x, lowCoeffs[0], lowCoeffs[1], eqLowState);
            
            // Apply mid band filter
            y = applyBiquad(y, midCoeffs[0], midCoeffs[1], eqMidState);
            
            // Apply high band filter
            y = applyBiquad(y, highCoeffs[0], highCoeffs[1], eqHighState);
            
            // Convert back to 16-bit
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
        }
        
        return output;
    }
    
    // Distortion effect - drive, clipping or bit crushing depending on amount
    private short[] applyDistortion(short[] input, double amount) {
        if (input == null || input.length == 0) return input;
        
        short[] output = new short[input.length];
        
        // Distortion parameters
        double gain = 1.0 + amount * 49.0; // Pre-gain up to 50x
        
        // Calculate input RMS for level matching
        double rmsInput = 0.0;
        // RMS is measured before the drive, so the output can be scaled back to the input level.
        for (short s : input) {
            double sample = s / 32768.0;
            rmsInput += sample * sample;
        }
        rmsInput = Math.sqrt(rmsInput / input.length);
        
        // Apply distortion
        for (int i = 0; i < input.length; i++) {
            double x = input[i] / 32768.0;
            
            // Apply gain
            x *= gain;
            
            double y;
            // The mode switches at 0.3 and 0.7, so the sound changes in steps there. Pre-gain is 1
            // + 49 × amount, e.g. 25.5 at 0.5.
            if (amount < 0.3) {
                // Light distortion - soft clipping
                y = Math.tanh(x * 2.0);
            } else if (amount < 0.7) {
                // Medium distortion - harmonics + clipping
                y = Math.max(-1.0, Math.min(1.0, x * 1.5));
                // With y clipped to ±1, y − 0.3y³ peaks at ±0.7.
                y = y - (Math.pow(y, 3) * 0.3); // Add third harmonic
            } else {
                // Heavy distortion - hard clipping
                y = Math.max(-1.0, Math.min(1.0, x));
                
                // Bit crushing for crispy effect
                int bits = (int)(8.0 - amount * 4.0); // 8 bits down to 4 bits
                // Reached only at amount 0.7 or above, so bits is 5 up to 0.75 and 4 above that,
                // giving 32 or 16 levels per unit.
                double levels = Math.pow(2, bits);
                y = Math.round(y * levels) / levels;
            }
            
            // Add a little noise for stronger settings
            if (amount > 0.3) {
                // Fresh noise on each sample, up to ±0.025 × amount.
                double noise = (Math.random() - 0.5) * amount * 0.05;
                y += noise;
            }
            
            // Clamp final output
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y * 32768.0)));
        }
        
        // Level matching - scale output to match input level
        double rmsOutput = 0.0;
        for (short s : output) {
            double sample = s / 32768.0;
            rmsOutput += sample * sample;
        }
        rmsOutput = Math.sqrt(rmsOutput / output.length);
        
        // Near-silent output is not scaled, which avoids dividing by almost zero. All-zero input
        // has zero RMS, so levelMatch is 0 and any added noise is removed.
        if (rmsOutput > 0.0001) {
            double levelMatch = rmsInput / rmsOutput;
            for (int i = 0; i < output.length; i++) {
                double sample = (output[i] / 32768.0) * levelMatch;
                output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * 32768.0)));
            }
        }
        
        return output;
    }
    
    // Compressor - dynamic range compression for presence and consistency
    private short[] applyCompression(short[] input, double amount) {
        if (input == null || input.length == 0) return input;
        
        short[] output = new short[input.length];
        
        // Compressor parameters
        double threshold = 0.15 - amount * 0.12;  // Threshold from 0.15 to 0.03
        // At amount 0.5: threshold 0.09, ratio 50.5, attack 0.075 ms (3.6 samples, coefficient ≈
        // 0.757), release 12.5 ms (600 samples, ≈ 0.9983), makeup 2.75.
        double ratio = 1.0 + amount * 99.0;       // Ratio from 1:1 to 100:1
        double attackTime = 0.0001 * (1.0 - amount * 0.5);     // Fast attack, even faster when compression is high
        double releaseTime = 0.02 - amount * 0.015;            // Release time
        double makeupGain = 1.0 + amount * 3.5;                // Makeup gain to compensate for volume reduction
        double sampleRate = 48000.0;
        
        // Calculate envelope coefficients
        double attackCoeff = Math.exp(-1.0 / (attackTime * sampleRate));
        double releaseCoeff = Math.exp(-1.0 / (releaseTime * sampleRate));
        
        // compressorEnvelope persists across frames, so gain reduction carries over frame edges.
        for (int i = 0; i < input.length; i++) {
            double inputSample = input[i] / 32768.0;
            double absSample = Math.abs(inputSample);
            
            // Envelope follower
            if (absSample > compressorEnvelope) {
                // Attack phase - fast response to transients
                compressorEnvelope = attackCoeff * compressorEnvelope + (1.0 - attackCoeff) * absSample;
            } else {
                // Release phase - slower recovery
                compressorEnvelope = releaseCoeff * compressorEnvelope + (1.0 - releaseCoeff) * absSample;
            }
            
            // Calculate gain reduction
            double gain = 1.0;
            // threshold is never below 0.03, so the envelope here is never zero when divided by.
            if (compressorEnvelope > threshold) {
                // Above threshold - apply compression
                double excess = compressorEnvelope - threshold;
                // The gain is then raised to the power 1 + amount/2, so reduction goes beyond the
                // nominal ratio.
                double compressed = threshold + excess / ratio;
                gain = compressed / compressorEnvelope;
                
                // Stronger reduction at higher amounts
                gain = Math.pow(gain, 1.0 + amount * 0.5);
            }
            
            // Apply compression gain
            double outputSample = inputSample * gain * makeupGain;
            
            // Final safety limiting
            if (Math.abs(outputSample) > 0.95) {
                // tanh keeps the result below 0.95 of full scale.
                outputSample = Math.tanh(outputSample * 1.2) * 0.95;
            }
            
            // Convert back to 16-bit
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(outputSample * 32768.0)));
        }
        
        return output;
    }
    
    // Reverb - artificial reverb for spacious, smooth sound
    private short[] applyReverb(short[] input, double amount, double decay) {
        // Delay lines and their positions are fields. The tail carries into later frames and
        // resumes from stored content when reverb is switched back on.
        if (input == null || input.length == 0) return input;
        
        short[] output = new short[input.length];
        
        // Multiple delay times for complex reverb (in samples at 48kHz)
        int[] delayTimes = {1051, 1579, 2003, 2399, 2801, 3203, 3607, 4001}; // 8 delays
        
        // Feedback amount based on decay parameter
        double feedback = 0.2 + decay * 0.7; // Range: 0.2 to 0.9
        // Wet gain runs from 0 to 0.6 and dry gain from 1 to 0.7 as amount goes from 0 to 1.
        double wetness = amount * 0.6;       // Wet/dry mix
        double dryness = 1.0 - amount * 0.3; // Reduce dry signal as wetness increases
        
        for (int i = 0; i < input.length; i++) {
            double dry = input[i] / 32768.0;
            double wetSum = 0.0;
            
            // Process through all delay lines
            for (int tap = 0; tap < 8; tap++) {
                // Each delay line contributes to the final reverb
                int delayTime = delayTimes[tap];
                // Each line wraps at its own delay length, so only the first delayTime entries of
                // its 4800 are used. The longest delay is 4001, so indices stay in range, and no
                // delay may exceed the buffer length.
                int currentPos = reverbPositions[tap];
                
                // Read from delay line
                double delayed = reverbBuffers[tap][currentPos] / 32768.0;
                
                // Apply different attenuation to each tap
                double tapGain = 1.0 - (tap * 0.08); // Earlier taps are louder
                // tapGain falls from 1.0 on tap 0 to 0.44 on tap 7, and the sum is later divided
                // by 8.
                wetSum += delayed * tapGain;
                
                // Write to delay line with feedback
                double toWrite = dry + delayed * feedback;
                
                // Delay lines store shorts, so recirculating content is clamped to 16-bit range on
                // every pass.
                reverbBuffers[tap][currentPos] = (short) Math.max(Short.MIN_VALUE, 
                                                                  Math.min(Short.MAX_VALUE, Math.round(toWrite * 32768.0)));
                
                // Advance write position for this delay line
                reverbPositions[tap] = (currentPos + 1) % delayTime;
            }
            
            // Normalize wet signal
            wetSum /= 8.0;
            
            // Mix dry and wet signals
            double outputSample = dry * dryness + wetSum * wetness;
            
            // Convert back to 16-bit
            output[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(outputSample * 32768.0)));
        }
        
        return output;
    }
    
    // Helper method to calculate peaking EQ coefficients
    private double[][] calculatePeakingEQ(double freq, double gainDB, double q, double sampleRate) {
        // A is 10^(dB/40), and the center gain is A². Example: +6 dB gives A ≈ 1.413 and a center
        // boost of about 2.0.
        double A = Math.pow(10, gainDB / 40.0);
        double w0 = 2 * Math.PI * freq / sampleRate;
        double cosw0 = Math.cos(w0);
        double sinw0 = Math.sin(w0);
        double alpha = sinw0 / (2 * q);
        
        double a0 = 1 + alpha / A;
        double a1 = -2 * cosw0;
        double a2 = 1 - alpha / A;
        double b0 = 1 + alpha * A;
        double b1 = -2 * cosw0;
        double b2 = 1 - alpha * A;
        
        // Normalize
        b0 /= a0; b1 /= a0; b2 /= a0; a1 /= a0; a2 /= a0;
        
        // Returns {{b0, b1, b2}, {a1, a2}} normalized by a0, which is the layout applyBiquad
        // expects.
        return new double[][]{{b0, b1, b2}, {a1, a2}};
    }
    
    // Helper method to apply biquad filter
    private double applyBiquad(double x, double[] b, double[] a, double[] state) {
        // Direct form I. The state array holds y[n-1], y[n-2], x[n-1], x[n-2] and is updated in
        // place, so each filter needs its own array.
        double y = b[0] * x + b[1] * state[2] + b[2] * state[3] - a[0] * state[0] - a[1] * state[1];
        state[3] = state[2];
        state[2] = x;
        state[1] = state[0];
        state[0] = y;
        return y;
    }
}
