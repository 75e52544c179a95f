/*
 * Plays a cheer voice clip from a file in the app cache, downloading it over HTTP first when
 * needed, and reports start, progress, finish and failure through callbacks set by the chainable
 * on* methods. The public entry points pick a cache file, fetch its content inside a DoAsync
 * block, and hand the resulting file to the private file-based startReplay, which builds a fresh
 * MediaPlayer and starts a polling thread. The player field is the shared state: the polling
 * thread and stopReplay both lock on this instance, so the player is not released while its
 * position is being read. stopReplay ends each playback, whether it comes from completion, an
 * error or a direct call.
 */
package jp.pelvira.cheerz.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.preference.PreferenceManager
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DoAsync
import jp.pelvira.cheerz.lib.LogUtil
import okhttp3.OkHttpClient
import okhttp3.Request

class VoicePlayer(private val context: Context, private val streamType: Int) {

    /**
     * Alarm and ordinary voices for the same item go to separate files, e.g. item 42 maps to
     * cheer_s_voice_42.m4a or cheer_voice_42.m4a, and cacheClear's pattern matches both forms.
     */
    private fun cheerVoiceFile(itemId: Long, alarm: Boolean): File {
        return if (alarm)
            File(context.cacheDir, "cheer_s_voice_" + itemId + ".m4a")
        else
            File(context.cacheDir, "cheer_voice_" + itemId + ".m4a")
    }

    private var mediaPlayer: MediaPlayer? = null

    private fun startingVoiceFile(): File {
        return File(context.cacheDir, "cheer_voice_starting.m4a")
    }


    private var onStartProc: () -> Unit = {}
    private var onFailureProc: () -> Unit = {}
    private var onFinishProc: () -> Unit = {}
    private var onPlayingProc: (Int, Int) -> Unit = {_, _ ->}

    /**
     * Handler() binds to the looper of the thread that constructs this player, and progress
     * callbacks are posted there.
     */
    private val postHandler = Handler()

    private var customVolume: Float? = null

    fun onStart(proc: () -> Unit): VoicePlayer {
        onStartProc = proc
        return this
    }

    fun onFailure(proc: () -> Unit): VoicePlayer {
        onFailureProc = proc
        return this
    }

    fun onFinish(proc: () -> Unit): VoicePlayer {
        onFinishProc = proc
        return this
    }

    fun onPlaying(proc: (Int, Int) -> Unit): VoicePlayer {
        onPlayingProc = proc
        return this
    }

    /**
     * Ordinary voices are downloaded on every call, while alarm voices reuse an existing file. If
     * the backend gives no URL nothing is fetched, and an exception calls onFailure; in both cases
     * the file is still passed on and plays only if a copy already exists.
     */
    fun startReplay(itemId: Long, alarm: Boolean) {
        val file = cheerVoiceFile(itemId, alarm)
        DoAsync {
            if (!alarm || !file.exists()) {
                try {
                    val url = Backend.sharedInstance(context).itemsVoiceUrl(itemId, alarm)
                    url?.let {
                        download(Uri.parse(it), file)
                    }
                } catch (e: Exception) {
                    onFailureProc()
                }

            }
            file
        }.then {
            startReplay(it)
        }
    }

    // 投稿者の音声のキャッシュファイルだけ局所的に変える
    fun replayProfileVoice(url: String) {
        val file = File(context.cacheDir, "cheerz_poster_voice.m4a")
        startReplay(url, file)


    }

    private fun startReplay(url: String, file: File) {
        DoAsync {
            // Because of the short-circuit, didCached runs only when the file exists; when the
            // URL's hash differs from the stored one it records the new hash and returns false,
            // which forces a download.
            if (!file.exists() || !didCached(url)) {
                val uri = Uri.parse(url)
                download(uri, file)
            } else {
                file
            }
        }.then {
            startReplay(it)
        }

    }

