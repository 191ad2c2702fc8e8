/*
 * Builds the app's one screen in code: six pages stacked in a frame, each with a button in the tab
 * row, with only the current page visible. A 250 ms loop on the main thread drains the playback
 * service, reads its snapshot and feeds the play page, the dolphin, the decoder result line and
 * the log, so pages poll engine state rather than receive callbacks. Handlers store settings
 * through AppSettings and, while the engine runs, send text commands through fxSend or start the
 * service with an action. The companion holds the knob table and turns stored effect and EQ
 * settings into commands.
 */
package cn.taldalia.player

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 唯一的界面：六页（0 资料库、1 播放、2 效果、3 均衡、4 设置、5 日志）与一排页按钮，
 * 视图全部在代码里创建；UI 循环按引擎快照刷新可见页。
 */
class MainActivity : Activity() {
    /**
     * Index of the visible page in pages; only showPage sets it, and the tick and
     * dispatchTouchEvent branch on it.
     */
    var curPage = 0
        private set
    /**
     * Appended to by many handlers and by the tick; it is assigned when onCreate builds the log
     * page, before the tick starts.
     */
    lateinit var logView: TextView
    /**
     * Kept apart from ui so the sleep dialog can cancel its own runnable; onDestroy clears both
     * handlers.
     */
    val sleepHandler = Handler(Looper.getMainLooper())
    /**
     * Null until the play page is built; tellDolphin returns early while it is null.
     */
    var dolphin: DolphinView? = null
    /**
     * 0..9 once setLibZoomLevel clamps it; library text is 12 + 2·zoom sp and covers 24 + 8·zoom
     * dp, so zoom 2 gives 16 sp text and 40 dp covers.
     */
    var libZoom = 1
    var eqSendAt = 0L
    /**
     * buildLibraryPage points this at renderLib, so every call made after the pages are built
     * redraws the real list.
     */
    var renderLibrary: () -> Unit = renderLibraryHandle

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var root: UiTouchLayout
    private val pages = ArrayList<View>()
    private val tabs = ArrayList<Button>()
    /**
     * Cursor returned by the last logSince; each tick asks only for text after it.
     */
    private var logCursor = 0L
    /**
     * Previous snapshot, for spotting track and volume changes; it stays null until a tick reaches
     * tellDolphin with a dolphin present.
     */
    private var lastSnap: EngineSnapshot? = null
    /**
     * Last state given to the dolphin, so a state is sent only when it differs.
     */
    private var lastState: DolphinPlayerState? = null
    /**
     * Decoded covers in memory keyed by file path; coverFor also keeps each probed image on disk
     * under cacheDir/covers.
     */
    private val covers = LibCoverCache()
    /**
     * Lazy, so the detector is made on the first touch seen while the library page shows.
     */
    private val pinch by lazy { ScaleGestureDetector(this, LibPinchDetector(Ref.FloatRef(), this)) }

    // play page
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var formatView: TextView
    private lateinit var discView: TextView
    private lateinit var progress: ProgressBar
    private lateinit var levelBar: View
    private lateinit var coverView: ImageView
    private lateinit var chainBox: LinearLayout
    /**
     * JSON of the chain rows shown in chainBox; refreshPlay stores and redraws only when fresh
     * rows give different JSON.
     */
    private var chainShown = ""
    /**
     * Key "path|index|running" of what title, artist and cover show; null forces refreshPlay to
     * reload them.
     */
    private var shownTrack: String? = null
    /**
     * Position percent at which the level bar's marker was last drawn.
     */
    private var levelPct = 0.0

    // library page
    private lateinit var foldersBox: LinearLayout
    private lateinit var libStatus: TextView
    private lateinit var libList: LinearLayout
    /**
     * Row views by key: a track's uri, or uri#number for a disc track; cleared and refilled by
     * each renderLib.
     */
    private val libRows = LinkedHashMap<String, View>()
    /**
     * Outlives renderLib, so the highlight comes back after a rescan or a zoom change.
     */
    private var selectedKey: String? = null

    // effects / EQ pages
    private lateinit var fxSync: FxPageSync
    private lateinit var harmonicsSw: Switch
    /**
     * eqBars, eqFreqs and eqQs run in parallel by band index; persistEqSpec reads all three
     * together.
     */
    private val eqBars = ArrayList<SeekBar>()
    private val eqFreqs = ArrayList<Double>()
    private val eqQs = ArrayList<Double>()

    // settings page
    private lateinit var modeBtn: Button
    private lateinit var pathBtn: Button
    private lateinit var licenceLine: TextView
    private lateinit var usbStatus: TextView
    private lateinit var capsSummary: TextView
    private lateinit var decResult: TextView

