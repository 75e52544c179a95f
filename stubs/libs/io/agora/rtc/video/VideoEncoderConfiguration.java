/* Stand-in for the Agora RTC video engine, whose native code can't load under Robolectric: it joins no channel,
 * shows no video and reports no error of its own. */
package io.agora.rtc.video;

public class VideoEncoderConfiguration {
    /**
     * Both enums hold a single constant here, whereas Agora's versions offer more, such as other
     * frame rates and ORIENTATION_MODE_ADAPTIVE.
     */
    public enum FRAME_RATE { FRAME_RATE_FPS_15 }

    public enum ORIENTATION_MODE { ORIENTATION_MODE_FIXED_PORTRAIT }

    public final int width;
    public final int height;
    public final FRAME_RATE frameRate;
    public final int bitrate;
    public final ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(int width, int height, FRAME_RATE frameRate, int bitrate,
            ORIENTATION_MODE orientationMode) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
