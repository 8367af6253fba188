/*
 * Applies wiki-markup edits from the editor's menus and buttons straight to an EditText's
 * Editable: wrapping the selection or line in heading, font or link tags, changing list depth,
 * adding separators and inserting image paths. After each change the selection is moved so it
 * stays on the same text. Image insertion takes two steps: a gallery or camera method drops a
 * "{{|}}" placeholder and starts an activity for a result, then insertImagePath or
 * insertCameraPath fills in the path and records the caret and modified state on the FileNode.
 */
package com.galtetor.wikimind.handler

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.EditText

import com.galtetor.wikimind.activity.EditorActivity
import com.galtetor.wikimind.content.FileManager
import com.galtetor.wikimind.lib.R
import com.galtetor.wikimind.model.FileNode
import com.galtetor.wikimind.model.WikiMindConfig
import com.galtetor.wikimind.util.AlertDialogHelper

import java.io.File

class EditorHandler (var activity: Activity, var editor: EditText, var node: FileNode) {
    var selectionStart = 0
    var selectionEnd = 0
    /**
     * Set when the camera is launched and read by insertCameraPath once the capture returns.
     */
    var cameraImagePath = ""

    fun onContextItemSelectedHeading(tag: String) : Boolean {
        val orgSelectionStart = editor.selectionStart
        var selectionStart = editor.selectionStart
        var selectionEnd = editor.selectionEnd
        val tagLength = tag.length

        val content = editor.text

        // With no selection, the whole current line is wrapped, its bounds widened to the nearest
        // line breaks. For example, with the line "abc", the caret at 1 and tag "==", "== " goes
        // in at 0 and " ==" at 3 + 3 = 6. That gives "== abc ==" with the caret at 4, still before
        // 'b'.
        if(selectionStart == selectionEnd) {
            while(selectionStart > 0 && (content[selectionStart - 1] != '\r' && content[selectionStart - 1] != '\n')) {
                --selectionStart
            }
            while(selectionEnd < content.length && (content[selectionEnd] != '\r' && content[selectionEnd] != '\n')) {
                ++selectionEnd
            }

            content.insert(selectionStart, tag + " ")
            content.insert(selectionEnd + tagLength + 1, " " + tag) //1 for the space in the previous line
            editor.setSelection(orgSelectionStart + tagLength + 1) //1 for the space in the previous line
        }
        else {
            // The closing tag is inserted first so the opening-tag offset stays valid. A line
            // break goes after it when text follows on the same line, keeping the heading on its
            // own line.
            var temp = kotlin.math.max(selectionStart, selectionEnd)
            var adjustCount = 0
            if(temp < content.length) {
                if(content[temp] != '\r' && content[temp] != '\n') {
                    content.insert(temp, "\n")
                }
            }
            content.insert(temp, " " + tag)

            temp = kotlin.math.min(selectionStart, selectionEnd)

            content.insert(temp, tag + " ")

            // A line break added before the opening tag is counted in adjustCount because it
            // shifts the selected text one more place.
            if(temp > 0) {
                if(content[temp - 1] != '\r' && content[temp - 1] != '\n') {
                    content.insert(temp, "\n")
                    ++adjustCount
                }
            }

            editor.setSelection(selectionStart + tagLength + adjustCount + 1, selectionEnd + tagLength + adjustCount + 1) //1 for the space in the previous line
        }

        return true
    }

    fun onContextItemSelectedFont(tag: String) : Boolean {
        val selectionStart = editor.selectionStart
        val selectionEnd = editor.selectionEnd
        val tagLength = tag.length

        val content = editor.text

        if(selectionStart == selectionEnd) {
            content.insert(selectionStart, tag + tag)
            editor.setSelection(selectionStart + tagLength)
        }
        else {
            // The end tag goes in first so the start position does not move.
            content.insert(kotlin.math.max(selectionStart, selectionEnd), tag)
            content.insert(kotlin.math.min(selectionStart, selectionEnd), tag)
            editor.setSelection(selectionStart + tagLength, selectionEnd + tagLength)
        }

        return true
    }

    fun onContextItemSelectedLink(startTag: String, endTag: String) : Boolean {
        val selectionStart = editor.selectionStart
        val selectionEnd = editor.selectionEnd
        val content = editor.text

        // Without a selection, text is inserted only when auto link completion is on: an empty
        // "startTag|endTag" with the caret right after startTag, followed by the link selection
        // dialog.
        if(selectionStart == selectionEnd) {
            if(WikiMindConfig.getInstance().useAutoLinkCompletion) {
                content.insert(selectionStart, startTag + "|" + endTag)
                editor.setSelection(selectionStart + startTag.length)
                AlertDialogHelper.showLinkSelectDialog(activity, editor)
            }
        }
        else {
            content.insert(kotlin.math.max(selectionStart, selectionEnd), "|" + endTag)
            content.insert(kotlin.math.min(selectionStart, selectionEnd), startTag)
            editor.setSelection(selectionStart + startTag.length, selectionEnd + endTag.length)
        }

        return true
    }

