package cn.taldalia.player

    // Shows a USB result on the UI thread.
    internal val MainActivity.usbResult: (String) -> Unit
        get() = { msg: String ->
            runOnUiThread { showUsbResult(msg) }
        }
