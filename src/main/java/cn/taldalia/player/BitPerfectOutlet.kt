/*
 * Routes playback to a USB output in bit-perfect mixer mode on API 34 and later, using the
 * application Context stored by init. probe only reports whether the first USB output lists any
 * bit-perfect mixer entry. engage picks the entry that matches the requested rate, channel count
 * and encoding, registers a change listener, applies the entry for media/music attributes and
 * reads it back, undoing everything unless the read-back matches. A verified success stores the
 * attributes and device in shared fields, which release later uses to clear the preference and
 * drop the listener.
 */
package cn.taldalia.player

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.os.Build
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

/**
 * Bit-perfect output to a USB audio device through Android 14's
 * AudioManager.setPreferredMixerAttributes(MixerBehavior.BIT_PERFECT).
 * The preference is applied, read back and only reported as engaged when the
 * read-back matches the requested format; release() gives it back.
 */
object BitPerfectOutlet {
    private const val TAG = "DpdoBP"
    private var appCtx: Context? = null
    /**
     * Holds the listener registered by engage; release casts it back to the listener type before
     * unregistering it.
     */
    private var changedListenerRef: Any? = null // typed read in release()
    private var heldAttrs: AudioAttributes? = null
    private var heldDevice: AudioDeviceInfo? = null
    /**
     * Runs the change-listener callbacks on one thread; it is created on first access, which is
     * the listener registration in engage.
     */
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Keeps the application context rather than the one passed in; until this runs, every other
     * method finds no AudioManager and returns false or does nothing.
     */
    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    private fun audioManager(): AudioManager? =
        appCtx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Only the first USB device, headset or accessory in the system's output list is considered;
     * any other USB outputs are ignored.
     */
    private fun usbOutput(am: AudioManager): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        }

    /** Is bit-perfect-through-outlet even a possibility right now? */
    @JvmStatic
    fun probe(): Boolean {
        if (Build.VERSION.SDK_INT < 34) return false
        val am = audioManager() ?: return false
        val dev = usbOutput(am) ?: return false
        return try {
            // Any failure from the query counts as unsupported rather than propagating to the
            // caller.
            am.getSupportedMixerAttributes(dev)
                .any { it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT }
        } catch (t: Throwable) { false }
    }

    /**
     * Ask the system to pass PCM bit-perfect at the given format. Returns true
     * only when the system accepted the SAME format (verified by reading the
     * preference back).
     */
    @SuppressLint("WrongConstant")
    @JvmStatic
    fun engage(rate: Int, bits: Int, channels: Int, isFloat: Boolean, isDsd: Boolean, dsdRate: Int): Boolean {
        if (Build.VERSION.SDK_INT < 34) {
            Log.i(TAG, "BIT_PERFECT 要 Android 14(API 34) 起; 本机 API ${Build.VERSION.SDK_INT} 没有这条路 ⇒ 未生效")
            return false
        }
        val am = audioManager() ?: run {
            Log.i(TAG, "BIT_PERFECT: 应用没交 Context(没初始化) ⇒ 未生效")
            return false
        }
        val dev = usbOutput(am) ?: run {
            Log.i(TAG, "BIT_PERFECT: 没有 USB 音频输出设备 ⇒ 未生效(官方这条只对 USB 设备开放)")
            return false
        }
        // For example, bits 24 with isFloat false gives ENCODING_PCM_24BIT_PACKED, so a device
        // that offers only 32-bit at that rate yields no hit.
        val enc = encodingOf(bits, isFloat)
        // Only a BIT_PERFECT entry with exactly the requested rate/channels/encoding is used.
        val supported: List<AudioMixerAttributes> = try { am.getSupportedMixerAttributes(dev) } catch (t: Throwable) { null }
            ?: run { Log.i(TAG, "getSupportedMixerAttributes 拒绝/不可用 ⇒ 未生效"); return false }
        val hit = supported.firstOrNull {
            it.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
                it.format.sampleRate == rate && it.format.channelCount == channels &&
                it.format.encoding == enc
        }
        if (hit == null) {
            Log.i(TAG, "BIT_PERFECT: 系统没给这个格式(${rate}Hz/${bits}位${if (isFloat)" float" else ""}/${channels}ch) 的 BIT_PERFECT 条目 ⇒ 未生效; 系统列表: " +
                supported.joinToString("; ") { "behavior=${it.mixerBehavior} ${it.format.sampleRate}Hz/${it.format.channelCount}ch/enc=${it.format.encoding}" })
            return false
        }
        // The same attributes object is used to set, read back and clear, and it is kept in
        // heldAttrs so that release clears the same preference.
        val attrs0 = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        val cl = AudioManager.OnPreferredMixerAttributesChangedListener { _, dv, attrs ->
            Log.i(TAG, "preferred mixer attributes changed: dev=${dv.id} behavior=${attrs?.mixerBehavior ?: -1}")
        }
        changedListenerRef = cl
        // Registered before the set call so that the change it triggers is logged on the executor
        // thread.
        am.addOnPreferredMixerAttributesChangedListener(executor, cl)
        var ok = try { am.setPreferredMixerAttributes(attrs0, dev, hit) } catch (t: Throwable) {
            Log.i(TAG, "setPreferredMixerAttributes 抛异常: ${t.message} ⇒ 未生效")
            false
        }
        if (!ok) {
            Log.i(TAG, "BIT_PERFECT: setPreferredMixerAttributes 返回 false ⇒ 未生效(系统不接受这个格式/设备)")
            try { am.removeOnPreferredMixerAttributesChangedListener(cl) } catch (_: Throwable) {}
            changedListenerRef = null
            return false
        }
        // Readback MUST match the applied fmt exactly or REVERT clean.
        val back = try { am.getPreferredMixerAttributes(attrs0, dev) } catch (_: Throwable) { null }
        // Checks the stored preference against the requested rate, channels and encoding rather
        // than relying on the true return from setPreferredMixerAttributes.
        val match = back != null && back.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT &&
            back.format.sampleRate == rate && back.format.channelCount == channels && back.format.encoding == enc
        if (!match) {
            Log.i(TAG, "BIT_PERFECT: 设上了但回读不一致 ⇒ 未生效(不说成功)")
            // Undoes the preference and the listener so a failed engage holds nothing; heldAttrs
            // stays null, which makes release a no-op.
            try { am.clearPreferredMixerAttributes(attrs0, dev) } catch (_: Throwable) {}
            try { am.removeOnPreferredMixerAttributesChangedListener(cl) } catch (_: Throwable) {}
            changedListenerRef = null
            return false
        }
        // Set only after a verified match; release relies on these fields to know there is a
        // preference to give back.
        heldAttrs = attrs0
        heldDevice = dev
        Log.i(TAG, "BIT_PERFECT 已接管: ${rate} Hz / ${bits} 位${if (isFloat)" float" else ""} / ${channels} ch, " +
            "dev=${dev.id}${if (isDsd) "(DSD over PCM 载体 dsdRate=$dsdRate)" else ""} —— 回读已核对")
        return true
    }

    /** Give the preference back; idempotent. */
    @JvmStatic
    fun release() {
        if (Build.VERSION.SDK_INT < 34) return
        val am = audioManager() ?: return
        // Without a successful engage there is nothing to clear, so repeated calls return here.
        val a = heldAttrs ?: return
        val d = heldDevice
        if (d != null) {
            val cleared = try { am.clearPreferredMixerAttributes(a, d) } catch (_: Throwable) { false }
            Log.i(TAG, "BIT_PERFECT 已归还: clear=$cleared dev=${d.id}")
        }
        (changedListenerRef as? AudioManager.OnPreferredMixerAttributesChangedListener)?.let {
            try { am.removeOnPreferredMixerAttributesChangedListener(it) } catch (_: Throwable) {}
        }
        // Clearing all three fields makes a second release stop at the heldAttrs check.
        changedListenerRef = null; heldAttrs = null; heldDevice = null
    }

    /**
     * Float wins regardless of bits; for example, bits 20 maps to 24-bit packed, and bits 32 or
     * any value above 24 maps to 32-bit integer.
     */
    private fun encodingOf(bits: Int, isFloat: Boolean) = when {
        isFloat -> AudioFormat.ENCODING_PCM_FLOAT
        bits <= 16 -> AudioFormat.ENCODING_PCM_16BIT
        bits <= 24 -> AudioFormat.ENCODING_PCM_24BIT_PACKED
        else -> AudioFormat.ENCODING_PCM_32BIT
    }
}
