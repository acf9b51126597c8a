// Stand-in for Simple Voice Chat's API handle.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
