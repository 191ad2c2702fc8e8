/*
 * Reads title, artist, album, genre and year from the start of an audio stream opened through a
 * ContentResolver. parse checks four magic bytes and picks a path. ID3v2 headers, found directly
 * or through a DSF metadata pointer, go to id3From and then parseId3Body. "fLaC" streams go to
 * parseFlac and then parseVorbis. The stream is read strictly forward through readAt and
 * skipFully, so each step depends on the exact number of bytes already consumed. Any unknown
 * format, bad size or short read gives an empty Tags instead of an exception.
 */
package cn.taldalia.player

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.nio.charset.Charset

/**
 * 从音频流开头读取 ID3v2（MP3/DSF）与 FLAC Vorbis 注释中的标题/艺人/专辑/流派/年份。
 * 先读取 4 字节魔数，再按格式读取 tag 头/body；无法识别或数据无效时返回空 Tags。
 */
object MediaTags {
    /**
     * Also caps the size of a single ID3 frame and the total FLAC metadata scanned before giving
     * up.
     */
    private const val HEAD_CAP = 1 shl 20   // ID3 标签上限 1MB

    /**
     * Empty strings and a year of 0 mean the field was not found.
     */
    data class Tags(
        val title: String = "", val artist: String = "", val album: String = "",
        val genre: String = "", val year: Int = 0
    )

    fun read(ctx: Context, uri: Uri, name: String): Tags {
        return try {
            // use closes the stream; a null stream or any exception returns an empty Tags.
            ctx.contentResolver.openInputStream(uri)?.use { parse(it) } ?: Tags()
        } catch (e: Exception) { Tags() }
    }

    private fun parse(ins: InputStream): Tags {
        val magic = ByteArray(4)
        // Four bytes are read even for ID3, whose magic is three bytes, so the fourth byte is the
        // major version and becomes h[3] in id3From.
        if (!readAt(ins, magic, 0, 4)) return Tags()
        // ID3v2：前 3 字节 "ID3"
        if (magic[0] == 'I'.code.toByte() && magic[1] == 'D'.code.toByte()
            && magic[2] == '3'.code.toByte()) {
            val h = ByteArray(6)
            if (!readAt(ins, h, 0, 6)) return Tags()
            val full = magic + h            // 拼出完整 10 字节标准 ID3 头
            return id3From(ins, full)
        }
        // DSF：头部是 "DSD "，metadata 指针(LE,文件偏移20) 指向 ID3v2 区
        if (magic[0] == 'D'.code.toByte() && magic[1] == 'S'.code.toByte()
            && magic[2] == 'D'.code.toByte() && magic[3] == ' '.code.toByte()) {
            // These 24 bytes cover file offsets 4 to 27, so the metadata pointer at file offset 20
            // sits in dsf[16..23].
            val dsf = ByteArray(24); if (!readAt(ins, dsf, 0, 24)) return Tags()
            var meta = 0L
            // Builds a little-endian 64-bit value, byte i shifted by 8*i; since 28 bytes are
            // already consumed, a pointer of 1000 means skipping 972 more.
            for (i in 0 until 8) meta = meta or ((dsf[16 + i].toLong() and 0xFF) shl (8 * i))
            // metadata 指针有效：跳到 id3 起点再读标准 10 字节 ID3 头
            if (meta > 28 && skipFully(ins, meta - 28)) {
                val h2 = ByteArray(10)
                if (!readAt(ins, h2, 0, 10)) return Tags()
                // The pointer must land on an "ID3" header, otherwise the result is empty.
                if (h2[0] != 'I'.code.toByte() || h2[1] != 'D'.code.toByte() || h2[2] != '3'.code.toByte()) return Tags()
                return id3From(ins, h2)
            }
            return Tags()
        }
        // FLAC：头部是 "fLaC"，遍历元数据块找 VORBIS_COMMENT(type=4)
        if (magic[0] == 'f'.code.toByte() && magic[1] == 'L'.code.toByte()
            && magic[2] == 'a'.code.toByte() && magic[3] == 'C'.code.toByte()) {
            return parseFlac(ins)
        }
        return Tags()
    }

    private fun id3From(ins: InputStream, h: ByteArray): Tags {
        val major = h[3].toInt() and 0xFF
        val flags = h[5].toInt() and 0xFF
        // The size counts only the tag body after the 10-byte header.
        val size = syncsafe(h, 6)
        if (major == 0 || major == 2 || (flags and 0x80) != 0) return Tags() // v0/v2 及非同步化标签不支持
        // A bad syncsafe field comes back as -1 and is rejected here, as is anything above
        // HEAD_CAP.
        if (size <= 0 || size > HEAD_CAP) return Tags()
        val body = ByteArray(size); if (!readAt(ins, body, 0, size)) return Tags()
        return parseId3Body(body, major)
    }

