/*
 * Ties a BLE client, a LAN control client, per-command trackers and a preview coordinator into one
 * set of StateFlows for the UI. Capture and preview commands go out through LAN-first dispatchers
 * that fall back to BLE, while upload, OTA, Wi-Fi and partner commands are plain BLE writes.
 * Replies arrive as BLE snapshots, LAN events or LAN polls, are fed into the trackers, and are
 * republished as command state flows. The receiver counts as ready when BLE is READY or a LAN
 * address is known. The collectors started at construction and the refresh, reconnect and timeout
 * jobs all share one main-thread scope, which close() cancels.
 */
package com.garvano.stereorx

import android.content.Context
import android.os.SystemClock
import android.view.Surface
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ConnectionStateTimer
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.ble.ReconnectAction
import com.garvano.stereorx.ble.ReconnectPolicy
import com.garvano.stereorx.ble.StereoRxBleClient
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.fleet.RememberedReceiver
import com.garvano.stereorx.navigation.DashboardDestination
import com.garvano.stereorx.navigation.DashboardNavigation
import com.garvano.stereorx.network.CaptureDispatchResult
import com.garvano.stereorx.network.LanControlClient
import com.garvano.stereorx.network.LanFirstCaptureDispatcher
import com.garvano.stereorx.network.LanFirstPreviewDispatcher
import com.garvano.stereorx.network.PreviewDispatchResult
import com.garvano.stereorx.preview.PreviewCoordinator
import com.garvano.stereorx.preview.PreviewFrame
import com.garvano.stereorx.preview.createDirectPreviewNetworkAcquirer
import com.garvano.stereorx.protocol.CaptureCommandIntent
import com.garvano.stereorx.protocol.CaptureCommandKind
import com.garvano.stereorx.protocol.CaptureCommandState
import com.garvano.stereorx.protocol.CaptureCommandTracker
import com.garvano.stereorx.protocol.CaptureEvent
import com.garvano.stereorx.protocol.CaptureEventKind
import com.garvano.stereorx.protocol.CaptureFailureAutoRecovery
import com.garvano.stereorx.protocol.CaptureFailureRetry
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.CaptureState
import com.garvano.stereorx.protocol.GattContract
import com.garvano.stereorx.protocol.OtaCommandKind
import com.garvano.stereorx.protocol.OtaCommandState
import com.garvano.stereorx.protocol.OtaCommandTracker
import com.garvano.stereorx.protocol.PreviewEvent
import com.garvano.stereorx.protocol.ProtocolCommands
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.RequestNonceGenerator
import com.garvano.stereorx.protocol.UploadCommandKind
import com.garvano.stereorx.protocol.UploadCommandState
import com.garvano.stereorx.protocol.UploadCommandTracker
import com.garvano.stereorx.protocol.captureConfirmationTimeoutMessage
import com.garvano.stereorx.protocol.isFailureFor
import com.garvano.stereorx.protocol.needsOtaTruthRefresh
import com.garvano.stereorx.protocol.recordingStartBlockMessage
import com.garvano.stereorx.protocol.withFallbackReceiverEpoch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * When managesOwnSelection is true, the controller reads and writes the remembered receiver in its
 * own preferences and may start BLE scans itself. When it is false, the receiver comes only from
 * initialReceiver or link(), and scanning is left to the caller.
 */
