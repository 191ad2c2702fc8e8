/*
 * Plays raw PCM through a single system AudioTrack that is kept in a singleton field. begin opens
 * the track, write pushes blocks into it, and end tears it down. Calls must go begin, then write
 * any number of times, then end. A write made before a successful begin, or after end, does
 * nothing and returns 0. begin always calls end first, so at most one track is open at a time.
 */
package cn.taldalia.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer

/**
 * Kotlin 侧的 AudioTrack 兜底 PCM 输出。
 *
 * 所有 catch 用 Throwable 兜住。
 * 一次只允许一个实例活着——靠单例持有 track。每次新 begin 先 end 旧的。
 */
object AudioTrackSink {
    private const val TAG = "DpdoAT"
    /**
     * Null between end and the next successful begin; write treats null as "nothing to play" and
     * returns 0.
     */
    private var track: AudioTrack? = null

    /**
     * 打开一个 mono / stereo 的 AudioTrack；缓冲字节数 = (按位宽取整到字节) × 声道 × 采样率 × bufferMs，至少为 getMinBufferSize。
     * 多声道不走这里，直接返回 false。
     */
    @JvmStatic
    fun begin(rate: Int, bits: Int, channels: Int, isFloat: Boolean, bufferMs: Int): Boolean {
        // Runs before any checks, so even a begin that fails leaves no track open.
        end()
        if (rate <= 0 || channels <= 0) {
            Log.i(TAG, "incomplete parameters (rate=$rate ch=$channels) => not opening")
            return false
        }
        val chanMask = when (channels) {
            1 -> AudioFormat.CHANNEL_OUT_MONO
            2 -> AudioFormat.CHANNEL_OUT_STEREO
            else -> {
                Log.i(TAG, "multichannel ($channels ch) does not use the AudioTrack fallback => not opening")
                return false
            }
        }
        // -2：本机没有可用的编码
        val enc = when {
            isFloat -> AudioFormat.ENCODING_PCM_FLOAT
            bits <= 16 -> AudioFormat.ENCODING_PCM_16BIT
            // Packed 24-bit exists only from API 31 (S); on older devices 24-bit integer input
            // falls to -2 and begin returns false.
            bits <= 24 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                AudioFormat.ENCODING_PCM_24BIT_PACKED else -2
            bits <= 32 -> AudioFormat.ENCODING_PCM_32BIT
            else -> -2
        }
        if (enc == -2) {
            Log.i(TAG, "no matching AudioTrack encoding on this device ($bits bit${if (isFloat) " float" else ""}; " +
                "24-bit needs Android 12+) => not opening")
            return false
        }
        // Bytes per sample round the bit depth up: 20 bits gives (20+7)/8 = 3, 16 bits gives 2,
        // float is always 4.
        val sampleBytes = if (isFloat) 4 else (bits + 7) / 8
        val frameBytes = sampleBytes * channels
        val minBuf = AudioTrack.getMinBufferSize(rate, chanMask, enc)
        if (minBuf <= 0) {
            Log.i(TAG, "getMinBufferSize refused (rate=$rate enc=$enc) => not opening")
            return false
        }
        // bufferMs 换算成字节，至少取系统最小缓冲。
        val bufBytes = if (bufferMs > 0) {
            // Example: 48000 Hz stereo 16-bit with bufferMs 100 gives 4 × 48000 × 100 / 1000 =
            // 19200 bytes, raised to minBuf if that is larger. The product is taken in Long so
            // that a large bufferMs does not overflow.
            maxOf(minBuf, (frameBytes.toLong() * rate * bufferMs / 1000).toInt())
        } else minBuf

        var t: AudioTrack? = null
        try {
            t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(enc)
                    .setSampleRate(rate)
                    .setChannelMask(chanMask)
                    .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufBytes)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
        } catch (e: Throwable) {
            Log.i(TAG, "creating the AudioTrack threw: ${e.message} => not opening")
            t = null
        }
        // Covers both a builder that threw and one that built a track that is not initialised; the
        // second still holds resources, so it is released.
        if (t == null || t.state != AudioTrack.STATE_INITIALIZED) {
            try { t?.release() } catch (_: Throwable) {}
            Log.i(TAG, "AudioTrack failed to initialise (state=${t?.state}) => not opening")
            return false
        }
        t.play()
        // Stored only once the track is built, initialised and playing, so write never sees a
        // half-set-up track.
        track = t
        Log.i(TAG,
            "AudioTrack opened: $rate Hz / $bits bit${if (isFloat) " float" else ""} / $channels ch, " +
            "buffer $bufBytes bytes(min=$minBuf) -- not exclusive (goes through the system mixer)"
        )
        return true
    }

    /** 往该 track 写一块原始 PCM。返回 AudioTrack.write 的结果；没有 track 或写时抛异常返回 0。 */
    @JvmStatic
    fun write(bb: ByteBuffer, bytes: Int): Int {
        val t = track ?: return 0
        return try {
            // Writes from the buffer's current position. The AudioTrack result, a byte count or a
            // negative error code, is passed through unchanged.
            t.write(bb, bytes, AudioTrack.WRITE_BLOCKING)
        } catch (e: Throwable) {
            Log.i(TAG, "write failed: ${e.message}")
            0
        }
    }

    /**
     * Can be called again safely: the field is cleared first, so a second call returns at once.
     * Each teardown step is caught on its own, so a failing stop still lets flush and release run.
     */
    @JvmStatic
    fun end() {
        val t = track ?: return
        track = null
        try { t.stop() }    catch (_: Throwable) {}
        try { t.flush() }   catch (_: Throwable) {}
        try { t.release() } catch (_: Throwable) {}
    }
}
