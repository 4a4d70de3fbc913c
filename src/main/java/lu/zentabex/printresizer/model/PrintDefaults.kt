/*
 * Default paper size, returned through a getter that hands back the platform's ISO A4 constant on
 * each access.
 */
package lu.zentabex.printresizer.model

import android.print.PrintAttributes.MediaSize

object PrintDefaults {

    val defaultMediaSize: MediaSize
        get() = MediaSize.ISO_A4

}
