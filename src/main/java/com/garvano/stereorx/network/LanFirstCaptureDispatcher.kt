/*
 * Sends a capture over LAN when a receiver address is given, and otherwise over BLE. Any LAN
 * exception also falls back to BLE, and the result records which path ran.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.CaptureEvent
import java.util.concurrent.CancellationException

class LanFirstCaptureDispatcher(
    private val sendLan: suspend (String, ByteArray) -> CaptureEvent,
    private val sendBle: suspend (ByteArray) -> Boolean,
) {
    suspend fun send(receiverIp: String?, payload: ByteArray): CaptureDispatchResult {
        if (receiverIp.isNullOrBlank()) {
            return CaptureDispatchResult.Ble(
                sent = sendBle(payload),
                fellBackFromLan = false,
            )
        }

        return try {
            CaptureDispatchResult.Lan(sendLan(receiverIp, payload))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Only the exception's simple class name is kept, and an exception from sendBle itself
            // propagates.
            CaptureDispatchResult.Ble(
                sent = sendBle(payload),
                fellBackFromLan = true,
                lanFailure = failure.javaClass.simpleName,
            )
        }
    }
}
