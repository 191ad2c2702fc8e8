/*
 * Exercises the per-track level map and the logs. The level map is built while a WAV plays, drawn
 * as a bar under the progress bar, and cached as files in cacheDir/levels. The tests also cover
 * the Log page's engine and app lines, with a note of how much the log buffer dropped, the
 * per-session log files under filesDir, and LevelMapStore's own checks on its input. Native
 * graphics mode lets the bar be drawn into a Bitmap and its pixels read back.
 */
package cn.taldalia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LevelLogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before fun setUp() {
        AppHost.reset()
        // The folder is only named here; each test writes its WAVs into it before launch scans it.
        dir = File(app.cacheDir, "music")
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    private fun snap() = MediaPlaybackService.snapshot()

    private fun launch(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        PlayerBridge.nativeSetEntitlement(true)
        a.addFolder(dir.path)
        Views.text(a, "Scan").performClick()
        return a
    }

    private fun play(a: MainActivity, name: String) {
        Touch.tap(Views.text(a, name).parent as View, twice = true)
        AppHost.pump()
    }

    /** Four seconds: loud (-1 dB) for two, then quiet (-54 dB, below the bar's 42 dB range). */
    private fun loudThenQuiet() = TestFiles.wav(File(dir, "lq.wav"), 4.0) { if (it < 2.0) 0.9 else 0.002 }

    @Test fun theLevelBarFollowsTheLoudAndQuietHalvesOfAPlayedWav() {
        loudThenQuiet()
        val a = launch()
        play(a, "lq.wav")
        assertTrue(AppHost.until(3000) { LevelMapStore.ready })
        // 80 entries for 4 seconds is 20 per second, so entries 0..39 cover the loud half.
        // display() holds two values per entry.
        assertEquals(80, LevelMapStore.count())
        val d = LevelMapStore.display()
        // -1 dB sits just below the top of the 42 dB range.
        assertTrue((0 until 36).all { d[2 * it] in 0.95f..0.99f && d[2 * it + 1] in 0.95f..0.99f })
        // Entries 44..79 start past 2.2 s and read 0 because -54 dB is below the range. Entries
        // 36..43, around the switch at 2 s, are left unchecked.
        assertTrue((44 until 80).all { d[2 * it] == 0f && d[2 * it + 1] == 0f })
        // Playback must pass 0.5 s so the drawn position line sits well inside the bar.
        assertTrue(AppHost.until(3000) { snap().posSec > 0.5 })
        AppHost.run(300)
        val pb = Views.all(a.window.decorView).first { it is ProgressBar && it !is SeekBar }
        // The level bar is the view right after the first ProgressBar that is not a SeekBar, in
        // the same parent.
        val bar = (pb.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(pb) + 1) }
        val bmp = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888)
        bar.draw(Canvas(bmp))
        val w = bar.width
        // Row 1 is near the top, so only levels close to full reach it.
        fun px(x: Int) = bmp.getPixel(x, 1)
        assertTrue(Color.green(px(w / 20)) > 0x90)   // loud: the bar (0x4DD0E1, antialiased) reaches the top
        assertEquals(Color.rgb(0x26, 0x32, 0x38), px(w * 19 / 20))   // quiet: background only
        val pos = (0 until w).filter { Color.red(px(it)) > 0x80 }   // the white play-position line
        // With at least 0.5 s of 4 s played, the line lies at or after a tenth of the width and
        // before the quiet sample at 19/20.
        assertTrue(pos.isNotEmpty() && pos.first() >= w / 10 && pos.last() < w * 19 / 20)
    }

    @Test fun theSecondPlayOfATrackLoadsItsLevelMapFromTheCacheWhichKeepsTheNewest() {
        val wav = loudThenQuiet()
        val levels = File(app.cacheDir, "levels").apply { mkdirs() }
        val now = System.currentTimeMillis()
        // Nine older cache files, aged 1 to 9 minutes.
        val old = (1..9).map { File(levels, "old$it.lvl").apply { writeText("x"); setLastModified(now - it * 60_000L) } }
        val a = launch()
        play(a, "lq.wav")
        assertTrue(AppHost.until(3000) { LevelMapStore.ready })
        AppHost.service!!.transportStop()
        val mine = levels.listFiles()!!.toSet() - old.toSet()
        assertEquals(1, mine.size)
        // After the new map is saved, the cache holds the eight newest files: old1..old7 and this
        // track's file.
        assertEquals(old.take(7).toSet() + mine, levels.listFiles()!!.toSet())
        // The file is now quiet throughout: a scan would show that, the cache still shows the loud start.
        TestFiles.wav(wav, 4.0) { 0.002 }
        // Clears the in-memory map, so a ready map after play can only come from the cache file.
        LevelMapStore.reset()
        play(a, "lq.wav")
        // Checked with no time run, so the map is already there when play returns.
        assertTrue(LevelMapStore.ready)
        AppHost.run(1000)
        assertEquals(80, LevelMapStore.count())
        // The first value still shows the loud start that the rewritten file no longer has.
        assertTrue(LevelMapStore.display()[0] > 0.95f)
    }

    @Test fun theLogPageShowsEngineAndAppLinesAndSaysHowMuchTheBufferDropped() {
        TestFiles.wav(File(dir, "a.wav"), 0.5)
        val a = launch()
        // Page 4 is Settings, which holds the debug switch and the USB button.
        a.showPage(4, 1)
        Views.text(a, "Save engine logs").performClick()
        Views.text(a, "Take USB DAC").performClick()
        AppHost.run(300)
        val log = { a.logView.text.toString() }
        // App lines appear tagged by their source, such as [set] and [usb].
        assertTrue(log().contains("[set] debug log = true\n"))
        assertTrue(log().contains("[usb] " + a.getString(R.string.usb_take_nodev)))
        // A sheet whose table (long titles) outgrows the service's log buffer in one scan.
        val t = "t".repeat(500)
        File(dir, "big.cue").writeText("FILE \"none.wav\" WAVE\n" + (1..300).joinToString("") {
            "TRACK $it AUDIO\nTITLE \"$t$it\"\nPERFORMER \"$t\"\nINDEX 01 %02d:%02d:00\n".format(it / 60, it % 60) })
        // The table the scan is expected to log: one tab-separated row per track, with start n and
        // end n+1, and 0 as the end for the last track.
        val table = "cue\t\t\n" + (1..300).joinToString("") {
            "TRACK\t$it\t$it.000\t${if (it < 300) it + 1 else 0}.000\t$t$it\t$t\tnone.wav\n" }
        a.showPage(0, -1)
        Views.text(a, "Scan").performClick()
        AppHost.run(300)
        val drops = Regex("\\[log] (\\d+) chars dropped\n").findAll(log()).toList()
        // Each row holds two names of over 500 characters, so 300 rows pass 262144 characters. The
        // dropped count is exactly the excess, and the log keeps the last 256 KiB.
        assertEquals(table.length - 256 * 1024L, drops.last().groupValues[1].toLong())
        assertTrue(log().endsWith(table.takeLast(256 * 1024)))
        play(a, "a.wav")
        assertTrue(AppHost.until(3000) { log().contains("Format: codec=wav rate=8000 bits=16 ch=2 dur=0.500\n") })
    }

    @Test fun withTheDebugSwitchOnASessionWritesALogWhoseOutputPathTheDeviceDetailsShow() {
        TestFiles.wav(File(dir, "a.wav"), 0.5)
        val now = System.currentTimeMillis()
        val old = (1..6).map { File(app.filesDir, "player-$it.log").apply {
            // Six older session logs, aged 1 to 6 minutes.
            writeText("OutPath: exclusive backend=old$it mode=pcm\n"); setLastModified(now - it * 60_000L) } }
        val a = launch()
        a.showPage(4, 1)
        Views.text(a, "Save engine logs").performClick()
        a.showPage(0, -1)
        play(a, "a.wav")
        // Waits for the half-second file to finish, which ends the session.
        assertTrue(AppHost.until(3000) { !snap().engineRunning })
        val logs = app.filesDir.listFiles { f -> f.name.startsWith("player-") && f.name.endsWith(".log") }!!.toSet()
        val mine = (logs - old.toSet()).single()
        assertTrue(mine.readText().contains("OutPath: auto backend=aaudio"))
        // Only the five newest logs stay: old1..old4 and this session's log.
        assertEquals(old.take(4).toSet() + mine, logs)
        a.showPage(4, 1)
        Views.text(a, "Device details").performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog names this session's backend, not one from the older files.
        assertTrue(Views.all(d.window!!.decorView).any { it is TextView && it.text.contains("last output: System mixer, aaudio") })
    }

    @Test fun levelMapStoreDropsBadHexAndChunksPastCapAndRefusesBadCacheFiles() {
        val m = LevelMapStore
        m.begin()
        // Eight hex digits are two entries of two bytes each.
        m.append(0, "ffff0000")
        assertEquals(2, m.count())
        val gen = m.gen
        m.append(2, "ffffzz00")   // a bad digit
        m.append(m.CAP - 1, "ffffffff")   // would pass CAP: dropped whole
        assertEquals(2, m.count())
        // Rejected appends leave both the count and gen as they were.
        assertEquals(gen, m.gen)
        m.append(m.CAP - 1, "ffff")
        // count is one past the furthest entry written, so a single entry at CAP-1 makes it CAP.
        assertEquals(m.CAP, m.count())
        m.begin()
        m.append(0, "ff00ff00")
        m.end(2)
        val f = File(app.cacheDir, "m.lvl")
        assertTrue(m.saveTo(f))
        val good = f.readBytes()
        m.reset()
        // wrong magic, a short body, a count past CAP, under 12 bytes
        for (bad in listOf(good.copyOf().also { it[0] = 'X'.code.toByte() }, good.copyOf(good.size - 1),
            good.copyOf().also { it[9] = 0x9C.toByte(); it[10] = 0x41 }, good.copyOf(11))) {
            f.writeBytes(bad)
            // Each damaged file is refused.
            assertFalse(m.loadFrom(f))
        }
        // Failed loads leave the map empty and not ready.
        assertEquals(0, m.count())
        assertFalse(m.ready)
        f.writeBytes(good)
        assertTrue(m.loadFrom(f))
        // Loading the good file brings back both saved entries.
        assertEquals(listOf("0.0/-96", "0.0/-96"), listOf(m.debugDb(0), m.debugDb(1)))
    }
}
