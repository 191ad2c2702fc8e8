package cn.taldalia.player

import android.hardware.usb.UsbDeviceConnection

/**
 * The single owner of the USB session lifecycle.
 *
 * It holds the one device connection, the session state and a generation
 * counter. Every transition is logged as `USBSM <from> -> <to>` with a reason
 * and an optional confirmation.
 */
object UsbSessionManager {
    // Bumped whenever the device goes away or comes back; older fds are void.
    @Volatile var generation = 0L
        private set

    // The single connection held for the device.
    @Volatile private var conn: UsbDeviceConnection? = null

    /**
     * Set by markHanded and cleared by drop. engineStarted counts it as holding the device.
     */
    @Volatile private var handed = false

    // Initial state: the system owns the device.
    @Volatile
    var state = State.SYS
        private set

    /** The connection if we hold one. */
    fun current(): UsbDeviceConnection? = conn
    fun hasConn(): Boolean = conn != null
    fun handedToEngine(): Boolean = handed

    /**
     * A null connection or any throw while reading the fd gives -1, so logging never fails.
     */
    fun fdOf(c: UsbDeviceConnection?): Int =
        try { c?.fileDescriptor ?: -1 } catch (_: Throwable) { -1 }

    /** Sets the state and logs the change, or logs that the state stays. */
    fun transition(to: State, why: String, confirm: String = "") {
        // The from state is read before the write; with from == to the state is still written and
        // logged as a stay.
        val from = state
        state = to
        val tail = if (confirm.isNotEmpty()) " confirm=$confirm" else ""
        if (from == to) UsbLog.t1("USBSM stay $to why=$why$tail")
        else UsbLog.t1("USBSM $from -> $to why=$why$tail")
    }

    /** Logs a note without changing the state. */
    fun note(msg: String) = UsbLog.t1("USBSM $msg")

    /**
     * Takes over [c] as the held connection. A different connection held
     * before is closed.
     */
    fun adopt(c: UsbDeviceConnection, why: String) {
        val old = conn
        // Compared by identity: adopting the connection already held must not close it.
        if (old != null && old !== c) {
            // Close the replaced connection so its fd does not leak.
            val ofd = fdOf(old)
            runCatching { old.close() }
            UsbLog.t1("USBSM conn replaced old fd=$ofd why=$why")
        }
        conn = c
        UsbLog.t1("USBSM conn adopted fd=${fdOf(c)} why=$why")
    }

    /** Close the connection and forget it. */
    fun drop(why: String) {
        // Returns early with no log when nothing is held, so a repeated drop is a silent no-op.
        // The handed flag is cleared only when a connection was actually held.
        val old = conn ?: return
        val fd = fdOf(old)
        // The field is cleared before close(), so a reader of current() never sees a connection
        // that is mid-close. A failing close is swallowed.
        conn = null
        handed = false
        runCatching { old.close() }
        UsbLog.t1("USBSM conn closed fd=$fd why=$why")
    }

    fun markHanded(on: Boolean, why: String) {
        handed = on
        UsbLog.t1("USBSM handed=$on why=$why")
    }

    /**
     * Device unplugged: bumps the generation so all older fds count as void
     * and moves to GONE.
     */
    fun deviceGone(why: String) {
        // The generation is bumped before the state check, so a repeated deviceGone still advances
        // it. A fd taken under an older generation must be treated as void.
        generation += 1
        if (state != State.GONE) transition(State.GONE, why)
        else note("still GONE why=$why")
        UsbLog.t1("USBSM gen=$generation (all older fds are void) why=$why")
    }

    /**
     * The device has appeared again: bumps the generation and leaves the
     * state unchanged.
     */
    fun deviceBack(why: String) {
        generation += 1
        UsbLog.t1("USBSM gen=$generation device back why=$why")
    }

    /** The engine started → OPEN, if we are in TAKEN, SYS, WEDGED or GONE
     *  and the connection is handed or held; otherwise the call is only logged. */
    fun engineStarted() {
        // RELEASING and OPEN are excluded, so a start during release or a second start is only
        // logged. A handed fd with no held connection is enough, and then the logged fd is -1.
        if ((state == State.TAKEN || state == State.SYS ||
             state == State.WEDGED || state == State.GONE) && (handed || hasConn())) {
            transition(State.OPEN, "engine start",
                "fd=${fdOf(conn)} handed=$handed")
        } else {
            note("engine start ignored (state=$state handed=$handed conn=${hasConn()})")
        }
    }

    /** The engine is stopped. A held connection is kept (→ TAKEN),
     *  otherwise the device goes back to the system (→ SYS). */
    fun engineStopped() {
        // Only a running engine moves the state. A stop in any other state is ignored without a
        // log line.
        if (state != State.OPEN) return
        if (hasConn()) transition(State.TAKEN, "engine stop",
            "conn kept fd=${fdOf(conn)}")
        else transition(State.SYS, "engine stop (no conn)")
    }

    /** Turns a return code into a readable diagnosis. */
    fun classify(where: String, rc: Int): String {
        val what = when (rc) {
            0    -> "ok"
            -1   -> "IO(fd dead or device error)"
            -2   -> "INVALID_PARAM"
            -4   -> "NO_DEVICE(device not on bus)"
            -5   -> "NOT_FOUND(no kernel driver to detach / no driver took over / no such alt; see context)"
            -6   -> "BUSY(driver slot occupied)"
            -7   -> "TIMEOUT(control transfer timeout, device not answering)"
            -99  -> "OTHER(fd likely dead; if ~5s elapsed => device not answering => WEDGED)"
            else -> "OTHER"
        }
        // For example, classify("claim", -6) gives "claim rc=-6 => BUSY(driver slot occupied)".
        return "$where rc=$rc => $what"
    }

    enum class State {
        SYS,       // the system owns the device
        TAKEN,     // we hold the connection, the engine is not running
        OPEN,      // engine runs
        RELEASING, // returning the device to the system
        WEDGED,    // the device is not answering
        GONE,      // unplugged
    }
}
