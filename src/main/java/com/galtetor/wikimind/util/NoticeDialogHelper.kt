/*
 * Builds and immediately shows Android notice dialogs in four forms: plain text, an image, an HTML
 * string, and a web page loaded from a URL. The Notification entry point picks the form from the
 * notice type and always passes a single close button. The other public overloads let callers
 * choose the title, up to three buttons and a listener. Plain text dialogs are built here with
 * AlertDialog.Builder, while image and web dialogs inflate a layout and hand it to
 * AlertDialogHelper.showCustomAlertDialog. Every method shows the dialog before returning it, so
 * callers get an already visible Dialog.
 */
package com.galtetor.wikimind.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import com.galtetor.wikimind.lib.R
import com.galtetor.wikimind.model.Notification

object NoticeDialogHelper {
    /**
     * One shared instance serves every text dialog whose caller passes no listener; it only
     * dismisses, so it keeps no per-dialog state.
     */
    private val defaultCloseListener = DefaultCloseListener()

    /**
     * Only text and HTML notices show a dialog; any other type returns without showing anything.
     * For HTML a non-null url wins over content. HTML needs an Activity context, because the HTML
     * variants cast it.
     */
    @JvmStatic
    fun showNoticeDialog(context: Context, notification: Notification) {
        if (notification.notificationType == Notification.NOTIFICATION_TYPE_TEXT) {
            showNoticeDialog(
                context,
                notification.title,
                notification.content,
                R.string.dialog_close,
                null,
                null,
                null
            )
        } else if (notification.notificationType == Notification.NOTIFICATION_TYPE_HTML) {
            if (notification.url != null) {
                showNoticeDialogHtmlUrl(
                    context,
                    notification.title,
                    notification.url,
                    R.string.dialog_close,
                    null,
                    null,
                    null
                )
            } else {
                showNoticeDialogHtml(
                    context,
                    notification.title,
                    notification.content,
                    R.string.dialog_close,
                    null,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Text dialog with a literal title. A null title leaves the dialog untitled, and each null
     * button id leaves that button out, so passing three nulls gives a dialog with no buttons. The
     * caller's listener, or the shared close listener when it is null, handles every button that
     * is added.
     */
    @JvmStatic
    fun showNoticeDialog(
        context: Context,
        title: String?,
        message: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val builder = AlertDialog.Builder(context)
        title?.let { builder.setTitle(it) }
        builder.setMessage(message)
        positiveId?.let { builder.setPositiveButton(it, listener ?: defaultCloseListener) }
        neutralId?.let { builder.setNeutralButton(it, listener ?: defaultCloseListener) }
        negativeId?.let { builder.setNegativeButton(it, listener ?: defaultCloseListener) }
        return builder.show()
    }

    /**
     * Same as the string-title version, but the title is a string resource id that the builder
     * resolves itself.
     */
    @JvmStatic
    fun showNoticeDialog(
        context: Context,
        titleId: Int?,
        message: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val builder = AlertDialog.Builder(context)
        titleId?.let { builder.setTitle(it) }
        builder.setMessage(message)
        positiveId?.let { builder.setPositiveButton(it, listener ?: defaultCloseListener) }
        neutralId?.let { builder.setNeutralButton(it, listener ?: defaultCloseListener) }
        negativeId?.let { builder.setNegativeButton(it, listener ?: defaultCloseListener) }
        return builder.show()
    }

    @JvmStatic
    fun showNoticeDialogImage(
        context: Context,
        titleId: Int?,
        bitmap: Bitmap?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        // The context must be an Activity because its layout inflater is used; any other Context
        // fails at this cast, and the same holds for every web variant below.
        val dialogView =
            (context as Activity).layoutInflater.inflate(R.layout.dialog_notice_image, null)
        // The dialog is shown before the bitmap is set; this works because dialogView is already
        // inflated and the image view is looked up inside it.
        val dialog = AlertDialogHelper.showCustomAlertDialog(
            context,
            titleId,
            dialogView,
            positiveId,
            neutralId,
            negativeId,
            listener
        )
        val imageView = dialogView.findViewById<ImageView>(R.id.imageview_notice)
        imageView.setImageBitmap(bitmap)
        // Tapping the picture closes the dialog, in addition to any buttons.
        imageView.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    @JvmStatic
    fun showNoticeDialogHtml(
        context: Context,
        titleId: Int?,
        htmlDoc: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val dialogView =
            (context as Activity).layoutInflater.inflate(R.layout.dialog_notice_web, null)
        // The web layout must hold a WebView with this id; the same layout serves all four web
        // variants.
        val webView = dialogView.findViewById<WebView>(R.id.webview_notice)
        webView.loadData(htmlDoc, "text/html", "utf-8")
        // JavaScript is turned on for the notice page, so scripts inside htmlDoc run.
        webView.settings.javaScriptEnabled = true
        return AlertDialogHelper.showCustomAlertDialog(
            context,
            titleId,
            dialogView,
            positiveId,
            neutralId,
            negativeId,
            listener
        )
    }

    /**
     * Variant with a literal title. The button labels are resolved to strings here because the
     * string-title overload of showCustomAlertDialog takes labels rather than ids.
     */
    @JvmStatic
    fun showNoticeDialogHtml(
        context: Context,
        title: String?,
        htmlDoc: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val dialogView =
            (context as Activity).layoutInflater.inflate(R.layout.dialog_notice_web, null)
        val webView = dialogView.findViewById<WebView>(R.id.webview_notice)
        webView.loadData(htmlDoc, "text/html", "utf-8")
        webView.settings.javaScriptEnabled = true
        var positiveString: String? = null
        var neutralString: String? = null
        var negativeString: String? = null
        // Example: a positiveId of R.string.dialog_close becomes that resource's text, while a
        // null id stays null and null is passed for that button.
        if (positiveId != null) {
            positiveString = context.resources.getString(positiveId)
        }
        if (neutralId != null) {
            neutralString = context.resources.getString(neutralId)
        }
        if (negativeId != null) {
            negativeString = context.resources.getString(negativeId)
        }
        return AlertDialogHelper.showCustomAlertDialog(
            context,
            title,
            dialogView,
            positiveString,
            neutralString,
            negativeString,
            listener
        )
    }

    @JvmStatic
    fun showNoticeDialogHtmlUrl(
        context: Context,
        titleId: Int?,
        url: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val dialogView =
            (context as Activity).layoutInflater.inflate(R.layout.dialog_notice_web, null)
        val webView = dialogView.findViewById<WebView>(R.id.webview_notice)
        // The content is fetched from url instead of an inline document, and the dialog is shown
        // without waiting for the page to finish loading.
        webView.loadUrl(url)
        webView.settings.javaScriptEnabled = true
        return AlertDialogHelper.showCustomAlertDialog(
            context,
            titleId,
            dialogView,
            positiveId,
            neutralId,
            negativeId,
            listener
        )
    }

    /**
     * Literal-title counterpart of the URL variant; it converts button ids to labels the same way
     * as the string-title HTML variant.
     */
    @JvmStatic
    fun showNoticeDialogHtmlUrl(
        context: Context,
        title: String?,
        url: String?,
        positiveId: Int?,
        neutralId: Int?,
        negativeId: Int?,
        listener: AlertDialogHelper.AlertDialogListener?
    ): Dialog {
        val dialogView =
            (context as Activity).layoutInflater.inflate(R.layout.dialog_notice_web, null)
        val webView = dialogView.findViewById<WebView>(R.id.webview_notice)
        webView.loadUrl(url)
        webView.settings.javaScriptEnabled = true
        var positiveString: String? = null
        var neutralString: String? = null
        var negativeString: String? = null
        if (positiveId != null) {
            positiveString = context.resources.getString(positiveId)
        }
        if (neutralId != null) {
            neutralString = context.resources.getString(neutralId)
        }
        if (negativeId != null) {
            negativeString = context.resources.getString(negativeId)
        }
        return AlertDialogHelper.showCustomAlertDialog(
            context,
            title,
            dialogView,
            positiveString,
            neutralString,
            negativeString,
            listener
        )
    }

    /**
     * Ignores which button was pressed and simply dismisses the dialog, so any button given no
     * listener acts as a close button.
     */
    class DefaultCloseListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

    }
}
