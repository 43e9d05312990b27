/*
 * Coordinates a fleet of BLE hat receivers for an operator. It keeps one ReceiverController per
 * remembered receiver attached to the active work session, and merges each hat's per-address state
 * into public StateFlows such as hats, maintenance, sessionWifi and partnerRouting. Scanner
 * results flow through publishNearbyReceivers, which updates remembered identities, asks
 * VisibleReconnectCoordinator which hat to connect next, and republishes the hat list. New hats
 * are admitted one at a time, with extra requests held in a queue. The class also runs maintenance
 * jobs (emptying uploads or firmware updates), fleet start and stop recording, and persisted stop
 * intents. start() must run before the reconnect sweep and scanning begin, and close() tears
 * everything down.
 */
package com.garvano.stereorx.fleet

import android.content.Context
import android.os.SystemClock
import com.garvano.stereorx.ReceiverController
import com.garvano.stereorx.ble.BleConnectionState
import com.garvano.stereorx.ble.ReceiverDevice
import com.garvano.stereorx.ble.ReceiverIdentity
import com.garvano.stereorx.ble.StereoRxBleClient
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.diagnostics.forReceiver
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.OtaState
import com.garvano.stereorx.protocol.PartnerRouteState
import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.UploadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only the application context is kept from the constructor argument, so every store and
 * controller built here shares it.
 */
