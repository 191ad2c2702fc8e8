/*
 * Touch, volume and playback events, each a distinct type.
 */
package cn.taldalia.player

sealed class DolphinEvent {
    object Tap : DolphinEvent()
    object SwipeLeft : DolphinEvent()
    object SwipeRight : DolphinEvent()
    /**
     * Carries the drag direction plus a volume change amount.
     */
    data class DragVertical(val up: Boolean, val deltaVolume: Int) : DolphinEvent()
    data class Volume(val value: Int) : DolphinEvent()
    data class PlayerState(val state: DolphinPlayerState) : DolphinEvent()
}
