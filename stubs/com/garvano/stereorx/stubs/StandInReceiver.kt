// Stand-in for the receiver device ("hat"): one receiver's state, shared by its LAN side (StandInLanServer)
// and its BLE side. Not the device's firmware: a plain replacement that lets the app's code run under test.
package com.garvano.stereorx.stubs

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Receiver number [index] (1, 2, …) is advertised as `receiver-01-00N`, has the BLE address `02:00:00:00:01:NN`
 * and answers on the loopback address `127.0.0.(N+1)`. Capture and preview commands come in as the JSON the app
 * writes (ProtocolCommands) over either channel, and each reply or later state change goes out as event JSON to
 * the caller and to every listener (channel "capture" or "preview").
 */
class StandInReceiver(
    val index: Int = 1,
    val lanPort: Int = LAN_PORT,
) : Closeable {
    val advertisedName = "receiver-01-%03d".format(index)
    val bleAddress = "02:00:00:00:01:%02X".format(index)
    val lanIp = "127.0.0.${index + 1}"
    val receiverEpoch = "epoch-%08x".format(random.nextInt())

    private val lock = ReentrantLock()
    private val frameTick = lock.newCondition()
    private val clock = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, advertisedName).apply { isDaemon = true } }
    private val listeners = mutableListOf<(String, JSONObject) -> Unit>()

    // Status
    private var statusSeq = 0L
    @Volatile
    var cameraPresent = true
    var imuPresent = true
    var ssdOk = true
    var freeGb = 512.0
    var error: String? = null
    var wifiSsid: String? = null
    var lanConnected = true
    var bleSecurity = "open"
    var bleBonded = false
    var previewSupported = true

    // Capture
    var captureState = "idle"
        private set
    private var captureRequestId: Int? = null
    private var captureCommand: String? = null
    private var profile: String? = null
    private var sessionId: String? = null
    private var recordingStartedMs: Long? = null
    private var sessionCount = 0
    var captureApplyMs = 200L

    // Preview
    var offersH265 = true
    @Volatile
    var previewStartMs = 0L
    var previewLeaseMs = 30_000L
    var previewFps = 10
    var previewWidth = 640
    var previewHeight = 180
    @Volatile
    var previewFramesPaused = false
    @Volatile
    var previewToken: String? = null
        private set
    var previewTransport: String? = null
        private set
    val previewPort get() = lanPort
    private var previewExpiresMs = 0L
    private var previewEvent = JSONObject().put("v", 1).put("event", "preview").put("state", "idle")
    private var pendingPreview: ScheduledFuture<*>? = null
    private var frameTask: ScheduledFuture<*>? = null
    @Volatile
    var previewFrameSeq = 0L
        private set
    val previewRequests: MutableList<String> = CopyOnWriteArrayList()

    fun addListener(listener: (String, JSONObject) -> Unit) = lock.withLock { listeners += listener }

    private fun emit(channel: String, event: JSONObject): JSONObject {
        listeners.toList().forEach { it(channel, event) }
        return event
    }

    /** Status JSON as the app decodes it (ReceiverStatus); each call is a new sample with a higher status_seq. */
    fun statusJson(): JSONObject = lock.withLock {
        val recording = captureState == "recording"
        JSONObject()
            .put("rec", recording)
            .put("dur", recordingStartedMs?.takeIf { recording }?.let { (now() - it) / 1000 } ?: 0)
            .put("free_gb", freeGb)
            .put("ssd", true).put("ssd_ok", ssdOk).put("store", "ssd")
            .put("cam", cameraPresent).put("imu", imuPresent)
            .put("ip", lanIp.takeIf { lanConnected })
            .put("ssid", wifiSsid)
            .put("err", error)
            .put("ble_bonded", bleBonded).put("ble_security", bleSecurity)
            .put("receiver_epoch", receiverEpoch)
            .put("status_seq", ++statusSeq)
            .put("caps", if (previewSupported) 1 else 0)
    }

    // ---- capture ----

    fun captureCommand(command: JSONObject): JSONObject {
        val req = command.getInt("req")
        return when (val cmd = command.getString("cmd")) {
            "start" -> startCapture(command.getString("profile"), req)
            "stop" -> stopCapture(req)
            else -> captureRejected(req, cmd, "unsupported")
        }
    }

    fun startCapture(profile: String, requestId: Int): JSONObject = lock.withLock {
        when {
            // The app may send one request twice (LAN, then BLE): the second gets the current state.
            requestId == captureRequestId && captureCommand == "start" -> captureStateJson()
            captureState != "idle" && captureState != "failed" -> captureRejected(requestId, "start", "already_recording")
            !ssdOk -> captureRejected(requestId, "start", "ssd_not_connected")
            !cameraPresent -> captureRejected(requestId, "start", "camera_unavailable")
            else -> {
                captureState = "applying"
                captureRequestId = requestId
                captureCommand = "start"
                this.profile = profile
                sessionId = "session-$index-${++sessionCount}"
                clock.schedule({ settleCapture(requestId, "applying", "recording") }, captureApplyMs, TimeUnit.MILLISECONDS)
                emit("capture", captureStateJson())
            }
        }
    }

    fun stopCapture(requestId: Int): JSONObject = lock.withLock {
        when {
            requestId == captureRequestId && captureCommand == "stop" -> captureStateJson()
            captureState != "recording" && captureState != "applying" -> captureRejected(requestId, "stop", "not_recording")
            else -> {
                captureState = "stopping"
                captureRequestId = requestId
                captureCommand = "stop"
                clock.schedule({ settleCapture(requestId, "stopping", "idle") }, captureApplyMs, TimeUnit.MILLISECONDS)
                emit("capture", captureStateJson())
            }
        }
    }

    private fun settleCapture(requestId: Int, from: String, to: String) = lock.withLock {
        if (captureRequestId != requestId || captureState != from) return@withLock
        captureState = to
        recordingStartedMs = if (to == "recording") now() else null
        emit("capture", captureStateJson())
    }

    fun captureStateJson(): JSONObject = lock.withLock {
        val json = JSONObject().put("v", 1).put("event", "capture_state")
            .put("req", captureRequestId)
            .put("state", captureState)
            .put("rec", captureState == "recording" || captureState == "stopping")
            .put("profile", profile)
            .put("session", sessionId)
        if (captureState == "recording") {
            json.put("exp_ns", if (profile == "outdoor") 1_000_000 else 8_000_000)
                .put("pulse_ns", if (profile == "outdoor") 250_000 else 2_000_000)
        }
        json
    }

    private fun captureRejected(requestId: Int, cmd: String, error: String): JSONObject =
        emit(
            "capture",
            JSONObject().put("v", 1).put("event", "capture_command")
                .put("req", requestId).put("cmd", cmd).put("accepted", false).put("err", error),
        )

    // ---- preview ----

    fun previewCommand(command: JSONObject): JSONObject {
        val req = command.getInt("req")
        lock.withLock { previewRequests += command.getString("cmd") }
        return when (val cmd = command.getString("cmd")) {
            "start" -> startPreview(req, command.optString("transport", "jpeg"))
            "renew" -> renewPreview(req)
            "stop" -> stopPreview(req)
            else -> previewEvent("failed", req).put("err", "unsupported_$cmd")
        }
    }

    /** A new session (new token) in [transport] if this receiver offers it, else JPEG; ready after previewStartMs. */
    fun startPreview(requestId: Int, transport: String): JSONObject = lock.withLock {
        if (!cameraPresent) return@withLock setPreviewEvent(previewEvent("failed", requestId).put("err", "camera_unavailable"))
        pendingPreview?.cancel(false)
        previewToken = null
        previewTransport = if (transport == "h265" && offersH265) "h265" else "jpeg"
        if (previewStartMs <= 0) return@withLock openPreview(requestId)
        pendingPreview = clock.schedule({ openPreview(requestId) }, previewStartMs, TimeUnit.MILLISECONDS)
        setPreviewEvent(previewEvent("starting", requestId))
    }

    private fun openPreview(requestId: Int): JSONObject = lock.withLock {
        previewToken = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        previewExpiresMs = now() + previewLeaseMs
        if (frameTask == null) {
            val periodMs = 1000L / previewFps
            frameTask = clock.scheduleAtFixedRate(::tickPreviewFrame, periodMs, periodMs, TimeUnit.MILLISECONDS)
        }
        setPreviewEvent(readyEvent(requestId))
    }

    fun renewPreview(requestId: Int): JSONObject = lock.withLock {
        if (!previewTokenValid(previewToken)) return@withLock setPreviewEvent(previewEvent("failed", requestId).put("err", "not_started"))
        previewExpiresMs = now() + previewLeaseMs
        setPreviewEvent(readyEvent(requestId))
    }

    fun stopPreview(requestId: Int): JSONObject = lock.withLock {
        pendingPreview?.cancel(false)
        frameTask?.cancel(false)
        frameTask = null
        previewToken = null
        frameTick.signalAll()
        setPreviewEvent(previewEvent("idle", requestId))
    }

    /** The latest preview event, as GET /control/v1/preview or a BLE read returns it. */
    fun previewEventJson(): JSONObject = lock.withLock { JSONObject(previewEvent.toString()) }

    fun previewTokenValid(token: String?): Boolean = lock.withLock {
        token != null && token == previewToken && now() < previewExpiresMs
    }

    private fun readyEvent(requestId: Int) = previewEvent("ready", requestId)
        .put("ip", lanIp).put("port", previewPort).put("token", previewToken)
        .put("transport", previewTransport).put("w", previewWidth).put("h", previewHeight).put("fps", previewFps.toDouble())

    private fun previewEvent(state: String, requestId: Int) =
        JSONObject().put("v", 1).put("event", "preview").put("state", state).put("req", requestId)

    private fun setPreviewEvent(event: JSONObject): JSONObject {
        previewEvent = event
        return emit("preview", JSONObject(event.toString()))
    }

    private fun tickPreviewFrame() = lock.withLock {
        if (previewToken == null || previewFramesPaused) return@withLock
        previewFrameSeq++
        frameTick.signalAll()
    }

    /**
     * Waits up to [waitMs] for a frame newer than [afterSequence] in the session of [token]; null when none came
     * in time or the session ended.
     */
    fun awaitPreviewFrame(token: String, afterSequence: Long, waitMs: Long): Long? = lock.withLock {
        var leftNs = TimeUnit.MILLISECONDS.toNanos(waitMs)
        while (previewTokenValid(token) && previewFrameSeq <= afterSequence && leftNs > 0) {
            leftNs = frameTick.awaitNanos(leftNs)
        }
        previewFrameSeq.takeIf { previewTokenValid(token) && it > afterSequence }
    }

    /** One H.265 access unit in Annex-B form; a keyframe carries VPS, SPS and PPS in-band before its IDR slice. */
    fun h265AccessUnit(sequence: Long, keyframe: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        fun nal(type: Int, payload: ByteArray) {
            out.write(byteArrayOf(0, 0, 0, 1, (type shl 1).toByte(), 1))
            out.write(payload)
        }
        if (keyframe) {
            nal(NAL_VPS, byteArrayOf(0x0c, 0x01, 0xff.toByte(), 0xff.toByte(), 0x01, 0x60))
            nal(NAL_SPS, byteArrayOf(0x01, 0x01, 0x60, (previewWidth shr 8).toByte(), previewWidth.toByte(), (previewHeight shr 8).toByte(), previewHeight.toByte()))
            nal(NAL_PPS, byteArrayOf(0xc1.toByte(), 0x72, 0xb4.toByte(), 0x62, 0x40))
        }
        nal(if (keyframe) NAL_IDR_W_RADL else NAL_TRAIL_R, ByteArray(8) { i -> (sequence shr (8 * (7 - i))).toByte() })
        return out.toByteArray()
    }

    fun now(): Long = System.currentTimeMillis()

    override fun close() {
        clock.shutdownNow()
    }

    companion object {
        const val LAN_PORT = 8766
        private const val NAL_TRAIL_R = 1
        private const val NAL_IDR_W_RADL = 19
        private const val NAL_VPS = 32
        private const val NAL_SPS = 33
        private const val NAL_PPS = 34
        private val random = SecureRandom()
    }
}
