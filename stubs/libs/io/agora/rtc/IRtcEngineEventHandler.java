/* Stand-in for the Agora RTC video engine, whose native code can't load under Robolectric: it joins no channel,
 * shows no video and reports no error of its own. */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    /**
     * Carries no statistics fields, unlike Agora's RtcStats.
     */
    public static class RtcStats {
    }

    public void onApiCallExecuted(int error, String api, String result) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onWarning(int warn) {
    }
}
