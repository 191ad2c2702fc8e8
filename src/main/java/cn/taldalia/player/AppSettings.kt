/*
 * Keeps every persisted player preference in one private SharedPreferences file and exposes a
 * getter and setter pair for each key on the AppSettings object. Most numeric effect settings are
 * clamped with coerceIn on both write and read, so a stored out-of-range value still comes back
 * inside its range. load() collects the playback values, the parsed library and the resume point
 * into one Snapshot, and maps unknown output modes and paths to auto. The library, with its
 * optional disc track tables, is written as JSON by saveLibrary and parsed by library(). Bad
 * entries are counted in that parse instead of failing the whole read. Every write goes through
 * apply(), so it is asynchronous and returns no success result.
 */
package cn.taldalia.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用持久化设置：播放顺序、额外参数、输出通路策略、上次播放（位置记忆）、资料库、
 * 媒体库文件夹及各项效果参数。均存于 SharedPreferences。
 */
object AppSettings {
    /**
     * Name of the single preferences file. Every accessor reaches it through prefs(), so renaming
     * it leaves all earlier saved values unreachable.
     */
    private const val PREF = "dpdo_app_settings"
    private const val K_ORDER = "play_order"
    private const val K_SHUFFLE = "play_shuffle"
    private const val K_REPEAT = "play_repeat"
    private const val K_EXTRA_ARGS = "extra_args"
    private const val K_OUTPUT_MODE = "output_mode"
    private const val K_PCM_BITS = "pcm_bits"
    private const val K_PCM_FLOAT = "pcm_float"
    private const val K_PCM_RATE = "pcm_rate"
    private const val K_OUTPUT_PATH = "output_path"
    /**
     * Written by saveLibrary and parsed by library(). Keys marked optional are left out when empty
     * or zero, and they read back as "" or 0.
     */
    private const val K_LIBRARY = "library"               // JSON 数组，每项 {uri,name,dsd,disc?,artist?,album?,genre?,year?,addedAt?}
    private const val K_LIB_FOLDERS = "lib_folders"       // JSON 字符串数组：媒体库文件夹
    // —— 上次播放：曲目 + 位置 ——
    private const val K_LAST_URI = "last_uri"
    private const val K_LAST_NAME = "last_name"
    private const val K_LAST_SEC = "last_sec"
    private const val K_LAST_PCT = "last_pct"
    private const val K_LAST_DSD = "last_dsd"
    /** 标记为 norate 的设备 id（逗号分隔，仅收 9 字符 id）。 */
    private const val K_NORATE_DEVICES = "norate_devices"

    // —— 处理链行（JSON）及其格式版本；版本不符时视为无保存 ——
    const val K_CHAIN_ROWS = "chain_rows"
    /**
     * chainRows returns null unless the stored version equals CHAIN_ROWS_VER. Raising that
     * constant therefore discards every older saved chain.
     */
    const val K_CHAIN_ROWS_VER = "chain_rows_ver"
    const val CHAIN_ROWS_VER = 4

    /**
     * Defaults that load() uses when the PCM keys have never been written.
     */
    const val DEFAULT_PCM_BITS = 24
    const val DEFAULT_PCM_FLOAT = false
    const val DEFAULT_PCM_RATE = 0

    /** 输出模式：auto / dop / native / pcm（load 时仅保留 dop、pcm，其余归 auto）。 */
    const val OUT_AUTO = "auto"
    const val OUT_DOP = "dop"
    const val OUT_NATIVE = "native"
    const val OUT_PCM = "pcm"
    /** 输出通路：auto / shared / exclusive / direct / bitperfect / audiotrack；bitperfect 仅 API 34+ 保留，否则归 auto。 */
    const val OUT_PATH_AUTO = "auto"
    const val OUT_PATH_SHARED = "shared"
    // —— 界面语言标签；system=跟随系统 ——
    const val K_UI_LANG = "ui_lang"
    const val LANG_SYSTEM = "system"
    // —— 播放页背景色（ARGB） ——
    const val K_PLAY_BG = "play_bg_color"
    /** 沉浸全屏开关，默认关。 */
    const val K_FULLSCREEN = "fullscreen_immersive"
    /** 媒体库缩放档 0..9，默认 1。 */
    const val K_LIB_ZOOM = "lib_zoom"
    /**
     * load() keeps exclusive, direct, shared and audiotrack as stored. Any other stored string
     * falls back to auto.
     */
    const val OUT_PATH_EXCLUSIVE = "exclusive"
    const val OUT_PATH_DIRECT = "direct"
    const val OUT_PATH_BITPERFECT = "bitperfect"
    const val OUT_PATH_AUDIOTRACK = "audiotrack"

