/*
 * Holds a piece of text with a colour and four style flags, and draws it scaled to fill a given
 * rectangle. It never changes in place: the with* methods build copies, and prepareDialog hands
 * such a copy to PageElement.update and then clears the image store cache. A Parcel round trip
 * writes the text, the colour and one packed style byte in writeExtra, and reads them back in the
 * same order through the Parcel constructor and the private byte constructor. The Paint and
 * Typeface are transient and are rebuilt by updatePaint, which must run before anything reads the
 * Paint.
 */
package lu.zentabex.printresizer.element

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Parcel
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import lu.zentabex.printresizer.R
import lu.zentabex.printresizer.adapter.IconWithTextAdapter
import lu.zentabex.printresizer.arguments.FormatArguments
import lu.zentabex.printresizer.extensions.getTextHeight
import lu.zentabex.printresizer.layout.Orientation
import lu.zentabex.printresizer.layout.RenderTarget
import lu.zentabex.printresizer.model.TypedUuid
import lu.zentabex.printresizer.context.PageElement

class ElementText(
        val text: String,
        val color: Int,
        val bold: Boolean,
        val italic: Boolean,
        val underline: Boolean,
        val strikethrough: Boolean
) : Element() {

    // Unpacks the style flags written by writeExtra
    private constructor(text: String, color: Int, styleFlags: Byte) : this(
            text,
            color,
            bold = (styleFlags.toInt() and 0x1) > 0,
            italic = (styleFlags.toInt() and 0x2) > 0,
            underline = (styleFlags.toInt() and 0x4) > 0,
            strikethrough = (styleFlags.toInt() and 0x8) > 0
    )

    /**
     * One Paint per element is reused by draw and by TextMetrics. Every user calls updatePaint
     * first, which resets it, so a text size left over from an earlier draw does not carry over.
     */
    @Transient
    private val paint = Paint()

    /**
     * Built on the first updatePaint and kept afterwards. The style flags are vals and every
     * change makes a new instance, so the cached typeface always matches bold and italic.
     */
    @Transient
    private var typeface: Typeface? = null

    /**
     * Both metrics are taken at a fixed text size of 100, so the result does not depend on what
     * size an earlier draw left on the Paint.
     */
    companion object TextMetrics {
        fun getFontMetrics(element: ElementText): Paint.FontMetrics {
            element.updatePaint()

            element.paint.textSize = 100f
            return element.paint.fontMetrics
        }

        fun measureText(element: ElementText): Float {
            element.updatePaint()

            element.paint.textSize = 100f
            return element.paint.measureText(element.text)
        }

        // Scales the text size so that the text fills the given rectangle
        private fun scaleToFit(paint: Paint, text: String, rect: RectF) {
            paint.apply {
                textSize = 100f
                textScaleX = 1f
            }

            // Measures at size 100 and then scales by the tighter of the two ratios, keeping the
            // aspect ratio. For example, width 500 and height 120 in a 250 x 100 rectangle gives
            // min(0.5, 0.833) = 0.5, so textSize becomes 50.
            val originalWidth = paint.measureText(text)
            val fontMetrics = paint.fontMetrics
            val originalHeight = fontMetrics.getTextHeight()
            // Empty text, or a font with no height, leaves the size at 100 instead of dividing by
            // zero.
            if (originalWidth == 0f || originalHeight == 0f) {
                return
            }
            val factor = Math.min(rect.width() / originalWidth, rect.height() / originalHeight)
            paint.textSize *= factor

        }
    }

    /**
     * Reads in the order writeExtra writes: string, int, then the style byte. The !! throws if the
     * string is null.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt(), parcel.readByte())

    /**
     * reset() clears every earlier setting, including textSize and textScaleX, before colour,
     * fill, anti-aliasing, the typeface and the line flags are applied again.
     */
    private fun updatePaint() {
        if (typeface == null) {
            val format = when {
                bold && italic -> Typeface.BOLD_ITALIC
                bold -> Typeface.BOLD
                italic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            typeface = Typeface.create(Typeface.DEFAULT, format)
        }
        paint.apply {
            reset()
            color = this@ElementText.color
            style = Paint.Style.FILL
            isAntiAlias = true
            typeface = this@ElementText.typeface

            if (underline) {
                flags = flags or Paint.UNDERLINE_TEXT_FLAG
            } else {
                flags = flags and Paint.UNDERLINE_TEXT_FLAG.inv()
            }
            if (strikethrough) {
                flags = flags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                flags = flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        }
    }

    /**
     * Each with* method copies all six values and changes exactly one of them. The new instance
     * starts with a fresh Paint and no cached typeface.
     */
    fun withBold(value: Boolean): ElementText = ElementText(
            text,
            color,
            bold = value,
            italic = italic,
            underline = underline,
            strikethrough = strikethrough
    )

    fun withItalic(value: Boolean): ElementText = ElementText(
            text,
            color,
            bold = bold,
            italic = value,
            underline = underline,
            strikethrough = strikethrough
    )

    fun withUnderline(value: Boolean): ElementText = ElementText(
            text,
            color,
            bold = bold,
            italic = italic,
            underline = value,
            strikethrough = strikethrough
    )

    fun withStrikethrough(value: Boolean): ElementText = ElementText(
            text,
            color,
            bold = bold,
            italic = italic,
            underline = underline,
            strikethrough = value
    )

    fun withColor(value: Int): ElementText = ElementText(
            text,
            value,
            bold = bold,
            italic = italic,
            underline = underline,
            strikethrough = strikethrough
    )

    /**
     * Only the six constructor values take part; the transient paint and typeface are ignored.
     * hashCode uses the same fields, so equal elements hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ElementText

        if (text != other.text) return false
        if (color != other.color) return false
        if (bold != other.bold) return false
        if (italic != other.italic) return false
        if (underline != other.underline) return false
        if (strikethrough != other.strikethrough) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + bold.hashCode()
        result = 31 * result + italic.hashCode()
        result = 31 * result + underline.hashCode()
        result = 31 * result + strikethrough.hashCode()
        result = 31 * result + color
        return result
    }

    /**
     * The order matters. updatePaint resets the Paint, then the page element may adjust it, and
     * then scaleToFit sets textSize and textScaleX itself, which overrides any size or horizontal
     * scale applied before it.
     */
    override fun draw(canvas: Canvas, rectF: RectF, context: PageElement, drawContext: RenderTarget) {
        updatePaint()
        context.applyPaint(paint)
        scaleToFit(paint, text, rectF)
        val fontMetrics = paint.fontMetrics
        // The ascent is negative, so top minus ascent puts the baseline below the top edge. For
        // example, top 10 with ascent -40 gives a baseline of 50, so the tallest glyphs start at
        // the top.
        canvas.drawText(text, rectF.left, rectF.top - fontMetrics.ascent, paint)
    }

    // Packs the style flags into a single byte
    override fun writeExtra(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeInt(color)
        // Bold is bit 0x1, italic 0x2, underline 0x4 and strikethrough 0x8, matching the private
        // constructor. For example, bold plus underline writes 0x5.
        var bits = if (bold) {0x1} else {0}
        if (italic) {
            bits = bits or 0x2
        }
        if (underline) {
            bits = bits or 0x4
        }
        if (strikethrough) {
            bits = bits or 0x8
        }
        dest.writeByte(bits.toByte())
    }

    /**
     * Adds five text entries after the base entries. Their ids are the ones handled in
     * prepareDialog.
     */
    override fun collectItems(outList: MutableList<IconWithTextAdapter.Entry>) {
        super.collectItems(outList)
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_change_color, R.drawable.ic_color_lens, R.string.change_text_color))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_bold, R.drawable.ic_format_bold, R.string.toggle_bold))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_italic, R.drawable.ic_format_italic, R.string.toggle_italic))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_underline, R.drawable.ic_format_underlined, R.string.toggle_underlined))
        outList.add(IconWithTextAdapter.Entry(R.id.item_text_toggle_strikethrough, R.drawable.ic_format_strikethrough_variant, R.string.toggle_strikethrough))
    }

    override fun hasResource(resourceId: TypedUuid): Boolean = false

    /**
     * Returns true for every id handled here. Any other id goes to the superclass, and its result
     * is returned.
     */
    override fun prepareDialog(activity: Activity, resizableContext: PageElement, resizable: ResizableElement, id: Int): Boolean {
        when (id) {
            R.id.item_text_toggle_bold -> {
                // The element is not mutated. A copy with the flag inverted replaces it through
                // update, labelled with the toggle's string.
                resizableContext.update(withBold(!bold), null, null, FormatArguments.of(R.string.toggled_bold))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_italic -> {
                resizableContext.update(withItalic(!italic), null, null, FormatArguments.of(R.string.toggled_italic))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_underline -> {
                resizableContext.update(withUnderline(!underline), null, null, FormatArguments.of(R.string.toggled_underlined))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_toggle_strikethrough -> {
                resizableContext.update(withStrikethrough(!strikethrough), null, null, FormatArguments.of(R.string.toggled_strikethrough))
                resizableContext.imageStore.clearCache()
            }
            R.id.item_text_change_color -> {
                // The picker opens with the current ARGB. The callback runs later and copies this
                // instance as it was when the dialog opened.
                ColorPicker(activity, Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)).apply {
                    enableAutoClose()
                    setCallback { changeColor(resizableContext, this@ElementText, it) }
                }.show()
            }
            else -> return super.prepareDialog(activity, resizableContext, resizable, id)
        }
        return true
    }

    /**
     * Text cannot be rotated or flipped; both calls report false and change nothing.
     */
    override fun rotate(degrees: Int, pageElement: PageElement?): Boolean = false

    override fun flip(axis: Orientation, pageElement: PageElement?): Boolean = false

    /**
     * Same update-then-clear-cache sequence as the style toggles, labelled with the colour-change
     * string.
     */
    private fun changeColor(resizableContext: PageElement, element: ElementText, newColor: Int) {
        resizableContext.update(element.withColor(newColor), null, null, FormatArguments.of(R.string.text_color_changed))
        resizableContext.imageStore.clearCache()
    }
}
