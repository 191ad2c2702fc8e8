/*
 * Stores a debug-log on/off flag in private shared preferences, defaulting to off.
 */
package cn.taldalia.player

import android.content.Context

/**
 * 排错日志开关 — 默认关。
 */
object DebugLog {
    private const val PREFS = "dpdo_debug"
    private const val KEY = "save_logs"
    /**
     * A null context reads as off.
     */
    fun on(ctx: Context?): Boolean =
        ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(KEY, false) ?: false
    fun set(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
}