    /** 解析 ID3v2(2.3+) 帧体，取 TIT2/TPE1/TALB/TCON/TDRC |TYER → 年份。 */
    private fun parseId3Body(b: ByteArray, ver: Int): Tags {
        var p = 0
        var title = ""; var artist = ""; var album = ""; var genre = ""; var year = 0
        // Each call reads one 10-byte frame header at p (4-byte id, 4-byte size, 2 flag bytes),
        // copies the frame body and moves p past it; a null result ends the loop.
        fun frame(): Pair<String, ByteArray>? {
            if (p + 10 > b.size || b[p] == 0.toByte()) return null   // 越界或填充区
            val id = String(b, p, 4, Charset.forName("ISO-8859-1"))
            // Version 4 stores frame sizes as syncsafe integers, while earlier versions use plain
            // 32-bit big-endian.
            val fsz = if (ver >= 4) syncsafe(b, p + 4)
                      else ((b[p + 4].toInt() and 0xFF) shl 24) or ((b[p + 5].toInt() and 0xFF) shl 16) or
                           ((b[p + 6].toInt() and 0xFF) shl 8) or (b[p + 7].toInt() and 0xFF)
            if (fsz <= 0 || fsz > HEAD_CAP || p + 10 + fsz > b.size) return null
            val body = b.copyOfRange(p + 10, p + 10 + fsz)
            p += 10 + fsz
            return id to body
        }
        fun text(body: ByteArray): String {
            if (body.isEmpty()) return ""
            // The first body byte selects the text encoding for the rest of the frame.
            return decodeText(body, 1, body.size - 1, body[0].toInt() and 0xFF)
        }
        while (true) {
            val f = frame() ?: break
            val (id, body) = f
            // A repeated frame overwrites the earlier value, so the last occurrence wins.
            when (id) {
                "TIT2" -> title = text(body)
                "TPE1" -> artist = text(body)
                "TALB" -> album = text(body)
                "TCON" -> genre = text(body)
                "TDRC", "TYER" -> {
                    val s = text(body)
                    // Takes the first run of four digits, e.g. "2019-05-01" gives 2019; if nothing
                    // matches, year keeps its previous value.
                    Regex("(\\d{4})").find(s)?.value?.toIntOrNull()?.let { year = it }
                }
            }
        }
        // sanitize cuts each value at the first NUL, so a text frame holding several NUL-separated
        // values keeps only the first.
        return Tags(sanitize(title), sanitize(artist), sanitize(album), sanitize(genre), year)
    }

    private fun parseFlac(ins: InputStream): Tags {
        val h = ByteArray(4)
        var consumed = 0
        var blocks = 0
        // At most 16 metadata blocks are inspected.
        while (blocks < 16) {
            if (!readAt(ins, h, 0, 4)) return Tags()
            // Example header 0x84 00 01 00: last-block flag set, type 4, length 256.
            val last = h[0].toInt() and 0x80 != 0     // b7: 末块标志（高位）
            val type = h[0].toInt() and 0x7F          // 低 7 位: 块类型
            val len = ((h[1].toInt() and 0xFF) shl 16) or ((h[2].toInt() and 0xFF) shl 8) or (h[3].toInt() and 0xFF)
            consumed += 4 + len
            // A comment block whose length is outside 8..262144 is skipped like any other block.
            if (type == 4 && len in 8..262144) {
                val body = ByteArray(len); if (!readAt(ins, body, 0, len)) return Tags()
                return parseVorbis(body)
            }
            if (!skipFully(ins, len.toLong())) return Tags()
            // Stops after the block flagged as last, or once more than HEAD_CAP bytes of metadata
            // have been passed.
            if (last || consumed > HEAD_CAP) break
            blocks++
        }
        return Tags()
    }

