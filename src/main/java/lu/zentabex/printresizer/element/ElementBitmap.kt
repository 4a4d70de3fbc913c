/*
 * Wraps one stored image resource as a page element. Loading imports a URI, bakes any EXIF
 * rotation into a newly stored bitmap and reports the image size. After that the element holds
 * only the resource id. Drawing asks the image store for a cropped bitmap (print) or a scaled one
 * (screen), and falls back to a gray box. Rotate, flip and filter never change the element in
 * place: each writes a new bitmap to the store and builds a new ElementBitmap, which rotate and
 * flip pass to the page element's update along with an undo label.
 */
package lu.zentabex.printresizer.element

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Parcel
import androidx.exifinterface.media.ExifInterface
import org.slf4j.LoggerFactory
import java.io.IOException
import kotlin.math.min
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.activities.ResizeActivity
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.arguments.FormatArguments
import lu.zentabex.printresizer.extensions.scaled
import lu.zentabex.printresizer.context.ImageStore
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.filter.ImageFilter
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.layout.RenderTarget
import lu.zentabex.printresizer.model.FloatSize
import lu.zentabex.printresizer.model.RecyclableBitmap
import lu.zentabex.printresizer.model.TypedUuid

class ElementBitmap private constructor(private val resource: TypedUuid) : Element() {

    companion object {
        private val LOG = LoggerFactory.getLogger(ElementBitmap::class.java)

        @Throws(IOException::class)
        @SuppressLint("WrongThread")
        fun loadFromUri(uri: Uri, context: ImageStore): ElementLoadResult<ElementBitmap> {
            // Declared var because it is replaced by the id of the rotated copy once that copy has
            // been saved.
            var resourceId = context.importUri(uri)

            // If the EXIF read fails, this stays 0, which ExifInterface defines as
            // ORIENTATION_UNDEFINED, so the rotation branch below is skipped.
            var orientation = 0
            try {
                // This stream is consumed only for the EXIF header, so decoding later opens a
                // fresh stream.
                context.openStream(resourceId).use { inputStream ->
                    orientation = ExifInterface(inputStream).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                    )
                }
            } catch (e: IOException) {
                LOG.warn("Could not read EXIF information", e)
            }

            var resultBitmap: Bitmap? = null
            var size: FloatSize? = null
            // Only a real rotation or mirror tag pays for a full pixel decode; normal and
            // undefined images go straight to the bounds-only read below.
            if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                try {
                    context.openStream(resourceId).use { inputStream ->
                        val bitmap = context.appContext.bitmapOperator.applyExifOrientation(
                                BitmapFactory.decodeStream(inputStream),
                                orientation
                        )

                        resultBitmap = bitmap
                        // The size is taken from the rotated bitmap, so a sideways-stored portrait
                        // photo is reported with its width and height already swapped.
                        size = FloatSize(
                                bitmap.width.toFloat(),
                                bitmap.height.toFloat()
                        )
                    }
                } catch (e: IOException) {
                    LOG.warn("Could not load image for EXIF application", e)
                } catch (e: OutOfMemoryError) {
                    LOG.warn("Could not load image for EXIF application", e)
                }

                if (resultBitmap != null) {
                    try {
                        resourceId = context.saveBitmap(resultBitmap!!)
                    } catch (e: IOException) {
                        LOG.warn("Could not write image with EXIF rotation", e)
                        // The unrotated resource stays, so its own size is read below.
                        size = null
                    } finally {
                        // The rotated pixels are recycled whether or not saving succeeded, because
                        // the store keeps its own saved copy.
                        resultBitmap!!.recycle()
                    }
                }
            }

