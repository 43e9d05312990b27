/*
 * Sends a preview payload over LAN when a receiver address is known and the payload is not a
 * direct command, otherwise over BLE. A LAN send that throws falls back to BLE, and the result
 * records that fallback and the exception's class name. Coroutine cancellation is rethrown rather
 * than treated as a LAN failure, so a cancelled caller never triggers a BLE send.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.PreviewEvent
import java.util.concurrent.CancellationException
import org.json.JSONObject

class LanFirstPreviewDispatcher(
    private val sendLan: suspend (host: String, payload: ByteArray) -> PreviewEvent,
    private val sendBle: suspend (payload: ByteArray) -> Boolean
) {
    suspend fun send(receiverIp: String?, payload: ByteArray): PreviewDispatchResult {
        // Without a receiver address, or for direct commands, BLE is the only route.
        if (receiverIp.isNullOrBlank() || isDirectCommand(payload)) {
            return PreviewDispatchResult.Ble(sendBle(payload), fellBackFromLan = false)
        }
        return try {
            PreviewDispatchResult.Lan(sendLan(receiverIp, payload))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            // Only the class name is kept, so a thrown SocketTimeoutException gives the reason
            // "SocketTimeoutException".
            val reason = throwable::class.java.simpleName
            PreviewDispatchResult.Ble(
                sent = sendBle(payload),
                fellBackFromLan = true,
                lanFailure = reason
            )
        }
    }

    private fun isDirectCommand(payload: ByteArray): Boolean =
        runCatching {
            // A payload that is not valid UTF-8 JSON counts as not direct, so it still goes over
            // LAN when an address exists.
            JSONObject(payload.toString(Charsets.UTF_8)).optString("cmd") == "direct"
        }.getOrDefault(false)
}
