/*
 * Tests the settings page under Robolectric, with BitPerfectAudioManager replacing AudioManager's
 * mixer calls. Every test resets AppHost and the shadow's call log and writes a 20 s, 48 kHz
 * a.wav. Most tests start through launch(), which grants entitlement, scans the folder and opens
 * Settings. The helpers drive the UI through dialogs: tap and mode click and then idle the main
 * looper, pick marks a row and presses OK, and plugDac installs a USB audio output with a matching
 * USB device. Assertions read the log view, AppSettings, MediaPlaybackService.snapshot() and the
 * shadow's recorded calls. Some tests call DeviceCaps, MachineId, UiLang and AudioTrackSink
 * directly.
 */
package cn.taldalia.player

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.*
import android.media.AudioFormat.*
import android.media.AudioManager.OnPreferredMixerAttributesChangedListener as MixL
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger

/** The USB DAC's stand-in in the audio manager: a BIT_PERFECT mixer entry for each rate of its profiles. */
@Implements(AudioManager::class)
class BitPerfectAudioManager : ShadowAudioManager() {
    /**
     * One bit-perfect stereo entry per sample rate of each profile, in that profile's encoding: a
     * profile with 44100 and 48000 gives two entries.
     */
    @Implementation protected fun getSupportedMixerAttributes(d: AudioDeviceInfo) = d.audioProfiles.flatMap { p -> p.sampleRates.map {
        AudioMixerAttributes.Builder(AudioFormat.Builder().setSampleRate(it).setEncoding(p.format).setChannelMask(CHANNEL_OUT_STEREO)
            .build()).setMixerBehavior(AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT).build() } }
    /**
     * Records the chosen rate, e.g. "set 48000", keeps m as the preferred attributes and reports
     * success.
     */
    @Implementation protected fun setPreferredMixerAttributes(a: AudioAttributes, d: AudioDeviceInfo, m: AudioMixerAttributes) =
        true.also { calls += "set ${m.format.sampleRate}"; preferred = m }
    /**
     * Returns whatever was set last, or null after a clear, and records the read.
     */
    @Implementation protected fun getPreferredMixerAttributes(a: AudioAttributes, d: AudioDeviceInfo) = preferred.also { calls += "get" }
    @Implementation protected fun clearPreferredMixerAttributes(a: AudioAttributes, d: AudioDeviceInfo) =
        true.also { calls += "clear"; preferred = null }
    /**
     * Listeners are only recorded as "listen" and "unlisten"; none is ever called.
     */
    @Implementation protected fun addOnPreferredMixerAttributesChangedListener(e: Executor, l: MixL) { calls += "listen" }
    @Implementation protected fun removeOnPreferredMixerAttributesChangedListener(l: MixL) { calls += "unlisten" }
    /**
     * Static, so the test can read what the app did; setUp clears both before each test.
     */
    companion object { val calls = CopyOnWriteArrayList<String>(); @Volatile var preferred: AudioMixerAttributes? = null }
}

