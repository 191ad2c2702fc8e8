package cn.taldalia.player

/**
 * Disc facts for a loaded target: its name, its tracks and the total track count.
 */
data class DiscSessionFacts(
    /** disc title; may be null. */
    val name: String?,
    val tracks: List<AppSettings.DiscTrack>,
    val totalTracks: Int,
)
