package cn.taldalia.player

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Audio files the tests make themselves. */
object TestFiles {
    /** A 16-bit stereo PCM WAV; [amp] gives each frame's amplitude (0..1) from its time in seconds. */
    fun wav(f: File, seconds: Double, rate: Int = 8000, amp: (Double) -> Double = { 0.5 }): File {
        // Truncated: 100 s at 8000 Hz gives 800000 frames of 4 bytes each (2 channels × 16 bits).
        val frames = (seconds * rate).toInt()
        // A 44-byte header, then the samples: 100 s at 8000 Hz gives 3,200,044 bytes.
        val b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8, i.e. 36 header bytes plus the data.
        b.put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVE".toByteArray())
        // PCM (1), 2 channels, byte rate rate × 4 (32000 at 8000 Hz), block align 4, 16 bits.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(rate).putInt(rate * 4)
            .putShort(4).putShort(16)
        b.put("data".toByteArray()).putInt(frames * 4)
        for (i in 0 until frames) {
            val t = i.toDouble() / rate
            // A 440 Hz sine scaled by amp × 32767. An amp outside 0..1 wraps in toShort rather
            // than clipping.
            val s = (amp(t) * 32767 * Math.sin(2 * Math.PI * 440 * t)).toInt().toShort()
            // The same sample goes to both channels.
            b.putShort(s).putShort(s)
        }
        // Creates the folder (e.g. music/) so writeBytes does not fail.
        f.parentFile?.mkdirs()
        f.writeBytes(b.array())
        return f
    }
}

/** Touch gestures sent the way the framework delivers them. */
object Touch {
    private fun ev(action: Int, down: Long, t: Long, x: Float, y: Float) =
        android.view.MotionEvent.obtain(down, t, action, x, y, 0)

    /** A tap, or two within the double-tap window. */
    fun tap(v: android.view.View, twice: Boolean = false) {
        // Event times use uptimeMillis, the time base MotionEvent uses.
        val t = android.os.SystemClock.uptimeMillis()
        v.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, t, t, 5f, 5f))
        v.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_UP, t, t + 30, 5f, 5f))
        if (!twice) return
        // The second tap is a new gesture with its own down time, 80 ms after the first, inside
        // the double-tap timeout.
        v.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_DOWN, t + 80, t + 80, 5f, 5f))
        v.dispatchTouchEvent(ev(android.view.MotionEvent.ACTION_UP, t + 80, t + 110, 5f, 5f))
    }

    /** A drag from (x0, y0) by (dx, dy) over [ms], in a few moves. */
    fun drag(v: android.view.View, x0: Float, y0: Float, dx: Float, dy: Float, ms: Long = 200) =
        drag(v::dispatchTouchEvent, x0, y0, dx, dy, ms)

    /** A drag from the middle of [v], at its screen position, through [a]'s window. */
    fun drag(a: android.app.Activity, v: android.view.View, dx: Float, dy: Float, ms: Long = 200) {
        // Screen position, because the events enter at the activity's window rather than at v.
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        drag(a::dispatchTouchEvent, at[0] + v.width / 2f, at[1] + v.height / 2f, dx, dy, ms)
    }

    private fun drag(send: (android.view.MotionEvent) -> Boolean, x0: Float, y0: Float, dx: Float, dy: Float, ms: Long) {
        val t = android.os.SystemClock.uptimeMillis()
        send(ev(android.view.MotionEvent.ACTION_DOWN, t, t, x0, y0))
        // Four equal steps sharing one down time: dx 40 over 200 ms moves 10 px every 50 ms.
        for (k in 1..4) send(ev(android.view.MotionEvent.ACTION_MOVE, t, t + ms * k / 4, x0 + dx * k / 4, y0 + dy * k / 4))
        send(ev(android.view.MotionEvent.ACTION_UP, t, t + ms, x0 + dx, y0 + dy))
    }
}

/** Finds views in a tree. */
object Views {
    fun all(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun texts(a: android.app.Activity): List<String> =
        all(a.window.decorView).filterIsInstance<android.widget.TextView>().map { it.text.toString() }

    /** Types [text] into the latest dialog's field and presses its OK button. */
    fun answer(text: String) {
        val d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // single() throws unless the dialog has exactly one EditText.
        all(d.window!!.decorView).filterIsInstance<android.widget.EditText>().single().setText(text)
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The first TextView whose text starts with [prefix]. */
    fun text(a: android.app.Activity, prefix: String): android.widget.TextView =
        all(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text.startsWith(prefix) }
}

/** A USB DAC for Robolectric's UsbManager: audio control interface, streaming interface at alt 0 and alt 1. */
fun usbDac(): android.hardware.usb.UsbDevice {
    val cfg = android.hardware.usb.UsbConfiguration(1, "cfg", 0, 100)
    // USB audio class 1: subclass 1 is audio control and subclass 2 is audio streaming; both
    // streaming entries share interface 1.
    cfg.setInterfaces(arrayOf(android.hardware.usb.UsbInterface(0, 0, "ctl", 1, 1, 0),
        android.hardware.usb.UsbInterface(1, 0, "out", 1, 2, 0), android.hardware.usb.UsbInterface(1, 1, "out", 1, 2, 0)))
    // The serial reader returns the same serial the builder was given.
    return android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", 0x20b1, 0x3008, 0, 0, 0, "Maker", "DAC", "1.0",
        arrayOf(cfg), "S", true, false, false, false, false)
        .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "S" })
}
