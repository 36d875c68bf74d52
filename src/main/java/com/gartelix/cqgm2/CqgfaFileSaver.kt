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
    private var fileName: String? = null
    private var fileContent: String? = null
    private var mimeType: String? = null

    fun write(fileName: String, fileContent: String, mimeType: String) {
        this.fileName = fileName
        this.fileContent = fileContent
        this.mimeType = mimeType
    }

    fun flush() {
        val name = fileName ?: return
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        val file = File(downloads, name)
        file.writeText(fileContent!!)
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        release()
    }

    fun release() {
        fileName = null
        fileContent = null
        mimeType = null
    }
}
