/*
 * Tests EpubReader.read on zips built by Fixtures.epub. Paragraphs come in spine order, text
 * inside lists is kept, and scripts, blank paragraphs and non-linear items are left out. Books
 * with no text, or spine paths that climb out of the archive, are rejected with
 * IllegalArgumentException.
 */
package com.dradarel.story

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EpubReaderTest {
    private val chapters = arrayOf(
        "OEBPS/text/c1.xhtml" to "<html><body><h1>첫째 장</h1><ul><li><p>안쪽 문단</p></li></ul><script>x()</script></body></html>",
        "OEBPS/text/c2.xhtml" to "<html><body><p>둘째 장 문단</p><p> </p></body></html>",
        "OEBPS/nav.xhtml" to "<html><body><p>차례</p></body></html>",
    )

    @Test
    fun readsTitleAndParagraphsInSpineOrder() {
        // The spine lists c2 before c1 and marks nav non-linear, so c2's paragraph comes first,
        // then c1's heading and list paragraph, and 차례 is absent.
        val story = EpubReader.read(Fixtures.epub("""<itemref idref="nav" linear="no"/><itemref idref="c2"/><itemref idref="c1"/>""", *chapters))
        assertEquals("토끼와 거북이", story.title)
        assertEquals(listOf("둘째 장 문단", "첫째 장", "안쪽 문단"), story.paragraphs)
    }

    @Test
    fun rejectsBooksWithoutTextAndPathsLeavingTheBook() {
        val empty = assertThrows(IllegalArgumentException::class.java) {
            EpubReader.read(Fixtures.epub("""<itemref idref="c1"/>""", "OEBPS/text/c1.xhtml" to "<html><body> </body></html>"))
        }
        assertTrue(empty.message!!.startsWith("읽을 본문이 없습니다"))
        // The bad item's href is ../../evil.xhtml, which resolves outside the book.
        val outside = assertThrows(IllegalArgumentException::class.java) { EpubReader.read(Fixtures.epub("""<itemref idref="bad"/>""", *chapters)) }
        assertTrue(outside.message!!.startsWith("유효하지 않은 경로"))
    }
}
