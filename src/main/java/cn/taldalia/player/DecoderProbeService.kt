package cn.taldalia.player

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.io.File

/**
 * Loads a candidate decoder `.so`, runs the native ABI check on it and writes
 * the outcome ("ok", "okraw" or "fail: ...") to [RESULT_FILE] in the files dir.
 */
class DecoderProbeService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no extra the path is empty, System.load throws, and the error text is written as
        // the result.
        val path = intent?.getStringExtra(EXTRA_PATH).orEmpty()
        val out = File(filesDir, RESULT_FILE)
        val msg = try {
            // A throwing System.load reports its error text as the result.
            System.load(path)
            val abi = PlayerBridge.nativeExtAbiCheck(path)
            // Only "ok" and "okraw" pass through unchanged; any other check answer is written with
            // a "fail: " prefix.
            if (abi == "ok" || abi == "okraw") abi else "fail: $abi"
        } catch (t: Throwable) {
            "fail: ${t.message ?: t.javaClass.simpleName}"
        }
        // A failed write leaves any older result file in place.
        try {
            out.writeText(msg)
        } catch (t: Throwable) {
            Log.i(TAG, "write probe result failed: ${t.message}")
        }
        stopSelf()
        // One-shot: the service stops itself, and NOT_STICKY keeps it from being restarted with a
        // null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_PATH = "path"
        const val RESULT_FILE = "decoder_probe.txt"
        const val TAG = "DpdoDecoderProbe"
        fun probe(ctx: Context, path: String) {
            ctx.startService(Intent(ctx, DecoderProbeService::class.java).putExtra(EXTRA_PATH, path))
        }
    }
}
