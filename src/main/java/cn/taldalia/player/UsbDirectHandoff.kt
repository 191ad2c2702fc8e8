/*
 * Hands a USB audio device's file descriptor to the native engine when the output_path setting is
 * "direct". requestPermissionIfNeeded asks for permission once per process and queues engageAsync
 * for when the grant arrives. engageAsync runs engageIfNeeded on one daemon thread. engageIfNeeded
 * reuses the connection held by UsbSessionManager if native reports it usable, and otherwise opens
 * the first audio-class device. disengage and withdrawSoftWhenPlaying undo the handoff by passing
 * -1 to native.
 */
package cn.taldalia.player

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 直出档的 USB 权限申请与引擎 fd 交接。 */
object UsbDirectHandoff {
    private const val TAG = "DpdoUsb"
    const val ACTION_PERM = "cn.taldalia.player.USB_PERMISSION"
    private const val PREFS = "dpdo_app_settings"

    /**
     * Set when permission is requested and cleared only by noteDeviceChanged, so later calls do
     * not prompt again until then.
     */
    private var askedThisRun = false

    /** 读 output_path。 */
    fun outputPath(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("output_path", "") ?: ""

    /** 出档方式是否为"直出"。 */
    fun directEnabled(ctx: Context): Boolean = outputPath(ctx) == "direct"

    /** 是否持有 USB 连接。 */
    fun engaged(): Boolean = UsbSessionManager.hasConn()

    /** 权限状态：0=无设备 1=有设备无权限 2=有设备已授权。 */
    fun permissionState(ctx: Context): Int {
        // Returns 0 both when the USB service is unavailable and when no audio-class device is
        // attached.
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return 0
        val dac = findDac(um) ?: return 0
        return if (um.hasPermission(dac)) 2 else 1
    }

    /** 找到的 USB 音频设备 ID（VID:PID，无则 null）。 */
    fun currentDacId(ctx: Context): String? {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
        val dac = findDac(um) ?: return null
        // Example: vendorId 0x1234 and productId 0x5 format as "1234:0005", in lowercase hex
        // zero-padded to four digits.
        return "%04x:%04x".format(dac.vendorId, dac.productId)
    }

    // 第一个带音频类（interfaceClass == 1）接口的设备
    private fun findDac(um: UsbManager): UsbDevice? =
        um.deviceList.values.firstOrNull { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO } }

    /** 重置本进程的申请标记，允许再次申请权限。 */
    fun noteDeviceChanged() { askedThisRun = false }

    /**
     * 直出开着且设备没授权时申请权限（本次进程只申请一次）；
     * 授权到达后异步接管（[engageAsync]）。
     */
    fun requestPermissionIfNeeded(ctx: Context) {
        if (!directEnabled(ctx)) return
        if (askedThisRun) return
        val um = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val dac = findDac(um) ?: return
        if (um.hasPermission(dac)) return
        // The flag is set before the request, so a call made while the dialog is showing does not
        // prompt a second time.
        askedThisRun = true
        // 拿到权限后自动接管
        UsbDirectProbe.queueAfterPermission { _, _ ->
            engageAsync(ctx)
        }
        UsbDirectProbe.requestPermissionOnce(ctx, dac)
        Log.i(TAG, "已申请 USB 授权: ${dac.deviceName} ——手机上点「允许」后应用才能直接接管它")
    }