// One configuration for the whole class: the engine's native library loads in one class loader.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BitPerfectAudioManager::class])
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(app.cacheDir, "music")
    /**
     * Kept so a test can fetch the activity the controller holds after a recreate.
     */
    private lateinit var ctl: ActivityController<MainActivity>

    @Before fun setUp() {
        AppHost.reset()
        BitPerfectAudioManager.calls.clear(); BitPerfectAudioManager.preferred = null
        // 20 s at 48 kHz, so the track keeps playing while settings change; the bit-perfect test
        // expects this 48000 rate.
        TestFiles.wav(File(dir, "a.wav"), 20.0, rate = 48000)
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    private fun snap() = MediaPlaybackService.snapshot()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun log(a: MainActivity) = a.logView.text.toString()
    /**
     * Idles the main looper after the click, so dialogs and posted updates are in place before the
     * next step.
     */
    private fun tap(a: MainActivity, t: String) = Views.text(a, t).performClick().also { idle() }

    /** Starts the app with a.wav in the library and opens the settings page. */
    private fun launch(): MainActivity {
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        AppHost.pump()
        // Granted directly through the native bridge, so no licence server is involved.
        PlayerBridge.nativeSetEntitlement(true)
        a.addFolder(dir.path); a.scanLibrary()
        tap(a, "Settings")
        return a
    }

    private fun play(a: MainActivity) {
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.pump()
        // Waits until the engine has reported its output path, which parseLine stores as
        // outDevText.
        assertTrue(AppHost.until(5000) { snap().outDevText != null })
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Every TextView in the latest dialog, the list rows among them.
     */
    private fun rows() = Views.all(dialog().window!!.decorView).filterIsInstance<TextView>()
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * The first matching view of that class; throws if there is none.
     */
    private fun <T : View> find(a: MainActivity, c: Class<T>, f: (T) -> Boolean) = Views.all(a.window.decorView).filterIsInstance(c).first(f)

    /** Opens a settings list, marks the row [row] and presses OK. */
    private fun pick(a: MainActivity, list: String, row: String) { tap(a, list); rows().first { it.text == row }.performClick(); ok() }

    /**
     * clickOnItem picks by list index: the tests use 1 for DoP, 2 for native and 3 for PCM.
     */
    private fun mode(a: MainActivity, i: Int) { tap(a, "Output mode:"); shadowOf(dialog()).clickOnItem(i); idle() }

    /** A USB DAC: an audio output with these rates (16 bit stereo) and a USB device with an audio interface. */
    private fun plugDac(vararg rates: Int): UsbDevice {
        val prof = AudioProfileBuilder.newBuilder().setFormat(ENCODING_PCM_16BIT).setSamplingRates(rates)
            .setChannelMasks(intArrayOf(CHANNEL_OUT_STEREO)).setChannelIndexMasks(intArrayOf()).setEncapsulationType(0).build()
        val out = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).setProfiles(listOf(prof)).build()
        // The builder leaves the port's name and the lists a real port takes from its profiles empty.
        val port = ReflectionHelpers.getField<Any>(out, "mPort")
        for ((f, v) in listOf("mName" to "DAC", "mSamplingRates" to rates, "mFormats" to intArrayOf(ENCODING_PCM_16BIT)))
            ReflectionHelpers.setField(port, f, v)
        // Replaces the output list with this one device, so a second plugDac swaps the rates
        // instead of adding a DAC.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(out))
        val dev = usbDac()
        // Attached with permission already granted.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, true)
        return dev
    }

    @Test fun modePickerExplainsNativeGatesDopAndRestartsThePlayingTrack() {
        val a = launch()
        play(a)
        // Playback passes 0.5 s first, so the restart below can be checked to keep the position.
        assertTrue(AppHost.until(3000) { snap().posSec > 0.5 })
        tap(a, "Settings")
        // Native DSD is refused with its gate message.
        mode(a, 2)
        assertTrue(log(a).contains(a.getString(R.string.dsd_gate_native_unavailable)))
        mode(a, 1)
        // DoP is refused with no USB device, then with a DAC that lacks 176400 Hz, the PCM rate
        // the accepted message names.
        assertTrue(log(a).contains("DoP not available: no: no USB audio device"))
        plugDac(44100, 48000)
        mode(a, 1)
        assertTrue(log(a).contains("DoP not available: no: DAC offers no 176400 Hz (rates: 44100,48000)"))
        // None of the refusals changed the mode, so no set line was logged.
        assertFalse(log(a).contains("[set] output mode"))
        mode(a, 3)
        AppHost.pump()
        assertEquals("pcm", AppSettings.load(a).outputMode)
        assertEquals("Output mode: PCM", Views.text(a, "Output mode:").text)
        val args = snap().sessionArgs!!
        // Choosing PCM while playing restarts the engine with --mode pcm.
        assertTrue(args, snap().engineRunning && args.contains("--mode pcm"))
        // The restart resumes at or past 0.5 s, not from zero.
        assertTrue(args, Regex("--start-sec (\\S+)").find(args)!!.groupValues[1].toDouble() >= 0.5)
        plugDac(44100, 176400)
        // Once 176400 Hz is offered, DoP is accepted and saved.
        mode(a, 1)
        assertTrue(log(a).contains("[set] DoP: ok: DoP DSD64 over 176400 Hz PCM via DAC"))
        assertEquals("dop", AppSettings.load(a).outputMode)
    }

    @Test fun pathAndLanguageListsMarkARowAndApplyOnOkOnlyWhenChanged() {
        plugDac(48000)
        val a = launch()
        tap(a, "Output path:")
        // Pressing OK with the current row unchanged applies nothing and logs no set line.
        ok()
        assertFalse(log(a).contains("[set] output path"))
        tap(a, "Output path:")
        val rows = rows().filter { it.text == "Auto" || it.text == "USB direct" }
        rows[1].performClick()
        // The marked row gets a coloured background; the other row stays transparent.
        assertEquals(listOf(Color.TRANSPARENT, Color.rgb(0xBB, 0xDE, 0xFB)), rows.map { (it.background as ColorDrawable).color })
        ok()
        assertEquals("direct", AppSettings.load(a).outputPath)
        assertEquals("Output path: USB direct", Views.text(a, "Output path:").text)
        // USB direct engages the handoff after OK; switching to the shared mixer releases it.
        assertTrue(AppHost.until(5000) { UsbDirectHandoff.engaged() })
        pick(a, "Output path:", "Shared mixer")
        assertEquals("shared", AppSettings.load(a).outputPath)
        assertFalse(UsbDirectHandoff.engaged())
        // The Arabic row is labelled with the locale's name in its own language.
        pick(a, "Language:", UiLang.localeOf("ar")!!.let { it.getDisplayName(it) })
        assertEquals("ar", AppSettings.uiLang(a))
        val b = ctl.get()
        // Applying the language destroys the activity; the controller now holds a new one, laid
        // out right to left.
        assertTrue(a.isDestroyed && b !== a)
        assertEquals(View.LAYOUT_DIRECTION_RTL, b.window.decorView.layoutDirection)
    }

    @Test fun outputPathsReachTheEngineThroughAudioTrackAndBitPerfect() {
        plugDac(44100, 48000)
        val bytes = AtomicInteger()
        // Counts every byte the engine writes to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> bytes.addAndGet(data.size) }
        val a = launch()
        pick(a, "Output path:", "AudioTrack")
        play(a)
        assertEquals("audiotrack", snap().outDevText)
        // More than 96000 bytes, i.e. 48000 frames × 4 bytes (16-bit stereo) / 2: half a second of
        // the 48 kHz file.
        assertTrue(AppHost.until(5000) { bytes.get() > 48000 * 4 / 2 })
        AppHost.service!!.transportStop()
        tap(a, "Settings")
        pick(a, "Output path:", "Bit-perfect (Android 14)")
        play(a)
        assertTrue(snap().outDevText == "bitperfect" && snap().bitPerfect)
        // While playing bit-perfect: the listener is added, then 48000 Hz (the file's rate) is set
        // and read back.
        assertEquals(listOf("listen", "set 48000", "get"), BitPerfectAudioManager.calls)
        AppHost.service!!.transportStop()
        // Stopping clears the preferred attributes and then removes the listener.
        assertEquals(listOf("listen", "set 48000", "get", "clear", "unlisten"), BitPerfectAudioManager.calls)
        assertNull(BitPerfectAudioManager.preferred)
    }

    @Test fun debugLogSwitchMakesUsbLogVerboseAndTheEngineWriteItsLog() {
        val a = launch()
        // Logged before the switch is on, so it must not appear.
        UsbLog.t3("quiet")
        find(a, Switch::class.java) { it.text == "Save engine logs" }.performClick()
        assertTrue(DebugLog.on(a))
        UsbLog.t3("verbose")
        // Only the message written after the switch reaches the DpdoUsb tag.
        assertEquals(listOf("verbose"), ShadowLog.getLogsForTag("DpdoUsb").map { it.msg }.filter { it == "quiet" || it == "verbose" })
        play(a)
        AppHost.service!!.transportStop()
        // The engine's player-* log file in filesDir holds its OutPath line, and the path setting
        // is still auto.
        assertTrue(a.filesDir.listFiles()!!.single { it.name.startsWith("player-") }.readText().contains("OutPath: auto"))
    }

    @Test fun deviceReportListsTheUsbOutputWhileAttachedAndTheHwid() {
        val dev = plugDac(44100, 176400)
        val a = launch()
        // The device summary line is shown on the settings page.
        assertTrue(Views.texts(a).contains(DeviceCaps.summary(a)))
        tap(a, "Device details")
        val texts = rows().map { it.text.toString() }
        // One row gathers the USB output (type 11), its encodings and the HWID from MachineId.
        assertTrue(texts.any { it.contains("USB audio (type=11") && it.contains("USB DAC encodings on Android 15: PCM16") &&
            it.contains("Hardware ID:\n  HWID: " + MachineId.compute(a).id) })
        // Separate rows also hold the heading, the type, the rates joined by / and the encoding.
        assertTrue(texts.containsAll(listOf("Device", "USB audio", "type=11", "44100/176400", "PCM16")))
        // The name, an empty second field and the rates joined by commas, all from the plugged
        // DAC.
        assertEquals(Triple("DAC", "", "44100,176400"), DeviceCaps.usbDeviceForVerdict(a))
        // Listed only while a USB audio device is attached.
        shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(dev)
        // One row remains once the USB device is gone.
        assertEquals(1, DeviceCaps.rows(a).size)
        assertNull(DeviceCaps.usbDeviceForVerdict(a))
        assertTrue(DeviceCaps.describe(a).contains("No USB DAC connected"))
    }

    @Test fun decoderLibraryProbeShowsOkOrFailAndGoesIntoTheArgvWhenOn() {
        val a = launch()
        val path = find(a, EditText::class.java) { it.hint == "/data/local/tmp/libdecoder.so" }
        fun probe(p: String) { path.setText(p); tap(a, "Probe"); AppHost.pump() }
        // An empty path is refused before any probe, and no result file is written.
        probe("")
        assertTrue(log(a).contains("[dec] Enter the path of a .so file."))
        assertFalse(File(a.filesDir, DecoderProbeService.RESULT_FILE).exists())
        probe(File(dir, "missing.so").path)
        // A path to a file that does not exist gives a fail: line.
        assertTrue(AppHost.until(3000) { Views.texts(a).any { it.startsWith("fail: ") } })
        // The engine's own native library serves as a loadable .so, found in the first
        // java.library.path entry under the platform's file name.
        val so = File(System.getProperty("java.library.path").split(File.pathSeparator)[0], System.mapLibraryName("dpdo_player_core"))
        probe(so.absolutePath)
        assertTrue(AppHost.until(3000) { Views.texts(a).contains("ok") })
        find(a, Switch::class.java) { it.text == "Decoder library" }.performClick()
        play(a)
        // With the switch on and the probe ok, the path goes into argv, followed by a space and
        // the file.
        assertTrue(snap().sessionArgs!!.contains("--decoder ${so.absolutePath} "))
    }

    @Test fun settingsFallBackAndLocalesFollowTheirTags() {
        AppSettings.setOutputMode(app, "native"); AppSettings.setOutputPath(app, "bogus")
        // native is not kept as a mode and bogus is not kept as a path; both load back as auto.
        assertEquals("auto" to "auto", AppSettings.load(app).let { it.outputMode to it.outputPath })
        AppSettings.setOutputMode(app, "dop"); AppSettings.setOutputPath(app, "bitperfect")
        assertEquals("dop" to "bitperfect", AppSettings.load(app).let { it.outputMode to it.outputPath })
        // system and unknown tags give no locale.
        assertNull(UiLang.localeOf("system")); assertNull(UiLang.localeOf("xx"))
        // The ar locale asks for Latin digits through the nu extension.
        assertEquals("latn", UiLang.localeOf("ar")!!.getUnicodeLocaleType("nu"))
        assertEquals("Hant", UiLang.localeOf("hant")!!.script)
    }

    @Test fun machineIdHashesItsUsableFactorsAndNamesTheMissing() {
        fun id(v: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, v)
        // The hash uses only fp and model. board counts as missing, the ANDROID_ID value below is
        // counted missing too, and device appears in neither list.
        ShadowBuild.setBoard(" "); ShadowBuild.setDevice("unknown"); ShadowBuild.setFingerprint("f")
        ShadowBuild.setManufacturer("m"); ShadowBuild.setModel("x"); id("9774d56d682e549c")
        // The expected id is the SHA-256 of the versioned prefix and the usable factors joined by
        // |, with model as manufacturer/model, printed as upper-case hex.
        val sha = MessageDigest.getInstance("SHA-256").digest("dpdo-android-hwid-v1|fp=f|model=m/x".toByteArray())
        assertEquals(MachineId.Result(sha.joinToString("") { "%02X".format(it) }, listOf("fp", "model"), listOf("android-id", "board")),
            MachineId.compute(app))
        id("a1")
        // A usable ANDROID_ID joins the factors and is listed first.
        assertEquals(listOf("android-id", "fp", "model"), MachineId.compute(app).factors)
        id(" "); ShadowBuild.setFingerprint(""); ShadowBuild.setManufacturer(null); ShadowBuild.setModel("UNKNOWN")
        // With every factor blank, empty, null or UNKNOWN, the id is unavailable and all four
        // factors are named missing in this order.
        assertTrue(MachineId.report(app).startsWith("HWID: unavailable\nFactors: none\n  Missing: android-id, board, fp, model"))
    }

    @Test fun audioTrackSinkRefusesWhatItCannotOpen() {
        fun begin(rate: Int, bits: Int, ch: Int) = AudioTrackSink.begin(rate, bits, ch, false, 100)
        // Rate 0, six channels and 40-bit samples are each refused.
        assertEquals(listOf(false, false, false), listOf(begin(0, 16, 2), begin(48000, 16, 6), begin(48000, 40, 2)))
        ShadowAudioTrack.setMinBufferSize(0)
        // A minimum buffer size of 0 is refused too.
        assertFalse(begin(48000, 16, 2))
        ShadowAudioTrack.setMinBufferSize(4096)
        // With a real minimum size, 24-bit stereo at 48 kHz opens, and end() closes it again.
        assertTrue(begin(48000, 24, 2))
        AudioTrackSink.end()
    }
}
