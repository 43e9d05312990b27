// Stand-in for the receiver device's Bluetooth LE side, under Robolectric: one StandInReceiver shows up in the
// app's LE scan, accepts its GATT connection, answers reads and command writes from the receiver's state and sends
// notifications, status heartbeats included. Not the device's firmware. Several can be in range at once.
package com.garvano.stereorx.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.garvano.stereorx.protocol.GattContract
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The BLE peripheral of [receiver]: advertises `receiver-01-00N` and the service UUID, serves the service table
 * of GattContract, turns command writes into the receiver's commands and its events into notifications on the
 * matching characteristic, and notifies status every [heartbeatMs] while status notifications are on. It advertises
 * once a second to every scan in progress.
 * Timers run on the main looper, so a test advances them with `shadowOf(getMainLooper()).idleFor(...)`.
 */
class StandInBleReceiver private constructor(
    val receiver: StandInReceiver,
    private val adapter: BluetoothAdapter,
) : Closeable {
    private val handler = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(receiver.bleAddress)
    var heartbeatMs = 2_000L
    /** A receiver whose software hangs keeps its link but sends no more heartbeats. */
    var heartbeatsPaused = false
    var rssi = -55
    private var link: Link? = null
    private var closed = false
    private val emitted = AtomicInteger()

    private val heartbeat = object : Runnable {
        override fun run() {
            val current = link ?: return
            if (!heartbeatsPaused) current.notify(GattContract.status, receiver.statusJson())
            handler.postDelayed(this, heartbeatMs)
        }
    }

    private val advertising = object : Runnable {
        override fun run() {
            if (closed) return
            @Suppress("DEPRECATION")
            val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
            // Every scan callback the shadow holds gets each result as CALLBACK_TYPE_ALL_MATCHES,
            // and no ScanFilter or callback type from the app's scan settings is checked here;
            // Android's scanner, by contrast, reports only the results that match the filters a
            // scan was started with.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    init {
        shadowOf(device).setGattConnectionInterceptor(::accept)
        receiver.addListener { channel, event ->
            emitted.incrementAndGet()
            val uuid = CHANNELS[channel] ?: return@addListener
            val bytes = event.toString().toByteArray()
            handler.post { link?.notify(uuid, bytes) }
        }
        advertising.run()
        waiting.remove(device)?.takeUnless { shadowOf(it).isClosed }?.let(::accept)
    }

    /** Advertising data (flags and the 128-bit service UUID), then the scan response (the complete local name). */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(GattContract.service.leastSignificantBits).putLong(GattContract.service.mostSignificantBits).array()
        val name = receiver.advertisedName.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    private fun accept(gatt: BluetoothGatt) {
        if (closed) {
            // Out of range, the phone's stack keeps the connection waiting for the receiver to be seen again
            // (inRange), and gives up after its connection timeout with a GATT error.
            waiting[device] = gatt
            handler.postDelayed({
                if (waiting.remove(device, gatt) && !shadowOf(gatt).isClosed) {
                    shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
                }
            }, CONNECT_TIMEOUT_MS)
            return
        }
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(GattContract.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        CHARACTERISTICS.forEach { (uuid, properties) ->
            if (uuid == GattContract.preview && !receiver.previewSupported) return@forEach
            val characteristic = BluetoothGattCharacteristic(
                uuid,
                properties,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            // The shadow answers a read only for a characteristic that holds a value; the real one comes from read().
            @Suppress("DEPRECATION")
            characteristic.value = byteArrayOf(0)
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                characteristic.addDescriptor(
                    BluetoothGattDescriptor(
                        GattContract.cccd,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    ),
                )
                shadow.allowCharacteristicNotification(characteristic)
            }
            service.addCharacteristic(characteristic)
        }
        shadow.addDiscoverableService(service)
        val accepted = Link(gatt, shadow.gattCallback, service)
        shadow.setGattCallback(accepted)
        link = accepted
        handler.post { if (link === accepted) shadow.notifyConnection(receiver.bleAddress) }
    }

    private fun read(uuid: UUID): ByteArray = when (uuid) {
        GattContract.status -> receiver.statusJson()
        GattContract.wifi -> receiver.wifiStateJson()
        GattContract.upload -> receiver.uploadStateJson()
        GattContract.ota -> receiver.otaStateJson()
        GattContract.capture -> receiver.captureStateJson()
        GattContract.preview -> receiver.previewEventJson()
        else -> JSONObject()
    }.toString().toByteArray()

    /** A command written by the app; its answer goes out as the receiver's events (or, if it emitted none, the reply). */
    private fun command(uuid: UUID, bytes: ByteArray) {
        val command = runCatching { JSONObject(String(bytes)) }.getOrNull() ?: return
        val before = emitted.get()
        val reply = runCatching {
            when (uuid) {
                GattContract.capture -> receiver.captureCommand(command)
                GattContract.preview ->
                    if (command.optString("cmd") == "direct") receiver.directPreview(command.getInt("req"))
                    else receiver.previewCommand(command)
                GattContract.wifi -> receiver.wifiCommand(command)
                GattContract.upload -> receiver.uploadCommand(command)
                GattContract.ota -> receiver.otaCommand(command)
                else -> null
            }
        }.getOrNull() ?: return
        if (emitted.get() == before) link?.notify(uuid, reply.toString().toByteArray())
    }

    /** Out of range: advertising stops and the link drops. */
    override fun close() {
        closed = true
        handler.removeCallbacks(advertising)
        handler.removeCallbacks(heartbeat)
        link?.let { shadowOf(it.gatt).notifyDisconnection(receiver.bleAddress) }
        link = null
    }

    /** One GATT connection from the app: wraps the app's callback so reads, writes and subscriptions reach the stand-in. */
    private inner class Link(
        val gatt: BluetoothGatt,
        private val app: BluetoothGattCallback,
        private val service: BluetoothGattService,
    ) : BluetoothGattCallback() {
        private val subscribed = mutableSetOf<UUID>()

        private val active: Boolean
            get() = link === this && !shadowOf(gatt).isClosed && shadowOf(gatt).isConnected

        fun notify(uuid: UUID, payload: Any) {
            if (!active || uuid !in subscribed) return
            val bytes = payload as? ByteArray ?: payload.toString().toByteArray()
            app.onCharacteristicChanged(gatt, service.getCharacteristic(uuid), bytes)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState != BluetoothProfile.STATE_CONNECTED && link === this) {
                link = null
                handler.removeCallbacks(heartbeat)
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) = app.onCharacteristicRead(gatt, characteristic, read(characteristic.uuid), status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val written = characteristic.value.copyOf()
            val uuid = characteristic.uuid
            app.onCharacteristicWrite(gatt, characteristic, status)
            handler.post { if (active) command(uuid, written) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val uuid = descriptor.characteristic.uuid
            @Suppress("DEPRECATION")
            val enabled = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            if (enabled) subscribed += uuid else subscribed -= uuid
            if (uuid == GattContract.status) {
                handler.removeCallbacks(heartbeat)
                if (enabled) handler.postDelayed(heartbeat, heartbeatMs)
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    companion object {
        private const val ADVERTISING_INTERVAL_MS = 1_000L
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val GATT_ERROR = 133
        /** Connections the app opened while the receiver was out of range, by its device (one per phone). */
        private val waiting = WeakHashMap<BluetoothDevice, BluetoothGatt>()
        private const val READ_WRITE_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ or
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private val CHARACTERISTICS = listOf(
            GattContract.status to (BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            GattContract.wifi to READ_WRITE_NOTIFY,
            GattContract.upload to READ_WRITE_NOTIFY,
            GattContract.ota to READ_WRITE_NOTIFY,
            GattContract.capture to READ_WRITE_NOTIFY,
            GattContract.preview to READ_WRITE_NOTIFY,
        )
        private val CHANNELS = mapOf(
            "capture" to GattContract.capture,
            "preview" to GattContract.preview,
            "wifi" to GattContract.wifi,
            "upload" to GattContract.upload,
            "ota" to GattContract.ota,
        )

        /**
         * Puts [receiver] in Bluetooth range of the app under test: the phone's adapter is on, the app holds the
         * Bluetooth permissions, and the receiver advertises until closed. Call once per receiver.
         */
        fun inRange(receiver: StandInReceiver): StandInBleReceiver {
            val application = RuntimeEnvironment.getApplication()
            shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
            val adapter = application.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            return StandInBleReceiver(receiver, adapter)
        }
    }
}
