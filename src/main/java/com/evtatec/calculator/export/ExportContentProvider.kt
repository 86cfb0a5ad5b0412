/*
 * Serves exported images of saved items through content URIs whose path holds an item id, a
 * MimeType name and a timestamp. getUri builds those URIs, and openFile, openAssetFile and query
 * all parse them through openOrGenerateFile. For image types, that method decodes the stored
 * source bitmap, paints a white background behind it, and writes a PNG or JPEG into an exports
 * folder. A file that already exists there is reused, so every open or query of the same URI
 * shares one generated file. Inserts, deletes and updates from outside are rejected.
 */
package com.evtatec.calculator.export

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log
import com.evtatec.calculator.R
import com.evtatec.iink.MimeType
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

class ExportContentProvider : ContentProvider() {

    companion object {
        private const val TAG = "ExportContentProvider"

        /**
         * Path segment positions; they must match the order in which getUri appends the segments.
         */
        private const val INDEX_ITEMID = 0 // string

        private const val INDEX_MIME_TYPE = 1 // string

        private const val INDEX_TIMESTAMP = 2 // long

        private const val EXPORTS_FOLDER_NAME = "exports"

        @JvmStatic
        fun getUri(itemId: String, mimeType: MimeType, timestamp: Long): Uri {
            // appendEncodedPath adds each value as it is, so a value containing '/' would add
            // extra segments and shift the indices read back in openOrGenerateFile.
            return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.evtatec.calculator.export")
                .appendEncodedPath(itemId)
                .appendEncodedPath(mimeType.name)
                .appendEncodedPath(timestamp.toString())
                .build()
        }
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Nothing {
        throw UnsupportedOperationException("No external inserts")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Nothing {
        throw UnsupportedOperationException("No external deletes")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): Nothing = throw UnsupportedOperationException("No external updates")

    override fun getType(uri: Uri): String? {
        // The segment holds the enum name written by getUri, so valueOf maps it back; a name that
        // is not a MimeType constant throws IllegalArgumentException.
        return MimeType.valueOf(uri.pathSegments[INDEX_MIME_TYPE]).typeName
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // parseMode turns mode strings such as "r" or "rw" into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(openOrGenerateFile(uri), ParcelFileDescriptor.parseMode(mode))
    }

    private fun openOrGenerateFile(uri: Uri): File? {
        val itemId = uri.pathSegments[INDEX_ITEMID]
        val mimeType = MimeType.valueOf(uri.pathSegments[INDEX_MIME_TYPE])
        val timestamp = uri.pathSegments[INDEX_TIMESTAMP].toLong()
        return when {
            // Only image types produce a file; every other type yields null.
            mimeType.isImage() -> openOrGenerateImage(itemId, mimeType, timestamp)
            else -> null
        }
    }

    private fun openOrGenerateImage(itemId: String, mimeType: MimeType, timestamp: Long): File? {
        val context = requireNotNull(context)

        // Compute output file
        val extensions = mimeType.fileExtensions.split(",")
        // fileExtensions is a comma-separated list, and only its first trimmed entry is used (a
        // list "a, b" gives "a"). The same extension names both the source file and the output
        // file.
        val extension = extensions.first().trim()

        val outputFile = getOutputFile(context.filesDir, timestamp, extension)
        // The output name depends only on the timestamp and the extension, so any URI with the
        // same pair returns this cached file without decoding again.
        if (outputFile.exists()) {
            // If the output file already exists, do not process it again
            return outputFile
        }

        // Isolates the input path
        // * Input path follows either memory or history directory schema.
        val importDirectory: File
        // The clipboard item is read from the memory directory and every other id from the history
        // directory. Either way the source file is named itemId plus the extension.
        val importFile = if (itemId == context.getString(R.string.uri_type_clipboard_name)) {
            importDirectory = File(context.filesDir, context.getString(R.string.memory_directory_name))
            File(importDirectory, String.format("%s%s", itemId, extension))
        }
        else {
            importDirectory = File(context.filesDir, context.getString(R.string.history_directory_name))
            File(importDirectory, String.format("%s%s", itemId, extension))
        }
        if (!importFile.exists()) {
            Log.e(TAG, "Requesting export for an item that doesn't have an image")
            return null
        }

        // Select the target format to export
        val compressFormat = when (mimeType) {
            MimeType.PNG -> Bitmap.CompressFormat.PNG
            MimeType.JPEG -> Bitmap.CompressFormat.JPEG
            else -> {
                Log.e(TAG, "Unsupported mimeType ${mimeType.getName()}")
                return null
            }
        }

        // Decodes source input
        val sourceImage = BitmapFactory.Options().run {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            BitmapFactory.decodeFile(importFile.absolutePath, this)
        }
        // The copy is mutable, which Canvas needs in order to draw. DST_OVER paints white only
        // behind existing pixels, filling transparent areas, which matters for JPEG because it has
        // no alpha channel.
        val image = sourceImage.copy(Bitmap.Config.ARGB_8888, true)
        // Add white background
        Canvas(image).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
        // compress reports failure by returning false (quality 100 is the maximum). That is turned
        // into an exception so the same catch path deletes the file.
        try {
            // Write bytes to the export file
            if (!outputFile.outputStream()
                .use { image.compress(compressFormat, 100, it) }) {
                throw IOException("Image compression failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during image export", e)
            // A partial file would otherwise be served as the export from now on.
            outputFile.delete()
            return null
        } finally {
            // Both bitmaps are released on every path once decoding has succeeded, because the
            // bytes are already on disk or the export has been abandoned.
            sourceImage.recycle()
            image.recycle()
        }

        return outputFile
    }

    private fun getOutputFile(rootDir: File, timestamp: Long, extension: String): File {
        val exportsDirectory = File(rootDir, EXPORTS_FOLDER_NAME)
        exportsDirectory.mkdirs()
        // The timestamp is formatted in the device's default time zone. The resulting name
        // contains spaces, '@' and colons.
        val formatter = SimpleDateFormat("yyyy-MM-dd @ HH:mm:ss", Locale.US)
        val filename = String.format("%s %s%s",
            requireNotNull(context).getString(R.string.app_name),
            formatter.format(timestamp),
            extension)
        return File(exportsDirectory, filename)
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        // The requested mode is ignored and the file is always opened read-only. An unknown length
        // makes readers read to the end of the file.
        return AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
    }

    override fun openAssetFile(
        uri: Uri,
        mode: String,
        signal: CancellationSignal?,
    ): AssetFileDescriptor? {
        // The cancellation signal is not honoured, and generation runs to completion.
        return openAssetFile(uri, mode)
    }

    override fun openTypedAssetFile(
        uri: Uri,
        mimeTypeFilter: String,
        opts: Bundle?,
    ): AssetFileDescriptor? {
        // The file is opened read-only when getStreamTypes reports a match for the filter;
        // otherwise the base class handles the request.
        return if (getStreamTypes(uri, mimeTypeFilter) != null) {
            openAssetFile(uri, "r")
        } else super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? {
        // A query generates the export if it is missing, so asking for the name or size already
        // does the full conversion. null is returned when no file can be produced.
        openOrGenerateFile(uri)?.let { file ->
            // Only the display name and size columns are supported
            val defaultProjection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            val columns = projection ?: defaultProjection
            // Unsupported columns are skipped, and outputColumnCount packs the kept ones to the
            // front. For example, a projection [_id, DISPLAY_NAME] yields one column holding the
            // file name.
            var outputColumnCount = 0
            val outputColumns = arrayOfNulls<String>(columns.size)
            val outputRowData = arrayOfNulls<Any?>(columns.size)
            for (column in columns) {
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> {
                        outputColumns[outputColumnCount] = OpenableColumns.DISPLAY_NAME
                        outputRowData[outputColumnCount] = file.name
                        outputColumnCount++
                    }
                    OpenableColumns.SIZE -> {
                        outputColumns[outputColumnCount] = OpenableColumns.SIZE
                        outputRowData[outputColumnCount] = file.length()
                        outputColumnCount++
                    }
                    else -> {}
                }
            }
            // Both arrays are trimmed to the kept count, and the cursor carries exactly one row.
            return MatrixCursor(outputColumns.copyOf(outputColumnCount), 1).apply { addRow(outputRowData.copyOf(outputColumnCount)) }
        }
        return null
    }

}
