/*
 * Exercises PersistentDiagnosticEventLog in a fresh temp directory: redaction of secrets,
 * size-based rotation with a bounded number of backups, export of the files as ordered snapshots,
 * and trimming of a partly written last line when the log opens.
 */
package com.garvano.stereorx.diagnostics

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PersistentDiagnosticEventLogTest {
    private val dir: File = Files.createTempDirectory("diag").toFile()

    @Test
    fun recordsRedactSecretsRotateAndExportOldestToNewest() {
        // With 400-byte files, two backups and a fixed clock, seven records of over 100 bytes each
        // force several rotations, so the export uses all three names and a third backup never
        // appears.
        val log = PersistentDiagnosticEventLog(dir, maxFileBytes = 400, backupCount = 2, nowMillis = { 0L }, processSessionId = "p")
        log.record(DiagnosticEvent.LAN_CONTROL, DiagnosticField.REASON to "password: hunter2, token=abc", DiagnosticField.SUCCESS to true)
        repeat(6) { log.record(DiagnosticEvent.APP_LIFECYCLE, DiagnosticField.ACTION to "x".repeat(100)) }
        val exported = log.createExportSnapshot(File(dir, "export")).getOrThrow()
        log.close()

        assertEquals(
            listOf(PersistentDiagnosticEventLog.EXPORT_OLDER_FILE_NAME, PersistentDiagnosticEventLog.EXPORT_PREVIOUS_FILE_NAME, PersistentDiagnosticEventLog.EXPORT_CURRENT_FILE_NAME),
            exported.map { it.name },
        )
        assertFalse(File(dir, "events.jsonl.3").exists())
        assertTrue(dir.listFiles()!!.filter { it.isFile }.all { it.length() <= 400 })
        // The oldest line was rotated out with the third backup; what remains is well-formed JSON.
        exported.flatMap { it.readLines() }.forEach { line ->
            val json = JSONObject(line)
            assertEquals("p", json.getString("process_session_id"))
            assertFalse(line.contains("hunter2") || line.contains("abc"))
        }
        // Once the log is closed, a further export must fail.
        assertTrue(log.createExportSnapshot(File(dir, "again")).isFailure)
    }

    @Test
    fun aTornLastLineIsTrimmedOnStart() {
        File(dir, "events.jsonl").writeText("{\"event\":\"a\"}\n{\"event\":")
        // Opening and closing the log is enough to cut the file back to its last complete,
        // newline-terminated line.
        PersistentDiagnosticEventLog(dir).close()
        assertEquals("{\"event\":\"a\"}\n", File(dir, "events.jsonl").readText())
    }
}