    // —— 缓冲（毫秒），默认 0 ——
    const val K_BUFFER_MS = "buffer_ms"
    /**
     * Neither the getter nor the setter clamps this value, so whatever is written is returned
     * unchanged.
     */
    fun bufferMs(ctx: Context): Int = prefs(ctx).getInt(K_BUFFER_MS, 0)
    fun setBufferMs(ctx: Context, ms: Int) = prefs(ctx).edit().putInt(K_BUFFER_MS, ms).apply()

    // —— 防爆音（默认 false）——
    private const val K_PEAK_GUARD = "peak_guard"
    /**
     * load() also reads this key directly into Snapshot.peakGuard with the same false default.
     */
    fun peakGuard(ctx: Context): Boolean = prefs(ctx).getBoolean(K_PEAK_GUARD, false)
    fun setPeakGuard(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_PEAK_GUARD, on).apply()

    /** 播放页背景色，默认 0。 */
    fun playBgColor(ctx: Context): Int = prefs(ctx).getInt(K_PLAY_BG, 0)
    fun setPlayBgColor(ctx: Context, c: Int) = prefs(ctx).edit().putInt(K_PLAY_BG, c).apply()
    fun immersiveFullscreen(ctx: Context): Boolean = prefs(ctx).getBoolean(K_FULLSCREEN, false)
    fun setImmersiveFullscreen(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_FULLSCREEN, on).apply()

    /** 媒体库缩放档 0..9（默认 1）。非法值钳到 0..9。 */
    fun libZoom(ctx: Context): Int = prefs(ctx).getInt(K_LIB_ZOOM, 1).coerceIn(0, 9)
    fun setLibZoom(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_LIB_ZOOM, v.coerceIn(0, 9)).apply()

    /** 上次音量 0..100；-1 = 从未记录。 */
    private const val K_VOLUME = "volume_pct"
    /**
     * contains() is what separates "never saved" (-1) from a saved value. Because the key exists
     * whenever getInt runs, its default of 100 is never used, and a stored 130 comes back as 100.
     */
    fun volumePct(ctx: Context): Int =
        if (prefs(ctx).contains(K_VOLUME)) prefs(ctx).getInt(K_VOLUME, 100).coerceIn(0, 100) else -1
    fun saveVolumePct(ctx: Context, pct: Int) = prefs(ctx).edit().putInt(K_VOLUME, pct.coerceIn(0, 100)).apply()

    // —— 左右声道平衡 0..100，50 居中 ——
    private const val K_FX_BALANCE = "fx_balance"
    /**
     * Clamped to 0..100 with 50 as center, so a stored -5 reads back as 0.
     */
    fun fxBalance(ctx: Context): Int = prefs(ctx).getInt(K_FX_BALANCE, 50).coerceIn(0, 100)
    fun setFxBalance(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_BALANCE, v.coerceIn(0, 100)).apply()

    /** 立体声宽度 0..200，默认 100。 */
    private const val K_FX_WIDTH = "fx_width"
    fun fxWidth(ctx: Context): Int = prefs(ctx).getInt(K_FX_WIDTH, 100).coerceIn(0, 200)
    fun setFxWidth(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_WIDTH, v.coerceIn(0, 200)).apply()

    // —— 降噪档位 0..3（0=关，默认 0）；keep_harmonics 开关 ——
    private const val K_FX_DENOISE = "fx_denoise_tier"
    private const val K_FX_HARMONICS = "fx_keep_harmonics"
    /**
     * Tier 0 means denoise is off. fxKeepHarmonics checks this value first.
     */
    fun fxDenoiseTier(ctx: Context): Int = prefs(ctx).getInt(K_FX_DENOISE, 0).coerceIn(0, 3)
    fun setFxDenoiseTier(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_DENOISE, v.coerceIn(0, 3)).apply()
    /** keep_harmonics 默认开；降噪关闭（档位 0）时恒为 false。 */
    fun fxKeepHarmonics(ctx: Context): Boolean = if (fxDenoiseTier(ctx) > 0) prefs(ctx).getBoolean(K_FX_HARMONICS, true) else false
    fun setFxKeepHarmonics(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_FX_HARMONICS, on).apply()

