/*
 * Slider listener for the EQ preamp. It maps progress to decibels and updates the label on every
 * change, but only user drags save the value and send it to the engine.
 */
package cn.taldalia.player

import android.widget.SeekBar
import android.widget.TextView

    class EqPreampListener(
        private val preLbl: TextView,
        private val activity: MainActivity,
    ) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) {
            // Progress 240 is 0 dB. For example, 255 gives 1.5 dB and 0 gives -24.0 dB.
            val g = (p - 240) / 10.0
            preLbl.text = "%.1f dB".format(g)
            if (!fromUser) return
            // Persist the preamp, then push it live.
            AppSettings.setEqPreamp(activity, g.toFloat())
            activity.fxSend("fx eq preamp %.1f".format(g))
        }

        override fun onStartTrackingTouch(sb: SeekBar?) {}
        override fun onStopTrackingTouch(sb: SeekBar?) {}
    }
