/*
 * Unlocks the full product through Play Billing, then checks each purchase with the server.
 * startPurchase and restore both go through withClient, which reuses a ready BillingClient or
 * builds and connects a new one, then runs the requested step. A purchase found by restore, or
 * delivered to the client's purchase listener after a launched flow, goes to verify. verify posts
 * the token on a single background thread, stores and applies a granted entitlement, acknowledges
 * it and reports the outcome. The Callback receives the unlock flag, a reason text or the raw
 * server response, and whether that answer is authoritative.
 */
package cn.taldalia.player

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google Play IAP → server verify → `EntitlementStore` cache → applied to the kernel.
 *
 *   1. `startPurchase` / `restore` obtain a `Purchase` from Play Billing.
 *   2. We POST `purchaseToken` + `productId` + `packageName` to the IAP verify endpoint.
 *   3. On 2xx + `ok` + `status == "active"`, the response is stored via
 *      `EntitlementStore.grantFromPlay`, applied to the kernel, then the purchase is acknowledged.
 */
object BillingEntitlement {

    private const val TAG = "DpdoBilling"
    /**
     * Used as the product for the details query, and as the product_id fallback in verify when a
     * purchase lists no products.
     */
    const val PRODUCT_UNLOCK = "cn.taldalia.player.full"

    /**
     * Single thread, so server verifications run one at a time and in submission order, off the
     * billing callback thread.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Written by withClient and cleared by the disconnect callback; the next call after a clear
     * builds a fresh client.
     */
    @Volatile private var sharedClient: BillingClient? = null

    /**
     * authoritative is true for every non-2xx server reply and for 2xx replies whose status is in
     * the final list in verify; store, setup and network failures report false.
     */
    fun interface Callback {
        fun onResult(unlocked: Boolean, reason: String, authoritative: Boolean)
    }