    // —— 均衡器：开关 + 前级增益（dB，±24）——
    private const val K_EQ_ON = "eq_on"
    private const val K_EQ_PREAMP = "eq_preamp"
    fun eqOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_EQ_ON, false)
    fun setEqOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_EQ_ON, on).apply()
    /**
     * Preamp gain is clamped to ±24 dB on both read and write, e.g. a request for 30f stores 24f.
     */
    fun eqPreamp(ctx: Context): Float = prefs(ctx).getFloat(K_EQ_PREAMP, 0f).coerceIn(-24f, 24f)
    fun setEqPreamp(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_EQ_PREAMP, v.coerceIn(-24f, 24f)).apply()
    // 均衡段数 0..32（默认 10）。
    private const val K_EQ_COUNT = "eq_count"
    private const val K_EQ_BANDS = "eq_bands"
    /**
     * The band count is clamped to 0..32 on its own; it is not checked here against the contents
     * of eqBands.
     */
    fun eqCount(ctx: Context): Int = prefs(ctx).getInt(K_EQ_COUNT, 10).coerceIn(0, 32)
    fun setEqCount(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_EQ_COUNT, v.coerceIn(0, 32)).apply()
    // 均衡段描述串，默认空串。
    fun eqBands(ctx: Context): String = prefs(ctx).getString(K_EQ_BANDS, "") ?: ""
    fun setEqBands(ctx: Context, spec: String) = prefs(ctx).edit().putString(K_EQ_BANDS, spec).apply()

    // —— 效果开关：混响 / 音调（均默认关）——
    private const val K_FX_REVERB = "fx_reverb_on"
    private const val K_FX_TONE_ON = "fx_tone_on"
    fun fxReverbOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_FX_REVERB, false)
    fun setFxReverbOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_FX_REVERB, on).apply()
    fun fxToneOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_FX_TONE_ON, false)
    fun setFxToneOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_FX_TONE_ON, on).apply()

    // —— 音调参数：低音/高音各增益（dB）、频率（Hz）、Q；默认 0dB/90Hz/0.8 与 0dB/5000Hz/0.1 ——
    private const val K_FX_TB_GAIN = "fx_tone_bass_gain_dB"
    private const val K_FX_TB_FREQ = "fx_tone_bass_freq_hz"
    private const val K_FX_TB_Q = "fx_tone_bass_q"
    private const val K_FX_TT_GAIN = "fx_tone_treb_gain_dB"
    private const val K_FX_TT_FREQ = "fx_tone_treb_freq_hz"
    private const val K_FX_TT_Q = "fx_tone_treb_q"
    /**
     * Bass and treble gains are clamped to ±12 dB, bass frequency to 20..500 Hz, treble frequency
     * to 1000..20000 Hz and both Q values to 0.1..10. For example, setFxToneTrebFreq(500f) stores
     * 1000f.
     */
    fun fxToneBassGain(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TB_GAIN, 0f).coerceIn(-12f, 12f)
    fun setFxToneBassGain(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TB_GAIN, v.coerceIn(-12f, 12f)).apply()
    fun fxToneBassFreq(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TB_FREQ, 90f).coerceIn(20f, 500f)
    fun setFxToneBassFreq(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TB_FREQ, v.coerceIn(20f, 500f)).apply()
    fun fxToneBassQ(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TB_Q, 0.8f).coerceIn(0.1f, 10f)
    fun setFxToneBassQ(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TB_Q, v.coerceIn(0.1f, 10f)).apply()
    fun fxToneTrebGain(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TT_GAIN, 0f).coerceIn(-12f, 12f)
    fun setFxToneTrebGain(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TT_GAIN, v.coerceIn(-12f, 12f)).apply()
    fun fxToneTrebFreq(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TT_FREQ, 5000f).coerceIn(1000f, 20000f)
    fun setFxToneTrebFreq(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TT_FREQ, v.coerceIn(1000f, 20000f)).apply()
    fun fxToneTrebQ(ctx: Context): Float = prefs(ctx).getFloat(K_FX_TT_Q, 0.1f).coerceIn(0.1f, 10f)
    fun setFxToneTrebQ(ctx: Context, v: Float) = prefs(ctx).edit().putFloat(K_FX_TT_Q, v.coerceIn(0.1f, 10f)).apply()

    // —— 混响 7 参（各独立键）。默认 wet=100 / filter=50 / fade=0 / premix=50 / pre=0 / size=50 / mix=25 ——
    private const val K_FX_RV_WET = "fx_rv_wet"
    private const val K_FX_RV_FILTER = "fx_rv_filter"
    private const val K_FX_RV_FADE = "fx_rv_fade_ms"
    private const val K_FX_RV_PREMIX = "fx_rv_premix"
    private const val K_FX_RV_PRE = "fx_rv_pre_ms"
    private const val K_FX_RV_SIZE = "fx_rv_size"
    private const val K_FX_RV_MIX = "fx_rv_mix"
    /**
     * Wet allows up to 200. Fade is clamped to 0..2000 ms and pre-delay to 0..120 ms. Filter,
     * premix, size and mix are clamped to 0..100.
     */
    fun fxRvWet(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_WET, 100).coerceIn(0, 200)
    fun setFxRvWet(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_WET, v.coerceIn(0, 200)).apply()
    fun fxRvFilter(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_FILTER, 50).coerceIn(0, 100)
    fun setFxRvFilter(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_FILTER, v.coerceIn(0, 100)).apply()
    fun fxRvFade(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_FADE, 0).coerceIn(0, 2000)
    fun setFxRvFade(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_FADE, v.coerceIn(0, 2000)).apply()
    fun fxRvPreMix(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_PREMIX, 50).coerceIn(0, 100)
    fun setFxRvPreMix(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_PREMIX, v.coerceIn(0, 100)).apply()
    fun fxRvPre(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_PRE, 0).coerceIn(0, 120)
    fun setFxRvPre(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_PRE, v.coerceIn(0, 120)).apply()
    fun fxRvSize(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_SIZE, 50).coerceIn(0, 100)
    fun setFxRvSize(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_SIZE, v.coerceIn(0, 100)).apply()
    fun fxRvMix(ctx: Context): Int = prefs(ctx).getInt(K_FX_RV_MIX, 25).coerceIn(0, 100)
    fun setFxRvMix(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_FX_RV_MIX, v.coerceIn(0, 100)).apply()

    // —— 自动检查更新开关（默认开）——
    private const val K_AUTO_UPDATE = "auto_update_check"
    /**
     * Unlike most switches here, this one defaults to true when it has never been written.
     */
    fun autoUpdateCheck(ctx: Context): Boolean = prefs(ctx).getBoolean(K_AUTO_UPDATE, true)
    fun setAutoUpdateCheck(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_AUTO_UPDATE, on).apply()

    // —— 允许改采样率（默认关）——
    const val K_ALLOW_RESAMPLE = "allow_resample"
    /**
     * The key is public, unlike most keys in AppSettings, so code outside AppSettings can refer to
     * it by this name.
     */
    fun allowResample(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ALLOW_RESAMPLE, false)
    fun setAllowResample(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_ALLOW_RESAMPLE, on).apply()

    // —— 播放页等级条（默认开）——
    private const val K_LEVEL_BAR = "level_bar"
    /**
     * Defaults to on. Its setter is setLevelBar, further down after the OLED pair.
     */
    fun levelBar(ctx: Context): Boolean = prefs(ctx).getBoolean(K_LEVEL_BAR, true)
    // 纯黑（OLED）背景开关，默认关。
    private const val K_OLED_BLACK = "oled_black"
    fun oledBlack(ctx: Context): Boolean = prefs(ctx).getBoolean(K_OLED_BLACK, false)
    fun setOledBlack(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_OLED_BLACK, on).apply()
    fun setLevelBar(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_LEVEL_BAR, on).apply()

    // —— 自定义解码库开关（默认关）+ 路径（null 存为空串）——
    private const val K_DECODER_LIB_ON = "decoder_lib_on"
    private const val K_DECODER_LIB = "decoder_lib"
    fun decoderLibOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_DECODER_LIB_ON, false)
    fun setDecoderLibOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_DECODER_LIB_ON, on).apply()
    /**
     * A null path is saved as "", so callers see "" both for a cleared path and for one never set.
     */
    fun decoderLib(ctx: Context): String = prefs(ctx).getString(K_DECODER_LIB, "") ?: ""
    fun setDecoderLib(ctx: Context, path: String?) = prefs(ctx).edit().putString(K_DECODER_LIB, path ?: "").apply()

    // —— 睡眠定时（分钟，0=关；写入时钳到 0..240）——
    private const val K_SLEEP_MIN = "sleep_min"
    /**
     * Only the setter clamps, e.g. setSleepMin(ctx, 300) stores 240. The getter returns the stored
     * value as it is.
     */
    fun sleepMin(ctx: Context): Int = prefs(ctx).getInt(K_SLEEP_MIN, 0)
    fun setSleepMin(ctx: Context, min: Int) = prefs(ctx).edit().putInt(K_SLEEP_MIN, min.coerceIn(0, 240)).apply()

    // —— 频谱显示开关（默认关）——
    private const val K_SPECTRUM = "spectrum_on"
    fun spectrum(ctx: Context): Boolean = prefs(ctx).getBoolean(K_SPECTRUM, false)
    fun setSpectrum(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_SPECTRUM, on).apply()

    // 界面语言读写，默认跟随系统。
    fun uiLang(ctx: Context): String = prefs(ctx).getString(K_UI_LANG, LANG_SYSTEM) ?: LANG_SYSTEM
    fun setUiLang(ctx: Context, tag: String) = prefs(ctx).edit().putString(K_UI_LANG, tag).apply()

    /** 由 DiscToc 按名称判定盘的 kind。 */
    fun discKindOf(name: String): String? = DiscToc.kindOf(name)

    /**
     * Opened in MODE_PRIVATE under PREF. Every accessor calls this instead of keeping a cached
     * field.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Builds a Snapshot in one pass. The library is read through library(ctx), and the resume
     * point is read only when a last URI was saved.
     */
    fun load(ctx: Context): Snapshot {
        val p = prefs(ctx)
        // The raw strings are kept here so the when blocks below can turn any unknown value into
        // auto.
        val mode = p.getString(K_OUTPUT_MODE, OUT_AUTO) ?: OUT_AUTO
        val path = p.getString(K_OUTPUT_PATH, OUT_PATH_AUTO) ?: OUT_PATH_AUTO
        // When last_uri exists, the other four fields fall back to "", 0 or false if missing. When
        // it doesn't, resume is null.
        val res = if (p.contains(K_LAST_URI)) {
            Resume(
                uri = p.getString(K_LAST_URI, "") ?: "",
                name = p.getString(K_LAST_NAME, "") ?: "",
                sec = p.getInt(K_LAST_SEC, 0),
                pct = p.getInt(K_LAST_PCT, 0),
                dsd = p.getBoolean(K_LAST_DSD, false),
            )
        } else null
        return Snapshot(
            order = p.getInt(K_ORDER, 0),
            extraArgs = p.getString(K_EXTRA_ARGS, "") ?: "",
            outputMode = when (mode) { OUT_DOP, OUT_PCM -> mode; else -> OUT_AUTO },
            outputPath = when (path) {
                OUT_PATH_EXCLUSIVE, OUT_PATH_DIRECT, OUT_PATH_SHARED, OUT_PATH_AUDIOTRACK -> path
                // On API 33 a stored "bitperfect" loads as auto. The saved string stays in place
                // and is honored again on API 34 or later.
                OUT_PATH_BITPERFECT -> if (Build.VERSION.SDK_INT >= 34) path else OUT_PATH_AUTO
                else -> OUT_PATH_AUTO
            },
            pcmBits = p.getInt(K_PCM_BITS, DEFAULT_PCM_BITS),
            pcmFloat = p.getBoolean(K_PCM_FLOAT, DEFAULT_PCM_FLOAT),
            pcmRate = p.getInt(K_PCM_RATE, DEFAULT_PCM_RATE),
            peakGuard = p.getBoolean(K_PEAK_GUARD, false),
            library = library(ctx),
            resume = res
        )
    }

    /** 读取资料库：缺 uri 的条目计入 dropped；JSON 整体解析失败时 readable=false。无保存时为空库。 */
    fun library(ctx: Context): Library {
        // A library never saved yields an empty, readable library with 0 dropped.
        val raw = prefs(ctx).getString(K_LIBRARY, null) ?: return Library(emptyList(), 0, true)
        val list = ArrayList<Track>()
        var dropped = 0
        try {
            val arr = JSONArray(raw)
            dropped = 0
            for (i in 0 until arr.length()) {
                // optJSONObject returns null for elements that are not objects, and those elements
                // are counted as dropped below.
                val o = arr.optJSONObject(i)
                val uri = o?.optString("uri", "") ?: ""
                if (o != null && uri.isNotEmpty()) {
                    list.add(
                        Track(
                            uri = uri,
                            name = o.optString("name", uri),
                            dsd = o.optBoolean("dsd", false),
                            disc = parseDisc(o.optJSONObject("disc")),
                            artist = o.optString("artist", ""),
                            album = o.optString("album", ""),
                            genre = o.optString("genre", ""),
                            year = o.optInt("year", 0),
                            addedAt = o.optLong("addedAt", 0L),
                        )
                    )
                } else {
                    // Counts both non-object elements and objects with an empty or missing uri.
                    dropped++
                }
            }
        } catch (e: Exception) {
            // If the array itself cannot be parsed, nothing is returned and readable is false.
            // dropped keeps whatever had been counted before the exception, which is 0 when the
            // JSONArray constructor fails.
            return Library(emptyList(), dropped, false)
        }
        // A partly bad array is still readable; the bad items only appear in dropped.
        return Library(list, dropped, true)
    }

    // 仅接受 kind 为 iso/cue 且至少有一条轨号 > 0 的目录，其余（含解析异常）返 null。
    private fun parseDisc(o: JSONObject?): Disc? {
        // Any kind other than iso or cue, a missing tracks array, or no track numbered above 0
        // gives null. The Track then simply has no disc.
        if (o == null) return null
        return try {
            val kind = o.optString("kind", "")
            if (kind != "iso" && kind != "cue") return null
            val arr = o.optJSONArray("tracks") ?: return null
            val tracks = ArrayList<DiscTrack>()
            for (i in 0 until arr.length()) {
                // Non-object entries and track numbers 0 or below are skipped one at a time rather
                // than rejecting the whole disc.
                val t = arr.optJSONObject(i) ?: continue
                val n = t.optInt("n", 0)
                if (n > 0) {
                    // The short keys n, t, a, s and e match those written by saveLibrary, and a
                    // missing start or end reads as 0.0.
                    tracks.add(DiscTrack(n, t.optString("t", ""), t.optString("a", ""), t.optDouble("s", 0.0), t.optDouble("e", 0.0)))
                }
            }
            if (tracks.isEmpty()) return null
            // A missing files count defaults to 1 and a missing timestamp to 0.
            Disc(
                kind = kind,
                title = o.optString("title", ""),
                artist = o.optString("artist", ""),
                tracks = tracks,
                sourceFiles = o.optInt("files", 1),
                atMs = o.optLong("at", 0L),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** 重复档 0..2；无独立键时从 play_order 推算（3 视为随机，记 0）。 */
    fun repeatIdx(ctx: Context): Int {
        val p = prefs(ctx)
        if (p.contains(K_REPEAT)) return p.getInt(K_REPEAT, 0).coerceIn(0, 2)
        val order = p.getInt(K_ORDER, 0).coerceIn(0, 3)
        return if (order != 3) order else 0
    }
    fun setRepeatIdx(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_REPEAT, v.coerceIn(0, 2)).apply()

    /** 随机开关；无独立键时以 play_order == 3 判定。 */
    fun shuffleOn(ctx: Context): Boolean {
        val p = prefs(ctx)
        // The fallback compares the raw legacy order with exactly 3 and applies no clamping.
        if (p.contains(K_SHUFFLE)) return p.getBoolean(K_SHUFFLE, false)
        return p.getInt(K_ORDER, 0) == 3
    }
    fun setShuffleOn(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_SHUFFLE, on).apply()

    /**
     * Writes only the legacy key. repeatIdx and shuffleOn read it only while their own keys are
     * still missing.
     */
    fun setOrder(ctx: Context, orderIdx: Int) = prefs(ctx).edit().putInt(K_ORDER, orderIdx).apply()
    fun setExtraArgs(ctx: Context, text: String) = prefs(ctx).edit().putString(K_EXTRA_ARGS, text).apply()
    fun setOutputMode(ctx: Context, mode: String) = prefs(ctx).edit().putString(K_OUTPUT_MODE, mode).apply()
    fun setPcmBits(ctx: Context, bits: Int) = prefs(ctx).edit().putInt(K_PCM_BITS, bits).apply()
    fun setPcmFloat(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_PCM_FLOAT, on).apply()

    /**
     * Splitting "" gives one empty piece, which the length filter removes.
     */
    fun noRateDevices(ctx: Context): Set<String> =
        (prefs(ctx).getString(K_NORATE_DEVICES, "") ?: "").split(',').filter { it.length == 9 }.toSet()

    /**
     * Ids that are not 9 characters long and ids already present cause no write. Otherwise the new
     * id is appended after the existing ones and the whole string is rewritten.
     */
    fun markNoRateDevice(ctx: Context, id: String) {
        if (id.length != 9) return
        val set = noRateDevices(ctx)
        if (id in set) return
        prefs(ctx).edit().putString(K_NORATE_DEVICES, (set + id).joinToString(",")).apply()
    }

    fun setPcmRate(ctx: Context, rate: Int) = prefs(ctx).edit().putInt(K_PCM_RATE, rate).apply()
    fun setOutputPath(ctx: Context, path: String) = prefs(ctx).edit().putString(K_OUTPUT_PATH, path).apply()

    /**
     * The version and the rows go into one editor and one apply(), so a save always carries the
     * current version.
     */
    fun saveChainRows(ctx: Context, rowsJson: String) = prefs(ctx).edit()
        .putInt(K_CHAIN_ROWS_VER, CHAIN_ROWS_VER).putString(K_CHAIN_ROWS, rowsJson).apply()

    /**
     * The default of -1 means "never saved", which also returns null.
     */
    fun chainRows(ctx: Context): String? {
        if (prefs(ctx).getInt(K_CHAIN_ROWS_VER, -1) != CHAIN_ROWS_VER) return null
        return prefs(ctx).getString(K_CHAIN_ROWS, null)
    }

    /** 写入资料库；空元数据字段不写入。 */
    fun saveLibrary(ctx: Context, tracks: List<Track>) {
        val arr = JSONArray()
        for (t in tracks) {
            // uri, name and dsd are always written; library() needs a non-empty uri to keep the
            // entry.
            val o = JSONObject().put("uri", t.uri).put("name", t.name).put("dsd", t.dsd)
            if (t.artist.isNotEmpty()) o.put("artist", t.artist)
            if (t.album.isNotEmpty()) o.put("album", t.album)
            if (t.genre.isNotEmpty()) o.put("genre", t.genre)
            // Zero or negative year and addedAt are left out and read back as 0, so negative
            // values are not preserved.
            if (t.year > 0) o.put("year", t.year)
            if (t.addedAt > 0L) o.put("addedAt", t.addedAt)
            val d = t.disc
            if (d != null) {
                val ta = JSONArray()
                for (dt in d.tracks) {
                    ta.put(
                        JSONObject().put("n", dt.number).put("t", dt.title)
                            .put("a", dt.artist).put("s", dt.startSec).put("e", dt.endSec)
                    )
                }
                // Unlike track metadata, every disc field is written even when empty, and
                // parseDisc reads each one with a default.
                o.put(
                    "disc",
                    JSONObject().put("kind", d.kind).put("title", d.title)
                        .put("artist", d.artist).put("files", d.sourceFiles)
                        .put("at", d.atMs).put("tracks", ta)
                )
            }
            arr.put(o)
        }
        prefs(ctx).edit().putString(K_LIBRARY, arr.toString()).apply()
    }

    /**
     * Reads the stored JSON string array, falling back to "[]" when unset. Malformed JSON gives an
     * empty list, and empty or non-string-like entries are removed.
     */
    fun libraryFolders(ctx: Context): List<String> = try {
        val arr = JSONArray(prefs(ctx).getString(K_LIB_FOLDERS, "[]") ?: "[]")
        (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * The folder list is serialized as a JSON string array, which libraryFolders reads back.
     */
    fun saveLibraryFolders(ctx: Context, folders: List<String>) =
        prefs(ctx).edit().putString(K_LIB_FOLDERS, JSONArray(folders).toString()).apply()

    /** 资料库曲目；disc 为可选分轨目录，元数据字段缺省为空/0。 */
    data class Track(
        val uri: String, val name: String, val dsd: Boolean, val disc: Disc? = null,
        val artist: String = "", val album: String = "", val genre: String = "",
        val year: Int = 0, val addedAt: Long = 0L,
    )
    /**
     * trackAt returns the first track in list order whose range contains the time. With tracks
     * [0,200) and [200, end≤0), 250.0 falls in the second. indexOf returns the list position, not
     * the track number.
     */
    data class Disc(
        /** "iso" 或 "cue"。 */
        val kind: String,
        val title: String, val artist: String,
        val tracks: List<DiscTrack>,
        /** 源文件数。 */
        val sourceFiles: Int,
        /** 时间戳（毫秒）。 */
        val atMs: Long,
    ) {
        /** 绝对秒 → 所在轨；endSec <= 0 视为到结尾；无匹配返 null。 */
        fun trackAt(absSec: Double): DiscTrack? = tracks.firstOrNull { absSec >= it.startSec && (it.endSec <= 0 || absSec < it.endSec) }
        /** 轨号 → 在 tracks 表内索引。无则 -1。 */
        fun indexOf(trackNo: Int): Int = tracks.indexOfFirst { it.number == trackNo }
    }
    /**
     * startSec and endSec are absolute seconds within the disc source. An endSec of 0 or below
     * means the track runs to the end.
     */
    data class DiscTrack(val number: Int, val title: String, val artist: String, val startSec: Double, val endSec: Double)
    /** 读库结果：条目 + 跳过数 dropped；readable=false 表示整体解析失败。 */
    data class Library(val tracks: List<Track>, val dropped: Int, val readable: Boolean)

    /** 上次播放的记忆（位置恢复用）。 */
    data class Resume(val uri: String, val name: String, val sec: Int, val pct: Int, val dsd: Boolean)

    /**
     * Built only by load(); outputMode and outputPath hold values that have already been
     * normalized.
     */
    data class Snapshot(
        val order: Int,
        val extraArgs: String,
        val outputMode: String,
        val outputPath: String,
        val pcmBits: Int,
        val pcmFloat: Boolean,
        val pcmRate: Int,
        val peakGuard: Boolean,
        val library: Library,
        val resume: Resume?,
    )

    // —— 上次播放记忆：保存 / 清除 ——
    fun saveLastPlayed(ctx: Context, r: Resume) = prefs(ctx).edit()
        .putString(K_LAST_URI, r.uri).putString(K_LAST_NAME, r.name)
        .putInt(K_LAST_SEC, r.sec).putInt(K_LAST_PCT, r.pct).putBoolean(K_LAST_DSD, r.dsd).apply()
    /**
     * Removing all five keys makes load() return a null resume afterwards.
     */
    fun clearLastPlayed(ctx: Context) = prefs(ctx).edit()
        .remove(K_LAST_URI).remove(K_LAST_NAME).remove(K_LAST_SEC).remove(K_LAST_PCT).remove(K_LAST_DSD).apply()

    /** 排除已知非音频扩展名；无扩展名放行。 */
    fun isAudioLike(name: String): Boolean {
        /**
         * With no dot, substringAfterLast returns "" and the name is allowed. "Song.MP4" is
         * lowercased to "mp4" and rejected, and "a.tar.gz" is checked as "gz".
         */
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return true
        return ext !in setOf(
            "apk", "xapk", "apks",                                                             // 安装包
            "zip", "rar", "7z", "tar", "gz", "bz2", "xz", "deb", "rpm",                        // 压缩/安装
            "exe", "dll", "so", "jar", "class", "dex",                                         // 可执行
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic",                                // 图片
            "mp4", "mkv", "avi", "mov", "wmv", "webm",                                         // 视频
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",                                // 文档
            "txt", "csv", "dat", "db", "sqlite", "log", "xml", "json",                        // 数据/文本
        )
    }

    /** 库页支持的音频扩展名。 */
    val SUPPORTED_AUDIO_EXTS = setOf(
        "dsf", "dff", "wsd", "iso", "cue",
        "wav", "wave", "flac", "tta",
        "wv", "kgm", "kgma", "vpr",
    )

    /**
     * Stricter than isAudioLike: a name with no extension returns false here.
     */
    fun isSupportedAudio(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext.isNotEmpty() && ext in SUPPORTED_AUDIO_EXTS
    }

    // —— 媒体库自动扫描开关（默认关）——
    private const val K_LIB_AUTOSCAN = "lib_autoscan"
    /**
     * Defaults to off. The setter is named saveLibAutoScan rather than set.
     */
    fun libAutoScan(ctx: Context): Boolean = prefs(ctx).getBoolean(K_LIB_AUTOSCAN, false)
    fun saveLibAutoScan(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_LIB_AUTOSCAN, on).apply()
    /** DSD 系源（dsf/dff/wsd/iso），按扩展名判定。 */
    fun isDsdSource(name: String): Boolean {
        // iso counts as a DSD source while cue does not, even though both appear in
        // SUPPORTED_AUDIO_EXTS.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext == "dsf" || ext == "dff" || ext == "wsd" || ext == "iso"
    }
}
