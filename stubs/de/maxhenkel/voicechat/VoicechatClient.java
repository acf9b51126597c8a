// Stand-in for the Simple Voice Chat client: starts the plugins listed under the voicechat
// entrypoint and hands every handler of ClientSoundEvent each outgoing microphone frame, which is
// sent as the handlers leave it.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

public class VoicechatClient implements VoicechatClientApi, EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new HashMap<>();

    public VoicechatClient() {
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(this);
            plugin.registerEvents(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.computeIfAbsent(eventClass, key -> new ArrayList<>()).add((Consumer<Object>) onEvent);
    }

    /** Sends one microphone frame and returns the audio as it goes out. */
    public short[] sendFrame(short[] rawAudio) {
        Frame frame = new Frame(rawAudio);
        for (Consumer<Object> handler : handlers.getOrDefault(ClientSoundEvent.class, List.of())) {
            handler.accept(frame);
        }
        return frame.rawAudio;
    }

    private static final class Frame implements ClientSoundEvent {
        private short[] rawAudio;

        private Frame(short[] rawAudio) {
            this.rawAudio = rawAudio;
        }

        @Override
        public short[] getRawAudio() {
            return rawAudio;
        }

        @Override
        public void setRawAudio(short[] rawAudio) {
            this.rawAudio = rawAudio;
        }
    }
}
