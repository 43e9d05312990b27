/*
 * Checks both preview paths against a StandInReceiver served by a StandInLanServer. The first is
 * H265StreamReader, fed from the receiver's live stream and from hand-built byte arrays. The
 * second is the long-poll fetch of JPEG frames in PreviewFrameClient. Every receiver-backed test
 * goes through session(), which sets the receiver's H.265 offer, starts its preview and builds the
 * PreviewSession that the reader and the client connect with. tearDown closes the server before
 * the receiver.
 */
package com.garvano.stereorx.preview

import com.garvano.stereorx.protocol.PreviewTransport
import com.garvano.stereorx.stubs.StandInLanServer
import com.garvano.stereorx.stubs.StandInReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PreviewStreamsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own receiver and
     * server, and tearDown closes both.
     */
    private val receiver = StandInReceiver(index = 3)
    private val server = StandInLanServer(receiver)

    @After
    fun tearDown() {
        server.close()
        receiver.close()
    }

    private fun session(transport: String): PreviewSession {
        receiver.offersH265 = transport == "h265"
        receiver.startPreview(1, transport)
        // The !! throws at once if the receiver holds no token after startPreview, so no test goes
        // on with a missing token.
        return PreviewSession(receiver.lanIp, receiver.previewPort, receiver.previewToken!!, transport = PreviewTransport.JPEG)
    }

    @Test
    fun readerTakesAccessUnitsAndHeartbeatsFromTheReceiverStream() {
        val session = session("h265")
        // The reader test opens the stream path itself, with the token in the X-Preview-Token
        // header, instead of going through PreviewFrameClient.
        val connection = URL("http://${session.ip}:${session.port}/preview/v2/stream").openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Preview-Token", session.token)
        val reader = H265StreamReader(connection.inputStream)
        // readHeader must come before next(): the foreign-stream case below shows that a wrong
        // header is rejected here, before any record is read.
        reader.readHeader()
        val first = reader.next() as H265StreamRecord.AccessUnit
        // The first record must be a keyframe access unit whose payload equals, byte for byte,
        // what the receiver builds for that sequence.
        assertArrayEquals(receiver.h265AccessUnit(first.value.sequence, keyframe = true), first.value.payload)
        receiver.previewFramesPaused = true
        var record = reader.next()
        // Access units already on the way are drained after the pause. The first record of another
        // kind must then be the Heartbeat object.
        while (record is H265StreamRecord.AccessUnit) record = reader.next()
        assertEquals(H265StreamRecord.Heartbeat, record)
        connection.disconnect()
    }

    @Test
    fun readerRejectsTruncatedAndForeignStreams() {
        val bytes = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).apply {
                write(H265StreamReader.STREAM_MAGIC)
                // One record: a sequence of 7, a second long, a payload length of 4 and exactly 4
                // payload bytes.
                writeLong(7); writeLong(70); writeInt(4); write(byteArrayOf(0, 0, 1, 2))
            }
        }.toByteArray()
        val whole = H265StreamReader(ByteArrayInputStream(bytes)).apply { readHeader() }
        assertEquals(7L, (whole.next() as H265StreamRecord.AccessUnit).value.sequence)
        // After the only record the stream ends, so next() throws EOFException rather than
        // returning some end record.
        assertThrows(EOFException::class.java) { whole.next() }
        // With the last byte dropped, the record header still reads but the payload comes one byte
        // short, which must also give EOFException.
        val cut = H265StreamReader(ByteArrayInputStream(bytes.copyOf(bytes.size - 1))).apply { readHeader() }
        assertThrows(EOFException::class.java) { cut.next() }
        val foreign = bytes.copyOf().also { it[7] = 2 }
        assertThrows(IllegalArgumentException::class.java) { H265StreamReader(ByteArrayInputStream(foreign)).readHeader() }
        // Byte 24 set to 0x7f must make next() reject the record size instead of trying to read
        // that many bytes. With an 8-byte STREAM_MAGIC, this byte is the top of the length int,
        // which turns 4 into 0x7F000004.
        val oversized = bytes.copyOf().also { it[24] = 0x7f }
        assertThrows(IllegalArgumentException::class.java) {
            H265StreamReader(ByteArrayInputStream(oversized)).apply { readHeader() }.next()
        }
    }

    @Test
    fun frameClientLongPollsForFramesAndReportsAnEndedSession() = runBlocking {
        val session = session("jpeg")
        val client = PreviewFrameClient()
        // A null last sequence takes whatever frame is current.
        val frame = (client.fetch(session, null) as PreviewFetchResult.Frame).value
        assertTrue(frame.sequence >= 1 && frame.jpeg.isNotEmpty() && frame.captureNs != null)

        receiver.previewFramesPaused = true
        // While frames are paused, asking past the receiver's latest sequence must end the long
        // poll with NoNewFrame rather than block.
        assertEquals(PreviewFetchResult.NoNewFrame, client.fetch(session, receiver.previewFrameSeq))
        receiver.previewFramesPaused = false
        // Once frames resume, asking past frame.sequence must return a strictly newer frame.
        val next = (client.fetch(session, frame.sequence) as PreviewFetchResult.Frame).value
        assertTrue(next.sequence > frame.sequence)

        receiver.stopPreview(2)
        // The same session and sequence give SessionExpired after the preview stops, and
        // ReceiverUnavailable once the camera is gone. The client tells these cases apart only by
        // what the receiver answers.
        assertEquals(PreviewFetchResult.SessionExpired, client.fetch(session, next.sequence))
        receiver.cameraPresent = false
        assertEquals(PreviewFetchResult.ReceiverUnavailable, client.fetch(session, next.sequence))
    }
}
