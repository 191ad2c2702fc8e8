package cn.taldalia.player

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** The host's part under Robolectric: services are created from the intents the app starts. */
object AppHost {
    /**
     * One controller is kept so later intents reach the same service instance instead of a new
     * one.
     */
    private var playback: ServiceController<MediaPlaybackService>? = null
    val service: MediaPlaybackService? get() = playback?.get()

    fun reset() {
        playback = null
        // Stops and joins the engine and drains its log so nothing from an earlier test leaks into
        // the next.
        PlayerBridge.nativeStop(); PlayerBridge.nativeJoin(); PlayerBridge.nativePollLog()
    }

    /** Hands every intent the app started to its service. */
    fun pump() {
        val sh = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each started intent is consumed once, so a loop ends when the queue is empty.
            val i: Intent = sh.nextStartedService ?: break
            // Intents for any other component are dropped without being started.
            when (i.component?.className) {
                MediaPlaybackService::class.java.name -> {
                    val c = playback ?: Robolectric.buildService(MediaPlaybackService::class.java, i).create()
                        .also { playback = it }
                    c.withIntent(i).startCommand(0, 1)
                }
                // The probe service gets a fresh instance per intent; none is kept.
                DecoderProbeService::class.java.name ->
                    Robolectric.buildService(DecoderProbeService::class.java, i).create().startCommand(0, 1)
            }
        }
    }

    /** Lets [ms] pass: the engine thread in real time, the main looper's clock alongside. */
    fun run(ms: Long) {
        var t = 0L
        while (t < ms) {
            // The real sleep lets the engine thread run; the looper is idled by the same 50 ms so
            // both clocks advance together.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            pump()
            // Steps are 50 ms, so ms rounds up: run(120) waits 150 ms.
            t += 50
        }
    }

    /** Runs until [cond] holds or [ms] pass; returns whether it held. */
    fun until(ms: Long, cond: () -> Boolean): Boolean {
        var t = 0L
        // The condition is checked before each step, so a true condition returns at once and ms of
        // 0 checks only once.
        while (!cond()) { if (t >= ms) return false; run(50); t += 50 }
        return true
    }
}
