package com.github.danielnilsson9.colorpickerview.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Small working stand-in for the colour preference of the colorpickerview library
 * (com.github.danielnilsson9.colorpickerview.preference.ColorPreference), which no registry here
 * serves. Written from its callers in SettingsFontFragment: a preference that stores one ARGB
 * colour under its key and, when clicked, asks its OnShowDialogListener to show a picker.
 */
public class ColorPreference extends Preference {

    /**
     * Shows the colour picker when the preference is clicked.
     */
    public interface OnShowDialogListener {

        void onShowColorPickerDialog(String dialogTitle, int currentColor);
    }

    private OnShowDialogListener listener;

    private int value = 0xFF000000;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShowDialogListener(OnShowDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the colour under the preference's key.
     */
    public void saveValue(int color) {
        value = color;
        persistInt(color);
    }

    @Override
    protected void onClick() {
        listener.onShowColorPickerDialog(String.valueOf(getTitle()), value);
    }
}
