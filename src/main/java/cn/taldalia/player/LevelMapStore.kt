/*
 * Holds a stereo level map of up to CAP cells, with two bytes per cell (left, then right) scaled
 * 0..255 over -96..0 dB. It also holds a float array of smoothed 0..1 values for drawing. Cells
 * arrive in three ways: as hex chunks through begin, append and end; one at a time through
 * livePutAt; or all at once from loadFrom. Writes happen under lock, then rebuild or patch disp
 * and increment gen, so a reader comparing gen knows when to fetch display() and count() again.
 */
package cn.taldalia.player

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

object LevelMapStore {
    const val CAP = 40000
    const val STEP_SEC = 0.05
    private const val CACHE_MAGIC = "DPDOLV4"

    private var data = ByteArray(0)
    @Volatile private var disp = FloatArray(0)
    /**
     * Number of cells whose smoothed values in disp are current; zero makes the next
     * extendDisplayLocked rebuild every cell.
     */
    private var dispN = 0
    @Volatile private var points = 0
    @Volatile var ready = false
        private set
    @Volatile var unavailable = false
        private set
    @Volatile var gen = 0L
        private set

    private var liveIdx = 0
    /**
     * Cells that came from the cache file; livePutAt ignores indexes below this, so cached levels
     * are not overwritten by live values.
     */
    private var cacheN = 0

    private val lock = Object()

    fun begin() {
        synchronized(lock) {
            data = ByteArray(0)
            points = 0
            dispN = 0
            liveIdx = 0
            cacheN = 0
            ready = false
            unavailable = false
        }
        gen++
    }

    /**
     * Each cell is four hex digits, left byte then right, written from cell base onward; e.g. base
     * 10 with "FF80" sets data[20]=0xFF and data[21]=0x80. A chunk reaching past CAP is dropped
     * whole.
     */
    fun append(base: Int, hex: String) {
        if (base < 0) return
        val cnt = hex.length / 4
        if (cnt <= 0) return
        if (base + cnt > CAP) return
        synchronized(lock) {
            ensureDataLocked(base + cnt)
            var p = base * 2
            var i = 0
            while (i < cnt * 4) {
                fun nib(c: Char): Int = when (c) {
                    in '0'..'9' -> c - '0'
                    in 'a'..'f' -> c - 'a' + 10
                    in 'A'..'F' -> c - 'A' + 10
                    else -> -1
                }
                val hi = nib(hex[i])
                val lo = nib(hex[i + 1])
                if (hi < 0 || lo < 0) return
                data[p++] = ((hi shl 4) or lo).toByte()
                i += 2
            }
            if (base + cnt > points) points = base + cnt
            // Resetting dispN rebuilds all cells, since a chunk can land before cells that were
            // already smoothed.
            dispN = 0
            extendDisplayLocked(points)
        }
        gen++
    }

    fun end(n: Int) {
        synchronized(lock) {
            // n can only raise the count, so a declared total above the chunks received leaves the
            // trailing cells zero-filled by copyOf.
            if (n in 1..CAP && n > points) points = n
            ensureDataLocked(points)
            dispN = 0
            extendDisplayLocked(points)
            ready = points > 0
        }
        gen++
    }

    fun markUnavailable() {
        synchronized(lock) {
            unavailable = true
            ready = false
            points = 0
            dispN = 0
        }
        gen++
    }

    fun reset() {
        synchronized(lock) {
            data = ByteArray(0)
            points = 0
            dispN = 0
            liveIdx = 0
            cacheN = 0
            ready = false
            unavailable = false
        }
        gen++
    }

    fun liveBegin() {
        synchronized(lock) { liveIdx = 0 }
    }

    fun livePutAt(idx: Int, lDb: Float, rDb: Float) {
        if (idx < 0 || idx >= CAP) return
        synchronized(lock) {
            if (idx < cacheN) return
            ensureDataLocked(idx + 1)
            val vl = dbToByte(lDb).toInt() and 0xFF
            val vr = dbToByte(rDb).toInt() and 0xFF
            // Within known cells the louder value wins, so repeated writes to one cell hold its
            // peak; cells at or past points are simply overwritten.
            if (idx >= points || vl > (data[2 * idx].toInt() and 0xFF)) data[2 * idx] = vl.toByte()
            if (idx >= points || vr > (data[2 * idx + 1].toInt() and 0xFF)) data[2 * idx + 1] = vr.toByte()
            if (idx + 1 > points) {
                // 先扩展显示缓冲，再公开新的点数
                extendDisplayLocked(idx + 1)
                points = idx + 1
            } else {
                // The seven cells whose averages include idx are smoothed again and redrawn.
                for (j in -3..3) refreshDisplayLocked(idx + j)
            }
            liveIdx = idx + 1
            ready = true
        }
        // New points or re-smoothed cells: either way the bar is redrawn.
        gen++
    }

    fun display(): FloatArray = disp
    fun count(): Int = points

    private fun ensureDataLocked(cells: Int) {
        val need = cells * 2
        if (need <= data.size) return
        // Storage grows to at least 1024 bytes (512 cells); e.g. 600 cells need 1200 bytes and get
        // exactly 1200.
        var cap = maxOf(need, 1024)
        while (cap < need) cap *= 2
        data = data.copyOf(cap)
    }

