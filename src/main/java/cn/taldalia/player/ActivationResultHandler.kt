/*
 * Callback that, on the UI thread, logs the activation message, refreshes the licence line and
 * adds a hint on failure.
 */
package cn.taldalia.player

    internal val MainActivity.lockedActivation: (Boolean, String) -> Unit
        get() = { ok, msg ->
            runOnUiThread {
                logView.append("[code] $msg\n")
                updateLicenceLine(EntitlementStore.state(this))
                if (!ok) logView.append("[code] ${getString(R.string.lic_locked_hint)}\n")
            }
        }