    /**
     * Volatile so that callers see the flag being cleared on the worker thread.
     */
    @Volatile private var engageInFlight = false
    private val engageExec: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "dpdo-usb-engage").apply { isDaemon = true }
        }

    /**
     * 同 [engageIfNeeded] 但在后台单线程执行；[onDone] 在**后台线程**回调。
     * 已有一次在跑时新调用直接丢弃。
     */
    fun engageAsync(ctx: Context, onDone: ((Boolean) -> Unit)? = null) {
        if (engageInFlight) {
            Log.i(TAG, "engageAsync: 已有一次接管在跑 ⇒ 不排队(避免堵住控制命令)")
            return
        }
        val app = ctx.applicationContext
        // When direct output is off, onDone gets false on the caller's thread, not the background
        // thread.
        if (!directEnabled(app)) { runCatching { onDone?.invoke(false) }; return }
        engageInFlight = true
        engageExec.execute {
            // Any Throwable is caught so the flag below is always reset; a flag left set would
            // drop every later engageAsync.
            val ok = try { engageIfNeeded(app) } catch (t: Throwable) { Log.i(TAG, "engageAsync: $t"); false }
            engageInFlight = false
            // Callback exceptions are swallowed so they cannot escape into the executor thread.
            runCatching { onDone?.invoke(ok) }
        }
    }

    /** 直出开着时把 fd 交给引擎：已有可用连接就重新交接，否则开新句柄再交接。true=已接管。 */
    fun engageIfNeeded(ctx: Context): Boolean {
        if (!directEnabled(ctx)) {
            Log.i(TAG, "直出开关: 关着 ⇒ 不交接 fd(不申请权限), DSD 走 PDM2PCM")
            return false
        }
        UsbSessionManager.current()?.let { conn ->
            val fd = UsbSessionManager.fdOf(conn)
            val kind = try { PlayerBridge.nativeUsbKernelDriverHolder(fd) } catch (_: Throwable) { "unknown:exception" }
            // Any status not starting with "unknown:" counts as usable, as does exactly
            // "unknown:reset". An exception maps to "unknown:exception", which is treated as
            // stale.
            if (!kind.startsWith("unknown:") || kind == "unknown:reset") {
                // 现有连接可用：每次都重新交接一遍
                PlayerBridge.nativeUsbDirectHandoff(fd, true)
                UsbSessionManager.markHanded(true, "handoff (per-start) fd=$fd")
                // 只在 native 此刻已 running 时才置 engineStarted
                val running = try { PlayerBridge.nativeIsRunning() } catch (_: Throwable) { false }
                if (running) UsbSessionManager.engineStarted()
                return true
            } else {
                UsbSessionManager.note("handoff conn is stale (native=${kind.trim()}) => reopen + re-handoff")
                // The stale connection is dropped, and execution continues below to open a fresh
                // one.
                UsbSessionManager.drop("stale-fd(engage)")
                // fall through 重新 openDevice + handoff
            }
        }
        val um = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val dac = findDac(um) ?: run { Log.i(TAG, "直出档: 没找到 USB 音频设备 ⇒ 如实回退(引擎走 AAudio)"); return false }
        if (!um.hasPermission(dac)) { Log.i(TAG, "直出档: 还没有该设备的 USB 权限(重插后需重新授权) ⇒ 如实回退"); return false }
        val conn: UsbDeviceConnection = um.openDevice(dac) ?: run { Log.i(TAG, "直出档: openDevice 返回 null ⇒ 如实回退"); return false }
        // The new connection is adopted before the handoff so that hasConn and current see it for
        // later disengage or reuse.
        UsbSessionManager.adopt(conn, "engage")
        val fd = conn.fileDescriptor
        PlayerBridge.nativeUsbDirectHandoff(fd, true)
        UsbSessionManager.markHanded(true, "handoff fd=$fd")
        // 只有 native 此刻已在 running 才置 engineStarted
        if (try { PlayerBridge.nativeIsRunning() } catch (_: Throwable) { false }) UsbSessionManager.engineStarted()
        Log.i(TAG, "直出档: 已把 fd=$fd 交给引擎(自建 USB 驱动)")
        return true
    }

    /** 撤掉 native fd + 释放连接。 */
    fun disengage() {
        if (!UsbSessionManager.hasConn()) return
        // Native is told to withdraw the fd before drop releases the connection that owns it.
        PlayerBridge.nativeUsbDirectHandoff(-1, false)
        UsbSessionManager.markHanded(false, "disengage")
        UsbSessionManager.drop("disengage")
        Log.i(TAG, "直出档: 已撤回 fd")
    }

    /**
     * 软撤回：引擎在跑时只把 native 侧 fd 撤回成 -1，保留连接；
     * 引擎没在跑则完整 [disengage]；没有连接时只撤 native 侧 fd。
     */
    fun withdrawSoftWhenPlaying() {
        // With no connection held, the native fd is still reset to -1 so native holds no
        // descriptor.
        if (!UsbSessionManager.hasConn()) { PlayerBridge.nativeUsbDirectHandoff(-1, false); return }
        val playing = try { PlayerBridge.nativeIsRunning() } catch (_: Throwable) { false }
        if (!playing) { disengage(); return }  // 没在播就走完整 disengage
        // The engine is running, so only the native side is withdrawn, and the kept connection can
        // be reused by a later engageIfNeeded through current.
        PlayerBridge.nativeUsbDirectHandoff(-1, false)
        UsbSessionManager.markHanded(false, "soft withdraw (engine running, fd kept)")
    }

}
