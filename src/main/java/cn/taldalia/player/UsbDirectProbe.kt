/*
 * Finds the first attached USB device that has an audio-class interface and moves its kernel
 * driver between the native dpdo engine and the system. takeDevice and handBackToSystem first pass
 * through ensureIdleBeforeSwitch so the engine is stopped. requestOrRun then gets USB permission,
 * parking the follow-up in pendingAction until the broadcast arrives, and takeAsync or
 * handBackAsync do the work on daemon threads and report text through onText. The ownership intent
 * is kept in the "usb" shared preferences under driver_owner and mirrored to native through
 * nativeUsbSetKeepOwnership, while UsbSessionManager owns the open connection and its state.
 * holder caches the raw native reading in lastRawHolder, and healIfIdleNow combines it with
 * lastHealSig to hand the driver back once per distinct state.
 */
package cn.taldalia.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Environment
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** USB DAC 直出：设备探测、权限申请、kernel driver 交接(交给 dpdo / 交还系统)与空闲自愈。 */
object UsbDirectProbe {
    /**
     * Broadcast action shared by the PendingIntent given to requestPermission and by the
     * receiver's IntentFilter; the two must match or the permission answer never reaches the
     * receiver.
     */
    private const val ACTION = "cn.taldalia.player.USB_PERMISSION"
    private const val TAG = "DpdoUsb"
    // holder 日志"同态只记一次"闸门(60s 内同值不重复记)
    @Volatile private var lastHolderLogged: String = ""
    /**
     * Time in milliseconds when lastHolderLogged was written. For example, "system" seen again 30
     * s later goes only to UsbLog.t3, while the same value 61 s later is logged again.
     */
    @Volatile private var lastHolderLoggedAt: Long = 0L

    /**
     * Returns the first device in deviceList order that has any audio-class interface, so with
     * several audio devices attached every caller here acts on that same one; null means none is
     * attached.
     */
    private fun pickDac(um: UsbManager): UsbDevice? =
        um.deviceList.values.firstOrNull {
            (0 until it.interfaceCount).any { i -> it.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_AUDIO }
        }

    /** 这台 DAC 已有权限 => 直接跑 act；没有 => 弹系统 USB 授权框，用户点允许后由 receiver 再跑。 */
    internal fun requestOrRun(ctx: Context, um: UsbManager, dev: UsbDevice, act: (UsbManager, UsbDevice) -> Unit) {
        // With permission missing, the action replaces any earlier pendingAction, so only the
        // latest request runs once the user answers.
        if (um.hasPermission(dev)) act(um, dev) else { pendingAction = act; requestPermissionOnce(ctx, dev) }
    }

    /**
     * Single slot, read and cleared by the permission receiver. A queued action survives a
     * callback without a device but is consumed by a denial.
     */
    internal var pendingAction: ((UsbManager, UsbDevice) -> Unit)? = null

    /** 排一个动作，等下次 USB 授权回调时执行。 */
    fun queueAfterPermission(act: (UsbManager, UsbDevice) -> Unit) {
        // Overwrites whatever was queued; unlike requestOrRun, it does not itself ask for
        // permission.
        pendingAction = act
    }

    /** registerReceiver 只做一次。 */
    private var receiver: BroadcastReceiver? = null

