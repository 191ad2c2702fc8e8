/*
 * A callable that pushes stored effect values back into the page's controls. It keeps the views it
 * was built with and reads settings through the activity each time it is invoked.
 */
package cn.taldalia.player

import android.widget.Button
import android.widget.Switch

/**
 * 回显：所有旋钮 value 按对应 getter 重读，
 * 开关按设置重置，降噪按钮重新同步。
 */
class FxPageSync(
    private val knobs: java.util.ArrayList<KnobView>,
    private val gets: java.util.ArrayList<() -> Double>,
    private val toneSw: Switch,
    private val activity: MainActivity,
    private val rvSw: Switch,
    private val dnBtns: java.util.ArrayList<Button>
) : () -> Unit {
    override fun invoke() {
        // knobs and gets are paired by index, so gets must be at least as long as knobs and in the
        // same order.
        for (fi in knobs.indices) knobs[fi].value = gets[fi]()
        toneSw.isChecked = AppSettings.fxToneOn(activity)
        rvSw.isChecked = AppSettings.fxReverbOn(activity)
        MainActivity.buildFxPageSyncDenoiseBtns(activity, dnBtns)
    }
}
