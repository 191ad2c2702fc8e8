package cn.taldalia.player

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * Forwards a click to the shared knob handler, passing the captured value, bar, label, index and
 * original value unchanged.
 */
class MainActivityClickListener4(
    private val activity: MainActivity,
    private val value: Double,
    private val bar: SeekBar,
    private val valueText: TextView,
    private val index: Int,
    private val original: Double
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.handleKnobClick(activity, value, bar, valueText, index, original, view)
    }
}
