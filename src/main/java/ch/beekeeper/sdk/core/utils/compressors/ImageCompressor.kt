/*
 * Downscales an image uri into a JPEG temp file in the cache dir.
 */
package ch.beekeeper.sdk.core.utils.compressors

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class ImageCompressor(private val context: Context) {

    /**
     * Scales the image down so that its longer side is at most maxPixelSize, as a JPEG in the
     * cache dir.
     */
    fun processSynchronously(uri: Uri, maxPixelSize: Int): File {
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode image $uri")
        // Never upscales: 4000x3000 at maxPixelSize 2048 gives scale 0.512, so 2048x1536; a
        // 1000x800 image keeps scale 1.
        val scale = minOf(1f, maxPixelSize.toFloat() / maxOf(bitmap.width, bitmap.height))
        // coerceAtLeast(1) keeps thin images valid, e.g. height 1 at scale 0.4 rounds to 0 and
        // becomes 1.
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true
        )
        // createTempFile adds a unique part to the name, so calls never overwrite each other's
        // output.
        val file = File.createTempFile("upload", ".jpg", context.cacheDir)
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }

    companion object {
        private const val JPEG_QUALITY = 85
    }
}
