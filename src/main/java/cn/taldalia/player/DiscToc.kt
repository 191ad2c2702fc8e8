/*
 * Identifies track-table text by file extension and parses its tab-separated lines into a Table.
 * parse picks a parser by kind, and each parser sends every line through fields. Header lines set
 * the disc title and artist, and TRACK lines become entries via entry. A parser returns null
 * unless its header line appeared and at least one track parsed.
 */
package cn.taldalia.player

import android.content.Context

/**
 * 轨道表:ISO / CUE 都在这里识别。
 */
object DiscToc {

    /**
     * These kind values are also tags: KIND_CUE is the lowercase header tag that fields and
     * parseCueList match.
     */
    const val KIND_ISO = "iso"
    const val KIND_CUE = "cue"

    /** 轨道表的 kind:按扩展名识别,其余一律不是(返回 null)。 */
    fun kindOf(name: String): String? =
        when (name.substringAfterLast('.', "").lowercase()) {
            "cue" -> KIND_CUE
            "iso" -> KIND_ISO
            else -> null
        }

    /** 轨道显示名:无标题时只显示编号。 */
    fun labelOfOrNo(ctx: Context, t: AppSettings.DiscTrack): String =
        if (t.title.trim().isEmpty()) ctx.getString(R.string.disc_track_no, t.number)
        else labelOf(ctx, t)

    /** 轨道显示名:编号 + 空格 + 标题,无标题时用 disc_no_title 代替标题。 */
    fun labelOf(ctx: Context, t: AppSettings.DiscTrack): String {
        val no = ctx.getString(R.string.disc_track_no, t.number)
        // Trimming first means a title of only spaces counts as missing.
        val title = t.title.trim()
        return if (title.isEmpty()) no + " " + ctx.getString(R.string.disc_no_title) else "$no $title"
    }

    /** 解析出的轨道表:kind、盘名 / 艺人、各条曲目。 */
    data class Table(
        val kind: String,
        val title: String,
        val artist: String,
        val entries: List<Entry>,
    ) {
        /** 表引用的不同非空文件名个数。 */
        val sourceFiles: Int get() = entries.map { it.file }.filter { it.isNotEmpty() }.distinct().size
    }

    data class Entry(
        val number: Int,
        val startSec: Double,
        val endSec: Double,        // 未给出或无法解析时为 0
        val title: String,
        val artist: String,
        val file: String,          // 源文件名,可为空
    )

    /** 按 kind 分派到对应的解析。 */
    fun parse(kind: String, text: String): Table? =
        if (kind == KIND_CUE) parseCueList(text) else parseIsoList(text)

    /** ISO 表:要求含 ISO 行,否则不是合格 ISO 表。 */
    fun parseIsoList(text: String): Table? {
        var disc = ""
        var artist = ""
        var hasIso = false
        val entries = ArrayList<Entry>()
        /**
         * Lines that fields rejects are skipped. The DISC artist reaches only TRACK lines that
         * come after it, and a later DISC line overwrites it.
         */
        for (f in text.split('\n').mapNotNull { fields(it) }) {
            when (f[0]) {
                "ISO" -> hasIso = f.size >= 2
                "DISC" -> { disc = f.getOrElse(1) { "" }; artist = f.getOrElse(2) { "" } }
                "TRACK" -> entry(f, artist)?.let { entries += it }
            }
        }
        if (!hasIso || entries.isEmpty()) return null
        return Table(KIND_ISO, disc, artist, entries)
    }

    /** CUE 表:要求含 [KIND_CUE] 行和至少一条 TRACK 行。 */
    fun parseCueList(text: String): Table? {
        var disc = ""
        var artist = ""
        var hasDisc = false
        val entries = ArrayList<Entry>()
        for (f in text.split('\n').mapNotNull { fields(it) }) {
            if (f[0] == KIND_CUE) {
                // The header artist is no fallback here, so a track without an artist column gets
                // an empty artist.
                disc = f.getOrElse(1) { "" }; artist = f.getOrElse(2) { "" }; hasDisc = true
            } else if (f[0] == "TRACK") {
                entry(f, "")?.let { entries += it }
            }
        }
        if (!hasDisc || entries.isEmpty()) return null
        return Table(KIND_CUE, disc, artist, entries)
    }

    /** 切分一行(须含制表符);首域的末词须为已知行类型,否则返回 null。 */
    private fun fields(line: String): List<String>? {
        // Stripping a trailing carriage return lets CRLF text parse like LF text.
        val l = line.trimEnd('\r')
        if (l.isEmpty() || '\t' !in l) return null
        val f = l.split('\t')
        // The tag is the last space-separated word of the first field, so "1 TRACK" yields TRACK.
        // Matching is case-sensitive, so "track" is rejected.
        val tag = f[0].trim().substringAfterLast(' ')
        if (tag != "ISO" && tag != "DISC" && tag != KIND_CUE && tag != "TRACK") return null
        return listOf(tag) + f.drop(1)
    }

    private fun entry(f: List<String>, fallbackArtist: String): Entry? {
        // For example, TRACK\t3\t12.5\t\tIntro gives number 3, start 12.5, end 0.0 and title
        // Intro.
        if (f.size < 5) return null
        val no = f[1].trim().toIntOrNull() ?: return null
        val start = f[2].trim().toDoubleOrNull() ?: return null
        val end = f[3].trim().toDoubleOrNull() ?: 0.0
        // A present but empty artist column stays empty instead of taking the fallback.
        return Entry(no, start, end, f[4], f.getOrElse(5) { fallbackArtist }, f.getOrElse(6) { "" })
    }

}
