package cn.taldalia.player

object DbLabel23 : (Double) -> String {
    /**
     * Same dB formatting as the other dB knob labels, kept as its own constant object.
     */
    override fun invoke(x: Double): String = MainActivity.buildFxPageDbLabel(x)
}
