/*
 * Fetches one preview frame from the receiver over an HTTP long poll and turns every outcome into
 * a PreviewFetchResult. fetch moves the blocking work onto the IO dispatcher. fetchBlocking builds
 * the URL from the session and opens the connection with the session's factory, or the client's
 * default when the session has none. It then sets timeouts and the token header and sorts the
 * response by status code. A 200 goes to decodeFrame, which checks the content type, sequence
 * header and size before reading the JPEG body. Once a connection is open, it is disconnected on
 * every path.
 */
package com.garvano.stereorx.preview

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PreviewFrameClient(
    private val connectionFactory: PreviewConnectionFactory = PreviewConnectionFactory { url ->
        url.openConnection() as HttpURLConnection
    },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : PreviewFrameSource {
    override suspend fun fetch(
        session: PreviewSession,
        afterSequence: Long?
    ): PreviewFetchResult {
        return withContext(ioDispatcher) {
            fetchBlocking(session, afterSequence)
        }
    }

    private fun fetchBlocking(
        session: PreviewSession,
        afterSequence: Long?
    ): PreviewFetchResult {
        // A null or negative sequence becomes 0, so -5 asks for frames after 0.
        val sequence = afterSequence?.coerceAtLeast(0L) ?: 0L
        // The multi-argument URI constructor quotes illegal characters, and the query reads like
        // after=12&wait_ms=1500.
        val endpoint = URI("http", null, session.ip, session.port, FRAME_PATH, "after=$sequence&wait_ms=$LONG_POLL_MS", null)
            .toURL()

        // If the connection cannot even be opened, there is nothing to disconnect, so the method
        // returns before the try/finally.
        val connection = runCatching {
            val factory = session.connectionFactory ?: connectionFactory
            factory.open(endpoint)
        }
            .getOrElse { return PreviewFetchResult.EndpointUnavailable }

        return try {
            val statusCode = try {
                connection.requestMethod = "GET"
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.useCaches = false
                connection.instanceFollowRedirects = false
                connection.setRequestProperty(TOKEN_HEADER, session.token)
                // Reading responseCode sends the request, so a refused connection or a timeout
                // lands here as EndpointUnavailable rather than RetryableFailure; the early return
                // still runs the finally block.
                connection.responseCode
            } catch (_: Exception) {
                return PreviewFetchResult.EndpointUnavailable
            }
            try {
                when (statusCode) {
                    HttpURLConnection.HTTP_OK -> decodeFrame(connection)
                    HttpURLConnection.HTTP_NO_CONTENT -> PreviewFetchResult.NoNewFrame
                    HttpURLConnection.HTTP_UNAUTHORIZED -> PreviewFetchResult.SessionExpired
                    HttpURLConnection.HTTP_UNAVAILABLE -> PreviewFetchResult.ReceiverUnavailable
                    else -> PreviewFetchResult.RetryableFailure
                }
            } catch (_: Exception) {
                PreviewFetchResult.RetryableFailure
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeFrame(connection: HttpURLConnection): PreviewFetchResult {
        // This drops parameters, so "image/jpeg; q=1" compares as "image/jpeg".
        val contentType = connection.contentType
            ?.substringBefore(';')
            ?.trim()
        if (contentType != JPEG_CONTENT_TYPE) {
            return PreviewFetchResult.RetryableFailure
        }

        // A missing, non-numeric or negative sequence rejects the frame.
        val sequence = connection.getHeaderField(SEQUENCE_HEADER)
            ?.toLongOrNull()
            ?.takeIf { value -> value >= 0L }
            ?: return PreviewFetchResult.RetryableFailure

        // contentLengthLong is -1 when the length is unknown, which passes this check, so the loop
        // below enforces the cap.
        val contentLength = connection.contentLengthLong
        if (contentLength > MAX_JPEG_BYTES) {
            return PreviewFetchResult.RetryableFailure
        }

        val bytes = connection.inputStream.use { stream ->
            val initialCapacity = if (contentLength in 1..MAX_JPEG_BYTES) {
                contentLength.toInt()
            } else {
                DEFAULT_BUFFER_BYTES
            }
            val output = ByteArrayOutputStream(initialCapacity)
            val buffer = ByteArray(DEFAULT_BUFFER_BYTES)
            var total = 0
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                total += read
                // Actual bytes are counted, so a missing or false Content-Length still stops at
                // 2,097,152 bytes; returning here still closes the stream through use.
                if (total > MAX_JPEG_BYTES) {
                    return PreviewFetchResult.RetryableFailure
                }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }

        if (bytes.isEmpty()) {
            return PreviewFetchResult.RetryableFailure
        }

        // The capture time is optional, and a missing or unparsable header gives null.
        val captureNanos = connection.getHeaderField(CAPTURE_HEADER)?.toLongOrNull()
        return PreviewFetchResult.Frame(
            PreviewFrame(
                sequence = sequence,
                captureNs = captureNanos,
                jpeg = bytes
            )
        )
    }

    private companion object {
        const val FRAME_PATH = "/preview/v1/frame"
        const val TOKEN_HEADER = "X-Preview-Token"
        const val CAPTURE_HEADER = "X-Capture-Ns"
        const val SEQUENCE_HEADER = "X-Frame-Seq"
        const val JPEG_CONTENT_TYPE = "image/jpeg"
        const val CONNECT_TIMEOUT_MS = 1_500
        const val READ_TIMEOUT_MS = 2_500
        /**
         * The 1,500 ms wait sent to the receiver leaves a 1,000 ms margin under the 2,500 ms read
         * timeout.
         */
        const val LONG_POLL_MS = 1_500
        const val MAX_JPEG_BYTES = 2 * 1024 * 1024
        const val DEFAULT_BUFFER_BYTES = 8 * 1024
    }
}
