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
    var receiverEpoch = "epoch-%08x".format(random.nextInt())
        private set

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
        // Unlike a slice as H.265 defines it, this one has no slice header and no coded picture
        // data: its payload is only the sequence number as 8 big-endian bytes, so sequence 258
        // gives 00 00 00 00 00 00 01 02 after the two-byte NAL header.
        nal(if (keyframe) NAL_IDR_W_RADL else NAL_TRAIL_R, ByteArray(8) { i -> (sequence shr (8 * (7 - i))).toByte() })
        return out.toByteArray()
    }

    // ---- BLE only: Wi-Fi, recorded sessions, upload, partner code, OTA (channels "wifi", "upload", "ota") ----

    /** A network this receiver can see; [password] is null for an open network. */
    class VisibleNetwork(val ssid: String, val signal: Int, val password: String?)

    class RecordedSession(val id: String, val startedUnixMs: Long, val stoppedUnixMs: Long, val bytes: Long) {
        var state = "local"
        var sent = 0L
    }

    val visibleNetworks = mutableListOf(
        VisibleNetwork("FieldKit", -48, "stereo-field"),
        VisibleNetwork("Cafe Guest", -71, null),
    )
    var wifiConnectMs = 100L
    private var wifiState = "disconnected"
    private var wifiRequestId: Int? = null
    private var wifiScanId = 0

    val sessions = mutableListOf<RecordedSession>()
    private var recordingSession: Pair<String, Long>? = null
    private var sessionListId = 0
    var recordedBytesPerSecond = 40_000_000L
    var uploadBytesPerSecond = 400_000_000L
    var progressTickMs = 50L
    private var uploadState = "idle"
    private var uploadRequestId: Int? = null
    private var uploadRun = 0
    private var uploadTask: ScheduledFuture<*>? = null

    /** Partner codes this receiver's upload service knows, with the organisation each names. */
    val knownPartners = mutableMapOf("STEREO01" to "Stereo Field Team")
    var partnerCode: String? = null
        private set

    var installedBuild = 100
        private set
    var availableBuild = 101
    var otaBytes = 8_000_000L
    private var otaState = "idle"
    private var otaRequestId: Int? = null
    private var otaSent = 0L
    private var otaError: String? = null
    private var otaTask: ScheduledFuture<*>? = null

    init {
        // A capture that goes from recording back to idle leaves a recorded session behind.
        addListener { channel, event ->
            if (channel != "capture") return@addListener
            when (event.optString("state")) {
                "recording" -> recordingSession = event.optString("session") to now()
                "idle" -> recordingSession?.let { (id, startedMs) ->
                    val stoppedMs = now()
                    sessions += RecordedSession(id, startedMs, stoppedMs, (stoppedMs - startedMs + 1) * recordedBytesPerSecond / 1000)
                    recordingSession = null
                }
            }
        }
    }

    fun wifiCommand(command: JSONObject): JSONObject = lock.withLock {
        when (val cmd = command.getString("cmd")) {
            "scan" -> {
                val scan = ++wifiScanId
                emit("wifi", JSONObject().put("event", "wifi_scan_started").put("scan", scan))
                visibleNetworks.forEach { network ->
                    emit(
                        "wifi",
                        JSONObject().put("event", "wifi_network").put("scan", scan).put("ssid", network.ssid)
                            .put("signal", network.signal).put("secure", network.password != null),
                    )
                }
                emit("wifi", JSONObject().put("event", "wifi_scan_finished").put("scan", scan).put("count", visibleNetworks.size))
            }
            "connect" -> {
                val ssid = command.getString("ssid")
                val password = command.optString("password", "").ifEmpty { null }
                val requestId = command.optInt("req")
                wifiRequestId = requestId
                wifiState = "connecting"
                wifiSsid = ssid
                lanConnected = false
                emit("wifi", wifiStateJson())
                clock.schedule({ joinNetwork(requestId, ssid, password) }, wifiConnectMs, TimeUnit.MILLISECONDS)
                wifiStateJson()
            }
            else -> emit("wifi", JSONObject().put("event", "wifi_scan_failed").put("err", "unsupported_$cmd"))
        }
    }

    private fun joinNetwork(requestId: Int, ssid: String, password: String?) = lock.withLock {
        if (wifiRequestId != requestId) return@withLock
        val network = visibleNetworks.firstOrNull { it.ssid == ssid }
        wifiState = when {
            network == null -> "failed"
            network.password != password -> "auth_failed"
            else -> "connected"
        }
        lanConnected = wifiState == "connected"
        if (!lanConnected) wifiSsid = null
        emit("wifi", wifiStateJson())
        // The upload state carries the receiver's internet reachability, so it goes out again on a network change.
        if (lanConnected && uploadState == "waiting_network") startUploadTicks() else emit("upload", uploadStateJson())
    }

    fun wifiStateJson(): JSONObject = lock.withLock {
        JSONObject().put("event", "wifi_state").put("req", wifiRequestId).put("state", wifiState)
            .put("connected", wifiState == "connected").put("ssid", wifiSsid)
            .put("ip", lanIp.takeIf { wifiState == "connected" })
    }

    fun uploadCommand(command: JSONObject): JSONObject = lock.withLock {
        val requestId = command.getInt("req")
        when (val cmd = command.getString("cmd")) {
            "list_sessions" -> {
                val list = ++sessionListId
                emit("upload", uploadEvent("session_list_started", requestId).put("list", list))
                sessions.forEach { session ->
                    emit(
                        "upload",
                        uploadEvent("session", requestId).put("list", list).put("id", session.id).put("bytes", session.bytes)
                            .put("state", session.state).put("started_unix_ms", session.startedUnixMs)
                            .put("stopped_unix_ms", session.stoppedUnixMs),
                    )
                }
                emit("upload", uploadEvent("session_list_finished", requestId).put("list", list).put("count", sessions.size))
            }
            "upload_all" -> {
                val pending = sessions.filter { it.state != "uploaded" }
                if (pending.isEmpty()) return@withLock uploadRejected(requestId, cmd, "nothing_to_upload")
                pending.forEach { it.state = "queued" }
                uploadRun++
                uploadAccepted(requestId, cmd)
                startUploadTicks()
                uploadStateJson()
            }
            "pause_upload" -> {
                if (uploadState !in setOf("uploading", "waiting_network")) return@withLock uploadRejected(requestId, cmd, "not_uploading")
                uploadAccepted(requestId, cmd)
                uploadTask?.cancel(false)
                sessions.filter { it.state == "uploading" || it.state == "queued" }.forEach { it.state = "paused_user" }
                setUploadState("paused_user")
            }
            "resume_upload" -> {
                if (uploadState != "paused_user") return@withLock uploadRejected(requestId, cmd, "not_paused")
                sessions.filter { it.state == "paused_user" }.forEach { it.state = "queued" }
                uploadAccepted(requestId, cmd)
                startUploadTicks()
                uploadStateJson()
            }
            "get_partner" -> emit("upload", partnerStatus(requestId, null))
            "set_partner" -> {
                val code = command.getString("partner_code")
                if (code in knownPartners) partnerCode = code
                emit("upload", partnerStatus(requestId, if (code in knownPartners) null else "unknown_partner_code"))
            }
            else -> uploadRejected(requestId, cmd, "unsupported")
        }
    }

    private fun startUploadTicks() {
        uploadTask?.cancel(false)
        if (!lanConnected) {
            setUploadState("waiting_network")
            return
        }
        setUploadState("uploading")
        uploadTask = clock.scheduleAtFixedRate(::tickUpload, progressTickMs, progressTickMs, TimeUnit.MILLISECONDS)
    }

    private fun tickUpload() = lock.withLock {
        val session = sessions.firstOrNull { it.state == "uploading" || it.state == "queued" }
        if (session == null) {
            uploadTask?.cancel(false)
            setUploadState("complete")
            return@withLock
        }
        session.state = "uploading"
        session.sent = minOf(session.bytes, session.sent + uploadBytesPerSecond * progressTickMs / 1000)
        if (session.sent == session.bytes) session.state = "uploaded"
        setUploadState("uploading")
    }

    private fun setUploadState(state: String): JSONObject {
        uploadState = state
        return emit("upload", uploadStateJson())
    }

    fun uploadStateJson(): JSONObject = lock.withLock {
        val run = sessions.filter { it.state != "local" }
        val total = run.sumOf { it.bytes }
        val sent = run.sumOf { it.sent }
        uploadEvent("upload_state", uploadRequestId).put("state", uploadState)
            .put("queued", run.count { it.state != "uploaded" }).put("done", run.count { it.state == "uploaded" })
            .put("sent", sent).put("total", total).put("pct", if (total == 0L) 0 else (sent * 100 / total).toInt())
            .put("rate_bps", if (uploadState == "uploading") uploadBytesPerSecond * 8 else 0)
            .put("eta_s", if (uploadState == "uploading") (total - sent) / uploadBytesPerSecond else null)
            .put("session", run.firstOrNull { it.state == "uploading" }?.id)
            .put("internet", lanConnected).put("run", uploadRun)
    }

    private fun uploadAccepted(requestId: Int, cmd: String) {
        uploadRequestId = requestId
        emit("upload", uploadEvent("upload_command", requestId).put("cmd", cmd).put("accepted", true))
    }

    private fun uploadRejected(requestId: Int, cmd: String, error: String) =
        emit("upload", uploadEvent("upload_command", requestId).put("cmd", cmd).put("accepted", false).put("err", error))

    private fun partnerStatus(requestId: Int, error: String?) =
        uploadEvent("partner_status", requestId)
            .put("state", if (error != null) "rejected" else if (partnerCode != null) "configured" else "required")
            .put("organization_slug", partnerCode?.lowercase())
            .put("organization_name", partnerCode?.let(knownPartners::get))
            .put("err", error)

    private fun uploadEvent(event: String, requestId: Int?) = JSONObject().put("v", 1).put("event", event).put("req", requestId)

    fun otaCommand(command: JSONObject): JSONObject = lock.withLock {
        val requestId = command.getInt("req")
        when (val cmd = command.getString("cmd")) {
            "check_update" -> {
                if (!lanConnected) return@withLock otaRejected(requestId, cmd, "no_internet")
                otaAccepted(requestId, cmd)
                otaError = null
                setOtaState("checking")
                otaTask = clock.schedule({
                    lock.withLock { setOtaState(if (availableBuild > installedBuild) "available" else "current") }
                }, progressTickMs, TimeUnit.MILLISECONDS)
                otaStateJson()
            }
            "start_update" -> {
                if (otaState != "available") return@withLock otaRejected(requestId, cmd, "no_update")
                otaAccepted(requestId, cmd)
                otaSent = 0
                setOtaState("downloading")
                otaTask = clock.scheduleAtFixedRate(::tickOta, progressTickMs, progressTickMs, TimeUnit.MILLISECONDS)
                otaStateJson()
            }
            else -> otaRejected(requestId, cmd, "unsupported")
        }
    }

    private fun tickOta() = lock.withLock {
        when (otaState) {
            "downloading" -> {
                otaSent = minOf(otaBytes, otaSent + uploadBytesPerSecond * progressTickMs / 1000)
                setOtaState(if (otaSent == otaBytes) "verifying" else "downloading")
            }
            "verifying" -> setOtaState("staging")
            "staging" -> setOtaState("restarting")
            "restarting" -> {
                installedBuild = availableBuild
                otaTask?.cancel(false)
                setOtaState("complete")
            }
        }
    }

    private fun setOtaState(state: String): JSONObject {
        otaState = state
        return emit("ota", otaStateJson())
    }

    fun otaStateJson(): JSONObject = lock.withLock {
        JSONObject().put("v", 1).put("event", "ota_state").put("req", otaRequestId).put("state", otaState)
            .put("installed", "1.0.$installedBuild").put("build", installedBuild)
            .put("target", "1.0.$availableBuild".takeIf { availableBuild > installedBuild })
            .put("target_build", availableBuild.takeIf { it > installedBuild })
            .put("sent", otaSent).put("total", otaBytes)
            .put("err", otaError)
    }

    private fun otaAccepted(requestId: Int, cmd: String) {
        otaRequestId = requestId
        emit("ota", JSONObject().put("v", 1).put("event", "ota_command").put("req", requestId).put("cmd", cmd).put("accepted", true))
    }

    private fun otaRejected(requestId: Int, cmd: String, error: String) = emit(
        "ota",
        JSONObject().put("v", 1).put("event", "ota_command").put("req", requestId).put("cmd", cmd)
            .put("accepted", false).put("err", error),
    )

    /** Direct preview (BLE only): a preview session reached over the receiver's own Wi-Fi network. */
    fun directPreview(requestId: Int): JSONObject = lock.withLock {
        previewRequests += "direct"
        if (!cameraPresent) return@withLock setPreviewEvent(previewEvent("failed", requestId).put("err", "camera_unavailable"))
        pendingPreview?.cancel(false)
        previewTransport = if (offersH265) "h265" else "jpeg"
        previewToken = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        previewExpiresMs = now() + previewLeaseMs
        if (frameTask == null) {
            val periodMs = 1000L / previewFps
            frameTask = clock.scheduleAtFixedRate(::tickPreviewFrame, periodMs, periodMs, TimeUnit.MILLISECONDS)
        }
        setPreviewEvent(
            readyEvent(requestId).put("state", "direct").put("ssid", "DIRECT-$advertisedName")
                .put("bssid", "02:00:00:00:02:%02x".format(index)).put("psk", "direct-$receiverEpoch"),
        )
    }

    /** The receiver's software restarts while its Bluetooth link stays up: a new receiver_epoch, status_seq anew. */
    fun restart() = lock.withLock {
        receiverEpoch = "epoch-%08x".format(random.nextInt())
        statusSeq = 0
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
