/*
 * Shares exported diagnostics files through the system chooser after checking each one against the
 * export cache directory. Accepted files get FileProvider content URIs and go out in one
 * ACTION_SEND_MULTIPLE intent with read permission. Any failure, including from startActivity,
 * comes back as a failed Result.
 */
package com.garvano.stereorx.diagnostics

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object DiagnosticExportShare {
    fun openChooser(
        context: Context,
        files: List<File>,
    ): Result<Unit> =
        runCatching {
            val diagnosticsDirectory = context.cacheDir.resolve(PersistentDiagnosticEventLog.EXPORT_CACHE_PATH).canonicalFile
            val validatedFiles =
                files.filter { file ->
                    val canonicalFile = file.canonicalFile
                    // Canonical paths resolve .. segments and symlinks. A file passes only if it
                    // sits directly in the export directory, has an expected name, and is between
                    // 1 byte and the log's maximum size.
                    canonicalFile.parentFile == diagnosticsDirectory &&
                        canonicalFile.name in PersistentDiagnosticEventLog.EXPORT_FILE_NAMES &&
                        canonicalFile.isFile &&
                        canonicalFile.length() in 1..PersistentDiagnosticEventLog.DEFAULT_MAX_FILE_BYTES
                }
            // One rejected file fails the whole share, and so does an empty list.
            require(validatedFiles.isNotEmpty() && validatedFiles.size == files.size) {
                "Diagnostics export contains an unexpected file"
            }
            val authority = "${context.packageName}.diagnostics"
            val uris =
                validatedFiles.map { file ->
                    FileProvider.getUriForFile(context, authority, file)
                }
            // Every URI is placed in clipData as well as EXTRA_STREAM, because the read grant flag
            // applies to the intent's data and clipData URIs.
            val clipData =
                ClipData
                    .newUri(context.contentResolver, "Stereo Ops diagnostics", uris.first())
                    .also { data ->
                        uris.drop(1).forEach { uri -> data.addItem(ClipData.Item(uri)) }
                    }
            val sendIntent =
                Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    type = "application/json"
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    putExtra(Intent.EXTRA_SUBJECT, "Stereo Ops diagnostics")
                    this.clipData = clipData
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            context.startActivity(Intent.createChooser(sendIntent, "Share Stereo Ops diagnostics"))
        }
}