    private fun startReplay(file: File) {
        // A missing file plays nothing and fires none of the callbacks.
        if (file.exists()) {
            if (isPlaying()) {
                // Stopping first releases the previous player, and since stopReplay calls
                // onFinish, a replay fires onFinish for the old clip before onStart for the new
                // one.
                stopReplay()
            }

            val mediaPlayer = MediaPlayer()
            mediaPlayer.isLooping = false
            // Error and completion both end in stopReplay, which nulls the field and so ends the
            // polling thread's loop.
            mediaPlayer.setOnErrorListener {_, _, _ ->
                stopReplay()
            }
            mediaPlayer.setOnCompletionListener {
                stopReplay()
            }
            this.mediaPlayer = mediaPlayer

            try {
                mediaPlayer.setDataSource(file.path)
                if (streamType >= 0) {
                    mediaPlayer.setAudioStreamType(streamType)
                }
                customVolume?.let {
                    mediaPlayer.setVolume(it, it)
                }
                mediaPlayer.prepare()
                mediaPlayer.start()
                onStartProc()

                // Reports the playback position until the player is released
                Thread {
                    try {
                        // Polls every 100 ms, and the loop ends once stopReplay sets the field to
                        // null.
                        while (this.mediaPlayer != null) {
                            // Locking on this matches the @Synchronized stopReplay, so a release
                            // cannot happen between the null check and the reading of the
                            // position.
                            synchronized(this) {
                                this.mediaPlayer?.let {
                                    if (it.isPlaying) {
                                        val pos = it.currentPosition
                                        val total = it.duration
                                        postHandler.post {
                                            onPlayingProc(pos, total)
                                        }
                                    }
                                }

                            }
                            Thread.sleep(100)
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs onFinish even when no player exists. The constant false lets it serve as the error
     * listener's return value.
     */
    @Synchronized fun stopReplay(): Boolean {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        onFinishProc()
        return false
    }

    /**
     * Blocking download that copies the body in 4 KiB chunks; a non-success status returns null.
     */
    private fun download(uri: Uri, dst: File): File? {
        val request = Request.Builder().url(uri.toString()).build()
        val response = OkHttpClient().newCall(request).execute()

        val start = System.currentTimeMillis()

        if (response.isSuccessful) {
            val iStream = response.body()?.byteStream()
            val oStream = FileOutputStream(dst)
            val buffer = ByteArray(1024 * 4)
            var result: File? = dst
            var count: Int = iStream!!.read(buffer)
            while (count >= 0) {
                oStream.write(buffer, 0, count)
                count = iStream.read(buffer)

                // Give up when the download takes longer than a minute
                val now = System.currentTimeMillis()
                // The limit is checked only after each chunk is read, so a single slow read is not
                // cut short.
                if (now > start + 60_000) {
                    result = null
                    break
                }
            }
            oStream.close()
            iStream.close()
            return result
        }

        return null
    }

    /**
     * Returns true only when the SHA-1 of a non-empty url equals the hash saved last time; the
     * default "stored" is returned when nothing was saved, and no hex hash equals it. Otherwise it
     * saves the new hash and deletes the starting-voice file before returning false.
     */
    private fun didCached(url: String): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val previousEncoded = prefs.getString("CACHED_STARTING_VOICE_URL", "stored")
        val encoded: String = getEncoded(url)

        if (previousEncoded == encoded && url.isNotEmpty()){
            LogUtil.d("didCached", "cache: $encoded")
            return true
        }

        val ed = prefs.edit()
        ed.putString("CACHED_STARTING_VOICE_URL", encoded)
        ed.apply()

        val f = startingVoiceFile()
        if (f.exists()) {
            f.delete()
        }
        LogUtil.d("didCached", "store: $encoded")
        return false
    }

    private fun getEncoded(text: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-1")
            val bytes = md.digest(text.toByteArray())
            val sb = StringBuilder()
            for (aByte in bytes) {
                // Maps the signed byte to 0..255, e.g. -1 becomes 255 and is written "ff", and 10
                // becomes "0a" after the zero padding below.
                val i = (aByte + 256) % 256
                if (i < 16) sb.append("0")
                sb.append(Integer.toString(i, 16))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
        }

        // Reached only when SHA-1 is unavailable, and every url then hashes to this same constant.
        return "encoded"
    }

    private fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    companion object {
        fun cacheClear(context: Context) {
            // Group 2 is the item id; cheer_voice_starting.m4a has no digits, so it never matches.
            val pat = Regex("cheer(_s)?_voice_(\\d+)\\.m4a")
            val list = context.cacheDir.list()!!.filter {
                LogUtil.d("cacheClear filter", it)
                pat.containsMatchIn(it)
            }.sortedByDescending {
                pat.matchEntire(it)?.groups?.get(2)?.value?.toInt() ?: 0
            }.map { s ->
                LogUtil.d("cacheClear map", s)
                File(context.cacheDir, s)
            }
            // Keep the ten newest voice files
            list.forEachIndexed {index, f ->
                if (index < 10) return@forEachIndexed
                if (f.exists()) {
                    LogUtil.d("cacheClear delete", f)
                    try {
                        f.delete()
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }
}
