/*
 * Keeps the stock EditTextPreference saving while a custom dialog layout shows the value. The
 * framework still writes the hidden edit text's contents to the preference when OK is pressed.
 */
package com.galtetor.wikimind.view;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Text preference of the settings pages whose dialog is its own android:dialogLayout. The
 * preference's edit text, which holds the value stored on OK, is added to that layout hidden: the
 * layout shows the value its own way, and the framework needs the edit text in the dialog to
 * show it.
 */
public class SettingsEditTextPreference extends EditTextPreference {

    public SettingsEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // GONE rather than INVISIBLE, so the edit text takes no space. It is appended as the last
        // child of the layout's root view, which must be a ViewGroup or the cast throws.
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }
}
