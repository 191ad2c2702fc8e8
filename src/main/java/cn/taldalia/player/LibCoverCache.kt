package cn.taldalia.player

    /** Small LRU cache for library row covers. */
    class LibCoverCache :
        java.util.LinkedHashMap<String, android.graphics.Bitmap>(32, 0.75f, true) {
        /**
         * Access-order map: once size exceeds 64, the least recently read cover is dropped.
         */
        override fun removeEldestEntry(
            e: MutableMap.MutableEntry<String, android.graphics.Bitmap>,
        ): Boolean = size > 64
    }
