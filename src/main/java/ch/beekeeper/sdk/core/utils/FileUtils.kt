/*
 * Reads file size and image dimensions for a uri without loading the full content.
 */
package ch.beekeeper.sdk.core.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Size
import java.io.File

object FileUtils {

    /**
     * The size of a file uri, or the size its content provider gives; null when unknown.
     */
    fun getSize(context: Context, uri: Uri): Long? = if (uri.scheme == ContentResolver.SCHEME_FILE) {
        // A file uri uses File.length, which gives 0 for a missing file.
        File(uri.path!!).length()
    } else {
        // Other schemes ask the provider for the SIZE column; a null cursor, no row or a null
        // value gives null.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor -> cursor.takeIf { it.moveToFirst() && !it.isNull(0) }?.getLong(0) }
    }

    fun getImageDimensions(context: Context, uri: Uri): Size {
        // Bounds-only decoding reads the header without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        // outWidth stays non-positive when decoding fails, so non-images throw
        // IllegalStateException.
        check(options.outWidth > 0) { "Not an image: $uri" }
        return Size(options.outWidth, options.outHeight)
    }
}
