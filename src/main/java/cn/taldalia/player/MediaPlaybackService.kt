/*
 * Runs a native playback engine over the library's track list and turns its text log into an
 * immutable EngineSnapshot that the rest of the app reads. playIndex ends any current session,
 * builds the engine argv from settings, starts the engine and schedules the poll runnable. Every
 * 200 ms, poll drains the engine log through parseLine, which replaces st with updated copies.
 * When the engine exits, poll calls endSession and may start the next track. The companion keeps a
 * bounded log buffer and a static instance, so drain and snapshot reach whichever service is
 * alive.
 */
package cn.taldalia.player

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File
import java.util.Locale
import kotlin.random.Random

/**
 * 播放服务：按资料库队列启动原生引擎，轮询引擎日志并解析成 [EngineSnapshot]，
 * 管理电平图缓存、引擎日志文件、续播记忆与睡眠定时。
 */
class MediaPlaybackService : Service(), TransportHost {

    /**
     * Both poll and sleepTick are posted here, so they run on the main thread; onDestroy clears
     * every pending callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * st is only ever replaced with a new copy, never changed in place, so a reader on another
     * thread sees one whole snapshot.
     */
    @Volatile private var st = IDLE
    private var queue: List<AppSettings.Track> = emptyList()
    private var index = -1
    private var disc: AppSettings.Disc? = null
    private var session = false
    /**
     * Set when endSession stops an engine that is still running. With endReason, it decides
     * whether poll auto-advances and which resume second is saved.
     */
    private var stopAsked = false
    /**
     * Filled from the reason field of a Done line; only "end" counts as a natural finish.
     */
    private var endReason = ""
    private var levelCache: File? = null
    /**
     * While true, the map was loaded from the cache file, and LevelMap lines from the engine are
     * ignored.
     */
    private var levelsCached = false
    /**
     * Last resume second written. Pos lines save only when the whole second changes; -1 forces the
     * next save.
     */
    private var savedSec = -1

