/*
 * Shows the app's alert dialogs, custom-view dialogs and toasts, and builds the encrypt, decrypt
 * and link-picking dialogs on top of them. Each showAlertDialog and showCustomAlertDialog overload
 * ends in one of a few builders that add only the buttons whose label is non-null. A button with
 * no listener gets the shared close-only listener. The link dialog keeps two lists per dialog: the
 * document nodes of the folder being browsed, and the rows on screen. Its text watcher refills the
 * first list from FileManager when the folder part of the input changes, and rebuilds the second
 * list on every edit.
 */
package com.galtetor.wikimind.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.galtetor.wikimind.adapter.AutoCompleteAdapter
import com.galtetor.wikimind.content.ContactManager
import com.galtetor.wikimind.content.FileManager
import com.galtetor.wikimind.database.WikiMindDao
import com.galtetor.wikimind.lib.R
import com.galtetor.wikimind.model.FileNode
import com.galtetor.wikimind.model.FolderNode
import com.galtetor.wikimind.view.ImageNode

import java.io.File
import java.util.Collections
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

object AlertDialogHelper {

    /**
     * One shared instance serves every button that has no listener, so such a button only closes
     * its dialog.
     */
    private val defaultCloseListener = DefaultCloseListener()

    /**
     * Closes the dialog whatever button was pressed, and does nothing else.
     */
    class DefaultCloseListener : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Lets one object serve all three buttons, because onClick sends each press to its own method
     * based on the button constant.
     */
    open class AlertDialogListener : DialogInterface.OnClickListener
    {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Any value other than the three button constants, such as a list item index, falls
            // through and does nothing.
            when(which) {
                DialogInterface.BUTTON_POSITIVE -> onPositive(dialog)
                DialogInterface.BUTTON_NEGATIVE -> onNegative(dialog)
                DialogInterface.BUTTON_NEUTRAL -> onNeutral(dialog)
            }
        }

        // The default for each button only dismisses. An override replaces this, so it must call
        // dismiss itself if the dialog should close, as the overrides below do.
        open fun onPositive(dialog: DialogInterface) {
            dialog.dismiss()
        }

        open fun onNeutral(dialog: DialogInterface) {
            dialog.dismiss()
        }