    private fun parseVorbis(b: ByteArray): Tags {
        var pos = 0
        // Vorbis comment lengths are unsigned little-endian 32-bit values; -1 signals that fewer
        // than 4 bytes remain.
        fun u32(): Long {
            if (pos + 4 > b.size) return -1L
            val v = (b[pos].toInt() and 0xFF).toLong() or ((b[pos + 1].toInt() and 0xFF).toLong() shl 8) or
                ((b[pos + 2].toInt() and 0xFF).toLong() shl 16) or ((b[pos + 3].toInt() and 0xFF).toLong() shl 24)
            pos += 4
            return v
        }
        val vlen = u32(); if (vlen < 0 || pos + vlen > b.size) return Tags()
        pos += vlen.toInt()                            // 跳过 vendor 串
        // More than 4096 comments is treated as invalid.
        val count = u32(); if (count < 0 || count > 4096) return Tags()
        var title = ""; var artist = ""; var album = ""; var genre = ""; var year = 0
        // Keys match case-insensitively after trimming, and each field takes the first non-empty
        // value, unlike ID3 where later frames overwrite.
        for (i in 0 until count) {
            // 单个 comment 越界时停止解析
            val clen = u32(); if (clen < 0 || pos + clen > b.size) break
            val entry = String(b, pos, clen.toInt(), Charset.forName("UTF-8"))
            pos += clen.toInt()
            val eq = entry.indexOf('=')
            // Skips entries with no '=' or with an empty key.
            if (eq <= 0) continue
            val k = entry.substring(0, eq).trim().uppercase()
            val v = entry.substring(eq + 1).trim()
            when (k) {
                "TITLE" -> if (title.isEmpty()) title = v
                "ARTIST" -> if (artist.isEmpty()) artist = v
                "ALBUM" -> if (album.isEmpty()) album = v
                "GENRE" -> if (genre.isEmpty()) genre = v
                "DATE" -> if (year == 0) year = Regex("(\\d{4})").find(v)?.value?.toIntOrNull() ?: 0
            }
        }
        return Tags(sanitize(title), sanitize(artist), sanitize(album), sanitize(genre), year)
    }

    // ---------- 基础读取工具 ----------
    private fun syncsafe(b: ByteArray, off: Int): Int {
        if (off + 4 > b.size) return -1
        if ((b[off].toInt() and 0x80) != 0) return -1             // 同步安全位必须为 0
        // Each byte adds 7 bits, for at most 28 bits; e.g. 00 00 02 01 gives (2 shl 7) or 1 = 257.
        return ((b[off].toInt() and 0x7F) shl 21) or ((b[off + 1].toInt() and 0x7F) shl 14) or
            ((b[off + 2].toInt() and 0x7F) shl 7) or (b[off + 3].toInt() and 0x7F)
    }

    private fun decodeText(b: ByteArray, off: Int, len: Int, enc: Int): String {
        // Empty or out-of-range spans give an empty string.
        if (off < 0 || len <= 0 || off + len > b.size) return ""
        return try {
            // Encoding bytes other than 0 to 2 fall back to UTF-8, UTF-16 without a byte order
            // mark is read as little-endian, and any decoding exception gives an empty string.
            when (enc) {
                0 -> String(b, off, len, Charset.forName("ISO-8859-1"))   // ISO-8859-1
                1 -> when {                                                 // UTF-16（带 BOM）
                    len >= 2 && b[off] == 0xFF.toByte() && b[off + 1] == 0xFE.toByte()
                        -> String(b, off + 2, len - 2, Charset.forName("UTF-16LE"))
                    len >= 2 && b[off] == 0xFE.toByte() && b[off + 1] == 0xFF.toByte()
                        -> String(b, off + 2, len - 2, Charset.forName("UTF-16BE"))
                    else -> String(b, off, len, Charset.forName("UTF-16LE"))
                }
                2 -> String(b, off, len, Charset.forName("UTF-16BE"))
                else -> String(b, off, len, Charset.forName("UTF-8"))
            }
        } catch (e: Exception) { "" }
    }

    /** 截断到首个 \u0000，去首尾空白，再剥零字节后再去一次空白。 */
    private fun sanitize(s: String): String = s.substringBefore('\u0000').trim().trim('\u0000').trim()

    private fun readAt(ins: InputStream, buf: ByteArray, off: Int, want: Int): Boolean {
        var need = want; var pos = off
        while (need > 0) {
            // read may return fewer bytes than asked, so the loop keeps reading until want bytes
            // arrive; end of stream returns false with buf only partly filled.
            val n = ins.read(buf, pos, need)
            if (n < 0) return false
            pos += n; need -= n
        }
        return true
    }

    private fun skipFully(ins: InputStream, n: Long): Boolean {
        var left = n
        while (left > 0) {
            val s = ins.skip(left)
            // skip may return 0 without being at end of stream, so reading one byte tells a stall
            // apart from end of stream.
            if (s <= 0) { if (ins.read() < 0) return false; left-- } else left -= s
        }
        return true
    }
}
