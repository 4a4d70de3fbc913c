package lu.zentabex.printresizer.loading

import android.net.Uri

/**
 * A uri to load, with optional extras: "inPage" (1-based page ranges), "outPageCount" and
 * "outInteraction" (1 asks the user for a page range).
 */
class ImageRequest(val uri: Uri, val extras: MutableMap<String, Any>? = null) {

    companion object {
        @JvmStatic
        fun fromUris(uris: List<Uri>): List<ImageRequest> = uris.map { ImageRequest(it) }
    }

}
