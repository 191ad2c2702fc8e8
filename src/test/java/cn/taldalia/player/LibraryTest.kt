/*
 * Tests the library page end to end. This covers adding and removing folders through the dialog,
 * and scanning files into AppSettings tracks with tags read from their headers. It also covers the
 * album-grouped list with covers, tap selection and double-tap playback, pinch zoom, and cue
 * sheets that become one entry with tracks. Lower-level checks cover MediaTags, DiscToc and the
 * stored JSON. The private helpers at the end build minimal ID3v2, DSF and FLAC byte images, so
 * tag reading is tested without real media.
 */
package cn.taldalia.player

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File
    private lateinit var dir2: File

    @Before fun setUp() {
        AppHost.reset()
        dir = File(app.cacheDir, "m1").apply { mkdirs() }
        dir2 = File(app.cacheDir, "m2").apply { mkdirs() }
    }

    @After fun tearDown() { AppHost.service?.transportStop() }

    private fun snap() = MediaPlaybackService.snapshot()

    /**
     * With no folders, the activity only shows what is already stored, which the restart checks
     * rely on.
     */
    private fun launch(vararg folders: File): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        PlayerBridge.nativeSetEntitlement(true)
        for (f in folders) a.addFolder(f.path)
        if (folders.isNotEmpty()) Views.text(a, "Scan").performClick()
        return a
    }

    private fun row(a: MainActivity, text: String) = Views.text(a, text).parent as ViewGroup

    /** The library list as shown: group headers as "# name", rows by their text. */
    private fun shown(a: MainActivity): List<String> {
        // The page is the Scan button's grandparent; its last child wraps the list.
        val page = Views.text(a, "Scan").parent.parent as ViewGroup
        val list = (page.getChildAt(page.childCount - 1) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { if (it is TextView) "# ${it.text}" else Views.all(it).filterIsInstance<TextView>()[0].text.toString() }
    }

    @Test fun foldersAreAddedThroughTheDialogScannedWithTheirTagsAndKeptAcrossARestart() {
        put(dir, "song.flac", flac("TITLE=Flac Song", "ARTIST=Fl", "ALBUM=Fa", "GENRE=Jazz", "DATE=2001-02-03"))
        put(dir, "one.dsf", dsf(id3(3, "TIT2" to "Dsd Song", "TPE1" to "Ds")))
        TestFiles.wav(File(dir, "plain.wav"), 0.2)
        put(dir, "notes.txt", byteArrayOf(1))
        TestFiles.wav(File(dir2, "other.wav"), 0.2)
        val a = launch()
        fun add(path: String) {
            Views.text(a, "Add folder").performClick()
            Views.answer(path)
            AppHost.run(50)
        }
        // A blank path and a missing folder are refused with a toast and add nothing.
        add("  ")
        assertEquals("Enter a folder path.", ShadowToast.getTextOfLatestToast())
        add("$dir/none")
        assertEquals("No such folder: $dir/none", ShadowToast.getTextOfLatestToast())
        add(dir.path)
        add(dir2.path)
        // Folders keep the order they were added in.
        assertEquals(listOf(dir.path, dir2.path), AppSettings.libraryFolders(a))
        Views.all(row(a, dir2.path)).first { (it as? TextView)?.text?.toString() == "Remove" }.performClick()
        assertEquals(listOf(dir.path), AppSettings.libraryFolders(a))
        // Only the remaining folder is scanned, and notes.txt yields no track.
        Views.text(a, "Scan").performClick()
        val t = AppSettings.library(a).tracks
        fun uri(n: String) = Uri.fromFile(File(dir, n)).toString()
        // Tracks come in file-name order. A DSF is flagged DSD, a file without tags takes its file
        // name as title, and DATE 2001-02-03 gives the year 2001. addedAt is copied from the
        // result because it is a clock time.
        assertEquals(listOf(AppSettings.Track(uri("one.dsf"), "Dsd Song", true, artist = "Ds", addedAt = t[0].addedAt),
            AppSettings.Track(uri("plain.wav"), "plain.wav", false, addedAt = t[1].addedAt),
            AppSettings.Track(uri("song.flac"), "Flac Song", false, null, "Fl", "Fa", "Jazz", 2001, t[2].addedAt)), t)
        assertTrue(t.all { it.addedAt > 0 })
        val b = launch()
        assertEquals(t, AppSettings.library(b).tracks)
        // Albums are listed before Unknown album, and a row reads "title — artist" when the artist
        // is known.
        assertEquals(listOf("# Fa", "Flac Song — Fl", "# Unknown album", "Dsd Song — Ds", "plain.wav"), shown(b))
    }

    @Test fun rowsAreGroupedByAlbumWithTheUnknownLastAndCarryTheirCovers() {
        put(dir, "z1.flac", flac("TITLE=Z1", "ALBUM=Zed"))
        put(dir, "z2.flac", flac("TITLE=Z2", "ALBUM=Zed"))
        File(dir, "cover.jpg").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        put(dir2, "a.flac", flac("TITLE=A1", "ALBUM=Alpha"))
        TestFiles.wav(File(dir2, "u.wav"), 0.2)
        val a = launch(dir, dir2)
        // Albums from both folders sort by name, with Unknown album last.
        assertEquals(listOf("# Alpha", "A1", "# Zed", "Z1", "Z2", "# Unknown album", "u.wav"), shown(a))
        fun cover(text: String) = row(a, text).getChildAt(0) as ImageView
        // cover.jpg in a folder becomes the cover of each track there, shown at its 8 px size.
        for (z in listOf("Z1", "Z2")) assertEquals(8, (cover(z).drawable as BitmapDrawable).bitmap.width)
        // A copy of the same length is kept under cacheDir/covers.
        assertTrue(File(app.cacheDir, "covers").listFiles()!!.any { it.length() == File(dir, "cover.jpg").length() })
        // Tracks without a cover get no image and a coloured background instead.
        for (n in listOf("A1", "u.wav")) assertTrue(cover(n).drawable == null && (cover(n).background as ColorDrawable).color != 0)
    }

    @Test fun aSingleTapSelectsARowAndADoubleTapPlaysItsPlaceInTheLibraryOrder() {
        TestFiles.wav(File(dir, "a.wav"), 1.0)
        TestFiles.wav(File(dir, "b.wav"), 1.0)
        put(dir, "z.flac", flac("TITLE=Zz", "ALBUM=Alpha"))
        val a = launch(dir)
        // Library order is by file name (a.wav, b.wav, z.flac), while the list shows Alpha first.
        assertEquals(listOf("# Alpha", "Zz", "# Unknown album", "a.wav", "b.wav"), shown(a))
        fun bgs() = listOf("Zz", "a.wav", "b.wav").map { (row(a, it).background as? ColorDrawable)?.color ?: 0 }
        val sel = Color.rgb(0xBB, 0xDE, 0xFB)
        Touch.tap(row(a, "b.wav"))
        AppHost.run(500)
        // A single tap only selects: b.wav gets the selection colour and nothing plays.
        assertEquals(listOf(0, 0, sel), bgs())
        assertFalse(snap().engineRunning)
        Touch.tap(row(a, "Zz"), twice = true)
        AppHost.pump()
        assertEquals(1, a.curPage)
        assertTrue(snap().engineRunning)
        // Zz plays as track index 2 of 3, its place in file order rather than on screen. The page
        // switches to 1 and the selection stays on b.wav.
        assertEquals(listOf(2, 3), listOf(snap().trackIndex, snap().count))
        assertEquals(listOf(0, 0, sel), bgs())
    }

    /** Two fingers on one vertical line around (160, 240), their distance going through [spans]. */
    private fun pinch(a: MainActivity, vararg spans: Float) {
        // All events share one down time and step 20 ms apart.
        val t = SystemClock.uptimeMillis()
        // Pointer 0 sits span/2 above y = 240 and pointer 1 sits span/2 below it, so their
        // distance is the span.
        fun ev(action: Int, k: Int, span: Float, n: Int) = MotionEvent.obtain(t, t + 20L * k, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 160f; y = 240f + (if (it == 0) -span else span) / 2; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP name the second
        // finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, spans[0], 1))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 1, spans[0], 2))
        // One move per span, after the two downs.
        spans.forEachIndexed { k, s -> a.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, k + 2, s, 2)) }
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, spans.size + 2, spans.last(), 2))
        a.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, spans.size + 3, spans.last(), 1))
    }

    @Test fun pinchingTheListStepsTheZoomWithin0To9AndTheLevelIsKept() {
        TestFiles.wav(File(dir, "a.wav"), 0.2)
        AppSettings.setLibZoom(app, 8)
        val a = launch(dir)
        fun size() = Views.text(a, "a.wav").textSize
        // Zoom 8 gives 28 px text and zoom 9 gives 30 px.
        assertEquals(28f, size())
        pinch(a, 200f, 260f, 338f, 440f)   // past the slop, then x1.3 twice: 8 -> 9, then held at 9
        assertEquals(listOf(9, 9), listOf(a.libZoom, AppSettings.libZoom(a)))
        assertEquals(30f, size())
        // The cover square is 24 + 8 × zoom dp wide, which is 96 dp at zoom 9.
        assertEquals(a.dp(24 + 8 * 9), row(a, "a.wav").getChildAt(0).layoutParams.width)
        pinch(a, 440f, 360f, 270f, 205f)   // past the slop, then x0.75 twice: one step back
        assertEquals(8, a.libZoom)
        assertEquals(28f, size())
        // A fresh activity reads the stored zoom back.
        assertEquals(28f, Views.text(launch(), "a.wav").textSize)
    }

    @Test fun aCueSheetBecomesOneEntryWithItsTracksAndATrackPlaysItsFileFromItsStartOnIntoTheNext() {
        val wav = TestFiles.wav(File(dir, "live.wav"), 3.0)
        // INDEX is minutes:seconds:frames, so the tracks start at 0, 1 and 2 s of the 3 s file.
        File(dir, "live.cue").writeText("PERFORMER \"Band\"\r\nTITLE \"Live\"\r\nFILE \"live.wav\" WAVE\r\n" +
            " TRACK 01 AUDIO\r\n  TITLE \"Intro\"\r\n  INDEX 01 00:00:00\r\n TRACK 02 AUDIO\r\n  TITLE \"Song\"\r\n  INDEX 01 00:01:00\r\n" +
            " TRACK 03 AUDIO\r\n  TITLE \"Outro\"\r\n  INDEX 01 00:02:00\r\n")
        put(dir, "x.iso", byteArrayOf(1))   // no table from the stand-in: a plain entry, and no engine error
        val a = launch(dir)
        a.showPage(1, 1)
        assertFalse(Views.texts(a).any { it.startsWith("Engine error") })
        // Destructures the first two entries: the cue entry, pointing at its WAV, and x.iso.
        val (t, iso) = AppSettings.library(a).tracks
        assertEquals(Uri.fromFile(wav).toString(), t.uri)
        // The tracks have no PERFORMER of their own, so each takes Band from the sheet. Each track
        // ends where the next starts, and the last has end 0.0.
        assertEquals(AppSettings.Disc("cue", "Live", "Band", listOf(AppSettings.DiscTrack(1, "Intro", "Band", 0.0, 1.0),
            AppSettings.DiscTrack(2, "Song", "Band", 1.0, 2.0), AppSettings.DiscTrack(3, "Outro", "Band", 2.0, 0.0)), 1, t.disc!!.atMs), t.disc)
        // The .iso file stays one plain entry, flagged DSD.
        assertEquals(listOf("x.iso", true), listOf(iso.name, iso.dsd))
        assertEquals(listOf("# Live", "Live — Band", "Track 01 Intro", "Track 02 Song", "Track 03 Outro", "# Unknown album", "x.iso"), shown(a))
        Touch.tap(row(a, "Track 02 Song"), twice = true)
        AppHost.pump()
        // Track 02 starts the engine 1.000 s into the WAV.
        assertTrue(snap().sessionArgs!!.endsWith("--start-sec 1.000 ${wav.path}"))
        assertTrue(AppHost.until(3000) { snap().posSec >= 1.1 })
        AppHost.run(300)
        // The now-playing label joins the sheet title with the track at the current position.
        assertTrue(Views.text(a, "Live · Track 02 Song").isShown)
        // No end is passed: the file plays on and the label follows into the next track.
        assertTrue(AppHost.until(3000) { snap().posSec >= 2.1 })
        AppHost.run(300)
        assertTrue(Views.text(a, "Live · Track 03 Outro").isShown)
    }

    @Test fun mediaTagsReadId3v23And24TheDsfPointerAndFlacVorbisAndCorruptSizesGiveNoTags() {
        fun tags(name: String, b: ByteArray) = MediaTags.read(app, Uri.fromFile(put(dir, name, b)), name)
        val long = "L".repeat(200)   // a frame over 127 bytes: plain and syncsafe sizes differ
        assertEquals(MediaTags.Tags(long, "A3", "B3", "", 1999),
            tags("a.mp3", id3(3, "TIT2" to long, "TPE1" to "A3", "TALB" to "B3", "TYER" to "1999")))
        assertEquals(MediaTags.Tags(long, "A4", "", "Pop", 2019),
            tags("b.mp3", id3(4, "TIT2" to long, "TPE1" to "A4", "TCON" to "Pop", "TDRC" to "2019-05-01")))
        assertEquals(MediaTags.Tags("D"), tags("c.dsf", dsf(id3(4, "TIT2" to "D"))))
        assertEquals(MediaTags.Tags("F", "FA", "FB", "Jazz", 2001),
            tags("d.flac", flac("title=F", "ARTIST=FA", "ALBUM=FB", "GENRE=Jazz", "DATE=2001-02-03", "TITLE=2nd")))
        val none = MediaTags.Tags()
        // Offset 6 is the ID3 header's tag size; 5000 runs past the end of the bytes.
        assertEquals(none, tags("e.mp3", id3(4, "TIT2" to "x").also { syncsafe(5000).copyInto(it, 6) }))
        // Offset 46 is the vendor length inside the Vorbis comment block (4 magic + 4 header + 34
        // STREAMINFO + 4 header). 1000 runs past the block.
        assertEquals(none, tags("f.flac", flac("TITLE=x").also { le(1000, 4).copyInto(it, 46) }))
        // Offset 20 is the DSF metadata pointer; 9999 points past the file.
        assertEquals(none, tags("g.dsf", dsf(id3(4, "TIT2" to "x")).also { le(9999, 8).copyInto(it, 20) }))
    }

    @Test fun discTocReadsIsoAndCueTablesAndSkipsLinesItCannotRead() {
        // Lines with no tabs, an unknown key, a non-numeric track or too few fields are skipped. A
        // row after a log: prefix is still read, and "?" as its end gives 0.0.
        val iso = "ISO\tSACD\r\nDISC\tLive\tBand\r\nTRACK\t1\t0\t61.5\tIntro\r\nno tabs\nFOO\t1\t2\t3\t4\n" +
            "TRACK\tx\t0\t1\tBad\nTRACK\t3\t9\nlog: TRACK\t2\t61.5\t?\tSong\tGuest\n"
        // An entry holds the number, start, end, title, performer and an empty last field. Track 1
        // has no performer, so it takes the disc's.
        assertEquals(DiscToc.Table("iso", "Live", "Band", listOf(DiscToc.Entry(1, 0.0, 61.5, "Intro", "Band", ""),
            DiscToc.Entry(2, 61.5, 0.0, "Song", "Guest", ""))), DiscToc.parse("iso", iso))
        // Without the leading kind line, or with it but no tracks, parse returns null.
        assertNull(DiscToc.parse("iso", "DISC\tLive\tBand\nTRACK\t1\t0\t0\tA\n"))
        assertNull(DiscToc.parse("cue", "TRACK\t1\t0\t0\tA\n"))
        assertNull(DiscToc.parse("cue", "cue\tA\tB\n"))
        // The kind comes from the extension in any case, and a bare name with no dot gives none.
        assertEquals(listOf("cue", "iso", null), listOf("X.CUE", "a.iso", "cue").map { AppSettings.discKindOf(it) })
    }

    @Test fun theStoredLibraryDropsEntriesWithoutAUriAndReadsEmptyWhenUnreadable() {
        val p = app.getSharedPreferences("dpdo_app_settings", 0)
        // Five items: a dvd disc, an entry with no uri, an empty uri, a bare number, and a cue
        // disc.
        p.edit().putString("library", """[{"uri":"a","disc":{"kind":"dvd","tracks":[{"n":1}]}},{"name":"x"},{"uri":""},7,
            {"uri":"b","disc":{"kind":"cue","tracks":[{"n":0},{"n":2,"t":"Two","s":5}]}}]""").commit()
        val l = AppSettings.library(app)
        // Three items are dropped (no uri, empty uri, and 7), and the list itself still counts as
        // readable.
        assertEquals(listOf(3, true), listOf(l.dropped, l.readable))
        assertEquals(listOf("a", "b"), l.tracks.map { it.uri })
        // An unknown disc kind keeps the track but drops its disc.
        assertNull(l.tracks[0].disc)
        // Track 0 is dropped. Track 2 keeps its title and start, and its missing performer and end
        // read as "" and 0.0.
        assertEquals(listOf(AppSettings.DiscTrack(2, "Two", "", 5.0, 0.0)), l.tracks[1].disc!!.tracks)
        p.edit().putString("library", """[{"uri":"a"},""").commit()
        // Broken JSON reads as an empty library that is not readable, with nothing counted as
        // dropped.
        assertEquals(AppSettings.Library(emptyList(), 0, false), AppSettings.library(app))
    }

    private fun put(d: File, name: String, b: ByteArray) = File(d, name).apply { writeBytes(b) }
    /**
     * Big-endian in k bytes, so be(34, 3) is 00 00 22.
     */
    private fun be(n: Int, k: Int) = ByteArray(k) { (n shr (8 * (k - 1 - it))).toByte() }
    /**
     * Little-endian in k bytes, low byte first.
     */
    private fun le(n: Long, k: Int) = ByteArray(k) { (n shr (8 * it)).toByte() }
    /**
     * Seven bits per byte with the high bit clear, so syncsafe(201) is 00 00 01 49.
     */
    private fun syncsafe(n: Int) = ByteArray(4) { ((n shr (7 * (3 - it))) and 0x7F).toByte() }

    /** An ID3v2.[ver] tag of UTF-8 text frames. */
    private fun id3(ver: Int, vararg frames: Pair<String, String>): ByteArray {
        val body = frames.fold(ByteArray(0)) { acc, (id, v) ->
            val t = byteArrayOf(3) + v.toByteArray()
            // Each frame holds a 4-character id, a 4-byte size (syncsafe in v2.4, plain in v2.3)
            // and two flag bytes, then the encoding byte and the UTF-8 text.
            acc + id.toByteArray() + (if (ver == 4) syncsafe(t.size) else be(t.size, 4)) + ByteArray(2) + t
        }
        // The header is ten bytes: ID3, the version, revision 0, flags 0, and the syncsafe body
        // size at offset 6.
        return "ID3".toByteArray() + byteArrayOf(ver.toByte(), 0, 0) + syncsafe(body.size) + body
    }

    /** A DSF head whose metadata pointer (file offset 20) leads to [tag] at offset 40. */
    private fun dsf(tag: ByteArray) = "DSD ".toByteArray() + le(28, 8) + le(40L + tag.size, 8) + le(40, 8) + ByteArray(12) + tag

    /** A FLAC head: STREAMINFO (8 kHz, 16 bit, 2 ch, 1 s), then a Vorbis comment block of [c]. */
    private fun flac(vararg c: String): ByteArray {
        val si = ByteArray(34).also { it[10] = 1; it[11] = 0xF4.toByte(); it[12] = 2; it[13] = 0xF0.toByte(); be(8000, 4).copyInto(it, 14) }
        // A vendor string of length 2, then the comment count, then each comment after its
        // little-endian length.
        val vc = le(2, 4) + "ve".toByteArray() + le(c.size.toLong(), 4) +
            c.fold(ByteArray(0)) { acc, s -> acc + le(s.length.toLong(), 4) + s.toByteArray() }
        // Layout: fLaC at offset 0, the STREAMINFO header at 4 and its body at 8, then the Vorbis
        // comment block header at 42 and its vendor length at 46.
        return "fLaC".toByteArray() + byteArrayOf(0) + be(34, 3) + si + byteArrayOf(0x84.toByte()) + be(vc.size, 3) + vc
    }
}
