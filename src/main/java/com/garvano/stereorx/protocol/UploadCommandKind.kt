package com.garvano.stereorx.protocol

/** Upload commands and their wire values. */
enum class UploadCommandKind(val wireValue: String) {
    /**
     * Wire values differ from the names; PAUSE and RESUME add an _upload suffix.
     */
    UPLOAD_ALL("upload_all"),
    PAUSE("pause_upload"),
    RESUME("resume_upload")
}
