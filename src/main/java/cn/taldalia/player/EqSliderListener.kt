/*
 * Listener for one EQ band slider. It maps progress to gain, sends throttled band updates while
 * the user drags, then on release sends the final gain and persists the curve.
 */
package cn.taldalia.player

import android.os.SystemClock
import android.widget.SeekBar
import android.widget.TextView

    class EqSliderListener(
        private val valLbl: TextView,
        private val activity: MainActivity,
        private val idx: Int,
        private val f: Double,
        private val q: Double,
    ) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
            val gain = (p - 180) / 10.0
            valLbl.text = "%.1f".format(gain)
            if (!fromUser) return
            val now = SystemClock.uptimeMillis()
            // eqSendAt lives on the activity, so every band slider shares this 120 ms window.
            // Moves skipped here are covered by the send on release.
            if (now - activity.eqSendAt < 120) return      // ~8 msg/s cap
            activity.eqSendAt = now
            activity.fxSend("fx eq band %d %.1f %.2f %.2f".format(idx, f, gain, q))
        }

        override fun onStartTrackingTouch(sb: SeekBar?) {}
        override fun onStopTrackingTouch(sb: SeekBar?) {
            // Same mapping as above, so progress 200 gives 2.0 dB. A null bar falls back to 180,
            // which is 0 dB.
            val gain = ((sb?.progress ?: 180) / 10.0) - 18.0
            activity.fxSend("fx eq band %d %.1f %.2f %.2f".format(idx, f, gain, q))
            // Release re-persists the curve.
            activity.persistEqSpec()
        }
    }
