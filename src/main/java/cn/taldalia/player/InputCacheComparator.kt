package cn.taldalia.player

    // Newest files first.
    internal val cacheComparator =
        kotlin.Comparator<java.io.File> { a, b -> b.lastModified().compareTo(a.lastModified()) }
