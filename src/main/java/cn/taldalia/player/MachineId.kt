package cn.taldalia.player

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Android device hardware ID: an upper-case SHA-256 hex digest over a domain
 * tag and the available device factors, sorted by name.
 *
 * Factors: BOARD+DEVICE, MANUFACTURER+MODEL, FINGERPRINT, ANDROID_ID.
 * Factors that are blank or unknown are left out and reported as missing.
 */
object MachineId {

    private const val DOMAIN = "dpdo-android-hwid-v1"
    // ANDROID_ID value that does not identify a single device; treated as missing.
    private const val BAD_ANDROID_ID = "9774d56d682e549c"

    data class Result(val id: String, val factors: List<String>, val missing: List<String>)

    fun compute(ctx: Context): Result {
        val pairs = linkedMapOf(
            "android-id" to androidId(ctx),
            "board" to joined(Build.BOARD, Build.DEVICE),
            "fp" to usable(Build.FINGERPRINT),
            "model" to joined(Build.MANUFACTURER, Build.MODEL),
        )

        val usable = LinkedHashMap<String, String>()
        val missing = mutableListOf<String>()
        for ((name, value) in pairs) {
            if (value.isNullOrBlank()) {
                missing += name
            } else {
                usable[name] = value
            }
        }

        /**
         * Keys are sorted so the hash does not depend on map insertion order; "android-id",
         * "board", "fp", "model" always hash in that order.
         */
        val keys = usable.keys.sorted()
        if (keys.isEmpty()) {
            // With no usable factor the id is the empty string, which report() shows as
            // unavailable.
            return Result("", emptyList(), missing)
        }

        /**
         * The domain tag is prefixed so this digest cannot match a SHA-256 of the same factors
         * made for another purpose.
         */
        val sb = StringBuilder(DOMAIN)
        for (k in keys) {
            // Each factor is written as "|name=value", e.g. "dpdo-android-hwid-v1|board=X/Y|fp=Z";
            // the result changes whenever any usable factor changes.
            sb.append('|').append(k).append('=').append(usable[k])
        }
        return Result(sha256HexUpper(sb.toString()), keys, missing)
    }

    fun report(ctx: Context): String {
        val r = compute(ctx)
        val sb = StringBuilder()
        sb.append(ctx.getString(R.string.hwid_id, r.id.ifEmpty { ctx.getString(R.string.hwid_id_unavailable) }))
            .append('\n')
        sb.append(
            ctx.getString(
                R.string.hwid_factors,
                if (r.factors.isEmpty()) ctx.getString(R.string.hwid_factors_none) else r.factors.joinToString("+"),
            )
        ).append('\n')
        if (r.missing.isNotEmpty()) {
            sb.append("  ").append(ctx.getString(R.string.hwid_missing, r.missing.joinToString(", "))).append('\n')
        }
        return sb.toString()
    }

    @Suppress("HardwareIds")
    private fun androidId(ctx: Context): String? {
        return try {
            val raw = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            val v = usable(raw)
            // The known non-unique ANDROID_ID is reported as missing rather than hashed.
            if (v == null || v == BAD_ANDROID_ID) null else v
        } catch (_: Exception) {
            null
        }
    }

    /** Non-blank trimmed parts joined by "/", or null when nothing usable. */
    private fun joined(vararg parts: String?): String? {
        val j = parts.mapNotNull { usable(it) }.filter { it.isNotEmpty() }.joinToString("/")
        return if (j.isEmpty()) null else j
    }

    /** Trimmed value, or null for blank / Build's "unknown" placeholder. */
    private fun usable(v: String?): String? {
        val t = (v ?: "").trim()
        if (t.isEmpty() || t.equals("unknown", ignoreCase = true)) return null
        return t
    }

    fun sha256HexUpper(s: String): String {
        // UTF-8 fixes the byte encoding, so the same input string hashes the same on every device
        // locale.
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            // Each byte becomes two upper-case hex digits, giving 64 characters for SHA-256.
            for (b in digest) append("%02X".format(b))
        }
    }
}
