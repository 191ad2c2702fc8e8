package cn.taldalia.player

    /**
     * One row of the audio chain; badge and iconImg are optional.
     */
    data class Row(
        val icon: Int,
        val label: String,
        val value: String,
        val badge: String? = null,
        /** Image icon resource, 0 for none. */
        val iconImg: Int = 0,
    )
