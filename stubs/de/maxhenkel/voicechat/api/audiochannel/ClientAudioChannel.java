// Stand-in for Simple Voice Chat's client audio channel; the mod only declares a field of it.
package de.maxhenkel.voicechat.api.audiochannel;

public interface ClientAudioChannel {
}