    private fun extendDisplayLocked(n: Int) {
        if (n <= 0) return
        if (disp.size < n * 2) {
            // At least 80000 floats, enough for both channels of all CAP cells.
            disp = disp.copyOf(maxOf(n * 2, 80000))
        }
        // The last three cells smoothed before are redone because their windows were clamped at
        // the old end and now reach the new cells.
        val start = if (dispN > 3) dispN - 3 else 0
        for (i in start until n) {
            for (c in 0 until 2) {
                var sum = 0f
                for (j in -3..3) {
                    // Out-of-range neighbours are clamped, so edge cells repeat the end value
                    // within the 7-cell average.
                    val k = (i + j).coerceIn(0, n - 1)
                    sum += shaper(data[k * 2 + c].toInt() and 0xFF)
                }
                disp[i * 2 + c] = sum / 7f
            }
        }
        dispN = n
    }

    private fun refreshDisplayLocked(i: Int) {
        if (i < 0 || i >= dispN) return
        for (c in 0 until 2) {
            var sum = 0f
            for (j in -3..3) {
                val k = (i + j).coerceIn(0, dispN - 1)
                sum += shaper(data[k * 2 + c].toInt() and 0xFF)
            }
            disp[i * 2 + c] = sum / 7f
        }
    }

    /**
     * Maps a byte back to 0..96 and keeps only the top 42 units as 0..1; e.g. 255 gives
     * (96-96+42)/42 = 1, while bytes up to about 143 (amp near 54) give 0.
     */
    private fun shaper(b: Int): Float {
        val amp = (b / 255f) * 96f
        val v = (amp - 96f + 42f) / 42f
        return v.coerceIn(0f, 1f)
    }

    /**
     * Maps -96..0 dB linearly onto 0..255; e.g. -48 dB gives 127.5, truncated to 127, and anything
     * above 0 dB clamps to 255.
     */
    private fun dbToByte(db: Float): Byte {
        if (db <= -96f) return 0
        val v = ((db + 96f) / 96f) * 255f
        return v.toInt().coerceIn(0, 255).toByte()
    }

    /**
     * Copies the bytes under lock and writes outside it: seven magic bytes, the cell count as four
     * big-endian bytes, then two bytes per cell, into a .tmp file renamed onto f. An empty map or
     * any exception yields false.
     */
    fun saveTo(f: File): Boolean = runCatching {
        val snap: Pair<ByteArray, Int>
        synchronized(lock) {
            snap = Pair(data.copyOf(points * 2), points)
        }
        val (bytes, n) = snap
        if (n <= 0) return@runCatching false
        f.parentFile?.mkdirs()
        val tmp = File(f.absolutePath + ".tmp")
        FileOutputStream(tmp).use {
            it.write(CACHE_MAGIC.toByteArray())
            it.write(byteArrayOf(
                (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            it.write(bytes)
        }
        tmp.renameTo(f)
        true
    }.getOrDefault(false)

    fun loadFrom(f: File): Boolean = runCatching {
        // Twelve bytes is the 11-byte header plus at least one data byte.
        if (!f.isFile || f.length() < 12) return@runCatching false
        FileInputStream(f).use {
            val magic = ByteArray(7); if (it.read(magic) != 7 ||
                String(magic) != CACHE_MAGIC) return@runCatching false
            val hdr = ByteArray(4); if (it.read(hdr) != 4) return@runCatching false
            val n = ((hdr[0].toInt() and 0xFF) shl 24) or
                ((hdr[1].toInt() and 0xFF) shl 16) or
                ((hdr[2].toInt() and 0xFF) shl 8) or (hdr[3].toInt() and 0xFF)
            // A count outside 1..CAP rejects the file before any allocation.
            if (n <= 0 || n > CAP) return@runCatching false
            val bytes = ByteArray(n * 2)
            var off = 0
            // read may return fewer bytes than asked, so it loops until the array is full and
            // fails on end of stream.
            while (off < bytes.size) {
                val r = it.read(bytes, off, bytes.size - off)
                if (r <= 0) return@runCatching false
                off += r
            }
            synchronized(lock) {
                data = bytes
                points = n
                dispN = 0
                extendDisplayLocked(points)
                liveIdx = 0
                // Marking every loaded cell as cached keeps livePutAt from altering them.
                cacheN = n
                ready = true
                unavailable = false
            }
            gen++
            true
        }
    }.getOrDefault(false)

    /**
     * Returns the left/right dB text of one cell, or "-" for an index outside the current count.
     */
    fun debugDb(idx: Int): String = synchronized(lock) {
        if (idx < 0 || idx >= points) return@synchronized "-"
        val a = 2 * idx
        "${dbText(data[a])}/${dbText(data[a + 1])}"
    }

    private fun dbText(b: Byte): String {
        val v = (b.toInt() and 0xFF)
        if (v == 0) return "-96"
        // Inverse of dbToByte; e.g. byte 127 gives 127/255*96-96 ≈ -48.2.
        val db = (v / 255f) * 96f - 96f
        return String.format(Locale.US, "%.1f", db)
    }
}
