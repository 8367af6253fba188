package com.galtetor.wikimind.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.galtetor.wikimind.R;
import com.galtetor.wikimind.fragment.SettingsConveniencesFragment;
import com.galtetor.wikimind.fragment.SettingsFontFragment;
import com.galtetor.wikimind.fragment.SettingsGeneralFragment;
import com.galtetor.wikimind.fragment.SettingsMacroFragment;
import com.galtetor.wikimind.model.WikiMindConfig;

/**
 * Settings screen: a row of buttons switches between the General, Font, Conveniences and Macro
 * pages, which all work on the "WikiMindConfig" preferences. It receives the colour picker's
 * results and hands them on to the listener set last.
 */
public class SettingsActivity extends Activity
        implements ColorPickerDialogFragment.ColorPickerDialogListener, View.OnClickListener {

    private ColorPickerDialogFragment.ColorPickerDialogListener colorPickerDialogListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.button_settings_general).setOnClickListener(this);
        findViewById(R.id.button_settings_font).setOnClickListener(this);
        findViewById(R.id.button_settings_conveniences).setOnClickListener(this);
        findViewById(R.id.button_settings_macro).setOnClickListener(this);

        if (savedInstanceState == null) {
            showPage(new SettingsGeneralFragment());
        }
    }

    /**
     * Shows the page of the tapped button
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_settings_general:
                showPage(new SettingsGeneralFragment());
                break;
            case R.id.button_settings_font:
                showPage(new SettingsFontFragment());
                break;
            case R.id.button_settings_conveniences:
                showPage(new SettingsConveniencesFragment());
                break;
            case R.id.button_settings_macro:
                showPage(new SettingsMacroFragment());
                break;
        }
    }

    /**
     * The pages other than Font store their values only in the preferences, so the config reads
     * them back on leaving; the app then uses them at once.
     */
    @Override
    protected void onPause() {
        super.onPause();

        readPreferences();
    }

    /**
     * Shows one settings page. The config reads the preferences first, so that the Font page,
     * which saves the whole config, keeps what the other pages stored.
     *
     * @param page the page to show
     */
    private void showPage(Fragment page) {
        readPreferences();

        getFragmentManager().beginTransaction()
                .replace(R.id.layout_settings_page, page)
                .commit();
    }

    /**
     * Reads the stored settings into the config, with the paid functions as stored
     */
    private void readPreferences() {
        WikiMindConfig config = WikiMindConfig.getInstance();
        config.readPreferences(getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE));
        config.activatePaidFunction(config.isPaid());
    }

    /**
     * Sets the listener that receives the next colour picker result
     *
     * @param listener the page that opened the colour picker
     */
    public void setColorPickerDialogListener(ColorPickerDialogFragment.ColorPickerDialogListener listener) {
        colorPickerDialogListener = listener;
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        colorPickerDialogListener.onColorSelected(dialogId, color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        colorPickerDialogListener.onDialogDismissed(dialogId);
    }
}