class ReceiverController(
    context: Context,
    private val diagnostics: DiagnosticRecorder,
    initialReceiver: RememberedReceiver? = null,
    private val managesOwnSelection: Boolean = true,
    initialDetailedMode: Boolean = true,
) {
    private val appContext = context.applicationContext
    private val client = StereoRxBleClient(appContext, diagnostics)
    /**
     * Stores the remembered receiver's address and name under KEY_ADDRESS and KEY_NAME.
     */
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child from cancelling the other collectors and loops.
     * Main.immediate runs every coroutine on the main thread, and the plain vars below are shared
     * with those coroutines without locks, so the public methods need to be called on the main
     * thread as well.
     */
    private val supervisorScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val nonces = RequestNonceGenerator()
    private val lanControl = LanControlClient()
    /**
     * Capture commands go over LAN when a receiver address is passed to send(), otherwise as a
     * write to the capture characteristic.
     */
    private val captureDispatcher = LanFirstCaptureDispatcher(
        sendLan = CaptureDispatcher(lanControl),
        sendBle = { payload -> client.write(GattContract.capture, payload) },
    )
    /**
     * Carries preview events obtained over LAN into the same coordinator that ingests BLE preview
     * events. The extra buffer of 16 lets emit() return without waiting while the collector in
     * observePreview is busy.
     */
    private val lanPreviewEvents = MutableSharedFlow<PreviewEvent>(extraBufferCapacity = 16)
    private val previewDispatcher = LanFirstPreviewDispatcher(
        sendLan = PreviewDispatcher(lanControl),
        sendBle = { payload -> client.write(GattContract.preview, payload) },
    )

    /**
     * An explicit initialReceiver wins over the stored one at construction, but start() reloads
     * from preferences when managesOwnSelection is set.
     */
    private var rememberedReceiver: RememberedReceiver? = initialReceiver ?: loadRemembered()
    /**
     * Holds the single live loop started by onApplicationReady; every path that starts a new loop
     * cancels the old one first.
     */
    private var truthRefreshJob: Job? = null
    private var reconnectJob: Job? = null
    private var captureTimeoutJob: Job? = null
    private var lanCapturePollJob: Job? = null
    private var uploadTimeoutJob: Job? = null
    private var otaTimeoutJob: Job? = null
    /**
     * Set only by start() and stop(). It blocks a second start() and ends the reconnect and
     * refresh loops.
     */
    private var running = false
    /**
     * Read only by the reconnect loop, so clearing it stops automatic scans and reconnects but not
     * manual connect calls.
     */
    private var autoReconnect = true
    private var appForeground = false
    /**
     * Becomes true once BLE has reported preview support and stays true until link() or
     * forgetReceiver() clears it.
     */
    private var knownPreviewSupported = false
    private var detailedMode = initialDetailedMode
    /**
     * Last status transport logged. It starts empty so the first successful refresh always records
     * its transport.
     */
    private var statusTransport = ""

    val connectionState = client.connectionState
    val connectionMessage = client.message
    val devices = client.devices
    val deviceName = client.deviceName
    val deviceAddress = client.deviceAddress
    /**
     * Turns the raw status into the status exposed to the UI; reveal() and acknowledge() change
     * how later calls to visibleStatus() filter it.
     */
    private val captureFailureRetry = CaptureFailureRetry()
    /**
     * Last status after the epoch fallback, before captureFailureRetry filtering. It is kept so
     * the visible status can be recomputed without a new read.
     */
    private var rawReceiverStatus: ReceiverStatus? = client.status.value
    private val _receiverStatus = MutableStateFlow(
        captureFailureRetry.visibleStatus(rawReceiverStatus),
    )
    val status: StateFlow<ReceiverStatus?> = _receiverStatus.asStateFlow()
    /**
     * elapsedRealtime of the last non-null status published; it stays null until one arrives.
     */
    private val _lastStatusReceivedElapsedRealtimeMs = MutableStateFlow<Long?>(null)
    val lastStatusReceivedElapsedRealtimeMs: StateFlow<Long?> =
        _lastStatusReceivedElapsedRealtimeMs.asStateFlow()
    val wifi = client.wifi
    val capture = client.capture
    val upload = client.upload
    val ota = client.ota
    /**
     * Built on the shared scope, so its coroutines end when close() cancels that scope.
     */
    private val previewCoordinator = PreviewCoordinator(
        supervisorScope,
        PreviewCommandRef(this),
        TruthReadRef(this),
        NonceRef(nonces),
        directNetworkAcquirer = createDirectPreviewNetworkAcquirer(appContext, diagnostics),
        diagnostics = diagnostics,
    )
    val previewState = previewCoordinator.state

    private val captureTracker = CaptureCommandTracker()
    private val captureFailureAutoRecovery = CaptureFailureAutoRecovery()
    private val uploadTracker = UploadCommandTracker()
    private val otaTracker = OtaCommandTracker()
    private val dashboardNavigation = DashboardNavigation(diagnostics)
    val dashboardDestination = dashboardNavigation.destination

    private val _captureCommandState = MutableStateFlow<CaptureCommandState>(CaptureCommandState.Idle)
    val captureCommandState = _captureCommandState.asStateFlow()
    private val _uploadCommandState = MutableStateFlow<UploadCommandState>(UploadCommandState.Idle)
    val uploadCommandState = _uploadCommandState.asStateFlow()
    private val _otaCommandState = MutableStateFlow<OtaCommandState>(OtaCommandState.Idle)
    val otaCommandState = _otaCommandState.asStateFlow()
    private val _actionMessage = MutableStateFlow<String?>(null)
    val actionMessage = _actionMessage.asStateFlow()
    private val _lanReceiverIp = MutableStateFlow<String?>(null)
    /**
     * Reads preferences again instead of using rememberedReceiver, so a stored receiver counts
     * even when initialReceiver is null.
     */
    private val _hasRememberedReceiver = MutableStateFlow(initialReceiver != null || loadRemembered() != null)
    val hasRememberedReceiver = _hasRememberedReceiver.asStateFlow()

    /**
     * Runs after every property above is initialized, so the collectors can safely touch the
     * trackers. The collectors live for the whole scope, independent of start() and stop().
     */
    init {
        observeCaptureEvents()
        observeReceiverStatus()
        observeUploadEvents()
        observeOtaEvents()
        observeConnectionReadiness()
        observeReceiverLanAddress()
        observePreview()
    }

    /**
     * Does nothing while already running. connectImmediately also sets autoReconnect, so
     * start(false) leaves the reconnect loop running but idle until something re-enables it.
     */
    fun start(connectImmediately: Boolean = true) {
        if (running) return
        running = true
        autoReconnect = connectImmediately
        // This replaces a receiver passed to the constructor with whatever preferences hold, which
        // may be nothing.
        if (managesOwnSelection) rememberedReceiver = loadRemembered()
        _hasRememberedReceiver.value = rememberedReceiver != null
        if (connectImmediately) {
            rememberedReceiver?.let { remembered ->
                client.connect(remembered.address, remembered.name)
            } ?: run {
                // With no remembered receiver, a scan starts only when the controller manages
                // selection; otherwise nothing connects until link() is called.
                if (managesOwnSelection) client.startScan()
            }
        }
        // The loop starts even when connectImmediately is false and only acts once autoReconnect
        // and foreground are both true.
        startReconnectLoop()
    }

    /**
     * A single manual connection attempt. It turns automatic reconnection off and does nothing
     * without a remembered receiver.
     */
    fun connectOnce() {
        autoReconnect = false
        rememberedReceiver?.let { remembered ->
            client.connect(remembered.address, remembered.name)
        }
    }

    fun restartConnectionJourney() {
        autoReconnect = false
        rememberedReceiver?.let { remembered ->
            client.restartConnectionJourney(remembered.address, remembered.name)
        }
    }

    /**
     * The reconnect loop keeps polling but takes no action until a method such as link() or
     * retryConnection() sets autoReconnect again.
     */
    fun useExternalReconnectManagement() {
        autoReconnect = false
    }

    /**
     * The capture, upload and OTA timeout jobs are not cancelled here, so a pending command can
     * still be marked failed after stop().
     */
    fun stop() {
        running = false
        // Reporting the receiver as not ready makes the coordinator stop preview before the BLE
        // client closes.
        previewCoordinator.updateReceiver(
            ready = false,
            supportsPreview = client.previewSupported.value,
        )
        reconnectJob?.cancel()
        reconnectJob = null
        truthRefreshJob?.cancel()
        truthRefreshJob = null
        lanCapturePollJob?.cancel()
        lanCapturePollJob = null
        client.close()
    }

    /**
     * The coordinator is closed before stop() runs. Cancelling the scope last ends every collector
     * and any timeout left running.
     */
    fun close() {
        previewCoordinator.close()
        stop()
        supervisorScope.cancel()
    }

    fun link(device: ReceiverDevice) {
        // The previous receiver's LAN address and remembered preview support must not carry over
        // to the newly linked device.
        _lanReceiverIp.value = null
        knownPreviewSupported = false
        // The new receiver becomes current even when preferences are not written, so reconnects
        // target it for the life of this controller.
        rememberedReceiver = RememberedReceiver(device.address, device.name)
        if (managesOwnSelection) {
            preferences.edit()
                .putString(KEY_ADDRESS, device.address)
                .putString(KEY_NAME, device.name)
                .apply()
        }
        _hasRememberedReceiver.value = true
        // Linking re-enables automatic reconnection even if an earlier call paused it.
        autoReconnect = true
        client.connect(device)
    }

    /**
     * With a remembered receiver, the current link is dropped and retried; without one, it scans,
     * whatever managesOwnSelection is set to.
     */
    fun retryConnection() {
        autoReconnect = true
        rememberedReceiver?.let { remembered ->
            client.disconnect()
            client.retry(remembered.address, remembered.name)
        } ?: client.startScan()
    }

    fun pauseReconnect() {
        autoReconnect = false
        client.disconnect()
    }

    /**
     * Clears the receiver, its LAN address and its sticky preview support, and resets dashboard
     * navigation. It leaves autoReconnect on, so the reconnect loop decides with no remembered
     * receiver.
     */
    fun forgetReceiver() {
        autoReconnect = false
        rememberedReceiver = null
        _lanReceiverIp.value = null
        knownPreviewSupported = false
        dashboardNavigation.receiverForgotten()
        if (managesOwnSelection) {
            preferences.edit().remove(KEY_ADDRESS).remove(KEY_NAME).apply()
        }
        _hasRememberedReceiver.value = false
        client.disconnect()
        autoReconnect = true
        // The scan only happens while started and when the controller picks receivers itself.
        if (running && managesOwnSelection) client.startScan()
    }

    /**
     * Turning detailed mode on while foreground and BLE-ready restarts the refresh job so the
     * upload read runs now. Turning it off takes effect on the loop's next pass, which reads
     * detailedMode each time.
     */
    fun setDetailedMode(enabled: Boolean) {
        if (detailedMode == enabled) return
        detailedMode = enabled
        if (enabled && appForeground && client.connectionState.value == BleConnectionState.READY) {
            onApplicationReady()
        }
    }

    fun clearActionMessage() {
        _actionMessage.value = null
    }

    fun selectDashboardDestination(destination: DashboardDestination) {
        dashboardNavigation.select(destination)
    }

    // The BLE client and the preview coordinator both follow the app's
    // foreground state; periodic status refresh only runs in the foreground.
    fun setAppForeground(foreground: Boolean) {
        // Repeated calls with the same value are ignored, so the client and coordinator see only
        // real changes.
        if (appForeground == foreground) return
        appForeground = foreground
        if (!foreground) {
            // The refresh loop would also stop on its own next check of appForeground; cancelling
            // here stops it at once.
            truthRefreshJob?.cancel()
            truthRefreshJob = null
        }

        client.setAppForeground(foreground)
        previewCoordinator.setForeground(foreground)

        // Only a BLE READY state restarts the refresh here. A LAN-only receiver restarts it
        // through observeReceiverLanAddress when its address appears.
        if (foreground && running && client.connectionState.value == BleConnectionState.READY) {
            onApplicationReady()
        }
    }

    fun setPreviewVisible(visible: Boolean) {
        previewCoordinator.setVisible(visible)
    }

    fun setPreviewSurface(surface: Surface?) {
        previewCoordinator.setVideoSurface(surface)
    }

    fun retryPreview() {
        previewCoordinator.retry()
    }

    fun previewFramePresented(frame: PreviewFrame) {
        previewCoordinator.framePresented(frame)
    }

    fun previewFrameDecodeFailed(frame: PreviewFrame) {
        previewCoordinator.frameDecodeFailed(frame)
    }

    fun startRecording(profile: CaptureProfile) {
        // Returns silently while a start or stop is pending; only the not-ready case sets an
        // action message.
        if (!ensureReady() || captureTracker.pending != null) return
        // Refuse the start locally while the receiver reports a condition that blocks recording.
        status.value?.recordingStartBlockMessage()?.let { reason ->
            captureTracker.fail(reason)
            publishCaptureState()
            diagnostics.record(
                DiagnosticEvent.CAPTURE_COMMAND,
                DiagnosticField.ACTION to "start_blocked",
                DiagnosticField.RESULT to "ssd_not_ready",
            )
            return
        }
        val requestId = nonces.next()
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "start_requested",
            DiagnosticField.CAPTURE_PROFILE to profile,
            DiagnosticField.REQUEST_ID to requestId,
        )
        captureTracker.requestStart(profile, requestId)
        publishCaptureState()
        // The timeout is armed before the send is launched, so a dispatch that hangs still ends in
        // a confirmation-timeout failure after 10 s.
        scheduleCaptureTimeout(requestId)
        // Sending runs in a coroutine because the LAN path suspends; the tracker is already in its
        // requesting state so further start/stop calls are refused.
        supervisorScope.launch {
            val payload = ProtocolCommands.start(profile, requestId)
            dispatchCapture(payload, requestId, "start")
        }
    }

    /**
     * Same flow as startRecording, but with no local block check and no profile.
     */
    fun stopRecording() {
        if (!ensureReady() || captureTracker.pending != null) return
        val requestId = nonces.next()
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "stop_requested",
            DiagnosticField.REQUEST_ID to requestId,
        )
        captureTracker.requestStop(requestId)
        publishCaptureState()
        scheduleCaptureTimeout(requestId)
        supervisorScope.launch {
            dispatchCapture(ProtocolCommands.stop(requestId), requestId, "stop")
        }
    }

    fun scanWifi() {
        // writeBestEffort does its own readiness check, so this call needs no guard.
        writeBestEffort(GattContract.wifi, ProtocolCommands.scanWifi())
    }

    /** Returns the request ID needed to join the matching terminal event. */
    fun connectWifi(ssid: String, password: String?): Int? {
        if (!ensureReady()) return null
        val requestId = nonces.next()
        // getOrElse is inline, so its return leaves connectWifi with null; the builder's exception
        // message becomes the action message.
        val payload = runCatching { ProtocolCommands.connectWifi(ssid, password, requestId) }
            .getOrElse { error ->
                _actionMessage.value = error.message
                return null
            }
        // The request ID is returned before the write completes, so a later write failure shows
        // only as an action message, never as a null return.
        writeBestEffort(GattContract.wifi, payload)
        return requestId
    }

    fun listSessions() {
        if (!ensureReady()) return
        // The request ID is not kept, so the reply cannot be matched to this call.
        writeBestEffort(GattContract.upload, ProtocolCommands.listSessions(nonces.next()))
    }

    fun getPartner(): Int? {
        if (!ensureReady()) return null
        val requestId = nonces.next()
        writeBestEffort(GattContract.upload, ProtocolCommands.getPartner(requestId))
        return requestId
    }

    fun setPartner(partnerCode: String): Int? {
        if (!ensureReady()) return null
        val requestId = nonces.next()
        val payload = runCatching { ProtocolCommands.setPartner(partnerCode, requestId) }
            .getOrElse { error ->
                _actionMessage.value = error.message
                return null
            }
        writeBestEffort(GattContract.upload, payload)
        return requestId
    }

    /**
     * Each of these shares requestUploadCommand, which allows one pending upload command at a
     * time.
     */
    fun uploadAll() = requestUploadCommand(UploadCommandKind.UPLOAD_ALL)
    fun pauseUpload() = requestUploadCommand(UploadCommandKind.PAUSE)
    fun resumeUpload() = requestUploadCommand(UploadCommandKind.RESUME)

    fun checkForUpdate() = requestOtaCommand(OtaCommandKind.CHECK)
    fun startUpdate() = requestOtaCommand(OtaCommandKind.UPDATE)

    fun refreshStatus() {
        if (!ensureReady()) return
        supervisorScope.launch {
            refreshReceiverStatus()
        }
    }

    /**
     * The failure is acknowledged only after a successful status refresh and only if
     * captureFailureRetry accepts that status; otherwise the tracker stays failed.
     */
    fun checkCaptureAgain() {
        if (!ensureReady()) return
        supervisorScope.launch {
            if (!refreshReceiverStatus()) return@launch
            // After a LAN refresh this is the status just published. After a BLE read it is
            // whatever observeReceiverStatus has published so far.
            val freshStatus = rawReceiverStatus
            if (!captureFailureRetry.acknowledge(freshStatus)) return@launch
            // Return the tracker to idle so a new start request can be sent.
            captureTracker.reset()
            publishCaptureState()
            // Republishing recomputes the visible status now that the failure has been
            // acknowledged.
            publishReceiverStatus(freshStatus)
            diagnostics.record(
                DiagnosticEvent.CAPTURE_COMMAND,
                DiagnosticField.ACTION to "failure_acknowledged_for_retry",
            )
        }
    }

    /**
     * Requesting and Accepted both count as pending, so a second command is refused until the
     * receiver finishes or the 20 s timeout fails the first.
     */
    private fun requestUploadCommand(kind: UploadCommandKind) {
        if (!ensureReady() || uploadCommandState.value.isPending()) return
        val requestId = nonces.next()
        uploadTracker.begin(kind, requestId)
        publishUploadState()
        uploadTimeoutJob?.cancel()
        // The timeout checks the pending state, not the request ID. That works because no new
        // upload command can begin while one is pending.
        uploadTimeoutJob = supervisorScope.launch {
            delay(COMMAND_TIMEOUT_MS)
            if (uploadCommandState.value.isPending()) {
                uploadTracker.fail("Receiver did not confirm the upload command")
                publishUploadState()
            }
        }
        val payload = when (kind) {
            UploadCommandKind.UPLOAD_ALL -> ProtocolCommands.uploadAll(requestId)
            UploadCommandKind.PAUSE -> ProtocolCommands.pauseUpload(requestId)
            UploadCommandKind.RESUME -> ProtocolCommands.resumeUpload(requestId)
        }
        supervisorScope.launch {
            // Upload commands are written only over BLE. With only a LAN address known, the write
            // can fail while the state is not READY, and the command then fails only through the
            // timeout.
            val accepted = client.write(GattContract.upload, payload)
            if (!accepted && client.connectionState.value == BleConnectionState.READY) {
                uploadTracker.fail("Could not send the upload command")
                publishUploadState()
            }
        }
    }

    /**
     * Same shape as requestUploadCommand, but with a 30 s timeout and a read of the OTA
     * characteristic afterwards.
     */
    private fun requestOtaCommand(kind: OtaCommandKind) {
        if (!ensureReady() || otaCommandState.value.isPending()) return
        val requestId = nonces.next()
        otaTracker.begin(kind, requestId)
        publishOtaState()
        otaTimeoutJob?.cancel()
        otaTimeoutJob = supervisorScope.launch {
            delay(OTA_COMMAND_TIMEOUT_MS)
            if (otaCommandState.value.isPending()) {
                otaTracker.fail("Receiver did not confirm the update command")
                publishOtaState()
            }
        }
        val payload = when (kind) {
            OtaCommandKind.CHECK -> ProtocolCommands.checkUpdate(requestId)
            OtaCommandKind.UPDATE -> ProtocolCommands.startUpdate(requestId)
        }
        supervisorScope.launch {
            val accepted = client.write(GattContract.ota, payload)
            // The else branch also runs when the write failed while not READY; that read's result
            // is ignored.
            if (!accepted && client.connectionState.value == BleConnectionState.READY) {
                otaTracker.fail("Could not send the update command")
                publishOtaState()
            } else {
                // Read the OTA characteristic back so the snapshot reflects the command.
                client.read(GattContract.ota)
            }
        }
    }

    /**
     * Nothing is tracked; a refused write shows only as an action message, and only if BLE is
     * still READY at that moment.
     */
    private fun writeBestEffort(characteristic: UUID, payload: ByteArray) {
        if (!ensureReady()) return
        supervisorScope.launch {
            val accepted = client.write(characteristic, payload)
            if (!accepted && client.connectionState.value == BleConnectionState.READY) {
                _actionMessage.value = "Receiver did not accept the command"
            }
        }
    }

    /**
     * A LAN address alone counts as ready. For example, with BLE DISCONNECTED but Wi-Fi reporting
     * an IP, commands are allowed, though BLE-only writes may then fail.
     */
    private fun ensureReady(): Boolean {
        if (
            client.connectionState.value != BleConnectionState.READY &&
            _lanReceiverIp.value == null
        ) {
            _actionMessage.value = "Wait for the receiver connection to finish"
            return false
        }
        return true
    }

    /**
     * StateFlow replays its current value to a new collector. Seeding the previous values from
     * that value keeps the existing result and state from being ingested again.
     */
    private fun observeCaptureEvents() {
        supervisorScope.launch {
            var previousCommandResult = client.capture.value.lastCommandResult
            var previousState = client.capture.value.state
            client.capture.collect { snapshot ->
                val commandResult = snapshot.lastCommandResult
                // Only changes count. If a result goes from A to null and back to A, A is ingested
                // twice, because null is stored as the previous value.
                if (commandResult != null && commandResult != previousCommandResult) {
                    ingestCaptureEvent(commandResult, "ble")
                }
                val state = snapshot.state
                if (state != null && state != previousState) {
                    ingestCaptureEvent(state, "ble")
                }
                previousCommandResult = commandResult
                previousState = state
            }
        }
    }

    /**
     * The state is republished on every snapshot; once the tracker is no longer pending, the
     * upload timeout is cancelled so it cannot fail a finished command.
     */
    private fun observeUploadEvents() {
        supervisorScope.launch {
            var previousCommand = client.upload.value.lastCommandResult
            var previousState = client.upload.value.state
            client.upload.collect { snapshot ->
                if (snapshot.lastCommandResult != previousCommand) {
                    previousCommand = snapshot.lastCommandResult
                    snapshot.lastCommandResult?.let { uploadTracker.ingest(it) }
                }
                if (snapshot.state != previousState) {
                    previousState = snapshot.state
                    snapshot.state?.let { uploadTracker.ingest(it) }
                }
                publishUploadState()
                if (!_uploadCommandState.value.isPending()) uploadTimeoutJob?.cancel()
            }
        }
    }

    /**
     * The OTA counterpart of observeUploadEvents, sharing its change detection and timeout
     * cancellation.
     */
    private fun observeOtaEvents() {
        supervisorScope.launch {
            var previousCommand = client.ota.value.lastCommandResult
            var previousState = client.ota.value.state
            client.ota.collect { snapshot ->
                if (snapshot.lastCommandResult != previousCommand) {
                    previousCommand = snapshot.lastCommandResult
                    snapshot.lastCommandResult?.let { otaTracker.ingest(it) }
                }
                if (snapshot.state != previousState) {
                    previousState = snapshot.state
                    snapshot.state?.let { otaTracker.ingest(it) }
                }
                publishOtaState()
                if (!_otaCommandState.value.isPending()) otaTimeoutJob?.cancel()
            }
        }
    }

    /**
     * Only a rising edge into READY while in the foreground starts the refresh job. Losing READY
     * stops the job only when no LAN address can keep it useful.
     */
    private fun observeConnectionReadiness() {
        supervisorScope.launch {
            var wasReady = false
            client.connectionState.collect { state ->
                val ready = state == BleConnectionState.READY
                if (ready && !wasReady && appForeground) onApplicationReady()
                if (!ready && _lanReceiverIp.value == null) {
                    truthRefreshJob?.cancel()
                    truthRefreshJob = null
                }
                wasReady = ready
            }
        }
    }

    /**
     * A snapshot without connection details changes nothing.
     */
    private fun observeReceiverLanAddress() {
        supervisorScope.launch {
            client.wifi.collect { snapshot ->
                val connection = snapshot.connection ?: return@collect
                val current = _lanReceiverIp.value
                // Transitions: connected with a non-blank IP sets that IP, explicitly disconnected
                // clears it, and a null flag or a blank IP keeps the current value. For example,
                // connected=true with ip "" keeps the old address.
                val next = when {
                    connection.connected == true && !connection.ip.isNullOrBlank() -> connection.ip
                    connection.connected == false -> null
                    else -> current
                }
                if (next != current) {
                    _lanReceiverIp.value = next
                    diagnostics.record(DiagnosticEvent.LAN_CONTROL, DiagnosticField.ACTION to if (next == null) "endpoint_cleared" else "endpoint_ready")
                    // A newly known LAN address restarts the refresh job in the foreground, which
                    // also covers a receiver reachable only over LAN.
                    if (next != null && appForeground) onApplicationReady()
                }
            }
        }
    }

    /**
     * Preview readiness follows BLE READY or a LAN address. For example, if BLE drops after
     * support was once reported and an address is known, the result is ready=true, supported=true.
     */
    private fun observePreview() {
        supervisorScope.launch {
            combine(
                client.connectionState,
                client.previewSupported,
                _lanReceiverIp,
            ) { state, previewSupported, endpoint ->
                // Once support has been reported it is remembered, so a LAN endpoint alone keeps preview available.
                if (previewSupported) knownPreviewSupported = true
                // Ready and supported are recomputed from all three inputs whenever any one of
                // them changes.
                val ready = state == BleConnectionState.READY || endpoint != null
                val supported = previewSupported || (knownPreviewSupported && endpoint != null)
                ready to supported
            }.collect { (ready, supported) ->
                previewCoordinator.updateReceiver(ready, supported)
            }
        }
        // Preview events reach the coordinator from both BLE notifications and LAN responses,
        // through the collectors below.
        supervisorScope.launch {
            client.preview.collect { event ->
                previewCoordinator.ingest(event)
            }
        }
        supervisorScope.launch {
            lanPreviewEvents.collect { event ->
                previewCoordinator.ingest(event)
            }
        }
    }

    // Sends a preview command over LAN when the receiver address is known,
    // otherwise (or on LAN failure) over BLE; returns whether it was sent.
    internal suspend fun dispatchPreviewCommand(payload: ByteArray): Boolean =
        when (val result = previewDispatcher.send(_lanReceiverIp.value, payload)) {
            is PreviewDispatchResult.Lan -> {
                diagnostics.record(
                    DiagnosticEvent.LAN_CONTROL,
                    DiagnosticField.ACTION to "preview_sent",
                    DiagnosticField.REQUEST_ID to result.event.requestId,
                    DiagnosticField.RESULT to "lan",
                )
                // A LAN reply already carries the receiver's preview state, so it is fed to the
                // coordinator like a BLE event.
                lanPreviewEvents.emit(result.event)
                true
            }
            is PreviewDispatchResult.Ble -> {
                diagnostics.record(
                    DiagnosticEvent.LAN_CONTROL,
                    DiagnosticField.ACTION to
                        if (result.fellBackFromLan) "preview_fallback" else "preview_ble",
                    DiagnosticField.RESULT to result.sent,
                    DiagnosticField.REASON to result.lanFailure,
                )
                // On the BLE path, the result only says whether the write went out; the preview
                // state arrives later through client.preview.
                result.sent
            }
        }

    /**
     * Reads preview state over LAN when an address is known and falls back to a BLE read on any
     * other failure. It returns whether the chosen read succeeded.
     */
    internal suspend fun readPreviewTruth(): Boolean {
        val receiverIp = _lanReceiverIp.value?.takeIf { it.isNotBlank() }
        if (receiverIp == null) return client.read(GattContract.preview)
        return try {
            lanPreviewEvents.emit(lanControl.preview(receiverIp))
            true
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate; otherwise the generic catch below would turn
            // a cancel into a BLE fallback read.
            throw cancelled
        } catch (failure: Exception) {
            diagnostics.record(
                DiagnosticEvent.LAN_CONTROL,
                DiagnosticField.ACTION to "preview_read_fallback",
                DiagnosticField.REASON to failure.javaClass.simpleName,
            )
            client.read(GattContract.preview)
        }
    }

    /**
     * Cancelling first keeps exactly one refresh loop. The loop ends on its own once the app is
     * backgrounded, the controller is stopped, or both BLE readiness and the LAN address are gone.
     */
    private fun onApplicationReady() {
        truthRefreshJob?.cancel()
        truthRefreshJob = supervisorScope.launch {
            // These one-off reads go over BLE even when a LAN address exists.
            client.read(GattContract.capture)
            if (detailedMode) client.read(GattContract.upload)
            client.read(GattContract.ota)
            // Asks for the session list at every ready transition; the request ID is discarded.
            client.write(GattContract.upload, ProtocolCommands.listSessions(nonces.next()))
            // Runs before the periodic loop starts, so the loop's first pass waits at least the
            // recovery settle delay whenever a capture command is pending.
            recoverCaptureIntentAfterReconnect()
            while (
                running &&
                appForeground &&
                (
                    client.connectionState.value == BleConnectionState.READY ||
                        _lanReceiverIp.value != null
                    )
            ) {
                refreshReceiverStatus()
                // With a LAN address, capture state comes from dispatch replies and
                // pollCaptureTruth instead of this BLE read.
                if (_lanReceiverIp.value == null) client.read(GattContract.capture)
                // Outside detailed mode, OTA is still read while needsOtaTruthRefresh reports that
                // the snapshot or command state needs it.
                if (detailedMode || needsOtaTruthRefresh(client.ota.value, _otaCommandState.value)) {
                    client.read(GattContract.ota)
                }
                delay(LIVE_TRUTH_REFRESH_MS)
            }
        }
    }

    /**
     * A null BLE status is dropped while a LAN address exists, so it cannot overwrite status
     * obtained over LAN.
     */
    private fun observeReceiverStatus() {
        supervisorScope.launch {
            client.status.collect { status ->
                if (status != null || _lanReceiverIp.value == null) {
                    publishReceiverStatus(status)
                }
            }
        }
    }

    /**
     * Every status source, BLE or LAN, passes through here, so the epoch fallback, the timestamp,
     * failure auto-recovery and the visible status stay consistent.
     */
    private fun publishReceiverStatus(status: ReceiverStatus?) {
        val sequenced = status.withFallbackReceiverEpoch(rawReceiverStatus)
        rawReceiverStatus = sequenced
        if (sequenced != null) {
            // Only non-null status updates the timestamp, so clearing the status leaves the last
            // receive time in place.
            _lastStatusReceivedElapsedRealtimeMs.value = SystemClock.elapsedRealtime()
        }

        // A failed capture is cleared once fresh receiver status shows it has recovered.
        if (
            captureTracker.state is CaptureCommandState.Failed &&
            captureFailureAutoRecovery.shouldRecover(sequenced)
        ) {
            diagnostics.record(
                DiagnosticEvent.CAPTURE_COMMAND,
                DiagnosticField.ACTION to "failure_cleared_by_fresh_status",
                DiagnosticField.RESULT to sequenced?.statusSequence,
            )
            // Reset goes through publishCaptureState, which also clears the auto-recovery mark
            // because the state is no longer Failed.
            captureTracker.reset()
            publishCaptureState()
        }

        _receiverStatus.value = captureFailureRetry.visibleStatus(sequenced)
    }

    /**
     * Tries LAN first and then BLE; it returns true when the LAN status arrived or the BLE read
     * succeeded. A BLE read's status reaches observers through client.status, not here.
     */
    private suspend fun refreshReceiverStatus(): Boolean {
        val receiverIp = _lanReceiverIp.value
        if (!receiverIp.isNullOrBlank()) {
            try {
                val status = lanControl.status(receiverIp)
                publishReceiverStatus(status)
                recordStatusTransport("lan")
                return true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // LAN failures fall back to the BLE status read below.
                if (statusTransport != "ble_fallback") {
                    // The fallback is logged only when the previous transport was not already the
                    // fallback. Example: LAN fails, so the fallback is logged and the transport
                    // becomes ble_fallback; the BLE read then succeeds and sets it to ble, so the
                    // next LAN failure logs again. Repeated logs are suppressed only while the BLE
                    // reads also fail.
                    diagnostics.record(
                        DiagnosticEvent.LAN_CONTROL,
                        DiagnosticField.ACTION to "status_fallback",
                        DiagnosticField.REASON to failure.javaClass.simpleName,
                    )
                }
                statusTransport = "ble_fallback"
            }
        }
        return client.read(GattContract.status).also { succeeded ->
            if (succeeded) recordStatusTransport("ble")
        }
    }

    /**
     * Logs a transport only when it changes, so steady LAN or BLE refreshes every 3 s add no
     * diagnostics.
     */
    private fun recordStatusTransport(transport: String) {
        if (statusTransport == transport) return
        statusTransport = transport
        diagnostics.record(
            DiagnosticEvent.LAN_CONTROL,
            DiagnosticField.ACTION to "status_transport",
            DiagnosticField.RESULT to transport,
        )
    }

    /**
     * Runs after each ready transition while a start or stop is pending. It waits for the client's
     * capture state to settle, then decides between done, still in progress, retry or give up.
     */
    private suspend fun recoverCaptureIntentAfterReconnect() {
        val intent = captureTracker.pending ?: return
        delay(CAPTURE_RECOVERY_SETTLE_MS)
        // This ingests straight into the tracker, skipping ingestCaptureEvent, so no diagnostics,
        // failure reveal or timeout cancel happen here.
        client.capture.value.state?.let(captureTracker::ingest)
        if (captureTracker.pending == null) {
            publishCaptureState()
            return
        }

        val state = client.capture.value.state
        // A receiver still APPLYING a start, or STOPPING a stop, under the same request ID is left
        // to finish, with no retry sent.
        val receiverAlreadyApplying =
            state != null &&
                state.requestId == intent.requestId &&
                when (intent.kind) {
                    is CaptureCommandKind.Start -> state.state == CaptureState.APPLYING
                    CaptureCommandKind.Stop -> state.state == CaptureState.STOPPING
                }
        if (receiverAlreadyApplying) return

        // A null retry means the tracker's reconnect retries are exhausted, so the request is
        // failed instead of re-sent.
        val retry = captureTracker.nextReconnectRetry()
        if (retry == null) {
            diagnostics.record(
                DiagnosticEvent.CAPTURE_COMMAND,
                DiagnosticField.ACTION to "reconnect_recovery_exhausted",
                DiagnosticField.REQUEST_ID to intent.requestId,
            )
            captureTracker.fail("Receiver did not resolve the recording request after reconnecting")
            publishCaptureState()
            return
        }
        sendCaptureIntent(retry)
    }

    /**
     * Rebuilds the payload with the original request ID so replies still match the pending intent;
     * wireValue labels the diagnostics.
     */
    private suspend fun sendCaptureIntent(intent: CaptureCommandIntent) {
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "reconnect_retry",
            DiagnosticField.REQUEST_ID to intent.requestId,
        )
        val payload = when (val kind = intent.kind) {
            is CaptureCommandKind.Start -> ProtocolCommands.start(kind.profile, intent.requestId)
            CaptureCommandKind.Stop -> ProtocolCommands.stop(intent.requestId)
        }
        dispatchCapture(payload, intent.requestId, intent.kind.wireValue)
    }

    private suspend fun dispatchCapture(
        payload: ByteArray,
        requestId: Int,
        command: String,
    ) {
        // With a LAN address the dispatcher tries LAN first; the result records whether it fell
        // back to BLE and why.
        when (val result = captureDispatcher.send(_lanReceiverIp.value, payload)) {
            is CaptureDispatchResult.Lan -> {
                diagnostics.record(
                    DiagnosticEvent.LAN_CONTROL,
                    DiagnosticField.ACTION to "capture_sent",
                    DiagnosticField.REQUEST_ID to requestId,
                    DiagnosticField.RESULT to "lan",
                )
                // The LAN reply is ingested at once. If the request is still pending afterwards,
                // polling continues until it resolves.
                ingestCaptureEvent(result.event, "lan")
                if (captureTracker.pending?.requestId == requestId) {
                    pollCaptureTruth(_lanReceiverIp.value, requestId)
                }
            }
            is CaptureDispatchResult.Ble -> {
                diagnostics.record(
                    DiagnosticEvent.LAN_CONTROL,
                    DiagnosticField.ACTION to
                        if (result.fellBackFromLan) "capture_fallback" else "capture_ble",
                    DiagnosticField.REQUEST_ID to requestId,
                    DiagnosticField.RESULT to result.sent,
                    DiagnosticField.REASON to result.lanFailure,
                )
                // A BLE write that was sent is left to the BLE snapshots and the capture timeout;
                // only an unsent write fails at once, whatever the connection state.
                if (!result.sent) {
                    diagnostics.record(
                        DiagnosticEvent.CAPTURE_COMMAND,
                        DiagnosticField.ACTION to "write_failed",
                        DiagnosticField.REQUEST_ID to requestId,
                        DiagnosticField.RESULT to command,
                    )
                    captureTracker.fail("Could not reach the receiver")
                    publishCaptureState()
                }
            }
        }
    }

    // Polls the LAN capture state while the given request is still pending.
    private fun pollCaptureTruth(
        receiverIp: String?,
        requestId: Int,
    ) {
        // Each call replaces the previous poll job, so only the latest request is polled.
        if (receiverIp.isNullOrBlank()) return
        lanCapturePollJob?.cancel()
        lanCapturePollJob = supervisorScope.launch {
            while (true) {
                // These checks run before every sleep, so the loop ends once the request resolves
                // or another request takes over; the first poll comes 500 ms after the call.
                val expected = captureTracker.pending ?: return@launch
                if (expected.requestId != requestId) return@launch
                delay(LAN_CAPTURE_POLL_MS)
                val event = runCatching { lanControl.capture(receiverIp) }
                    .onFailure { failure ->
                        diagnostics.record(
                            DiagnosticEvent.LAN_CONTROL,
                            DiagnosticField.ACTION to "capture_poll_failed",
                            DiagnosticField.REQUEST_ID to requestId,
                            DiagnosticField.REASON to failure.javaClass.simpleName,
                        )
                    }
                    .getOrElse { return@launch }
                ingestCaptureEvent(event, "lan")
            }
        }
    }

    /**
     * Single entry point for capture events from BLE, LAN replies and LAN polls. It logs each
     * event by kind, feeds the tracker, republishes, and cancels the timeout when nothing is
     * pending.
     */
    private fun ingestCaptureEvent(event: CaptureEvent, transport: String) {
        // Reveal a failure for the pending request before the tracker ingests the event.
        if (event.isFailureFor(captureTracker.pending)) {
            // Checked first because isFailureFor compares against the pending request, which the
            // ingest below may clear.
            captureFailureRetry.reveal()
            // Republishing the raw status recomputes the visible status after the reveal.
            publishReceiverStatus(rawReceiverStatus)
        }
        when (event.kind) {
            CaptureEventKind.COMMAND -> diagnostics.record(
                DiagnosticEvent.CAPTURE_COMMAND,
                DiagnosticField.ACTION to "receiver_result",
                DiagnosticField.REQUEST_ID to event.requestId,
                DiagnosticField.RESULT to event.accepted,
                DiagnosticField.REASON to event.error,
            )
            CaptureEventKind.STATE -> diagnostics.record(
                DiagnosticEvent.CAPTURE_STATE,
                DiagnosticField.ACTION to transport,
                DiagnosticField.CAPTURE_STATE to event.state,
                DiagnosticField.RECORDING to event.recording,
                DiagnosticField.REQUEST_ID to event.requestId,
                DiagnosticField.SESSION_ID to event.sessionId,
            )
            else -> Unit
        }
        captureTracker.ingest(event)
        publishCaptureState()
        if (captureTracker.pending == null) captureTimeoutJob?.cancel()
    }

    /**
     * Polls every 3.5 s while running, acting only when autoReconnect is on and the app is in the
     * foreground. ReconnectPolicy picks an action from whether a receiver is remembered, the
     * connection state, and how long that state has lasted.
     */
    private fun startReconnectLoop() {
        reconnectJob?.cancel()
        reconnectJob = supervisorScope.launch {
            // The timer measures how long the connection has stayed in its current state, which
            // lets the policy detect a stalled connection.
            val connectionTimer = ConnectionStateTimer(
                client.connectionState.value,
                SystemClock.elapsedRealtime(),
            )
            while (running) {
                delay(RECONNECT_POLL_MS)
                val currentState = client.connectionState.value
                val elapsedInState = connectionTimer.elapsedIn(
                    currentState,
                    SystemClock.elapsedRealtime(),
                )
                if (autoReconnect && appForeground) {
                    val receiver = rememberedReceiver
                    val decision = ReconnectPolicy.decide(
                        receiver != null,
                        currentState,
                        elapsedInState,
                    )
                    when (decision) {
                        ReconnectAction.SCAN -> client.startScan()
                        ReconnectAction.CONNECT_REMEMBERED -> {
                            receiver?.let { remembered ->
                                client.connect(remembered.address, remembered.name)
                            }
                        }
                        ReconnectAction.RESET_STALLED_CONNECTION -> {
                            // Drop the stalled connection, let GATT settle, then reconnect
                            // if the remembered receiver has not changed meanwhile.
                            client.disconnect()
                            delay(GATT_RESET_SETTLE_MS)
                            // The check uses the receiver captured before the delay, so a link or
                            // forget during the 750 ms wait cancels this reconnect.
                            if (running && autoReconnect && rememberedReceiver == receiver) {
                                receiver?.let { remembered ->
                                    client.connect(remembered.address, remembered.name)
                                }
                                // Resetting the timer gives the fresh attempt a full elapsed
                                // window before it can be judged stalled again.
                                connectionTimer.reset(
                                    client.connectionState.value,
                                    SystemClock.elapsedRealtime(),
                                )
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * A single timeout serves both start and stop. A new request replaces it, and it fails the
     * request only if that same request ID is still pending 10 s later.
     */
    private fun scheduleCaptureTimeout(requestId: Int) {
        captureTimeoutJob?.cancel()
        captureTimeoutJob = supervisorScope.launch {
            delay(CAPTURE_COMMAND_TIMEOUT_MS)
            val pending = captureTracker.pending
            if (pending != null && pending.requestId == requestId) {
                diagnostics.record(
                    DiagnosticEvent.CAPTURE_COMMAND,
                    DiagnosticField.ACTION to "confirmation_timeout",
                    DiagnosticField.REQUEST_ID to requestId,
                )
                captureTracker.fail(captureConfirmationTimeoutMessage(pending.kind))
                publishCaptureState()
            }
        }
    }

    /**
     * Marks the baseline only on the transition into Failed, so repeated Failed publishes keep the
     * status recorded at the first failure.
     */
    private fun publishCaptureState() {
        val previousState = _captureCommandState.value
        _captureCommandState.value = captureTracker.state

        // Remember the receiver status at the moment of a new failure so that
        // later fresh status can clear it; any non-failed state clears the mark.
        if (
            captureTracker.state is CaptureCommandState.Failed &&
            previousState !is CaptureCommandState.Failed
        ) {
            captureFailureAutoRecovery.markFailure(rawReceiverStatus)
        } else if (captureTracker.state !is CaptureCommandState.Failed) {
            captureFailureAutoRecovery.clear()
        }
    }

    private fun publishUploadState() {
        _uploadCommandState.value = uploadTracker.state
    }

    private fun publishOtaState() {
        _otaCommandState.value = otaTracker.state
    }

    /**
     * A stored address is required; the name may be missing and is then passed on as null.
     */
    private fun loadRemembered(): RememberedReceiver? {
        val address = preferences.getString(KEY_ADDRESS, null) ?: return null
        return RememberedReceiver(address, preferences.getString(KEY_NAME, null))
    }

    /**
     * Requesting and Accepted both mean the receiver has not finished the command, which blocks a
     * new one and keeps the timeout armed.
     */
    private fun UploadCommandState.isPending(): Boolean =
        this is UploadCommandState.Requesting || this is UploadCommandState.Accepted

    private fun OtaCommandState.isPending(): Boolean =
        this is OtaCommandState.Requesting || this is OtaCommandState.Accepted

    /**
     * Capture confirmation times out after 10 s, upload after 20 s and OTA after 30 s. LAN capture
     * polls run every 500 ms, inside the 3 s refresh period.
     */
    private companion object {
        const val PREFERENCES = "stereorx_receiver"
        const val KEY_ADDRESS = "address"
        const val KEY_NAME = "name"
        const val LIVE_TRUTH_REFRESH_MS = 3_000L
        const val RECONNECT_POLL_MS = 3_500L
        const val GATT_RESET_SETTLE_MS = 750L
        const val COMMAND_TIMEOUT_MS = 20_000L
        const val OTA_COMMAND_TIMEOUT_MS = 30_000L
        const val CAPTURE_COMMAND_TIMEOUT_MS = 10_000L
        const val CAPTURE_RECOVERY_SETTLE_MS = 1_500L
        const val LAN_CAPTURE_POLL_MS = 500L
    }
}
