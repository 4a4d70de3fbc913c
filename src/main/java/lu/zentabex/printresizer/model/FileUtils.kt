package lu.zentabex.printresizer.model

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import lu.zentabex.printresizer.exceptions.InvalidSizeException

object FileUtils {

    @Throws(IOException::class)
    fun copyToFile(dest: File, uri: Uri, contentResolver: ContentResolver) {
        val input = contentResolver.openInputStream(uri) ?: throw FileNotFoundException("Cannot open $uri")
        input.use { inStream ->
            dest.outputStream().use { inStream.copyTo(it) }
        }
    }

    /**
     * Largest power of two that keeps the decoded image at least as large as the requested size,
     * e.g. 4000x3000 for 1000x700 gives 4.
     */
    @Throws(InvalidSizeException::class)
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        if (reqWidth <= 0 || reqHeight <= 0) throw InvalidSizeException(reqWidth, reqHeight)
        val width = options.outWidth
        val height = options.outHeight
        if (width <= 0 || height <= 0) throw InvalidSizeException(width, height)
        var inSampleSize = 1
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /**
     * The resolver's type, or else the type of the file extension.
     */
    fun getMimeType(contentResolver: ContentResolver, uri: Uri): String? {
        return contentResolver.getType(uri) ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.ROOT)) }
    }

}