    override fun onCreate() {
        super.onCreate()
        // The companion's drain, snapshot and host reach the service through this field.
        instance = this
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // The identity check leaves a newer instance registered.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> playIndex(
                intent.getIntExtra(EXTRA_INDEX, 0), intent.getDoubleExtra(EXTRA_START, 0.0),
                intent.getIntExtra(EXTRA_DISC_TRACK, -1),
            )
            // Replays the current entry from the current position and keeps the disc. discNo -1
            // makes the start come from posSec.
            ACTION_RESTART -> if (session) playIndex(index, st.posSec, -1, disc)
            ACTION_SLEEP -> {
                val min = intent.getIntExtra(EXTRA_MINUTES, 0)
                // For example, 30 minutes becomes 1800 one-second ticks; 0 or less switches the
                // timer off.
                sleepRemainSec = if (min > 0) min * 60 else -1
                // Removing before re-posting keeps a single tick chain running.
                handler.removeCallbacks(sleepTick)
                if (min > 0) handler.postDelayed(sleepTick, 1000)
            }
        }
        return START_NOT_STICKY
    }

    private val sleepTick = object : Runnable {
        override fun run() {
            // The field is shared, so the timer can be switched off from outside; the chain then
            // ends without re-posting.
            if (sleepRemainSec < 0) return
            sleepRemainSec -= 1
            // After the last tick, playback stops and the timer resets to off.
            if (sleepRemainSec <= 0) { transportStop(); sleepRemainSec = -1; return }
            handler.postDelayed(this, 1000)
        }
    }

    /** Plays library entry [i]; a disc entry plays track [discNo] (or keeps [keepDisc]) of its table. */
    private fun playIndex(i: Int, startSec: Double, discNo: Int, keepDisc: AppSettings.Disc? = null): Boolean {
        // Runs first, so the old track's resume point is saved against the old queue and index
        // before they are replaced.
        endSession()
        queue = AppSettings.library(this).tracks
        // An index outside the library returns false, and the previous session stays ended.
        val t = queue.getOrNull(i) ?: return false
        index = i
        // Falls back to the raw uri string when it has no path part.
        val file = Uri.parse(t.uri).path ?: t.uri
        disc = keepDisc ?: t.disc
        // A disc track plays from its start on through the file; the label follows the position.
        val start = t.disc?.tracks?.firstOrNull { it.number == discNo }?.startSec ?: startSec
        val argv = buildArgv(this, file, start)
        if (UsbDirectHandoff.directEnabled(this)) UsbDirectHandoff.engageIfNeeded(this)
        if (DebugLog.on(this)) {
            // Each session gets its own timestamped log. Only the first KEEP_LOGS files in
            // logsComparator order are kept.
            PlayerBridge.nativeSetLogFile(File(filesDir, "player-${System.currentTimeMillis()}.log").path)
            prune(filesDir.listFiles { f -> f.name.startsWith("player-") && f.name.endsWith(".log") }, logsComparator, KEEP_LOGS)
        } else PlayerBridge.nativeSetLogFile("")
        // A cached level map shows at once; otherwise the engine's scan fills it.
        levelCache = File(File(cacheDir, "levels"), "${file.hashCode().toUInt()}.lvl")
        levelsCached = LevelMapStore.loadFrom(levelCache!!)
        if (!levelsCached) LevelMapStore.begin()
        // These per-session fields are reset before the start, so Done and Pos lines from the new
        // engine are not judged against the last session.
        lastError = null
        endReason = ""
        stopAsked = false
        savedSec = -1
        val now = System.currentTimeMillis()
        val d = disc?.let { DiscSessionFacts(it.title, it.tracks, it.tracks.size) }
        // Built from IDLE rather than the old st, so format, position and output fields of the
        // previous track don't carry over.
        st = IDLE.copy(
            engineRunning = true, runningAtMs = now, trackPath = file, trackAtMs = now, trackIndex = i,
            ordinal = i + 1, count = queue.size, sessionArgs = argv.joinToString(" "), sessionAtMs = now,
            volumePct = volumeOf(this), discTracks = d?.tracks ?: emptyList(), discTotal = d?.totalTracks ?: 0,
            discName = d?.name, discSegNo = if (d != null) discNo else 0,
        )
        val rc = PlayerBridge.start(argv)
        // Draining right after start catches output written during startup, including any Error
        // line.
        val out = drain()
        if (rc != 0) {
            // The engine refused the file at start; its Error line says why.
            st = st.copy(engineRunning = false)
            // "Error: cannot open" yields "cannot open". Without an Error line, a return code of 2
            // yields "exit code 2".
            lastError = out.lines().lastOrNull { it.startsWith("Error: ") }?.removePrefix("Error: ") ?: "exit code $rc"
            return false
        }
        // Set only after a successful start. endSession and poll do nothing while it is false.
        session = true
        UsbSessionManager.engineStarted()
        // Sends each effect state command to the new engine before polling begins.
        for (c in MainActivity.fxStateCommands(this)) PlayerBridge.nativeSendControl(c)
        // Removing first keeps at most one poll chain.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, POLL_MS)
        return true
    }

    private val poll = object : Runnable {
        override fun run() {
            drain()
            if (!session) return
            // While the engine runs, poll re-posts itself every POLL_MS.
            if (PlayerBridge.nativeIsRunning()) { handler.postDelayed(this, POLL_MS); return }
            // The engine has exited. endSession joins it, parses its last lines and saves the
            // resume point.
            endSession()
            // Only a natural end advances. For example, index 4 of 5 with repeat 0 and no shuffle
            // gives -1, so playback stops.
            if (endReason == "end" && !stopAsked) {
                val n = nextIndex(index, queue.size, AppSettings.repeatIdx(this@MediaPlaybackService),
                    AppSettings.shuffleOn(this@MediaPlaybackService), Random.Default)
                if (n >= 0) playIndex(n, 0.0, -1)
            }
        }
    }

    /** Ends the running session: engine stopped and joined, USB state, resume point. */
    private fun endSession() {
        // Returns at once when no session is open, so repeated calls are harmless.
        if (!session) return
        // Marks the stop as requested, so poll won't advance and the current position is kept as
        // the resume point.
        if (PlayerBridge.nativeIsRunning()) { stopAsked = true; PlayerBridge.nativeStop() }
        // Waits for the engine to finish before its final output is read.
        PlayerBridge.nativeJoin()
        session = false
        // The final drain can parse a Done line, which sets the endReason used by saveResume
        // below.
        drain()
        handler.removeCallbacks(poll)
        st = st.copy(engineRunning = false, runningAtMs = System.currentTimeMillis())
        UsbSessionManager.engineStopped()
        UsbDirectProbe.recoverAfterSession(this)
        // A track that ran to its end resumes from its start.
        saveResume(if (endReason == "end" && !stopAsked) 0 else st.posSec.toInt())
    }

    private fun saveResume(sec: Int) {
        // Does nothing when index is outside the queue, for example before any track has played.
        val t = queue.getOrNull(index) ?: return
        savedSec = sec
        AppSettings.saveLastPlayed(this, AppSettings.Resume(t.uri, t.name, sec, st.pct, t.dsd))
    }

    /** Parses one protocol line of the engine (see stubs/native/dpdo_stub.c). */
    internal fun parseLine(line: String) {
        // "Pos: sec=12.5 dur=300 pct=4" gives tag "Pos" and kv {sec, dur, pct}. A line without ":
        // " gives empty tag and rest, and words without '=' are dropped.
        val tag = line.substringBefore(": ", "")
        val rest = line.substringAfter(": ", "")
        val kv = rest.split(' ').mapNotNull { w -> w.split('=', limit = 2).takeIf { it.size == 2 } }
            .associate { it[0] to it[1] }
        val now = System.currentTimeMillis()
        when (tag) {
            "Format" -> {
                // Missing or non-numeric values become 0.
                val (rate, bits, ch) = listOf("rate", "bits", "ch").map { kv[it]?.toIntOrNull() ?: 0 }
                val codec = kv["codec"] ?: ""
                st = st.copy(
                    formatLine = "%s %.1f kHz / %d bit / %d ch".format(Locale.US, codec.uppercase(), rate / 1000.0, bits, ch),
                    formatAtMs = now, srcCodec = codec, srcIsDsd = codec == "dsf", srcRate = rate, srcBits = bits,
                    srcCh = ch, srcKbps = rate * bits * ch / 1000.0, durationSec = kv["dur"]?.toDoubleOrNull() ?: 0.0,
                )
            }
            "OutPath" -> {
                val (rate, bits, ch) = listOf("rate", "bits", "ch").map { kv[it]?.toIntOrNull() ?: 0 }
                val backend = kv["backend"] ?: ""
                st = st.copy(
                    outMode = kv["mode"], outRate = rate, outBits = bits, outCh = ch, outKbps = rate * bits * ch / 1000.0,
                    outDevText = backend, bitPerfect = kv["engaged"] == "1", sharedOnly = backend == "aaudio",
                )
            }
            "Pos" -> {
                // A Pos line without a usable sec is ignored.
                val sec = kv["sec"]?.toDoubleOrNull() ?: return
                val dur = kv["dur"]?.toDoubleOrNull() ?: st.durationSec
                // Maps the absolute position to a disc track. At sec 300 in a track starting at
                // 245, discPosSec is 55.
                val dt = disc?.trackAt(sec)
                st = st.copy(
                    posSec = sec, pct = kv["pct"]?.toIntOrNull() ?: st.pct, pctAtMs = now,
                    pctFine = if (dur > 0) sec * 100 / dur else 0.0, pctFineAtMs = now,
                    discTrack = dt, discAbsSec = if (disc != null) sec else 0.0,
                    discPosSec = if (dt != null) sec - dt.startSec else 0.0,
                    discTrackSec = if (dt != null && dt.endSec > 0) dt.endSec - dt.startSec else 0.0,
                )
                // Writes settings at most once per whole second of playback.
                if (sec.toInt() != savedSec) saveResume(sec.toInt())
            }
            "Paused" -> st = st.copy(paused = rest.trim() == "1", pausedAtMs = now)
            "Volume" -> st = st.copy(volumePct = rest.trim().toIntOrNull() ?: st.volumePct, volumeAtMs = now)
            "Done" -> { endReason = kv["reason"] ?: ""; st = st.copy(doneCount = st.doneCount + 1) }
            "LevelMap" -> if (rest == "unavailable") { if (!levelsCached) LevelMapStore.markUnavailable() }
                else if (!levelsCached) LevelMapStore.append(rest.substringBefore(' ').toIntOrNull() ?: -1, rest.substringAfter(' '))
            "LevelMapEnd" -> if (!levelsCached) {
                // The map is saved only when the engine built it; the cache directory is then
                // trimmed to KEEP_LEVEL_MAPS files.
                LevelMapStore.end(rest.trim().toIntOrNull() ?: 0)
                levelCache?.let { f ->
                    if (LevelMapStore.saveTo(f)) prune(f.parentFile?.listFiles(), cacheComparator, KEEP_LEVEL_MAPS)
                }
            }
        }
    }

    private fun snap(): EngineSnapshot = st

    /**
     * The session flag alone can lag, because the engine may exit before the next poll notices.
     */
    private fun running() = session && PlayerBridge.nativeIsRunning()

    /**
     * A null paused state counts as not paused, so a running engine gets pause.
     */
    override fun transportTogglePlayPause(): Boolean =
        if (running() && st.paused != true) transportPause() else transportPlay()

    override fun transportPlay(): Boolean {
        if (running()) return PlayerBridge.nativeSendControl("resume")
        val r = AppSettings.load(this).resume
        val lib = AppSettings.library(this).tracks
        // If the resume uri is missing or no longer in the library, playback starts at entry 0
        // from second 0.
        val at = lib.indexOfFirst { it.uri == r?.uri }
        return if (at >= 0) playIndex(at, r!!.sec.toDouble(), -1) else playIndex(0, 0.0, -1)
    }

    override fun transportPause(): Boolean = running() && PlayerBridge.nativeSendControl("pause")

    override fun transportStop(): Boolean {
        // Returns false when no session is open.
        if (!session) return false
        endSession()
        return true
    }

    override fun transportSkip(delta: Int): Boolean {
        val size = AppSettings.library(this).tracks.size
        // Wrapping happens only with repeat-all (1); repeat-one skips like no repeat.
        val n = skipIndex(index, delta, size, AppSettings.repeatIdx(this) == 1)
        return n >= 0 && playIndex(n, 0.0, -1)
    }

    companion object {
        const val ACTION_PLAY = "cn.taldalia.player.PLAY"
        const val ACTION_RESTART = "cn.taldalia.player.RESTART"
        const val ACTION_SLEEP = "cn.taldalia.player.SLEEP"
        const val EXTRA_INDEX = "index"
        const val EXTRA_START = "start_sec"
        const val EXTRA_DISC_TRACK = "disc_track"
        const val EXTRA_MINUTES = "minutes"
        private const val POLL_MS = 200L
        private const val LOG_CAP = 256 * 1024
        private const val KEEP_LOGS = 5
        private const val KEEP_LEVEL_MAPS = 8

        /** Seconds left on the sleep timer; -1 when it is off. */
        @Volatile var sleepRemainSec = -1
        /** The engine's last error line, shown on the play page. */
        @Volatile var lastError: String? = null
        @Volatile private var instance: MediaPlaybackService? = null
        /** The running service as the transport for the activity and the dolphin. */
        val host: TransportHost? get() = instance

        private val log = StringBuilder()
        private var logStart = 0L

        /** Engine log text after [cursor]; text dropped from the bounded buffer is counted. */
        fun logSince(cursor: Long): LogChunk = synchronized(log) {
            // Cursors are absolute character counts. With logStart 1000, length 500 and cursor
            // 800, all 500 characters return, end is 1500, and 200 characters are reported as
            // dropped.
            val end = logStart + log.length
            val from = cursor.coerceIn(logStart, end)
            LogChunk(log.substring((from - logStart).toInt()), end, if (cursor < logStart) logStart - cursor else 0L)
        }

        /**
         * Trims from the front, so the buffer holds the newest LOG_CAP characters, and logStart
         * keeps absolute cursors valid.
         */
        private fun appendLog(text: String) = synchronized(log) {
            log.append(text)
            if (log.length > LOG_CAP) {
                val cut = log.length - LOG_CAP
                log.delete(0, cut)
                logStart += cut
            }
        }

        /** Polls the engine log into the buffer and the running service's parser. */
        fun drain(): String {
            // When there is no new output, nothing is appended or parsed.
            val t = PlayerBridge.nativePollLog() ?: return ""
            appendLog(t)
            // Lines are parsed only while a service exists; otherwise the text only goes to the
            // buffer.
            instance?.let { s -> t.lines().forEach { s.parseLine(it) } }
            return t
        }

        fun snapshot(): EngineSnapshot =
            instance?.snap() ?: IDLE.copy(engineRunning = PlayerBridge.nativeIsRunning())

        /** Asks the engine for a disc's table (`--toc`); null when it has none. */
        fun readToc(path: String): DiscToc.Table? {
            // Only names that discKindOf recognises are queried. The engine runs once with --toc,
            // and its drained output is parsed.
            val kind = AppSettings.discKindOf(File(path).name) ?: return null
            val rc = PlayerBridge.start(listOf("dpdo", "--toc", path))
            val text = drain()
            return if (rc == 0) DiscToc.parse(kind, text) else null
        }

        /**
         * A negative stored volume means unset and becomes 100.
         */
        fun volumeOf(ctx: Context): Int = AppSettings.volumePct(ctx).let { if (it < 0) 100 else it }

        /** Engine argv from the settings; the file comes last. */
        fun buildArgv(ctx: Context, file: String, startSec: Double): List<String> {
            val s = AppSettings.load(ctx)
            val a = arrayListOf(
                "dpdo", "--mode", s.outputMode, "--out", s.outputPath, "--pcm-bits", "${s.pcmBits}",
                "--pcm-float", if (s.pcmFloat) "1" else "0", "--pcm-rate", "${s.pcmRate}",
                "--peak-guard", if (s.peakGuard) "1" else "0",
            )
            // Extra arguments split on single spaces; empty tokens from repeated spaces are
            // dropped.
            a += s.extraArgs.split(' ').filter { it.isNotBlank() }
            a += listOf("--buffer-ms", "${AppSettings.bufferMs(ctx)}", "--volume", "${volumeOf(ctx)}")
            val probe = File(ctx.filesDir, DecoderProbeService.RESULT_FILE)
            // The decoder is added only when it is enabled, non-empty, and the probe result file
            // starts with "ok".
            if (AppSettings.decoderLibOn(ctx) && AppSettings.decoderLib(ctx).isNotEmpty() &&
                probe.isFile && probe.readText().startsWith("ok")) a += listOf("--decoder", AppSettings.decoderLib(ctx))
            // 12.5 becomes "12.500". Locale.US keeps the dot as the decimal mark, and a start of 0
            // adds no flag.
            if (startSec > 0) a += listOf("--start-sec", "%.3f".format(Locale.US, startSec))
            a += file
            return a
        }

        /** Next track after a natural end: repeat 0 = stop at the end, 1 = all, 2 = one; -1 for none. */
        fun nextIndex(cur: Int, size: Int, repeat: Int, shuffle: Boolean, rnd: Random): Int = when {
            size <= 0 -> -1
            repeat == 2 -> cur
            shuffle -> rnd.nextInt(size)
            cur + 1 < size -> cur + 1
            repeat == 1 -> 0
            else -> -1
        }

        /** Skip inside the queue; past either end it wraps only with repeat-all, else -1. */
        fun skipIndex(cur: Int, delta: Int, size: Int, wrap: Boolean): Int {
            if (size <= 0) return -1
            val n = cur + delta
            return when {
                n in 0 until size -> n
                // cur 0, delta -1, size 5 gives 4 with wrap, or -1 without.
                wrap -> Math.floorMod(n, size)
                else -> -1
            }
        }

        private fun prune(files: Array<File>?, order: Comparator<File>, keep: Int) {
            // Sorts with order, keeps the first keep files and deletes the rest; a null listing
            // does nothing.
            files?.sortedWith(order)?.drop(keep)?.forEach { it.delete() }
        }

        /**
         * The baseline snapshot with nothing loaded: every new session's st and the no-service
         * snapshot start from it.
         */
        val IDLE = EngineSnapshot(
            engineRunning = false, runningAtMs = 0, trackPath = null, trackAtMs = 0, trackIndex = -1, ordinal = 0,
            count = 0, formatLine = null, formatAtMs = 0, outMode = null, sharedOnly = false, srcIsDsd = false,
            srcIsDts = false, srcCodec = "", bitPerfect = false, srcRate = 0, srcBits = 0, srcCh = 0, srcKbps = 0.0,
            outKbps = 0.0, outRate = 0, outBits = 0, outCh = 0, outFloat = false, bitLosslessRepack = false,
            bitRequantised = false, outBufFrames = 0, outBufMs = null, outBufText = null, outDevText = null,
            durationSec = 0.0, pct = 0, pctAtMs = 0, pctFine = 0.0, pctFineAtMs = 0, posSec = 0.0, paused = null,
            pausedAtMs = 0, volumePct = 100, pdm2pcmGainDb = 0.0, dnAlpha = 0.0, dnMakeupDb = 0.0, dnClamped = false,
            dnClean = false, volumeAtMs = 0, playMode = null, doneCount = 0, sessionArgs = null, sessionAtMs = 0,
            discTracks = emptyList(), discTotal = 0, discName = null, discSegNo = 0, discTrack = null,
            discTrackSec = 0.0, discPosSec = 0.0, discAbsSec = 0.0,
        )
    }
}
