/*
 * Appends diagnostic events to events.jsonl in a given directory, one JSON object per line,
 * rotating full files into numbered backups and copying the newest files out for export. Callers
 * encode and sanitize each event on their own thread, then hand the bytes to a single daemon
 * writer thread. All file access, rotation and export copying therefore run one at a time, in
 * submission order. At construction the active file's partial last line is trimmed; after close,
 * events are ignored and export fails.
 */
package com.garvano.stereorx.diagnostics

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class PersistentDiagnosticEventLog(
    private val directory: File,
    private val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    private val backupCount: Int = DEFAULT_BACKUP_COUNT,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val processSessionId: String = UUID.randomUUID().toString(),
) : DiagnosticRecorder, Closeable {
    /**
     * One thread with a queue of 1024: DiscardOldestPolicy evicts the oldest queued task to admit
     * a new one, so bursts lose early events instead of blocking callers.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(MAX_PENDING_EVENTS),
        ThreadFactory { runnable -> Thread(runnable, "stereorx-diagnostics").also { it.isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )

    @Volatile
    private var closed = false

    init {
        require(maxFileBytes > 0) { "maxFileBytes must be positive" }
        require(backupCount >= 0) { "backupCount cannot be negative" }
        directory.mkdirs()
        repairIncompleteTail(activeFile())
    }

    override fun record(event: DiagnosticEvent, vararg fields: Pair<DiagnosticField, Any?>) {
        // Timestamp and encoding happen on the caller's thread, so a record shows call time rather
        // than write time; JSONObject output holds no raw newlines, so the added newline ends
        // exactly one record.
        val encoded = encode(event, fields).toByteArray(StandardCharsets.UTF_8) + NEWLINE
        // check is inline, so the return in its lambda leaves record itself: once closed, events
        // are dropped without an exception.
        check(!closed) { return }
        runCatching { writer.execute { append(encoded) } }
    }

    private fun append(line: ByteArray) {
        runCatching {
            directory.mkdirs()
            // Rotating first keeps the active file within maxFileBytes unless a single line is
            // itself larger than the limit.
            rotateBeforeAppend(line.size.toLong())
            FileOutputStream(activeFile(), true).use { output ->
                output.write(line)
                output.flush()
                // sync forces the bytes to storage before the next task runs; a crash mid-write
                // can still leave a partial line, which the next construction trims.
                output.fd.sync()
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        writer.shutdown()
        runCatching {
            // Queued writes get up to two seconds to finish; after that, shutdownNow interrupts
            // the writer and drops what is left.
            if (!writer.awaitTermination(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS)) {
                writer.shutdownNow()
            }
        }
    }

    fun createExportSnapshot(destinationDirectory: File): Result<List<File>> {
        check(!closed) { return Result.failure(IllegalStateException("Diagnostic log is closed")) }
        val snapshot = CompletableFuture<List<File>>()
        runCatching {
            // Queued on the writer thread, so the copy sees every event enqueued before it and no
            // append or rotation runs during the copy.
            writer.execute {
                runCatching { copyExportSnapshot(destinationDirectory) }
                    .onSuccess(snapshot::complete)
                    .onFailure(snapshot::completeExceptionally)
            }
        }.onFailure { return Result.failure(it) }
        // Blocks for up to five seconds; a timeout or a copy error comes back as a failed Result.
        return runCatching { snapshot.get(EXPORT_WAIT_SECONDS, TimeUnit.SECONDS) }
    }

    private fun encode(event: DiagnosticEvent, fields: Array<out Pair<DiagnosticField, Any?>>): String {
        val line = JSONObject()
            .put("timestamp", Instant.ofEpochMilli(nowMillis()).toString())
            .put("process_session_id", processSessionId)
            .put("event", event.wireName)
        fields.forEach { (key, value) -> line.put(key.wireName, sanitize(value)) }
        return line.toString()
    }

    private fun sanitize(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Boolean, is Int, is Long, is Double, is Float -> value
        is Enum<*> -> value.name
        else -> redact(value.toString()).take(MAX_TEXT_LENGTH)
    }

    // Replaces the value of secret-like "key=value" / "key: value" assignments.
    private fun redact(value: String): String {
        // The key keeps its matched case and the separator becomes "=": "Token: abc, id=1" turns
        // into "Token=<redacted>, id=1".
        return SECRET_ASSIGNMENT.replace(value) { match -> "${match.groupValues[1]}=<redacted>" }
    }

    private fun rotateBeforeAppend(incomingBytes: Long) {
        val active = activeFile()
        // With the 1 MiB default, a 1,048,500-byte file plus a 100-byte line totals 1,048,600,
        // which is over 1,048,576, so rotation runs.
        if (!active.exists() || active.length() + incomingBytes <= maxFileBytes) return
        if (backupCount == 0) {
            // With no backups, the full file is simply discarded.
            active.delete()
            return
        }
        // With backupCount 3, events.jsonl.3 is deleted, .2 becomes .3, .1 becomes .2 and the
        // active file becomes .1, so the next append starts a new file.
        val oldest = fileForIndex(backupCount)
        oldest.delete()
        for (index in backupCount - 1 downTo 1) {
            val source = fileForIndex(index)
            if (source.exists()) source.renameTo(fileForIndex(index + 1))
        }
        active.renameTo(fileForIndex(1))
    }

    // Truncates a partially written last line so the file ends on a complete record.
    private fun repairIncompleteTail(file: File) {
        if (!file.exists() || file.length() == 0L) return
        RandomAccessFile(file, "rw").use { output ->
            output.seek(output.length() - 1)
            if (output.read() == '\n'.code) return
            // Scans backward for the last newline and cuts after it: for "a\nbc" the scan stops at
            // offset 1 and the length becomes 2, leaving "a\n"; a file with no newline at all is
            // emptied.
            var offset = output.length()
            do {
                offset -= 1L
                if (offset < 0L) {
                    output.setLength(0L)
                    return
                }
                output.seek(offset)
            } while (output.read() != '\n'.code)
            output.setLength(offset + 1L)
        }
    }

    private fun activeFile(): File = File(directory, FILE_NAME)

    private fun fileForIndex(index: Int): File = File(directory, "$FILE_NAME.$index")

    private fun copyExportSnapshot(destinationDirectory: File): List<File> {
        if (!destinationDirectory.isDirectory && !destinationDirectory.mkdirs()) {
            throw IllegalStateException("Could not create diagnostics export directory")
        }
        // Old export files are removed first, so a missing source leaves no stale copy behind.
        EXPORT_FILE_NAMES.forEach { name -> File(destinationDirectory, name).delete() }
        return exportSourcesOldestToNewest().mapNotNull { (source, name) ->
            if (!source.isFile || source.length() !in 1L..maxFileBytes) return@mapNotNull null
            val destination = File(destinationDirectory, name)
            source.copyTo(destination, overwrite = true)
            destination
        }
    }

    private fun exportSourcesOldestToNewest(): List<Pair<File, String>> = buildList {
        // Capped at three because only three backup export names exist; with backupCount 1, only
        // the previous and current files are listed.
        for (index in minOf(backupCount, 3) downTo 1) {
            val name = when (index) {
                1 -> EXPORT_PREVIOUS_FILE_NAME
                2 -> EXPORT_OLDER_FILE_NAME
                3 -> EXPORT_OLDEST_FILE_NAME
                else -> error("Unsupported diagnostics export rotation")
            }
            add(fileForIndex(index) to name)
        }
        add(activeFile() to EXPORT_CURRENT_FILE_NAME)
    }

    companion object {
        /**
         * 1 shl 20 is 1,048,576 bytes.
         */
        const val DEFAULT_MAX_FILE_BYTES = 1L shl 20
        const val DEFAULT_BACKUP_COUNT = 3
        const val EXPORT_CACHE_PATH = "diagnostics-exports/current"
        const val EXPORT_CURRENT_FILE_NAME = "stereorx-diagnostics-current.jsonl"
        const val EXPORT_PREVIOUS_FILE_NAME = "stereorx-diagnostics-previous.jsonl"
        const val EXPORT_OLDER_FILE_NAME = "stereorx-diagnostics-older.jsonl"
        const val EXPORT_OLDEST_FILE_NAME = "stereorx-diagnostics-oldest.jsonl"
        val EXPORT_FILE_NAMES = setOf(
            EXPORT_CURRENT_FILE_NAME,
            EXPORT_PREVIOUS_FILE_NAME,
            EXPORT_OLDER_FILE_NAME,
            EXPORT_OLDEST_FILE_NAME,
        )

        const val FILE_NAME = "events.jsonl"
        private const val MAX_PENDING_EVENTS = 1024
        private const val CLOSE_WAIT_SECONDS = 2L
        private const val EXPORT_WAIT_SECONDS = 5L
        private const val MAX_TEXT_LENGTH = 240
        private val NEWLINE = byteArrayOf('\n'.code.toByte())
        private val SECRET_ASSIGNMENT =
            Regex("""(?i)\b(password|passphrase|token|secret)\b\s*[:=]\s*[^,\s}\]]+""")
    }
}
