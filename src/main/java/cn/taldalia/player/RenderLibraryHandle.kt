package cn.taldalia.player

    // Handle that does nothing.
    internal val renderLibraryHandle: () -> Unit = {}
