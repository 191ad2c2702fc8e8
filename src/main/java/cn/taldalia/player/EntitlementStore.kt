package cn.taldalia.player

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Per-tool (播放器) authorization + on-demand activation.
 *
 * The grant comes either from an activation code or from Play, is cached in
 * SharedPreferences and is pushed into the native core's gate.
 *
 * Decision rules for answers from the activation endpoint:
 *   - 2xx + ok + status "active"                  -> grant
 *   - on refresh, revoked / expired / wrong_machine / wrong_product
 *                                                 -> clear the local grant
 *   - anything else (5xx / empty / network)       -> keep the locally cached
 *         grant until its expiry
 */
object EntitlementStore {

    // SharedPreferences keys.
    private const val PREF = "dpdo_entitlement"
    private const val K_GRANTED = "granted"
    private const val K_SOURCE = "source"    // "activation_code" or "play"
    private const val K_EXPIRY = "expiry"    // absent / empty = never expires
    private const val K_VALUE = "value"      // the derived 派生值 (for silent re-verify)
    private const val K_CHECKED_AT = "checked_at"

    const val SOURCE_CODE = "activation_code"
    private const val TOOL = "player"

    private const val TAG = "DpdoEntitlement"
    /**
     * One thread serializes activate and refresh, so their POSTs and preference writes never
     * interleave. Callbacks run on this thread, not the caller's.
     */
    private val io = Executors.newSingleThreadExecutor()

    data class State(
        val granted: Boolean,
        val source: String,
        val expiry: String?,    // "yyyy-MM-dd", or null / empty = never expires
        val why: String,        // "stored" / "expired" / "none"
        val checkedAt: String?,
    )

    /** 派生值 = SHA-256 of the trimmed, upper-cased code, as upper-case hex. */
    fun deriveValue(code: String): String =
        MachineId.sha256HexUpper(code.trim().uppercase())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Locale.US keeps the digits ASCII, which the text comparison in state() relies on.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Current local state. A stored grant whose expiry has passed is reported
     *  inactive and cleared immediately. */
    fun state(ctx: Context): State {
        val p = prefs(ctx)
        if (!p.getBoolean(K_GRANTED, false)) {
            return State(false, "", null, "none", null)
        }
        val expiry = p.getString(K_EXPIRY, null)
        val source = p.getString(K_SOURCE, "") ?: ""
        // "yyyy-MM-dd" compares correctly as text; no expiry has no end date.
        if (!expiry.isNullOrEmpty() && today() > expiry) {
            // clear() wipes every key, including the stored value, so a later refresh() reports
            // locked instead of re-verifying.
            clear(ctx, "expired")
            return State(false, source, expiry, "expired", null)
        }
        return State(true, source, expiry, "stored", p.getString(K_CHECKED_AT, null))
    }

    /** Push the current answer into the native core's gate. Returns the state for UI. */
    fun applyToKernel(ctx: Context): State {
        val s = state(ctx)
        PlayerBridge.nativeSetEntitlement(s.granted)
        Log.i(TAG, "kernel entitlement = ${s.granted} source=${s.source} expiry=${s.expiry}")
        return s
    }

    /** Record a grant. [expiry] is the server's license expiry ("yyyy-MM-dd", or
     *  empty = never expires); [value] is the 派生值 used for silent re-verify. */
    private fun grantFromCode(ctx: Context, value: String, expiry: String) {
        // apply() updates the in-memory preferences at once, so an immediate state() already sees
        // this grant.
        prefs(ctx).edit()
            .putBoolean(K_GRANTED, true)
            .putString(K_SOURCE, SOURCE_CODE)
            .putString(K_EXPIRY, expiry)
            .putString(K_VALUE, value)
            .putString(K_CHECKED_AT, nowStamp())
            .apply()
    }

    /** Clear local entitlement, e.g. after an authoritative not-granted answer. */
    fun clear(ctx: Context, why: String) {
        prefs(ctx).edit().clear().apply()
        PlayerBridge.nativeSetEntitlement(false)
        Log.w(TAG, "entitlement cleared: $why")
    }

    private fun nowStamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

    // ---- activation-code path (needs network; compute + POST off the main thread) --

    /**
     * POST { value, tool:"player", hwid } to the activation endpoint on the
     * background executor. Callback: (granted, user-facing message).
     */
    fun activate(ctx: Context, code: String, cb: (Boolean, String) -> Unit) {
        if (code.trim().isEmpty()) {
            // Only this early exit invokes the callback synchronously on the calling thread.
            cb(false, ctx.getString(R.string.activation_empty)); return
        }
        val value = deriveValue(code)
        io.execute {
            val mid = MachineId.compute(ctx)
            try {
                val req = JSONObject().put("value", value).put("tool", TOOL)
                // The key is omitted rather than sent empty when no machine id is available.
                if (mid.id.isNotEmpty()) req.put("hwid", mid.id)

                val (http, body) = post(LicenseApi.ACTIVATE, req.toString())
                // An empty or unparseable body becomes an empty object, so every opt* lookup takes
                // its default and the answer counts as not granted instead of throwing.
                val r = try { JSONObject(body) } catch (e: Exception) { JSONObject() }

                // Grant only on an authoritative "active" answer.
                if (http in 200..299 && r.optBoolean("ok", false) &&
                    r.optString("status") == "active") {

                    // An empty expiry is stored as "", which state() treats as never expiring.
                    val expiry = r.optString("expiry", "") // "" = never expires
                    grantFromCode(ctx, value, expiry)
                    applyToKernel(ctx)

                    cb(true, ctx.getString(R.string.activate_ok, expiry))
                } else {
                    cb(false, reasonText(ctx, http, r, mid.id))
                }
            } catch (e: Exception) {
                Log.w(TAG, "activate failed", e)
                cb(false, ctx.getString(R.string.act_reason_offline, e.message ?: e.javaClass.simpleName))
            }
        }
    }

