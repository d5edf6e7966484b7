/*
 * Converts an EPUB into a Story. It finds the package document through META-INF/container.xml,
 * follows the spine in order, and flattens each linear chapter into non-blank paragraph strings.
 * Every entry is read through the local load function, which shares one running byte total, so all
 * reads count against a single size budget. Any broken limit or malformed reference ends the read
 * with an exception.
 */
package com.dradarel.story

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.Collections
import java.util.zip.ZipFile

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

internal object EpubReader {
    /**
     * Uses Jsoup's XML parser, which keeps tag names as written, including prefixes such as
     * dc:title.
     */
    private fun xml(bytes: ByteArray): Document = Jsoup.parse(bytes.inputStream(), null, "", Parser.xmlParser())

    fun read(file: File): Story = ZipFile(file).use { zip ->
        val entries = Collections.list(zip.entries())
        // The entry count is capped at 2,000 before any entry is read.
        require(entries.size <= 2_000) { "EPUB 항목 수가 너무 많습니다" }
        var total = 0L
        fun load(path: String): ByteArray {
            // A leading slash is dropped and any .. segment is rejected before the archive is
            // searched.
            val safe = path.removePrefix("/").also {
                require(it.isNotBlank() && it.split('/').none { part -> part == ".." }) { "유효하지 않은 경로: $path" }
            }
            // Looks up the cleaned name first, then the name as given.
            val entry = zip.getEntry(safe) ?: zip.getEntry(path) ?: error("EPUB 파일 누락: $safe")
            val bytes = zip.getInputStream(entry).use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                // The 2 MiB per-entry cap is checked before each chunk is written, so an oversized
                // entry fails without being fully buffered.
                while (true) { val n = input.read(buf); if (n < 0) break; require(out.size() + n <= 2 * 1024 * 1024) { "EPUB 항목이 너무 큽니다" }; out.write(buf, 0, n) }
                out.toByteArray()
            }
            // The running total covers every loaded entry, including the container and package
            // files, up to 32 MiB.
            total += bytes.size
            require(total <= 32 * 1024 * 1024) { "EPUB 본문이 너무 큽니다" }
            return bytes
        }
        val container = xml(load("META-INF/container.xml"))
        val opf = container.select("rootfile").firstOrNull()?.attr("full-path")?.ifBlank { null } ?: error("OPF를 찾을 수 없습니다")
        val pkg = xml(load(opf))
        // Maps manifest ids to hrefs; with duplicate ids the last item wins.
        val manifest = pkg.select("item").associate { it.attr("id") to it.attr("href") }
        val itemRefs = pkg.select("itemref")
        val chapters = itemRefs.mapNotNull { spine ->
            if (spine.attr("linear") == "no") return@mapNotNull null
            val idref = spine.attr("idref")
            val href = manifest[idref] ?: error("잘못된 spine: $idref")
            // Hrefs resolve against the package path, so OEBPS/content.opf with text/ch1.xhtml
            // gives OEBPS/text/ch1.xhtml.
            val resolved = URI(opf).resolve(href).normalize()
            require(!resolved.isAbsolute && resolved.rawAuthority == null) { "외부 본문은 지원하지 않습니다" }
            val html = Jsoup.parse(load(resolved.path).inputStream(), null, "")
            // Script, style and nav elements are removed so their text never reaches the
            // paragraphs.
            html.select("script,style,nav").remove()
            // Keep only blocks that contain no nested text blocks, so text isn't duplicated
            html.select("h1,h2,h3,p,li").filter { it.select("h1,h2,h3,p,li").size == 1 }
                .map { it.text() }.ifEmpty { html.body()?.text()?.let(::listOf) ?: emptyList() }
        }.flatten().filter(String::isNotBlank)
        require(chapters.isNotEmpty()) { "읽을 본문이 없습니다. DRM 없는 EPUB을 선택해 주세요" }
        // The title falls back from dc:title to title to a fixed default, skipping blank values at
        // each step.
        val title = pkg.getElementsByTag("dc:title").firstOrNull()?.text()?.ifBlank { null }
            ?: pkg.getElementsByTag("title").firstOrNull()?.text()?.ifBlank { null } ?: "가져온 동화"
        Story(title, chapters)
    }
}
