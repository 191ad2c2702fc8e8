/*
 * Checks that the Effects and EQ pages write their controls to AppSettings and that the engine
 * gets matching commands, seen as "Ctl: " lines in the service log after the cursor taken in
 * setUp. Each test starts from a reset AppHost and a 30 second WAV. launch builds the activity,
 * hands started services their intents, grants entitlement, and adds and scans the folder; when
 * asked, it also double-taps the row to play. Touch drags drive the knobs and bars, and a second
 * activity shows what was stored.
 */
package cn.taldalia.player

import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FxEqTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(app.cacheDir, "music")
    /**
     * Log position read in setUp; echoed and the replay test read only lines after it.
     */
    private var cursor = 0L

    @Before fun setUp() {
        AppHost.reset()
        TestFiles.wav(File(dir, "a.wav"), 30.0)
        cursor = MediaPlaybackService.logSince(Long.MAX_VALUE).cursor
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    private fun launch(play: Boolean = false): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        PlayerBridge.nativeSetEntitlement(true)
        a.addFolder(dir.path)
        a.scanLibrary()
        if (play) {
            // The double tap goes to the row, the label's parent. pump then hands the started
            // intent to the playback service, so the engine runs before launch returns.
            Touch.tap(Views.text(a, "a.wav").parent as View, twice = true)
            AppHost.pump()
            assertTrue(MediaPlaybackService.snapshot().engineRunning)
        }
        return a
    }

    private fun view(a: MainActivity, t: String) =
        Views.all(a.window.decorView).first { it is TextView && it.text.toString() == t } as TextView
    private fun page(a: MainActivity, tab: String) { view(a, tab).performClick(); AppHost.run(200) }
    private fun knobs(a: MainActivity) = Views.all(a.window.decorView).filterIsInstance<KnobView>()
    /**
     * The first SeekBar is the EQ preamp, so the rest are the band bars in order.
     */
    private fun bars(a: MainActivity) = Views.all(a.window.decorView).filterIsInstance<SeekBar>().drop(1)
    /**
     * Each band's value label is the third child of the bar's row.
     */
    private fun bandLabel(bar: SeekBar) = (bar.parent as android.view.ViewGroup).getChildAt(2) as TextView
    /**
     * Waits up to 3 s for every command to appear as a whole log line. The trailing newline keeps
     * a command from matching a longer line that starts with it.
     */
    private fun echoed(vararg cmds: String) = AppHost.until(3000) {
        MediaPlaybackService.logSince(cursor).text.let { log -> cmds.all { "Ctl: $it\n" in log } } }

    private fun drag(a: MainActivity, v: View, dx: Float, ms: Long) = Touch.drag(a, v, dx, 0f, ms)

    @Test fun aKnobDragTheSwitchesAndADenoiseTierReachTheSettingsAndThePlayingEngine() {
        val a = launch(play = true)
        page(a, "Effects")
        // Knobs come in fxKnobs order, so index 2 is the bass gain and index 14 the reverb mix.
        val bass = knobs(a)[2]
        assertEquals("Bass +0.0 dB", bass.text())
        // A slow drag across a quarter of the knob's width moves the bass from 0 to +6 dB.
        drag(a, bass, bass.width / 4f, 400)
        assertEquals("Bass +6.0 dB", bass.text())
        assertEquals(6f, AppSettings.fxToneBassGain(a), 0.01f)
        view(a, "Tone").performClick()
        // The button labelled 2 is denoise tier 2; tiers above 0 enable Keep harmonics.
        view(a, "2").performClick()
        assertTrue(AppSettings.fxToneOn(a))
        assertEquals(2, AppSettings.fxDenoiseTier(a))
        assertTrue(view(a, "2").isSelected && view(a, "Keep harmonics").isEnabled)
        assertTrue(echoed("fx tone bass gain 6.0", "fx tone on", "fx denoise 2", "fx denoise harmonics on"))
    }

    @Test fun theEffectsPageRereadsTheStoredStateWhenItShows() {
        val a = launch()
        // The values are stored before the page is shown, so they can only reach the controls if
        // the page rereads them.
        AppSettings.setFxBalance(a, 20); AppSettings.setFxRvMix(a, 80); AppSettings.setFxReverbOn(a, true)
        AppSettings.setFxDenoiseTier(a, 3); AppSettings.setFxKeepHarmonics(a, false)
        page(a, "Effects")
        assertEquals("Balance 20%", knobs(a)[0].text())
        assertEquals("Mix 80%", knobs(a)[14].text())
        assertTrue((view(a, "Reverb") as Switch).isChecked)
        assertTrue(view(a, "3").isSelected && !view(a, "Off").isSelected)
        val harm = view(a, "Keep harmonics") as Switch
        assertTrue(harm.isEnabled && !harm.isChecked)
        // Tier 0 turns keep-harmonics off and out of reach.
        view(a, "Off").performClick()
        assertEquals(0, AppSettings.fxDenoiseTier(a))
        assertFalse(harm.isEnabled || harm.isChecked)
    }

    /**
     * A 120 dp swipe lasting 60 ms that starts on a control changes the page. The control keeps or
     * returns to its stored value: balance 50, band 1 at progress 180 (0 dB), and the preamp at
     * progress 240 (0 dB).
     */
    @Test fun aFastSwipeStartingOnAKnobOrABandSwitchesPageAndRestoresItsSetting() {
        val a = launch()
        page(a, "Effects")
        val bal = knobs(a)[0]
        // A leftward swipe from Effects (page 2) lands on EQ (page 3).
        drag(a, bal, -a.dp(120).toFloat(), 60)
        assertEquals(3, a.curPage)
        assertEquals("Balance 50%", bal.text())
        assertEquals(50, AppSettings.fxBalance(a))
        AppHost.run(200)
        val bar = bars(a)[1]
        // A rightward swipe from EQ goes back to Effects.
        drag(a, bar, a.dp(120).toFloat(), 60)
        assertEquals(2, a.curPage)
        assertEquals(180, bar.progress)
        assertEquals(0.0, MainActivity.eqSpecBands(a)[1].second, 0.0)
        page(a, "EQ")
        val pre = Views.all(a.window.decorView).filterIsInstance<SeekBar>()[0]
        drag(a, pre, a.dp(120).toFloat(), 60)
        assertEquals(2, a.curPage)
        assertEquals(240, pre.progress)
        assertEquals(0f, AppSettings.eqPreamp(a), 0f)
    }

    @Test fun aReleasedBandIsStoredRebuiltAfterARestartAndItsLabelClickResetsIt() {
        val a = launch(play = true)
        page(a, "EQ")
        val bar = bars(a)[3]
        drag(a, bar, bar.width / 4f, 600)
        val p = bar.progress
        assertNotEquals(180, p)
        val (f, gain, q) = MainActivity.eqSpecBands(a)[3]
        // A band stores its gain as tenths of a dB around progress 180: progress 240 gives +6.0
        // and progress 150 gives -3.0.
        assertEquals((p - 180) / 10.0, gain, 1e-9)
        assertEquals("%.1f".format(gain), bandLabel(bar).text.toString())
        // The band command carries the frequency with one decimal, then the gain and Q with two
        // each.
        assertTrue(echoed("fx eq band 3 %.1f %.2f %.2f".format(f, gain, q)))
        // A second activity rebuilds the bars from the stored spec alone.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val again = bars(b)
        assertEquals(bars(a).map { it.progress }, again.map { it.progress })
        // Clicking the label sets the band back to 0 dB and sends that to the engine.
        bandLabel(again[3]).performClick()
        assertEquals(180, again[3].progress)
        assertEquals("0.0", bandLabel(again[3]).text.toString())
        assertEquals(0.0, MainActivity.eqSpecBands(b)[3].second, 0.0)
        assertTrue(echoed("fx eq band 3 %.1f 0.00 %.2f".format(f, q)))
    }

    @Test fun aTrackStartReplaysTheStoredEffectAndEqState() {
        AppSettings.setFxBalance(app, 30); AppSettings.setFxToneOn(app, true); AppSettings.setFxDenoiseTier(app, 2)
        AppSettings.setEqOn(app, true); AppSettings.setEqPreamp(app, -3.5f)
        // Each spec entry is frequency:gain:Q, one per band. The frequency doubles from 31 (31 shl
        // 9 = 15872), and only band 1 gets 4.5 dB.
        AppSettings.setEqBands(app, (0 until 10).joinToString(",") { "${31 shl it}.0:${if (it == 1) 4.5 else 0.0}:0.7" })
        launch(play = true)
        assertTrue(echoed("fx balance 30", "fx tone on", "fx reverb off", "fx denoise 2", "fx denoise harmonics on",
            "fx eq on", "fx eq preamp -3.5", "fx eq band 1 62.0 4.50 0.70", "fx eq band 9 15872.0 0.00 0.70"))
        val ctl = MediaPlaybackService.logSince(cursor).text.lines().filter { it.startsWith("Ctl: ") }
        // The Ctl lines after the cursor must equal fxStateCommands in order, so starting a track
        // sends no other commands.
        assertEquals(MainActivity.fxStateCommands(app).map { "Ctl: $it" }, ctl)
        // 31 commands: one for each of the 15 knobs, one for each of the 10 bands, and the 6
        // switch, tier and preamp commands.
        assertEquals(15 + 6 + 10, ctl.size)
    }

    @Test fun knobLabelsFormatAndKnobRangesAreTheSettingsRanges() {
        val k = MainActivity.fxKnobs
        assertEquals(listOf(BalanceLabel, WidthLabel, BassGainLabel, BassFreqLabel, BassQLabel, TrebleGainLabel, TrebleFreqLabel, TrebleQLabel,
            ReverbWetLabel, ReverbFilterLabel, ReverbFadeLabel, ReverbPreDelayLabel, ReverbPreMixLabel, ReverbSizeLabel, ReverbMixLabel), k.map { it.label })
        assertEquals(listOf("-12.0 dB", "+2.5 dB", "20 Hz", "999 Hz", "1.0 kHz", "12.5 kHz", "Q 0.10", "Q 1.41",
            "0%", "200%", "0 ms", "2000 ms"), listOf(TrebleGainLabel(-12.0), BassGainLabel(2.5), BassFreqLabel(20.0),
            BassFreqLabel(999.0), TrebleFreqLabel(1000.0), TrebleFreqLabel(12500.0), TrebleQLabel(0.1), BassQLabel(1.414),
            ReverbFilterLabel(0.0), ReverbWetLabel(200.0), ReverbPreDelayLabel(0.0), ReverbFadeLabel(2000.0)))
        for (x in k) {
            // Each knob's setter clamps to its range: a value far past max reads back as max, and
            // one far below min reads back as min.
            x.set(app, x.max + 1e4); assertEquals(x.max, x.get(app), 1e-6)
            x.set(app, x.min - 1e4); assertEquals(x.min, x.get(app), 1e-6)
        }
        // A stored spec that does not fit eqCount gives flat bands.
        AppSettings.setEqBands(app, "100:3:1")
        // One entry cannot fill ten bands, so all ten gains come back as 0.
        assertEquals(List(10) { 0.0 }, MainActivity.eqSpecBands(app).map { it.second })
    }
}
