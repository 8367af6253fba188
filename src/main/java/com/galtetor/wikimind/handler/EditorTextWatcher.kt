package com.galtetor.wikimind.handler

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

import com.galtetor.wikimind.model.FileNode
import com.galtetor.wikimind.model.WikiMindConfig
import com.galtetor.wikimind.util.AlertDialogHelper

/**
 * Watches an EditText and auto-completes wiki markup. onTextChanged detects a trigger and records
 * where to insert, then afterTextChanged does the insert. At most one pending action is handled
 * per change.
 */
class EditorTextWatcher : TextWatcher {

    // should be set by [setVariables] before use
    lateinit var activity: Activity
    lateinit var noteContent: EditText
    lateinit var imageAttachView: View
    lateinit var node: FileNode

    /**
     * True while afterTextChanged inserts text. The insert re-enters onTextChanged, which must
     * skip detection so the inserted closing tag does not trigger again.
     */
    var isModifying = false

    var isFontTag = false
    var isImageTag = false
    var isLinkTag = false
    var isHeadingTag = false

    var isIndent = false

    /**
     * Characters before the typed one: index 5 is the previous char, index 0 is six back.
     * 0.toChar() marks positions before the start of the text, which count as a line start.
     */
    var beforeChar = Array(6, { ' ' })
    var insertAt = 0

    var listTag = ' '
    var listDepth = 0

    fun setVariables(activity: Activity, content: EditText, view: View, filenode: FileNode) {
        noteContent = content
        imageAttachView = view
        node = filenode
        this.activity = activity
    }

    override fun afterTextChanged(s: Editable) {
        val config = WikiMindConfig.getInstance()

        // The tag flags are set only under autoCloseTag, the list flag under autoListTag alone.
        if (config.autoCloseTag || isIndent) {
            if (isFontTag) {
                isModifying = true
                isFontTag = false

                // Doubles the marker, so typing "**" adds a second "**" after the cursor.
                val endTag: String = "${beforeChar[5]}" + "${beforeChar[5]}"
                s.insert(insertAt, endTag)
                // return cursor position
                noteContent.setSelection(insertAt)

            } else if (isImageTag) {
                isModifying = true
                isImageTag = false

                // "{{" becomes "{{|}}" with the cursor kept right after "{{".
                s.insert(insertAt, "|}}")
                // return cursor position
                noteContent.setSelection(insertAt)

                // open attach image menu
                activity.openContextMenu(imageAttachView)

            } else if (isLinkTag) {
                isModifying = true
                isLinkTag = false

                s.insert(insertAt, "|]]")
                // return cursor position
                noteContent.setSelection(insertAt)

                // automatically open link selection dialog
                if (config.useAutoLinkCompletion) {
                    AlertDialogHelper.showLinkSelectDialog(activity, noteContent)
                }

            } else if (isHeadingTag) {
                isModifying = true
                isHeadingTag = false
                // One '=' is added per typed '=', keeping both sides balanced. Typing "==" on an
                // empty line yields "====" with the cursor in the middle.
                s.insert(insertAt, "=")
                // return cursor position
                noteContent.setSelection(insertAt)

            } else if (isIndent) {
                isModifying = true
                isIndent = false

                // With listTag '#' and listDepth 2 this inserts "## " and moves the cursor past
                // it.
                val tag = StringBuilder()
                for (i in 0 until listDepth) {
                    tag.append(listTag)
                }
                tag.append(" ")
                s.insert(insertAt, tag.toString())
                // return cursor position
                noteContent.setSelection(insertAt + listDepth + 1)
            }
        }

        isModifying = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // should be refreshed
        node.isModified = true
        node.setRefresh(true)

        if (isModifying) return

        // Only net insertions are inspected, and only their first character s[start].
        if (before < count) {
            val config = WikiMindConfig.getInstance()
            beforeChar[4] = if (start > 1) s[start - 2] else 0.toChar() // get character two positions back
            beforeChar[5] = if (start > 0) s[start - 1] else 0.toChar() // get previous character

            val inputChar = s[start]
            when (inputChar) {
                '=' -> {    // if autoCloseTag is true, a heading tag will be inserted automatically
                    if (config.autoCloseTag) {
                        beforeChar[0] = if (start > 5) s[start - 6] else 0.toChar()
                        beforeChar[1] = if (start > 4) s[start - 5] else 0.toChar()
                        beforeChar[2] = if (start > 3) s[start - 4] else 0.toChar()
                        beforeChar[3] = if (start > 2) s[start - 3] else 0.toChar()

                        var headingLevel = 0    // length of existing heading tag
                        var closeCount = 0   // length of existing closing tag after the cursor
                        val length = s.length

                        var i = 5
                        while (i >= 0 && beforeChar[i] == '=') {
                            headingLevel++
                            i--
                        }

                        // Up to five existing '=' may precede the typed one. A sixth leaves i at
                        // -1, and no heading is completed.
                        if (i >= 0 && (beforeChar[i] == '\n' || beforeChar[i] == '\r' || beforeChar[i] == 0.toChar())) {
                            i = 1
                            // Counts '=' already after the cursor, starting at start + 1 because
                            // s[start] is the typed one.
                            while (i < headingLevel + 1 && start + i < length && s[start + i] == '=') {
                                closeCount++
                                i++
                            }
                            // only when the closing tag is not longer and ends the line
                            if (closeCount <= headingLevel && (start + i >= length || s[start + i] == '\n' || s[start + i] == '\r')) {
                                isHeadingTag = true
                                // Just after the inserted text; the closing part goes here, after
                                // the cursor.
                                insertAt = start + count
                            }
                        }
                    }
                }

                '/', '-', '_', '*' -> {    // if autoCloseTag is true, a font tag will be inserted automatically
                    // Triggers on the second of two equal markers but not the third, and not when
                    // the pair starts a line or the text, so "**" or "--" there is left alone.
                    if (config.autoCloseTag && (beforeChar[5] == inputChar && beforeChar[4] != inputChar
                                    && beforeChar[4] != '\n' && beforeChar[4] != '\r' && beforeChar[4] != 0.toChar())) {
                        isFontTag = true
                        insertAt = start + count
                    }
                }

                '{' -> {
                    if (config.autoCloseTag && beforeChar[5] == inputChar && beforeChar[4] != inputChar) {
                        isImageTag = true
                        insertAt = start + count
                    }
                }

                '[' -> {
                    if (config.autoCloseTag && beforeChar[5] == inputChar && beforeChar[4] != inputChar) {
                        isLinkTag = true
                        insertAt = start + count
                    }
                }

                '\n', '\r' -> {    // if autoListTag is true, an additional char will be inserted automatically
                    if (config.autoListTag) {
                        var i = start - 1
                        listDepth = 0

                        // Walk back to the start of the line just ended. At start 0, i reaches -1
                        // and i++ lands on s[0].
                        while (i >= 0 && s[i] != '\n' && s[i] != '\r') {
                            i--
                        }
                        i++
                        listTag = s[i]
                        if (listTag == '*' || listTag == '#') {
                            // The line break at start ends the run at the latest, so this stays in
                            // bounds.
                            while (s[i + listDepth] == listTag) {
                                listDepth++
                            }

                            if (listDepth > 0) {
                                isIndent = true
                                insertAt = start + count
                            }
                        }
                    }
                }
            }
        }
    }

}
