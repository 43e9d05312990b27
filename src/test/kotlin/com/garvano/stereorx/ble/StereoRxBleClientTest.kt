/*
 * Drives StereoRxBleClient on Robolectric's paused main looper against two StandInReceiver
 * peripherals in range, and against bare shadow peripherals built per test. The tests cover
 * scanning, reaching READY, command round trips, the rules that fail a link, and bond recovery.
 * Simulated time only moves when a test idles the main looper, so every client action is followed
 * by idle or waitFor before its flows are read. tearDown closes the client first, then the
 * in-range handles, then the receivers.
 */
package com.garvano.stereorx.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import com.garvano.stereorx.diagnostics.NoOpDiagnosticRecorder
import com.garvano.stereorx.protocol.CaptureProfile
import com.garvano.stereorx.protocol.CaptureState
import com.garvano.stereorx.protocol.GattContract
import com.garvano.stereorx.protocol.ProtocolCommands
import com.garvano.stereorx.stubs.StandInBleReceiver
import com.garvano.stereorx.stubs.StandInReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StereoRxBleClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The scan test expects exactly these two receivers, in index order.
     */
    private val receivers = listOf(StandInReceiver(index = 1), StandInReceiver(index = 2))
    /**
     * Each receiver is put in BLE range; the returned handles let a test pause heartbeats and must
     * be closed in tearDown.
     */
    private val inRange = receivers.map(StandInBleReceiver::inRange)
    private val client = StereoRxBleClient(context, NoOpDiagnosticRecorder)
    /**
     * Main.immediate starts the write coroutine on the main looper at once, up to its first
     * suspension; the idle that follows lets it finish.
     */
    private val main = CoroutineScope(Dispatchers.Main.immediate)
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter

    @After
    fun tearDown() {
        client.close()
        inRange.forEach { it.close() }
        receivers.forEach { it.close() }
    }

    /**
     * Advances the main looper by the given seconds, running everything posted up to then; with 0
     * it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Idles and checks up to 200 times, sleeping 10 ms of wall time between rounds so work done
     * off the main looper can land; after that a final check fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue("condition not met in time", condition())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun write(uuid: java.util.UUID, payload: ByteArray): Boolean {
        val result = main.async { client.write(uuid, payload) }
        idle()
        return result.getCompleted()
    }

    /**
     * The app is marked foreground before scanning; one second of scan fills devices, the matching
     * address is picked, and five seconds cover the handshake up to READY.
     */
    private fun connectReady(receiver: StandInReceiver = receivers[0]) {
        client.setAppForeground(true)
        client.startScan()
        idle(1)
        client.connect(client.devices.value.first { it.address == receiver.bleAddress })
        idle(5)
        assertEquals(BleConnectionState.READY, client.connectionState.value)
    }

    @Test
    fun findsStandInsReachesReadyAndCarriesCaptureStartToRecording() {
        // Without setAppForeground the scan still finds both receivers, and the state stays
        // SCANNING until a connect.
        client.startScan()
        idle(1)
        assertEquals(listOf("receiver-01-001", "receiver-01-002"), client.devices.value.map { it.name })
        assertEquals(BleConnectionState.SCANNING, client.connectionState.value)

        // The second receiver is chosen so the epoch check proves the status came from that device
        // and not the first.
        connectReady(receivers[1])
        assertEquals(receivers[1].receiverEpoch, client.status.value?.receiverEpoch)
        assertTrue(client.previewSupported.value)

        // Request id 41 must come back in the capture state, tying the RECORDING event to this
        // start command.
        assertTrue(write(GattContract.capture, ProtocolCommands.start(CaptureProfile.OUTDOOR, 41)))
        waitFor { client.capture.value.state?.state == CaptureState.RECORDING }
        val state = client.capture.value.state!!
        assertEquals(41, state.requestId)
        assertEquals(true, state.recording)
        assertEquals("recording", receivers[1].captureState)
    }

    @Test
    fun commandsComeBackAsEventsInTheirFlows() {
        connectReady()
        // The wrong password must surface as auth_failed first; the retry with request id 8 must
        // yield a connected event with that id and the receiver's LAN address.
        assertTrue(write(GattContract.wifi, ProtocolCommands.connectWifi("FieldKit", "wrong", 7)))
        waitFor { client.wifi.value.connection?.state == "auth_failed" }
        write(GattContract.wifi, ProtocolCommands.connectWifi("FieldKit", "stereo-field", 8))
        waitFor { client.wifi.value.connection?.state == "connected" }
        assertEquals(8, client.wifi.value.connection?.requestId)
        assertEquals(receivers[0].lanIp, client.wifi.value.connection?.ip)

        // The session added on the receiver only reaches the upload flow after listSessions asks
        // for it.
        receivers[0].sessions += StandInReceiver.RecordedSession("session-1", 0, 60_000, 4_000_000)
        write(GattContract.upload, ProtocolCommands.listSessions(9))
        waitFor { client.upload.value.sessions.size == 1 }
        assertEquals(receivers[0].sessions.single().id, client.upload.value.sessions.single().id)
    }

    @Test
    fun heartbeatStallFailsTheLink() {
        connectReady()
        inRange[0].heartbeatsPaused = true
        // READY must survive one second less than the stall tolerance (integer division drops any
        // sub-second part); three more seconds, about two past the tolerance, must fail the link.
        idle(HEARTBEAT_STALL_TOLERANCE_MS / 1000 - 1)
        assertEquals(BleConnectionState.READY, client.connectionState.value)
        idle(3)
        assertEquals(BleConnectionState.FAILED, client.connectionState.value)
    }

    @Test
    fun epochChangeFailsTheLink() {
        connectReady()
        // restart gives the receiver a new epoch, which the client must treat as a failure of the
        // live link.
        receivers[0].restart()
        idle(3)
        assertEquals(BleConnectionState.FAILED, client.connectionState.value)
    }

    @Test
    fun bluetoothOffIsReported() {
        connectReady()
        // The adapter state and the broadcast extra agree, so the client sees STATE_OFF by either
        // route.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF),
        )
        idle()
        assertEquals(BleConnectionState.BLUETOOTH_OFF, client.connectionState.value)
    }

    /** A bare peripheral on Robolectric's own shadows: [characteristics] with [status] as the status value. */
    private fun peripheral(address: String, status: String, characteristics: Set<java.util.UUID>): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        // The interceptor runs when the client opens GATT to this device: it builds one primary
        // service holding the chosen readable characteristics.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(GattContract.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Every characteristic carries the same status JSON, so whichever one is read as
            // status returns it.
            characteristics.forEach { uuid ->
                service.addCharacteristic(
                    BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0).apply {
                        @Suppress("DEPRECATION")
                        value = status.toByteArray()
                    },
                )
            }
            shadowOf(gatt).addDiscoverableService(service)
            // The connection is reported through a post to the main looper, so it lands only on a
            // later idle, after the connect call has returned.
            android.os.Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
        }
        return device
    }

    @Test
    fun statusWithoutReceiverEpochFailsReadiness() {
        // The status has a sequence and a security mode but no receiver_epoch, so readiness must
        // fail instead of accepting it.
        peripheral("02:00:00:00:09:01", """{"status_seq":5,"ble_security":"open"}""", GattContract.requiredCharacteristics)
        client.connect("02:00:00:00:09:01", null)
        idle(1)
        assertEquals(BleConnectionState.FAILED, client.connectionState.value)
    }

    @Test
    fun staleGattTableIsRediscoveredThenReconnectedThenGivenUp() {
        // Leaving out the capture characteristic makes every discovered table incomplete.
        val device = peripheral("02:00:00:00:09:02", "{}", GattContract.requiredCharacteristics - GattContract.capture)
        client.connect("02:00:00:00:09:02", null)
        idle(1)
        // First report: rediscovery on the same connection; second: one reconnect; third: stop.
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
        assertEquals(BleConnectionState.FAILED, client.connectionState.value)
    }

    @Test
    fun authenticationFailureClearsOnlyABondedDevicesBond() {
        // A device that never answers the connection: the failure arrives as the link's disconnect status.
        val device = adapter.getRemoteDevice("02:00:00:00:09:03")
        // setCreatedBond lets createBond succeed on the shadow, while BOND_NONE makes the first
        // failure happen on an unbonded device.
        shadowOf(device).setCreatedBond(true)
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        client.connect("02:00:00:00:09:03", null)
        idle()
        disconnectWith(device, BondRecovery.INSUFFICIENT_AUTHENTICATION_STATUS)
        // Without a bond, insufficient authentication only drops the link: DISCONNECTED, not
        // FAILED.
        assertEquals(BleConnectionState.DISCONNECTED, client.connectionState.value)

        // Once bonded, a MIC failure must remove the bond, returning bondState to BOND_NONE, and
        // must leave the link FAILED.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        client.connect("02:00:00:00:09:03", null)
        idle()
        disconnectWith(device, BondRecovery.MIC_FAILURE_STATUS)
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals(BleConnectionState.FAILED, client.connectionState.value)
    }

    /**
     * Feeds a disconnect with the given status straight into the callback of the device's latest
     * BluetoothGatt, then requires the client to publish a non-empty message.
     */
    private fun disconnectWith(device: BluetoothDevice, status: Int) {
        val gatt: BluetoothGatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
        idle()
        assertFalse(client.message.value.isNullOrEmpty())
    }
}