        open fun onNegative(dialog: DialogInterface) {
            dialog.dismiss()
        }
    }

    /**
     * A titleId of 0 means no title, while the message id is always applied. Each button appears
     * only when its label id is non-null.
     */
    @JvmStatic
    fun showAlertDialog(context: Context, titleId: Int, messageId: Int, positiveId: Int?,
                        positiveListener: DialogInterface.OnClickListener?, neutralId: Int?,
                        neutralListener: DialogInterface.OnClickListener?, negativeId: Int?,
                        negativeListener: DialogInterface.OnClickListener?): Dialog
    {
        val dialog = AlertDialog.Builder(context)

        if(titleId != 0)
            dialog.setTitle(titleId)

        dialog.setMessage(messageId)

        // A button is added only when its label is given. A null listener falls back to
        // defaultCloseListener, so the button still closes the dialog.
        if(positiveId != null)
            dialog.setPositiveButton(positiveId, positiveListener ?: defaultCloseListener)
        if(neutralId != null)
            dialog.setNeutralButton(neutralId, neutralListener ?: defaultCloseListener)
        if(negativeId != null)
            dialog.setNegativeButton(negativeId, negativeListener ?: defaultCloseListener)

        // The builder's show() creates and displays the dialog. The returned Dialog lets the
        // caller dismiss it later, as showLinkSelectDialog does.
        return dialog.show()
    }

    /**
     * Same as the id-based version, but the title and message are strings. The title is left out
     * when it is null, not when it is 0.
     */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String,
                        positiveId: Int?, positiveListener: DialogInterface.OnClickListener?,
                        neutralId: Int?, neutralListener: DialogInterface.OnClickListener?,
                        negativeId: Int?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {
        val dialog = AlertDialog.Builder(context)

        if(title != null)
            dialog.setTitle(title)

        dialog.setMessage(message)

        if(positiveId != null)
            dialog.setPositiveButton(positiveId, positiveListener ?: defaultCloseListener)
        if(neutralId != null)
            dialog.setNeutralButton(neutralId, neutralListener ?: defaultCloseListener)
        if(negativeId != null)
            dialog.setNegativeButton(negativeId, negativeListener ?: defaultCloseListener)

        return dialog.show()
    }

    /**
     * All labels are strings here. A null button label leaves that button out.
     */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String,
                        positive: String?, positiveListener: DialogInterface.OnClickListener?,
                        neutral: String?, neutralListener: DialogInterface.OnClickListener?,
                        negative: String?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {
        val dialog = AlertDialog.Builder(context)

        if(title != null)
            dialog.setTitle(title)

        dialog.setMessage(message)

        if(positive != null)
            dialog.setPositiveButton(positive, positiveListener ?: defaultCloseListener)
        if(neutral != null)
            dialog.setNeutralButton(neutral, neutralListener ?: defaultCloseListener)
        if(negative != null)
            dialog.setNegativeButton(negative, negativeListener ?: defaultCloseListener)

        return dialog.show()
    }

    /**
     * Passes the one AlertDialogListener as the listener of all three buttons. It tells them apart
     * by the `which` code, and a null listener makes every shown button close-only.
     */
    @JvmStatic
    fun showAlertDialog(context: Context, titleId: Int, messageId: Int, positiveId: Int?, neutralId: Int?, negativeId: Int?,
                        listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showAlertDialog(context, titleId, messageId, positiveId, listener,
                neutralId, listener, negativeId, listener)
    }

    @JvmStatic
    fun showAlertDialog(context: Context, title: String, message: String, positiveId: Int?, neutralId: Int?, negativeId: Int?,
                        listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showAlertDialog(context, title, message, positiveId, listener,
                neutralId, listener, negativeId, listener)
    }

    @JvmStatic
    fun showAlertDialog(context: Context, title: String, message: String, positive: String?, neutral: String?, negative: String?,
                        listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showAlertDialog(context, title, message, positive, listener,
                neutral, listener, negative, listener)
    }

    /**
     * Inflates layoutId and shows it as the dialog body. The context must be an Activity, because
     * the cast to Activity throws for any other Context.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, layoutId: Int,
                        positiveId: Int?, positiveListener: DialogInterface.OnClickListener?,
                        neutralId: Int?, neutralListener: DialogInterface.OnClickListener?,
                        negativeId: Int?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {

        val inflater = (context as Activity).layoutInflater
        val innerView = inflater.inflate(layoutId, null)

        return showCustomAlertDialog(context, titleId, innerView, positiveId, positiveListener,
                neutralId, neutralListener, negativeId, negativeListener)
    }

    /**
     * Shows the given view with no message text. The title is skipped when titleId is null or 0,
     * and buttons follow the same null rules as showAlertDialog.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, view: View,
                        positiveId: Int?, positiveListener: DialogInterface.OnClickListener?,
                        neutralId: Int?, neutralListener: DialogInterface.OnClickListener?,
                        negativeId: Int?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {
        val dialog = AlertDialog.Builder(context)
        dialog.setView(view)

        if((titleId != null) && (titleId != 0))
            dialog.setTitle(titleId)

        if(positiveId != null)
            dialog.setPositiveButton(positiveId, positiveListener ?: defaultCloseListener)
        if(neutralId != null)
            dialog.setNeutralButton(neutralId, neutralListener ?: defaultCloseListener)
        if(negativeId != null)
            dialog.setNegativeButton(negativeId, negativeListener ?: defaultCloseListener)

        return dialog.show()
    }

    /**
     * String-title form of the layout overload. It has the same requirement that context is an
     * Activity.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, layoutId: Int,
                              positive: String?, positiveListener: DialogInterface.OnClickListener?,
                              neutral: String?, neutralListener: DialogInterface.OnClickListener?,
                              negative: String?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {

        val inflater = (context as Activity).layoutInflater
        val innerView = inflater.inflate(layoutId, null)

        return showCustomAlertDialog(context, title, innerView, positive, positiveListener,
                neutral, neutralListener, negative, negativeListener)
    }

    /**
     * A null title leaves the dialog untitled. Button labels are strings, and a null label leaves
     * that button out.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, view: View,
                              positive: String?, positiveListener: DialogInterface.OnClickListener?,
                              neutral: String?, neutralListener: DialogInterface.OnClickListener?,
                              negative: String?, negativeListener: DialogInterface.OnClickListener?): Dialog
    {
        val dialog = AlertDialog.Builder(context)
        dialog.setView(view)

        if(title != null)
            dialog.setTitle(title)

        if(positive != null)
            dialog.setPositiveButton(positive, positiveListener ?: defaultCloseListener)
        if(neutral != null)
            dialog.setNeutralButton(neutral, neutralListener ?: defaultCloseListener)
        if(negative != null)
            dialog.setNegativeButton(negative, negativeListener ?: defaultCloseListener)

        return dialog.show()
    }

    /**
     * Fans one AlertDialogListener out to all three buttons, for a layout resource.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, layoutId: Int, positiveId: Int?, neutralId: Int?, negativeId: Int?,
                        listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showCustomAlertDialog(context, titleId, layoutId, positiveId, listener,
                neutralId, listener, negativeId, listener)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, view: View, positiveId: Int?, neutralId: Int?, negativeId: Int?,
                              listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showCustomAlertDialog(context, titleId, view, positiveId, listener,
                neutralId, listener, negativeId, listener)
    }

    /**
     * Shows a body with no buttons at all. Code must close it by dismissing the returned Dialog,
     * as showLinkSelectDialog's submit button does.
     */
    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, layoutId: Int): Dialog
    {
        return showCustomAlertDialog(context, titleId, layoutId, null, null, null, null, null, null)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, titleId: Int?, view: View): Dialog
    {
        return showCustomAlertDialog(context, titleId, view, null, null, null, null, null, null)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, layoutId: Int, positive: String?, neutral: String?, negative: String?,
                        listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showCustomAlertDialog(context, title, layoutId, positive, listener,
                neutral, listener, negative, listener)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, view: View, positive: String?, neutral: String?, negative: String?,
                              listener: AlertDialogHelper.AlertDialogListener?): Dialog
    {
        return showCustomAlertDialog(context, title, view, positive, listener,
                neutral, listener, negative, listener)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, layoutId: Int): Dialog
    {
        return showCustomAlertDialog(context, title, layoutId, null, null, null, null, null, null)
    }

    @JvmStatic
    fun showCustomAlertDialog(context: Context, title: String?, view: View): Dialog
    {
        return showCustomAlertDialog(context, title, view, null, null, null, null, null, null)
    }

    /**
     * The length is passed straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT
     * or Toast.LENGTH_LONG.
     */
    @JvmStatic
    fun toast(context: Context, message: String, length: Int)
    {
        Toast.makeText(context, message, length).show()
    }

    @JvmStatic
    fun toast(context: Context, message: Int, length: Int)
    {
        Toast.makeText(context, message, length).show()
    }

    /**
     * Uses Toast.LENGTH_SHORT when no length is given.
     */
    @JvmStatic
    fun toast(context: Context, message: String)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun toast(context: Context, message: Int)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks for a password and saves the document encrypted with it. The dialog has OK and Cancel
     * buttons. Cancel goes to the default onNegative, which only dismisses.
     */
    @JvmStatic
    fun showEncryptDocumentDialog(activity: Activity, node: FileNode)
    {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_encryption, null)

        // The shared encryption layout also holds a decrypt checkbox, which is hidden here.
        dialogView.findViewById<View>(R.id.checkDecrypt).visibility = View.GONE
        // Arguments map to positive = OK, no neutral button, negative = Cancel, all served by the
        // anonymous listener.
        AlertDialogHelper.showCustomAlertDialog(activity, R.string.titleDialog_encryptFile, dialogView,
                R.string.dialog_ok, null, R.string.dialog_cancel, object : AlertDialogHelper.AlertDialogListener() {

            override fun onPositive(dialog: DialogInterface)
            {
                // The input dialog is closed first, so any failure alert shown below stands alone.
                dialog.dismiss()

                val password = dialogView.findViewById<EditText>(R.id.encryptionPassword).text.toString()

                // An empty password leaves the node unchanged and only shows a message.
                if(password.isNotEmpty())
                {
                    // The password and encrypted flag are set on the node before saveFile is
                    // called with it.
                    node.setPassword(password)
                    node.setEncrypted(true)

                    try
                    {
                        FileManager.getInstance().saveFile(node, false)
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()

                        AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_encryptFile,
                                R.string.messageDialog_encryptFile_failed, R.string.dialog_ok,
                                null, null, null)
                    }
                }
                else
                {
                    AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_encryptFile,
                            R.string.messageDialog_encryptFile_nopassword, R.string.dialog_ok,
                            null, null, null)
                }
            }
        })
    }

    /**
     * Asks for the document's password, checks it, and on success saves the document. It is saved
     * either decrypted, or under its folder's password when that folder is encrypted.
     */
    @JvmStatic
    fun showDecryptDocumentDialog(activity: Activity, node: FileNode)
    {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_encryption, null)

        dialogView.findViewById<View>(R.id.checkDecrypt).visibility = View.GONE
        AlertDialogHelper.showCustomAlertDialog(activity, R.string.titleDialog_decryptFile, dialogView,
                R.string.dialog_ok, null, R.string.dialog_cancel, object : AlertDialogHelper.AlertDialogListener() {

            override fun onPositive(dialog: DialogInterface)
            {
                dialog.dismiss()

                // Declared var because it is reused below to hold the parent folder's password.
                var password = dialogView.findViewById<EditText>(R.id.encryptionPassword).text.toString()

                if(password.isNotEmpty())
                {
                    // Kept so that both a wrong password and a failure can put the node back as it
                    // was.
                    var oldPassword = node.getPassword()
                    // The typed password is set on the node first, because confirmPassword is
                    // given only the node to check.
                    node.setPassword(password)

                    val fileManager = FileManager.getInstance()

                    try
                    {
                        // A false result restores the old password and leaves the encrypted flag
                        // untouched.
                        if(!fileManager.confirmPassword(node))
                        {
                            AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_decryptFile,
                                    R.string.messageDialog_decryptFile_wrongpassword, R.string.dialog_ok,
                                    null, null, null)

                            node.setPassword(oldPassword)
                        }
                        else
                        {
                            // The node is marked plain first. The parent check below may mark it
                            // encrypted again.
                            node.setPassword(null)
                            node.setEncrypted(false)

                            // A document inside an encrypted folder takes the folder's password again
                            if(node.getParent().isEncrypted())
                            {
                                // If dao.open() throws, the exception skips the inner try and
                                // close, and goes straight to the outer catch.
                                val dao = WikiMindDao.getInstance()

                                // A failed lookup goes to the failure below, and the database
                                // is closed either way.
                                dao.open()
                                try
                                {
                                    password = dao.getParentPassword(node)
                                }
                                finally
                                {
                                    try
                                    {
                                        dao.close()
                                    }
                                    catch(e: Exception)
                                    {
                                        e.printStackTrace()
                                    }
                                }

                                // The node ends up encrypted with the folder's password, and
                                // parentEncrypted is set, instead of being left plain.
                                node.setPassword(password)
                                node.setEncrypted(true)
                                node.setParentEncrypted(true)
                            }

                            // Runs on both paths, the plain one and the re-encrypted one.
                            FileManager.getInstance().saveFile(node, false)
                        }
                    }
                    catch (e: Exception)
                    {
                        // Any exception from confirmPassword, the DAO or saveFile ends here.
                        e.printStackTrace()

                        AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_decryptFile,
                                R.string.messageDialog_decryptFile_failed, R.string.dialog_ok,
                                null, null, null)

                        // The node gets back the password it had before the dialog and is marked
                        // encrypted again.
                        node.setPassword(oldPassword)
                        node.setEncrypted(true)
                    }
                }
                else
                {
                    // An empty password leaves the node unchanged.
                    AlertDialogHelper.showAlertDialog(activity, R.string.titleDialog_decryptFile,
                            R.string.messageDialog_decryptFile_nopassword, R.string.dialog_ok,
                            null, null, null)
                }
            }
        })
    }


    /**
     * Shows a dialog with a text field and a suggestion list. On submit it inserts the built link
     * into editor at the cursor. Each edit of the field rebuilds the suggestions, and picking a
     * suggestion rewrites the field.
     */
    @JvmStatic
    fun showLinkSelectDialog(activity: Activity, editor: EditText)
    {
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_auto_completion_link, null)

        // Shown with no buttons. The submit button's handler dismisses this returned dialog.
        val dialog = AlertDialogHelper.showCustomAlertDialog(activity, R.string.titleDialog_inputDocumentLink, dialogView)

        dialogView.findViewById<View>(R.id.layoutContactInfo).visibility = View.GONE

        // Holds the document nodes of the folder being browsed. It is refilled by
        // setLinkCandidateList.
        val candidateFiles = ArrayList<FileNode>()
        // Holds the rows shown on screen. The adapter keeps this same list, so it is mutated in
        // place and then notifyDataSetChanged is called.
        val candidates = ArrayList<ImageNode>()

        val linkCompletionList = dialogView.findViewById<RecyclerView>(R.id.searchLinkSuggestion)
        val layoutManager = LinearLayoutManager(activity)

        val adapter = AutoCompleteAdapter(activity, R.layout.view_item_autocomplete, candidates, object : AutoCompleteAdapter.ItemSelectListener
        {
            // Each setText below fires the text watcher, which rebuilds the suggestions for the
            // new text.
            override fun onItemSelect(position: Int, title: String)
            {
                val linkInput =  dialogView.findViewById<EditText>(R.id.searchLinkLinkInput)
                var inputText = linkInput.text.toString()

                if(inputText.startsWith("tel:"))
                {
                    if(inputText.length > 4)
                    {
                        // Typed a number: take the number in brackets, otherwise take the name
                        if(contactNumberPattern.matcher(inputText.substring(4)).matches())
                        {
                            // When the text after "tel:" is all digits, the number between the last
                            // " (" and the closing ")" is taken instead. For "Kim (0101234)" that is
                            // "0101234".
                            linkInput.setText("tel:" + title.substring(title.lastIndexOf(" (") + 2, title.length - 1))
                            return
                        }
                    }

                    // The title has the form "Name (number)" built in updateContactSuggestionList.
                    // The slice stops before the last " (", so "Kim (0101234)" gives "Kim". A bare
                    // "tel:" (length 4) always takes this name branch. The "tel:" row itself has
                    // no " (" and leaves the input as it is.
                    if(title.contains(" ("))
                        linkInput.setText("tel:" + title.substring(0, title.lastIndexOf(" (")))
                }
                else if(inputText.startsWith("content:"))
                {
                    // Picks are joined with a "/". From "content:/sdcard/", picking "Download"
                    // gives "content:/sdcard/Download". Picking "a.txt" next gives
                    // "content:/sdcard/Download/a.txt".
                    if(!inputText.endsWith("/"))
                        inputText += "/"

                    inputText += title

                    linkInput.setText(inputText)
                    linkInput.setSelection(inputText.length)
                }
                else
                {
                    // Replaces whatever follows the last "/" with the pick. "notes/pl" plus
                    // "plan.txt" gives "notes/plan.txt", and "pl" with no slash becomes
                    // "plan.txt".
                    val separatorIndex = inputText.lastIndexOf("/")

                    if(separatorIndex < 0)
                    {
                        inputText = title
                    }
                    else
                    {
                        inputText = inputText.substring(0, separatorIndex + 1) + title
                    }

                    linkInput.setText(inputText)
                    linkInput.setSelection(inputText.length)
                }
            }
        })

        layoutManager.orientation = LinearLayoutManager.VERTICAL

        linkCompletionList.layoutManager = layoutManager
        linkCompletionList.adapter = adapter

        val linkCompletionInput = dialogView.findViewById<EditText>(R.id.searchLinkLinkInput)
        // Cleared before the watcher is attached, so this triggers no suggestion update.
        linkCompletionInput.setText("")
        linkCompletionInput.addTextChangedListener(object: TextWatcher
        {
            // Folder index seen on the previous edit. It starts at -1, meaning none yet.
            var prevFolderIndex = -1

            override fun afterTextChanged(s: Editable)
            {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {

            }

            // Only this callback does work. The other two watcher callbacks are empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {

                if(s != null)
                {
                    // A mutable copy, so that the "content:" expansion below also changes the text
                    // this call goes on to process.
                    val inputKeyword = StringBuilder(s)

                    // A bare "content:" expands to the external storage root
                    if(inputKeyword.indexOf("content:") == 0 && inputKeyword.length == 8)
                    {
                        inputKeyword.append(Environment.getExternalStorageDirectory().absolutePath).append("/")

                        // setText re-enters onTextChanged with the expanded text before this call
                        // goes on. This call then repeats the update on the same expanded text in
                        // inputKeyword.
                        linkCompletionInput.setText(inputKeyword.toString())
                    }

                    // Inputs with a scheme prefix have no folder part. Otherwise the folder part
                    // ends at the last "/", so "notes/sub/pl" gives 9.
                    val folderIndex =
                        if(inputKeyword.indexOf("tel:") == 0
                        || inputKeyword.indexOf("content:") == 0
                        || inputKeyword.indexOf("map:") == 0
                        || inputKeyword.indexOf("http:") == 0)
                            -1
                        else
                            inputKeyword.lastIndexOf("/")

                    // "notes/sub/pl" gives keyword "pl". Scheme inputs keep the whole text, such
                    // as "tel:010".
                    val keyword: String?

                    if(folderIndex < 0)
                    {
                        keyword = inputKeyword.toString()
                    }
                    else
                    {
                        keyword = inputKeyword.substring(folderIndex + 1)
                    }

                    // Reloads the folder's documents when the input ends in "/" or the last slash
                    // moved left. "notes/sub/" loads "notes/sub/". Deleting back to "notes/su"
                    // moves the index from 9 to 5, which loads "notes/".
                    if((inputKeyword.isNotEmpty() && (inputKeyword[inputKeyword.length - 1] == '/')) ||
                            ((prevFolderIndex >= 0) && (folderIndex < prevFolderIndex)))
                    {
                        // A missing folder part reloads from the path "", which FileManager
                        // resolves.
                        setLinkCandidateList(if(folderIndex < 0) "" else  inputKeyword.substring(0, folderIndex + 1), candidateFiles)
                    }

                    updateSuggestionList(activity, candidates, candidateFiles, adapter, keyword, inputKeyword.toString())
                    // Updated after every edit, so the leftward check compares against the
                    // previous edit only.
                    prevFolderIndex = folderIndex
                }
            }
        })

        val linkCompletionSubmit = dialogView.findViewById<Button>(R.id.searchLinkSubmit)
        linkCompletionSubmit.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                // With editor text "ab|cd" at position 2 and path "x/y", the result is "abx/ycd"
                // with the cursor at 5.
                val path = linkCompletionInput.text.toString()
                val position = editor.selectionStart

                editor.text.insert(position, path)

                editor.setSelection(position + path.length)

                dialog.dismiss()
            }
        })

        // First fill uses FileManager's current folder and a null input, so updateSuggestionList
        // also adds all five shortcut rows.
        setLinkCandidateList(null, candidateFiles)
        updateSuggestionList(activity, candidates, candidateFiles, adapter, null, null)

        for(i in linkCompletionProtocol.indices)
        {
            val protocol = linkCompletionProtocol[i]
            val icon = linkCompletionProtocolIcon[i]

            candidates.add(0, ImageNode(icon, protocol))
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Paired by index with linkCompletionProtocolIcon, so both arrays must keep the same length
     * and order.
     */
    var linkCompletionProtocol = arrayOf("tel:", "map:", "http://")

    var linkCompletionProtocolIcon = arrayOf(R.drawable.ic_popup_phone, R.drawable.ic_popup_map, R.drawable.ic_popup_web)

    /**
     * Matches only when the whole text is digits, which includes the empty text. "0101234"
     * matches, while "010-1234" does not and is treated as a name.
     */
    var contactNumberPattern = Pattern.compile("[0-9]*")

    /**
     * Refills candidateFiles with the children of a folder. A null path means FileManager's
     * current folder. An unknown path, or one naming a document, leaves the list empty.
     */
    private fun setLinkCandidateList(path: String?, candidateFiles: ArrayList<FileNode>)
    {
        val currentFolder: FolderNode?

        if(path == null)
        {
            currentFolder = FileManager.getInstance().getCurrentFolder()
        }
        else
        {
            // `as?` yields null for a node that is not a FolderNode, which empties the list below.
            currentFolder = FileManager.getInstance().getNodeByPath(path) as? FolderNode
        }

        if (currentFolder == null)
        {
            candidateFiles.clear()
        }
        else
        {
            candidateFiles.clear()
            candidateFiles.addAll(currentFolder.getChildren())
        }
    }

    /**
     * Rebuilds the visible rows from the input's prefix. "tel:" gives contacts, "content:" gives
     * device files, and anything else gives documents of the loaded folder. Shortcut rows whose
     * text starts with the input are then placed on top.
     */
    private fun updateSuggestionList(context: Context, candidates: ArrayList<ImageNode>, candidateFiles: ArrayList<FileNode>, adapter: AutoCompleteAdapter, keyword: String?, input: String?)
    {
        // A null keyword filters nothing, because every name starts with "".
        val selectedKeyword = keyword ?: ""

        candidates.clear()

        if((input != null) && input.isNotEmpty())
        {
            if(input.startsWith("tel:"))
            {
                updateContactSuggestionList(context, candidates, selectedKeyword)
            }
            else if(input.startsWith("content:"))
            {
                updateExternalFileSuggestionList(candidates, selectedKeyword)
                // Sorting happens before the shortcut rows are inserted, so those rows stay above
                // the sorted entries.
                Collections.sort(candidates, FileSuggestionComparator())
            }
            else
            {
                updateFileSuggestionList(candidates, candidateFiles, selectedKeyword)
                Collections.sort(candidates, FileSuggestionComparator())
            }
        }
        else
        {
            updateFileSuggestionList(candidates, candidateFiles, selectedKeyword)
            Collections.sort(candidates, FileSuggestionComparator())
        }

        // The "/" row appears only while the input is empty.
        if((input == null) || input.isEmpty()) {
            val node = ImageNode()
            node.nodeTitle = "/"
            node.nodeImage = R.drawable.folder

            candidates.add(0, node)
        }

        if((input == null) || input.isEmpty() || "content:".startsWith(input))
        {
            val node = ImageNode()
            node.nodeTitle = "content:"
            node.nodeImage = R.drawable.folder

            candidates.add(0, node)
        }

        if((input == null) || input.isEmpty() || "map:".startsWith(input))
        {
            val node = ImageNode()
            node.nodeTitle = "map:"
            node.nodeImage = R.drawable.ic_popup_map

            candidates.add(0, node)
        }

        if((input == null) || input.isEmpty() || "tel:".startsWith(input))
        {
            val node = ImageNode()
            node.nodeTitle = "tel:"
            node.nodeImage = R.drawable.ic_popup_phone

            candidates.add(0, node)
        }

        if((input == null) || input.isEmpty() || "http://".startsWith(input))
        {
            val node = ImageNode()
            node.nodeTitle = "http://"
            node.nodeImage = R.drawable.ic_popup_web

            candidates.add(0, node)
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * The keyword is the whole input, starting with "tel:". Rows have the form "Name (number)",
     * which onItemSelect later splits.
     */
    private fun updateContactSuggestionList(context: Context, candidates: ArrayList<ImageNode>, keyword: String)
    {
        val contactManager = ContactManager.instance

        // Refreshes ContactManager's lists before reading them, when it reports they are stale.
        if(contactManager.needUpdate())
            contactManager.updateContactList(context)

        // Safe to slice because this is reached only for input starting with "tel:". A bare "tel:"
        // gives "".
        val contactPhoneNumberSelectedKeyword = keyword.substring(4)

        // "tel:01" searches numbers that contain "01". A bare "tel:" fails the length test and
        // lists every name, because every name contains "".
        if((keyword.length > 4) && contactNumberPattern.matcher(contactPhoneNumberSelectedKeyword).matches())
        {
            val contactPhoneNumberList = contactManager.contactNumbers
            // The index into contactNumbers is what is passed to getContact for the name and
            // number.
            contactPhoneNumberList.forEachIndexed { index, contactPhoneNumber ->
                if(contactPhoneNumber.contains(contactPhoneNumberSelectedKeyword))
                {
                    val contactInfo = contactManager.getContact(index)
                    val contactNode = ImageNode(null, contactInfo[0].toString() + " (" + contactInfo[1] + ")")
                    candidates.add(contactNode)
                }
            }

        }
        else
        {
            // A name equal to the one just before it in contactNames is skipped. Equal names that
            // are not adjacent still each get a row.
            var contactNamePast = ""
            val contactNameList = contactManager.contactNames
            contactNameList.forEachIndexed { index, contactName ->
                if (contactName != contactNamePast) {
                    contactNamePast = contactName

                    // The typed text after "tel:" is matched anywhere in the name, with
                    // case-sensitive String.contains.
                    if (contactName.contains(contactPhoneNumberSelectedKeyword)) {
                        val contactInfo = contactManager.getContact(index)

                        val contactNode = ImageNode(null, contactName + " (" + contactInfo[1] + ")")
                        candidates.add(contactNode)
                    }
                }
            }
        }
    }

    /**
     * Lists the entries of the device directory named after the "content:" prefix. Nothing is
     * listed unless the whole remaining text is an existing directory, so a half-typed name shows
     * no rows.
     */
    private fun updateExternalFileSuggestionList(candidates: ArrayList<ImageNode>, keyword: String)
    {
        // Drops the 8 characters of "content:". The caller only passes input with that prefix.
        val folderName = keyword.substring(8)
        val folder = File(folderName)

        if(folder.isDirectory)
        {
            // listFiles can return null, for example when the directory cannot be read. The safe
            // call then adds nothing.
            folder.listFiles()?.forEach {
                if(it.isDirectory)
                {
                    // Device folders get no trailing "/", so FileSuggestionComparator orders them
                    // by name among the files.
                    val node = ImageNode(R.drawable.folder, it.name)
                    candidates.add(node)
                }
                else
                {
                    val node = ImageNode(R.drawable.document, it.name)
                    candidates.add(node)
                }
            }
        }
    }

    /**
     * Turns the loaded folder's documents whose names start with the keyword into rows. The match
     * is case-sensitive, and an empty keyword keeps every document.
     */
    private fun updateFileSuggestionList(candidates: ArrayList<ImageNode>, candidateFiles: ArrayList<FileNode>, keyword: String)
    {
        val suggestionFiles = ArrayList<FileNode>()

        candidateFiles.forEach {
            if (it.getName().startsWith(keyword))
            {
                suggestionFiles.add(it)
            }
        }

        suggestionFiles.forEach {

            if(it is FolderNode)
            {
                // The trailing "/" marks the row as a folder for the comparator. Picking it makes
                // the input end in "/", which loads that folder's documents.
                val node = ImageNode(R.drawable.folder, it.getName() + "/")
                candidates.add(node)
            }
            else
            {
                val node = ImageNode(R.drawable.document, it.getName())
                candidates.add(node)
            }
        }
    }

    // Folders (titles ending in "/") sort after documents
    private class FileSuggestionComparator<T>: Comparator<T>
    {
        /**
         * "b.txt", "a/" and "c.txt" sort to "b.txt", "c.txt", "a/". Within each group,
         * String.compareTo orders by char value, so uppercase comes before lowercase.
         */
        override fun compare(obj1: T, obj2: T): Int
        {
            val str1 = (obj1 as ImageNode).nodeTitle
            val str2 = (obj2 as ImageNode).nodeTitle

            if(str1.endsWith("/") && !str2.endsWith("/"))
            {
                return 1
            }
            else if(str2.endsWith("/") && !str1.endsWith("/"))
            {
                return -1
            }
            else
            {
                return str1.compareTo(str2)
            }
        }
    }
}
