package com.gartelix.cqgm2

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/**
 * Keeps the page's text file pending until the storage permission is settled: flush writes it to
 * the public Downloads folder, release drops it.
 */
class CqgfaFileSaver(private val context: Context) {
    /** The pending file's name, content and mime type. */
    private var pending: Triple<String, String, String>? = null

    fun write(fileName: String, fileContent: String, mimeType: String) {
        pending = Triple(fileName, fileContent, mimeType)
    }

    fun flush() {
        val (fileName, fileContent, mimeType) = pending ?: return
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        val file = File(downloads, fileName)
        file.writeText(fileContent)
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        release()
    }

    fun release() {
        pending = null
    }
}
