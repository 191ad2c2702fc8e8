package cn.taldalia.player

    // Sort key for library groups: the [unk] group sorts after the others.
    internal fun keyMatchSelector(unk: String): (Map.Entry<String, List<Int>>) -> Comparable<*> =
        { it.key == unk }
