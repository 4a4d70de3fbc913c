/*
 * Models a sheet as an Android MediaSize repeated xFactor times across and yFactor times down, and
 * previews it as a white rectangle centred in a drawing area. fitInto scales either the repeated
 * size or the single sheet size to fit inside a rect while keeping its aspect ratio; draw stores
 * that result in previewArea and fills it. The with and orientation methods return new Papers that
 * copy the preview rect. For parcelling, the MediaSize travels inside a PrintAttributes, followed
 * by the factors, the flag and the preview rect.
 */
package lu.zentabex.printresizer.model

import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintAttributes.MediaSize
import lu.zentabex.printresizer.extensions.ParcelKt

class Paper(val mediaSize: MediaSize, val xFactor: Int, val yFactor: Int, val applyFactors: Boolean) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Paper> {

        override fun createFromParcel(parcel: Parcel): Paper {
            return Paper(parcel)
        }

        override fun newArray(size: Int): Array<Paper?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * previewArea only caches the last drawn rect, and equals and hashCode ignore it.
     */
    @Transient private var previewArea = RectF()
    @Transient private val fillPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    /**
     * The reads must follow writeToParcel's order: PrintAttributes, xFactor, yFactor, the flag,
     * and then previewArea in the body below.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<PrintAttributes>(PrintAttributes::class.java.classLoader)!!.mediaSize!!,
        parcel.readInt(),
        parcel.readInt(),
        ParcelKt.readBoolean(parcel)
            ) {
        previewArea = parcel.readParcelable(RectF::class.java.classLoader)!!
    }

    val isLandscape: Boolean
        get() = !mediaSize.isPortrait

    val scaledHeight: Int
        get() = mediaSize.heightMils * yFactor

    val scaledWidth: Int
        get() = mediaSize.widthMils * xFactor

    fun getLabel(packageManager: PackageManager): String {
        return mediaSize.getLabel(packageManager)
    }

    /**
     * This parameter shadows the applyFactors property, and draw uses its default of true, so the
     * preview always uses the scaled size.
     */
    fun fitInto(inArea: RectF, outArea: RectF, applyFactors: Boolean = true) {
        val divX: Int
        val divY: Int
        if(applyFactors){
            divX = scaledWidth
            divY = scaledHeight
        }else{
            divX = mediaSize.widthMils
            divY = mediaSize.heightMils
        }
        // These are the height and width scales. The smaller one makes the
        // paper fit both ways. E.g. inArea 1000x500 with 8500x11000 mils: 500/11000≈0.0455 and
        // 1000/8500≈0.118, so 0.0455 gives 386x500.
        val heightScale = inArea.height() / divY.toFloat()
        val widthScale = inArea.width() / divX.toFloat()

        val scalingFactor = Math.min(heightScale, widthScale)
        val paperWidth = divX.toFloat() * scalingFactor
        val paperHeight = divY.toFloat() * scalingFactor

        // Offsets are measured from inArea's own size, not from inArea.left or top; the 386x500
        // example above lands at left about 307 and top 0.
        val paperLeft = (inArea.width() - paperWidth) / 2.0f
        val paperTop = (inArea.height() - paperHeight) / 2.0f

        outArea.left = paperLeft
        outArea.top = paperTop
        outArea.right = paperLeft + paperWidth
        outArea.bottom = paperTop + paperHeight
    }

    fun draw(parentArea: RectF, c: Canvas) {
        fitInto(parentArea, previewArea)
        c.drawRect(previewArea, fillPaint)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The MediaSize is written by wrapping it in a PrintAttributes, which is itself
        // Parcelable.
        val printAttrs = PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .build()
        dest.writeParcelable(printAttrs, flags)

        dest.writeInt(xFactor)
        dest.writeInt(yFactor)
        ParcelKt.writeBoolean(dest, applyFactors)
        dest.writeParcelable(previewArea, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Paper

        if (mediaSize != other.mediaSize) return false
        if (xFactor != other.xFactor) return false
        if (yFactor != other.yFactor) return false
        if (applyFactors != other.applyFactors) return false

        return true
    }

    fun toLandscape(): Paper {
        return Paper(mediaSize.asLandscape(), xFactor, yFactor, applyFactors).also {
            // A new RectF is made so that the two Papers never share one mutable preview rect.
            it.previewArea = RectF(previewArea)
        }
    }

    fun toPortrait(): Paper {
        return Paper(mediaSize.asPortrait(), xFactor, yFactor, applyFactors).also {
            it.previewArea = RectF(previewArea)
        }
    }

    override fun hashCode(): Int {
        var result = mediaSize.hashCode()
        result = 31 * result + xFactor
        result = 31 * result + yFactor
        result = 31 * result + applyFactors.hashCode()
        return result
    }

    fun withApplyFactors(applyFactors: Boolean): Paper {
        return Paper(mediaSize, xFactor, yFactor, applyFactors).also { it.previewArea = RectF(previewArea) }
    }

    fun withMediaSize(mediaSize: MediaSize): Paper {
        return Paper(mediaSize, xFactor, yFactor, applyFactors).also { it.previewArea = RectF(previewArea) }
    }

    fun withFactors(xFactor: Int, yFactor: Int): Paper {
        return Paper(mediaSize, xFactor, yFactor, applyFactors).also { it.previewArea = RectF(previewArea) }
    }

}
