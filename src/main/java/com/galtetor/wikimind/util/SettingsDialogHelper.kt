/*
 * Fills the custom views inside settings dialogs built on EditTextPreference, writing each choice
 * back into the preference's own edit text so that confirming the dialog stores it. Two folder
 * browsers list entries in a RecyclerView through AutoCompleteAdapter. Each click computes a new
 * path, shows it, and calls the same browser again, which builds a fresh list and adapter for that
 * level. The pattern editors list FormalGenerator tokens that append themselves to an EditText
 * kept in sync with the preference. The font handlers fill a list or a NumberPicker and report
 * back to SettingsFontFragment. Every handler reads its views from preference.dialog, so it can
 * only run once that dialog exists.
 */
package com.galtetor.wikimind.util

import android.app.Activity
import android.preference.EditTextPreference
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.galtetor.wikimind.adapter.AutoCompleteAdapter
import com.galtetor.wikimind.content.FileManager
import com.galtetor.wikimind.fragment.SettingsFontFragment
import com.galtetor.wikimind.lib.R
import com.galtetor.wikimind.view.ImageNode
import com.galtetor.wikimind.view.NODETYPE_STARTDOCUMENT_DOCUMENT
import com.galtetor.wikimind.view.NODETYPE_STARTDOCUMENT_NOTUSE
import com.galtetor.wikimind.view.NODETYPE_STARTDOCUMENT_UPFOLDER
import java.io.File
import java.io.FileFilter

object SettingsDialogHelper {

    /**
     * Starts browsing at the currently stored path, so the dialog opens on the folder already
     * chosen.
     */
    @JvmStatic fun handleSettingsGeneralLocationDialog(preference: EditTextPreference) {
        val dialog = preference.dialog
        val textviewPath = dialog.findViewById(R.id.textview_config_documentlocation) as TextView
        val recyclerBrowser = dialog.findViewById(R.id.recycler_config_documentlocation_browser) as RecyclerView

        textviewPath.text = preference.text
        showLocationBrowser(preference, preference.text , textviewPath, recyclerBrowser)
    }




    /**
     * Each call rebuilds the whole list and adapter for one folder. The listener it installs
     * captures that call's currentPath, so every level computes its next path from its own folder.
     * If the folder cannot be listed, the resulting exception is caught and the alert below is
     * shown.
     */
    @JvmStatic fun showLocationBrowser(preference: EditTextPreference, currentPath:String, pathView: TextView, browser: RecyclerView) {
        val context = preference.context


        try {
            // only readable and writable visible folders can be chosen as storage location
            val nodeList = File(currentPath).listFiles(FileFilter { path ->
                        path.isDirectory && path.isHidden.not() && path.canRead() && path.canWrite()
                    }).
                    map { ImageNode(R.drawable.folder, it.name) }.
                    sortedWith(compareBy<ImageNode>{it.nodeTitle}).toMutableList()
            // The ".." entry is always inserted at index 0, even at the root, which is why the
            // listener below treats index 0 as going up.
            nodeList.add(0, ImageNode(R.drawable.folder_up, ".."))
            val layoutManager = LinearLayoutManager(context)
            val adapter = AutoCompleteAdapter(context, R.layout.view_item_autocomplete, nodeList,
                    object: AutoCompleteAdapter.ItemSelectListener{
                        override fun onItemSelect(index: Int, text: String?) {
                            val path = if(index == 0) {
                                // Going up drops the last segment, e.g. "/sdcard/docs" becomes
                                // "/sdcard", and "/sdcard" becomes the root "/".
                                currentPath.substring(0, currentPath.lastIndexOf("/")).ifEmpty { "/" }
                            } else {
                                // removeSuffix avoids a double slash at the root: "/" plus "Music"
                                // gives "/Music", and "/sdcard" plus "docs" gives "/sdcard/docs".
                                currentPath.removeSuffix("/") + "/" + text
                            }
                            pathView.text = path
                            // Writing into the preference's edit text is what makes the chosen
                            // folder the value saved when the dialog is confirmed.
                            preference.editText.setText(path)
                            showLocationBrowser(preference, path, pathView, browser)
                        }
                    })
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            browser.adapter = adapter
            browser.layoutManager = layoutManager
            // The adapter is replaced on each navigation, so the view redraws with the new
            // folder's entries.
            adapter.notifyDataSetChanged()
        }catch (e: Exception) {
            e.printStackTrace()

            AlertDialogHelper.showAlertDialog(context,
                    R.string.titleDialog_selectStorageFolder, R.string.messageDialog_selectStorageFolder_cannotSelect,
                    R.string.dialog_ok, null, null, null)

       }
    }