            // Size is still null when no rotation was needed, decoding failed, or saving failed.
            if (size == null) {
                size = context.openStream(resourceId).use { inputStreamWithImage ->
                    val opts = BitmapFactory.Options()
                    // Bounds-only decoding fills outWidth and outHeight from the header without
                    // allocating pixels; the returned null bitmap is ignored.
                    opts.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStreamWithImage, null, opts)

                    FloatSize(
                            opts.outWidth.toFloat(),
                            opts.outHeight.toFloat()
                    )
                }
            }

            return ElementLoadResult(
                    ElementBitmap(resourceId),
                    size
            )
        }
    }

    init {
        // Rejects ids of any other object type, including ids read by the Parcel constructor.
        resource.requireType(TypedUuid.ObjectType.RESOURCE)
    }

    constructor(parcel: Parcel) : this(TypedUuid.FACTORY.fromParcel(parcel))

    /**
     * Reused across draw calls and reset at the start of each one, so it is never serialized.
     */
    @Transient
    private val paint = Paint()

    override fun measure(projectContext: ImageStore, width: Float, height: Float): Long {
        val bounds = Rect()
        projectContext.decodeInto(resource, bounds)
        // The width and height arguments are ignored and the stored pixel count is returned. The
        // product is computed as Long because, for example, 50000 × 50000 is 2.5 billion, which
        // exceeds Int.
        return bounds.width().toLong() * bounds.height()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementBitmap

        if (resource != other.resource) return false

        return true
    }

    override fun hashCode(): Int {
        return resource.hashCode()
    }

    override fun collectItems(list: MutableList<IconWithTextAdapter.Entry>) {
        list.add(IconWithTextAdapter.Entry(R.id.item_crop, R.drawable.ic_crop, R.string.crop))
    }

    override fun hasResource(resourceId: TypedUuid): Boolean {
        return resource == resourceId
    }

    override fun writeExtra(dest: Parcel, flags: Int) {
        resource.writeFields(dest)
    }

    override fun draw(canvas: Canvas, dst: RectF, context: PageElement, drawContext: RenderTarget) {
        // Reset clears settings from the previous draw before the page element applies its own
        // paint settings.
        paint.reset()
        paint.isAntiAlias = true
        paint.color = Color.GRAY
        paint.style = Paint.Style.FILL
        context.applyPaint(paint)

        val bitmap :Bitmap?
        val r: RecyclableBitmap?
        if (drawContext.isPrint) {
            // Only PRINT mode crops to dst scaled by the render scale; other print modes pass a
            // null rectangle.
            val rect = if (drawContext.mode == RenderTarget.Mode.PRINT) dst.scaled(drawContext.scale) else null
            r = context.imageStore.cropImage(resource, rect)
        } else {
            // The request is scaled up so the longer side of the render bounds fits dst. For
            // example, bounds of 1000×800 and dst of 200×100 give f1 = 5 and f2 = 10, so the
            // factor is 5 and 1000×500 is requested. Without bounds, dst's own size is requested.
            val factor = drawContext.bounds?.let {
                val length = it.width().coerceAtLeast(it.height())
                val f1 = length / dst.width()
                val f2 = length / dst.height()
                min(f1, f2)
            } ?: 1f
            r = context.imageStore.scaleImage(resource, dst.width() * factor, dst.height() * factor, drawContext.isPreview)
        }
        // Null when the store returned nothing or acquire yields no bitmap.
        bitmap = r?.acquire()

        // Without a bitmap, only the gray placeholder is drawn
        if (bitmap == null) {
            canvas.drawRect(dst, paint)
            return
        }

        try {
            canvas.drawBitmap(bitmap, null, dst, paint)
        } finally {
            // Release is paired with the acquire above and runs even if drawing throws.
            r?.release()
        }
    }

    override fun prepareDialog(activity: Activity, context: PageElement, resizable: ResizableElement, itemId: Int): Boolean {
        // Cropping is handled only inside ResizeActivity; other items and activities fall through
        // to the base class.
        if (itemId == R.id.item_crop && activity is ResizeActivity) {
            activity.openCropper(resizable, resource, context.pageContext.pageId)
            return true
        } else {
            return super.prepareDialog(activity, context, resizable, itemId)
        }
    }

    override fun applyFilter(filter: ImageFilter?, context: ImageStore): Element {
        if (filter == null) {
            return this
        }
        val r = context.cropImage(resource, null)
        // use closes the store handle once the copy exists. The copy is mutable ARGB_8888 so a
        // Canvas can draw into it.
        var bitmap = r.use {
            it.acquireOrThrow().copy(Bitmap.Config.ARGB_8888, true)
        }

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        filter.apply(paint)
        // SRC replaces each pixel with the filtered source instead of blending it over the
        // unfiltered pixel it is drawn onto.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        canvas.drawBitmap(bitmap, null, RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), paint)

        // The original resource stays untouched; the filtered pixels become a new resource held by
        // a new element.
        val filteredResource = context.saveBitmap(bitmap)
        bitmap.recycle()
        return ElementBitmap(filteredResource)
    }

    override fun rotate(angle: Int, context: PageElement?): Boolean {
        // With no page element, this only reports whether the angle is supported, without doing
        // any work.
        if (context == null) {
            return (angle == 0 || angle == -90 || angle == 90 || angle == 180)
        }

        // A zero angle changes nothing, so no new resource or undo step is created.
        if (angle == 0) {
            return false
        }

        val newResource: TypedUuid
        when (angle) {
            -90, 90, 180 -> {
                var bitmap = context.imageStore.cropImage(resource, null).use {
                    context.appContext.bitmapOperator.rotate(it.acquireOrThrow(), angle)
                }
                newResource = context.imageStore.saveBitmap(bitmap)
                bitmap.recycle()
            }
            else -> throw IllegalArgumentException("Invalid angle $angle, must be -90, 0, 90 or 180")
        }
        // The page element takes the new element, the swapped size for quarter turns, and an undo
        // label naming the rotation.
        context.update(
                ElementBitmap(newResource),
                // Quarter turns swap width and height
                if (angle == -90 || angle == 90) {
                    FloatSize(context.size.height, context.size.width)
                } else {
                    null
                },
                null,
                FormatArguments.of(when (angle) {
                    -90 -> R.string.rotate_left
                    90 -> R.string.rotate_right
                    else -> R.string.rotate_180
                })
        )
        return true
    }

    override fun flip(axis: Orientation, context: PageElement?): Boolean {
        // With no page element, this only reports that flipping is supported.
        if (context == null) {
            return true
        }

        var bitmap = context.imageStore.cropImage(resource, null).use {
            context.appContext.bitmapOperator.flip(it.acquireOrThrow(), axis)
        }
        // The flipped pixels are saved as a new resource and then recycled. The update below
        // records the axis in its undo label.
        val flippedResource = context.imageStore.saveBitmap(bitmap)
        bitmap.recycle()
        context.update(
                ElementBitmap(flippedResource),
                null,
                null,
                FormatArguments.of(if (axis == Orientation.HORIZONTAL) {
                    R.string.flip_horizontal
                } else {
                    R.string.flip_vertical
                })
        )
        return true
    }

}
