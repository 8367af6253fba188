/*
 * Shows the general settings on a custom layout that also holds a progress overlay. Text settings
 * pass through onPreferenceChange, which rejects empty values except for the start document, and
 * which checks the document folder and the start document before accepting them. Changing the
 * document folder copies the whole document tree on a background thread while the overlay covers
 * the screen, then points the config and FileManager at the new folder. initPreferences fills
 * summaries from the WikiMindConfig file and locks the folder setting for one package id.
 */
package com.galtetor.wikimind.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.util.AlertDialogHelper;
import com.galtetor.wikimind.util.SettingsDialogHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class SettingsGeneralFragment extends PreferenceFragment
                                     implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Keys treated as free text in onPreferenceChange; any other key, such as the switches, is
     * accepted without checks.
     */
    private static String[] textPreferences = new String[] {"documentLocation", "startDocument", "filenamePattern", "foldernamePattern"};

    /**
     * Root of the inflated layout, set in onCreateView; showProgress and hideProgress look up the
     * overlay in it, so they need the view to exist.
     */
    private View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager m = getPreferenceManager();
        m.setSharedPreferencesName("WikiMindConfig");
        m.setSharedPreferencesMode(Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // A custom layout replaces the default one so it can carry the progress overlay; its list
        // must still have the id PreferenceFragment looks for.
        view = inflater.inflate(R.layout.fragment_settings_general, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences are added here, after the custom view exists, instead of in onCreate.
        // Listeners are attached before summaries are filled.
        addPreferencesFromResource(R.xml.settings_general);

        setOnPreferenceChangeListener();
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String key = preference.getKey();
        for (String textPreference : textPreferences) {
            if (textPreference.equals(key)) {
                String value = (String) newValue;
                // Empty input is stored only for the start document, where it turns the start page
                // off; the summary shows the not-used label.
                if (value == null || value.length() == 0) {
                    preference.setSummary(R.string.configLabel_GeneralNotUseStartPage);
                    return key.equals("startDocument");
                }

                boolean result = true;

                // Only the two paths are validated. The name patterns keep result true, so their
                // changes are stored as they are.
                switch (key) {
                    case "documentLocation":
                        result = changeDocumentLocation(value);
                        break;

                    case "startDocument":
                        result = changeStartDocument(value);
                        break;
                }


                // For example, documentLocation set to an existing folder other than the current
                // root returns true, and the path becomes the summary. Set to the current root
                // path, it returns false and the summary stays as it was.
                if (result) {
                    preference.setSummary((String) newValue);
                }
                return result;
            }
        }

        return true;
    }

    private boolean changeDocumentLocation(String documentLocationPath) {

        FileManager fileManager = FileManager.getInstance();

        // Choosing the current root is refused with false, so nothing is copied and the summary
        // keeps its old text.
        if (fileManager.getRootNode().getAbsolutePath().equals(documentLocationPath)) {
            return false;
        } else {

            // A path that does not exist or that names a plain file gets an alert and is refused.
            File rootFolderPath = new File(documentLocationPath);
            if (!rootFolderPath.isDirectory()) {
                AlertDialogHelper.showAlertDialog(this.getActivity(),
                        R.string.titleDialog_selectStorageFolder,
                        R.string.warning_storageFolderSelectFolder,
                        R.string.dialog_ok, null, null, null);

                return false;
            }

            // The overlay is shown before the background work starts and is hidden in the
            // subscriber on the main thread, because views may only be touched there.
            showProgress();

            // 문서를 백그라운드에서 새 위치로 옮기고, 끝나면 메인 스레드에서 진행 표시를 숨긴다.
            Observable
                    .just(documentLocationPath)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .doOnNext(s -> {
                        // The old location must be read before moveAll replaces it in the config;
                        // read afterwards, it would already be the new path.
                        String oldDocumentLocationPath = WikiMindConfig.getInstance().getDocumentLocation();
                        moveAll(oldDocumentLocationPath, s);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        hideProgress();
                    });


            // Returns at once, so the preference stores the new path while the copy is still
            // running.
            return true;
        }
    }

    private void showProgress() {
        view.findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        // Setting even a null click listener makes the overlay clickable, so it takes the touches
        // meant for the preferences underneath while the move runs.
        view.findViewById(R.id.layout_progress).setOnClickListener(null);
    }
    private void hideProgress() {
        view.findViewById(R.id.layout_progress).setVisibility(View.GONE);
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * Copies the tree, then updates the config, then re-initializes FileManager, so the config
     * names the new folder only after the copy returns. Any exception is printed and swallowed, so
     * the stream still emits and hideProgress runs; if the copy throws, the config keeps the old
     * folder.
     */
    private void moveAll(String oldDocumentLocationPath, String newDocumentLocationPath) {
        try {
            FileManager fileManager = FileManager.getInstance();
            fileManager.copyRootPath(oldDocumentLocationPath, newDocumentLocationPath, null);
            WikiMindConfig.getInstance().setDocumentLocation(newDocumentLocationPath);
            fileManager.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean changeStartDocument(String startDocument) {
        // The path is resolved in FileManager's current tree, and only a node that exists and is
        // not a FolderNode is accepted; a folder path shows the folder warning and returns false.
        FileNode endNode = FileManager.getInstance().getNodeByPath(startDocument);

        if (endNode == null) {
            AlertDialogHelper.showAlertDialog(this.getActivity(),
                    R.string.titleDialog_selectStartDocument,
                    R.string.warning_startDocumentSettingNotFound,
                    R.string.dialog_ok, null, null, null);
            return false;
        } else if (endNode instanceof FolderNode) {
            AlertDialogHelper.showAlertDialog(this.getActivity(),
                    R.string.titleDialog_selectStartDocument,
                    R.string.warning_startDocumentSettingFolderNode,
                    R.string.dialog_ok, null, null, null);
            return false;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // The file name and folder name patterns share one dialog handler; the location and start
        // document handlers do not get the activity.
        if (key.equals("documentLocation")) {
            SettingsDialogHelper.handleSettingsGeneralLocationDialog((EditTextPreference)preference);
        } else if (key.equals("startDocument")) {
            SettingsDialogHelper.handleSettingsGeneralStartDocument((EditTextPreference)preference);
        } else if (key.equals("filenamePattern")) {
            SettingsDialogHelper.handleSettingsGeneralFilenamePattern((EditTextPreference)preference, this.getActivity());
        } else if (key.equals("foldernamePattern")) {
            SettingsDialogHelper.handleSettingsGeneralFilenamePattern((EditTextPreference)preference, this.getActivity());
        }

        return true;
    }

    private void setOnPreferenceChangeListener() {
        // Change and click listeners are attached for the same four keys that textPreferences
        // lists.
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

        // documentLocation shows its stored value as it is, even when empty; the other three fall
        // back to the not-used label when empty.
        findPreference("documentLocation").setSummary(preferences.getString("documentLocation", ""));

        findPreference("startDocument").setSummary(pref_startDocument_value != null && pref_startDocument_value.length() > 0 ? pref_startDocument_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));
        findPreference("filenamePattern").setSummary(pref_filenamePattern_value != null && pref_filenamePattern_value.length() > 0 ? pref_filenamePattern_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));
        findPreference("foldernamePattern").setSummary(pref_foldernamePattern_value != null && pref_foldernamePattern_value.length() > 0 ? pref_foldernamePattern_value : getResources().getString(R.string.configLabel_GeneralNotUseStartPage));

        ((SwitchPreference)findPreference("alwaysOpenInEditor")).setChecked(preferences.getBoolean("alwaysOpenInEditor", false));
        ((SwitchPreference)findPreference("saveWhenPreview2")).setChecked(preferences.getBoolean("saveWhenPreview2", true));
        ((SwitchPreference)findPreference("closeBackButton")).setChecked(preferences.getBoolean("closeBackButton", false));
        ((SwitchPreference)findPreference("dontPowerOff")).setChecked(preferences.getBoolean("dontPowerOff", true));

        // When the running package id equals this one, the document folder cannot be changed; any
        // other package id leaves it editable.
        if (getActivity().getApplicationContext().getPackageName().equals("com.galtetor.wikimind")) {
            findPreference("documentLocation").setEnabled(false);
        } else {
            findPreference("documentLocation").setEnabled(true);
        }
    }
}
