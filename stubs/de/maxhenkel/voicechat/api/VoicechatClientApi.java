// Stand-in for Simple Voice Chat's client API handle.
package de.maxhenkel.voicechat.api;

public interface VoicechatClientApi extends VoicechatApi {
}
