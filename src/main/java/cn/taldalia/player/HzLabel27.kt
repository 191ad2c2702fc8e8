package cn.taldalia.player

object HzLabel27 : (Double) -> String {
    /**
     * Same frequency formatting as the other Hz knob labels.
     */
    override fun invoke(x: Double): String = MainActivity.buildFxPageHz(x)
}
