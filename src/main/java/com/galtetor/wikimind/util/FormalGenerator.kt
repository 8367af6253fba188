/*
 * Expands bracketed placeholders in a template string into parts of the current date and time or
 * the current folder name. generateFormalStr scans left to right, copies literal text, and hands
 * each bracket's inner text to convertToken. convertToken appends either a formatted value or the
 * bracket unchanged. The two arrays pair each placeholder with its description resource by index.
 */
package com.galtetor.wikimind.util

import com.galtetor.wikimind.content.FileManager
import com.galtetor.wikimind.lib.R

import java.text.SimpleDateFormat
import java.util.Date

object FormalGenerator {

    /**
     * Same order and length (18) as formalDesc, so entry k of one is described by entry k of the
     * other.
     */
    val formalToken = arrayOf("[YY]", "[YYYY]", "[M]", "[MM]", "[MMM]", "[MMMM]", "[D]", "[DD]", "[h]", "[hh]", "[m]", "[mm]", "[s]", "[ss]", "[a]", "[E]", "[EE]", "[FOLDER]")
    val formalDesc = arrayOf(R.string.desc_formal_YY, R.string.desc_formal_YYYY, R.string.desc_formal_M, R.string.desc_formal_MM, R.string.desc_formal_MMM, R.string.desc_formal_MMMM, R.string.desc_formal_D, R.string.desc_formal_DD, R.string.desc_formal_h, R.string.desc_formal_hh, R.string.desc_formal_m, R.string.desc_formal_mm, R.string.desc_formal_s, R.string.desc_formal_ss, R.string.desc_formal_a, R.string.desc_formal_E, R.string.desc_formal_EE, R.string.desc_formal_FOLDER)

    /**
     * Shared by every call and its pattern is replaced per token, so the pattern must be applied
     * right before each format.
     */
    private val formatter = SimpleDateFormat()

    @JvmStatic
    fun generateFormalStr(src: String): String {
        val result = StringBuffer()
        var i = 0
        var j = 0

        // i is where the next "[" search starts and j where uncopied text starts; e.g.
        // "memo-[YYYY]" copies "memo-", formats "YYYY", then appends the empty tail.
        while (i >= 0) {
            i = src.indexOf("[", i)
            // A "[" with no "]" after it is plain text to the end.
            if (i >= 0 && src.indexOf("]", i) < 0) i = -1

            if (i >= 0) {
                if (j < i) {
                    result.append(src.substring(j, i))
                }
                i += 1
                // A "]" is known to follow here, so max only guards against -1; an empty "[]"
                // gives j == i and emits nothing.
                j = Math.max(src.indexOf("]", i), 0)

                if (j > i) {
                    convertToken(src.substring(i, j), result)
                }
                j += 1
            } else {
                result.append(src.substring(j))
            }
        }

        return result.toString()
    }

    @JvmStatic
    private fun convertToken(token: String, result: StringBuffer) {
        // Each token reads the clock on its own, so tokens in one string are formatted from
        // separate instants.
        val date = Date()
        var pattern: String? = null

        // Tokens map to SimpleDateFormat letters; "hh" becomes 24-hour "HH" and "EE" the full
        // weekday name.
        when (token) {
            "YY" -> pattern = "yy"
            "YYYY" -> pattern = "yyyy"
            "M" -> pattern = token
            "MM" -> pattern = token
            "MMM" -> pattern = token
            "MMMM" -> pattern = token
            "D" -> pattern = "d"
            "DD" -> pattern = "dd"
            "h" -> pattern = "h"
            "hh" -> pattern = "HH"
            "m" -> pattern = token
            "mm" -> pattern = token
            "s" -> pattern = token
            "ss" -> pattern = token
            "a" -> pattern = token
            "E" -> pattern = "E"
            "EE" -> pattern = "EEEE"
        }

        if (pattern != null) {
            formatter.applyPattern(pattern)
            result.append(formatter.format(date))
        } else {
            if (token == "FOLDER") {
                val fileManager = FileManager.getInstance()
                result.append(fileManager.currentFolder.name)
            } else {
                // Unknown tokens are written back with their brackets, so ordinary bracketed text
                // survives.
                result.append("[").append(token).append("]")
            }
        }
    }
}