    /**
     * Unlike the location browser, this one always starts at "/" rather than at the stored value.
     */
    @JvmStatic fun handleSettingsGeneralStartDocument(preference: EditTextPreference) {
        val dialog = preference.dialog
        val textviewPath = dialog.findViewById(R.id.textview_config_documentlocation) as TextView
        val recyclerBrowser = dialog.findViewById(R.id.recycler_config_documentlocation_browser) as RecyclerView

        textviewPath.text = "/"
        showDocumentBrowser(preference, "/" , textviewPath, recyclerBrowser)
    }



    @JvmStatic fun showDocumentBrowser(preference: EditTextPreference, currentPath:String, pathView: TextView, browser: RecyclerView) {
        val context = preference.context
        val fileManager = FileManager.getInstance()
        // An empty path means the root. This also catches going up from a top-level entry, which
        // yields an empty string.
        val documentPath = if(currentPath.isEmpty()) FileManager.getInstance().rootNode.path else currentPath


        try {
            // Listing is relative to the FileManager base directory, so documentPath is appended
            // to baseDir rather than used as an absolute path.
            val nodeList = File(fileManager.baseDir.absolutePath + "/" + documentPath).listFiles().
                    map { ImageNode(it) }.
                    sortedWith(compareBy<ImageNode>({ it.nodeType }, { it.nodeTitle })).toMutableList()
            // Row 0 is a pseudo entry: UPFOLDER goes up a level, shown only below the root; NOTUSE
            // at the root turns the start page off. The listener dispatches on these types, not on
            // the index.
            if(documentPath != FileManager.getInstance().rootNode.path) {
                nodeList.add(0, ImageNode(NODETYPE_STARTDOCUMENT_UPFOLDER, R.drawable.folder_up, ".."))
            }else {
                nodeList.add(0, ImageNode(NODETYPE_STARTDOCUMENT_NOTUSE, null,
                        context.resources.getString(R.string.configLabel_GeneralNotUseStartPage)))
            }
            val adapter = AutoCompleteAdapter(context, R.layout.view_item_autocomplete, nodeList,
                    object: AutoCompleteAdapter.ItemSelectListener{
                        override fun onItemSelect(index: Int, text: String?) {
                            if(nodeList[index].nodeType == NODETYPE_STARTDOCUMENT_UPFOLDER) {
                                // Drops the last segment. For example, "/notes/a" becomes
                                // "/notes", and "/notes" becomes "", which the next call turns
                                // back into the root path.
                                val path = documentPath.substring(0, documentPath.lastIndexOf("/"))
                                pathView.text = path
                                preference.editText.setText(path)
                                showDocumentBrowser(preference, path, pathView, browser)
                            }else if(nodeList[index].nodeType == NODETYPE_STARTDOCUMENT_NOTUSE) {
                                // The label is only shown to the user. The stored value is cleared
                                // by setText(null), so turning the start page off saves an empty
                                // string.
                                val path = context.resources.getString(R.string.configLabel_GeneralNotUseStartPage)
                                pathView.text = path
                                preference.editText.setText(null)
                            }else {
                                // The full path, including a document's own name, is stored even
                                // when the entry is a document and browsing stops here.
                                val path = documentPath + "/" + text
                                pathView.text = path
                                preference.editText.setText(path)
                                // a document has nothing to browse into
                                if(nodeList[index].nodeType != NODETYPE_STARTDOCUMENT_DOCUMENT) {
                                    showDocumentBrowser(preference, path, pathView, browser)
                                }
                            }
                        }
                    })
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            browser.adapter = adapter
            browser.layoutManager = layoutManager
            adapter.notifyDataSetChanged()
        }catch (e: Exception) {
            e.printStackTrace()

            AlertDialogHelper.showAlertDialog(context,
                    R.string.titleDialog_selectStorageFolder, R.string.messageDialog_selectStorageFolder_cannotSelect,
                    R.string.dialog_ok, null, null, null)

        }
    }


