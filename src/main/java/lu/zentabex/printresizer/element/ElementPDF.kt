/*
 * Represents one page of a PDF as a drawable element. loadPages imports the document once through
 * ImageStore and builds one ElementPDF for each requested page, each with its own temp cache id
 * and a starting size taken from the page dimensions. For print targets, draw renders only the
 * part of the page that overlaps the target bounds, at the print scale. For other targets, it asks
 * the store for a copy scaled to fit the bounds. Both paths give a RecyclableBitmap that is
 * acquired, drawn and released, and on screen a gray rectangle stands in when no bitmap is
 * available.
 */
package lu.zentabex.printresizer.element

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Parcel
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.min
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.activities.ResizeActivity
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.context.ImageStore
import lu.zentabex.printresizer.context.PageElement
import lu.zentabex.printresizer.exceptions.PrintException
import lu.zentabex.printresizer.extensions.scaled
import lu.zentabex.printresizer.extensions.translated
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.layout.RenderTarget
import lu.zentabex.printresizer.model.FloatSize
import lu.zentabex.printresizer.model.IntRegion
import lu.zentabex.printresizer.model.RecyclableBitmap
import lu.zentabex.printresizer.model.TypedUuid

class ElementPDF private constructor(private val sourceId: TypedUuid,
                                     private val cacheId: TypedUuid,
                                     private val pageIndex: Int,
                                     private val bounds: RectF? = null): Element() {

    /**
     * Gray fill paint, used for the placeholder rectangle and as the paint for drawBitmap.
     */
    private val fillPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.GRAY
        it.style = Paint.Style.FILL
    }

    /**
     * Both the source id and the cache id must carry the RESOURCE type before the element is used.
     */
    init {
        sourceId.requireType(TypedUuid.ObjectType.RESOURCE)
        cacheId.requireType(TypedUuid.ObjectType.RESOURCE)
    }

    /**
     * Field order must match writeExtra: source id, cache id, page index, then the nullable
     * bounds.
     */
    constructor(parcel: Parcel): this(
        TypedUuid.FACTORY.fromParcel(parcel),
        TypedUuid.FACTORY.fromParcel(parcel),
        parcel.readInt(),
        parcel.readParcelable(RectF::class.java.classLoader)
    )

    /**
     * Cost is the area rounded up, so 10.2 by 3 gives ceil(30.6) = 31.
     */
    override fun measure(projectContext: ImageStore, width: Float, height: Float): Long {
        return ceil(width * height).toLong()
    }

    @Throws(IOException::class)
    override fun draw(canvas: Canvas, rectF: RectF, context: PageElement, drawContext: RenderTarget) {
        // When a paper is set, the rectangle is shifted back by the target's width and height
        // before drawing.
        var finalRect = rectF
        if (drawContext.paper != null) {
            finalRect = finalRect.translated(dx = -drawContext.width, dy = -drawContext.height)
        }
        val img = when (drawContext.mode) {
            RenderTarget.Mode.PRINT -> {
                // Starts as a copy of the rectangle; renderClipped overwrites it with the visible
                // part, and the bitmap is then drawn there rather than over the full rectangle.
                val clippedRect = RectF(finalRect)
                val img = renderClipped(finalRect, clippedRect, drawContext.bounds, drawContext, context.imageStore)
                finalRect = clippedRect
                img
            }
            else -> {
                // Fits the request inside the target bounds. For bounds of 200x100 and a rectangle
                // of 400x400, scale is min(0.5, 0.25) = 0.25, so a 100x100 copy is requested.
                val scale = if (drawContext.bounds == null) {
                    1f
                } else {
                    min(drawContext.bounds.width() / finalRect.width(), drawContext.bounds.height() / finalRect.height())
                }
                context.imageStore.scaleTo(sourceId, pageIndex, cacheId, finalRect.width() * scale, finalRect.height() * scale, drawContext.isPreview)
            }
        }
        // Acquire is only attempted when the store returned something; a null from either step
        // takes the fallback below.
        val bitmap = img?.acquire()
        if (img == null || bitmap == null) {
            // Print output leaves missing pages blank, while other modes show the gray placeholder
            // so the element stays visible.
            if (drawContext.mode != RenderTarget.Mode.PRINT) {
                canvas.drawRect(finalRect, fillPaint)
            }
            return
        }
        try {
            canvas.drawBitmap(bitmap, null, finalRect, fillPaint)
        } finally {
            // Release runs even if drawing throws, which balances the acquire above.
            img.release()
        }
    }

    @Throws(IOException::class)
    private fun renderClipped(rect: RectF,
                              outRect: RectF,
                              clip: RectF?,
                              drawContext: RenderTarget,
                              imageStore: ImageStore): RecyclableBitmap? {
        // With no clip the whole rectangle is visible; otherwise the output is the overlap, and no
        // overlap means nothing is rendered.
        if (clip == null) {
            outRect.set(rect)
        }else{
            val valid = outRect.setIntersect(rect, clip)
            if (!valid) {
                return null
            }
        }
        // In print mode both rectangles are multiplied by the target scale, so the page is
        // rasterised at output resolution.
        val sourceRect = when(drawContext.mode) {
            RenderTarget.Mode.PRINT -> rect.scaled(drawContext.scale)
            else -> rect
        }
        val outputRect = when(drawContext.mode) {
            RenderTarget.Mode.PRINT -> outRect.scaled(drawContext.scale)
            else -> outRect
        }
        // The offsets are only nonzero when the rectangle starts before the origin: a source
        // rectangle with left -30 and top 10 gives offsets -30 and 0.
        return imageStore.renderPage(sourceId, pageIndex, outputRect, sourceRect, min(sourceRect.left, 0F), min(sourceRect.top, 0F), true)
    }

    override fun collectItems(outList: MutableList<IconWithTextAdapter.Entry>) {
        super.collectItems(outList)
        // Adds a crop entry on top of whatever the base class lists.
        outList.add(IconWithTextAdapter.Entry(R.id.item_crop, R.drawable.ic_crop, R.string.crop))
    }

    override fun prepareDialog(activity: Activity, resizableContext: PageElement, resizable: ResizableElement, id: Int): Boolean {
        when(id) {
            // Crop is handled only inside ResizeActivity, by pre-rendering the page there; in any
            // other activity the id falls through to the base class.
            R.id.item_crop -> if (activity is ResizeActivity) {
                activity.preRenderAndCrop(resizable, this, resizableContext.pageContext)
                return true
            }
        }
        return super.prepareDialog(activity, resizableContext, resizable, id)
    }

    /**
     * The element depends on both the imported document and its cache file, so either id counts as
     * a match.
     */
    override fun hasResource(resourceId: TypedUuid): Boolean {
        return sourceId == resourceId || cacheId == resourceId
    }

    /**
     * Always returns false, whatever the rectangle.
     */
    override fun canCrop(cropRect: RectF, context: PageElement): Boolean {
        return false
    }

    /**
     * In print mode the base class's end-of-draw step is skipped, the same as the begin step
     * below.
     */
    override fun endDraw(canvas: Canvas, drawContext: RenderTarget) {
        if (drawContext.mode != RenderTarget.Mode.PRINT) {
            super.endDraw(canvas, drawContext)
        }
    }

    override fun beginDraw(
        canvas: Canvas,
        matrixSplit: IntRegion,
        paperDrawableArea: RectF,
        tileWidth: Int,
        tileHeight: Int,
        drawContext: RenderTarget
    ) {
        // The base begin-draw step only runs for non-print targets.
        if (drawContext.mode != RenderTarget.Mode.PRINT) {
            super.beginDraw(
                canvas,
                matrixSplit,
                paperDrawableArea,
                tileWidth,
                tileHeight,
                drawContext
            )
        }
    }

    /**
     * Uses the same four fields as equals, so equal elements hash the same.
     */
    override fun hashCode(): Int {
        var result = sourceId.hashCode()
        result = 31 * result + cacheId.hashCode()
        result = 31 * result + pageIndex
        result = 31 * result + (bounds?.hashCode() ?: 0)
        return result
    }

    /**
     * Always returns false and leaves the element unchanged.
     */
    override fun flip(axis: Orientation, context: PageElement?): Boolean {
        return false
    }

    /**
     * Always returns false for any angle and leaves the element unchanged.
     */
    override fun rotate(degrees: Int, context: PageElement?): Boolean {
        return false
    }

    override fun writeExtra(dest: Parcel, flags: Int) {
        sourceId.writeFields(dest)
        cacheId.writeFields(dest)
        dest.writeInt(pageIndex)
        dest.writeParcelable(bounds, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementPDF

        if (sourceId != other.sourceId) return false
        if (cacheId != other.cacheId) return false
        if (pageIndex != other.pageIndex) return false
        if (bounds != other.bounds) return false

        return true
    }

    /**
     * Helpers that open the document through a content URI, check platform support first, and
     * close both the descriptor and the renderer via use, even when returning or throwing.
     */
    companion object {
        @SuppressLint("NewApi")
        @Throws(IOException::class, PrintException::class)
        fun getPageCount(contentResolver: ContentResolver, uri: Uri): Int {
            checkSupported()
            // A provider that returns no descriptor is reported as FileNotFoundException naming
            // the URI.
            val fileDescriptor = contentResolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException(uri.toString())
            fileDescriptor.use { fd ->
                PdfRenderer(fd).use { renderer ->
                    return renderer.pageCount
                }
            }
        }

        @Throws(PrintException::class)
        private fun checkSupported() {
            // PdfRenderer exists only from API 21, so older platforms get a PrintException; this
            // check is what backs the NewApi suppressions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Supported
            }else{
                throw PrintException("PDF rendering is not supported on this platform (requires API 21)")
            }
        }

        @SuppressLint("WrongThread", "NewApi")
        @Throws(IOException::class, PrintException::class)
        fun loadPages(uri: Uri,
                      context: ImageStore,
                      pages: IntArray): List<ElementLoadResult<ElementPDF>> {
            checkSupported()
            // The document is imported once and shared by all pages, while each page below gets
            // its own temp file as cache id.
            val sourceId = context.importUri(uri)
            return pages.map {
                val cacheId = context.createTempFile()
                // A fresh descriptor and renderer are opened for every page and closed again once
                // its size has been read.
                val fileDescriptor = context.appContext.contentResolver.openFileDescriptor(uri, "r")?:throw IOException("File not found at target location")
                fileDescriptor.use { fd ->
                    PdfRenderer(fd).use { renderer ->
                        renderer.openPage(it).use { page ->
                            ElementLoadResult(ElementPDF(
                                sourceId = sourceId,
                                cacheId = cacheId,
                                pageIndex = it
                            ), FloatSize(
                                width = 1.3333334f * page.width,
                                height = 1.3333334f * page.height
                            ))
                        }
                    }
                }
            }
        }
    }

}