    fun onContextItemSelectedFromGallery(insertTag: Boolean) : Boolean {
        if(insertTag) {
            selectionStart = editor.selectionStart
            selectionEnd = editor.selectionEnd

            // Placeholder for the image link; the caret goes after "{{" so the path inserted later
            // lands inside it.
            editor.text.insert(selectionStart, "{{|}}")
            editor.setSelection(selectionStart + 2)
        }

        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "image/*"
        activity.startActivityForResult(i, EditorActivity.EDITOR_REQ_GALLERY)

        return true
    }

    fun onContextItemSelectedFromCamera(insertTag: Boolean) : Boolean {
        if(insertTag) {
            selectionStart = editor.selectionStart
            selectionEnd = editor.selectionEnd

            editor.text.insert(selectionStart, "{{|}}")
            editor.setSelection(selectionStart + 2)
        }

        val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
        cameraImagePath = FileManager.getInstance().cameraImageName
        val f = File(cameraImagePath)
        // The empty file is shared as a content URI under the app's ".provider" authority, and the
        // write grant lets the camera app save into it.
        f.createNewFile()
        val uri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", f)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        cameraIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        activity.startActivityForResult(cameraIntent, EditorActivity.EDITOR_REQ_CAMERA)

        return true
    }

    fun insertImagePath(path: String) {
        if(path.isNotEmpty()){
            selectionStart = editor.selectionStart
            editor.text.insert(selectionStart, path)
            // The caret goes one place past the path, skipping the placeholder's '|', clamped to
            // the text length. For example, with "{{|}}" at 0, the caret at 2 and path "a.png",
            // the text becomes "{{a.png|}}" and editStart = 2 + 5 + 1 = 8, just after '|'.
            node.editStart = kotlin.math.min(selectionStart + path.length + 1, editor.text.length)
            node.editEnd = node.editStart
            node.modified = true
            node.setRefresh(true)

            editor.scrollTo(0, node.scrollLoc)
            editor.setSelection(node.editStart, node.editEnd)
        }
    }

    fun insertCameraPath() {
        if(cameraImagePath.isNotEmpty()){
            insertImagePath(cameraImagePath)
        }
    }

    fun onClickIndent(view: View) {
        val id = view.id
        val content = editor.editableText.toString()
        val startLoc = editor.selectionStart
        val endLoc = editor.selectionEnd

        var loc = startLoc - 1
        while(loc >=0 && (content[loc] != '\r' && content[loc] != '\n')) {
            --loc
        }
        ++loc

        var currentTag = ""
        var outputTag = '#'
        var tagCount = 0
        var tagCountOutput = 0
        var spaceCount = 0

        // Counts the run of '*' or '#' that starts the line, then the spaces after it; the two are
        // replaced together as one marker.
        if(!content.isNullOrEmpty() && content.length > loc && (content[loc] == '*' || content[loc] == '#')){
            currentTag = content[loc].toString()

            while(loc + tagCount < content.length && content[loc + tagCount].toString() == currentTag) {
                ++tagCount
            }
        }

        while(loc + tagCount + spaceCount < content.length && content[loc + tagCount + spaceCount] == ' ') {
            ++spaceCount
        }

        // Outdenting a line with no marker does nothing. An id that matches none of the four
        // buttons leaves tagCountOutput at 0, which strips the marker.
        if(id == R.id.editorFunction_orderedOutdent) {
            tagCountOutput = tagCount - 1
            if(tagCountOutput < 0)
                return
        }
        else if(id == R.id.editorFunction_orderedIndent) {
            tagCountOutput = tagCount + 1
        }
        else if(id == R.id.editorFunction_unorderedOutdent) {
            outputTag = '*'
            tagCountOutput = tagCount - 1
            if(tagCountOutput < 0)
                return
        }
        else if(id == R.id.editorFunction_unorderedIndent) {
            outputTag = '*'
            tagCountOutput = tagCount + 1
        }

        val tagStr = StringBuilder()
        for (i in 0 until tagCountOutput) {
            tagStr.append(outputTag)
        }
        // tagCountOutput becomes the new marker's length, including its space, for the caret shift
        // below. Dropping to depth 0 writes neither marker nor space.
        if (tagCountOutput > 0) {
            tagStr.append(" ")
            tagCountOutput++
        }

        // For example, with "## item", the caret at 5 and the ordered indent button: tagCount is 2
        // and spaceCount 1, the first 3 characters become "### ", and the caret moves to 5 - 3 + 4
        // = 6, still before 'e'.
        editor.editableText.replace(loc, loc + tagCount + spaceCount, tagStr.toString())

        // A caret inside the old marker, e.g. at the line start, lands just after the new one.
        editor.setSelection(maxOf(startLoc - tagCount - spaceCount, loc) + tagCountOutput, maxOf(endLoc - tagCount - spaceCount, loc) + tagCountOutput)
    }

    fun onClickSeparator(view: View) {
        val editable = editor.editableText
        val content = editable.toString()
        var startLoc = editor.selectionStart

        // A line break is added first when the caret is not at a line start, so "----" begins its
        // own line; the caret then lands after the five characters "----\n".
        if(startLoc > 0 && content[startLoc - 1] != '\r' && content[startLoc - 1] != '\n') {
            editable.insert(startLoc, "\n")
            ++startLoc
        }

        editable.insert(startLoc, "----" + "\n")
        editor.setSelection(startLoc + 5)
    }
}
