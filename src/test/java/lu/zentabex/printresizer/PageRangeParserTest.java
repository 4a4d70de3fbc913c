/*
 * Checks PageRangeParser: which zero-based page indices it returns for comma-separated ranges, and
 * what each exception reports for zero pages, pages past the end or malformed items.
 */
package lu.zentabex.printresizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import lu.zentabex.printresizer.exceptions.InvalidNumberingException;
import lu.zentabex.printresizer.exceptions.InvalidPageRangeException;
import lu.zentabex.printresizer.exceptions.PageOutOfBoundsException;
import lu.zentabex.printresizer.model.PageRangeParser;

public class PageRangeParserTest {
	private final PageRangeParser parser = PageRangeParser.INSTANCE;

	@Test
	public void rangesGiveZeroBasedPagesInOrder() throws Exception {
		// With one-based numbering on five pages, " 1-3, 5 ,2" becomes 0,1,2 then 4 then 1: spaces
		// are ignored, text order is kept and a page may appear twice.
		assertArrayEquals(new int[]{0, 1, 2, 4, 1}, parser.parse(" 1-3, 5 ,2", true, 5));
		// A trailing comma is accepted, while the empty item in "1,,2" below is rejected.
		assertArrayEquals(new int[]{2}, parser.parse("3,", true, 3));
		// A descending range gives no pages rather than an error.
		assertArrayEquals(new int[0], parser.parse("3-1", true, 3));
		// With the flag off and a maximum of -1, "0,7" is neither shifted nor bounded.
		assertArrayEquals(new int[]{0, 7}, parser.parse("0,7", false, -1));
	}

	@Test
	public void badRangesThrowWithTheirDetails() {
		// Page 0 is invalid in one-based numbering; the exception's start is expected to be 1.
		assertEquals(1, assertThrows(InvalidNumberingException.class, () -> parser.parse("0-2", true, 3)).getStart());
		// "2-4" on three pages reports page 4 and the maximum 3.
		PageOutOfBoundsException out = assertThrows(PageOutOfBoundsException.class, () -> parser.parse("2-4", true, 3));
		assertEquals(4, out.getPage());
		assertEquals(3, out.getMaximum());
		// The empty item between the commas is reported as an empty range string.
		assertEquals("", assertThrows(InvalidPageRangeException.class, () -> parser.parse("1,,2", true, 3)).getRangeStr());
		// A non-numeric end reports the whole item "1-x".
		assertEquals("1-x", assertThrows(InvalidPageRangeException.class, () -> parser.parse("1-x", true, 3)).getRangeStr());
	}
}
