/*
 * Resolves print media size ids to Android MediaSize objects. A custom id of the form
 * CUSTOM[width;height] is parsed into a new MediaSize, and any other id is looked up among the
 * platform's static MediaSize constants. Those constants are collected by reflection on first use,
 * under a lock on sizesById, by both findById and orderedList. customId builds ids in the form
 * that parseCustom reads back.
 */
package lu.zentabex.printresizer.model

import android.print.PrintAttributes.MediaSize
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import lu.zentabex.printresizer.PrintResizerApplication
import lu.zentabex.printresizer.R

object MediaSizeRegistry {

    private val log: Logger = LoggerFactory.getLogger(MediaSizeRegistry::class.java)

    /**
     * Accepts ids such as CUSTOM[8.5;11] or CUSTOM[210;297]: two unsigned decimals with an
     * optional fraction and no sign or exponent.
     */
    private val customSizePattern = Pattern.compile("^CUSTOM\\[([0-9]+(?:\\.[0-9]+)?);([0-9]+(?:\\.[0-9]+)?)\\]\$")

    private val sizesById: MutableMap<String, MediaSize> = HashMap()

    private val orderedSizes = mutableListOf<MediaSize>()

    private fun loadSizes(){
        try {
            synchronized(sizesById) {
                // The emptiness check makes the reflection pass fill the map once, and later calls
                // skip it.
                if (sizesById.isEmpty()) {
                    for (field in MediaSize::class.java.fields) {
                        if (Modifier.isStatic(field.modifiers) && MediaSize::class.java.isAssignableFrom(field.type)) {
                            val name = field.name
                            // Constants whose names start with UNKNOWN_ are left out of both the
                            // map and the ordered list.
                            if (!name.startsWith("UNKNOWN_")) {
                                val mediaSize = field.get(null) as MediaSize
                                sizesById[mediaSize.id] = mediaSize
                                orderedSizes.add(mediaSize)
                            }
                        }
                    }
                }
            }
        }catch(e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }

    private fun findById(id: String): MediaSize? {
        loadSizes()
        return synchronized(sizesById) { sizesById[id] }
    }

    private fun parseCustom(id: String): MediaSize? {
        try {
            val matcher = customSizePattern.matcher(id)
            if(matcher.find()) {
                val width = matcher.group(1).toFloat()
                val height = matcher.group(2).toFloat()
                // Both numbers go through roundUpToInt, and the whole id string is kept as the new
                // size's id.
                return MediaSize(id, PrintResizerApplication.instance.getString(R.string.custom), LayoutUtils.INSTANCE.roundUpToInt(width), LayoutUtils.INSTANCE.roundUpToInt(height))
            }
        }catch(nfe: NumberFormatException) {
            log.warn("An error occurred while parsing a MediaSize id due to erroneous number formatting", nfe)
        }
        return null
    }

    fun customId(width: Float, height: Float): String {
        // %f always prints six decimals with a dot in Locale.US, so 8.5 becomes 8.500000 and the
        // result matches customSizePattern; a negative value gives a minus sign, which the pattern
        // rejects.
        val widthStr = String.format(Locale.US, "%f", width)
        val heightStr = String.format(Locale.US, "%f", height)
        return "CUSTOM[${widthStr};${heightStr}]"
    }

    fun resolve(id: String): MediaSize? {
        // The custom form is tried first, and any id that does not match it falls through to the
        // constant table.
        return parseCustom(id) ?: findById(id)
    }

    fun resolveOr(id: String, def: MediaSize): MediaSize {
        return resolve(id) ?: def
    }

    val orderedList: List<MediaSize>
        get() {
            loadSizes()
            // The list is read-only for callers, but it is a view over orderedSizes rather than a
            // copy.
            return Collections.unmodifiableList(orderedSizes)
        }

}
