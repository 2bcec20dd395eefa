package com.code.cardvpn.activity

import android.text.TextUtils
import android.view.View
import com.code.cardvpn.controller.AdmobController
import com.code.cardvpn.controller.AppState
import com.code.cardvpn.controller.EventTracker

/**
 * Updates the main screen for states 1, 2 and 3. Other states change nothing.
 */
fun MainActivity.nodeStateUpdateText(
    state: Int,
    stopState: Int?,
    vpnNoNet: Boolean?,
    stopRetry: Boolean?
) {
    when (state) {
        1 -> {
            binding.connectButton.text = "CONNECTING"
            binding.nodeLayout.visibility = View.VISIBLE
            binding.lottieView.visibility = View.VISIBLE
            binding.successLayout.visibility = View.GONE
            binding.nodeConnectingText.visibility = View.GONE

            val appState = AppState.getInstance()
            val duration = appState.duration
            val version = appState.version
            var keepConnectionInfo = false

            // -1 marks no recorded duration; stop state 2 resets it to -1. Connection info is kept
            // only when the duration is recent, version is non-empty and the node name is "US" or
            // "us". Otherwise it is cleared.
            if (duration != -1L) {
                val diff = System.currentTimeMillis() - duration
                if (diff / 1000 < 1800000L && !TextUtils.isEmpty(version)) {
                    val name = defNode?.enReadyDefinition
                    if ("US" == name || "us" == name) {
                        keepConnectionInfo = true
                    }
                }
            }

            if (!keepConnectionInfo) {
                setServerNum("")
                setErrorMessage("")
                setRemoteHost("")
                val ac = AdmobController.getInstance()
                ac.setIp("")
                ac.setMachineId("")
            }
            AppState.getInstance().setUpdating(true)
        }
        2 -> {
            setConnecting(false)
            // Drops all pending posts first, so delayed updates from an earlier connect do not
            // fire. The result shows after 1 s and the tip update after 10 s.
            mainHandler.removeCallbacksAndMessages(null)
            binding.nodeLayout.isEnabled = false
            mainHandler.postDelayed({ updateConnectedTip(false) }, 10000L)
            mainHandler.postDelayed({ showConnectedResult() }, 1000L)
            EventTracker.getInstance().logConnectEvent(
                "connect_succeed_card",
                "succeed",
                binding.serverNameText.text.toString(),
                nodeAddress,
                nodeProtocol
            )
        }
        3 -> {
            binding.nodeLayout.isEnabled = true
            binding.drawerImage.isEnabled = true
            binding.localButton.isEnabled = true
            binding.lottieView.isEnabled = true
            when (stopState) {
                1 -> {
                    showStopInterstitial()
                    presenter?.vpnLog(defNode?.evidenceId, serverNum, 4)
                }
                2 -> {
                    val appState = AppState.getInstance()
                    if (appState.duration != -1L) {
                        appState.setDuration(-1L)
                    }
                    showInterstitial(2, vpnNoNet)
                }
                3 -> {
                    showInterstitial(3)
                }
                else -> {
                    // A retry skips the delayed reset because the VPN is restarted below.
                    if (stopRetry != true) {
                        resetUiDelayed()
                    }
                }
            }
            // Applies after any stop state, including the ad paths.
            if (stopRetry == true) {
                startVpn()
            }
            // Pairs with setUpdating(true) in state 1.
            AppState.getInstance().setUpdating(false)
        }
        else -> {
            // no-op for other states
        }
    }
}