    /** Human reason for a not-granted answer. Known statuses map to their own
     *  strings; machine-bound reasons embed the local machine id. Anything else
     *  falls back to the HTTP code plus the server's error or status. */
    private fun reasonText(ctx: Context, http: Int, r: JSONObject, machineId: String): String =
        when (r.optString("status", "")) {
            "expired" ->
                ctx.getString(R.string.act_reason_expired, r.optString("expiry", ""))
            "unknown" -> ctx.getString(R.string.act_reason_unknown)
            "wrong_product" ->
                ctx.getString(R.string.act_reason_wrong_product, r.optString("product", "?"))
            "machine_id_required" ->
                ctx.getString(R.string.act_reason_machine_required, machineId.ifEmpty { "?" })
            "wrong_machine" ->
                ctx.getString(R.string.act_reason_wrong_machine, machineId.ifEmpty { "?" })
            "revoked" -> ctx.getString(R.string.act_reason_revoked)
            else -> {
                val lbl = r.optString("error", "")
                    .ifEmpty { "status=" + r.optString("status", "").ifEmpty { "?" } }
                ctx.getString(R.string.act_reason_http, http, lbl)
            }
        }

    /**
     * Re-ask the server about the stored 派生值 with one POST to the activation
     * endpoint. Only an authoritative answer changes local state; a network or
     * server outage keeps the last good state.
     */
    fun refresh(ctx: Context, cb: (State, String) -> Unit) {
        val current = state(ctx)
        if (!current.granted) {
            cb(current, ctx.getString(R.string.lic_line_locked)); return
        }
        // Play grants store no value, so there is nothing to send for re-verification.
        if (current.source == SOURCE_PLAY) {
            cb(current, ctx.getString(R.string.lic_line_play)); return
        }
        val value = prefs(ctx).getString(K_VALUE, "") ?: ""
        if (value.isEmpty()) { cb(current, ctx.getString(R.string.lic_line_locked)); return }

        io.execute {
            val mid = MachineId.compute(ctx)
            try {
                val req = JSONObject().put("value", value).put("tool", TOOL)
                if (mid.id.isNotEmpty()) req.put("hwid", mid.id)
                val (http, body) = post(LicenseApi.ACTIVATE, req.toString())
                val r = try { JSONObject(body) } catch (e: Exception) { JSONObject() }

                if (http in 200..299 && r.optBoolean("ok", false) &&
                    r.optString("status") == "active") {

                    grantFromCode(ctx, value, r.optString("expiry", ""))
                    val s = applyToKernel(ctx)
                    cb(s, ctx.getString(R.string.lic_line_code, s.expiry ?: "?"))
                } else {
                    // A missing status falls back to "http<code>", which never matches the
                    // clearing list below, so a bare error answer keeps the grant.
                    val status = r.optString("status", "http$http")
                    if (status == "revoked" || status == "expired" ||
                        status == "wrong_machine" || status == "wrong_product") {
                        clear(ctx, "server:$status")
                    } else {
                        Log.w(TAG, "refresh: non-authoritative answer ($status) -> keep local entitlement")
                    }
                    // State is re-read so the callback reflects a clear() done just above.
                    cb(state(ctx), reasonText(ctx, http, r, mid.id))
                }
            } catch (e: Exception) {
                Log.w(TAG, "refresh offline", e)
                // Offline: keep the last state and show its expiry and last check.
                cb(current, ctx.getString(
                    R.string.lic_line_offline,
                    current.expiry ?: "?", current.checkedAt ?: "?",
                ))
            }
        }
    }

    // ---- HTTP helper --------------

    /** POST JSON; returns (httpCode, body). HTTP error statuses return normally. */
    private fun post(url: String, json: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // Timeouts are in milliseconds (15 s connect, 20 s read). Timeouts throw to the
            // caller, which reports them as offline.
            connectTimeout = 15000
            readTimeout = 20000
        }
        OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(json) }

        val http = conn.responseCode
        // Non-2xx responses are read from errorStream, which can be null; the body is then "".
        val stream = if (http in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
        if (http !in 200..299) Log.w(TAG, "http $http: ${body.take(200)}")
        return Pair(http, body)
    }

    // ---- Play Billing path --
    const val SOURCE_PLAY = "play"

    /** Record a Play grant without expiry. [detail] is logged (first 200 chars)
     *  for diagnosis only. Read the result via [state]. */
    fun grantFromPlay(ctx: Context, detail: String) {
        // Removing the expiry keeps a previous code's end date from applying to the Play grant.
        prefs(ctx).edit()
            .putBoolean(K_GRANTED, true)
            .putString(K_SOURCE, SOURCE_PLAY)
            .remove(K_EXPIRY)
            .putString(K_CHECKED_AT, nowStamp())
            .apply()
        Log.i(TAG, "granted by play: ${detail.take(200)}")
    }
}
