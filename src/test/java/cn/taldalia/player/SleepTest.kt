/*
 * Robolectric tests of the sleep timer. Each test starts the app playing a generated track, opens
 * the sleep-timer dialog through Settings and sets minutes by dragging its dial. They then check
 * the saved minutes, the service's remaining seconds, the dialog labels, and whether playback
 * stops as the main looper's clock is advanced. setUp clears the shared timer state before every
 * test, and tearDown stops the transport.
 */
package cn.taldalia.player

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SleepTest {
    @Before fun setUp() {
        AppHost.reset()
        // -1 is the value the tests read as "no timer", so each test starts with none armed.
        MediaPlaybackService.sleepRemainSec = -1
        // The track lasts 100 s, longer than the 61 s the tests idle, so a stop seen after 61 s
        // comes from the timer and not from the track ending.
        TestFiles.wav(File(RuntimeEnvironment.getApplication().cacheDir, "music/long.wav"), 100.0)
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    /** The app with a 100 s track playing. */
    private fun playing(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        PlayerBridge.nativeSetEntitlement(true)
        a.addFolder(File(a.cacheDir, "music").path)
        a.scanLibrary()
        // Both taps go to the row that holds the "long.wav" label, which is what starts playback.
        Touch.tap(Views.text(a, "long.wav").parent as View, twice = true)
        AppHost.pump()
        assertTrue(MediaPlaybackService.snapshot().engineRunning)
        return a
    }

    private fun open(a: MainActivity): AlertDialog {
        Views.text(a, "Settings").performClick()
        Views.text(a, "Sleep timer").performClick()
        AppHost.run(100)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun text(d: AlertDialog, prefix: String) =
        Views.all(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }

    /** Drags the dial to [min] minutes and presses OK. */
    private fun set(d: AlertDialog, min: Int) {
        val dial = Views.all(d.window!!.decorView).filterIsInstance<SleepDialView>().single()
        // The offset treats the dial's width as 240 one-minute steps and aims at the middle of
        // step min. For min = 1 on a 480 px dial, the drag is 480 × 1.5 / 240 = 3 px.
        Touch.drag(dial, 0f, 5f, dial.width * (min + 0.5f) / 240, 0f)
        assertEquals("$min min", text(d, "$min min").text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.run(100)
    }

    @Test fun oneMinuteSetWhileATrackPlaysStopsItWhenTheClockPassesIt() {
        val a = playing()
        val d = open(a)
        val before = text(d, "Sleep timer:")
        assertEquals("Sleep timer: off", before.text)
        set(d, 1)
        assertEquals(1, AppSettings.sleepMin(a))
        // One minute is stored as 60 remaining seconds.
        assertEquals(60, MediaPlaybackService.sleepRemainSec)
        val after = text(open(a), "Sleep timer:")
        assertEquals("Sleep timer: 1 min left", after.text)
        // After 30 s of looper time the 60 s timer has not fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertTrue(PlayerBridge.nativeIsRunning())
        assertEquals("Sleep timer: off", before.text) // the closed dialog's tick is gone
        // 30 s + 31 s = 61 s, just past the 60 s deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(PlayerBridge.nativeIsRunning())
        assertFalse(MediaPlaybackService.snapshot().engineRunning)
        assertEquals(-1, MediaPlaybackService.sleepRemainSec)
        assertEquals("Sleep timer: off", after.text)
    }

    @Test fun zeroMinutesTurnsTheTimerOffAndDisableCancelsIt() {
        val a = playing()
        set(open(a), 1)
        val d = open(a)
        val disable = text(d, "Disable")
        assertTrue(disable.isEnabled)
        disable.performClick()
        // More than a second of queued work runs before the label and button are checked.
        AppHost.run(1100)
        assertEquals(-1, MediaPlaybackService.sleepRemainSec)
        assertEquals("Sleep timer: off", text(d, "Sleep timer:").text)
        assertFalse(disable.isEnabled)
        // A disabled Disable button is drawn at about 0.45 alpha (±0.01).
        assertEquals(0.45f, disable.alpha, 0.01f)
        d.dismiss()
        set(open(a), 1)
        set(open(a), 0)
        // Setting 0 right after 1 clears the armed timer, so the track is still playing 61 s
        // later.
        assertEquals(0, AppSettings.sleepMin(a))
        assertEquals(-1, MediaPlaybackService.sleepRemainSec)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(MediaPlaybackService.snapshot().engineRunning)
    }
}
