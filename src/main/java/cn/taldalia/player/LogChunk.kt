/*
 * Holds a text piece with its cursor and dropped-character count.
 */
package cn.taldalia.player

data class LogChunk(
    val text: String,
    val cursor: Long,
    val droppedChars: Long,
)