    private val usbReceiver = object : BroadcastReceiver() {
        // Any action other than detach counts as an attach, as the filter asks only for those two;
        // both cases then tell UsbDirectHandoff.
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == UsbManager.ACTION_USB_DEVICE_DETACHED) UsbSessionManager.deviceGone("detached")
            else UsbSessionManager.deviceBack("attached")
            UsbDirectHandoff.noteDeviceChanged()
        }
    }

    /**
     * Every string this activity loads goes through the wrapped context; the language dialog calls
     * recreate(), so a new choice comes through here.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(UiLang.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BitPerfectOutlet.init(this)
        UsbLog.refresh(this)
        UsbDirectProbe.applyRecordedOwnership(this)
        libZoom = AppSettings.libZoom(this)
        root = UiTouchLayout(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val bar = LinearLayout(this)
        val frame = FrameLayout(this)
        val names = intArrayOf(R.string.page_library, R.string.page_play, R.string.page_fx,
            R.string.page_eq, R.string.page_settings, R.string.page_log)
        // List position is the page number used everywhere else (1 play, 2 effects, 4 settings, 5
        // log in showPage and the tick), and it must match names.
        for ((i, p) in listOf(buildLibraryPage(), buildPlayPage(), buildFxPage(), buildEqPage(),
            buildSettingsPage(), buildLogPage()).withIndex()) {
            pages += p
            frame.addView(p, FrameLayout.LayoutParams(-1, -1))
            tabs += Button(this).apply {
                text = getString(names[i]); isAllCaps = false; textSize = 11f
                minWidth = 0; minimumWidth = 0; setPadding(0, 0, 0, 0)
                // dir is 1 when moving to a later tab and -1 otherwise; showPage only logs it.
                setOnClickListener { showPage(i, if (i > curPage) 1 else -1) }
                bar.addView(this, SettingsWeightParams())
            }
        }
        col.addView(bar)
        // Height 0 with weight 1 gives the frame all the height left under the tab row.
        col.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(col)
        setContentView(root)
        // The state applyToKernel returns shows at once; the refresh below may replace it from its
        // callback, hopped onto the UI thread.
        updateLicenceLine(EntitlementStore.applyToKernel(this))
        EntitlementStore.refresh(this) { s, msg -> runOnUiThread {
            // On a grant the message overwrites the line updateLicenceLine has just written.
            logView.append("[lic] $msg\n"); updateLicenceLine(s); if (s.granted) licenceLine.text = msg } }
        UsbDirectHandoff.requestPermissionIfNeeded(this)
        registerReceiver(usbReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            // Paired with unregisterReceiver in onDestroy.
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }, Context.RECEIVER_EXPORTED)
        startService(Intent(this, MediaPlaybackService::class.java))
        // Runs after buildLibraryPage has swapped in renderLib, so the stored library shows before
        // any scan.
        renderLibrary()
        showPage(0, 0)
        // Starts the refresh loop; tick reposts itself every 250 ms until onDestroy removes all ui
        // callbacks.
        ui.post(tick)
    }

    override fun onResume() {
        super.onResume()
        UsbDirectProbe.selfHealIfIdle(this)
    }

    override fun onDestroy() {
        // Stops the tick loop and any pending sleep-dialog runnable before the receiver is
        // unregistered.
        ui.removeCallbacksAndMessages(null)
        sleepHandler.removeCallbacksAndMessages(null)
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Pinch is watched only on the library page; the event still goes on to the views in every
        // case.
        if (curPage == 0) pinch.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Rounds to nearest: 3 dp at density 1.5 is 4.5 + 0.5, giving 5 px.
     */
    fun dp(n: Int): Int = (n * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Shows page n alone and bolds its tab, then refreshes the pages whose content is not kept
     * current while hidden.
     */
    fun showPage(n: Int, dir: Int) {
        Log.i("DpdoUI", "page $curPage -> $n dir=$dir")
        curPage = n
        pages.forEachIndexed { i, v -> v.visibility = if (i == n) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { i, b -> b.setTypeface(null, if (i == n) Typeface.BOLD else Typeface.NORMAL) }
        when (n) {
            // Clearing shownTrack makes refreshPlay reload title, artist and cover even when the
            // track has not changed.
            1 -> { shownTrack = null; refreshPlay(MediaPlaybackService.snapshot()) }
            // The knobs, their getters, the switches and the denoise buttons were handed to fxSync
            // when the page was built; it runs on each visit, and syncHarmonics re-reads the
            // harmonics switch.
            2 -> { fxSync(); syncHarmonics() }
            // The capability summary is recomputed on each visit, not by the tick.
            4 -> capsSummary.text = DeviceCaps.summary(this)
        }
    }

    /** The deepest visible view under a screen point. */
    fun deepestAt(rawX: Float, rawY: Float): View? = deepest(root, rawX.toInt(), rawY.toInt())

    /**
     * Hit test in screen coordinates: children are tried last to first, so the one drawn on top
     * wins, and the view itself is returned when no child holds the point.
     */
    private fun deepest(v: View, x: Int, y: Int): View? {
        // Invisible and gone views are skipped together with everything under them.
        if (v.visibility != View.VISIBLE) return null
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        // Right and bottom edges are exclusive: a 100 px wide view at x 0 holds x 0..99.
        if (x < at[0] || y < at[1] || x >= at[0] + v.width || y >= at[1] + v.height) return null
        if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) deepest(v.getChildAt(i), x, y)?.let { return it }
        return v
    }

    /** Knobs, bars and the play page's gesture area (the cover) drag sideways. */
    fun isHorizontalDragTarget(rawX: Float, rawY: Float): Boolean =
        deepestAt(rawX, rawY).let { it is KnobView || it is SeekBar || it is SquareLayer || it?.parent is SquareLayer }

    /**
     * One pass of the refresh loop, run on the main thread 250 ms after the previous pass.
     */
    private val tick = object : Runnable {
        override fun run() {
            MediaPlaybackService.drain()
            val s = MediaPlaybackService.snapshot()
            if (curPage == 1) refreshPlay(s)
            // While settings shows, the decoder probe's result file is read on every pass; with no
            // file the line is empty.
            if (curPage == 4) decResult.text = File(filesDir, DecoderProbeService.RESULT_FILE)
                .takeIf { it.isFile }?.readText() ?: ""
            tellDolphin(s)
            val c = MediaPlaybackService.logSince(logCursor)
            // Dropped text is reported by its count only.
            if (c.droppedChars > 0) logView.append("[log] ${c.droppedChars} chars dropped\n")
            if (c.text.isNotEmpty()) {
                logView.append(c.text)
                // Posted so the scroll runs after the new text is laid out; only while the log
                // page shows.
                if (curPage == 5) (logView.parent as ScrollView).post { (logView.parent as ScrollView).fullScroll(View.FOCUS_DOWN) }
            }
            // Taken from every result, including those with no text.
            logCursor = c.cursor
            ui.postDelayed(this, 250)
        }
    }

    /**
     * Turns snapshots into dolphin events, sending only what changed since the previous snapshot.
     */
    private fun tellDolphin(s: EngineSnapshot) {
        val d = dolphin ?: return
        val prev = lastSnap
        lastSnap = s
        // A track change needs a previous snapshot and a non-null new path that differs from the
        // old one; a path going to null is not one.
        if (prev != null && s.trackPath != null && s.trackPath != prev.trackPath) {
            // The player's own state follows the change again.
            lastState = DolphinPlayerState.TRACK_CHANGED
            d.react(DolphinEvent.PlayerState(DolphinPlayerState.TRACK_CHANGED))
        }
        val state = when {
            !s.engineRunning -> DolphinPlayerState.STOPPED
            // paused is compared with true, so a null paused counts as playing while the engine
            // runs.
            s.paused == true -> DolphinPlayerState.PAUSED
            else -> DolphinPlayerState.PLAYING
        }
        // After a track change lastState is TRACK_CHANGED, which this when never yields, so the
        // player's state is always sent right after it.
        if (state != lastState) { lastState = state; d.react(DolphinEvent.PlayerState(state)) }
        // The first snapshot always sends the volume; after that only a changed volumePct does.
        if (prev == null || s.volumePct != prev.volumePct) d.react(DolphinEvent.Volume(s.volumePct))
    }

    private fun text(t: String = "", size: Float = 14f) = TextView(this).apply { text = t; textSize = size }

    private fun button(res: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(res); isAllCaps = false; setOnClickListener { onClick() }
    }

    /**
     * Vertical LinearLayout with 8 dp padding on every side, used for most pages and dialog
     * bodies.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private fun scroll(v: View) = ScrollView(this).apply { addView(v) }

    // ---------- 0 资料库 ----------

    private fun buildLibraryPage(): View {
        val page = column()
        val row = LinearLayout(this)
        row.addView(button(R.string.lib_add_folder) { addFolderDialog() }, SettingsWeightParams())
        row.addView(button(R.string.lib_scan) { scanLibrary() }, SettingsWeightParams())
        page.addView(row)
        foldersBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(foldersBox)
        libStatus = text()
        page.addView(libStatus)
        libList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The list gets the page's remaining height (height 0, weight 1) and scrolls inside it.
        page.addView(scroll(libList), LinearLayout.LayoutParams(-1, 0, 1f))
        renderFolders()
        // Set before onCreate calls renderLibrary(), so that call draws this page's list.
        renderLibrary = { renderLib() }
        return page
    }

    /**
     * Confirming trims the text and hands it to addFolder, which does the checking.
     */
    private fun addFolderDialog() {
        val edit = EditText(this).apply { hint = getString(R.string.lib_folder_hint); isSingleLine = true }
        AlertDialog.Builder(this).setTitle(R.string.lib_add_folder).setView(edit)
            .setPositiveButton(R.string.ok) { _, _ -> addFolder(edit.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Adds a folder to the stored list after checking it, then redraws the folder rows; it does
     * not scan.
     */
    fun addFolder(path: String) {
        val refusal = when {
            path.isEmpty() -> getString(R.string.lib_folder_empty)
            // Empty paths and paths that are not existing directories are refused with a log line
            // and a toast, and nothing is stored.
            !File(path).isDirectory -> getString(R.string.lib_folder_missing, path)
            else -> null
        }
        if (refusal != null) {
            logView.append("[lib] $refusal\n")
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show()
            return
        }
        // distinct() keeps a folder entered twice from being stored twice.
        AppSettings.saveLibraryFolders(this, (AppSettings.libraryFolders(this) + path).distinct())
        renderFolders()
    }

    private fun renderFolders() {
        // Rebuilt from storage every time, so the rows match what is saved.
        foldersBox.removeAllViews()
        for (f in AppSettings.libraryFolders(this)) {
            val row = LinearLayout(this)
            row.addView(text(f), LinearLayout.LayoutParams(0, -2, 1f))
            // minus drops the first entry equal to f; the rows are then rebuilt from storage.
            row.addView(button(R.string.lib_remove) {
                AppSettings.saveLibraryFolders(this, AppSettings.libraryFolders(this) - f); renderFolders()
            })
            foldersBox.addView(row)
        }
    }

    /** Scans the folders into the library: tags for plain files, the engine's table for disc sheets. */
    fun scanLibrary() {
        // Previous tracks by uri, so a track found again keeps its addedAt across rescans.
        val known = AppSettings.library(this).tracks.associateBy { it.uri }
        // One timestamp for the whole scan: every new track and every disc gets the same value.
        val now = System.currentTimeMillis()
        val out = ArrayList<AppSettings.Track>()
        val sheetFiles = HashSet<String>()
        for (dir in AppSettings.libraryFolders(this)) {
            // Walks each folder recursively and keeps only names isSupportedAudio accepts.
            val files = File(dir).walkTopDown().filter { it.isFile && AppSettings.isSupportedAudio(it.name) }
            // Sorted by path so library order does not depend on the order the file system lists
            // files in.
            for (f in files.sortedBy { it.path }) {
                // Only names discKindOf recognises are asked for a table, and readToc may still
                // return null.
                val table = if (AppSettings.discKindOf(f.name) != null) MediaPlaybackService.readToc(f.path) else null
                // The sheet's source is the first entry naming a file, resolved next to the sheet;
                // without one the sheet is read for tags like a plain file.
                val src = table?.entries?.firstOrNull { it.file.isNotEmpty() }?.let { File(f.parentFile, it.file) }
                if (table != null && src != null) {
                    // A sheet stands for the file it describes; that file is not listed twice.
                    sheetFiles += src.path
                    // The track is listed under its source's uri, not the sheet's, so its cover is
                    // later looked up from the audio file.
                    val uri = Uri.fromFile(src).toString()
                    val disc = AppSettings.Disc(table.kind, table.title, table.artist,
                        table.entries.map { AppSettings.DiscTrack(it.number, it.title, it.artist, it.startSec, it.endSec) },
                        table.sourceFiles, now)
                    // An empty table title falls back to the sheet's file name without extension.
                    out += AppSettings.Track(uri, table.title.ifEmpty { f.nameWithoutExtension }, AppSettings.isDsdSource(src.name),
                        disc, artist = table.artist, album = table.title, addedAt = known[uri]?.addedAt ?: now)
                    continue
                }
                // Plain files take title, artist, album, genre and year from their tags, with the
                // file name when the title is empty.
                val uri = Uri.fromFile(f)
                val tags = MediaTags.read(this, uri, f.name)
                out += AppSettings.Track(uri.toString(), tags.title.ifEmpty { f.name }, AppSettings.isDsdSource(f.name),
                    null, tags.artist, tags.album, tags.genre, tags.year, known[uri.toString()]?.addedAt ?: now)
            }
        }
        // A sheet may sort after the file it names, so that file is removed only after the walk;
        // the sheet's own entry stays because its disc is set.
        out.removeAll { it.disc == null && Uri.parse(it.uri).path in sheetFiles }
        // The stored library is replaced as a whole, so tracks no longer under a folder drop out.
        AppSettings.saveLibrary(this, out)
        libStatus.text = getString(R.string.lib_scanned, out.size)
        renderLibrary()
    }

    /**
     * Rebuilds the whole list from the stored library: one bold header per album, then a row per
     * track and an indented row per disc track.
     */
    private fun renderLib() {
        libList.removeAllViews()
        libRows.clear()
        val tracks = AppSettings.library(this).tracks
        val unk = getString(R.string.lib_unknown_album)
        // Groups indices rather than tracks, so each row keeps its position in the stored list for
        // play(); an empty album goes under the unknown-album header.
        val groups = tracks.indices.groupBy { tracks[it].album.ifEmpty { unk } }
        for (g in groups.entries.sortedWith(compareBy(keyMatchSelector(unk), entryKeySelector))) {
            libList.addView(text(g.key, 12f + 2 * libZoom).apply { setTypeface(null, Typeface.BOLD) })
            for (i in g.value) {
                val t = tracks[i]
                val line = if (t.artist.isEmpty()) t.name else "${t.name} — ${t.artist}"
                // -1 marks the row for the whole file rather than one disc track.
                addLibRow(t.uri, i, line, Uri.parse(t.uri).path) { play(i, -1) }
                // Disc track rows are keyed uri#number and get no cover, so addLibRow indents
                // them.
                t.disc?.tracks?.forEach { dt ->
                    addLibRow("${t.uri}#${dt.number}", i, DiscToc.labelOf(this, dt), null) { play(i, dt.number) }
                }
            }
        }
        // Reapplies the stored selection; a key with no row leaves everything unhighlighted.
        selectedKey?.let { selectLibRow(it) }
    }

    private fun addLibRow(key: String, index: Int, line: String, coverOf: String?, onTap: () -> Unit) {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), dp(4), dp(4), dp(4)) }
        // A cover sets the row's height, e.g. 32 dp at zoom 1; without a cover the row is indented
        // 32 dp on the left instead.
        if (coverOf != null) {
            val size = dp(24 + 8 * libZoom)
            row.addView(ImageView(this).apply { showCover(this, coverFor(coverOf)) }, LinearLayout.LayoutParams(size, size))
        } else row.setPadding(dp(32), dp(2), dp(4), dp(2))
        row.addView(text(line, 12f + 2 * libZoom).apply { setPadding(dp(8), 0, 0, 0) })
        // Tap handling goes through a GestureDetector given the row's key, index and onTap.
        val gd = GestureDetector(this, LibRowTapGestureListener(key, index, this, onTap))
        row.setOnTouchListener { _, e -> gd.onTouchEvent(e) }
        // A duplicate key replaces the earlier entry, so only the last row with that key can be
        // highlighted.
        libRows[key] = row
        libList.addView(row)
    }

    /**
     * Asks the service to play the track at index, with a disc track number or -1, then shows the
     * play page.
     */
    private fun play(index: Int, discTrack: Int) {
        startService(Intent(this, MediaPlaybackService::class.java).setAction(MediaPlaybackService.ACTION_PLAY)
            .putExtra(MediaPlaybackService.EXTRA_INDEX, index).putExtra(MediaPlaybackService.EXTRA_DISC_TRACK, discTrack))
        showPage(1, 1)
    }

    /**
     * Stores the key even when no row has it, so a later renderLib can still mark it.
     */
    fun selectLibRow(key: String) {
        selectedKey = key
        for ((k, v) in libRows) v.setBackgroundColor(if (k == key) SELECTED else Color.TRANSPARENT)
    }

    fun setLibZoomLevel(n: Int) {
        // Clamped to 0..9; an unchanged level neither stores nor redraws.
        val z = n.coerceIn(0, 9)
        if (z == libZoom) return
        libZoom = z
        AppSettings.setLibZoom(this, z)
        renderLibrary()
    }

    /** A track's cover from the engine's probe, cached; null when there is none. */
    private fun coverFor(path: String): Bitmap? {
        // Memory cache first; only decoded bitmaps are put there.
        covers[path]?.let { return it }
        // The disk name is the path's hashCode read as unsigned, so a hash of -1 names the file
        // 4294967295.img.
        val out = File(File(cacheDir, "covers"), "${path.hashCode().toUInt()}.img")
        out.parentFile?.mkdirs()
        // An existing disk file is reused without probing; otherwise the native probe writes it,
        // and false means there is no cover.
        if (!out.isFile && !PlayerBridge.nativeProbeCover(path, out.path)) return null
        // A file that fails to decode returns null and is not cached, so the next call decodes it
        // again.
        return BitmapFactory.decodeFile(out.path)?.also { covers[path] = it }
    }

    private fun showCover(v: ImageView, bmp: Bitmap?) {
        // With no bitmap the view shows a plain placeholder colour instead of an image.
        if (bmp != null) { v.setImageBitmap(bmp); v.setBackgroundColor(Color.TRANSPARENT) }
        else { v.setImageDrawable(null); v.setBackgroundColor(PLACEHOLDER) }
    }

    // ---------- 1 播放 ----------

    private fun buildPlayPage(): View {
        val page = column()
        titleView = text(size = 20f)
        artistView = text()
        formatView = text(size = 12f)
        discView = text(size = 12f)
        // Range 0..1000 so pctFine keeps one decimal: 37.25 % becomes 372.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        // Draws the level map as vertical bars with a white marker at the playing position.
        levelBar = object : View(this) {
            private val paint = Paint()
            override fun onDraw(c: Canvas) {
                c.drawColor(Color.rgb(0x26, 0x32, 0x38))
                val n = LevelMapStore.count()
                val d = LevelMapStore.display()
                paint.color = Color.rgb(0x4D, 0xD0, 0xE1)
                // Bars are drawn only when the store holds a pair of values for each of its n
                // entries; otherwise just the background and the marker.
                if (n > 0 && d.size >= n * 2) for (x in 0 until width) {
                    // Each pixel column takes one entry: with width 400 and n 100, columns 0..3
                    // all show entry 0.
                    val i = (x.toLong() * n / width).toInt()
                    // Bar height is the pair's mean as a fraction of the view height: 0.5 and 0.7
                    // fill 60%.
                    val h = (d[2 * i] + d[2 * i + 1]) / 2f * height
                    c.drawLine(x.toFloat(), height - h, x.toFloat(), height.toFloat(), paint)
                }
                paint.color = Color.WHITE
                // The marker is 2 px wide, centred at levelPct of the width.
                val px = (width * levelPct / 100).toFloat()
                c.drawRect(px - 1, 0f, px + 1, height.toFloat(), paint)
            }
        }
        val cover = SquareLayer(this)
        coverView = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        showCover(coverView, null)
        cover.addSquare(coverView, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        cover.setOnTouchListener(PlayTouchListener(dp(48), this))
        chainBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The host is looked up at each tap, so the dolphin uses whichever host the service
        // exposes at that moment.
        dolphin = DolphinView(this) { MediaPlaybackService.host }
        for (v in listOf(titleView, artistView, formatView, discView, progress)) page.addView(v)
        page.addView(levelBar, LinearLayout.LayoutParams(-1, dp(40)))
        page.addView(cover, LinearLayout.LayoutParams(-1, 0, 1f))
        page.addView(chainBox)
        page.addView(dolphin, LinearLayout.LayoutParams(-1, dp(64)))
        // Shows the chain rows saved last time before the engine reports any format.
        AppSettings.chainRows(this)?.let { showChain(rowsFromJson(it)) }
        return page
    }

    private fun refreshPlay(s: EngineSnapshot) {
        // Title, artist and cover change with the track only, so the stored library is read then.
        val shown = "${s.trackPath}|${s.trackIndex}|${s.engineRunning}"
        if (shown != shownTrack) {
            shownTrack = shown
            // getOrNull gives null for an index past the end of the stored list.
            val t = if (s.trackPath != null) AppSettings.library(this).tracks.getOrNull(s.trackIndex) else null
            // With no library track, the stored resume point fills the title, the artist line and
            // the cover.
            val r = if (t == null) AppSettings.load(this).resume else null
            titleView.text = t?.name ?: r?.name ?: getString(R.string.play_nothing)
            artistView.text = t?.artist ?: r?.let { getString(R.string.play_resume, it.name, it.sec) } ?: ""
            showCover(coverView, (s.trackPath ?: r?.let { Uri.parse(it.uri).path })?.let { coverFor(it) })
        }
        // An error from the service replaces the whole format line; otherwise the format and "pos
        // / duration" are joined by three spaces, the clock part only when the duration is known.
        formatView.text = MediaPlaybackService.lastError?.let { getString(R.string.play_error, it) }
            ?: listOfNotNull(s.formatLine, if (s.durationSec > 0) "%s / %s".format(clock(s.posSec), clock(s.durationSec)) else null)
                .joinToString("   ")
        // Disc line: "name · label" when the disc has a name, the label alone otherwise, empty
        // outside a disc.
        discView.text = s.discTrack?.let { (s.discName?.let { n -> "$n · " } ?: "") + DiscToc.labelOf(this, it) } ?: ""
        progress.progress = (s.pctFine * 10).toInt()
        // The bar is redrawn only when the position or the level map's generation has moved.
        if (s.pctFine != levelPct || LevelMapStore.gen != levelGen) {
            levelPct = s.pctFine; levelGen = LevelMapStore.gen; levelBar.invalidate()
        }
        // Chain rows are built only once a format time and an output rate are known; until then
        // the saved rows stay.
        if (s.formatAtMs > 0 && s.outRate > 0) {
            val rows = listOf(
                Row(0x266B, getString(R.string.chain_source), "${s.srcCodec.uppercase()} ${s.srcRate} Hz / ${s.srcBits} bit / ${s.srcCh} ch",
                    "${kbps(s.srcKbps)} kbps"),
                Row(0x2192, getString(R.string.chain_output), "${s.outMode ?: "pcm"} ${s.outRate} Hz / ${s.outBits} bit / ${s.outCh} ch",
                    "${kbps(s.outKbps)} kbps"),
                Row(0x25A3, getString(R.string.chain_device), s.outDevText ?: "", if (s.bitPerfect) "bit-perfect" else null),
            )
            val json = rowsJson(rows)
            // Saved and redrawn only when the rows' JSON differs from what is shown.
            if (json != chainShown) { AppSettings.saveChainRows(this, json); showChain(rows) }
        }
    }
    /**
     * Level map generation last drawn; -1 before the first draw.
     */
    private var levelGen = -1L

    /**
     * Minutes are not capped: 125.9 s gives 2:05 and 3725 s gives 62:05.
     */
    private fun clock(sec: Double) = "%d:%02d".format(sec.toInt() / 60, sec.toInt() % 60)

    /**
     * A null badge leaves the key out, since JSONObject.put with null removes the mapping.
     */
    private fun rowsJson(rows: List<Row>): String = JSONArray(rows.map {
        JSONObject().put("icon", it.icon).put("label", it.label).put("value", it.value).put("badge", it.badge) }).toString()

    /**
     * Any parse failure gives no rows; a missing badge reads as an empty string and turns back
     * into null.
     */
    private fun rowsFromJson(json: String): List<Row> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            Row(it.optInt("icon"), it.optString("label"), it.optString("value"), it.optString("badge").ifEmpty { null })
        }
    }.getOrDefault(emptyList())

    private fun showChain(rows: List<Row>) {
        chainShown = rowsJson(rows)
        chainBox.removeAllViews()
        // icon is a Unicode code point; Character.toChars yields two chars for values above
        // 0xFFFF.
        for (r in rows) chainBox.addView(text("${String(Character.toChars(r.icon))} ${r.label}: ${r.value}" +
            (r.badge?.let { "  [$it]" } ?: ""), 12f))
    }

    /**
     * Does nothing while the service exposes no host.
     */
    fun stepTrack(d: Int) { MediaPlaybackService.host?.transportSkip(d) }

    /**
     * Clamped to 0..100; the new value is stored even when fxSend finds the engine stopped.
     */
    fun nudgeVolume(d: Int) {
        val v = (MediaPlaybackService.volumeOf(this) + d).coerceIn(0, 100)
        AppSettings.saveVolumePct(this, v)
        fxSend("volume $v")
    }

    /** Sends a control command to the engine while it runs. */
    fun fxSend(cmd: String): Boolean = PlayerBridge.nativeIsRunning() && PlayerBridge.nativeSendControl(cmd)

    // ---------- 2 效果 ----------

    private fun buildFxPage(): View {
        val page = column()
        val knobs = ArrayList<KnobView>()
        val gets = ArrayList<() -> Double>()
        var row = LinearLayout(this)
        for ((i, k) in fxKnobs.withIndex()) {
            // Three knobs per row: a new row starts at i = 0, 3, 6…, so the 15 knobs fill five
            // rows.
            if (i % 3 == 0) { row = LinearLayout(this); page.addView(row) }
            val kv = KnobView(this, getString(k.title), k.min, k.max, k.label)
            // Set in code, so onChanged does not fire for the stored value.
            kv.value = k.get(this)
            // The command formats the value read back after set(), so it carries what was stored:
            // a width of 57.6 is stored and sent as 58.
            kv.onChanged = { v -> k.set(this, v); fxSend(k.cmd.format(k.get(this))) }
            // gets runs parallel to knobs, one getter per knob, for fxSync.
            knobs += kv; gets += { k.get(this) }
            row.addView(kv, SettingsWeightParams())
        }
        val toneSw = Switch(this).apply { text = getString(R.string.fx_tone) }
        toneSw.setOnCheckedChangeListener { _, on -> AppSettings.setFxToneOn(this, on); fxSend("fx tone ${onOff(on)}") }
        val rvSw = Switch(this).apply { text = getString(R.string.fx_reverb) }
        rvSw.setOnCheckedChangeListener { _, on -> AppSettings.setFxReverbOn(this, on); fxSend("fx reverb ${onOff(on)}") }
        page.addView(toneSw); page.addView(rvSw)
        page.addView(text(getString(R.string.fx_denoise)))
        val dn = LinearLayout(this)
        val btns = ArrayList<Button>()
        // Tier 0 is off; tiers 1 to 3 are labelled by number.
        for (tier in 0..3) btns += Button(this).apply {
            text = if (tier == 0) getString(R.string.fx_denoise_off) else "$tier"
            setOnClickListener {
                AppSettings.setFxDenoiseTier(this@MainActivity, tier)
                fxSend("fx denoise $tier")
                // Marks the new tier's button and enables or disables the harmonics switch to
                // match.
                buildFxPageSyncDenoiseBtns(this@MainActivity, btns)
                syncHarmonics()
            }
            dn.addView(this, SettingsWeightParams())
        }
        page.addView(dn)
        harmonicsSw = Switch(this).apply { text = getString(R.string.fx_harmonics) }
        // Only an enabled switch (a denoise tier is on) stores its state.
        harmonicsSw.setOnCheckedChangeListener { v, on ->
            if (v.isEnabled) { AppSettings.setFxKeepHarmonics(this, on); fxSend("fx denoise harmonics ${onOff(on)}") } }
        page.addView(harmonicsSw)
        fxSync = FxPageSync(knobs, gets, toneSw, this, rvSw, btns)
        return scroll(page)
    }

    private fun syncHarmonics() {
        // Enabled is set before checked: with a tier on, the listener stores and sends the same
        // value again; with none, it ignores the change.
        harmonicsSw.isEnabled = AppSettings.fxDenoiseTier(this) > 0
        harmonicsSw.isChecked = AppSettings.fxKeepHarmonics(this)
    }

    // ---------- 3 均衡 ----------

    private fun buildEqPage(): View {
        val page = column()
        page.addView(Switch(this).apply {
            text = getString(R.string.eq_on); isChecked = AppSettings.eqOn(this@MainActivity)
            setOnCheckedChangeListener { _, on -> AppSettings.setEqOn(this@MainActivity, on); fxSend("fx eq ${onOff(on)}") }
        })
        val preLbl = text()
        // 0..480 in tenths of a dB around 240, so -24..+24 dB; -3.5 dB sits at 205.
        val pre = SeekBar(this).apply { max = 480 }
        val preL = EqPreampListener(preLbl, this)
        // The end of a drag (also a page swipe's cancel, after the bar is restored) stores what the bar shows.
        pre.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener by preL {
            override fun onStopTrackingTouch(sb: SeekBar?) { preL.onProgressChanged(sb, pre.progress, true) }
        })
        pre.progress = (AppSettings.eqPreamp(this) * 10 + 240).roundToInt()
        // Fills the label once, with fromUser false.
        preL.onProgressChanged(pre, pre.progress, false)
        page.addView(text(getString(R.string.eq_preamp)))
        page.addView(LinearLayout(this).apply { addView(pre, LinearLayout.LayoutParams(0, -2, 1f)); addView(preLbl) })
        for ((i, b) in eqSpecBands(this).withIndex()) {
            val (f, gain, q) = b
            val valLbl = text()
            // 0..360 around 180 covers -18..+18 dB in 0.1 steps; a gain of 2.5 sits at 205.
            val bar = SeekBar(this).apply { max = 360 }
            val l = EqSliderListener(valLbl, this, i, f, q)
            bar.setOnSeekBarChangeListener(l)
            bar.progress = (gain * 10 + 180).roundToInt()
            l.onProgressChanged(bar, bar.progress, false)
            // Tapping the value label resets this band to 0 dB.
            valLbl.setOnClickListener(EqBandLabelClickListener(this, f, bar, valLbl, i, q))
            valLbl.setPadding(dp(8), dp(8), dp(8), dp(8))
            // Appended in the same order, so index i in each list is band i.
            eqBars += bar; eqFreqs += f; eqQs += q
            page.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Band frequency label, 72 dp wide so the bars line up.
                addView(text(buildFxPageHz(f), 12f), LinearLayout.LayoutParams(dp(72), -2))
                addView(bar, LinearLayout.LayoutParams(0, -2, 1f))
                addView(valLbl)
            })
        }
        return scroll(page)
    }

    /** Stores the bands as a spec that rebuilds them: "f:gain:q" per band, comma separated. */
    fun persistEqSpec() {
        // Locale.US keeps a dot as the decimal mark, so eqSpecBands can parse the spec back; a bar
        // at 155 on a 1 kHz band with Q 1.41 gives 1000.0:-2.5:1.41.
        AppSettings.setEqBands(this, eqBars.indices.joinToString(",") {
            "%.1f:%.1f:%.2f".format(Locale.US, eqFreqs[it], (eqBars[it].progress - 180) / 10.0, eqQs[it])
        })
    }

    // ---------- 4 设置 ----------

    private fun buildSettingsPage(): View {
        val page = column()
        modeBtn = button(R.string.set_output_mode) {
            // The picked index goes to onPick together with the mode keys in MODES order.
            AlertDialog.Builder(this).setItems(MODES.map { getString(it.second) }.toTypedArray()) { _, i ->
                onPick(MODES.map { it.first })(i) }.show()
        }
        pathBtn = button(R.string.set_output_path) {
            // A stored path not in PATHS marks the first row.
            val cur = PATHS.indexOfFirst { it.first == AppSettings.load(this).outputPath }.coerceAtLeast(0)
            listDialog(PATHS.map { getString(it.second) }.toTypedArray(), cur) { i -> applyOutputPath(PATHS[i].first) }
        }
        // Each tag's locale is named in its own language; a tag without a locale is the system
        // entry.
        val langs = UiLang.TAGS.map { t -> UiLang.localeOf(t)?.let { it.getDisplayName(it) } ?: getString(R.string.lang_system) }
        val lang = button(R.string.set_ui_lang) {
            // recreate() rebuilds the activity so every page reloads its strings.
            listDialog(langs.toTypedArray(), UiLang.TAGS.indexOf(AppSettings.uiLang(this)).coerceAtLeast(0)) { i ->
                AppSettings.setUiLang(this, UiLang.TAGS[i]); recreate()
            }
        }
        lang.text = getString(R.string.set_ui_lang, langs[UiLang.TAGS.indexOf(AppSettings.uiLang(this)).coerceAtLeast(0)])
        val debug = Switch(this).apply {
            text = getString(R.string.set_debug_log); isChecked = DebugLog.on(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                DebugLog.set(this@MainActivity, on); UsbLog.refresh(this@MainActivity); logView.append("[set] debug log = $on\n")
            }
        }
        licenceLine = text()
        usbStatus = text(size = 12f)
        capsSummary = text(size = 12f)
        decResult = text(size = 12f)
        val decPath = EditText(this).apply { hint = "/data/local/tmp/libdecoder.so"; setText(AppSettings.decoderLib(this@MainActivity)) }
        val decOn = Switch(this).apply {
            text = getString(R.string.dec_lib); isChecked = AppSettings.decoderLibOn(this@MainActivity)
            setOnCheckedChangeListener { _, on -> AppSettings.setDecoderLibOn(this@MainActivity, on) }
        }
        // One callback for purchase and restore: it logs the reason and redraws the licence line
        // on the UI thread.
        val billingCb = BillingEntitlement.Callback { _, reason, _ -> runOnUiThread {
            logView.append("[billing] $reason\n"); updateLicenceLine(EntitlementStore.state(this)) } }
        // Rows are added in this order, top to bottom.
        for (v in listOf(
            modeBtn, pathBtn, lang, debug, button(R.string.set_sleep) { sleepDialog() },
            licenceLine, button(R.string.lic_activate) { activationDialog() },
            button(R.string.lic_refresh) { EntitlementStore.refresh(this) { s, msg -> runOnUiThread {
                logView.append("[lic] $msg\n"); updateLicenceLine(s); if (s.granted) licenceLine.text = msg } } },
            button(R.string.lic_purchase) { BillingEntitlement.startPurchase(this, billingCb) },
            button(R.string.lic_restore) { BillingEntitlement.restore(this, billingCb) },
            button(R.string.usb_take) { UsbDirectProbe.takeDevice(this, usbResult) },
            button(R.string.usb_hand_back) { UsbDirectProbe.handBackToSystem(this, onText = usbResult) },
            button(R.string.usb_probe) { UsbDirectProbe.logCapabilities(this) }, usbStatus,
            capsSummary, button(R.string.caps_details) { capsDialog() },
            decOn, decPath, button(R.string.dec_probe) { probeDecoder(decPath.text.toString().trim()) }, decResult,
        )) page.addView(v)
        // Needs modeBtn and pathBtn, so it runs after both exist.
        refreshSettingLabels()
        return scroll(page)
    }

    private fun refreshSettingLabels() {
        val s = AppSettings.load(this)
        // Requires the stored mode and path to be among MODES and PATHS; first() throws otherwise.
        modeBtn.text = getString(R.string.set_output_mode, getString(MODES.first { it.first == s.outputMode }.second))
        pathBtn.text = getString(R.string.set_output_path, getString(PATHS.first { it.first == s.outputPath }.second))
    }

    /** A single-choice list of rows; OK applies the marked row when it changed. */
    private fun listDialog(labels: Array<String>, current: Int, apply: (Int) -> Unit) {
        // Refs let the row listeners write the picked label and a changed flag that the OK button
        // reads.
        val labelRef = Ref.ObjectRef<String>().apply { element = labels[current] }
        val changed = Ref.BooleanRef()
        val rows = ArrayList<TextView>()
        val box = column()
        for (l in labels) rows += text(l, 16f).apply { setPadding(dp(8), dp(10), dp(8), dp(10)); box.addView(this) }
        rows.forEachIndexed { i, r -> r.setOnClickListener(ListRowClickListener(this, i, labelRef, labels, rows, changed)) }
        // The current row starts marked.
        rows[current].setBackgroundColor(SELECTED)
        // OK applies only after a row was clicked; labels.indexOf returns the first matching row,
        // so with duplicate labels the earlier index is applied.
        AlertDialog.Builder(this).setView(scroll(box))
            .setPositiveButton(R.string.ok) { _, _ -> if (changed.element) apply(labels.indexOf(labelRef.element)) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun applyOutputPath(path: String) {
        // Read before the new path is stored, so leaving the direct path can be detected.
        val old = UsbDirectHandoff.outputPath(this)
        AppSettings.setOutputPath(this, path)
        logView.append("[set] output path = $path\n")
        // Entering the direct path asks for USB permission and starts the handoff; leaving it
        // withdraws; any other change only stores.
        if (path == AppSettings.OUT_PATH_DIRECT) {
            UsbDirectHandoff.requestPermissionIfNeeded(this)
            UsbDirectHandoff.engageAsync(this)
        } else if (old == AppSettings.OUT_PATH_DIRECT) UsbDirectHandoff.withdrawSoftWhenPlaying()
        refreshSettingLabels()
    }

    /** DoP needs a USB DAC that the engine accepts for DSD64 over PCM. */
    fun gateDopOrExplain() {
        // Asks the engine for a DSD verdict on the USB device DeviceCaps reports, if there is one.
        val usb = DeviceCaps.usbDeviceForVerdict(this)
        // Without a device, empty strings and false are passed; a null verdict becomes "no: ?",
        // which counts as a refusal.
        val verdict = PlayerBridge.nativeDsdVerdict(usb?.first ?: "", usb != null, usb?.third ?: "") ?: "no: ?"
        // Only a verdict starting with "ok" switches to DoP; anything else is logged and toasted.
        if (verdict.startsWith("ok")) {
            logView.append("[set] DoP: $verdict\n")
            setOutputModeNow(AppSettings.OUT_DOP)
        } else {
            val msg = getString(R.string.set_dop_refused, verdict)
            logView.append("\n[set] $msg\n")
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stores the mode, logs it and updates the button labels before the restart check below.
     */
    fun setOutputModeNow(mode: String) {
        AppSettings.setOutputMode(this, mode)
        logView.append("[set] output mode = $mode\n")
        refreshSettingLabels()
        // The playing track restarts at its place in the new mode.
        if (MediaPlaybackService.snapshot().engineRunning)
            startService(Intent(this, MediaPlaybackService::class.java).setAction(MediaPlaybackService.ACTION_RESTART))
    }

    private fun sleepDialog() {
        val title = text(size = 18f)
        val big = text(size = 28f)
        val dial = SleepDialView(this).apply { minutes = AppSettings.sleepMin(this@MainActivity) }
        dial.onChange = onMinutes(big, dial)
        // Its real click handler is set below, once tick exists.
        val disable = button(R.string.sleep_disable) {}
        val tick = sleepTick(title, disable, big, dial)
        // Disabling sends 0 minutes, cancels any pending tick run and runs tick once straight
        // away.
        disable.setOnClickListener { sendSleep(0); sleepHandler.removeCallbacks(tick); tick.run() }
        val box = column()
        for (v in listOf(title, big, dial, disable)) box.addView(v)
        // OK stores the dial's minutes and sends them; Cancel sends nothing.
        val dlg = AlertDialog.Builder(this).setView(box)
            .setPositiveButton(R.string.ok) { _, _ -> AppSettings.setSleepMin(this, dial.minutes); sendSleep(dial.minutes) }
            .setNegativeButton(R.string.cancel, null).create()
        // Dismissing the dialog in any way removes pending tick runs.
        dlg.setOnDismissListener { sleepHandler.removeCallbacks(tick) }
        dlg.show()
        tick.run()
    }

    /**
     * The service gets the minutes through an intent; the disable button sends 0.
     */
    private fun sendSleep(min: Int) {
        startService(Intent(this, MediaPlaybackService::class.java).setAction(MediaPlaybackService.ACTION_SLEEP)
            .putExtra(MediaPlaybackService.EXTRA_MINUTES, min))
    }

    private fun activationDialog() {
        val edit = EditText(this).apply { isSingleLine = true }
        AlertDialog.Builder(this).setTitle(R.string.lic_activate).setView(edit)
            .setPositiveButton(R.string.ok) { _, _ -> EntitlementStore.activate(this, edit.text.toString(), lockedActivation) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Locked, bought through Play, or unlocked by code; a code licence shows its expiry, or a dash
     * when it has none.
     */
    fun updateLicenceLine(s: EntitlementStore.State) {
        licenceLine.text = when {
            !s.granted -> getString(R.string.lic_line_locked)
            s.source == EntitlementStore.SOURCE_PLAY -> getString(R.string.lic_line_play)
            else -> getString(R.string.lic_line_code, s.expiry?.ifEmpty { null } ?: "—")
        }
    }

    /**
     * Logs a USB message, shows it in the USB line and refreshes the mode and path labels.
     */
    fun showUsbResult(msg: String) {
        logView.append("[usb] $msg\n")
        usbStatus.text = msg
        refreshSettingLabels()
    }

    private fun capsDialog() {
        val box = column()
        box.addView(text(DeviceCaps.describe(this), 12f))
        val table = TableLayout(this)
        // One table row per DeviceCaps row, one small cell per string.
        for (r in DeviceCaps.rows(this)) table.addView(TableRow(this).apply {
            for (c in r) addView(text(c, 11f).apply { setPadding(dp(4), dp(2), dp(4), dp(2)) })
        })
        box.addView(table)
        AlertDialog.Builder(this).setTitle(R.string.caps_details).setView(scroll(box))
            .setPositiveButton(R.string.ok, null).show()
    }

    /**
     * Stores the path, then probes; the tick shows the result file while settings is open.
     */
    private fun probeDecoder(path: String) {
        // An empty path is refused before anything is stored.
        if (path.isEmpty()) {
            logView.append("[dec] ${getString(R.string.dec_empty)}\n")
            Toast.makeText(this, R.string.dec_empty, Toast.LENGTH_LONG).show()
            return
        }
        AppSettings.setDecoderLib(this, path)
        logView.append("[dec] probe $path\n")
        DecoderProbeService.probe(this, path)
    }

    // ---------- 5 日志 ----------

    private fun buildLogPage(): View {
        // Selectable monospace text inside a ScrollView, which the tick scrolls to the end.
        logView = text(size = 11f).apply { setTextIsSelectable(true); typeface = Typeface.MONOSPACE }
        return scroll(logView)
    }

    /** One effects knob: its range, label, setting and engine command. */
    class FxKnob(
        val title: Int, val min: Double, val max: Double, val label: (Double) -> String,
        val get: (Context) -> Double, val set: (Context, Double) -> Unit, val cmd: String,
    )

    companion object {
        private val SELECTED = Color.rgb(0xBB, 0xDE, 0xFB)
        private val PLACEHOLDER = Color.rgb(0x90, 0xA4, 0xAE)
        /**
         * Pairs of stored key and label; list order is the order of the dialog rows.
         */
        private val MODES = listOf(AppSettings.OUT_AUTO to R.string.mode_auto, AppSettings.OUT_DOP to R.string.mode_dop,
            AppSettings.OUT_NATIVE to R.string.mode_native, AppSettings.OUT_PCM to R.string.mode_pcm)
        /**
         * Pairs of stored path key and label; the path dialog's row index points into this list.
         */
        private val PATHS = listOf(AppSettings.OUT_PATH_AUTO to R.string.path_auto,
            AppSettings.OUT_PATH_SHARED to R.string.path_shared, AppSettings.OUT_PATH_EXCLUSIVE to R.string.path_exclusive,
            AppSettings.OUT_PATH_DIRECT to R.string.path_direct, AppSettings.OUT_PATH_BITPERFECT to R.string.path_bitperfect,
            AppSettings.OUT_PATH_AUDIOTRACK to R.string.path_audiotrack)

        private fun onOff(on: Boolean) = if (on) "on" else "off"

        /**
         * List order is the knob layout order and the order of the first commands in
         * fxStateCommands.
         */
        val fxKnobs = listOf(
            FxKnob(R.string.fx_balance, 0.0, 100.0, BalanceLabel, { AppSettings.fxBalance(it).toDouble() },
                { c, v -> AppSettings.setFxBalance(c, v.roundToInt()) }, "fx balance %.0f"),
            FxKnob(R.string.fx_width, 0.0, 200.0, WidthLabel, { AppSettings.fxWidth(it).toDouble() },
                { c, v -> AppSettings.setFxWidth(c, v.roundToInt()) }, "fx width %.0f"),
            FxKnob(R.string.fx_bass_gain, -12.0, 12.0, BassGainLabel, { AppSettings.fxToneBassGain(it).toDouble() },
                { c, v -> AppSettings.setFxToneBassGain(c, v.toFloat()) }, "fx tone bass gain %.1f"),
            FxKnob(R.string.fx_bass_freq, 20.0, 500.0, BassFreqLabel, { AppSettings.fxToneBassFreq(it).toDouble() },
                { c, v -> AppSettings.setFxToneBassFreq(c, v.toFloat()) }, "fx tone bass freq %.0f"),
            FxKnob(R.string.fx_bass_q, 0.1, 10.0, BassQLabel, { AppSettings.fxToneBassQ(it).toDouble() },
                { c, v -> AppSettings.setFxToneBassQ(c, v.toFloat()) }, "fx tone bass q %.2f"),
            FxKnob(R.string.fx_treble_gain, -12.0, 12.0, TrebleGainLabel, { AppSettings.fxToneTrebGain(it).toDouble() },
                { c, v -> AppSettings.setFxToneTrebGain(c, v.toFloat()) }, "fx tone treble gain %.1f"),
            FxKnob(R.string.fx_treble_freq, 1000.0, 20000.0, TrebleFreqLabel, { AppSettings.fxToneTrebFreq(it).toDouble() },
                { c, v -> AppSettings.setFxToneTrebFreq(c, v.toFloat()) }, "fx tone treble freq %.0f"),
            FxKnob(R.string.fx_treble_q, 0.1, 10.0, TrebleQLabel, { AppSettings.fxToneTrebQ(it).toDouble() },
                { c, v -> AppSettings.setFxToneTrebQ(c, v.toFloat()) }, "fx tone treble q %.2f"),
            FxKnob(R.string.fx_rv_wet, 0.0, 200.0, ReverbWetLabel, { AppSettings.fxRvWet(it).toDouble() },
                { c, v -> AppSettings.setFxRvWet(c, v.roundToInt()) }, "fx reverb wet %.0f"),
            FxKnob(R.string.fx_rv_filter, 0.0, 100.0, ReverbFilterLabel, { AppSettings.fxRvFilter(it).toDouble() },
                { c, v -> AppSettings.setFxRvFilter(c, v.roundToInt()) }, "fx reverb filter %.0f"),
            FxKnob(R.string.fx_rv_fade, 0.0, 2000.0, ReverbFadeLabel, { AppSettings.fxRvFade(it).toDouble() },
                { c, v -> AppSettings.setFxRvFade(c, v.roundToInt()) }, "fx reverb fade %.0f"),
            FxKnob(R.string.fx_rv_pre, 0.0, 120.0, ReverbPreDelayLabel, { AppSettings.fxRvPre(it).toDouble() },
                { c, v -> AppSettings.setFxRvPre(c, v.roundToInt()) }, "fx reverb pre %.0f"),
            FxKnob(R.string.fx_rv_premix, 0.0, 100.0, ReverbPreMixLabel, { AppSettings.fxRvPreMix(it).toDouble() },
                { c, v -> AppSettings.setFxRvPreMix(c, v.roundToInt()) }, "fx reverb premix %.0f"),
            FxKnob(R.string.fx_rv_size, 0.0, 100.0, ReverbSizeLabel, { AppSettings.fxRvSize(it).toDouble() },
                { c, v -> AppSettings.setFxRvSize(c, v.roundToInt()) }, "fx reverb size %.0f"),
            FxKnob(R.string.fx_rv_mix, 0.0, 100.0, ReverbMixLabel, { AppSettings.fxRvMix(it).toDouble() },
                { c, v -> AppSettings.setFxRvMix(c, v.roundToInt()) }, "fx reverb mix %.0f"),
        )

        /** The stored effect and EQ state as the engine commands the pages send. */
        fun fxStateCommands(ctx: Context): List<String> =
            fxKnobs.map { it.cmd.format(it.get(ctx)) } + listOf(
                "fx tone ${onOff(AppSettings.fxToneOn(ctx))}", "fx reverb ${onOff(AppSettings.fxReverbOn(ctx))}",
                "fx denoise ${AppSettings.fxDenoiseTier(ctx)}",
                "fx denoise harmonics ${onOff(AppSettings.fxKeepHarmonics(ctx))}",
                "fx eq ${onOff(AppSettings.eqOn(ctx))}", "fx eq preamp %.1f".format(AppSettings.eqPreamp(ctx).toDouble()),
            ) + eqSpecBands(ctx).mapIndexed { i, (f, g, q) -> "fx eq band %d %.1f %.2f %.2f".format(i, f, g, q) }

        /** Bands (freq, gain, Q) from the stored spec; log-spaced flat bands when it does not fit eqCount. */
        fun eqSpecBands(ctx: Context): List<Triple<Double, Double, Double>> {
            // Band count wanted; a stored spec is used only when it has exactly this many valid
            // bands.
            val n = AppSettings.eqCount(ctx)
            // Bands that do not split into three numbers are dropped: "100:2:0.7,bad" leaves one
            // band.
            val spec = AppSettings.eqBands(ctx).split(',').mapNotNull { b ->
                b.split(':').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 3 }?.let { Triple(it[0], it[1], it[2]) }
            }
            if (spec.size == n) return spec
            // Flat log-spaced defaults: with n 10, band 0 sits at 20·1000^0.05 ≈ 28.3 Hz and band
            // 9 at about 14.2 kHz, each with gain 0 and Q 1.41.
            return (0 until n).map { Triple(20.0 * 1000.0.pow((it + 0.5) / n), 0.0, 1.41) }
        }

        /**
         * Signed with one decimal: 3 gives "+3.0 dB".
         */
        fun buildFxPageDbLabel(x: Double): String = "%+.1f dB".format(Locale.US, x)
        /**
         * 12500 gives "12.5 kHz", 250 gives "250 Hz".
         */
        fun buildFxPageHz(x: Double): String =
            if (x >= 1000) "%.1f kHz".format(Locale.US, x / 1000) else "%.0f Hz".format(Locale.US, x)
        fun buildFxPageQ2(x: Double): String = "Q %.2f".format(Locale.US, x)
        fun buildFxPagePct(x: Double): String = "%.0f%%".format(Locale.US, x)
        fun buildFxPageMs(x: Double): String = "%.0f ms".format(Locale.US, x)

        /** Marks the stored denoise tier's button. */
        fun buildFxPageSyncDenoiseBtns(activity: MainActivity, btns: List<Button>) {
            // Marks the button whose index equals the stored tier; the others are grey.
            val tier = AppSettings.fxDenoiseTier(activity)
            btns.forEachIndexed { i, b -> b.isSelected = i == tier; b.setBackgroundColor(if (i == tier) SELECTED else Color.LTGRAY) }
        }

        /** A click on a band's value label puts that band back to 0 dB. */
        fun handleEqBandLabelClick(activity: MainActivity, freq: Double, bar: SeekBar, valueText: TextView, index: Int,
                                   q: Double, view: View) {
            // 180 is the 0 dB point of the 0..360 bar.
            bar.progress = 180
            valueText.text = "%.1f".format(0.0)
            // Sends the band at 0 dB, then stores every band from the bars' positions.
            activity.fxSend("fx eq band %d %.1f %.2f %.2f".format(index, freq, 0.0, q))
            activity.persistEqSpec()
        }

        /** Marks row [index] of a single-choice list, takes its label and flags the change. */
        @Suppress("UNCHECKED_CAST")
        fun handleListClick(activity: MainActivity, index: Int, labelRef: Ref.ObjectRef<*>, labels: Array<String>,
                            items: java.util.ArrayList<*>, flagRef: Ref.BooleanRef, view: View) {
            (labelRef as Ref.ObjectRef<String>).element = labels[index]
            // Set even when the marked row is clicked again, so OK then re-applies the same
            // choice.
            flagRef.element = true
            // Only the clicked row stays marked.
            items.forEachIndexed { i, v -> (v as View).setBackgroundColor(if (i == index) SELECTED else Color.TRANSPARENT) }
        }
    }
}
