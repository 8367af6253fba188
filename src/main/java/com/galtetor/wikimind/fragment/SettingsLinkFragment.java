/*
 * Settings screen that inflates the settings_font resource into the WikiMindConfig preferences
 * file and accepts every change and click without acting on it. Its two private helpers follow the
 * general settings screen. One attaches this fragment as change and click listener for the
 * document location, start document and two name pattern keys. The other fills those summaries and
 * four switches from the stored values.
 */
package com.galtetor.wikimind.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.galtetor.wikimind.lib.R;

public class SettingsLinkFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager m = getPreferenceManager();
        // Set before addPreferencesFromResource so that the loaded preferences bind to this file.
        m.setSharedPreferencesName("WikiMindConfig");
        m.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings_font);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.getKey();

        // Returning true accepts every change, so each preference stores its new value as given.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        getPreferenceManager().getSharedPreferences();
        preference.getKey();

        // Returning true marks every click as handled.
        return true;
    }

    /**
     * Looks up each of the four keys with findPreference and attaches this fragment to it for both
     * changes and clicks.
     */
    private void setOnPreferenceChangeListener() {
        findPreference("documentLocation").setOnPreferenceChangeListener(this);
        findPreference("startDocument").setOnPreferenceChangeListener(this);
        findPreference("filenamePattern").setOnPreferenceChangeListener(this);
        findPreference("foldernamePattern").setOnPreferenceChangeListener(this);

        findPreference("documentLocation").setOnPreferenceClickListener(this);
        findPreference("startDocument").setOnPreferenceClickListener(this);
        findPreference("filenamePattern").setOnPreferenceClickListener(this);
        findPreference("foldernamePattern").setOnPreferenceClickListener(this);
    }

    private void initPreferences() {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

        String pref_startDocument_value = preferences.getString("startDocument", "");
        String pref_filenamePattern_value = preferences.getString("filenamePattern", "");
        String pref_foldernamePattern_value = preferences.getString("foldernamePattern", "");

        // The document location shows its stored text as it is, while an empty start document or
        // pattern shows the not-used label. When unset, the switches default to false for
        // alwaysOpenInEditor, true for saveWhenPreview2, false for closeBackButton and true for
        // dontPowerOff.
        findPreference("documentLocation").setSummary(preferences.getString("documentLocation", ""));

        findPreference("startDocument").setSummary(pref_startDocument_value != null && pref_startDocument_value.length() > 0 ? pref_startDocument_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));
        findPreference("filenamePattern").setSummary(pref_filenamePattern_value != null && pref_filenamePattern_value.length() > 0 ? pref_filenamePattern_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));
        findPreference("foldernamePattern").setSummary(pref_foldernamePattern_value != null && pref_foldernamePattern_value.length() > 0 ? pref_foldernamePattern_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));

        ((SwitchPreference)findPreference("alwaysOpenInEditor")).setChecked(preferences.getBoolean("alwaysOpenInEditor", false));
        ((SwitchPreference)findPreference("saveWhenPreview2")).setChecked(preferences.getBoolean("saveWhenPreview2", true));
        ((SwitchPreference)findPreference("closeBackButton")).setChecked(preferences.getBoolean("closeBackButton", false));
        ((SwitchPreference)findPreference("dontPowerOff")).setChecked(preferences.getBoolean("dontPowerOff", true));
    }
}
