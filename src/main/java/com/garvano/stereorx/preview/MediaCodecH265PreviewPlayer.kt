/*
 * Plays an H.265 preview stream fetched over HTTP onto an Android Surface through MediaCodec. play
 * waits for a non-null surface, then runs a blocking loop on the IO dispatcher. The loop opens the
 * connection, checks the status and content type, reads records, queues access units into the
 * decoder and drains decoded output to the surface. The surface flow and activeConnection are
 * shared between that loop and setSurface or stop, and either call disconnects the open connection
 * so a blocked read fails. Each run maps its outcome to a NativePreviewResult and releases the
 * codec and the connection on the way out.
 */
package com.garvano.stereorx.preview

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import com.garvano.stereorx.protocol.PreviewTransport
import java.io.EOFException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class MediaCodecH265PreviewPlayer(
    private val connectionFactory: PreviewConnectionFactory = PreviewConnectionFactory {
        it.openConnection() as HttpURLConnection
    },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : NativePreviewPlayer {
    // Written by the play loop and read by setSurface and stop from other threads, so it is
    // volatile; finally resets it to null.
    @Volatile
    private var activeConnection: HttpURLConnection? = null
    private val surface = MutableStateFlow<Surface?>(null)

    override fun setSurface(surface: Surface?) {
        // Identity check, so setting the same surface again leaves a running stream untouched.
        if (this.surface.value === surface) return
        this.surface.value = surface
        // Disconnecting unblocks a pending read, and the loop also stops because surface.value no
        // longer matches the surface it captured.
        activeConnection?.disconnect()
    }

    override suspend fun play(
        session: PreviewSession,
        onEvent: (NativePreviewEvent) -> Unit,
    ): NativePreviewResult {
        // Non-H265 sessions fail with IllegalArgumentException before any I/O.
        require(session.transport == PreviewTransport.H265)
        // Suspends until a surface is set, and that surface is kept for the whole run.
        val renderSurface = surface.filterNotNull().first()
        return withContext(ioDispatcher) {
            playBlocking(session, renderSurface, onEvent)
        }
    }

    override fun stop() {
        activeConnection?.disconnect()
    }

    private suspend fun playBlocking(
        session: PreviewSession,
        renderSurface: Surface,
        onEvent: (NativePreviewEvent) -> Unit,
    ): NativePreviewResult {
        val url = URI("http", null, session.ip, session.port, STREAM_PATH, null, null).toURL()
        // Any failure while opening maps to EndpointUnavailable; activeConnection is not yet set,
        // so there is nothing to clean up.
        val connection = runCatching {
            (session.connectionFactory ?: connectionFactory).open(url)
        }.getOrElse { return NativePreviewResult.EndpointUnavailable }
        activeConnection = connection
        var decoder: DecoderState? = null
        // Separates an IOException before any response (EndpointUnavailable) from one after it
        // (RetryableFailure).
        var connected = false

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty(TOKEN_HEADER, session.token)

            // Reading responseCode sends the request, so connection errors surface here while
            // connected is still false.
            val status = connection.responseCode
            connected = true
            if (status != HttpURLConnection.HTTP_OK) {
                // For example, 503 gives ReceiverUnavailable, 401 gives SessionExpired, and 404
                // gives RetryableFailure.
                return when (status) {
                    HttpURLConnection.HTTP_UNAVAILABLE -> NativePreviewResult.ReceiverUnavailable
                    HttpURLConnection.HTTP_UNAUTHORIZED -> NativePreviewResult.SessionExpired
                    else -> NativePreviewResult.RetryableFailure
                }
            }
            // Parameters after ';' are ignored, so the base type followed by "; charset=x" still
            // matches, while a missing content type does not.
            if (connection.contentType?.substringBefore(';')?.trim() != H265_CONTENT_TYPE) {
                return NativePreviewResult.RetryableFailure
            }

            val reader = H265StreamReader(connection.inputStream)
            // The header is read before Connected is sent, so that event implies a valid header.
            reader.readHeader()
            onEvent(NativePreviewEvent.Connected)
            decoder = createDecoder(session, renderSurface, onEvent)

            // A surface swap ends the loop, and the run then returns RetryableFailure.
            while (surface.value === renderSurface) {
                currentCoroutineContext().ensureActive()
                when (val record = reader.next()) {
                    H265StreamRecord.Heartbeat -> drain(decoder)
                    is H265StreamRecord.AccessUnit -> {
                        queue(decoder, record.value)
                        drain(decoder)
                    }
                }
            }
            NativePreviewResult.RetryableFailure
        } catch (_: EOFException) {
            NativePreviewResult.RetryableFailure
        } catch (_: IOException) {
            if (connected) NativePreviewResult.RetryableFailure else NativePreviewResult.EndpointUnavailable
        } catch (_: Exception) {
            NativePreviewResult.RetryableFailure
        } finally {
            activeConnection = null
            decoder?.let {
                runCatching { it.codec.stop() }
                runCatching { it.codec.release() }
            }
            connection.disconnect()
        }
    }

    private fun createDecoder(
        session: PreviewSession,
        surface: Surface,
        onEvent: (NativePreviewEvent) -> Unit,
    ): DecoderState {
        // Keys are presentation times in microseconds; drain uses them to match output buffers
        // back to queued units.
        val sequences = ConcurrentHashMap<Long, H265AccessUnit>()
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_HEVC,
            session.width,
            session.height,
        )
        // Input buffers are sized to the reader's largest accepted unit.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, H265StreamReader.MAX_ACCESS_UNIT_BYTES)
        // The low-latency key only exists from API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        // A codec that fails to configure or start is released here; playBlocking never sees it.
        runCatching {
            codec.configure(format, surface, null, 0)
            codec.start()
        }.onFailure { codec.release() }.getOrThrow()
        return DecoderState(codec, sequences, onEvent)
    }

    private suspend fun queue(decoder: DecoderState, accessUnit: H265AccessUnit) {
        // For example, 1_234_567_890 ns becomes 1_234_567 µs; two units in the same microsecond
        // share a key, and the later one overwrites the earlier.
        val informationalPresentationTimeUs = accessUnit.captureNs / 1_000L
        while (true) {
            currentCoroutineContext().ensureActive()
            // Waits up to INPUT_TIMEOUT_US for a free buffer; if none comes, it drains output to
            // free the decoder and retries, checking for cancellation each round.
            val index = decoder.codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index >= 0) {
                val input = requireNotNull(decoder.codec.getInputBuffer(index))
                // An oversized unit throws, and playBlocking turns that into RetryableFailure.
                require(accessUnit.payload.size <= input.capacity()) {
                    "native preview access unit exceeds decoder input capacity"
                }
                input.clear()
                input.put(accessUnit.payload)
                // Recorded before queueing, so drain can already find it.
                decoder.sequences[informationalPresentationTimeUs] = accessUnit
                decoder.latestAccessUnit = accessUnit
                decoder.codec.queueInputBuffer(
                    index,
                    0,
                    accessUnit.payload.size,
                    informationalPresentationTimeUs,
                    0,
                )
                return
            }
            drain(decoder)
        }
    }

    private fun drain(decoder: DecoderState) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // A zero timeout keeps this non-blocking; any negative status ends the drain.
            val index = decoder.codec.dequeueOutputBuffer(info, 0)
            if (index < 0) return
            // Output without a known timestamp is attributed to the most recently queued unit.
            val renderable = decoder.sequences.remove(info.presentationTimeUs) ?: decoder.latestAccessUnit
            // Passing true renders the buffer to the surface.
            decoder.codec.releaseOutputBuffer(index, true)
            // compareAndSet makes FirstFrameRendered fire at most once per decoder.
            if (renderable != null && decoder.firstFrameReported.compareAndSet(false, true)) {
                decoder.onEvent(
                    NativePreviewEvent.FirstFrameRendered(renderable.sequence, renderable.captureNs),
                )
            }
        }
    }

    // Holds the state of one play run, shared between queue and drain.
    private class DecoderState(
        val codec: MediaCodec,
        val sequences: ConcurrentHashMap<Long, H265AccessUnit>,
        val onEvent: (NativePreviewEvent) -> Unit,
    ) {
        val firstFrameReported = AtomicBoolean(false)

        @Volatile
        var latestAccessUnit: H265AccessUnit? = null
    }

    private companion object {
        const val STREAM_PATH = "/preview/v2/stream"
        const val H265_CONTENT_TYPE = "application/vnd.stereorx.h265"
        const val TOKEN_HEADER = "X-Preview-Token"
        const val CONNECT_TIMEOUT_MS = 1_500
        const val READ_TIMEOUT_MS = 3_500
        /**
         * 10_000 µs is 10 ms per dequeue attempt.
         */
        const val INPUT_TIMEOUT_US = 10_000L
    }
}
