/*
 * Reports the audio output capabilities of the phone as localized text or table rows, built from
 * AudioManager properties, each output's AudioDeviceInfo and the app's own player logs. describe
 * builds a header of native rate, burst size and device model, then optionally adds a per-output
 * line from capsLine and the hardFacts block, then the MachineId report. rows gives the same
 * per-output data as a table. Every device list first goes through stillPresent, so outputs whose
 * Bluetooth or USB link looks gone are left out. The object keeps no state, and each call queries
 * the system services again.
 */
package cn.taldalia.player

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import java.io.File
import java.io.RandomAccessFile

/**
 * 探测当前可用输出设备的能力：采样率、编码、AudioProfile，以及 USB/蓝牙输出是否仍连着。
 */
object DeviceCaps {

    /** USB DAC 在系统层声明的编码列表（用于 DSD 判定）。没有仍连着的 USB 输出 → null。 */
    private fun usbDeviceEncodings(am: AudioManager, context: Context): String? {
        // Takes the first USB device or headset output, in the order getDevices returns them, that
        // stillPresent accepts. An empty encodings array is shown as the any-value string rather
        // than an empty list.
        val d = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            (it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET) && stillPresent(context, it)
        } ?: return null
        return if (d.encodings.isEmpty()) context.getString(R.string.caps_any)
        else d.encodings.joinToString("/") { encName(it) }
    }

    /** USB DAC 给验签端的原始数据：(型号, 空串, 支持的采样率)。没有活跃 USB 输出 → null。 */
    fun usbDeviceForVerdict(context: Context): Triple<String, String, String>? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val d = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            (it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET) && stillPresent(context, it)
        } ?: return null
        // A null sampleRates array becomes an empty string, and rates below 8000 are dropped. For
        // example, [44100, 48000] becomes "44100,48000".
        val rates = (d.sampleRates ?: IntArray(0)).filter { it >= 8000 }.joinToString(",")
        // A missing product name falls back to the literal "USB audio".
        return Triple(d.productName?.toString() ?: "USB audio", "", rates)
    }

    /**
     * 最近一次播放实际打开的输出 + 是否走"音频独占"(exclusive→Direct vs 其它→系统 Mixer)——从 app 日志
     * player-*.log 里最新的 "OutPath:" 一行取。返回本地化标签；找不到 → null。
     */
    private fun lastOutputPath(context: Context): String? {
        val dir = context.filesDir
        // listFiles returns null on an I/O error, which is reported the same way as having no
        // logs.
        val logs = dir.listFiles { f -> f.isFile && f.name.startsWith("player-") && f.name.endsWith(".log") } ?: return null
        // Files are tried newest first by modification time. An older log is read only when every
        // newer one has no OutPath line.
        for (f in logs.sortedByDescending { it.lastModified() }) {
            val line = lastMatchingLine(f, "OutPath:") ?: continue
            return outPathLabel(context, line)
        }
        return null
    }

    /** 单个日志文件里最后一条含 needle 的行（从末尾按 64KB 分块往前读，最多 2MB；找不到或出错 → null）。 */
    private fun lastMatchingLine(f: File, needle: String): String? {
        // Any I/O or decoding exception yields null, so callers treat a broken log like one with
        // no match.
        return try {
            RandomAccessFile(f, "r").use { raf ->
                var end = raf.length()
                var read = 0L
                // The 2 MB cap counts bytes read, including bytes read again across block
                // overlaps. The search therefore stops even when the needle never appears in a
                // large file.
                val maxRead = 2 * 1024 * 1024L
                while (end > 0 && read < maxRead) {
                    // Reads backwards in 64 KB blocks. For a 150 KB file the first block is bytes
                    // 88064..150000; the next ends where that block's first line ends, so a line
                    // cut at the boundary is read whole, and the last block starts at 0, where
                    // the loop stops.
                    val chunk = if (end > 65536) end - 65536 else 0L
                    // The cast to Int is safe because a block is at most 65536 bytes.
                    val buf = ByteArray((end - chunk).toInt())
                    raf.seek(chunk); raf.readFully(buf)
                    val lines = String(buf, Charsets.UTF_8).split("\n")
                    for (i in lines.indices.reversed()) {
                        // 块首行可能被截断，不采信
                        if (lines[i].contains(needle) && !(i == 0 && chunk > 0)) return lines[i].trim()
                    }
                    read += buf.size; if (chunk == 0L) break
                    // indexOf returns -1 when the block has no newline. maxOf clamps that to 0, so
                    // the next block ends at chunk instead of going back past it.
                    end = chunk + maxOf(0, buf.indexOf('\n'.code.toByte()))
                }
                null
            }
        } catch (e: Exception) { null }
    }

    /** 从 OutPath 行解析 backend 与是否独占，生成本地化标签。 */
    private fun outPathLabel(context: Context, line: String): String {
        // For a line such as "OutPath: exclusive backend=AAudio", be is "aaudio" and excl is true.
        // Without a backend= token, be is "?".
        val be = Regex("backend=([A-Za-z0-9_-]+)").find(line)?.groupValues?.get(1)?.lowercase() ?: "?"
        // Only the text right after "OutPath:" is checked. The word exclusive anywhere later in
        // the line selects the system-mixer label.
        val excl = line.substringAfter("OutPath:").trim().startsWith("exclusive")
        return context.getString(if (excl) R.string.caps_out_direct else R.string.caps_out_system, be)
    }

    /** 紧凑摘要（不含设备明细）。 */
    fun summary(context: Context): String = describe(context, detail = false)

    /** 设备原生输出采样率。取不到返回 -1。 */
    fun nativeSampleRate(context: Context): Int {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Returns -1 both when the property is null and when it is not a whole number.
        return am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: -1
    }

    /** 完整能力报告。detail=false 只要头部摘要；withHwid=false 时不附 HWID。 */
    fun describe(context: Context, detail: Boolean = true, withHwid: Boolean = true): String {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sb = StringBuilder()
        // Missing properties are printed as "?" rather than skipped, so the header always has the
        // same three lines.
        val nativeRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: "?"
        val fpb = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: "?"
        sb.append(context.getString(R.string.caps_native_rate, nativeRate)).append("\n")
        sb.append(context.getString(R.string.caps_frames_per_burst, fpb)).append("\n")
        sb.append(context.getString(R.string.caps_device, Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE)).append("\n\n")

        if (detail) {
            // 输出设备 + 每个设备的采样率/位深 + Direct(eaudio)说明
            sb.append(context.getString(R.string.caps_outputs)).append("\n")
            // Each output takes two lines: name, numeric type and sink tag, then the capsLine
            // details indented further.
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { stillPresent(context, it) }.forEach { d ->
                sb.append("  · ").append(name(context, d)).append(" (type=").append(d.type).append(if (d.isSink) context.getString(R.string.caps_sink_tag) else "").append(")\n")
                sb.append("      ").append(capsLine(context, d)).append("\n")
            }
            sb.append("\n").append(hardFacts(context)).append("\n")
        }

        // 附 MachineId 报告
        if (withHwid) {
            sb.append("\n").append(context.getString(R.string.caps_hwid_header)).append("\n")
            // Trimming before the split keeps blank lines from appearing at the start or end of
            // the indented HWID block.
            MachineId.report(context).trim().split("\n").forEach { sb.append("  ").append(it).append('\n') }
        }
        return sb.toString()
    }

    /** 结构化行：首行表头，后续每行一个输出。 */
    fun rows(context: Context): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        // The header has six columns, and each device row below adds its values in the same order.
        rows.add(listOf(
            context.getString(R.string.caps_col_dev),
            context.getString(R.string.caps_col_type),
            context.getString(R.string.caps_col_rates),
            context.getString(R.string.caps_col_formats),
            context.getString(R.string.caps_col_profiles),
            context.getString(R.string.caps_col_direct)))
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { stillPresent(context, it) }.forEach { d ->
            val rates = if (d.sampleRates.isEmpty()) context.getString(R.string.caps_any) else d.sampleRates.joinToString("/")
            val fmts = if (d.encodings.isEmpty()) context.getString(R.string.caps_any) else d.encodings.joinToString("/") { encName(it) }
            var prof = context.getString(R.string.caps_unknown)
            // audioProfiles needs API 31. Older systems keep the unknown string in the profiles
            // column.
            if (Build.VERSION.SDK_INT >= 31) {
                val devRates = d.sampleRates.joinToString("/")
                prof = if (d.audioProfiles.isEmpty()) context.getString(R.string.caps_any)
                       else d.audioProfiles.joinToString(" ") { p ->
                    val r = p.sampleRates.joinToString("/")
                    // Rates are compared as sorted string lists, so a device with "44100/48000"
                    // and a profile with "48000/44100" count as the same. A profile with no rates
                    // is never the same, so nothing is printed after its "@".
                    val same = r.isNotEmpty() && r.split("/").sorted() == devRates.split("/").sorted()
                    encName(p.getFormat()) + "@" + (if (same) context.getString(R.string.caps_same_rates) else r)
                }
            }
            // directProbe takes no device, so every row gets the same Direct column text.
            rows.add(listOf(name(context, d), "type=${d.type}", rates, fmts, prof, directProbe(context)))
        }
        return rows
    }

    /** 硬能力清单：USB 编码(DSD)、音量上限、API 33 能力与最近一次输出路径。 */
    fun hardFacts(context: Context): String {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sb = StringBuilder()
        sb.append(context.getString(R.string.caps_hard_facts)).append("\n  · ")
        val dsd = usbDeviceEncodings(am, context)
        // A null result means no USB output passed stillPresent, so the no-USB text replaces the
        // encoding list.
        sb.append(if (dsd == null) context.getString(R.string.caps_fact_dsd_nousb) else context.getString(R.string.caps_fact_dsd, Build.VERSION.RELEASE, dsd)).append("\n  · ")
        // Reads current and maximum STREAM_MUSIC volume at call time, so the line changes with the
        // volume setting.
        sb.append(context.getString(R.string.caps_fact_volume, am.getStreamVolume(AudioManager.STREAM_MUSIC), am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), Build.VERSION.RELEASE)).append("\n  · ")
        val api33 = if (Build.VERSION.SDK_INT >= 33) context.getString(R.string.caps_fact_api_yes) else context.getString(R.string.caps_fact_api_no)
        // When no log has an OutPath line, the never-played text stands in for the output path.
        sb.append(context.getString(R.string.caps_fact_exclusive, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, api33, lastOutputPath(context) ?: context.getString(R.string.caps_fact_never_played)))
        return sb.toString()
    }

    /**
     * Gives the same rates, formats and profiles as a rows entry, but formatted through one detail
     * string. Profiles here are separated by two spaces, not one.
     */
    private fun capsLine(context: Context, d: AudioDeviceInfo): String {
        val rates = if (d.sampleRates.isEmpty()) context.getString(R.string.caps_any) else d.sampleRates.joinToString("/")
        val fmts = if (d.encodings.isEmpty()) context.getString(R.string.caps_any) else d.encodings.joinToString("/") { encName(it) }
        var profiles = context.getString(R.string.caps_unknown)
        if (Build.VERSION.SDK_INT >= 31) {
            val devRates = d.sampleRates.joinToString("/")
            profiles = if (d.audioProfiles.isEmpty()) context.getString(R.string.caps_any)
                       else d.audioProfiles.joinToString("  ") { p ->
                val r = p.sampleRates.joinToString("/")
                val same = r.isNotEmpty() && r.split("/").sorted() == devRates.split("/").sorted()
                "${encName(p.getFormat())}@${if (same) context.getString(R.string.caps_same_rates) else r}"
            }
        }
        return context.getString(R.string.caps_dev_detail, rates, fmts, profiles, directProbe(context))
    }

    /**
     * The 24-bit packed and 32-bit PCM names are used only on API 31 and up. Every other unlisted
     * value prints as "#" followed by its number.
     */
    private fun encName(e: Int): String = when (e) {
        AudioFormat.ENCODING_PCM_16BIT -> "PCM16"
        AudioFormat.ENCODING_PCM_8BIT -> "PCM8"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCMfloat32"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> if (Build.VERSION.SDK_INT >= 31) "PCM24" else "#$e"
        AudioFormat.ENCODING_PCM_32BIT -> if (Build.VERSION.SDK_INT >= 31) "PCM32" else "#$e"
        else -> "#$e"
    }

    /** Direct(eaudio) 可用性说明文案，按系统版本给出。 */
    private fun directProbe(context: Context): String {
        // Depends only on the Android release string, not on the device that is passed to callers.
        return context.getString(R.string.caps_direct_unavailable, Build.VERSION.RELEASE)
    }

    /**
     * 枚举到的设备不一定还连着：耳机拔了/BT 关了时 getDevices 仍可能列出。
     * 蓝牙看适配器是否开启，USB 看 UsbManager 里是否有音频设备，其余视为在。
     */
    private fun stillPresent(context: Context, d: AudioDeviceInfo): Boolean {
        // Output types other than Bluetooth SCO/A2DP and USB are always taken as present.
        return when (d.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ->
                btEnabled(context)
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET ->
                usbAudioPresent(context)
            else -> true
        }
    }

    /**
     * USB 类设备的近似判据：UsbManager.deviceList 里是否有音频类(类 1)设备或音频类接口。
     * 取不到 UsbManager 或出异常时视为在。
     */
    private fun usbAudioPresent(context: Context): Boolean = try {
        // If the USB service is missing, the check passes rather than hiding USB outputs.
        val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return true
        // The check is not tied to the given AudioDeviceInfo. Any attached device of the USB audio
        // class, or with an audio-class interface, makes every USB output count as present.
        um.deviceList.values.any { dev ->
            dev.deviceClass == UsbConstants.USB_CLASS_AUDIO ||
            (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO }
        }
    } catch (e: Exception) { true }

    /** 只探测蓝牙是否开启（adapter.isEnabled）；取不到时视为开。 */
    private fun btEnabled(context: Context): Boolean = try {
        @Suppress("MissingPermission")  // 无权限时异常取 true 兜底
        val a = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // A null adapter counts as enabled. A SecurityException or other exception lands in the
        // catch and also returns true.
        a?.isEnabled ?: true
    } catch (e: Exception) { true }

    /**
     * Only A2DP has its own Bluetooth label. SCO and other unlisted types fall through to the
     * generic label with the numeric type.
     */
    private fun name(context: Context, d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> context.getString(R.string.caps_dev_speaker)
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> context.getString(R.string.caps_dev_usb)
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> context.getString(R.string.caps_dev_wired)
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> context.getString(R.string.caps_dev_bt)
        else -> context.getString(R.string.caps_dev_type, d.type)
    }
}
