/*
 * Scan results, adapter broadcasts and GATT callbacks all run on the main thread. GATT callbacks
 * must also pass a generation-token and gatt-identity check, so callbacks from a closed connection
 * are dropped. A connection goes from open through connectionChanged, servicesDiscovered, an MTU
 * request and the initial status read; after that the readiness gate picks each step, such as
 * subscribing to notifications, until READY. GATT requests share one FIFO queue with a 10 s
 * timeout each, and closeGatt completes every queued and in-flight request with false. The
 * top-level functions hold the rules for which operations are logged, for foreground revalidation
 * and for which states count as connecting.
 */
package com.garvano.stereorx.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.garvano.stereorx.diagnostics.DiagnosticEvent
import com.garvano.stereorx.diagnostics.DiagnosticField
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.protocol.CaptureEvent
import com.garvano.stereorx.protocol.CaptureSnapshot
import com.garvano.stereorx.protocol.GattContract
import com.garvano.stereorx.protocol.OtaEvent
import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.PreviewEvent
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.UploadEvent
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiEvent
import com.garvano.stereorx.protocol.WifiSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID
import kotlin.coroutines.resume

/**
 * This is the longest gap armWatchdog allows since lastHeartbeatAtMs before it fails the link. A
 * heartbeat aged exactly 10,000 ms still passes; at 10,001 ms it counts as a stall.
 */
const val HEARTBEAT_STALL_TOLERANCE_MS = 10_000L

/**
 * Chooses which finished GATT operations finishOperation records: the MTU request, the three named
 * status reads, and every notify- or write- operation. Reads labelled read-<name> by read() are
 * not recorded, so read-status is skipped while initial-status-read is kept.
 */
internal fun shouldPersistGattLifecycle(label: String) =
    label == "request-mtu" ||
        label == "initial-status-read" ||
        label == "readiness-status-read" ||
        label == "foreground-status-read" ||
        label.startsWith("notify-") ||
        label.startsWith("write-")

/**
 * Accepts a status read after returning to the foreground only if four things hold. The receiver
 * must still permit application use, report the same non-blank epoch captured at initial
 * readiness, and carry a sequence of zero or more. A null expected epoch, as after closeGatt,
 * rejects every status, and any different epoch is treated as a changed receiver.
 */
internal fun isForegroundStatusValid(
    expectedEpoch: String?,
    status: ReceiverStatus,
): Boolean =
    status.permitsApplicationReady &&
        !expectedEpoch.isNullOrBlank() &&
        status.receiverEpoch == expectedEpoch &&
        status.statusSequence != null &&
        status.statusSequence >= 0L

/**
 * True for the three states between opening a connection and READY. open uses this to ignore a
 * second connect to the same receiver while one is under way.
 */
internal fun isConnectionJourneyInProgress(state: BleConnectionState): Boolean =
    state in setOf(
        BleConnectionState.CONNECTING,
        BleConnectionState.DISCOVERING,
        BleConnectionState.SECURING,
    )

/**
 * The app's Bluetooth LE link to one receiver (or, in the fleet, a scanner only): LE scan and
 * matching, one GATT connection with one operation at a time, the readiness handshake and the
 * heartbeat watchdog, and the receiver's characteristics decoded into flows. State is touched on
 * the main thread only; GATT and scan callbacks are posted there.
 */
