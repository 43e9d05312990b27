// Stand-in for the receiver device's LAN side: the plain-HTTP control API and preview endpoints of one
// StandInReceiver, bound to that receiver's loopback address (127.0.0.x) on its port, so several run at once.
package com.garvano.stereorx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaCodec
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StandInLanServer(val receiver: StandInReceiver) : Closeable {
    private val threads = Executors.newCachedThreadPool { task -> Thread(task, "lan-${receiver.lanIp}").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(receiver.lanIp), receiver.lanPort), 16)

    init {
        require(InetAddress.getByName(receiver.lanIp).isLoopbackAddress) { "stand-ins bind loopback addresses only" }
        server.executor = threads
        server.createContext("/control/v1/status") { exchange -> json(exchange) { receiver.statusJson() } }
        server.createContext("/control/v1/capture") { exchange ->
            json(exchange) { body -> body?.let(receiver::captureCommand) ?: receiver.captureStateJson() }
        }
        server.createContext("/control/v1/preview") { exchange ->
            json(exchange) { body -> body?.let(receiver::previewCommand) ?: receiver.previewEventJson() }
        }
        server.createContext("/preview/v2/stream", ::stream)
        server.createContext("/preview/v1/frame", ::frame)
        server.start()
        registerHevcDecoder()
    }

    /** GET answers [reply] with no body; POST hands it the parsed command. Bad JSON or a missing key is a 400. */
    private fun json(exchange: HttpExchange, reply: (JSONObject?) -> JSONObject) = respond(exchange) {
        val body = when (exchange.requestMethod) {
            "GET" -> null
            "POST" -> runCatching { JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8)) }
                .getOrElse { return@respond exchange.sendResponseHeaders(400, -1) }
            else -> return@respond exchange.sendResponseHeaders(405, -1)
        }
        val bytes = runCatching { reply(body).toString().toByteArray() }
            .getOrElse { return@respond exchange.sendResponseHeaders(400, -1) }
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Preview status gate shared by both preview endpoints: null when the token's session may be served. */
    private fun refusal(exchange: HttpExchange, transport: String): Int? = when {
        !receiver.cameraPresent -> 503
        !receiver.previewTokenValid(exchange.requestHeaders.getFirst(TOKEN_HEADER)) -> 401
        receiver.previewTransport != transport -> 404
        else -> null
    }

    /** SRXH265 container: header, then one access unit per camera frame, heartbeats while no frame comes. */
    private fun stream(exchange: HttpExchange) = respond(exchange) {
        refusal(exchange, "h265")?.let { return@respond exchange.sendResponseHeaders(it, -1) }
        val token = exchange.requestHeaders.getFirst(TOKEN_HEADER)
        exchange.responseHeaders.set("Content-Type", "application/vnd.stereorx.h265")
        exchange.sendResponseHeaders(200, 0)
        val out = DataOutputStream(exchange.responseBody)
        try {
            out.write(STREAM_MAGIC)
            out.flush()
            var last = receiver.previewFrameSeq
            var sent = 0
            while (receiver.previewTokenValid(token)) {
                val sequence = receiver.awaitPreviewFrame(token, last, HEARTBEAT_MS)
                if (sequence == null) {
                    out.writeLong(0); out.writeLong(0); out.writeInt(0)
                } else {
                    val unit = receiver.h265AccessUnit(sequence, keyframe = sent % KEYFRAME_INTERVAL == 0)
                    out.writeLong(sequence); out.writeLong(System.nanoTime()); out.writeInt(unit.size)
                    out.write(unit)
                    last = sequence
                    sent++
                }
                out.flush()
            }
        } catch (_: IOException) {
            // The app closed the stream.
        }
    }

    /** JPEG long poll: a frame newer than `after`, or 204 once `wait_ms` passes without one. */
    private fun frame(exchange: HttpExchange) = respond(exchange) {
        refusal(exchange, "jpeg")?.let { return@respond exchange.sendResponseHeaders(it, -1) }
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val token = exchange.requestHeaders.getFirst(TOKEN_HEADER)
        val sequence = receiver.awaitPreviewFrame(token, query["after"]?.toLongOrNull() ?: 0, query["wait_ms"]?.toLongOrNull() ?: 0)
            ?: return@respond exchange.sendResponseHeaders(204, -1)
        val jpeg = jpegFrame(sequence)
        exchange.responseHeaders.set("Content-Type", "image/jpeg")
        exchange.responseHeaders.set("X-Frame-Seq", sequence.toString())
        exchange.responseHeaders.set("X-Capture-Ns", System.nanoTime().toString())
        exchange.sendResponseHeaders(200, jpeg.size.toLong())
        exchange.responseBody.write(jpeg)
    }

    private fun jpegFrame(sequence: Long): ByteArray {
        val image = BufferedImage(receiver.previewWidth / 10, receiver.previewHeight / 10, BufferedImage.TYPE_INT_RGB)
        val shade = (sequence * 16 % 256).toInt()
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, (shade shl 16) or (x * 4 shl 8) or y * 8)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private inline fun respond(exchange: HttpExchange, block: () -> Unit) {
        try {
            block()
        } finally {
            exchange.close()
        }
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        private const val TOKEN_HEADER = "X-Preview-Token"
        private const val HEARTBEAT_MS = 1_000L
        private const val KEYFRAME_INTERVAL = 30
        private val STREAM_MAGIC = "SRXH265".toByteArray() + 1

        /**
         * Registers a `video/hevc` decoder with Robolectric's MediaCodec shadow (codecs are reset between tests; each
         * new server registers it) so that MediaCodecH265PreviewPlayer can decode the stand-in's stream.
         * The decoder emits one output buffer per access unit it is fed.
         */
        fun registerHevcDecoder() {
            // This decoder copies each input buffer into its output unchanged, so the app gets
            // back the access-unit bytes instead of pictures; a real Android HEVC decoder outputs
            // decoded frames instead.
            ShadowMediaCodec.addDecoder(
                "video/hevc",
                ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) },
            )
        }
    }
}
