/*
 * Checks CHM reading at two levels: HhcParser on handmade table-of-contents markup, and ChmParser
 * on a real archive copied from the app assets into the cache directory. The markup test builds
 * entries with item() so each case controls the Name and Local params. The archive test goes
 * through open, listing, reading, TOC parsing and close in that order, and ends by checking that a
 * closed parser returns empty results.
 */
package com.zallalio.chmreader

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zallalio.chmreader.core.chm.ChmParser
import com.zallalio.chmreader.core.chm.HhcParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChmParsingTest {

    /**
     * Builds one sitemap list entry. A null name or local leaves that param out, which produces
     * nameless or link-less entries.
     */
    private fun item(name: String?, local: String?) = "<LI><OBJECT type=\"text/sitemap\">" +
        (name?.let { "<param name=\"Name\" value=\"$it\">" } ?: "") +
        (local?.let { "<param name=\"Local\" value=\"$it\">" } ?: "") + "</OBJECT>"

    @Test
    fun hhcLevelsFollowTheListNestingAndNamelessEntriesAreSkipped() {
        // The site-properties object sits outside any UL and must not become an entry.
        val hhc = "<OBJECT type=\"text/site properties\"><param name=\"Name\" value=\"props\"></OBJECT>" +
            "<UL>" + item("A", "a.htm") +
            "<UL>" + item("B", "/dir/b.htm") + "<UL>" + item("C", null) + "</UL></UL>" +
            item(null, "nameless.htm") +
            item("D", "d.htm") + "<UL><UL>" + item("E", "e.htm") + "</UL></UL>" +
            "</UL>"
        val toc = HhcParser.parse(hhc)
        assertEquals(listOf("A", "D"), toc.map { it.title })
        val a = toc[0]
        // A Local value without a leading slash gets one, while "/dir/b.htm" is kept as it is.
        assertEquals("/a.htm", a.url)
        assertEquals("/dir/b.htm", a.children.single().url)
        val c = a.children.single().children.single()
        // An entry without Local is kept with an empty url, while the nameless entry is dropped,
        // leaving only A and D at the top.
        assertEquals("C" to "", c.title to c.url)
        // Levels count from 0 at the outer list, so C, three lists deep, is level 2.
        assertEquals(2, c.level)
        // A skipped level still hangs the entry under the last shallower one.
        assertEquals("E", toc[1].children.single().title)
        assertEquals(2, toc[1].children.single().level)
        // An apostrophe inside a double-quoted title is part of the title.
        assertEquals("It's new", HhcParser.parse(item("It's new", "n.htm")).single().title)
    }

    @Test
    fun theNativeParserListsReadsAndClosesAnArchive() {
        val file = File(TestApp.app.cacheDir, "Sample.chm")
        TestApp.app.assets.open("Sample.chm").use { input -> file.outputStream().use { input.copyTo(it) } }
        val parser = ChmParser.create()
        // A missing file makes open return false rather than throw.
        assertFalse(parser.open(File(TestApp.app.cacheDir, "missing.chm").path))
        assertTrue(parser.open(file.path))

        val files = parser.enumerateFiles()
        assertTrue(files.containsAll(listOf("/index.htm", "/images/logo.png", "/Sample.hhc")))
        // Entries starting with /# or /$, and any name containing ::, are left out of the listing.
        assertTrue(files.none { it.startsWith("/#") || it.startsWith("/$") || it.contains("::") })
        // A path without a leading slash still resolves. 392 is the byte size of index.htm in the
        // asset.
        assertEquals(392, parser.readFileContent("index.htm")!!.size)
        assertNull(parser.readFileContent("/nothing.htm"))

        val toc = parser.parseToc()
        assertEquals(listOf("欢迎使用 CHM 阅读器", "使用指南", "会员"), toc.map { it.title })
        assertEquals("/gb2312.htm", toc[1].children[2].children.single().url)

        parser.close()
        // After close, listing and reading give empty results instead of failing.
        assertEquals(emptyList<String>(), parser.enumerateFiles())
        assertNull(parser.readFileContent("/index.htm"))
    }
}