    /**
     * 申请 USB 权限一次。返回 true=已发起申请；false=已有权限或拿不到 UsbManager，上层可直接跑后续动作。
     * receiver 只注册一次；用户点允许后要跑的后续动作存在 pendingAction 里。
     */
    fun requestPermissionOnce(ctx: Context, dev: UsbDevice): Boolean {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // A false return tells the caller that nothing was requested, so the caller must run its
        // follow-up itself.
        if (um.hasPermission(dev)) return false
        // The receiver captures the UsbManager from the first call and stays registered for the
        // app's lifetime; later calls only send new requests.
        if (receiver == null) {
            // 注册到 applicationContext，生命周期跟随应用
            receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // The device comes from the broadcast, so the queued action runs against the
                    // device the user approved, not necessarily dev.
                    val d = i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val ok = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    Log.i(TAG, "usb perm callback device=${d?.deviceName} granted=$ok")
                    // Returning before pendingAction is cleared keeps the action for a later
                    // callback that carries a device.
                    if (d == null) { Log.i(TAG, "empty perm callback -> keep the queued action waiting"); return }
                    // Read and clear in one step so an action runs at most once per callback.
                    val act = pendingAction; pendingAction = null
                    if (!ok) Log.i(TAG, "user denied the USB permission -> reporting as it is, not pretending")
                    else if (act == null) Log.i(TAG, "perm granted but nothing was queued")
                    else act(um, d)
                }
            }
            @Suppress("UnspecifiedRegisterReceiverFlag")
            ctx.applicationContext.registerReceiver(receiver, IntentFilter(ACTION))
        }
        // Request code 0, mutable so that the system can add the device and grant extras; the
        // intent is restricted to this package, so only this app's receiver gets it.
        val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ACTION).setPackage(ctx.packageName),
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        // The answer arrives later through the receiver above; this method returns before the user
        // taps anything.
        um.requestPermission(dev, pi)
        Log.i(TAG, "requested USB permission: ${dev.deviceName} -- tap Allow on the phone to continue")
        return true
    }

    /**
     * 记录驱动归属意向(同步 commit 落盘)，并立即告知 native：
     * owner=dpdo 时引擎收尾保留 kernel driver，否则交还系统。
     */
    fun recordOwner(ctx: Context, owner: String) {
        // commit() writes synchronously, so recordedOwner sees the value even if the process dies
        // right after. c is false when the write failed, which is only logged.
        val c = ctx.getSharedPreferences("usb", Context.MODE_PRIVATE).edit().putString("driver_owner", owner).commit()
        Log.i(TAG, "recordOwner=$owner (sync commit=$c)")
        // Only the exact string "dpdo" makes native keep the driver; any other owner value means
        // hand back at teardown.
        PlayerBridge.nativeUsbSetKeepOwnership(owner == "dpdo")
        Log.i(TAG, "OWNER=$owner (recorded; engine teardown will ${if (owner == "dpdo") "keep" else "hand back"} the kernel driver)")
    }

    /**
     * Defaults to "system" when nothing was recorded, so a fresh install leaves the kernel driver
     * with the system.
     */
    fun recordedOwner(ctx: Context): String =
        ctx.getSharedPreferences("usb", Context.MODE_PRIVATE).getString("driver_owner", "system") ?: "system"

    /** App 启动时把 prefs 里记的归属意向喂给 native。 */
    fun applyRecordedOwnership(ctx: Context) {
        val owner = recordedOwner(ctx)
        // Repeats recordOwner's native call without rewriting prefs, so the stored intent and the
        // native flag agree after a restart.
        PlayerBridge.nativeUsbSetKeepOwnership(owner == "dpdo")
        Log.i(TAG, "OWNER(restore on start)=$owner")
    }

    /**
     * Diagnostic entry point. It logs every USB device with vendor and product IDs in hex
     * (vendorId 4660 prints as 1234), then runs probe on the chosen audio device once permission
     * is available.
     */
    fun logCapabilities(ctx: Context) {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
        if (um == null) { Log.i(TAG, "UsbManager 拿不到"); return }
        val list = um.deviceList
        Log.i(TAG, "USB 设备数=${list.size} ${list.values.joinToString { "${it.deviceName}(${it.vendorId.toString(16)}:${it.productId.toString(16)})" }}")
        val dev = pickDac(um)
        if (dev == null) { Log.i(TAG, "没有 USB 设备(插好 DAC 再试)"); return }
        // 先保证有权限，再探测
        requestOrRun(ctx, um, dev) { u, d -> probeAsync(u, d) }
    }

    /** 交还系统驱动：先确保引擎已停，再在后台线程做 reattach；结果经 onText 回传。 */
    fun handBackToSystem(ctx: Context, allowReset: Boolean = true, preserveRecord: Boolean = false,
                         onText: (String) -> Unit) {
        // 引擎还在写设备时动接口会出错，所以先发 stop 并等引擎真正停下
        ensureIdleBeforeSwitch({ ready ->
            if (!ready) {
                // Failure is reported through the same onText as success, so the caller sees text
                // rather than an exception.
                onText(ctx.getString(R.string.usb_reattach_failed, "engine still playing"))
                return@ensureIdleBeforeSwitch
            }
            // Reached on the polling thread when the engine had to be stopped, or on the caller's
            // thread when it was already idle.
            handBackToSystemNow(ctx, allowReset, preserveRecord, onText)
        }, onProgress = { sec ->
            onText(ctx.getString(R.string.usb_switch_wait, sec))
        })
    }

    /**
     * 动接口前的静止闸：在播则先发 stop，之后每 100ms 轮询引擎是否已停，每满 5s 报一次进度；
     * 超过 110s 仍在播则放弃(onReady(false))，主线程从不等待。
     */
    private fun ensureIdleBeforeSwitch(onReady: (Boolean) -> Unit, onProgress: (Int)->Unit = {}) {
        // A failing snapshot counts as running, so an unknown engine state leads to a stop and a
        // wait rather than to touching the device.
        val running = try { MediaPlaybackService.snapshot().engineRunning } catch (_: Throwable) { true }
        if (!running) {
            // Lets the session manager update its state before onReady goes on to detach or
            // reattach.
            UsbSessionManager.engineStopped()
            return onReady(true)
        }
        Log.i(TAG, "switch requested while playing => stop playback first")
        // The stop result is only logged; readiness is decided by the engineRunning polls below,
        // not by this return value.
        val sr = try { PlayerBridge.nativeStop() } catch (_: Throwable) { false }
        Log.i(TAG, "stop sent before switching: $sr")
        Thread {
            val t0 = System.currentTimeMillis()
            val deadline = t0 + 110_000L
            var lastNotifiedAt = 0L
            while (System.currentTimeMillis() < deadline) {
                val stillRun = try { MediaPlaybackService.snapshot().engineRunning } catch (_: Throwable) { true }
                if (!stillRun) {
                    UsbSessionManager.engineStopped()
                    return@Thread onReady(true)
                }
                val sec = (System.currentTimeMillis() - t0)/1000L
                // Seconds are whole numbers and lastNotifiedAt starts at 0, so progress fires at
                // 5, 10, 15 s and so on, about 21 reports before the 110 s deadline.
                if (sec >= lastNotifiedAt + 5) {
                    Log.i(TAG, "waiting engine teardown: ${sec}s")
                    // Exceptions from the caller's progress callback are swallowed so that an
                    // error there cannot end the wait.
                    try { onProgress(sec.toInt()) } catch (_: Throwable) {}
                    lastNotifiedAt = sec
                }
                // An interrupt ends the wait early and falls through to onReady(false), the same
                // as a timeout.
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
            Log.i(TAG, "engine still running after 110s => refuse to touch the device")
            // onReady runs on this background thread in both outcomes, so callers receive it off
            // the main thread.
            onReady(false)
        }.apply { name = "dpdo-usb-idlewait"; isDaemon = true }.start()
    }

    /** @param preserveRecord true=成功后不改写归属记录、不切 output_path。 */
    internal fun handBackToSystemNow(ctx: Context, allowReset: Boolean, preserveRecord: Boolean,
                                     onText: (String) -> Unit) {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
        // Both failure branches report the same no-device text.
        if (um == null) { Log.i(TAG, "hand back: no UsbManager"); return onText(ctx.getString(R.string.usb_reattach_no_device)) }
        val dev = pickDac(um)
        if (dev == null) { Log.i(TAG, "hand back: no USB device attached (plug the DAC)"); return onText(ctx.getString(R.string.usb_reattach_no_device)) }
        // handBackAsync runs at once or later from the permission receiver; in the second case
        // onText fires only after the user allows.
        requestOrRun(ctx, um, dev) { u, d -> handBackAsync(ctx, u, d, allowReset, preserveRecord, onText) }
    }

    /**
     * conn 的 fd 是否仍可用：fd<=2 视作失效；holder 查询为 unknown:*(unknown:reset 除外)也视作失效。
     * @return 可用时返回 fd，否则 -1。
     */
    private fun liveUsbFd(conn: UsbDeviceConnection?): Int {
        // A missing connection or a throwing fileDescriptor both become -1.
        val fd = runCatching { conn?.fileDescriptor ?: -1 }.getOrDefault(-1)
        // Descriptors 0 to 2 are the standard streams and cannot be a connection's own descriptor,
        // so they count as dead, like -1.
        if (fd <= 2) return -1
        val h = holderOf(fd)
        // unknown:reset 是 reset 之后的态，不算失效
        if (h.startsWith("unknown:") && h != "unknown:reset") return -1
        // Holders such as "system", "dpdo" or "unknown:reset" keep the fd, while a failing native
        // query ("unknown:exception") makes it -1.
        return fd
    }

    /** 优先复用会话里的 conn；失效则丢弃后重新 openDevice 并交给会话管理。调方负责处理 null。 */
    private fun liveConn(um: UsbManager, dev: UsbDevice): UsbDeviceConnection? {
        val reused = takeConn()
        // Only a cached connection is checked. A stale one is dropped through the session manager,
        // so the second takeConn below returns null and a fresh open follows.
        if (reused != null && liveUsbFd(reused) < 0) {
            UsbLog.t1("cached conn is stale(fd=${UsbSessionManager.fdOf(reused)}) => reopen")
            UsbSessionManager.drop("stale-fd(liveConn)")
        }
        // Returns the still-valid cached connection, which stays owned by the session; the callers
        // here do not close it.
        takeConn()?.let { return it }
        // If openDevice fails or throws, the result is null and session state is left as it was.
        val c = runCatching { um.openDevice(dev) }.getOrNull() ?: return null
        // Adopting hands the new connection to UsbSessionManager, so later calls reuse it through
        // takeConn.
        UsbSessionManager.adopt(c, "liveConn")
        return c
    }

    /** 最后一次探测到的**原始** holder(未经综合判定): "system"|"dpdo"|"unknown:.."|"none"|"noperm"。 */
    @Volatile internal var lastRawHolder: String = ""

    /**
     * 查询当前持有 DAC kernel driver 的一方，回调 "dpdo" / "system" / "none"(无设备) / "noperm"(无权限)。
     * 探测在后台线程做。
     */
    fun holder(ctx: Context, onHolder: (String) -> Unit) {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
        val dev = um?.let { pickDac(it) }
        // These early results are set and delivered synchronously on the caller's thread; only the
        // native query below runs in the background.
        if (um == null || dev == null) { lastRawHolder = "none"; onHolder("none"); return }
        if (!um.hasPermission(dev)) { lastRawHolder = "noperm"; onHolder("noperm"); return }
        Thread {
            // The query opens its own short-lived connection and closes it after the native call;
            // a null open yields "unknown:open".
            val raw = try { run { val c = um.openDevice(dev) ?: return@run "unknown:open"
                PlayerBridge.nativeUsbKernelDriverHolder(c.fileDescriptor).also { c.close() } }
                } catch (_: Throwable) { "unknown:exception" }.trim()
            // 同值且 60s 内只记一次(调试模式下每次都记)
            val now = System.currentTimeMillis()
            // Logs when the value changed, when more than 60000 ms have passed since the last log,
            // or in debug mode; for example, "dpdo" after "system" is logged at once.
            if (raw != lastHolderLogged || now - lastHolderLoggedAt > 60000 || DebugLog.on(ctx)) {
                lastHolderLogged = raw; lastHolderLoggedAt = now
                Log.i(TAG, "holder query: $raw"); Log.i(TAG, "HOLDER=$raw")
            } else UsbLog.t3("holder query (same): $raw")
            // Here a failing snapshot counts as not playing, unlike in ensureIdleBeforeSwitch, so
            // the verdict below leans toward "system".
            val playing = try { MediaPlaybackService.snapshot().engineRunning } catch (_: Throwable) { false }
            // Written before onHolder runs, so healIfIdleNow can read the raw value next to the
            // combined verdict.
            lastRawHolder = raw
            // kernel driver 已在工作、引擎也没在播，而会话仍留着 conn => 那是残留句柄，丢掉
            if (raw == "system" && UsbSessionManager.hasConn() && !playing
                && UsbSessionManager.state != UsbSessionManager.State.OPEN) {
                Log.i(TAG, "stale take conn dropped (kernel driver is active => not ours)")
                UsbSessionManager.drop("stale(kernel active)")
            }
            // 独占判定：kernel driver 不在，且会话持有 conn 或(在播且记录的归属是 dpdo)
            val exclusive =
                ((raw != "system") && (UsbSessionManager.hasConn() || (playing && recordedOwner(ctx) == "dpdo")))
            // Worked cases: raw "dpdo" with a held conn gives "dpdo"; raw "unknown:open" with no
            // conn and nothing playing gives "system"; raw "system" gives "system" whatever else
            // holds.
            val result = if (exclusive) "dpdo" else "system"
            // directEnabled only feeds the trace line below and does not change the verdict.
            val direct = runCatching { UsbDirectHandoff.directEnabled(ctx) }.getOrDefault(false)
            UsbLog.t3("holder final=$result (exclusive=$exclusive, takeConn=${UsbSessionManager.hasConn()}, engineRunning=$playing, direct=$direct, recorded=${recordedOwner(ctx)}, native=$raw)")
            // Only "dpdo" or "system" come from this thread; "none" and "noperm" come only from
            // the early returns.
            onHolder(result)
        }.apply { name = "dpdo-usb-holder"; isDaemon = true }.start()
    }

    /** 空闲时按持有状态自愈(同一状态不重复处理)。 */
    fun selfHealIfIdle(ctx: Context) = healIfIdleNow(ctx, "selfHeal")

    /** 会话结束后在后台最多等约 95s 让引擎停下，停了就刷新会话状态，然后做一次自愈。 */
    fun recoverAfterSession(ctx: Context) {
        Thread {
            var done = false
            for (i in 0 until 950) { // 每 0.1s 轮询一次
                // A failing snapshot counts as stopped, so an error ends the wait at once.
                val live = runCatching { MediaPlaybackService.snapshot().engineRunning }.getOrDefault(false)
                if (!live) { done = true; break }
                // 950 polls of 100 ms give the roughly 95 s ceiling.
                Thread.sleep(100)
            }
            // After a timeout the heal still runs. If the engine is still playing when
            // healIfIdleNow samples it, every hand-back branch there requires not playing, so it
            // only logs.
            if (done) UsbSessionManager.engineStopped()
            healIfIdleNow(ctx, "recover")
        }.apply { name = "dpdo-usb-recover"; isDaemon = true }.start()
    }

    /** 自愈本体：查 holder 后按状态决定是否交还系统驱动。 */
    private fun healIfIdleNow(ctx: Context, why: String) {
        // Sampled once before the holder query and used by every branch. A failing snapshot counts
        // as playing, which blocks all hand-backs.
        val playing = runCatching { MediaPlaybackService.snapshot().engineRunning }.getOrDefault(true)
        holder(ctx) { h ->
            Log.i(TAG, "HOLDER=$h why=$why playing=$playing recorded=${recordedOwner(ctx)}")
            // 同一持有状态签名只处理一次
            val sig = "$h|raw=${lastRawHolder}|rec=${recordedOwner(ctx)}|held=${UsbSessionManager.hasConn()}|direct=${UsbDirectHandoff.directEnabled(ctx)}"
            // A signature looks like "system|raw=unknown:open|rec=system|held=false|direct=false".
            // lastHealSig changes only when a branch acts, so a state that needed no action is
            // evaluated again next time.
            if (sig == lastHealSig) { Log.i(TAG, "HOLDER heal skipped (same state as last time): $sig"); return@holder }
            // 记录归属为 dpdo，但没有持有 conn、没在播、直出也没开 => 交还系统，免得一直无声
            val staleHeld = recordedOwner(ctx) == "dpdo" && !UsbSessionManager.hasConn() && !playing && !UsbDirectHandoff.directEnabled(ctx)
            // 记录归属为 system，但原始 holder 显示 kernel driver 不在 => 修复性交还
            val rawHolder = lastRawHolder.trim()
            // Matches raw values such as "dpdo", "unknown:open" or "unknown:exception"; blank,
            // "system", "none", "noperm" and "unknown:reset" are excluded.
            val kernelMissingStale = rawHolder.let { it.isNotEmpty() && it != "system" && it != "none" && it != "noperm" && it != "unknown:reset" }
                && recordedOwner(ctx) == "system"
                && !UsbSessionManager.hasConn() && !playing && !UsbDirectHandoff.directEnabled(ctx)
            // The branches are tried in order and at most one hand-back starts. Each passes
            // preserveRecord = true, so healing never rewrites driver_owner or output_path.
            if (staleHeld && !playing) {
                // Set before the asynchronous hand-back starts, so a heal triggered meanwhile in
                // the same state is skipped.
                lastHealSig = sig
                Log.i(TAG, "HOLDER held-but-not-direct why=$why => hand back (avoid guaranteed silence)")
                handBackToSystem(ctx, allowReset = true, preserveRecord = true) { msg -> Log.i(TAG, "HOLDER held-not-direct giveback($why): ${msg.trim()}") }
            } else if (kernelMissingStale) {
                lastHealSig = sig
                Log.i(TAG, "HOLDER system-but-kernel-missing(raw=$rawHolder) why=$why => repair handback (reset allowed)")
                handBackToSystem(ctx, allowReset = true, preserveRecord = true) { msg -> Log.i(TAG, "HOLDER repair giveback($why): ${msg.trim()}") }
            } else if (h == "dpdo" && !playing && recordedOwner(ctx) != "dpdo") {
                // Third case: the combined verdict says dpdo holds the device while the recorded
                // intent is not dpdo, so the hold is handed back.
                lastHealSig = sig
                handBackToSystem(ctx, allowReset = true, preserveRecord = true) { msg -> Log.i(TAG, "HOLDER giveback($why): ${msg.trim()}") }
            }
        }
    }

    // 上次自愈处理过的持有态签名(同一状态不重复纠正)
    internal var lastHealSig: String? = null

    /** 系统音频输出里是否有 USB 设备(仅作参考提示)。 */
    private fun usbOutputPresent(ctx: Context): Boolean = try {
        // Used only for logging and to choose message text in handBackAsync; it never decides the
        // session verdict.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET } ?: false
    } catch (_: Throwable) { false }

	/**
	 * Reads the connection currently held by UsbSessionManager, which may be null.
	 */
	private fun takeConn(): UsbDeviceConnection? = UsbSessionManager.current()

    /** 交给 dpdo：先确保引擎已停，有权限后在后台摘 kernel driver；结果经 onText 回传。 */
    fun takeDevice(ctx: Context, onText: (String) -> Unit) {
        val um = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
        if (um == null) { Log.i(TAG, "take: no UsbManager"); return onText(ctx.getString(R.string.usb_io_failed, "no UsbManager")) }
        val dev = pickDac(um)
        if (dev == null) { Log.i(TAG, "take: no USB device attached (plug the DAC)"); return onText(ctx.getString(R.string.usb_take_nodev)) }
        // Unlike handBackToSystem, the device is looked up before the wait, so playback is stopped
        // only when a DAC is present.
        ensureIdleBeforeSwitch({ ready ->
            if (!ready) onText(ctx.getString(R.string.usb_reattach_failed, "engine still playing"))
            else requestOrRun(ctx, um, dev) { u, d -> takeAsync(ctx, u, d, onText) }
        }, onProgress = { sec ->
            onText(ctx.getString(R.string.usb_switch_wait, sec))
        })
    }

    /** 摘 driver 放后台线程做，别堵主线程；结果经 onText 回传。 */
    internal fun takeAsync(ctx: Context, um: UsbManager, dev: UsbDevice, onText: (String) -> Unit) {
        Thread {
            val t0 = System.currentTimeMillis()
            val text = try {
                // engageIfNeeded must succeed before any detach; on false the driver is left
                // untouched and only failure text is returned.
                if (!UsbDirectHandoff.engageIfNeeded(ctx)) {
                    // 拿不到直出：不碰 driver
                    ctx.getString(R.string.usb_io_failed, "engage failed")
                } else {
                    // Reuses the session's connection when its fd is alive, otherwise opens and
                    // adopts a new one.
                    val c = liveConn(um, dev)
                    if (c == null) {
                        ctx.getString(R.string.usb_io_failed, "openDevice null")
                    } else {
                        val fd = c.fileDescriptor
                        // res is the native take report, shown to the user as is; success is
                        // decided only by the holder recheck that follows.
                        val res = PlayerBridge.nativeUsbKernelDriverTake(fd).trim()
                        val after = holderOf(fd)              // detach 后复查真实持有方
                        // The owner is recorded and the session moves to TAKEN only when the
                        // recheck says "dpdo"; otherwise the session only gets a note and
                        // driver_owner keeps its previous value.
                        if (after == "dpdo") {
                            recordOwner(ctx, "dpdo")
                            UsbSessionManager.transition(UsbSessionManager.State.TAKEN,
                                "take confirmed (fd=${c.fileDescriptor})", "holder=$after")
                        } else {
                            UsbSessionManager.note("take incomplete (holder=$after fd=${c.fileDescriptor})")
                        }
                        Log.i(TAG, "switch to dpdo: ${res.replace("\n", " | ")} => holder=$after")
                        "${ctx.getString(R.string.usb_take_engaged)} $res holder=$after"   // 报接口真实状态
                    }
                }
            } catch (e: Throwable) {
                // Any exception from engage, opening or the native calls becomes failure text
                // instead of ending the worker thread.
                ctx.getString(R.string.usb_io_failed, "$e")
            }
            Log.i(TAG, "switch to dpdo done: ${text.trim()} (${System.currentTimeMillis() - t0} ms)")
            // onText runs on this worker thread.
            onText(text.trim())
        }.apply { name = "dpdo-usb-engage"; isDaemon = true }.start()
    }

    /** 会话里是否持有 conn。 */
    fun heldByUs(): Boolean = UsbSessionManager.hasConn()

    private fun holderOf(fd: Int): String =
        runCatching { PlayerBridge.nativeUsbKernelDriverHolder(fd) }.getOrDefault("unknown:exception").trim()

    /** 音频流接口(class=audio, subclass=2)的索引；没有返回 -1。 */
    private fun streamingIface(dev: UsbDevice): Int {
        for (i in 0 until dev.interfaceCount) {
            val it = dev.getInterface(i)
            // Subclass 2 is audio streaming; the first matching interface by index wins.
            if (it.interfaceClass == UsbConstants.USB_CLASS_AUDIO && it.interfaceSubclass == 2) return i
        }
        return -1
    }

    /** 同上，但返回 alt=0 的那个接口本身。 */
    private fun streamingIfaceAlt0(dev: UsbDevice): UsbInterface? {
        for (i in 0 until dev.interfaceCount) {
            val it = dev.getInterface(i)
            // Scans again instead of reusing streamingIface's index, because the interface list
            // has one entry per alternate setting and only the alt 0 entry is wanted for
            // setInterface.
            if (it.interfaceClass == UsbConstants.USB_CLASS_AUDIO && it.interfaceSubclass == 2
                && it.alternateSetting == 0) return it
        }
        return null
    }

    /**
     * 在后台线程交还 kernel driver：reattach -> 框架 claim/setInterface(alt0)/release -> 需要时 reset(最多等 8s)
     * -> 复查 holder，最后更新会话状态并经 onText 回报。
     */
    internal fun handBackAsync(ctx: Context, um: UsbManager, dev: UsbDevice, allowReset: Boolean, preserveRecord: Boolean,
                               onText: (String) -> Unit) {
        Thread {
            val t0 = System.currentTimeMillis()
            var final = "unknown"
            var reattachDesc = ""
            var resetTimedOut = false
            var altZeroSuccess = false
            var resetSkipped = false
            // 本轮实际走到的归位步骤(framework / reset / 无)，用于日志与提示文案
            var hbStepRes = R.string.usb_hb_step_na
            // SYS means the driver is already with the system; any other state moves to RELEASING
            // for the duration of the hand-back.
            if (UsbSessionManager.state != UsbSessionManager.State.SYS) {
                UsbSessionManager.transition(UsbSessionManager.State.RELEASING,
                    "handback begin", "allowReset=$allowReset")
            }
            // Sampled before liveConn, which may adopt a fresh connection; true means this process
            // no longer holds the connection that took the driver.
            val connLost = !UsbSessionManager.hasConn()   // 会话里已没有持有的 conn
            try {
                val conn = liveConn(um, dev) ?: run {
                    // This return skips the verdict below, so the session does not stay RELEASING.
                    if (UsbSessionManager.state == UsbSessionManager.State.RELEASING)
                        UsbSessionManager.transition(UsbSessionManager.State.WEDGED, "handback incomplete", "openDevice null")
                    return@Thread onText(ctx.getString(R.string.usb_io_failed, "openDevice null"))
                }
                Log.i(TAG, "hand back: takeConn=${UsbSessionManager.hasConn()} fd=${conn.fileDescriptor} dev=${dev.deviceName} sameAsTakeConn=${conn === UsbSessionManager.current()}")
                // The reattach report becomes the start of the final user message.
                reattachDesc = PlayerBridge.nativeUsbKernelDriverReattach(conn.fileDescriptor)
                // First holder reading; the framework step overwrites it and the retry loop may
                // check it again.
                final = holderOf(conn.fileDescriptor)

                // Without the owning connection the framework step is skipped, altZeroSuccess
                // stays false and hbStepRes stays at the n/a text.
                if (connLost) {
                    Log.i(TAG, "framework reconnect: skipped (owning conn is gone; only reset can help)")
                    altZeroSuccess = false
                } else {
                    // 框架归位：claim 流接口、切回 alt0、再 release
                    val iface = streamingIface(dev)
                    if (iface >= 0) {
                        val alt0 = streamingIfaceAlt0(dev)
                        // claimInterface with force = true detaches whichever driver holds the
                        // interface. setInterface on the alt 0 entry then selects the
                        // zero-bandwidth setting before release.
                        val claimed = conn.claimInterface(dev.getInterface(iface), true)
                        // A missing alt 0 interface or a throwing setInterface both count as
                        // failure.
                        altZeroSuccess = alt0?.let { runCatching { conn.setInterface(it) }.getOrDefault(false) } ?: false
                        resetSkipped = false
                        // releaseInterface is called inside this log string, so removing the log
                        // line would also remove the release.
                        Log.i(TAG, "framework reconnect: iface=$iface claim=$claimed setInterface(alt=0)=$altZeroSuccess release=${conn.releaseInterface(dev.getInterface(iface))}")
                    } else {
                        altZeroSuccess = false
                    }
                    final = holderOf(conn.fileDescriptor) // after setInterface(alt0)
                    hbStepRes = R.string.usb_hb_step_framework
                }

                // Reset runs only after alt 0 was selected. For example, connLost gives
                // altZeroSuccess false, so with allowReset the reset is skipped and resetSkipped
                // becomes true.
                if (allowReset && !altZeroSuccess) {
                    // alt 没能归 0 时 reset 可能卡住并让设备掉线，不做
                    resetSkipped = true
                    Log.i(TAG, "reset device: skipped (alt!=0 -> the reset would hang and may drop the device)")
                    resetTimedOut = false
                } else if (allowReset) {
                    var resetRes = ""
                    // The latch lets this thread stop waiting while the reset thread may stay
                    // blocked; in that case resetRes is still empty when logged.
                    val latch = CountDownLatch(1)
                    // reset 可能卡在底层 ioctl：放到子线程跑，这里最多等 8s
                    Thread {
                        resetRes = try { PlayerBridge.nativeUsbResetDevice(conn.fileDescriptor) }
                                   catch (x: Throwable) { "exception: $x" }
                        latch.countDown()
                    }.apply { name = "dpdo-usb-reset"; isDaemon = true }.start()
                    // On timeout or interrupt resetTimedOut becomes true, which prevents the
                    // session connection from being dropped and selects the timeout message.
                    val ok = try { latch.await(8L, TimeUnit.SECONDS) } catch (_: InterruptedException) { false }
                    resetTimedOut = !ok
                    Log.i(TAG, "reset device: ${resetRes.trim()} (waited=$ok)")
                    hbStepRes = R.string.usb_hb_step_reset
                    resetSkipped = false
                } else {
                    resetSkipped = false
                    resetTimedOut = false
                }

                // The session connection is dropped only when it is the very connection used here
                // and the holder reads system.
                if (final == "system" && !resetTimedOut) {
                    if (conn === UsbSessionManager.current()) UsbSessionManager.drop("handback ok")
                }

                if (final == "system" && !resetTimedOut && !preserveRecord) {
                    // 真正回到 system 才撤直出并把输出路径切回 auto
                    runCatching { UsbDirectHandoff.disengage() }
                    runCatching { AppSettings.setOutputPath(ctx, "auto") }
                    Log.i(TAG, "handed back => output_path=auto (system mixer), fd withdrawn (exclusive released)")
                }
                if (final != "system") {
                    // 重新打开设备复查 holder，最多 6 次，间隔 200ms
                    for (attempt in 1..6) {
                        // Each try opens a fresh connection, reads the holder and closes it; a
                        // device that has left gives "none".
                        final = pickDac(um)?.let { d ->
                            val c = runCatching { um.openDevice(d) }.getOrNull()
                            if (c != null) holderOf(c.fileDescriptor).also { runCatching { c.close() } } else "unknown:open"
                        } ?: "none"
                        Log.i(TAG, "after ${ctx.getString(hbStepRes)}: try=$attempt holder=$final")
                        // Stops early on system or none; otherwise up to 6 tries with 200 ms
                        // pauses, about 1 s of waiting.
                        if (final == "system" || final == "none") break
                        Thread.sleep(200)
                    }
                }
                // The owner is recorded here only, so a failed hand-back leaves driver_owner at
                // its previous value.
                if (final == "system" && !preserveRecord) recordOwner(ctx, "system")
            } catch (e: Throwable) { reattachDesc = "exception: $e" }

            // After an exception, desc holds the exception text and final keeps the last holder
            // that was read.
            val desc = reattachDesc.trim()
            Log.i(TAG, "card check(audioManager, advisory only): usbOutput=${usbOutputPresent(ctx)}")
            // A failing lookup counts as the device still being present.
            val busGone = runCatching { pickDac(um) == null }.getOrDefault(false)
            Log.i(TAG, "hand back verdict: final=$final resetTimedOut=$resetTimedOut busGone=$busGone connLost=$connLost")
            // System without a reset timeout gives SYS, a device missing from the bus goes to
            // deviceGone, and anything else is WEDGED; for example, final "dpdo" with the device
            // still listed gives WEDGED.
            if (final == "system" && !resetTimedOut) {
                UsbSessionManager.transition(UsbSessionManager.State.SYS, "handback ok",
                    "step=${ctx.getString(hbStepRes)}")
            } else if (busGone) {
                UsbSessionManager.deviceGone("handback: device left the bus")
            } else {
                UsbSessionManager.transition(UsbSessionManager.State.WEDGED, "handback incomplete",
                    "final=$final alt0Ok=$altZeroSuccess resetSkipped=$resetSkipped resetTimedOut=$resetTimedOut connLost=$connLost")
            }
            if (connLost && final != "system") {
                Log.i(TAG, "hand back note: owning conn is gone (app was restarted) => only reset/replug can help")
            }

            val audioVisible = usbOutputPresent(ctx)
            // The first matching case wins, so a skipped reset with a non-system holder reports
            // alt-stuck even if the bus also dropped. For example, final "system" with no USB
            // audio output gives the ok text plus the card-maybe suffix.
            val s = when {
                resetSkipped && final != "system" -> ctx.getString(R.string.usb_hb_alt_stuck, final)
                resetTimedOut || busGone -> ctx.getString(R.string.usb_hb_reset_timeout, final)
                final == "system" && !audioVisible ->
                    ctx.getString(R.string.usb_hb_ok, ctx.getString(hbStepRes)) + ctx.getString(R.string.usb_hb_card_maybe)
                final == "system" -> ctx.getString(R.string.usb_hb_ok, ctx.getString(hbStepRes))
                final == "none" -> ctx.getString(R.string.usb_hb_none)
                else -> ctx.getString(R.string.usb_hb_still, final, ctx.getString(hbStepRes))
            }
            // The native reattach report is placed in front of the user message.
            val text = desc + s
            Log.i(TAG, "hand back to system driver: ${text.trim()} (${System.currentTimeMillis() - t0} ms)")
            onText(text.trim())
        }.apply { name = "dpdo-usb-reattach"; isDaemon = true }.start()
    }

    /**
     * Runs probe on its own daemon thread so the caller does not wait for the native probes.
     */
    internal fun probeAsync(um: UsbManager, dev: UsbDevice) {
        Thread {
            val t0 = System.currentTimeMillis()
            Log.i(TAG, "开始探测 ${dev.deviceName} (工作线程)")
            probe(um, dev)
            Log.i(TAG, "探测结束 用时 ${System.currentTimeMillis() - t0} ms")
        }.apply { name = "dpdo-usb-probe"; isDaemon = true }.start()
    }

    private fun probe(um: UsbManager, dev: UsbDevice) {
        try {
            // The probe opens its own connection, independent of the one kept by
            // UsbSessionManager.
            val conn = um.openDevice(dev) ?: run { Log.i(TAG, "openDevice 返回 null"); return }
            val fd = conn.fileDescriptor
            Log.i(TAG, "已打开 ${dev.deviceName} fd=$fd ⇒ 交给 libusb 探测")
            // The three native calls run in order on the same fd: a capability listing, a silence
            // transfer, then playback of a PCM file.
            Log.i(TAG, "能力清单:\n${PlayerBridge.nativeUsbProbe(fd)}")
            Log.i(TAG, "数据面(送静音):\n${PlayerBridge.nativeUsbSilenceTest(fd)}")
            // 直出真实 PCM，8 秒上限
            val pcm = Environment.getDataDirectory().absolutePath + "/data/cn.taldalia.player/files/test.pcm"
            Log.i(TAG, "直出真实 PCM(A-C#-E 三音上行, 8 秒上限):\n${PlayerBridge.nativeUsbPlayPcm(fd, pcm, 8)}")
            conn.close()
        } catch (e: Throwable) { Log.i(TAG, "探测异常: $e") }
    }
}
