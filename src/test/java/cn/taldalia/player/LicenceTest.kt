/*
 * Runs the licence features of the settings page and EntitlementStore against an HttpServer the
 * test binds on 127.0.0.1. The first setUp saves the original license.base.url in standIn, lets
 * the system choose a free port and points the property at this server. Every later setUp rebinds
 * that same port, so the URL stays right. The handler records each request in requests as "path
 * body". It then replies with the canned answer if one is set, or forwards the body to standIn and
 * relays that reply. Tests check the log view, the licence line, EntitlementStore state and the
 * recorded requests.
 */
package cn.taldalia.player

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.net.*
import java.util.concurrent.*

/** license.base.url points at a test-side server (set before LicenseApi is first read): it passes each
 *  request on to the app's stand-in (LicenceServer), or answers with the refusal a test sets. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    // Companion fields outlive each test instance, so the first setUp can record the port and URL
    // for all later ones.
    companion object {
        /**
         * Zero until the first setUp has bound a server; after that, the port every new server
         * rebinds to.
         */
        private var port = 0
        private lateinit var standIn: String
        /**
         * Written by the test and read on the server's handler thread, hence Volatile; null means
         * the request is forwarded.
         */
        @Volatile var answer: Pair<Int, String>? = null
        /**
         * Filled on the handler thread and read on the test thread; setUp clears it before each
         * test.
         */
        val requests = CopyOnWriteArrayList<String>()
    }

    @Before fun setUp() {
        AppHost.reset()
        LicenceServer.ensureRunning()
        // Read only on the first run, because the property is later set to this server's URL, and
        // reading it then would make forward send requests back here.
        if (port == 0) standIn = System.getProperty("license.base.url")
        // On the first run port 0 lets the system pick a free port; backlog 0 takes the system
        // default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readAllBytes()
            requests += ex.requestURI.path + " " + String(body)
            // A canned answer wins; otherwise the same path and body go to standIn.
            val (code, out) = answer?.let { it.first to it.second.toByteArray() } ?: forward(ex.requestURI.path, body)
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        // Only on the first run: keeps the chosen port and points license.base.url at this server.
        if (port == 0) { port = server.address.port; System.setProperty("license.base.url", "http://127.0.0.1:$port") }
        // Reset per test, so a refusal or a request log from the previous test does not carry
        // over.
        answer = null
        requests.clear()
    }

    // runCatching keeps teardown from failing when a test has already stopped the server itself.
    @After fun tearDown() { runCatching { server.stop(0) } }

    // Posts the body to the same path under standIn. For error statuses HttpURLConnection gives
    // the reply in errorStream, and inputStream would throw, so refusals pass through with their
    // own code and text.
    private fun forward(path: String, body: ByteArray): Pair<Int, ByteArray> {
        val c = URL(standIn + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body) }
        return c.responseCode to (c.errorStream ?: c.inputStream).readBytes()
    }

    // Runs the main looper's queued tasks, so click handlers and posted UI updates finish before
    // the asserts.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHost.pump()
        Views.text(a, "Settings").performClick()
        return a
    }

    private fun line(a: MainActivity) = Views.text(a, "Licence:").text.toString()

    @Test fun theLicenceLineStartsLockedAndRefreshKeepsIt() {
        val a = settings()
        AppHost.run(300)
        assertEquals("Licence: locked", line(a))
        assertTrue(a.logView.text.contains("[lic] Licence: locked"))
        assertTrue(a.logView.text.contains("Entitlement: 0"))
        Views.text(a, "Refresh licence").performClick()
        // Two matches: one logged when Settings opened, one from the refresh.
        assertEquals(2, Regex("\\[lic] Licence: locked").findAll(a.logView.text).count())
        assertEquals("Licence: locked", line(a))
        // No request reached the test server, so the refresh made no call under the licence base
        // URL.
        assertTrue(requests.isEmpty())
        // The line's other forms, shown for states only the server could grant (nothing is stored).
        fun show(src: String, exp: String?) = line(a.apply { updateLicenceLine(EntitlementStore.State(true, src, exp, "stored", null)) })
        assertEquals("Licence: activation code, expires 2031-02-03", show(EntitlementStore.SOURCE_CODE, "2031-02-03"))
        // An empty expiry prints as a dash.
        assertEquals("Licence: activation code, expires —", show(EntitlementStore.SOURCE_CODE, ""))
        assertEquals("Licence: Google Play", show(EntitlementStore.SOURCE_PLAY, null))
    }

    @Test fun anActivationCodeIsRefusedByTheStandInAndTheLineStaysLocked() {
        val a = settings()
        fun activate(code: String) {
            Views.text(a, "Activation code").performClick()
            Views.answer(code)
            idle()
        }
        val hint = "[code] " + a.getString(R.string.lic_locked_hint)
        // Blank input is refused before any request; requests.single() below finds only the second
        // code's request.
        activate("  ")
        assertTrue(a.logView.text.contains("[code] Enter an activation code.\n$hint"))
        activate("abcd-1234")
        // The second code goes over HTTP through this server to standIn, so the wait allows up to
        // 10 s.
        assertTrue(AppHost.until(10000) { a.logView.text.contains("[code] Unknown activation code.\n$hint") })
        assertEquals("Licence: locked", line(a))
        assertFalse(EntitlementStore.state(a).granted)
        val (path, body) = requests.single().split(" ", limit = 2)
        assertEquals("/api/activate", path)
        val j = JSONObject(body)
        // The value sent is derived from the upper-cased code, not from the lower-case text that
        // was typed.
        assertEquals(EntitlementStore.deriveValue("ABCD-1234"), j.getString("value"))
        assertEquals("player" to MachineId.compute(a).id, j.getString("tool") to j.getString("hwid"))
    }

    @Test fun purchaseAndRestoreFindNoPlayStoreAndGrantNothing() {
        val a = settings()
        val text = "[billing] " + a.getString(R.string.billing_store_unavailable, 3, "Billing service unavailable on device.")
        Views.text(a, "Buy").performClick()
        Views.text(a, "Restore purchase").performClick()
        // Splitting on the text gives three pieces only when it occurs exactly twice, once for
        // each click.
        assertTrue(AppHost.until(5000) { a.logView.text.split(text).size == 3 })
        assertEquals("Licence: locked", line(a))
        assertFalse(EntitlementStore.state(a).granted)
        assertTrue(requests.isEmpty())
    }

    @Test fun refusalsGiveTheirReasonAndNothingListeningGivesTheOfflineText() {
        // Capacity one: each activation callback hands its single result to the test thread.
        val got = ArrayBlockingQueue<Pair<Boolean, String>>(1)
        fun activate(): Pair<Boolean, String> {
            EntitlementStore.activate(app, "CODE-1") { ok, msg -> got.put(ok to msg) }
            // Waits up to 20 s; the !! fails the test if no callback came in time.
            return got.poll(20, TimeUnit.SECONDS)!!
        }
        val mid = MachineId.compute(app).id
        fun r(id: Int, vararg x: Any) = app.getString(id, *x)
        // Builds a 403 refusal whose JSON carries the status plus any extra fields, e.g.
        // st("revoked") gives 403 with {"ok":false,"status":"revoked"}.
        fun st(s: String, more: String = "") = 403 to """{"ok":false,"status":"$s"$more}"""
        // Each canned reply is paired with the message it must produce. 403 statuses map to their
        // own reasons. Other replies map to the HTTP reason with the error text, or status=? when
        // the body is not JSON, or status=pending when ok is false on 200.
        for ((answer, text) in listOf(
            st("expired", ""","expiry":"2020-01-02"""") to r(R.string.act_reason_expired, "2020-01-02"),
            st("unknown") to r(R.string.act_reason_unknown),
            st("wrong_product", ""","product":"x"""") to r(R.string.act_reason_wrong_product, "x"),
            st("machine_id_required") to r(R.string.act_reason_machine_required, mid),
            st("wrong_machine") to r(R.string.act_reason_wrong_machine, mid),
            st("revoked") to r(R.string.act_reason_revoked),
            (500 to """{"ok":false,"error":"maintenance"}""") to r(R.string.act_reason_http, 500, "maintenance"),
            (502 to "<html>") to r(R.string.act_reason_http, 502, "status=?"),
            (200 to """{"ok":false,"status":"pending"}""") to r(R.string.act_reason_http, 200, "status=pending"),
        )) {
            LicenceTest.answer = answer
            assertEquals(false to text, activate())
            assertFalse(EntitlementStore.state(app).granted)
        }
        // A blank code must call back before activate returns, because the plain poll() does not
        // wait.
        EntitlementStore.activate(app, " ") { ok, msg -> got.put(ok to msg) }
        assertEquals(false to r(R.string.activation_empty), got.poll())
        // Nine requests, one per table row; the blank code sent none.
        assertEquals(9, requests.size)
        // With the server stopped nothing listens on the port, so the next activation takes the
        // offline path.
        server.stop(0)
        val (ok, msg) = activate()
        assertFalse(ok)
        // Only the start is checked: the offline text formatted with an empty argument. Anything
        // after it is not checked.
        assertTrue(msg, msg.startsWith(r(R.string.act_reason_offline, "")))
        assertFalse(EntitlementStore.state(app).granted)
    }
}
