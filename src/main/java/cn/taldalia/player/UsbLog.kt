package cn.taldalia.player

import android.content.Context
import android.util.Log

/**
 * USB 日志门控：[t3] 只在 verbose 时输出；verbose 由系统属性
 * `debug.dpdo.usb.verbose=1` 或调试日志开关打开，经 [refresh] 刷新。
 */
object UsbLog {
    private const val TAG = "DpdoUsb"
    @Volatile private var verbose = false

    fun refresh(ctx: Context?) {
        val prop = readProp()
        val debugOn = runCatching { DebugLog.on(ctx) }.getOrDefault(false)
        // Either the system property or the debug log switch turns verbose on, and each refresh
        // recomputes it from both.
        verbose = prop || debugOn
    }

    /** 始终以 info 级输出。 */
    fun t1(msg: String) = Log.i(TAG, msg)

    /** 始终以 info 级输出。 */
    fun t2(msg: String) = Log.i(TAG, msg)

    /** 仅当 verbose 才打。 */
    fun t3(msg: String) { if (verbose) Log.i(TAG, msg) }

    /**
     * SystemProperties is hidden API and is reached by reflection. Any failure, including a
     * missing class or method, counts as false.
     */
    private fun readProp(): Boolean = runCatching {
        val sp = Class.forName("android.os.SystemProperties")
        val get = sp.getMethod("get", String::class.java, String::class.java)
        (get.invoke(null, "debug.dpdo.usb.verbose", "0") as? String) == "1"
    }.getOrDefault(false)
}