class FleetController(
    context: Context,
    private val diagnostics: DiagnosticRecorder
) {
    /**
     * Uses the application context so the stores, scanner and controllers created below do not
     * hold on to a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val store = RememberedReceiverStore(appContext)
    private val workSessionStore = OperatorSessionStore(appContext)
    private val sessionHatStore = SessionHatStore(appContext)
    private val stopIntentStore = SessionStopIntentStore(appContext)
    private val operatorFlowStore = OperatorFlowStore(appContext)
    private val partnerCodeStore = PartnerCodeStore(appContext)
    private val maintenanceRunStore = MaintenanceRunStore(appContext)
    /**
     * Work sessions are read once at construction; later changes come back through
     * publishWorkSessions.
     */
    private val initialWorkSessions = workSessionStore.load()
    /**
     * The active session is the stored session whose id equals activeId, or null when no session
     * matches.
     */
    private val initialActiveWorkSession = initialWorkSessions.sessions.firstOrNull {
        it.id == initialWorkSessions.activeId
    }
    /**
     * Restores an interrupted maintenance run. When the run store has no job, the active session's
     * kind is used, unless that kind is RECORD. Example: an active UPDATE session with nothing in
     * the run store gives UPDATE.
     */
    private var maintenanceJob: OperatorJob? = maintenanceRunStore.loadJob()
        ?: initialActiveWorkSession?.kind?.takeIf { it != OperatorJob.RECORD }
    private val scanner = StereoRxBleClient(appContext, diagnostics)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs the collectors and sweep on the main thread, where the other methods also touch the
     * mutable maps below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Controllers keyed by receiver address, one per attached hat. The admission controller is
     * added here only after promoteVerifiedReceiver accepts it.
     */
    private val sessions = mutableMapOf<String, ReceiverController>()
    /**
     * Per-address state that publishHats and the other publish methods fold into the public flows;
     * detach and replaceRememberedReceiver clear an address from them.
     */
    internal val summaries = mutableMapOf<String, FleetHatSummary>()
    internal val wifiHats = mutableMapOf<String, SessionWifiHat>()
    internal val partnerEvents = mutableMapOf<String, UploadEvent?>()
    internal val partnerRequests = mutableSetOf<String>()
    /**
     * Seeded from the persisted run, keyed by address, so a restarted app shows the same
     * maintenance hats.
     */
    internal val maintenanceHats = mutableMapOf<String, MaintenanceHatSnapshot>().also { cached ->
        maintenanceRunStore.load().forEach { cached[it.address] = it }
    }
    /**
     * The hats in the current maintenance run. It starts as the restored snapshot keys, keeping
     * their insertion order, and completeHatFinding later replaces it with the operator's
     * selection.
     */
    private val maintenanceAddresses = maintenanceHats.keys.toMutableSet()
    private val observationJobs = mutableMapOf<String, Job>()
    /**
     * Addresses that have already been sent stopRecording by reconcilePendingStop. This keeps
     * repeated summary updates from sending the stop again until the entry is cleared.
     */
    private val stopReconciliationInFlight = mutableSetOf<String>()
    private val pendingAdmissions = ReceiverAdmissionQueue()
    internal val visibleReconnects = VisibleReconnectCoordinator()
    /**
     * Addresses marked by refreshFleetConnections. connectNextVisible removes an entry and calls
     * restartConnectionJourney instead of connectOnce.
     */
    private val restartOnNextConnect = mutableSetOf<String>()

    /**
     * Unfiltered scanner output; newNearbyReceivers is the list limited to the visibility window.
     */
    val nearbyReceivers: StateFlow<List<ReceiverDevice>> = scanner.devices
    private val _otherRememberedHats = MutableStateFlow<List<FleetHatSummary>>(emptyList())
    val otherRememberedHats: StateFlow<List<FleetHatSummary>> = _otherRememberedHats.asStateFlow()
    private val _newNearbyReceivers = MutableStateFlow<List<ReceiverDevice>>(emptyList())
    val newNearbyReceivers: StateFlow<List<ReceiverDevice>> = _newNearbyReceivers.asStateFlow()
    private val _workSessions = MutableStateFlow(initialWorkSessions.sessions)
    val workSessions: StateFlow<List<OperatorWorkSession>> = _workSessions.asStateFlow()
    internal val _activeWorkSession = MutableStateFlow(initialActiveWorkSession)
    val activeWorkSession: StateFlow<OperatorWorkSession?> = _activeWorkSession.asStateFlow()
    /**
     * The flow snapshot is per session: loaded for the active session, or a default snapshot when
     * there is none.
     */
    private val _operatorFlow = MutableStateFlow(
        _activeWorkSession.value?.let { operatorFlowStore.load(it.id) } ?: OperatorFlowSnapshot()
    )
    val operatorFlow: StateFlow<OperatorFlowSnapshot> = _operatorFlow.asStateFlow()
    private val _hats = MutableStateFlow<List<FleetHatSummary>>(emptyList())
    val hats: StateFlow<List<FleetHatSummary>> = _hats.asStateFlow()
    private val _sessionWifi = MutableStateFlow(SessionWifiSnapshot())
    val sessionWifi: StateFlow<SessionWifiSnapshot> = _sessionWifi.asStateFlow()
    /**
     * Only the stored partner code is known at construction; hat routes fill in on the first
     * publishPartnerRouting.
     */
    private val _partnerRouting = MutableStateFlow(
        PartnerRoutingSnapshot(partnerCodeStore.load())
    )
    val partnerRouting: StateFlow<PartnerRoutingSnapshot> = _partnerRouting.asStateFlow()
    private val _maintenance = MutableStateFlow(MaintenanceSnapshot())
    val maintenance: StateFlow<MaintenanceSnapshot> = _maintenance.asStateFlow()
    private val _operation = MutableStateFlow<FleetOperationState>(FleetOperationState.Idle)
    val operation: StateFlow<FleetOperationState> = _operation.asStateFlow()
    private val _selectedAddress = MutableStateFlow<String?>(null)
    val selectedAddress: StateFlow<String?> = _selectedAddress.asStateFlow()
    internal val _admission = MutableStateFlow<ReceiverAdmissionState>(ReceiverAdmissionState.Idle)
    val admission: StateFlow<ReceiverAdmissionState> = _admission.asStateFlow()
    private val _queuedAdmissionAddresses = MutableStateFlow<Set<String>>(emptySet())
    val queuedAdmissionAddresses: StateFlow<Set<String>> = _queuedAdmissionAddresses.asStateFlow()

    /**
     * Set by start(). The reconnect sweep loop checks it on each pass.
     */
    private var running = false
    /**
     * Only rescan() and the transition out of discovery read this; updateDiscoveryScan ignores it.
     */
    private var discoveryVisible = false
    private var foreground = false
    /**
     * The controller for the device currently being admitted. It stays outside sessions until
     * verification succeeds.
     */
    private var admissionController: ReceiverController? = null
    private var admissionJob: Job? = null
    private var reconnectSweepJob: Job? = null

    /**
     * Repeated calls do nothing. Only receivers whose stable key belongs to the active session get
     * controllers; other remembered receivers stay unattached.
     */
    fun start() {
        if (running) return
        running = true
        val remembered = store.load()
        // Migration runs before the session's keys are read below, so the lookup sees migrated
        // data.
        sessionHatStore.migrateLegacy(
            activeSessionId = _activeWorkSession.value?.id,
            receiverKeys = remembered.map(RememberedReceiver::stableKey)
        )
        activeRememberedReceivers(
            receivers = remembered,
            activeReceiverKeys = sessionHatStore.receiverKeys(_activeWorkSession.value?.id)
        ).forEach(::attach)
        refreshReconnectCandidates()
        // Each scan update goes to NearbyReceiversCollector, which receives this controller.
        scope.launch { scanner.devices.collect(NearbyReceiversCollector(this@FleetController)) }
        // Every RECONNECT_SWEEP_MS (3 s) the loop re-runs reconnect coordination against the last
        // scanner snapshot, but only while the app is in the foreground. close() cancels the job.
        reconnectSweepJob = scope.launch {
            while (running) {
                delay(RECONNECT_SWEEP_MS)
                if (foreground) coordinateVisibleReconnects(scanner.devices.value)
            }
        }
        publishHats()
        updateDiscoveryScan()
    }

    /**
     * Going to the background or foreground can make VisibleReconnectCoordinator return one
     * address to connect. connectNextVisible acts on it only when foreground is true.
     */
    fun setAppForeground(value: Boolean) {
        foreground = value
        connectNextVisible(
            visibleReconnects.setActive(value, SystemClock.elapsedRealtime())
        )
        sessions.values.forEach { it.setAppForeground(value) }
        updateDiscoveryScan()
    }

    /**
     * Leaving discovery (true to false) cancels the running admission and empties the queue.
     * Entering discovery changes no admission state.
     */
    fun setDiscoveryVisible(value: Boolean) {
        val hadSearch = discoveryVisible
        discoveryVisible = value
        if (hadSearch && !value) clearAdmission()
        updateDiscoveryScan()
    }

    /**
     * Only starts a scan while discovery is shown.
     */
    fun rescan() {
        if (discoveryVisible) scanner.startScan()
    }

    /**
     * Blank names are ignored. When the store reports an active id after creating the session,
     * that session's flow is saved at FIND_HATS so the operator starts by finding hats.
     */
    fun createWorkSession(name: String) {
        if (name.isBlank()) return
        val stored = workSessionStore.create(name)
        publishWorkSessions(stored)
        stored.activeId?.let {
            saveOperatorFlow(it, OperatorFlowSnapshot(step = OperatorFlowStep.FIND_HATS))
        }
    }

    /**
     * Refused for RECORD, while a fleet start or stop is in progress, or while any hat is
     * recording. Earlier maintenance state is wiped and an empty run is saved before the new
     * session exists, so a crash in between leaves a run with no hats.
     */
    fun beginMaintenance(job: OperatorJob) {
        if (job == OperatorJob.RECORD || _operation.value !is FleetOperationState.Idle) return
        if (_hats.value.any { it.status?.recording == true }) return
        selectReceiver(null)
        maintenanceJob = job
        maintenanceAddresses.clear()
        maintenanceHats.clear()
        maintenanceRunStore.save(job, emptyList())
        val stored = workSessionStore.create(
            name = if (job == OperatorJob.EMPTY) "Empty hats" else "Update hats",
            kind = job
        )
        publishWorkSessions(stored)
        stored.activeId?.let {
            saveOperatorFlow(it, OperatorFlowSnapshot(step = OperatorFlowStep.FIND_HATS))
        }
        publishMaintenance()
    }

    /**
     * Same guards as beginMaintenance. A RECORD session is ended, while maintenance sessions are
     * removed. The flow reset here is kept in memory only and is not saved for any session.
     */
    fun beginNewWorkSession() {
        if (_operation.value !is FleetOperationState.Idle) return
        if (_hats.value.any { it.status?.recording == true }) return
        selectReceiver(null)
        val stored = if (_activeWorkSession.value?.kind == OperatorJob.RECORD) {
            workSessionStore.endActive()
        } else {
            workSessionStore.removeMaintenanceRuns()
        }
        publishWorkSessions(stored)
        _operatorFlow.value = OperatorFlowSnapshot()
    }

    /**
     * Attaches the chosen session's hats and refreshes reconnect candidates. Controllers attached
     * for earlier sessions are not detached here.
     */
    fun selectWorkSession(id: String) {
        selectReceiver(null)
        val stored = workSessionStore.select(id)
        // The chosen session's hats get controllers, as start() gives the active session's hats.
        activeRememberedReceivers(
            receivers = store.load(),
            activeReceiverKeys = sessionHatStore.receiverKeys(id)
        ).forEach(::attach)
        refreshReconnectCandidates()
        publishWorkSessions(stored)
        _operatorFlow.value = operatorFlowStore.load(id)
    }

    /**
     * Records which hats the session already had before finding starts. abandonHatFinding uses
     * this to tell an empty session from one being extended.
     */
    fun showHatFinding() {
        updateOperatorFlow { flow ->
            flow.copy(
                step = OperatorFlowStep.FIND_HATS,
                existingReceiverKeysBeforeFinding = _hats.value.map { receiverKey(it.address) }.toSet(),
                namingReceiverKeys = emptySet()
            )
        }
    }

    /**
     * For maintenance sessions, the selected addresses replace the run's hat set. An UPDATE run
     * with hats starts at once, unless the maintenance snapshot says Wi-Fi must be connected
     * first.
     */
    fun completeHatFinding(selectedAddresses: Collection<String>) {
        val selectedKeys = selectedAddresses.mapTo(linkedSetOf(), ::receiverKey)
        if (_activeWorkSession.value?.kind != OperatorJob.RECORD) {
            maintenanceAddresses.clear()
            maintenanceAddresses.addAll(selectedAddresses)
            publishMaintenance()
        }
        updateOperatorFlow(HatFindingCompletion(selectedKeys, this))
        if (
            maintenanceJob == OperatorJob.UPDATE &&
            maintenanceAddresses.isNotEmpty() &&
            updateHatsAction(_maintenance.value) != UpdateHatsAction.CONNECT_WIFI
        ) {
            startMaintenance()
        }
    }

    /**
     * Sends the next maintenance step to each online hat in the run. Hats with no maintenance
     * snapshot are skipped.
     */
    fun startMaintenance() {
        when (maintenanceJob) {
            OperatorJob.EMPTY -> {
                maintenanceAddresses.forEach { address ->
                    val hat = maintenanceHats[address] ?: return@forEach
                    // Worked example: a hat on run 3 that is UPLOADING keeps requiredUploadRun 3.
                    // A hat on run 3 in any other state needs run 4. A hat with no upload state
                    // gets run 0 + 1 = 1.
                    val state = hat.upload.state
                    val run = state?.run ?: 0
                    val isRunning = state?.uploadState in setOf(
                        UploadState.UPLOADING,
                        UploadState.WAITING_NETWORK,
                        UploadState.PAUSING,
                        UploadState.PAUSED_USER
                    )
                    maintenanceHats[address] = hat.copy(
                        requiredUploadRun = if (isRunning) run else run + 1
                    )
                }
                publishMaintenance()
                // Offline hats keep their new requiredUploadRun but receive no command now.
                maintenanceAddresses.forEach { address ->
                    if (summaries[address]?.isOnline == true) sessions[address]?.uploadAll()
                }
            }

            // Nothing happens while Wi-Fi is still required or while a check or install is in
            // progress.
            OperatorJob.UPDATE -> {
                val snapshot = _maintenance.value
                if (updateHatsAction(snapshot) == UpdateHatsAction.CONNECT_WIFI) return
                if (snapshot.updateCheckInProgress || snapshot.updateInstallInProgress) return
                // First pass: clear each online hat's OTA snapshot and mark it checked, then ask
                // it to check. Once the snapshot reports updateRunStarted, the next call installs
                // on online hats reporting AVAILABLE, or checks again when none do.
                if (!snapshot.updateRunStarted) {
                    maintenanceAddresses.forEach { address ->
                        val hat = maintenanceHats[address] ?: return@forEach
                        if (summaries[address]?.isOnline == true) {
                            maintenanceHats[address] = hat.copy(
                                ota = OtaSnapshot(),
                                otaCheckedInRun = true
                            )
                        }
                    }
                    publishMaintenance()
                    maintenanceAddresses.forEach { address ->
                        if (summaries[address]?.isOnline == true) sessions[address]?.checkForUpdate()
                    }
                } else {
                    val available = maintenanceAddresses.filter { address ->
                        summaries[address]?.isOnline == true &&
                            maintenanceHats[address]?.ota?.state?.state == OtaState.AVAILABLE
                    }
                    if (available.isNotEmpty()) {
                        available.forEach { address -> sessions[address]?.startUpdate() }
                    } else {
                        maintenanceAddresses.forEach { address ->
                            if (summaries[address]?.isOnline == true) sessions[address]?.checkForUpdate()
                        }
                    }
                }
            }

            OperatorJob.RECORD, null -> Unit
        }
    }

    /**
     * Only online hats that are UPLOADING or WAITING_NETWORK are asked to pause. Nothing is
     * republished here; the new state arrives from the hats.
     */
    fun pauseMaintenanceUpload() {
        maintenanceAddresses.forEach { address ->
            val uploadState = maintenanceHats[address]?.upload?.state?.uploadState
            if (
                summaries[address]?.isOnline == true &&
                uploadState in setOf(UploadState.UPLOADING, UploadState.WAITING_NETWORK)
            ) {
                sessions[address]?.pauseUpload()
            }
        }
    }

    /**
     * A hat is resumed only when it is online, paused by the user and reports internet access.
     */
    fun resumeMaintenanceUpload() {
        maintenanceAddresses.forEach { address ->
            val hat = maintenanceHats[address] ?: return@forEach
            if (
                summaries[address]?.isOnline == true &&
                hat.upload.state?.uploadState == UploadState.PAUSED_USER &&
                hat.upload.state?.internet == true
            ) {
                // Resuming continues the current run rather than starting a new one.
                // requiredUploadRun is set to that run number.
                maintenanceHats[address] = hat.copy(requiredUploadRun = hat.upload.state?.run)
                sessions[address]?.resumeUpload()
            }
        }
        publishMaintenance()
    }

    /**
     * Ignored when no job is running. The hat list and record-session keys are read before
     * anything is cleared. Hats that also belong to an active RECORD session stay attached; all
     * other processed hats are detached.
     */
    fun finishMaintenance() {
        if (maintenanceJob == null) return
        val processed = maintenanceAddresses.toList()
        val recordKeys = if (_activeWorkSession.value?.kind == OperatorJob.RECORD) {
            sessionHatStore.receiverKeys(_activeWorkSession.value?.id)
        } else {
            emptySet()
        }
        selectReceiver(null)
        // Maintenance sessions are removed only when the active session is not a RECORD session.
        if (_activeWorkSession.value?.kind != OperatorJob.RECORD) {
            publishWorkSessions(workSessionStore.removeMaintenanceRuns())
            _operatorFlow.value = OperatorFlowSnapshot()
        }
        // receiverKey still finds each address in the remembered store here, because detach does
        // not touch the store.
        processed.filterNot { receiverKey(it) in recordKeys }.forEach(::detach)
        maintenanceJob = null
        maintenanceAddresses.clear()
        maintenanceHats.clear()
        maintenanceRunStore.clear()
        publishMaintenance()
        refreshReconnectCandidates()
        publishHats()
    }

    /**
     * With no hats before finding and none now, the session is cancelled as an empty setup.
     * Otherwise the operator returns to the running operation.
     */
    fun abandonHatFinding() {
        if (_operatorFlow.value.existingReceiverKeysBeforeFinding.isEmpty() && _hats.value.isEmpty()) {
            cancelEmptySessionSetup()
        } else {
            resumeOperation()
        }
    }

    fun returnToHatFinding() {
        updateOperatorFlow(ReturnToHatFinding)
    }

    fun setPersonName(address: String, name: String) {
        val key = receiverKey(address)
        updateOperatorFlow(SetPersonName(key, name))
    }

    fun completeHatNaming() {
        updateOperatorFlow(CompleteHatNamingTransform)
    }

    fun resumeOperation() {
        updateOperatorFlow(ResumeOperation)
    }

    /**
     * Ends the active session only when it has no hats; the flow reset is not saved.
     */
    fun cancelEmptySessionSetup() {
        if (_hats.value.isNotEmpty()) return
        selectReceiver(null)
        publishWorkSessions(workSessionStore.endActive())
        _operatorFlow.value = OperatorFlowSnapshot()
    }

    /**
     * Refused while any hat records or a fleet operation is running.
     */
    fun beginWrap() {
        if (_hats.value.any { it.status?.recording == true }) return
        if (_operation.value !is FleetOperationState.Idle) return
        updateOperatorFlow(BeginWrapTransform)
    }

    fun setCardCollected(address: String, collected: Boolean) {
        val key = receiverKey(address)
        updateOperatorFlow(SetCardCollected(collected, key))
    }

    /**
     * Every hat shown for the session is detached after the session ends. Nearby receivers are
     * then republished so those hats can appear again as available.
     */
    fun finishWrap() {
        val endedAddresses = _hats.value.mapTo(linkedSetOf()) { it.address }
        if (_hats.value.any { it.status?.recording == true }) return
        if (_operation.value !is FleetOperationState.Idle) return
        selectReceiver(null)
        publishWorkSessions(workSessionStore.endActive())
        _operatorFlow.value = OperatorFlowSnapshot()
        endedAddresses.forEach(::detach)
        refreshReconnectCandidates()
        publishHats()
        publishNearbyReceivers(scanner.devices.value)
    }

    /**
     * Admits one device at a time. A Failed state is cleared so a new attempt can begin. While
     * Connecting or Verifying, the device is queued behind the active address, and the queue is
     * published only when enqueue reports a change. Nothing happens without an active session.
     */
    fun addReceiver(device: ReceiverDevice) {
        val activeAddress = when (val current = _admission.value) {
            is ReceiverAdmissionState.Connecting -> current.device.address
            is ReceiverAdmissionState.Verifying -> current.device.address
            is ReceiverAdmissionState.Failed -> current.device.address
            ReceiverAdmissionState.Idle -> null
        }
        if (_admission.value is ReceiverAdmissionState.Failed) {
            _admission.value = ReceiverAdmissionState.Idle
        }
        if (_admission.value !is ReceiverAdmissionState.Idle) {
            if (pendingAdmissions.enqueue(device, activeAddress)) publishAdmissionQueue()
            return
        }
        val sessionId = _activeWorkSession.value?.id ?: return
        val stableKey = ReceiverIdentity.stableKey(device.name, device.name, device.address)
        // A device that matches a remembered receiver by address or stable key skips verification.
        // The stored entry is rewritten only when its address or name differs, then joined to the
        // session and attached under the saved address.
        store.load().firstOrNull { remembered ->
            remembered.address == device.address || remembered.stableKey == stableKey
        }?.let { remembered ->
            val saved = if (remembered.address == device.address && remembered.name == device.name) {
                remembered
            } else {
                store.add(device).first { it.stableKey == stableKey }
            }
            sessionHatStore.add(sessionId, saved.stableKey)
            replaceRememberedReceiver(remembered, saved)
            refreshReconnectCandidates()
            connectNextVisible(
                visibleReconnects.controllerAvailable(saved.address, SystemClock.elapsedRealtime())
            )
            publishHats()
            publishNearbyReceivers(scanner.devices.value)
            // Completing here also starts the next queued device, if any.
            completeAdmission()
            return
        }
        // A new device gets a temporary controller, which is started so it can be verified.
        val controller = ReceiverController(
            appContext,
            diagnostics.forReceiver(device.address, device.name),
            RememberedReceiver(device.address, ReceiverIdentity.displayName(device.name, device.name, device.address)),
            managesOwnSelection = false,
            initialDetailedMode = false
        )
        admissionController = controller
        _admission.value = ReceiverAdmissionState.Connecting(device)
        controller.setAppForeground(foreground)
        controller.start()
        admissionJob = scope.launch {
            // Verification is bounded by ADMISSION_TIMEOUT_MS (30 s); a timeout leaves snapshot
            // null and counts as failure.
            val snapshot = withTimeoutOrNull(ADMISSION_TIMEOUT_MS) {
                AdmissionResult(controller, this@FleetController, device)()
            }
            val verified = snapshot != null && isAdmissionVerified(snapshot.first, snapshot.second)
            admissionJob = null
            if (verified) {
                // The verified controller is reused as the hat's session controller, so it is not
                // closed and recreated.
                val added = store.add(device).first { it.address == device.address }
                sessionHatStore.add(sessionId, added.stableKey)
                admissionController = null
                promoteVerifiedReceiver(added, controller)
                refreshReconnectCandidates()
                publishHats()
                publishNearbyReceivers(scanner.devices.value)
                completeAdmission()
            } else {
                // On failure the result's message is shown only when isOperatorSafe accepts it;
                // otherwise a fixed hint is shown.
                admissionController?.close()
                admissionController = null
                completeAdmission(
                    ReceiverAdmissionState.Failed(
                        device,
                        snapshot?.third?.takeIf { it.isOperatorSafe() }
                            ?: "Couldn’t verify this hat. Keep it powered on and try again."
                    )
                )
            }
        }
    }

    /**
     * Adds an already remembered receiver to the active session by address. Unknown addresses or
     * no active session are ignored.
     */
    fun addRememberedReceiverToSession(address: String) {
        val sessionId = _activeWorkSession.value?.id ?: return
        val receiver = store.load().firstOrNull { it.address == address } ?: return
        sessionHatStore.add(sessionId, receiver.stableKey)
        attach(receiver)
        refreshReconnectCandidates()
        connectNextVisible(
            visibleReconnects.controllerAvailable(receiver.address, SystemClock.elapsedRealtime())
        )
        publishHats()
        publishNearbyReceivers(scanner.devices.value)
    }

    /**
     * Removes the hat from the active session only. It stays remembered and can be added back.
     */
    fun removeReceiverFromSession(address: String) {
        val sessionId = _activeWorkSession.value?.id ?: return
        sessionHatStore.remove(sessionId, receiverKey(address))
        if (_selectedAddress.value == address) selectReceiver(null)
        detach(address)
        refreshReconnectCandidates()
        publishHats()
        publishNearbyReceivers(scanner.devices.value)
    }

    /**
     * Setting Idle first makes addReceiver treat the retry as a fresh attempt instead of queueing
     * it.
     */
    fun retryAdmission() {
        val failure = _admission.value as? ReceiverAdmissionState.Failed ?: return
        val device = failure.device
        _admission.value = ReceiverAdmissionState.Idle
        addReceiver(device)
    }

    /**
     * Cancels the timeout job before closing the controller, so the coroutine cannot promote a
     * closed controller.
     */
    fun clearAdmission() {
        admissionJob?.cancel()
        admissionJob = null
        admissionController?.close()
        admissionController = null
        pendingAdmissions.clear()
        publishAdmissionQueue()
        _admission.value = ReceiverAdmissionState.Idle
    }

    /**
     * When another device is queued, its attempt starts at once and any failure passed in is not
     * shown. The state is set to Idle before addReceiver so that device is not queued again.
     */
    private fun completeAdmission(failure: ReceiverAdmissionState.Failed? = null) {
        val next = pendingAdmissions.next()
        publishAdmissionQueue()
        if (next == null) {
            _admission.value = failure ?: ReceiverAdmissionState.Idle
        } else {
            _admission.value = ReceiverAdmissionState.Idle
            addReceiver(next)
        }
    }

    private fun publishAdmissionQueue() {
        _queuedAdmissionAddresses.value = pendingAdmissions.addresses()
    }

    /**
     * Forgets the receiver completely: it is removed from every session's hat set, its controller
     * is closed and its remembered entry is deleted.
     */
    fun removeReceiver(address: String) {
        if (_selectedAddress.value == address) selectReceiver(null)
        store.load().firstOrNull { it.address == address }?.let { receiver ->
            sessionHatStore.removeReceiver(receiver.stableKey)
        }
        observationJobs.remove(address)?.cancel()
        sessions.remove(address)?.close()
        summaries.remove(address)
        store.remove(address)
        publishHats()
    }

    fun retryReceiver(address: String) {
        sessions[address]?.retryConnection()
    }

    /**
     * The chosen addresses are marked so their next connection restarts the connection journey.
     * The coordinator may return one of them to connect right away.
     */
    fun refreshFleetConnections() {
        val targets = fleetConnectionRecoveryTargets(_hats.value)
        if (targets.isEmpty()) return
        restartOnNextConnect.addAll(targets)
        connectNextVisible(
            visibleReconnects.retryNow(targets, SystemClock.elapsedRealtime())
        )
    }

    /**
     * Clears a finished start or stop first, so the fresh capture check is not reported under the
     * old progress.
     */
    fun checkReceiverAgain(address: String) {
        clearCompletedOperation()
        sessions[address]?.checkCaptureAgain()
    }

    /**
     * Only the selected controller runs in detailed mode. Re-selecting the same address does
     * nothing, and null turns detailed mode off everywhere.
     */
    fun selectReceiver(address: String?) {
        val previous = _selectedAddress.value
        if (previous == address) return
        previous?.let { sessions[it]?.setDetailedMode(false) }
        _selectedAddress.value = address
        address?.let { sessions[it]?.setDetailedMode(true) }
    }

    fun controllerFor(address: String): ReceiverController? = sessions[address]

    /**
     * Every shown hat's earlier partner event is cleared. Only online hats whose setPartner call
     * returns non-null are recorded as requested.
     */
    fun configurePartner(code: String): Boolean {
        // A code that save rejects by throwing leaves routing unchanged and returns false.
        val value = runCatching { partnerCodeStore.save(code) }.getOrNull() ?: return false
        partnerRequests.clear()
        _hats.value.forEach { summary ->
            partnerEvents[summary.address] = null
            if (summary.isOnline && sessions[summary.address]?.setPartner(value) != null) {
                partnerRequests.add(summary.address)
            }
        }
        publishPartnerRouting()
        return true
    }

    fun scanSessionWifi() {
        _hats.value.filter(FleetHatSummary::isOnline).forEach { sessions[it.address]?.scanWifi() }
    }

    /**
     * Returns the value from connectWifi for each online hat, keyed by address. Hats with no
     * controller or a null result are left out of the map.
     */
    fun connectSessionWifi(ssid: String, password: String?): Map<String, Int> =
        _hats.value.filter { it.isOnline }.mapNotNull { summary ->
            sessions[summary.address]?.connectWifi(ssid, password)?.let { summary.address to it }
        }.toMap()

    fun receiverKeyFor(address: String): String = receiverKey(address)

    /**
     * Only while idle and only for hats that canStart. Progress is computed before the commands go
     * out, and publishHats recomputes it as hats report.
     */
    fun startReadyHats(profile: CaptureProfile) {
        if (_operation.value !is FleetOperationState.Idle) return
        val targets = _hats.value.filter(FleetHatSummary::canStart).mapTo(linkedSetOf()) { it.address }
        if (targets.isEmpty()) return
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "fleet_start_requested",
            DiagnosticField.CAPTURE_PROFILE to profile,
            DiagnosticField.RESULT to targets.size
        )
        _operation.value = FleetOperationState.Starting(
            targets = targets,
            profile = profile,
            progress = fleetStartProgress(targets, _hats.value)
        )
        targets.forEach { sessions[it]?.startRecording(profile) }
    }

    /**
     * Stop intents are saved by stable key before any command is sent. Hats that cannot be reached
     * now are shown as STOP_PENDING in publishHats, and reconcilePendingStop can stop them later.
     */
    fun stopRecordingHats() {
        if (_operation.value !is FleetOperationState.Idle) return
        val targets = fleetStopTargets(_hats.value)
        if (targets.isEmpty()) return
        val sessionId = _activeWorkSession.value?.id ?: return
        val remembered = store.load().associateBy(RememberedReceiver::address)
        stopIntentStore.begin(
            sessionId,
            _hats.value.filter { it.address in targets }.map { summary ->
                ReceiverIdentity.stableKey(summary.name, remembered[summary.address]?.name, summary.address)
            }
        )
        publishHats()
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "fleet_stop_requested",
            DiagnosticField.RESULT to targets.size
        )
        _operation.value = FleetOperationState.Stopping(
            targets = targets,
            progress = fleetStopProgress(targets, _hats.value)
        )
        // Hats with no remembered entry, summary or controller get no command now; their intent
        // stays pending.
        targets.forEach { address ->
            val receiver = remembered[address] ?: return@forEach
            val summary = summaries[address] ?: return@forEach
            val controller = sessions[address] ?: return@forEach
            reconcilePendingStop(receiver, summary, controller)
        }
    }

    /**
     * Drops this hat's stop intent and its in-flight mark, so reconciliation will not stop it
     * later.
     */
    fun cancelPendingStop(address: String) {
        val summary = summaries[address] ?: return
        val remembered = store.load().firstOrNull { it.address == address }
        stopIntentStore.cancelReceiver(
            ReceiverIdentity.stableKey(summary.name, remembered?.name, address)
        )
        stopReconciliationInFlight.remove(address)
        diagnostics.record(
            DiagnosticEvent.CAPTURE_COMMAND,
            DiagnosticField.ACTION to "fleet_stop_cancelled",
            DiagnosticField.RECEIVER_ADDRESS to address
        )
        publishHats()
    }

    /**
     * A start or stop leaves the screen only after its progress reports complete.
     */
    fun clearCompletedOperation() {
        val completed = when (val current = _operation.value) {
            FleetOperationState.Idle -> false
            is FleetOperationState.Starting -> current.progress.complete
            is FleetOperationState.Stopping -> current.progress.complete
        }
        if (completed) _operation.value = FleetOperationState.Idle
    }

    /**
     * Admission is cleared first so its controller is closed before the scope is cancelled.
     */
    fun close() {
        clearAdmission()
        reconnectSweepJob?.cancel()
        reconnectSweepJob = null
        scanner.close()
        observationJobs.values.forEach(Job::cancel)
        sessions.values.forEach(ReceiverController::close)
        observationJobs.clear()
        sessions.clear()
        scope.cancel()
    }

    /**
     * At most one controller per address. The controller starts without connecting; this class
     * asks it to connect through connectNextVisible.
     */
    private fun attach(receiver: RememberedReceiver) {
        if (sessions.containsKey(receiver.address)) return
        val displayReceiver = receiver.copy(
            name = ReceiverIdentity.displayName(receiver.name, receiver.name, receiver.address)
        )
        val controller = ReceiverController(
            appContext,
            diagnostics.forReceiver(displayReceiver.address, displayReceiver.name),
            displayReceiver,
            managesOwnSelection = false,
            initialDetailedMode = false
        )
        sessions[receiver.address] = controller
        observeController(receiver, displayReceiver, controller)
        controller.setAppForeground(foreground)
        controller.start(connectImmediately = false)
    }

    /**
     * Drops all runtime state for the address, but its remembered entry and session membership are
     * kept.
     */
    private fun detach(address: String) {
        observationJobs.remove(address)?.cancel()
        sessions.remove(address)?.close()
        summaries.remove(address)
        wifiHats.remove(address)
        partnerEvents.remove(address)
        partnerRequests.remove(address)
        maintenanceHats.remove(address)
        stopReconciliationInFlight.remove(address)
        publishSessionWifi()
        publishPartnerRouting()
    }

    /**
     * Reconnect candidates are the active session's remembered receivers.
     */
    private fun refreshReconnectCandidates() {
        visibleReconnects.updateCandidates(
            activeRememberedReceivers(
                receivers = store.load(),
                activeReceiverKeys = sessionHatStore.receiverKeys(_activeWorkSession.value?.id)
            ).mapTo(linkedSetOf(), RememberedReceiver::address)
        )
    }

    /**
     * When a receiver moves to a new address, everything kept under the old address is dropped
     * before attaching under the new one. attach does nothing if the new address already has a
     * controller.
     */
    private fun replaceRememberedReceiver(previous: RememberedReceiver, receiver: RememberedReceiver) {
        if (previous.address != receiver.address) {
            observationJobs.remove(previous.address)?.cancel()
            sessions.remove(previous.address)?.close()
            summaries.remove(previous.address)
            wifiHats.remove(previous.address)
            partnerEvents.remove(previous.address)
            partnerRequests.remove(previous.address)
            maintenanceHats.remove(previous.address)
        }
        attach(receiver)
    }

    /**
     * Hands the admission controller over as the hat's session controller.
     */
    private fun promoteVerifiedReceiver(
        receiver: RememberedReceiver,
        controller: ReceiverController
    ) {
        // A controller already runs for this address; drop the admission controller.
        if (sessions.containsKey(receiver.address)) {
            controller.close()
            return
        }
        val displayReceiver = receiver.copy(
            name = ReceiverIdentity.displayName(receiver.name, receiver.name, receiver.address)
        )
        sessions[receiver.address] = controller
        // Hands reconnect handling to the caller; the controller is already running from
        // admission.
        controller.useExternalReconnectManagement()
        observeController(receiver, displayReceiver, controller)
    }

    private fun observeController(
        receiver: RememberedReceiver,
        displayReceiver: RememberedReceiver,
        controller: ReceiverController
    ) {
        observationJobs[receiver.address] = scope.launch {
            observeControllerFlows(controller, displayReceiver, this@FleetController, receiver)
        }
    }

    internal fun ensurePartnerRequested(
        address: String,
        controller: ReceiverController,
        uploadSnapshot: UploadSnapshot
    ) {
        // Ask each hat once per configuration. Skip hats whose upload snapshot already reports a
        // configured partner.
        if (address in partnerRequests || uploadSnapshot.partner?.partnerState == PartnerRouteState.CONFIGURED) return
        // With a stored code, the hat is asked to set it; without one, the hat is asked for its
        // current partner. A non-null result marks the request as sent.
        val pending = partnerCodeStore.load()?.let(controller::setPartner) ?: controller.getPartner()
        if (pending != null) partnerRequests.add(address)
    }

    internal fun publishPartnerRouting() {
        val currentAddresses = _hats.value.mapTo(linkedSetOf()) { it.address }
        _partnerRouting.value = PartnerRoutingSnapshot(
            code = partnerCodeStore.load(),
            hats = _hats.value
                .filter { it.address in currentAddresses }
                .map { partnerHatRoute(it.address, it.name, it.isOnline, partnerEvents[it.address]) }
        )
    }

    /**
     * Hats follow the run's address order, and addresses with no snapshot are omitted. While a job
     * runs, every publish also persists the run.
     */
    internal fun publishMaintenance() {
        _maintenance.value = MaintenanceSnapshot(
            job = maintenanceJob,
            hats = maintenanceAddresses.mapNotNull { maintenanceHats[it] }
        )
        maintenanceJob?.let { job ->
            maintenanceRunStore.save(job, _maintenance.value.hats)
        }
    }

    /**
     * Wi-Fi entries are shown only for hats currently in the hat list.
     */
    internal fun publishSessionWifi() {
        val currentAddresses = _hats.value.mapTo(linkedSetOf()) { it.address }
        _sessionWifi.value = SessionWifiSnapshot(
            hats = wifiHats.values.filter { it.address in currentAddresses }
        )
    }

    /**
     * Ignored when no session is active.
     */
    internal fun recordConfirmedCapture(receiverKey: String, durationSeconds: Int) {
        if (_activeWorkSession.value?.id == null) return
        updateOperatorFlow(RecordConfirmedCapture(receiverKey, durationSeconds))
    }

    /**
     * Rebuilds the hat list from summaries. A hat is nearby when its stable key was advertised
     * within 15 s.
     */
    internal fun publishHats() {
        val remembered = store.load()
        val now = SystemClock.elapsedRealtime()
        val discoveredKeys = scanner.devices.value.asSequence()
            .filter { now - it.lastSeenElapsedRealtimeMs <= RECEIVER_VISIBILITY_MS }
            .map { ReceiverIdentity.stableKey(it.name, it.name, it.address) }
            .toHashSet()
        val activeKeys = sessionHatStore.receiverKeys(_activeWorkSession.value?.id)
        val pendingStopKeys = stopIntentStore.load()
            .flatMapTo(linkedSetOf(), SessionStopOperation::pendingReceiverKeys)
        val merged = summaries.values.map { summary ->
            val receiver = remembered.firstOrNull { it.address == summary.address }
            val key = ReceiverIdentity.stableKey(summary.name, receiver?.name, summary.address)
            // A pending stop replaces the condition only while the hat is CONNECTING or
            // UNREACHABLE. A connected hat keeps its real condition but still carries stopPending.
            val pendingStop = key in pendingStopKeys && summary.condition in setOf(
                FleetHatCondition.CONNECTING,
                FleetHatCondition.UNREACHABLE
            )
            summary.copy(
                condition = if (pendingStop) FleetHatCondition.STOP_PENDING else summary.condition,
                problem = if (pendingStop) {
                    "Stop pending. This hat will stop when it reconnects."
                } else summary.problem,
                isNearby = key in discoveredKeys,
                stopPending = key in pendingStopKeys
            )
        }
            .sortedWith(compareBy<FleetHatSummary> { it.condition }.thenBy { it.name })
        val displayed = hatsForSession(merged, remembered, activeKeys)
        val shownAddresses = displayed.mapTo(hashSetOf(), FleetHatSummary::address)
        // _hats must be set before the other publish calls below, because they read _hats.value.
        _hats.value = displayed
        publishSessionWifi()
        publishPartnerRouting()
        publishMaintenance()
        // Summaries not shown for this session are published as other remembered hats.
        _otherRememberedHats.value = merged.filterNot { it.address in shownAddresses }
        // Start and stop progress are recomputed from the new list on every publish.
        _operation.update { current ->
            when (current) {
                FleetOperationState.Idle -> current
                is FleetOperationState.Starting -> current.copy(
                    progress = fleetStartProgress(current.targets, _hats.value)
                )
                is FleetOperationState.Stopping -> current.copy(
                    progress = fleetStopProgress(current.targets, _hats.value)
                )
            }
        }
    }

    /**
     * Scanning follows only running and foreground.
     */
    private fun updateDiscoveryScan() {
        if (running && foreground) scanner.startScan() else scanner.stopScan()
    }

    /**
     * The active session is resolved from activeId; an unmatched id gives null.
     */
    private fun publishWorkSessions(value: StoredOperatorSessions) {
        _workSessions.value = value.sessions
        _activeWorkSession.value = value.sessions.firstOrNull { it.id == value.activeId }
        publishHats()
        publishNearbyReceivers(scanner.devices.value)
    }

    /**
     * No active session makes this a no-op. The store's saved snapshot becomes the published
     * value.
     */
    private fun updateOperatorFlow(transform: (OperatorFlowSnapshot) -> OperatorFlowSnapshot) {
        val sessionId = _activeWorkSession.value?.id ?: return
        saveOperatorFlow(sessionId, transform(_operatorFlow.value))
    }

    private fun saveOperatorFlow(sessionId: String, snapshot: OperatorFlowSnapshot) {
        _operatorFlow.value = operatorFlowStore.save(sessionId, snapshot)
    }

    /**
     * Prefers the remembered stable key; otherwise one is derived from the summary's name and the
     * address.
     */
    private fun receiverKey(address: String): String =
        store.load().firstOrNull { it.address == address }?.stableKey
            ?: ReceiverIdentity.stableKey(summaries[address]?.name, null, address)

    /**
     * Devices last seen more than RECEIVER_VISIBILITY_MS ago are dropped. For example, a device
     * seen 16,000 ms ago is excluded, and one seen 15,000 ms ago stays.
     */
    internal fun publishNearbyReceivers(devices: List<ReceiverDevice>) {
        val now = SystemClock.elapsedRealtime()
        val current = devices.filter { now - it.lastSeenElapsedRealtimeMs <= RECEIVER_VISIBILITY_MS }
        reconcileRememberedIdentities(current)
        // Here the candidates are all remembered addresses, not only those of the active session.
        visibleReconnects.updateCandidates(
            store.load().mapTo(linkedSetOf(), RememberedReceiver::address)
        )
        coordinateVisibleReconnects(current, now)
        val availability = groupNearbyReceivers(
            devices = current,
            rememberedReceivers = store.load(),
            activeReceiverKeys = sessionHatStore.receiverKeys(_activeWorkSession.value?.id)
        )
        // New devices come first and duplicates are removed by address, keeping the first entry.
        _newNearbyReceivers.value = (availability.new + availability.remembered).distinctBy(
            ReceiverDevice::address
        )
        publishHats()
    }

    /**
     * Nothing connects in the background or without a controller for the address. A restart mark
     * is used up by one connection.
     */
    internal fun connectNextVisible(address: String?) {
        if (!foreground || address == null) return
        val controller = sessions[address] ?: return
        if (restartOnNextConnect.remove(address)) controller.restartConnectionJourney()
        else controller.connectOnce()
    }

    /**
     * Advertisements and the timer tick can each return one address to connect.
     */
    private fun coordinateVisibleReconnects(
        devices: List<ReceiverDevice>,
        now: Long = SystemClock.elapsedRealtime()
    ) {
        connectNextVisible(
            visibleReconnects.observeAdvertisements(
                devices.associate { it.address to it.lastSeenElapsedRealtimeMs },
                now
            )
        )
        connectNextVisible(visibleReconnects.tick(now))
    }

    /**
     * Keeps remembered entries in step with what devices now advertise. A match by stable key is
     * tried before a match by address.
     */
    private fun reconcileRememberedIdentities(devices: List<ReceiverDevice>) {
        var changed = false
        var remembered = store.load()
        devices.forEach { device ->
            val stable = ReceiverIdentity.stableKey(device.name, device.name, device.address)
            val existing = remembered.firstOrNull { it.stableKey == stable }
                ?: remembered.firstOrNull { it.address == device.address }
                ?: return@forEach
            // The entry is rewritten in three cases: the advertised key starts with "receiver:"
            // and differs from the stored key; the key matches but the address moved; or a
            // "receiver:" key comes with a new name. Session and stop-intent keys follow the
            // updated key.
            val migratedFromPlaceholder =
                stable.startsWith("receiver:") && existing.stableKey != stable
            val addressChanged =
                existing.stableKey == stable &&
                    existing.address != device.address
            val nameChanged = stable.startsWith("receiver:") &&
                existing.name != device.name
            if (migratedFromPlaceholder || addressChanged || nameChanged) {
                store.add(device).first { it.stableKey == stable }.also { updated ->
                    sessionHatStore.replaceReceiverKey(
                        previousReceiverKey = existing.stableKey,
                        receiverKey = updated.stableKey
                    )
                    stopIntentStore.replaceReceiverKey(
                        previousReceiverKey = existing.stableKey,
                        receiverKey = updated.stableKey
                    )
                    replaceRememberedReceiver(existing, updated)
                }
                // Reloaded after each change so later devices in this pass match against the
                // updated list.
                remembered = store.load()
                changed = true
            }
        }
        if (changed) publishHats()
    }

    /**
     * The checks run in order. No pending intent, or a confirmed stop, clears the in-flight mark.
     * An unreachable hat also clears it, so the stop is sent again once the hat reconnects. A
     * recording hat gets stopRecording only once while marked in flight.
     */
    internal fun reconcilePendingStop(
        receiver: RememberedReceiver,
        summary: FleetHatSummary,
        controller: ReceiverController
    ) {
        val receiverKey = receiver.stableKey
        if (!stopIntentStore.isPending(receiverKey)) {
            stopReconciliationInFlight.remove(receiver.address)
            return
        }
        if (shouldConfirmPendingStop(summary)) {
            stopIntentStore.confirmReceiver(receiverKey)
            stopReconciliationInFlight.remove(receiver.address)
            return
        }
        if (summary.condition == FleetHatCondition.UNREACHABLE) {
            stopReconciliationInFlight.remove(receiver.address)
            return
        }
        if (
            summary.status?.recording == true &&
            summary.condition == FleetHatCondition.RECORDING &&
            receiver.address !in stopReconciliationInFlight
        ) {
            stopReconciliationInFlight.add(receiver.address)
            controller.stopRecording()
        }
    }

    internal companion object {
        /**
         * Visibility window shared by publishHats and publishNearbyReceivers.
         */
        const val RECEIVER_VISIBILITY_MS: Long = 15_000L
        /**
         * Upper bound on one admission attempt in addReceiver.
         */
        const val ADMISSION_TIMEOUT_MS: Long = 30_000L
        /**
         * Interval of the foreground reconnect sweep started in start().
         */
        const val RECONNECT_SWEEP_MS: Long = 3_000L

        val ADMISSION_FAILURE_STATES = setOf(
            BleConnectionState.FAILED,
            BleConnectionState.DISCONNECTED,
            BleConnectionState.BLUETOOTH_OFF
        )
    }
}