    /** Kick off a Play purchase. Failures are reported through `cb.onResult`. */
    fun startPurchase(activity: Activity, cb: Callback) {
        withClient(activity, cb) { client ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_UNLOCK)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            val pQuery = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(product))
                .build()
            // Asks for the single product; an error code or an empty list ends with a
            // product-not-found reason.
            client.queryProductDetailsAsync(pQuery) { billingResult, productDetailsList ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK
                    || productDetailsList.isEmpty()
                ) {
                    val reason = activity.getString(
                        R.string.billing_product_not_found,
                        PRODUCT_UNLOCK,
                        billingResult.debugMessage
                    )
                    cb.onResult(false, reason, false)
                    return@queryProductDetailsAsync
                }
                // Only the first entry is used, since the query named one product.
                val pd = productDetailsList[0]
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(pd)
                                .build()
                        )
                    )
                    .build()
                // The result only says whether the purchase UI started; a non-OK launch is
                // reported to cb at once.
                val launch = client.launchBillingFlow(activity, flowParams)
                if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                    val reason = activity.getString(
                        R.string.billing_launch_failed,
                        launch.responseCode,
                        launch.debugMessage
                    )
                    cb.onResult(false, reason, false)
                }
                // On OK the result arrives through the purchase-updated listener wired in `withClient`.
            }
        }
    }

    /** Re-pull existing purchases for this Play account and re-verify against the server. */
    fun restore(activity: Activity, cb: Callback) {
        withClient(activity, cb) { client ->
            val q = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            // Lists in-app purchases the Play account owns; a store error ends with an unreachable
            // reason.
            client.queryPurchasesAsync(q) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val reason = activity.getString(
                        R.string.billing_store_unreachable,
                        billingResult.responseCode,
                        billingResult.debugMessage
                    )
                    cb.onResult(false, reason, false)
                    return@queryPurchasesAsync
                }
                // Only the first owned purchase is verified, and an empty list means there is
                // nothing to restore.
                val our = purchases.firstOrNull()
                if (our == null) {
                    val reason = activity.getString(R.string.billing_nothing_to_restore)
                    cb.onResult(false, reason, false)
                    return@queryPurchasesAsync
                }
                verify(client, activity, our, cb)
            }
        }
    }

    // ----- internals --------------------------------------------------------

    private fun withClient(
        activity: Activity,
        cb: Callback,
        block: (BillingClient) -> Unit
    ) {
        // A ready client runs the block directly. A client that exists but is not ready is closed
        // and replaced with a new one.
        sharedClient?.let {
            if (it.isReady) { block(it); return }
            try { it.endConnection() } catch (_: Throwable) {}
            sharedClient = null
        }
        // Filled right after construction so the listener, created before the client exists,
        // can still reach it.
        var clientRef: BillingClient? = null
        // Fires for purchases from flows launched on this client. An OK result with at least one
        // purchase verifies the first purchase; cancels and errors are only logged. It also needs
        // clientRef to be set.
        val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
            val c = clientRef
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && !purchases.isNullOrEmpty()
                && c != null
            ) {
                verify(c, activity, purchases[0]) { success, msg, authoritative ->
                    // Listener-triggered verifies are only logged.
                    Log.i(TAG, "purchase verify: $success / $msg")
                }
            } else {
                Log.w(TAG, "purchase not completed: ${billingResult.responseCode} ${billingResult.debugMessage}")
            }
        }
        // The listener is attached at build time, before the client exists, which is why clientRef
        // is filled in afterwards.
        val client = BillingClient.newBuilder(activity)
            .setListener(purchaseListener)
            .enablePendingPurchases()
            .build()
        clientRef = client
        // Stored before the connection finishes. Until setup completes, isReady is false, so
        // another call in the meantime closes this client and builds another.
        sharedClient = client

        // Ensures `cb` is told about a setup failure at most once.
        val notified = AtomicBoolean(false)
        // A successful setup runs the block with the new client. A failed setup or a later
        // disconnect goes to reportUnavailable.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    block(client)
                } else {
                    reportUnavailable(notified, cb, activity, billingResult.responseCode, billingResult.debugMessage)
                }
            }
            override fun onBillingServiceDisconnected() {
                sharedClient = null
                reportUnavailable(notified, cb, activity, -1, "service disconnected")
            }
        })
    }

    /**
     * compareAndSet lets only the first failure through to cb. A successful setup does not set the
     * flag, so a disconnect after a good setup still reports once.
     */
    private fun reportUnavailable(
        notified: AtomicBoolean,
        cb: Callback,
        activity: Activity,
        code: Int,
        msg: String?
    ) {
        if (!notified.compareAndSet(false, true)) return
        Log.w(TAG, "billing unavailable: $code $msg")
        val reason = activity.getString(R.string.billing_store_unavailable, code, msg)
        cb.onResult(false, reason, false)
    }

    /**
     * Send the token to the server and finalise. `acknowledgePurchase` is fired only when the
     * server returned active.
     */
    private fun verify(client: BillingClient, activity: Activity, purchase: Purchase, cb: Callback) {
        // Runs on the io thread, so cb is called there rather than on the caller's thread.
        io.execute {
            try {
                val url = URL(LicenseApi.IAP_VERIFY)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Timeouts are 15 s to connect and 20 s to read, in milliseconds.
                    connectTimeout = 15_000
                    readTimeout = 20_000
                }
                val body = JSONObject()
                    .put("platform", "play")
                    .put("product_id", purchase.products.firstOrNull() ?: PRODUCT_UNLOCK)
                    .put("purchase_token", purchase.purchaseToken)
                    .put("package_name", "cn.taldalia.player")
                    .put("purchase_state", purchase.purchaseState)
                    .toString()
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                // errorStream can be null, and then resp is empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val resp = stream?.bufferedReader()?.use { it.readText() } ?: ""
                // A non-2xx reply counts as a server decision, so it is reported as authoritative
                // with up to 300 characters of the body.
                if (code !in 200..299) {
                    Log.w(TAG, "verify http $code: ${resp.take(200)}")
                    val reason = activity.getString(R.string.billing_server_rejected, code, resp.take(300))
                    cb.onResult(false, reason, true)
                    return@execute
                }
                // A 2xx body that is not JSON throws here and ends in the catch below as not
                // authoritative.
                val o = JSONObject(resp)
                val status = o.optString("status")
                // Both fields must agree: for example {"ok":true,"status":"pending"} gives false,
                // and nothing is granted.
                val ok = o.optBoolean("ok", false) && status == "active"
                if (ok) {
                    // The raw response is stored first and then applied, so applyToKernel reads
                    // the new entitlement.
                    EntitlementStore.grantFromPlay(activity, resp)
                    EntitlementStore.applyToKernel(activity)
                }
                // Acknowledge only after the server approved.
                if (ok && purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    // Pending purchases and purchases already acknowledged skip this step, and the
                    // acknowledge result is only logged.
                    val ack = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    client.acknowledgePurchase(ack) { ar ->
                        if (ar.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "acknowledge ok")
                        } else {
                            Log.w(TAG, "acknowledge failed: ${ar.responseCode} ${ar.debugMessage}")
                        }
                    }
                }
                // These statuses are final server decisions, so the result is authoritative.
                val authoritative = status in listOf(
                    "revoked", "expired", "wrong_machine", "wrong_product",
                    "machine_id_required", "refunded"
                )
                // On a 2xx reply the reason given to cb is the whole response body.
                cb.onResult(ok, resp, authoritative)
            } catch (t: Exception) {
                // Network errors, malformed JSON and exceptions from EntitlementStore end here,
                // reported as not authoritative.
                Log.w(TAG, "verify failed", t)
                val reason = activity.getString(R.string.billing_verify_failed, t.message.toString())
                cb.onResult(false, reason, false)
            }
        }
    }
}
