/*
 * Edits the look of one font type at a time and writes it into the WikiMindConfig instance. The
 * selected type is kept in fontType. onSelectFont copies that type's bold, italic, colors and size
 * from the config into the widgets. The change listener and the color picker callback write edits
 * back at the same index and then call savePreferences. Types without a size of their own show and
 * edit the Normal size, and their size field is disabled. The config keeps colors as plain RGB,
 * while the color preferences are given opaque ARGB.
 */
package com.galtetor.wikimind.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.github.danielnilsson9.colorpickerview.preference.ColorPreference;
import com.galtetor.wikimind.activity.SettingsActivity;
import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.model.Const;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.util.SettingsDialogHelper;

public class SettingsFontFragment extends PreferenceFragment
                                  implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ColorPickerDialogFragment.ColorPickerDialogListener {

    /**
     * Dialog ids passed to the color picker. They come back in onColorSelected and tell the
     * background dialog apart from the foreground one.
     */
    private static final int PREFERENCE_DIALOG_BGCOLOR = 0;
    private static final int PREFERENCE_DIALOG_FGCOLOR = 1;

    private SharedPreferences preferences;

    private EditTextPreference fontSelect;
    private EditTextPreference fontSize;
    private CheckBoxPreference fontBold;
    private CheckBoxPreference fontItalic;
    private ColorPreference fontBgColor;
    private ColorPreference fontFgColor;

    /**
     * Display names of the font types, read from R.array.fontType. Its order must match
     * fonttypeSizeIndex, because fontType indexes both arrays.
     */
    private String[] fontTypeList;
    /**
     * Index of the font type being edited, 0 at start; every config read and write in this
     * fragment uses it.
     */
    private int fontType;
    private String fontTypeName;
    /**
     * Size shown for the current type, which the size dialog gets as its starting value; for types
     * without their own size it holds the Normal size.
     */
    private int curFontSize;

    private WikiMindConfig config;

    // 마크업언어별 폰트 종류를 정의.
    // fonttypeSizeIndex[] : 폰트 크기가 따로 지정되는 폰트는 그 인덱스를 저장하고, 아닌 경우는 -1 이다.
    private static String[] fonttypeTail  = new String[] {"H1", "H2", "H3", "H4", "H5", "Normal", "Editor",
            "Bold", "Italic", "Underline", "Strike"};
    /**
     * For example, fontType 8 (Italic) maps to -1, so its size is read and written at
     * Const.FONTINDEX_NORMAL, while fontType 2 (H3) maps to 2 and keeps its own size.
     */
    private static int[] fonttypeSizeIndex = new int[] {0, 1, 2, 3, 4, 5, 6, -1, -1, -1, -1};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager m = getPreferenceManager();
        m.setSharedPreferencesName("WikiMindConfig");
        m.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.settings_font);

        // initPreferences fills the widget fields and calls onSelectFont(0) before
        // setOnPreferenceListener attaches listeners to those same fields; in the reverse order
        // the listener calls would reach unset fields.
        initPreferences();
        setOnPreferenceListener();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        boolean ret = true;

        // The size arrives from the edit text as a String and is parsed to int. In the -1 branch
        // it is written to the Normal slot, so editing the size while Bold is selected changes
        // Normal text as well. Both branches then refresh the summary, default value and
        // curFontSize from the config.
        if (key.equals("fontSize")) {
            if (fonttypeSizeIndex[fontType] == -1) {            // 크기가 따로 지정되지 않는 폰트는 Normal 폰트의 크기를 사용한다.
                config.setFontSize(Const.FONTINDEX_NORMAL, Integer.parseInt((String) newValue));
                fontSize.setSummary((String) newValue);
                fontSize.setDefaultValue(config.getFontSize(Const.FONTINDEX_NORMAL));
                fontSize.setEnabled(false);
                curFontSize = config.getFontSize(Const.FONTINDEX_NORMAL);
            } else {
                config.setFontSize(fontType, Integer.parseInt((String) newValue));
                fontSize.setSummary((String) newValue);
                fontSize.setDefaultValue(config.getFontSize(fontType));
                fontSize.setEnabled(true);
                curFontSize = config.getFontSize(fontType);
            }
        } else if (key.equals("fontBold")) {
            // Bold and italic are stored for each type directly, with no fallback to Normal.
            config.setFontBold(fontType, (Boolean) newValue);
        } else if (key.equals("fontItalic")) {
            config.setFontItalic(fontType, (Boolean) newValue);
        }
        // Saving runs for every key, including keys not handled above.
        config.savePreferences();

        // Returning true also lets the preference keep the new value under its own key.
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key.equals("fontSelect")) {
            // Both clicks open helper dialogs that get this fragment; the size dialog also gets
            // curFontSize as its starting value.
            SettingsDialogHelper.handleSettingsFontSelectDialog((EditTextPreference)preference, this.getActivity(), this);
        } else if (key.equals("fontSize")) {
            SettingsDialogHelper.handleSettingsFontSizeDialog((EditTextPreference)preference, this.getActivity(), this, curFontSize);
        }

        return true;
    }

    /**
     * Switches the edited type and refreshes every widget from the config; fontIndex must be a
     * valid index into both fontTypeList and fonttypeSizeIndex.
     */
    public void onSelectFont(int fontIndex) {
        fontType = fontIndex;
        fontTypeName = fontTypeList[fontType];

        fontSelect.setTitle(getResources().getString(R.string.configLabel_FontTypePrompt) + " : " + fontTypeName);

        fontBold.setChecked(config.getFontBold(fontType));
        fontItalic.setChecked(config.getFontItalic(fontType));
        // The config holds RGB without alpha. Adding 0xFF000000 turns it into opaque ARGB for the
        // color preference, so 0x336699 becomes 0xFF336699, while the summary shows only the six
        // RGB digits, "0x336699".
        fontBgColor.setSummary(String.format("0x%06X", config.getFontBgColor(fontType)));
        fontBgColor.saveValue(config.getFontBgColor(fontType) + 0xFF000000);
        fontFgColor.setSummary(String.format("0x%06X", config.getFontColor(fontType)));
        fontFgColor.saveValue(config.getFontColor(fontType) + 0xFF000000);

        if (fonttypeSizeIndex[fontType] == -1) {    // 크기가 지정되는 폰트가 아니므로 비활성화한다.
            fontSize.setSummary(Integer.toString(config.getFontSize(Const.FONTINDEX_NORMAL)));
            fontSize.setDefaultValue(config.getFontSize(Const.FONTINDEX_NORMAL));
            fontSize.setEnabled(false);
            curFontSize = config.getFontSize(Const.FONTINDEX_NORMAL);
        } else {
            fontSize.setSummary(Integer.toString(config.getFontSize(fontType)));
            fontSize.setDefaultValue(config.getFontSize(fontType));
            fontSize.setEnabled(true);
            curFontSize = config.getFontSize(fontType);
        }
    }

    private void setOnPreferenceListener() {
        // Only the two edit-text fields get click listeners; the color preferences open their
        // dialogs through the show-dialog listeners below.
        fontSelect.setOnPreferenceClickListener(this);
        fontSize.setOnPreferenceClickListener(this);

        // 커스텀 프리퍼런스가 클릭되면 색상 선택 다이얼로그를 띄우도록 하는 부분
        fontBgColor.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
            @Override
            public void onShowColorPickerDialog(String dialogTitle, int currentColor) {
                ((SettingsActivity)getActivity()).setColorPickerDialogListener(SettingsFontFragment.this);

                ColorPickerDialogFragment newFragment = ColorPickerDialogFragment.newInstance(PREFERENCE_DIALOG_BGCOLOR, getString(R.string.configLabel_FontBgColor), null, config.getFontBgColor(fontType) + 0xFF000000, false);

                newFragment.show(getFragmentManager(), "pre_dialog");
            }
        });
        fontFgColor.setOnShowDialogListener(new ColorPreference.OnShowDialogListener() {
            @Override
            public void onShowColorPickerDialog(String dialogTitle, int currentColor) {
                ((SettingsActivity)getActivity()).setColorPickerDialogListener(SettingsFontFragment.this);
                // Works like the background case, using the foreground id and the stored
                // foreground color.
                ColorPickerDialogFragment newFragment = ColorPickerDialogFragment.newInstance(PREFERENCE_DIALOG_FGCOLOR, getString(R.string.configLabel_FontFgColor), null, config.getFontColor(fontType) + 0xFF000000, false);
                newFragment.show(getFragmentManager(), "pre_dialog");
            }
        });

        fontSize.setOnPreferenceChangeListener(this);
        fontBold.setOnPreferenceChangeListener(this);
        fontItalic.setOnPreferenceChangeListener(this);
    }

    private void initPreferences() {
        // Load the array of font types, and initialize fontType variable.
        fontTypeList = getResources().getStringArray(R.array.fontType);
        preferences = getPreferenceManager().getSharedPreferences();
        // Every config read and write in this fragment goes through this
        // WikiMindConfig.getInstance() result.
        config = WikiMindConfig.getInstance();

        fontSelect = (EditTextPreference) findPreference("fontSelect");

        fontSize = (EditTextPreference) findPreference("fontSize");
        fontBold = (CheckBoxPreference) findPreference("fontBold");
        fontItalic = (CheckBoxPreference) findPreference("fontItalic");
        fontBgColor = (ColorPreference) findPreference("fontBgColor");
        fontFgColor = (ColorPreference) findPreference("fontFgColor");

        // Starts on the first font type, so every widget shows stored values before any listener
        // is attached.
        onSelectFont(0);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        switch (dialogId) {
            case PREFERENCE_DIALOG_BGCOLOR:
                // Reverses the +0xFF000000 done in onSelectFont. The picker's ARGB is saved to the
                // widget unchanged, and subtracting 0xFF000000 stores RGB in the config, so
                // 0xFF336699 becomes 0x336699; this gives plain RGB only when alpha is 0xFF.
                fontBgColor.saveValue(color);
                fontBgColor.setSummary( String.format("0x%06X", color - 0xFF000000));
                config.setFontBgColor(fontType, color - 0xFF000000);
                break;

            case PREFERENCE_DIALOG_FGCOLOR:
                fontFgColor.saveValue(color);
                fontFgColor.setSummary( String.format("0x%06X", color - 0xFF000000));
                config.setFontColor(fontType, color - 0xFF000000);
                break;
        }
        // Runs after either case; an unknown dialog id saves without changing anything.
        config.savePreferences();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // nothing to do
    }
}
