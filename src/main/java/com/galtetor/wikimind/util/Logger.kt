/*
 * Routes debug logging, toasts and snackbars through one private switch so all of this output can
 * be muted together. Overloads taking an Int pass it straight to Toast or Snackbar as a string
 * resource ID, and those without a length use the short duration.
 */
package com.galtetor.wikimind.util

import android.app.Activity
import android.content.Context
import android.support.design.widget.Snackbar
import android.util.Log
import android.widget.Toast

object Logger {

    private var TAG_DEFAULT = "wikimind"

    /**
     * When false, d returns 0 without logging and every toast and snackbar call shows nothing.
     */
    private var USE_LOGGER = true

    @JvmStatic
    fun d(log: String): Int {
        return d(TAG_DEFAULT, log)
    }

    @JvmStatic
    fun d(tag: String, log: String): Int {
        // Passes back the value returned by Log.d, so callers get 0 whenever output is muted.
        return if (USE_LOGGER) Log.d(tag, log) else 0
    }

    @JvmStatic
    fun toast(context: Context, message: String, length: Int) {
        if (USE_LOGGER) {
            Toast.makeText(context, message, length).show()
        }
    }

    @JvmStatic
    fun toast(context: Context, message: Int, length: Int) {
        if (USE_LOGGER) {
            Toast.makeText(context, message, length).show()
        }
    }

    @JvmStatic
    fun toast(context: Context, message: String) {
        if (USE_LOGGER) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun toast(context: Context, message: Int) {
        if (USE_LOGGER) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun snackbar(activity: Activity, message: String, length: Int) {
        if (USE_LOGGER) {
            // Anchoring to the window's decor root means the caller needs no particular view
            // inside its own layout.
            val rootView = activity.window.decorView.rootView
            Snackbar.make(rootView, message, length).show()
        }
    }

    @JvmStatic
    fun snackbar(activity: Activity, message: Int, length: Int) {
        if (USE_LOGGER) {
            val rootView = activity.window.decorView.rootView
            Snackbar.make(rootView, message, length).show()
        }
    }

    @JvmStatic
    fun snackbar(activity: Activity, message: String) {
        if (USE_LOGGER) {
            val rootView = activity.window.decorView.rootView
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    @JvmStatic
    fun snackbar(activity: Activity, message: Int) {
        if (USE_LOGGER) {
            val rootView = activity.window.decorView.rootView
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show()
        }
    }

}
