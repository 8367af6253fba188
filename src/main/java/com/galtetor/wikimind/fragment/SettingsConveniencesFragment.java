/*
 * Shows the convenience switches from the settings_conveniences screen and keeps them in the
 * private WikiMindConfig preferences file; the switches store their own values, so no listeners
 * are attached.
 */
package com.galtetor.wikimind.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.galtetor.wikimind.lib.R;

public class SettingsConveniencesFragment extends PreferenceFragment {

    private SwitchPreference autoListTag;
    private SwitchPreference autoCloseFontTag;
    private SwitchPreference useEditToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager m = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource, so that the
        // inflated switches read and write WikiMindConfig instead of the default preferences file.
        m.setSharedPreferencesName("WikiMindConfig");
        m.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings_conveniences);

        initPreferences();
    }

    private void initPreferences() {
        autoListTag = (SwitchPreference) findPreference("autoListTag");
        autoCloseFontTag = (SwitchPreference) findPreference("autoCloseFontTag");
        useEditToolbar = (SwitchPreference) findPreference("useEditToolbar");
    }
}
