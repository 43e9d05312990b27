/*
 * Sends a LAN control request as plain HTTP to an IPv4 receiver on a fixed port and returns the
 * response body. execute checks the address, sets timeouts and JSON headers, and streams any
 * request body with a fixed length. It then reads the success or error stream under a size cap.
 * Non-2xx codes throw IOException after that body is read, and the connection is disconnected in
 * the finally block once it has been created.
 */
package com.garvano.stereorx.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class UrlConnectionLanControlTransport(
    private val port: Int = LAN_CONTROL_PORT,
    private val connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    private val readTimeoutMs: Int = READ_TIMEOUT_MS,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) : LanControlTransport {
    override fun execute(request: LanControlRequest): ByteArray {
        // The require throws IllegalArgumentException before the factory is called, so no
        // connection is opened for a hostname or an IPv6 address.
        require(isIpv4Address(request.receiverIp)) { "receiver address must be IPv4" }

        val connection = connectionFactory(URL("http://${request.receiverIp}:$port${request.path}"))
        return try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")

            val body = request.body
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixed-length mode sends a Content-Length equal to body.size and streams the body
                // without buffering it in the connection.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { stream -> stream.write(body) }
            }

            val code = connection.responseCode
            // A null stream becomes an empty array, so a response with no body still yields a
            // result.
            val response = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.use { stream -> stream.readBounded() } ?: ByteArray(0)

            // Any error body has already been read but is dropped; only the status code reaches
            // the message.
            if (code !in 200..299) {
                throw IOException("LAN control returned HTTP $code")
            }
            response
        } finally {
            connection.disconnect()
        }
    }

    // Reads the whole stream, failing once it exceeds MAX_RESPONSE_BYTES.
    private fun InputStream.readBounded(): ByteArray {
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(2048)
        while (true) {
            val count = read(chunk)
            if (count < 0) {
                break
            }
            // The size check runs before each write, so exactly 16384 bytes pass and 16385 bytes
            // throw.
            if (output.size() + count > MAX_RESPONSE_BYTES) {
                throw IOException("LAN control response was too large")
            }
            output.write(chunk, 0, count)
        }
        return output.toByteArray()
    }

    private fun isIpv4Address(address: String): Boolean {
        val parts = address.split('.')
        if (parts.size != 4) {
            return false
        }
        return parts.all { part ->
            val value = part.toIntOrNull()
            part.isNotEmpty() &&
                part.length <= 3 &&
                part.all(Char::isDigit) &&
                value in 0..255
        }
    }

    private companion object {
        const val LAN_CONTROL_PORT = 8766
        const val CONNECT_TIMEOUT_MS = 1_500
        const val READ_TIMEOUT_MS = 3_000
        const val MAX_RESPONSE_BYTES = 16 * 1024
    }
}
