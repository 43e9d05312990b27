/*
 * Runs receiver control calls over a pluggable transport. Each public method picks a verb and
 * path, and one shared helper builds the request, executes it on the IO dispatcher and decodes the
 * raw reply bytes into a typed event or status. GET variants send no body, and POST variants carry
 * the caller's payload.
 */
package com.garvano.stereorx.network

import com.garvano.stereorx.protocol.CaptureEvent
import com.garvano.stereorx.protocol.PreviewEvent
import com.garvano.stereorx.protocol.ReceiverStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LanControlClient(
    private val transport: LanControlTransport = UrlConnectionLanControlTransport(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * capture and sendCapture share one path and decoder and differ only in verb and body.
     */
    suspend fun capture(receiverIp: String): CaptureEvent =
        request(receiverIp, "GET", CAPTURE_PATH, null, CaptureEvent::decode)

    suspend fun sendCapture(receiverIp: String, payload: ByteArray): CaptureEvent =
        request(receiverIp, "POST", CAPTURE_PATH, payload, CaptureEvent::decode)

    suspend fun status(receiverIp: String): ReceiverStatus =
        request(receiverIp, "GET", STATUS_PATH, null, ReceiverStatus::decode)

    suspend fun preview(receiverIp: String): PreviewEvent =
        request(receiverIp, "GET", PREVIEW_PATH, null, PreviewEvent::decode)

    suspend fun sendPreview(receiverIp: String, payload: ByteArray): PreviewEvent =
        request(receiverIp, "POST", PREVIEW_PATH, payload, PreviewEvent::decode)

    private suspend fun <T> request(
        receiverIp: String,
        method: String,
        path: String,
        body: ByteArray?,
        decode: (ByteArray) -> T,
    ): T =
        withContext(ioDispatcher) {
            // withContext moves the non-suspending transport call off the caller's dispatcher. Any
            // transport or decode exception reaches the caller.
            decode(
                transport.execute(
                    LanControlRequest(
                        receiverIp = receiverIp,
                        method = method,
                        path = path,
                        body = body,
                    ),
                ),
            )
        }

    private companion object {
        const val CAPTURE_PATH = "/control/v1/capture"
        const val STATUS_PATH = "/control/v1/status"
        const val PREVIEW_PATH = "/control/v1/preview"
    }
}
