/*
 * Drives playback through MainActivity under Robolectric. Each test resets AppHost and writes
 * a.wav and b.wav into cache/music. launch() grants entitlement through PlayerBridge, adds that
 * folder and scans it, so a double tap on a row starts the engine. Results are read from
 * MediaPlaybackService.snapshot(), the current page, the shown texts and AppSettings. The later
 * tests call the service's companion helpers directly: argv building, protocol line parsing and
 * queue index rules, plus volume clamping. tearDown stops the transport, so no engine keeps
 * running into the next test.
 */
package cn.taldalia.player

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    /**
     * Two short WAVs, so the queue test reaches the end of both within its waits; some tests
     * rewrite one of them longer.
     */
    @Before fun setUp() {
        AppHost.reset()
        dir = File(app.cacheDir, "music")
        TestFiles.wav(File(dir, "a.wav"), 1.2)
        TestFiles.wav(File(dir, "b.wav"), 1.2)
    }

    /**
     * service is null when a test never started playback.
     */
    @After fun tearDown() { AppHost.service?.transportStop() }

    /**
     * With granted false the entitlement is never set; the locked-playback test uses this.
     */
    private fun launch(granted: Boolean = true): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        if (granted) PlayerBridge.nativeSetEntitlement(true)
        a.addFolder(dir.path)
        a.scanLibrary()
        return a
    }

    private fun snap() = MediaPlaybackService.snapshot()

    @Test fun doubleTapOnALibraryRowPlaysItOnThePlayPage() {
        val a = launch()
        // The text view's parent is the row that takes the double tap.
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.pump()
        assertTrue(snap().engineRunning)
        // Page 1 is the play page that the double tap switches to.
        assertEquals(1, a.curPage)
        assertTrue(AppHost.until(2000) { snap().posSec > 0.3 })
        AppHost.run(300)
        assertTrue(Views.all(a.window.decorView).any { it is android.widget.TextView && it.isShown && it.text == "a.wav" })
        // The generated WAV is 8 kHz, 16 bit, stereo, as this format line shows.
        assertTrue(Views.text(a, "WAV 8.0 kHz / 16 bit / 2 ch").isShown)
        // 256.0 kbps is 8000 Hz × 16 bit × 2 ch = 256000 bit/s.
        assertTrue(Views.texts(a).any { it.contains("Source: WAV 8000 Hz") && it.contains("[256.0 kbps]") })
        assertTrue(AppSettings.chainRows(a)!!.contains("Output"))
        // The next start shows the saved chain before the engine reports.
        AppHost.service!!.transportStop()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Views.texts(b).any { it.contains("Source: WAV 8000 Hz") })
    }

    @Test fun playPageGesturesSkipNudgeVolumeAndTapThroughTheDolphin() {
        // b.wav is made 5 s long, so it is still playing when the skip lands on it.
        TestFiles.wav(File(dir, "b.wav"), 5.0)
        val a = launch()
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.pump()
        AppHost.run(300)
        val cover = Views.all(a.window.decorView).first { it is SquareLayer }
        // A slow 100 dp drag to the left skips to the next track while the page stays at 1.
        Touch.drag(a, cover, -a.dp(100).toFloat(), 0f)
        AppHost.run(400)
        assertEquals(listOf(1, 1), listOf(snap().trackIndex, a.curPage))
        assertEquals(DolphinPlayerState.PLAYING, a.dolphin!!.state)
        // A downward 100 dp drag lowers the volume to 95, both in the saved setting and in the
        // engine.
        Touch.drag(a, cover, 0f, a.dp(100).toFloat())
        AppHost.run(400)
        assertEquals(95, AppSettings.volumePct(a))
        assertEquals(95, snap().volumePct)
        // A plain tap on the cover pauses playback, and the dolphin follows to PAUSED.
        Touch.tap(cover)
        AppHost.run(400)
        assertEquals(true, snap().paused)
        assertEquals(DolphinPlayerState.PAUSED, a.dolphin!!.state)
        // A fast flick changes the page instead.
        Touch.drag(a, cover, -a.dp(100).toFloat(), 0f, 40)
        // The track index is unchanged; only the page moved, to 2.
        assertEquals(listOf(1, 2), listOf(snap().trackIndex, a.curPage))
    }

    @Test fun withNothingGrantedADoubleTapPlaysNothingAndShowsTheLockedError() {
        val a = launch(granted = false)
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.run(300)
        // Both the snapshot and the native side must report no engine.
        assertFalse(snap().engineRunning || PlayerBridge.nativeIsRunning())
        assertTrue(Views.text(a, "Engine error: playback is locked: no licence").isShown)
    }

    @Test fun aTrackEndPlaysTheNextAndTheQueueEndStops() {
        val a = launch()
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.pump()
        // a.wav ends first; the queue moves to index 1 and the engine runs again for b.wav.
        assertTrue(AppHost.until(3000) { snap().trackIndex == 1 && snap().engineRunning })
        assertTrue(AppHost.until(3000) { !snap().engineRunning })
        assertFalse(PlayerBridge.nativeIsRunning())
        // After the end of the queue the USB session is back in the SYS state.
        assertEquals(UsbSessionManager.State.SYS, UsbSessionManager.state)
    }

    @Test fun resumeAfterARestartPlaysFromTheSavedSecond() {
        // Three seconds long, so playback can pass 1.2 s before it is stopped.
        TestFiles.wav(File(dir, "a.wav"), 3.0)
        val a = launch()
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.pump()
        assertTrue(AppHost.until(3000) { snap().posSec >= 1.2 })
        AppHost.service!!.transportStop()
        // Stopping saves second 1 as the resume point, even though at least 1.2 s had played.
        assertEquals(1, AppSettings.load(a).resume!!.sec)
        AppHost.reset()
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        // Entitlement is set again for the new activity, as launch() does.
        PlayerBridge.nativeSetEntitlement(true)
        b.showPage(1, 1)
        assertTrue(Views.texts(b).contains("Resume: a.wav at 1 s"))
        // A tap event on the dolphin resumes from the saved point. The engine starts with
        // --start-sec 1.000, and its position is at or past 1 s.
        b.dolphin!!.react(DolphinEvent.Tap)
        AppHost.run(300)
        assertTrue(snap().engineRunning)
        assertTrue(snap().sessionArgs!!.contains("--start-sec 1.000"))
        assertTrue(snap().posSec >= 1.0)
    }

    @Test fun anUnreadableFileShowsTheEngineError() {
        // Text content under a .wav name, so the engine reports an error that names the file.
        File(dir, "a.wav").writeText("not audio at all")
        val a = launch()
        Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
        AppHost.run(300)
        assertFalse(snap().engineRunning)
        assertTrue(Views.text(a, "Engine error:").text.contains("a.wav"))
    }

    /**
     * Traces each setting into argv. dop and exclusive give --mode dop --out exclusive, and float
     * on gives --pcm-bits 24 --pcm-float 1. The extra " --x  1 " is trimmed and split into --x 1,
     * and 2.5 s prints as --start-sec 2.500 before the file path. The decoder is switched on but
     * missing from argv, since no probe result exists yet.
     */
    @Test fun argvFollowsTheSettings() {
        AppSettings.setOutputMode(app, "dop"); AppSettings.setOutputPath(app, "exclusive"); AppSettings.setPcmFloat(app, true)
        AppSettings.setExtraArgs(app, " --x  1 "); AppSettings.saveVolumePct(app, 40); AppSettings.setBufferMs(app, 80)
        AppSettings.setDecoderLib(app, "/d.so"); AppSettings.setDecoderLibOn(app, true)
        assertEquals("dpdo --mode dop --out exclusive --pcm-bits 24 --pcm-float 1 --pcm-rate 0 --peak-guard 0 --x 1 " +
            "--buffer-ms 80 --volume 40 --start-sec 2.500 /f.wav",
            MediaPlaybackService.buildArgv(app, "/f.wav", 2.5).joinToString(" "))
        // The decoder goes in only after a probe said ok.
        File(app.filesDir, DecoderProbeService.RESULT_FILE).writeText("ok")
        // With the probe result ok, --decoder and its path come right before the file path.
        assertTrue(MediaPlaybackService.buildArgv(app, "/f.wav", 0.0).joinToString(" ")
            .endsWith("--decoder /d.so /f.wav"))
    }

    @Test fun protocolLinesBecomeTheSnapshot() {
        // A created service with no engine; the lines are fed to parseLine by hand.
        val s = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        for (l in listOf("Format: codec=flac rate=96000 bits=24 ch=2 dur=10.000",
            "OutPath: bitperfect backend=bitperfect mode=pcm rate=96000 bits=24 ch=2 engaged=1",
            "Pos: sec=2.500 dur=10.000 pct=25", "Paused: 1", "Volume: 70", "Done: reason=end pos=10.000", "Bogus line"))
            // The unknown "Bogus line" must leave the fields below unchanged.
            s.parseLine(l)
        val n = MediaPlaybackService.snapshot()
        // The codec is upper-cased, and 96000 Hz shows as 96.0 kHz.
        assertEquals("FLAC 96.0 kHz / 24 bit / 2 ch", n.formatLine)
        // 4608 kbps = 96000 Hz × 24 bit × 2 ch / 1000.
        assertEquals(4608.0, n.srcKbps, 0.01)
        assertTrue(n.bitPerfect && n.outRate == 96000 && n.outDevText == "bitperfect")
        assertEquals(25.0, n.pctFine, 0.01)
        // The Done line adds one to doneCount.
        assertEquals(true, n.paused); assertEquals(70, n.volumePct); assertEquals(1, n.doneCount)
        assertEquals(false, n.srcIsDsd)
    }

    @Test fun queueRulesAtTheEnds() {
        // At index 2 of 3 stepping +1, the end gives -1 unless the flag is true, which wraps to 0.
        // From 0 stepping -1 gives 2 when wrapping and -1 when not.
        assertEquals(-1, MediaPlaybackService.skipIndex(2, 1, 3, false))
        assertEquals(0, MediaPlaybackService.skipIndex(2, 1, 3, true))
        assertEquals(2, MediaPlaybackService.skipIndex(0, -1, 3, true))
        assertEquals(-1, MediaPlaybackService.skipIndex(0, -1, 3, false))
        // nextIndex at the last of three gives -1 when its third argument is 0. It wraps to 0 when
        // that argument is 1, and stays at 2 when it is 2. An empty queue gives -1. The seeded
        // Random keeps any random choice repeatable.
        assertEquals(-1, MediaPlaybackService.nextIndex(2, 3, 0, false, Random(1)))
        assertEquals(0, MediaPlaybackService.nextIndex(2, 3, 1, false, Random(1)))
        assertEquals(2, MediaPlaybackService.nextIndex(2, 3, 2, true, Random(1)))
        assertEquals(-1, MediaPlaybackService.nextIndex(0, 0, 1, false, Random(1)))
    }

    @Test fun volumeNudgesStayWithin0To100() {
        val a = launch()
        // +5 ends at 100 and goes no higher.
        a.nudgeVolume(5)
        assertEquals(100, AppSettings.volumePct(a))
        AppSettings.saveVolumePct(a, 3)
        // From 3, a step of -5 clamps to 0 instead of -2.
        a.nudgeVolume(-5)
        assertEquals(0, AppSettings.volumePct(a))
    }
}
