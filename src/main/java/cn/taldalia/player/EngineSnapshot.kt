/*
 * Holds one immutable picture of the player engine's state, grouped into lifecycle, track, format,
 * output buffer, progress, pause, volume, play mode, session and disc sections.
 */
package cn.taldalia.player

/**
 * As a data class it gets value equality and copy, so two snapshots are equal only when every
 * field matches. Many values sit beside an AtMs timestamp field. decoderKind is the only parameter
 * with a default, so callers may leave it out. Fields such as trackPath, paused and discTrack are
 * nullable, while discTracks is always a non-null list.
 */
data class EngineSnapshot(
    // ─── 引擎生命周期
    val engineRunning: Boolean,
    val runningAtMs: Long,
    // ─── 当前文件/序号
    val trackPath: String?,
    val trackAtMs: Long,
    val trackIndex: Int,
    val ordinal: Int,
    val count: Int,
    // ─── 格式
    val formatLine: String?,
    val formatAtMs: Long,
    val outMode: String?,
    val sharedOnly: Boolean,
    val srcIsDsd: Boolean,
    val srcIsDts: Boolean,
    val srcCodec: String,
    val decoderKind: String = "",
    val bitPerfect: Boolean,
    val srcRate: Int,
    val srcBits: Int,
    val srcCh: Int,
    val srcKbps: Double,
    val outKbps: Double,
    val outRate: Int,
    val outBits: Int,
    val outCh: Int,
    val outFloat: Boolean,
    val bitLosslessRepack: Boolean,
    val bitRequantised: Boolean,
    // ─── 输出缓冲
    val outBufFrames: Int,
    val outBufMs: String?,
    val outBufText: String?,
    val outDevText: String?,
    // ─── 进度
    val durationSec: Double,
    val pct: Int,
    val pctAtMs: Long,
    val pctFine: Double,
    val pctFineAtMs: Long,
    val posSec: Double,
    // ─── 暂停
    val paused: Boolean?,
    val pausedAtMs: Long,
    // ─── 音量 / 引擎参数
    val volumePct: Int,
    val pdm2pcmGainDb: Double,
    val dnAlpha: Double,
    val dnMakeupDb: Double,
    val dnClamped: Boolean,
    val dnClean: Boolean,
    val volumeAtMs: Long,
    // ─── 播放模式
    val playMode: String?,
    // ─── 已完成计数
    val doneCount: Int,
    // ─── 会话启动参数
    val sessionArgs: String?,
    val sessionAtMs: Long,
    // ─── 光盘连播
    val discTracks: List<AppSettings.DiscTrack>,
    val discTotal: Int,
    val discName: String?,
    val discSegNo: Int,
    // ─── 光盘当前轨道
    val discTrack: AppSettings.DiscTrack?,
    val discTrackSec: Double,
    val discPosSec: Double,
    val discAbsSec: Double
)
