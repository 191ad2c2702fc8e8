package cn.taldalia.player

/**
 * 传输控制（播放/暂停/停/切歌/播放暂停切换）交给宿主实现。
 */
interface TransportHost {
    /** 播放 / 暂停切换。 */
    fun transportTogglePlayPause(): Boolean
    /**
     * Each call returns a Boolean result to the caller.
     */
    fun transportPlay(): Boolean
    fun transportPause(): Boolean
    fun transportStop(): Boolean
    /** 队列内按 delta 跳转。 */
    fun transportSkip(delta: Int): Boolean
}
