/*
 * Edits the date pattern, the time pattern and five macro patterns stored in WikiMindConfig.
 * initPreferences finds the seven preferences and shows each stored value as its summary. The
 * listeners then send every click to one helper dialog and copy each accepted value into the
 * summary.
 */
package com.galtetor.wikimind.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.util.SettingsDialogHelper;

public class SettingsMacroFragment extends PreferenceFragment
                                   implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private EditTextPreference datePattern;
    private EditTextPreference timePattern;

    /**
     * Slots for the keys macro1 to macro5, where index i holds "macro" + (i+1); they stay null
     * until initPreferences fills them.
     */
    private EditTextPreference[] macroPattern = new EditTextPreference[5];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager m = getPreferenceManager();
        m.setSharedPreferencesName("WikiMindConfig");
        m.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings_macro);

        initPreferences();
        // Must run after initPreferences, because it uses the fields that call fills.
        setOnPreferenceChangeListener();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        if (key.equals("datePattern")) {            // 날짜 포맷을 입력함
            datePattern.setSummary((String) newValue);
        } else if (key.equals("timePattern")) {     // 시간 포맷을 입력함
            timePattern.setSummary((String) newValue);
        } else {
            // For example, key "macro3" matches at i = 2, so macroPattern[2] gets the new summary;
            // a key outside the seven leaves every summary as it is. The change is still accepted
            // below.
            for (int i=0; i<macroPattern.length; i++) {
                if (key.equals("macro" + (i+1))) {
                    macroPattern[i].setSummary((String) newValue);
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // All seven preferences, date and time included, open the same helper dialog.
        SettingsDialogHelper.handleSettingsMacroPattern((EditTextPreference)preference, this.getActivity());

        return true;
    }

    private void setOnPreferenceChangeListener() {
        datePattern.setOnPreferenceChangeListener(this);
        timePattern.setOnPreferenceChangeListener(this);

        datePattern.setOnPreferenceClickListener(this);
        timePattern.setOnPreferenceClickListener(this);

        for (int i=0; i<macroPattern.length; i++) {
            macroPattern[i].setOnPreferenceClickListener(this);
            macroPattern[i].setOnPreferenceChangeListener(this);
        }
    }

    private void initPreferences() {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

        datePattern = (EditTextPreference)findPreference("datePattern");
        timePattern = (EditTextPreference)findPreference("timePattern");

        // An unset key yields null, which leaves the summary empty.
        datePattern.setSummary(preferences.getString("datePattern", null));
        timePattern.setSummary(preferences.getString("timePattern", null));

        for (int i=0; i<macroPattern.length; i++) {
            macroPattern[i] = (EditTextPreference)findPreference("macro" + (i+1));
            macroPattern[i].setSummary(preferences.getString("macro" + (i+1), null));
        }
    }
}
