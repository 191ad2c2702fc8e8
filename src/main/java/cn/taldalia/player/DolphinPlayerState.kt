/*
 * Playback states carried by the PlayerState event, including track changes.
 */
package cn.taldalia.player

enum class DolphinPlayerState {
    PLAYING,
    PAUSED,
    STOPPED,
    TRACK_CHANGED
}
