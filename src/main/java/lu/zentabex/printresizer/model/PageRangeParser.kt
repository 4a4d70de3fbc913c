/*
 * Turns a comma-separated page selection into an IntArray of zero-based page indices. Each part is
 * either one number or a low-high range, and parseRange expands a range page by page. Every page
 * is checked against the numbering base and an optional inclusive upper bound. With oneBased true,
 * "1-3, 5" yields [0, 1, 2, 4].
 */
package lu.zentabex.printresizer.model

import java.util.regex.Pattern
import lu.zentabex.printresizer.exceptions.InvalidNumberingException
import lu.zentabex.printresizer.exceptions.InvalidPageRangeException
import lu.zentabex.printresizer.exceptions.PageOutOfBoundsException

object PageRangeParser {

    private val rangePattern = Pattern.compile("^\\s*(\\d+)\\s*-\\s*(\\d+)\\s*\$")

    @Throws(InvalidNumberingException::class)
    private fun checkMinimum(page: Int, oneBase: Boolean) {
        // One-based input must be at least 1, and zero-based input at least 0.
        if(oneBase && page < 1) throw InvalidNumberingException(1)
        if(!oneBase && page < 0) throw InvalidNumberingException(0)
    }

    @Throws(PageOutOfBoundsException::class)
    private fun checkMaximum(page: Int, maxInc: Int){
        // A negative maxInc turns this check off; a page equal to maxInc still passes.
        if(maxInc >= 0 && maxInc < page) throw PageOutOfBoundsException(page, maxInc)
    }

    @Throws(InvalidPageRangeException::class, InvalidNumberingException::class, PageOutOfBoundsException::class)
    fun parse(input: String, oneBased: Boolean = true, maxPage: Int = -1 /* Negative = disabled */): IntArray {
        // Trailing empty pieces are dropped, so "1,2," parses like "1,2" and "" returns an empty
        // array; an empty piece in the middle, as in "1,,2", matches neither pattern and throws.
        val ranges = input.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val result = ArrayList<Int>()
        for(range in ranges){
            val singlePageInput = range.trim()
            if(singlePageInput.matches("^\\s*(\\d+)\\s*-\\s*(\\d+)\\s*\$".toRegex())) parseRange(singlePageInput, oneBased, maxPage, result)
            else if(singlePageInput.matches("^\\s*\\d+\\s*\$".toRegex())) {
                val singlePage = Integer.parseInt(singlePageInput)
                checkMinimum(singlePage, oneBased)
                checkMaximum(singlePage, maxPage)
                // Stored zero-based, so page 5 becomes index 4.
                if(oneBased) result.add(singlePage - 1)
                else result.add(singlePage)
            } else throw InvalidPageRangeException(singlePageInput)
        }
        return result.toIntArray()
    }

    @Throws(InvalidPageRangeException::class, PageOutOfBoundsException::class, InvalidNumberingException::class)
    private fun parseRange(range: String, oneBased: Boolean, maxPage: Int, out: ArrayList<Int>) {
        val matcher = rangePattern.matcher(range)
        if(!matcher.find()) throw InvalidPageRangeException(range)

        val min = Integer.parseInt(matcher.group(1))
        val max = Integer.parseInt(matcher.group(2))
        // If the first number is larger, as in "5-3", the loop is empty and nothing is added.
        // Duplicates are kept, so "1-2,2" gives [0, 1, 1].
        for (i in min..max) {
            checkMaximum(i, maxPage)
            checkMinimum(i, oneBased)
            if(oneBased) out.add(i - 1)
            else out.add(i)
        }
    }

}