@SuppressLint("MissingPermission")
class StereoRxBleClient(
    context: Context,
    private val diagnostics: DiagnosticRecorder,
) {
    // The application context is used for both the adapter-state receiver registration and
    // connectGatt, so the client never keeps the caller's context.
    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    // The adapter is looked up on every access rather than cached. A missing manager or adapter
    // yields null, which callers handle the same way as Bluetooth being off.
    private val adapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter
    private val handler = Handler(Looper.getMainLooper())
    // Only the watchdog loop runs in this scope. Main.immediate keeps it on the thread that owns
    // every mutable field, and SupervisorJob keeps one failed child from cancelling the rest.
    // close cancels the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _devices = MutableStateFlow<List<ReceiverDevice>>(emptyList())
    val devices: StateFlow<List<ReceiverDevice>> = _devices.asStateFlow()
    private val _deviceName = MutableStateFlow<String?>(null)
    val deviceName: StateFlow<String?> = _deviceName.asStateFlow()
    private val _deviceAddress = MutableStateFlow<String?>(null)
    val deviceAddress: StateFlow<String?> = _deviceAddress.asStateFlow()
    private val _status = MutableStateFlow<ReceiverStatus?>(null)
    val status: StateFlow<ReceiverStatus?> = _status.asStateFlow()
    private val _wifi = MutableStateFlow(WifiSnapshot())
    internal val wifi: StateFlow<WifiSnapshot> = _wifi.asStateFlow()
    private val _capture = MutableStateFlow(CaptureSnapshot())
    val capture: StateFlow<CaptureSnapshot> = _capture.asStateFlow()
    private val _upload = MutableStateFlow(UploadSnapshot())
    val upload: StateFlow<UploadSnapshot> = _upload.asStateFlow()
    private val _ota = MutableStateFlow(OtaSnapshot())
    val ota: StateFlow<OtaSnapshot> = _ota.asStateFlow()
    // Preview frames are events rather than state. Up to 16 are buffered for slow collectors, and
    // tryEmit in received drops a frame instead of suspending when that buffer is full.
    private val _preview = MutableSharedFlow<PreviewEvent>(extraBufferCapacity = 16)
    val preview: SharedFlow<PreviewEvent> = _preview.asSharedFlow()
    private val _previewSupported = MutableStateFlow(false)
    val previewSupported: StateFlow<Boolean> = _previewSupported.asStateFlow()

    private val readinessGate = ReceiverReadinessGate()
    // next() issues the token that each GattCallback carries. invalidate() in closeGatt, together
    // with accepts(token) in onCurrent, rejects callbacks from any earlier token.
    private val generation = ConnectionGeneration()
    // Holds the moment the current state was entered. setState logs the time spent in the old
    // state, then resets it for the new one.
    private val stateTimer = ConnectionStateTimer(BleConnectionState.IDLE, SystemClock.elapsedRealtime())
    private val watchdogLifecycle = HeartbeatWatchdogLifecycle()
    private val gattCacheRecovery = GattCacheRecovery()
    private val optionalCapabilityRecovery = OptionalGattCapabilityRecovery()

    private var gatt: BluetoothGatt? = null
    private var device: BluetoothDevice? = null
    // A FIFO of GATT operations waiting to start. At most one more sits in currentOperation, and
    // only that one can be finished by a callback or by the timeout.
    private val operations = ArrayDeque<GattOperation>()
    private var currentOperation: GattOperation? = null
    // The receiver epoch taken from the initial status read. Foreground revalidation compares
    // against it, and closeGatt clears it to null.
    private var expectedEpoch: String? = null
    // The elapsedRealtime of the last heartbeat or readiness step. The watchdog measures staleness
    // from this value, so each place that resets it grants a fresh 10 s window.
    private var lastHeartbeatAtMs = 0L
    private var watchdogJob: Job? = null
    // True only while the LE scanner has been started by this client and not yet stopped or
    // reported failed.
    private var scanning = false
    // Records that the caller asked for a scan, so STATE_ON can resume one after Bluetooth was
    // off. open clears it, which means a connection attempt cancels that wish.
    private var scanWanted = false
    // Set once by close. After that, startScan and open return at once.
    private var closed = false

    // A single shared Runnable, posted by startNextOperation and removed in finishOperation and
    // closeGatt, so at most one timeout is pending. On expiry it fails whatever operation is
    // current, which lets the queue move past a callback that never arrives.
    private val operationTimeout = Runnable {
        currentOperation?.let { finishOperation(it, false) }
    }

    // Each scanner callback is posted to the main handler, so scan results change the device list
    // on the same thread as every other field.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post { receiverSeen(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            handler.post { results.forEach(::receiverSeen) }
        }

        // A failed scan falls back to IDLE only if the state was SCANNING. scanWanted stays true.
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                scanning = false
                _message.value = "Bluetooth scan failed ($errorCode)"
                if (_connectionState.value == BleConnectionState.SCANNING) setState(BleConnectionState.IDLE)
            }
        }
    }

    // TURNING_OFF is handled like OFF, so the GATT link is closed as soon as the adapter starts
    // going down.
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra reads as ERROR and matches no branch.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_OFF,
                -> bluetoothTurnedOff()
                // STATE_ON acts only if this client had reported BLUETOOTH_OFF. It moves to
                // DISCONNECTED and resumes a scan only if one is still wanted; it does not
                // reconnect.
                BluetoothAdapter.STATE_ON -> if (_connectionState.value == BleConnectionState.BLUETOOTH_OFF) {
                    _message.value = null
                    setState(BleConnectionState.DISCONNECTED)
                    if (scanWanted) startScan()
                }
            }
        }
    }

    // The receiver stays registered for the client's whole life and is unregistered only in close.
    init {
        ContextCompat.registerReceiver(
            appContext,
            adapterStateReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    // Records the wish to scan before any early return, so a call made while Bluetooth is off is
    // remembered for STATE_ON. With the adapter off, BLUETOOTH_OFF is reported only when no
    // connection is held. A null LE scanner returns without any message.
    fun startScan() {
        scanWanted = true
        if (closed || scanning) return
        val adapter = adapter
        if (adapter == null || !adapter.isEnabled) {
            if (gatt == null) bluetoothTurnedOff()
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: return
        // Low-latency mode finds receivers quickly at the cost of radio use. Receivers are
        // filtered afterwards in receiverSeen rather than by the scanner.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            // No filter: receivers match by service UUID or by name, advertised or cached.
            scanner.startScan(null, settings, scanCallback)
            scanning = true
        } catch (denied: SecurityException) {
            _message.value = "Bluetooth permission is required to find receivers"
            return
        }
        // SCANNING is shown only when no connection is held and the state is a resting one. A scan
        // started beside a live connection leaves the connection state alone.
        if (gatt == null && _connectionState.value in SCANNABLE_STATES) setState(BleConnectionState.SCANNING)
    }

    // Clears the wish even when no scan is running. The scanner call is wrapped because stopScan
    // can throw once the adapter is off.
    fun stopScan() {
        scanWanted = false
        if (!scanning) return
        scanning = false
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        if (_connectionState.value == BleConnectionState.SCANNING) setState(BleConnectionState.IDLE)
    }

    // The system's cached device name can throw without the connect permission, so it is read
    // inside runCatching and becomes null on failure. A match replaces or appends the entry for
    // its address, stamped with RSSI and the sighting time.
    private fun receiverSeen(result: ScanResult) {
        val record = result.scanRecord
        val advertisedName = record?.deviceName
        val cachedName = runCatching { result.device.name }.getOrNull()
        val serviceUuids = record?.serviceUuids?.map { it.uuid }.orEmpty()
        if (!ReceiverAdvertisementMatcher.matches(advertisedName, cachedName, serviceUuids)) return
        val address = result.device.address
        _devices.value = updateReceiverInDiscoveryOrder(
            _devices.value,
            ReceiverDevice(
                name = ReceiverIdentity.displayName(advertisedName, cachedName, address),
                address = address,
                rssiDbm = result.rssi,
                lastSeenElapsedRealtimeMs = SystemClock.elapsedRealtime(),
            ),
        )
    }

    // A plain connect keeps the stale-handle count, unlike retry and restartConnectionJourney,
    // which both reset it.
    fun connect(device: ReceiverDevice) = connect(device.address, device.name)

    fun connect(address: String, name: String?) = open(address, name, restart = false)

    /** Connects again after a failure, with the stale-handle count cleared. */
    fun retry(address: String, name: String?) {
        gattCacheRecovery.reset()
        open(address, name, restart = false)
    }

    /** Drops any connection in progress and runs the whole connection journey again. */
    fun restartConnectionJourney(address: String, name: String?) {
        gattCacheRecovery.reset()
        open(address, name, restart = true)
    }

    // Opens a fresh GATT connection after tearing down any previous one. A repeat call for the
    // same receiver while connecting or READY is ignored unless restart is set; cache recovery
    // uses that flag to force a full new journey. Switching to another receiver clears its
    // snapshots and recovery count. Reconnecting to the same receiver keeps its last status, wifi,
    // capture, upload and OTA values.
    private fun open(address: String, name: String?, restart: Boolean) {
        if (closed) return
        // The comparison ignores case, so AA:BB and aa:bb count as the same receiver. A null
        // current address never matches.
        val sameReceiver = address.equals(_deviceAddress.value, ignoreCase = true)
        if (
            !restart && sameReceiver && gatt != null &&
            (isConnectionJourneyInProgress(_connectionState.value) || _connectionState.value == BleConnectionState.READY)
        ) {
            return
        }
        val adapter = adapter
        if (adapter == null || !adapter.isEnabled) {
            bluetoothTurnedOff()
            return
        }
        // The scan is stopped before connecting, and scanWanted is cleared so the adapter-on
        // handler does not start it again.
        scanWanted = false
        if (scanning) {
            runCatching { adapter.bluetoothLeScanner?.stopScan(scanCallback) }
            scanning = false
        }
        // closeGatt runs before the new token is issued, so the old connection's callbacks fail
        // both the generation check and the gatt identity check.
        closeGatt()
        if (!sameReceiver) {
            gattCacheRecovery.reset()
            _status.value = null
            _wifi.value = WifiSnapshot()
            _capture.value = CaptureSnapshot()
            _upload.value = UploadSnapshot()
            _ota.value = OtaSnapshot()
        }
        _deviceAddress.value = address
        // Falls back to the name from the latest scan list when none is passed, and stays null for
        // an address never scanned.
        _deviceName.value = name ?: _devices.value.firstOrNull { it.address.equals(address, ignoreCase = true) }?.name
        _message.value = null
        _previewSupported.value = false
        // This token is taken after closeGatt's invalidate, so only this connection's callbacks
        // pass onCurrent.
        val token = generation.next()
        setState(BleConnectionState.CONNECTING)
        // getRemoteDevice throws on a malformed address. That becomes a null device and a null
        // gatt, and then the failure below.
        val remote = runCatching { adapter.getRemoteDevice(address) }.getOrNull()
        device = remote
        gatt = try {
            // autoConnect false makes one direct connection attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices.
            remote?.connectGatt(appContext, false, GattCallback(token), BluetoothDevice.TRANSPORT_LE)
        } catch (denied: SecurityException) {
            null
        }
        diagnostics.record(
            DiagnosticEvent.BLE_CONNECTION_CALLBACK,
            DiagnosticField.ACTION to "connect",
            DiagnosticField.RECEIVER_ADDRESS to address,
            DiagnosticField.SUCCESS to (gatt != null),
        )
        if (gatt == null) fail("Could not open a Bluetooth connection to the receiver")
    }

    // BLUETOOTH_OFF is left in place, so an explicit disconnect does not hide the fact that the
    // adapter is off. No message is set.
    fun disconnect() {
        closeGatt()
        if (_connectionState.value != BleConnectionState.BLUETOOTH_OFF) setState(BleConnectionState.DISCONNECTED)
    }

    // The lifecycle helper picks the action. SUSPEND cancels the watchdog job, REVALIDATE re-reads
    // status to confirm the same receiver, and NONE calls armWatchdog, which checks on its own
    // whether arming is allowed.
    fun setAppForeground(foreground: Boolean) {
        val action = watchdogLifecycle.setForeground(foreground, _connectionState.value)
        diagnostics.record(
            DiagnosticEvent.HEARTBEAT_WATCHDOG,
            DiagnosticField.FOREGROUND to foreground,
            DiagnosticField.ACTION to action.name.lowercase(),
        )
        when (action) {
            HeartbeatLifecycleAction.SUSPEND -> watchdogJob?.cancel()
            HeartbeatLifecycleAction.REVALIDATE -> revalidateAfterForeground()
            HeartbeatLifecycleAction.NONE -> armWatchdog()
        }
    }

    /** Reads a characteristic; the value arrives through the matching flow. */
    suspend fun read(characteristic: UUID): Boolean = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { continuation ->
            enqueueRead(characteristic, "read-${labelOf(characteristic)}") { succeeded ->
                if (continuation.isActive) continuation.resume(succeeded)
            }
        }
    }

    /** Writes a command with response; true once the receiver acknowledged the write. */
    suspend fun write(characteristic: UUID, payload: ByteArray): Boolean {
        // A GATT attribute value is at most 512 bytes.
        if (payload.size > MAX_ATTRIBUTE_BYTES) return false
        // The size check runs before the thread switch, so an oversized payload never enters the
        // queue. false covers a missing characteristic, a refused start, a non-success status, the
        // timeout and the link closing.
        return withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { continuation ->
                enqueue(
                    GattOperation(
                        label = "write-${labelOf(characteristic)}",
                        characteristic = characteristic,
                        start = { gatt ->
                            val target = characteristicOf(gatt, characteristic)
                            target != null && writeCharacteristic(gatt, target, payload)
                        },
                        onComplete = { succeeded -> if (continuation.isActive) continuation.resume(succeeded) },
                        payloadBytes = payload.size,
                    ),
                )
            }
        }
    }

    // Terminal: once closed is set, later scans and connections are refused. Cancelling the scope
    // ends any watchdog, and the state flow keeps its last value. Unregistering is wrapped because
    // a second unregister throws.
    fun close() {
        closed = true
        stopScan()
        closeGatt()
        runCatching { appContext.unregisterReceiver(adapterStateReceiver) }
        scope.cancel()
    }

    // Scanning is only marked stopped, because the scanner cannot be used with the adapter off.
    // scanWanted is kept so STATE_ON can resume the scan.
    private fun bluetoothTurnedOff() {
        scanning = false
        closeGatt()
        _message.value = "Bluetooth is off"
        setState(BleConnectionState.BLUETOOTH_OFF)
    }

    // Every transition passes through here. A repeated state returns before logging, so the timer
    // keeps counting from the first entry. The watchdog is cancelled whenever the lifecycle helper
    // says the new state must not be watched.
    private fun setState(next: BleConnectionState) {
        val previous = _connectionState.value
        if (previous == next) return
        val now = SystemClock.elapsedRealtime()
        diagnostics.record(
            DiagnosticEvent.BLE_CONNECTION_STATE,
            DiagnosticField.FROM_STATE to previous.name,
            DiagnosticField.TO_STATE to next.name,
            DiagnosticField.ELAPSED_MS to stateTimer.elapsedIn(previous, now),
            DiagnosticField.RECEIVER_ADDRESS to _deviceAddress.value,
        )
        stateTimer.reset(next, now)
        _connectionState.value = next
        if (!watchdogLifecycle.shouldArm(next)) watchdogJob?.cancel()
    }

    // closeGatt runs first, so any completion callback that reacts to the failure already sees
    // gatt as null. This reason is written after those callbacks, so it replaces any message they
    // set.
    private fun fail(reason: String) {
        closeGatt()
        _message.value = reason
        setState(BleConnectionState.FAILED)
    }

    /** Ends the current connection: later callbacks from it are ignored and queued operations fail. */
    private fun closeGatt() {
        // Invalidating first makes onCurrent drop callbacks that are already posted but have not
        // yet run.
        generation.invalidate()
        watchdogJob?.cancel()
        readinessGate.reset()
        expectedEpoch = null
        val closing = gatt
        // gatt is nulled before completions run, so identity checks in those callbacks treat this
        // connection as gone.
        gatt = null
        handler.removeCallbacks(operationTimeout)
        // The in-flight operation completes first, then the queued ones in order. The list is
        // copied and the queue cleared beforehand, so a completion that enqueues work sees no
        // gatt, and that work fails at once.
        val pending = listOfNotNull(currentOperation) + operations
        currentOperation = null
        operations.clear()
        pending.forEach { it.onComplete(false) }
        // Both calls are wrapped because either can throw, for example SecurityException without
        // the connect permission.
        closing?.let {
            runCatching { it.disconnect() }
            runCatching { it.close() }
        }
    }

    // Appends the operation, then tries to start it. Nothing starts if another operation is in
    // flight.
    private fun enqueue(operation: GattOperation) {
        operations.addLast(operation)
        startNextOperation()
    }

    // A read with no onValue is routed by UUID through received. Passing onValue replaces that
    // routing for this one read, as the readiness reads do.
    private fun enqueueRead(
        characteristic: UUID,
        label: String,
        onValue: ((ByteArray) -> Unit)? = null,
        onComplete: (Boolean) -> Unit = ReadOperationCallback,
    ) = enqueue(
        GattOperation(
            label = label,
            characteristic = characteristic,
            start = { gatt -> characteristicOf(gatt, characteristic)?.let(gatt::readCharacteristic) == true },
            onComplete = onComplete,
            onValue = onValue,
        ),
    )

    /** One GATT operation at a time: the next starts only when the current one has completed. */
    private fun startNextOperation() {
        if (currentOperation != null) return
        val operation = operations.removeFirstOrNull() ?: return
        val gatt = gatt
        currentOperation = operation
        // The start time is stamped before start() runs, so the logged elapsed time covers the
        // request call too.
        operation.startedAtMs = SystemClock.elapsedRealtime()
        // No connection, a missing characteristic, a refused request or a permission error all
        // count as not started. Each finishes at once with false and moves on, so a long queue
        // drains in one pass when no gatt is held.
        val started = gatt != null && try {
            operation.start(gatt)
        } catch (denied: SecurityException) {
            false
        }
        if (!started) {
            finishOperation(operation, false)
            return
        }
        // The timeout is armed only for requests the stack accepted.
        handler.postDelayed(operationTimeout, OPERATION_TIMEOUT_MS)
    }

    // The identity check ignores a late callback or timeout for an operation that is no longer
    // current. currentOperation is cleared before onComplete runs, so work the completion enqueues
    // can start at once.
    private fun finishOperation(operation: GattOperation, succeeded: Boolean, gattStatus: Int? = null) {
        if (currentOperation !== operation) return
        handler.removeCallbacks(operationTimeout)
        currentOperation = null
        if (shouldPersistGattLifecycle(operation.label)) {
            diagnostics.record(
                DiagnosticEvent.GATT_OPERATION,
                DiagnosticField.ACTION to operation.label,
                DiagnosticField.CHARACTERISTIC to operation.characteristic?.let(::labelOf),
                DiagnosticField.SUCCESS to succeeded,
                DiagnosticField.GATT_STATUS to gattStatus,
                DiagnosticField.PAYLOAD_BYTES to operation.payloadBytes,
                DiagnosticField.ELAPSED_MS to SystemClock.elapsedRealtime() - operation.startedAtMs,
            )
        }
        operation.onComplete(succeeded)
        startNextOperation()
    }

    // A successful connect moves to discovery. A connected event with an error status is ignored
    // and leaves the state unchanged. Any other event first gets a chance to clear a stale bond,
    // which reports its own failure; otherwise the link is closed and DISCONNECTED is set.
    private fun connectionChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        diagnostics.record(
            DiagnosticEvent.BLE_CONNECTION_CALLBACK,
            DiagnosticField.GATT_STATUS to status,
            DiagnosticField.NEW_LINK_STATE to newState,
            DiagnosticField.RECEIVER_ADDRESS to _deviceAddress.value,
        )
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            setState(BleConnectionState.DISCOVERING)
            // false means the stack did not accept the discovery request, so no
            // onServicesDiscovered will follow.
            if (!gatt.discoverServices()) fail("Could not discover the receiver's services")
            return
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) return
        if (resetStaleBond(status)) return
        closeGatt()
        _message.value = "Receiver disconnected"
        setState(BleConnectionState.DISCONNECTED)
    }

    private fun servicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Cache recovery is told that a discovery finished before the outcome is examined.
        gattCacheRecovery.discoveryCompleted()
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail("Could not discover the receiver's services")
            return
        }
        // Required characteristics missing after discovery mean a stale GATT cache.
        if (GattContract.requiredCharacteristics.any { characteristicOf(gatt, it) == null }) {
            invalidHandleDetected(gatt)
            return
        }
        readinessGate.reset()
        // The heartbeat clock is reset before the watchdog is armed, giving the handshake a full
        // 10 s from this point.
        lastHeartbeatAtMs = SystemClock.elapsedRealtime()
        setState(BleConnectionState.SECURING)
        armWatchdog()
        // The MTU request goes first. Its completion, whether it succeeded or not, starts the
        // initial status read through OpenGattReadinessCallback.
        enqueue(
            GattOperation(
                label = "request-mtu",
                characteristic = null,
                start = RequestMtuCallback,
                onComplete = OpenGattReadinessCallback(this, gatt),
            ),
        )
    }

    // A callback for a gatt that has since been replaced is ignored. The read's value goes to
    // initialStatusReceived instead of received, and a failed read on the still-current link fails
    // it.
    private fun beginOpenGattReadiness(gatt: BluetoothGatt) {
        if (gatt !== this.gatt) return
        enqueueRead(
            GattContract.status,
            "initial-status-read",
            onValue = { bytes -> initialStatusReceived(gatt, bytes) },
            onComplete = { succeeded ->
                if (!succeeded && gatt === this.gatt) fail("Could not read the receiver's status")
            },
        )
    }

    private fun initialStatusReceived(gatt: BluetoothGatt, bytes: ByteArray) {
        // Decoding is lenient, so a malformed payload turns into null and then a readiness failure
        // rather than an exception.
        val status = decodeStatus(bytes)
        if (status != null) _status.value = status
        val device = device
        if (status?.bleSecurity == "open" && device != null && BondRecovery.requiresOpenGattMigration(device.bondState)) {
            // The receiver now runs open security; the phone's old bond would only get in the way.
            diagnostics.record(
                DiagnosticEvent.BLE_READINESS,
                DiagnosticField.ACTION to "open_gatt_migration",
                DiagnosticField.BOND_STATE to device.bondState,
                DiagnosticField.SUCCESS to BondRecovery.removeLocalBond(device),
            )
        }
        // The gate is told even when decoding failed, with a null epoch and a null sequence.
        val action = readinessGate.initialStatusConfirmed(status?.receiverEpoch, status?.statusSequence)
        if (status == null || action == ReceiverReadinessAction.FAILED) {
            performReadinessAction(ReceiverReadinessAction.FAILED)
            return
        }
        // A status that does not permit application use fails outright, even if the gate accepted
        // it.
        if (!status.permitsApplicationReady) {
            fail("Receiver has not confirmed a paired or open Bluetooth link")
            return
        }
        expectedEpoch = status.receiverEpoch
        val previewPresent = characteristicOf(gatt, GattContract.preview) != null
        val capabilityRecovery = optionalCapabilityRecovery.evaluate(
            capabilityAdvertised = status.advertisesPreview,
            characteristicPresent = previewPresent,
            receiverBootKey = status.receiverEpoch.orEmpty(),
        )
        // A restarting open tears this connection down, so nothing below runs for this status.
        if (capabilityRecovery == OptionalGattCapabilityRecoveryAction.REFRESH_AND_RECONNECT) {
            refreshGattCache(gatt)
            val address = _deviceAddress.value ?: return
            open(address, _deviceName.value, restart = true)
            return
        }
        // Preview is offered only when the status advertises it and the characteristic was found.
        // Either one alone leaves it false.
        _previewSupported.value = status.advertisesPreview && previewPresent
        performReadinessAction(action)
    }

    private fun performReadinessAction(action: ReceiverReadinessAction) {
        // NONE and HEARTBEAT are kept out of the log, so only phase changes are recorded.
        if (action != ReceiverReadinessAction.NONE && action != ReceiverReadinessAction.HEARTBEAT) {
            diagnostics.record(
                DiagnosticEvent.BLE_READINESS,
                DiagnosticField.PHASE to action.name.lowercase(),
                DiagnosticField.RECEIVER_ADDRESS to _deviceAddress.value,
            )
        }
        when (action) {
            ReceiverReadinessAction.NONE -> Unit
            ReceiverReadinessAction.ENABLE_STATUS_NOTIFICATIONS -> {
                val gatt = gatt ?: return
                // Status is subscribed first, with a callback that feeds the gate. The other
                // characteristics follow in list order with no callback, and any that this
                // receiver lacks are skipped.
                enqueueNotification(GattContract.status, NotificationCallback(GattContract.status, this))
                NOTIFYING_CHARACTERISTICS
                    .filter { characteristicOf(gatt, it) != null }
                    .forEach { enqueueNotification(it, NoopOperationCallback) }
            }
            ReceiverReadinessAction.AWAIT_HEARTBEATS -> {
                // Restarting the clock gives the first heartbeat a full tolerance window.
                lastHeartbeatAtMs = SystemClock.elapsedRealtime()
                armWatchdog()
            }
            ReceiverReadinessAction.HEARTBEAT -> lastHeartbeatAtMs = SystemClock.elapsedRealtime()
            ReceiverReadinessAction.READY -> {
                // Any earlier error text is cleared, and cache recovery is told the journey
                // succeeded, before READY is published.
                lastHeartbeatAtMs = SystemClock.elapsedRealtime()
                gattCacheRecovery.applicationBecameReady()
                _message.value = null
                setState(BleConnectionState.READY)
                armWatchdog()
            }
            ReceiverReadinessAction.FAILED -> fail("Receiver did not pass the readiness check")
        }
    }

    // Needs both a local enable and a CCCD write. Only the descriptor write produces a callback,
    // and that callback completes the operation. A missing characteristic or descriptor fails the
    // start immediately.
    private fun enqueueNotification(characteristic: UUID, onComplete: (Boolean) -> Unit) = enqueue(
        GattOperation(
            label = "notify-${labelOf(characteristic)}",
            characteristic = characteristic,
            start = { gatt ->
                val target = characteristicOf(gatt, characteristic)
                val descriptor = target?.getDescriptor(GattContract.cccd)
                target != null && descriptor != null &&
                    gatt.setCharacteristicNotification(target, true) &&
                    writeDescriptor(gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            },
            onComplete = onComplete,
        ),
    )

    // With no connection there is nothing to confirm. The clock is reset and the watchdog re-armed
    // before the read, so time spent in the background does not trip it while the read is pending.
    private fun revalidateAfterForeground() {
        val gatt = gatt ?: return
        lastHeartbeatAtMs = SystemClock.elapsedRealtime()
        armWatchdog()
        enqueueRead(
            GattContract.status,
            "foreground-status-read",
            onValue = { bytes ->
                val status = decodeStatus(bytes)
                if (status != null) _status.value = status
                if (status == null || !isForegroundStatusValid(expectedEpoch, status)) {
                    fail("Receiver changed while the app was in the background")
                }
            },
            onComplete = { succeeded ->
                if (!succeeded && gatt === this.gatt) fail("Could not confirm the receiver after returning")
            },
        )
    }

    // Only one job runs at a time. The foreground token and the watched gatt are captured now and
    // checked again after the wait, so a job that outlives a reconnect or a background transition
    // does nothing.
    private fun armWatchdog() {
        watchdogJob?.cancel()
        if (!watchdogLifecycle.shouldArm(_connectionState.value)) return
        val foregroundToken = watchdogLifecycle.foregroundGenerationToken() ?: return
        val watchedGatt = gatt ?: return
        watchdogJob = scope.launch {
            // The loop sleeps until the heartbeat age would be 1 ms past tolerance, then checks
            // again, because a heartbeat may have arrived meanwhile. For example, at age 3,000 ms
            // it sleeps 7,001 ms. If a heartbeat landed at the 5,000 ms mark, the new age is 5,001
            // ms and it sleeps another 5,000 ms.
            while (true) {
                val age = SystemClock.elapsedRealtime() - lastHeartbeatAtMs
                if (age > HEARTBEAT_STALL_TOLERANCE_MS) break
                delay(HEARTBEAT_STALL_TOLERANCE_MS - age + 1)
            }
            if (
                watchedGatt !== gatt ||
                !watchdogLifecycle.permitsForegroundGeneration(foregroundToken) ||
                !watchdogLifecycle.shouldArm(_connectionState.value)
            ) {
                return@launch
            }
            diagnostics.record(
                DiagnosticEvent.HEARTBEAT_WATCHDOG,
                DiagnosticField.ACTION to "stall",
                DiagnosticField.HEARTBEAT_AGE_MS to SystemClock.elapsedRealtime() - lastHeartbeatAtMs,
                DiagnosticField.HEARTBEAT_SEQUENCE to _status.value?.statusSequence,
            )
            fail("Receiver stopped sending heartbeats")
        }
    }

    // The value goes to the current operation's onValue only if that operation targets this UUID;
    // otherwise received handles it. Errors run through recovery before finishOperation. If
    // recovery closed the link, the operation has already completed and the identity check skips
    // it.
    private fun characteristicRead(gatt: BluetoothGatt, uuid: UUID, value: ByteArray, status: Int) {
        val operation = currentOperation
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val onValue = operation?.onValue?.takeIf { operation.characteristic == uuid }
            if (onValue != null) onValue(value) else received(uuid, value)
        } else {
            gattFailure(gatt, status)
        }
        operation?.let { finishOperation(it, status == BluetoothGatt.GATT_SUCCESS, status) }
    }

    // Serves the MTU, characteristic-write and descriptor-write callbacks, completing whichever
    // operation is current.
    private fun operationCompleted(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) gattFailure(gatt, status)
        currentOperation?.let { finishOperation(it, status == BluetoothGatt.GATT_SUCCESS, status) }
    }

    /** A notification or read value, decoded into its flow; status notifications drive readiness. */
    private fun received(uuid: UUID, value: ByteArray, notification: Boolean = false) {
        try {
            when (uuid) {
                GattContract.status -> {
                    val status = ReceiverStatus.decode(value)
                    _status.value = status
                    if (notification) {
                        performReadinessAction(
                            readinessGate.receiveStatusNotification(status.receiverEpoch, status.statusSequence),
                        )
                    }
                }
                GattContract.wifi -> _wifi.value = _wifi.value.ingest(WifiEvent.decode(value))
                GattContract.upload -> _upload.value = _upload.value.ingest(UploadEvent.decode(value))
                GattContract.ota -> _ota.value = _ota.value.ingest(OtaEvent.decode(value))
                GattContract.capture -> _capture.value = _capture.value.ingest(CaptureEvent.decode(value))
                GattContract.preview -> _preview.tryEmit(PreviewEvent.decode(value))
            }
        } catch (malformed: Exception) {
            diagnostics.record(
                DiagnosticEvent.GATT_OPERATION,
                DiagnosticField.ACTION to "decode_failed",
                DiagnosticField.CHARACTERISTIC to labelOf(uuid),
                DiagnosticField.PAYLOAD_BYTES to value.size,
                DiagnosticField.REASON to malformed.javaClass.simpleName,
            )
        }
    }

    private fun decodeStatus(bytes: ByteArray): ReceiverStatus? =
        runCatching { ReceiverStatus.decode(bytes) }.getOrNull()

    // An invalid handle goes to cache recovery. Any other status is checked for a stale bond, and
    // if none applies, the failure shows only in the operation's false result.
    private fun gattFailure(gatt: BluetoothGatt, status: Int) {
        if (status == GATT_INVALID_HANDLE) {
            invalidHandleDetected(gatt)
        } else {
            resetStaleBond(status)
        }
    }

    /** A MIC, authentication or encryption failure on a bonded device clears the local bond. */
    private fun resetStaleBond(status: Int): Boolean {
        val device = device ?: return false
        val bondState = device.bondState
        if (!BondRecovery.requiresLocalBondReset(status, bondState)) return false
        val removed = BondRecovery.removeLocalBond(device)
        diagnostics.record(
            DiagnosticEvent.BLE_CONNECTION_CALLBACK,
            DiagnosticField.ACTION to "reset_local_bond",
            DiagnosticField.GATT_STATUS to status,
            DiagnosticField.BOND_STATE to bondState,
            DiagnosticField.SUCCESS to removed,
        )
        // Returns true so connectionChanged skips its own disconnect handling, because fail has
        // already closed the link.
        fail("Pairing with the receiver was out of date and has been cleared; reconnect to pair again")
        return true
    }

    private fun invalidHandleDetected(gatt: BluetoothGatt) {
        // The recovery helper picks the action. REDISCOVER_SERVICES keeps this link and its queue,
        // RECONNECT starts over through a restarting open, and STOP fails with a message.
        val action = gattCacheRecovery.invalidHandleDetected()
        diagnostics.record(
            DiagnosticEvent.GATT_OPERATION,
            DiagnosticField.ACTION to "invalid_handle",
            DiagnosticField.RESULT to action.name.lowercase(),
        )
        when (action) {
            GattCacheRecoveryAction.REDISCOVER_SERVICES -> {
                refreshGattCache(gatt)
                setState(BleConnectionState.DISCOVERING)
                if (!gatt.discoverServices()) fail("Could not discover the receiver's services")
            }
            GattCacheRecoveryAction.RECONNECT -> {
                refreshGattCache(gatt)
                val address = _deviceAddress.value ?: return
                open(address, _deviceName.value, restart = true)
            }
            GattCacheRecoveryAction.STOP -> fail("Receiver's Bluetooth services are out of date; restart the receiver")
            GattCacheRecoveryAction.IGNORE -> Unit
        }
    }

    // BluetoothGatt.refresh is a hidden API, so it is reached through reflection.
    private fun refreshGattCache(gatt: BluetoothGatt): Boolean = runCatching {
        // Returns false when the method is missing, throws, or returns anything other than true.
        // Callers go on either way.
        gatt.javaClass.getMethod("refresh").invoke(gatt) == true
    }.getOrDefault(false)

    // Looks only inside the receiver's service. The result is null when the service or the
    // characteristic is absent.
    private fun characteristicOf(gatt: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? =
        gatt.getService(GattContract.service)?.getCharacteristic(uuid)

    // On API 33 and later the value is passed directly and a status code comes back. Earlier
    // versions set the value on the characteristic object and return a boolean. WRITE_TYPE_DEFAULT
    // requests a response, and that response drives onCharacteristicWrite.
    @Suppress("DEPRECATION")
    private fun writeCharacteristic(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        payload: ByteArray,
    ): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        gatt.writeCharacteristic(characteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
            BluetoothStatusCodes.SUCCESS
    } else {
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = payload
        gatt.writeCharacteristic(characteristic)
    }

    // Uses the same version split as writeCharacteristic, applied to the CCCD write.
    @Suppress("DEPRECATION")
    private fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }

    /** Every callback is posted to the main thread and dropped once its connection has ended. */
    private inner class GattCallback(private val token: Long) : BluetoothGattCallback() {
        /**
         * Both checks run on the main thread at delivery time, not at the moment the stack fired
         * the callback.
         */
        private fun onCurrent(gatt: BluetoothGatt, block: () -> Unit) {
            handler.post {
                if (generation.accepts(token) && gatt === this@StereoRxBleClient.gatt) block()
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            onCurrent(gatt) { connectionChanged(gatt, status, newState) }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            onCurrent(gatt) { servicesDiscovered(gatt, status) }

        /**
         * The negotiated mtu value is ignored; only the status completes the MTU operation.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            onCurrent(gatt) { operationCompleted(gatt, status) }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            val uuid = characteristic.uuid
            // The bytes are copied before posting, so the posted block holds its own array.
            val copy = value.copyOf()
            onCurrent(gatt) { characteristicRead(gatt, uuid, copy, status) }
        }

        /**
         * Before API 33 the value is taken from the characteristic, or an empty array if it is
         * null, and handed to the newer overload.
         */
        @Deprecated("Before API 33 the value is read from the characteristic")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onCurrent(gatt) { operationCompleted(gatt, status) }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            onCurrent(gatt) { operationCompleted(gatt, status) }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            val uuid = characteristic.uuid
            val copy = value.copyOf()
            onCurrent(gatt) { received(uuid, copy, notification = true) }
        }

        @Deprecated("Before API 33 the value is read from the characteristic")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }

    // start returns whether the stack accepted the request. onValue, when set, receives read
    // values for this UUID. payloadBytes and startedAtMs only feed diagnostics.
    private class GattOperation(
        val label: String,
        val characteristic: UUID?,
        val start: (BluetoothGatt) -> Boolean,
        val onComplete: (Boolean) -> Unit = NoopOperationCallback,
        val onValue: ((ByteArray) -> Unit)? = null,
        val payloadBytes: Int? = null,
    ) {
        var startedAtMs = 0L
    }

    /** Default completion callback; ignores whether the operation succeeded. */
    private object NoopOperationCallback : (Boolean) -> Unit {
        /**
         * Used where no follow-up is needed; a failed operation goes unreported.
         */
        override fun invoke(succeeded: Boolean) = Unit
    }

    /** Default read completion callback; ignores whether the read succeeded. */
    private object ReadOperationCallback : (Boolean) -> Unit {
        /**
         * Nothing happens on completion; a failed read goes unreported.
         */
        override fun invoke(succeeded: Boolean) = Unit
    }

    /** Requests the maximum ATT MTU (517). */
    private object RequestMtuCallback : (BluetoothGatt) -> Boolean {
        override fun invoke(gatt: BluetoothGatt): Boolean = gatt.requestMtu(517)
    }

    /**
     * For the status characteristic, forwards the notification state change to the
     * readiness gate; other characteristics are ignored.
     */
    private class NotificationCallback(
        private val uuid: UUID,
        private val client: StereoRxBleClient,
    ) : (Boolean) -> Unit {
        override fun invoke(succeeded: Boolean) {
            // Only status notifications drive readiness. succeeded is passed through, so a failed
            // subscription also reaches the gate.
            if (uuid == GattContract.status) {
                client.performReadinessAction(
                    client.readinessGate.notificationStateChanged(succeeded),
                )
            }
        }
    }

    /** Starts the open-GATT readiness sequence, whether or not the operation succeeded. */
    private class OpenGattReadinessCallback(
        private val client: StereoRxBleClient,
        private val currentGatt: BluetoothGatt,
    ) : (Boolean) -> Unit {
        /**
         * Readiness begins even when succeeded is false, always on the gatt captured at
         * construction.
         */
        override fun invoke(succeeded: Boolean) {
            client.beginOpenGattReadiness(currentGatt)
        }
    }

    private companion object {
        /**
         * The deadline for each operation from start to callback, equal to the heartbeat
         * tolerance.
         */
        const val OPERATION_TIMEOUT_MS = 10_000L
        const val MAX_ATTRIBUTE_BYTES = 512
        /** ATT "invalid handle": the phone's cached GATT table no longer matches the receiver. */
        const val GATT_INVALID_HANDLE = 0x01
        /**
         * Resting states from which a started scan may show SCANNING.
         */
        val SCANNABLE_STATES = setOf(
            BleConnectionState.IDLE,
            BleConnectionState.DISCONNECTED,
            BleConnectionState.FAILED,
        )
        /** Subscribed after status; preview only when the receiver exposes it. */
        val NOTIFYING_CHARACTERISTICS = listOf(
            GattContract.wifi,
            GattContract.upload,
            GattContract.ota,
            GattContract.capture,
            GattContract.preview,
        )

        /**
         * Short names used in operation labels and diagnostics, such as write-capture. An unknown
         * UUID falls back to its full string.
         */
        fun labelOf(uuid: UUID): String = when (uuid) {
            GattContract.status -> "status"
            GattContract.wifi -> "wifi"
            GattContract.upload -> "upload"
            GattContract.ota -> "ota"
            GattContract.capture -> "capture"
            GattContract.preview -> "preview"
            else -> uuid.toString()
        }
    }
}
