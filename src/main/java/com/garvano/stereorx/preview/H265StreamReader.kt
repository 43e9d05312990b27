/*
 * Reads a framed preview stream. readHeader must be called once first to match the eight magic
 * bytes exactly; after that, each next call reads one record. A record is two big-endian longs and
 * an int size from DataInputStream, followed by that many payload bytes, and a stream that ends
 * early throws EOFException.
 */
package com.garvano.stereorx.preview

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

class H265StreamReader(input: InputStream) {
    private val input = DataInputStream(input)

    @Throws(IOException::class)
    fun readHeader() {
        val magic = ByteArray(STREAM_MAGIC.size)
        input.readFully(magic)
        require(magic.contentEquals(STREAM_MAGIC)) {
            "unsupported native preview stream"
        }
    }

    @Throws(IOException::class)
    fun next(): H265StreamRecord {
        val sequence = input.readLong()
        val captureNs = input.readLong()
        val size = input.readInt()
        // A zero size has no payload and means a heartbeat, so its sequence and time are dropped.
        if (size == 0) return H265StreamRecord.Heartbeat
        // Negative sizes, and sizes above 16 MiB, throw before the buffer is allocated.
        require(size in 1..MAX_ACCESS_UNIT_BYTES) {
            "invalid native preview access-unit size"
        }
        val payload = ByteArray(size)
        input.readFully(payload)
        return H265StreamRecord.AccessUnit(
            H265AccessUnit(sequence, captureNs, payload),
        )
    }

    companion object {
        val STREAM_MAGIC = byteArrayOf(
            'S'.code.toByte(),
            'R'.code.toByte(),
            'X'.code.toByte(),
            'H'.code.toByte(),
            '2'.code.toByte(),
            '6'.code.toByte(),
            '5'.code.toByte(),
            1,
        )
        const val MAX_ACCESS_UNIT_BYTES = 16 * 1024 * 1024
    }
}
