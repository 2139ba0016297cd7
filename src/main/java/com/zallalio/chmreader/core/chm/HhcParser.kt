/*
 * Turns sitemap HTML into a tree of TocItem. It records where each UL open, UL close and OBJECT
 * start occurs, and replays them in document order to give each OBJECT a nesting level. It then
 * reads the name and local params of each text/sitemap OBJECT. Finally it links the items to their
 * parents with a stack keyed by level.
 */
package com.zallalio.chmreader.core.chm

import com.zallalio.chmreader.model.TocItem

object HhcParser {

    private val ulOpenRegex = Regex("<UL[^>]*>", RegexOption.IGNORE_CASE)
    private val ulCloseRegex = Regex("</UL>", RegexOption.IGNORE_CASE)
    private val objectStartRegex = Regex("<OBJECT", RegexOption.IGNORE_CASE)
    private val sitemapObjectRegex = Regex(
        "<OBJECT[^>]*type\\s*=\\s*[\"']?text/sitemap[\"']?[^>]*>(.*?)</OBJECT>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Group 1 is the param name and group 2 its value. The name attribute must come before value.
     * When the value is quoted, a lookbehind picks the matching quote as the stop, so an
     * apostrophe inside a double-quoted value stays part of it.
     */
    private val paramRegex = Regex(
        "<param\\s+name\\s*=\\s*[\"']?(\\w+)[\"']?\\s+value\\s*=\\s*[\"']?((?<=\")[^\"<>]*|(?<=')[^'<>]*|[^\"'<>]*)[\"']?[^>]*>",
        RegexOption.IGNORE_CASE
    )

    fun parse(content: String): List<TocItem> {
        // 构建位置图：每个 token 的字符位置 -> 该位置时的 UL 标签深度
        val positions = mutableListOf<Pair<Int, Int>>()  // (position, type)
        // type: 0=OBJECT start, 1=UL open, -1=UL close

        for (match in ulOpenRegex.findAll(content)) {
            positions.add(match.range.first to 1)
        }
        for (match in ulCloseRegex.findAll(content)) {
            positions.add(match.range.first to -1)
        }
        for (match in objectStartRegex.findAll(content)) {
            positions.add(match.range.first to 0)
        }
        // Merges the three scans into document order. The three patterns begin with different
        // text, so no two entries share a position.
        positions.sortBy { it.first }

        // 计算每个 OBJECT 位置的 UL 深度
        val ulDepthAt = mutableMapOf<Int, Int>()
        var ulDepth = 0
        for ((pos, type) in positions) {
            when (type) {
                1 -> ulDepth++
                -1 -> ulDepth = maxOf(0, ulDepth - 1)
                // The outermost UL counts as level 0: an OBJECT after two unclosed UL opens gets
                // level 1, and one before any UL also gets 0.
                0 -> ulDepthAt[pos] = maxOf(0, ulDepth - 1)
            }
        }

        // 使用 OBJECT 标签所在的 UL 嵌套深度作为层级。
        // 根节点 depth=0，一级子节点 depth=1，依此类推。

        // 提取每个 sitemap OBJECT 的 name、local 和深度
        data class ParsedItem(val title: String, val url: String, val level: Int)
        val parsedItems = mutableListOf<ParsedItem>()

        for (objMatch in sitemapObjectRegex.findAll(content)) {
            val objContent = objMatch.groupValues[1]
            /**
             * This match starts at the same <OBJECT index that objectStartRegex recorded, so it
             * can look up its level in ulDepthAt.
             */
            val position = objMatch.range.first

            var name = ""
            var local = ""

            for (paramMatch in paramRegex.findAll(objContent)) {
                val pName = paramMatch.groupValues[1].lowercase()
                val pValue = paramMatch.groupValues[2]
                when {
                    // If a param name repeats, the last value wins.
                    pName == "name" -> name = pValue.trim()
                    pName == "local" -> {
                        local = pValue.trim()
                        // Makes the link absolute, so "intro.htm" becomes "/intro.htm"; an empty
                        // local stays empty.
                        if (local.isNotEmpty() && !local.startsWith("/")) {
                            local = "/$local"
                        }
                    }
                }
            }

            /**
             * Entries without a name are dropped, and their deeper followers attach to the nearest
             * earlier item with a lower level.
             */
            if (name.isNotEmpty()) {
                val level = ulDepthAt[position] ?: 0
                parsedItems.add(ParsedItem(name, local, level))
            }
        }

        // Build tree
        val root = mutableListOf<TocItem>()
        val stack = ArrayDeque<Pair<TocItem, Int>>()

        for (pi in parsedItems) {
            val item = TocItem(
                title = pi.title,
                url = pi.url,
                level = pi.level
            )

            // Pop closed items
            while (stack.isNotEmpty() && stack.last().second >= pi.level) {
                stack.removeLast()
            }

            if (stack.isNotEmpty()) {
                stack.last().first.children.add(item)
            } else {
                root.add(item)
            }

            // All items are always added to stack (depth >= 1 might have children).
            // Items at depth=0 should also be stacked so their children nest.
            stack.addLast(item to pi.level)
        }

        return root
    }
}