    /**
     * The token list is added on every call into the same LinearLayout.
     */
    @JvmStatic fun handleSettingsGeneralFilenamePattern(preference: EditTextPreference, activity: Activity) {
        val dialog = preference.dialog
        val editText = dialog.findViewById(R.id.edittext_config_filenamepattern) as EditText
        val editList = dialog.findViewById(R.id.layout_config_patternsample) as LinearLayout

        editText.setText(preference.text)
        // The listener is attached after the initial setText, so only later edits, including token
        // clicks, are copied to the preference.
        setPreferenceTextChangeListener(editText, preference)

        for((idx, item) in FormalGenerator.formalToken.withIndex()) {
            val sampleView = activity.layoutInflater.inflate(R.layout.view_item_patternsample, null)
            (sampleView.findViewById(R.id.textview_title) as TextView).text = item
            (sampleView.findViewById(R.id.textview_desc) as TextView).setText(FormalGenerator.formalDesc[idx])
            // A click appends the token's title to the end of the current text, whatever the
            // cursor position. The next line then moves the cursor to the end.
            sampleView.setOnClickListener {
                editText.setText(editText.editableText.toString() + (sampleView.findViewById(R.id.textview_title) as TextView).text)
                editText.setSelection(editText.editableText.toString().length)
            }
            editList.addView(sampleView)
        }
    }


    @JvmStatic fun handleSettingsFontSelectDialog(preference: EditTextPreference, activity: Activity,
                                                  fragment: SettingsFontFragment ) {
        val dialog = preference.dialog
        val fontSelectList = dialog.findViewById(R.id.layout_config_selectlist) as LinearLayout

        var fontTypes = activity.resources.getStringArray(R.array.fontType)

        fontTypes.forEachIndexed {idx, type ->
            val fontType = activity.layoutInflater.inflate(R.layout.view_item_config_simpletext, null)
            (fontType.findViewById(R.id.textview_title) as TextView).text = type
            // The row's index in the fontType array is kept in the tag and read back on click, so
            // the fragment receives a position, not the font name.
            fontType.tag = idx

            fontSelectList.addView(fontType)
            fontType.setOnClickListener {
                // The dialog is dismissed first, so the fragment's onSelectFont runs after the
                // dialog has closed.
                dialog.dismiss()
                fragment.onSelectFont(it.tag as Int)
            }
        }
    }

    @JvmStatic fun handleSettingsFontSizeDialog(preference: EditTextPreference, activity: Activity,
                                                fragment: SettingsFontFragment, curSize: Int) {
        val dialog = preference.dialog
        val picker = dialog.findViewById(R.id.picker_fontsize_select) as NumberPicker

        var fontSizes = activity.resources.getIntArray(R.array.fontSize)

        // The current size is written up front so that confirming without moving the picker still
        // saves it.
        preference.editText.setText("$curSize")
        // The picker covers every integer between the first and last array entries, not only the
        // sizes listed in the array.
        picker.minValue = fontSizes.first()
        picker.maxValue = fontSizes.last()
        // The value is set after the range because NumberPicker clamps value to its current
        // minimum and maximum.
        picker.value = curSize

        // Each change is mirrored as text, since the preference stores a string.
        picker.setOnValueChangedListener { picker, oldVal, newVal ->
            preference.editText.setText("$newVal")
        }
    }


    /**
     * Repeats the filename-pattern setup with the same view ids and the same FormalGenerator token
     * list.
     */
    @JvmStatic fun handleSettingsMacroPattern(preference: EditTextPreference, activity: Activity) {
        val dialog = preference.dialog
        val editText = dialog.findViewById(R.id.edittext_config_filenamepattern) as EditText
        val editList = dialog.findViewById(R.id.layout_config_patternsample) as LinearLayout

        editText.setText(preference.text)
        setPreferenceTextChangeListener(editText, preference)

        for((idx, item) in FormalGenerator.formalToken.withIndex()) {
            val sampleView = activity.layoutInflater.inflate(R.layout.view_item_patternsample, null)
            (sampleView.findViewById(R.id.textview_title) as TextView).text = item
            (sampleView.findViewById(R.id.textview_desc) as TextView).setText(FormalGenerator.formalDesc[idx])
            sampleView.setOnClickListener {
                editText.setText(editText.editableText.toString() + (sampleView.findViewById(R.id.textview_title) as TextView).text)
                editText.setSelection(editText.editableText.toString().length)
            }
            editList.addView(sampleView)
        }

    }



    @JvmStatic fun handleSettingsFontSelectColorDialog(preference: EditTextPreference, activity: Activity,
                                                       fragment: SettingsFontFragment ) {

    }


    private fun initFileBrowser(browser: RecyclerView, currentPath:String?) {
    }



    /**
     * The TextWatcher copies every edit into the preference. The first two callbacks are
     * intentionally empty, because only the final text matters.
     */
    private fun setPreferenceTextChangeListener(edittext: EditText, preference: EditTextPreference) {
        edittext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // keep the preference's own edit text in sync so the typed value is saved on confirm
            override fun afterTextChanged(s: Editable?) {
                preference.editText.setText(s.toString())
            }
        })
    }

}
