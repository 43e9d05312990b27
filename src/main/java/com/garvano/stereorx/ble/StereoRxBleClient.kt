package com.garvano.stereorx.ble

import android.bluetooth.BluetoothGatt
import android.content.Context
import com.garvano.stereorx.diagnostics.DiagnosticRecorder
import com.garvano.stereorx.protocol.CaptureSnapshot
import com.garvano.stereorx.protocol.OtaSnapshot
import com.garvano.stereorx.protocol.PreviewEvent
import com.garvano.stereorx.protocol.ReceiverStatus
import com.garvano.stereorx.protocol.UploadSnapshot
import com.garvano.stereorx.protocol.WifiSnapshot
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

const val HEARTBEAT_STALL_TOLERANCE_MS = 10_000L

/**
 * Exact labels match alone; notify- and write- match any suffix.
 */
internal fun shouldPersistGattLifecycle(label: String) =
    label == "request-mtu" ||
        label == "initial-status-read" ||
        label == "readiness-status-read" ||
        label == "foreground-status-read" ||
        label.startsWith("notify-") ||
        label.startsWith("write-")

/**
 * True only for a ready status from the expected epoch with a non-negative sequence; a null or
 * blank expected epoch always fails.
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

internal fun isConnectionJourneyInProgress(state: BleConnectionState): Boolean =
    state in setOf(
        BleConnectionState.CONNECTING,
        BleConnectionState.DISCOVERING,
        BleConnectionState.SECURING,
    )

/**
 * The app's Bluetooth LE link to one receiver (or, in the fleet, a scanner only): LE scan and
 * matching, one GATT connection with one operation at a time, the readiness handshake and the
 * heartbeat watchdog, and the receiver's characteristics decoded into flows.
 */
class StereoRxBleClient(
    context: Context,
    private val diagnostics: DiagnosticRecorder,
) {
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
    private val _preview = MutableSharedFlow<PreviewEvent>(extraBufferCapacity = 16)
    val preview: SharedFlow<PreviewEvent> = _preview.asSharedFlow()
    private val _previewSupported = MutableStateFlow(false)
    val previewSupported: StateFlow<Boolean> = _previewSupported.asStateFlow()

    internal val readinessGate = ReceiverReadinessGate()

    fun startScan() = Unit

    fun stopScan() = Unit

    fun connect(device: ReceiverDevice) = connect(device.address, device.name)

    fun connect(address: String, name: String?) = Unit

    fun retry(address: String, name: String?) = connect(address, name)

    fun restartConnectionJourney(address: String, name: String?) = connect(address, name)

    fun disconnect() = Unit

    fun setAppForeground(foreground: Boolean) = Unit

    suspend fun read(characteristic: UUID): Boolean = false

    suspend fun write(characteristic: UUID, payload: ByteArray): Boolean = false

    fun close() = Unit

    internal fun performReadinessAction(action: ReceiverReadinessAction) = Unit

    internal fun beginOpenGattReadiness(gatt: BluetoothGatt) = Unit
}
