package cn.taldalia.player

    // Newest files first.
    internal val logsComparator =
        kotlin.Comparator<java.io.File> { a, b -> b.lastModified().compareTo(a.lastModified()) }
