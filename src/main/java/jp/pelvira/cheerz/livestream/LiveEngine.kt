/*
 * Wraps an RtcEngine that views a remote live channel, with this object as the engine's event
 * handler. embedView and collabView place renderer surfaces and bind them to remote user ids, and
 * start and stop join and leave the channel. Engine callbacks keep the playing flag up to date and
 * switch the video encoder configuration when a non-zero remote user joins or goes offline. They
 * also pass those two events to the registered liveEventHandler objects. onLeaveChannel runs the
 * callback stored by embedView, and onDestroy leaves the channel before calling the static
 * RtcEngine.destroy.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout

import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration

import java.util.concurrent.ConcurrentHashMap

import jp.pelvira.cheerz.lib.LogUtil

class LiveEngine(private val context: Context, appId: String) : IRtcEngineEventHandler() {

    private val engine: RtcEngine
    private var uid: Int = 0
    /**
     * Becomes true on join or rejoin success or on the first decoded remote frame; becomes false
     * when a user goes offline or the channel is left.
     */
    private var playing = false

    /**
     * Used as a set: keys are the handlers and every value is 0, so adding the same handler twice
     * keeps one entry. The concurrent map lets callbacks iterate over it while handlers are added
     * from other threads.
     */
    private val eventHandlers: ConcurrentHashMap<liveEventHandler, Int>// our base of registered user objects

    // invoked when the channel has been left
    private var onComplete = null as (() -> Unit)?

    private val renderer by lazy { RtcEngine.CreateRendererView(this.context.applicationContext) }
    /**
     * Made once from the application context on first use; every collabView call reuses this same
     * surface.
     */
    private val collabRenderer by lazy { RtcEngine.CreateRendererView(this.context.applicationContext) }

    init {
        this.engine = RtcEngine.create(context, appId, this)
        engine.setChannelProfile(1)
        engine.setClientRole(2)
        engine.enableDualStreamMode(true)
        this.eventHandlers = ConcurrentHashMap()
    }

    /**
     * The lazy renderer is a single instance, and the last onComplete given here replaces any
     * earlier one.
     */
    fun embedView(parent: FrameLayout, posterId: Int, onComplete: () -> Unit): SurfaceView {
        renderer.setZOrderOnTop(true)
        renderer.setZOrderMediaOverlay(true)
        parent.addView(renderer, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))

        engine.setupRemoteVideo(VideoCanvas(renderer, VideoCanvas.RENDER_MODE_HIDDEN, posterId))
        this.onComplete = onComplete
        return renderer
    }

    /**
     * Unlike embedView, this clears the parent first, so repeated calls replace what it held.
     */
    fun collabView(parent: FrameLayout, posterId: Int): SurfaceView {
        collabRenderer.setZOrderOnTop(true)
        collabRenderer.setZOrderMediaOverlay(true)
        parent.removeAllViews()
        parent.addView(collabRenderer, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))

        engine.setupRemoteVideo(VideoCanvas(collabRenderer, VideoCanvas.RENDER_MODE_HIDDEN, posterId))
        return collabRenderer
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun onDestroy() {
        stop()
        RtcEngine.destroy()
    }

    /**
     * Joins with uid 0, then binds the main renderer to itemId. toInt keeps only the low 32 bits,
     * and the renderer is created here if embedView has not run yet.
     */
    fun start(token: String, channel: String, itemId: Long) {
        engine.joinChannel(token, channel, "チアぽす", 0)
        engine.enableVideo()
        engine.enableAudio()
        engine.setupRemoteVideo(VideoCanvas(renderer, VideoCanvas.RENDER_MODE_HIDDEN, itemId.toInt()))
    }

    fun stop() {
        engine.leaveChannel()
        engine.disableVideo()
        engine.disableAudio()
    }

    // register a liveEventHandler object
    fun addEventHandler(handler: liveEventHandler) {
        // The value 0 is a placeholder; only the keys are read.
        eventHandlers[handler] = 0
    }

    override fun onApiCallExecuted(error: Int, api: String?, result: String?) {
        super.onApiCallExecuted(error, api, result)
        LogUtil.d("onApiCallExecuted $api $error $result")
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        LogUtil.d("onFirstRemoteVideoDecoded $uid $width $height $elapsed")
        playing = true
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        LogUtil.d("onFirstLocalVideoFrame $width $height $elapsed")
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        // Events with uid 0 are logged but change no encoder settings and notify no handler.
        if (uid != 0) {
            // While a guest is present the encoder uses 360x360 at 15 fps and bitrate 520;
            // onUserOffline restores 640x360.
            engine.setVideoEncoderConfiguration(VideoEncoderConfiguration(
                    360,
                    360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    520,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT))
            for (handler in eventHandlers.keys) {
                handler.onGuestOnline(uid)
            }
        }
        LogUtil.d("onUserJoined $uid $elapsed")
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        LogUtil.d("onUserOffline $uid $reason")
        // uid and playing are reset for every offline event, including uid 0, before the guard
        // below.
        this.uid = 0
        playing = false
        if (uid != 0) {
            engine.setVideoEncoderConfiguration(VideoEncoderConfiguration(
                    640,
                    360,
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    520,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT))
            for (handler in eventHandlers.keys) {
                handler.onGuestOffline()
            }
        }
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        LogUtil.d("onUserMuteVideo $muted")
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
        uid = 0
        playing = false
        // Runs the callback from embedView, if one was given, each time the channel is left.
        onComplete?.invoke()
    }

    override fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats?) {

    }

    override fun onLastmileQuality(quality: Int) {
        LogUtil.d("onLastmileQuality $quality")
    }

    override fun onError(err: Int) {
        super.onError(err)
        LogUtil.d("onError $err")
        // Only error code 17 makes this class leave the channel; other errors are just logged.
        if (err == 17) {
            engine.leaveChannel()
        }
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        LogUtil.d("onJoinChannelSuccess $channel $uid $elapsed")
        playing = true
    }

    override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        LogUtil.d("onRejoinChannelSuccess $channel $uid $elapsed")
        playing = true
    }

    override fun onWarning(warn: Int) {
        LogUtil.d("onWarning $warn")
    }

    fun onResume() {
    }

    fun onPause() {
    }
}
