// Stand-in for Simple Voice Chat's event for each outgoing microphone frame (960 samples, 48 kHz mono).
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent {
    short[] getRawAudio();

    void setRawAudio(short[] rawAudio);
}
