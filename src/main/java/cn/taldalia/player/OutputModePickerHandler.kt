package cn.taldalia.player

    // Applies the picked output mode; "dop" goes through the DoP gate.
    internal fun MainActivity.onPick(order: List<String>): (Int) -> Unit = { i ->
        val mode = order[i]
        when (mode) {
            "native" -> {
                // Informational only.
                val msg = getString(R.string.dsd_gate_native_unavailable)
                // Nothing is applied here; the current mode stays as it was.
                logView.append("\n[set] $msg\n")
                android.widget.Toast.makeText(
                    this,
                    msg,
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }

            "dop" -> gateDopOrExplain()
            else -> setOutputModeNow(mode)
        }
    }
