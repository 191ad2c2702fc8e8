package cn.taldalia.player

    // Sort key for library groups: the group key itself.
    internal val entryKeySelector: (Map.Entry<String, List<Int>>) -> Comparable<*> = { it.key }
