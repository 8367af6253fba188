/*
 * Checks each settings page, opened from the browser's settings menu, by driving its preference
 * rows and dialogs the way a user would. Each test then reads the stored value back from
 * WikiMindConfig. The browser setup and the dialog, menu, ok and idle helpers all come from
 * BrowserTest. Several tests check the config only after controller.pause(), since leaving the
 * settings is what gets the values into the config. click, sample and browserRow all look up a
 * child view by its shown text and fail the test if nothing matches.
 */
package com.galtetor.wikimind.activity;

import static com.galtetor.wikimind.activity.BrowserTest.dialog;
import static com.galtetor.wikimind.activity.BrowserTest.idle;
import static com.galtetor.wikimind.activity.BrowserTest.menu;
import static com.galtetor.wikimind.activity.BrowserTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.model.WikiMindConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings: each page opened from the browser's settings menu, a change made as a user
 * makes it, and the config holding it once the settings are left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so tests can pause and resume the settings screen, which is how leaving and returning
     * is simulated.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void openSettings() throws Exception {
        BrowserTest.prepare();
        WikiMindActivity browser = BrowserTest.start().get();
        menu(browser, R.id.browser_menu_settings);
        // The settings activity is built from the intent the browser started, as the system would
        // do.
        controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup();
        settings = controller.get();
        idle();
    }

    @Test
    public void generalFilenamePatternPickedFromSamples() {
        click("filenamePattern");
        ((EditText) dialog().findViewById(R.id.edittext_config_filenamepattern)).setText("");
        sample("[YYYY]").performClick();
        // Each sample tap adds its token, so "[YYYY]" and then "[MM]" give "[YYYY][MM]".
        sample("[MM]").performClick();
        ok();

        assertEquals("[YYYY][MM]", preference("filenamePattern").getSummary());
        controller.pause();
        assertEquals("[YYYY][MM]", WikiMindConfig.getInstance().getFilenamePattern());
    }

    @Test
    public void generalStartDocumentPickedThenTurnedOff() {
        click("startDocument");
        browserRow("b.txt").performClick();
        ok();
        controller.pause();
        // The config holds a path; only the file name after the last "/" is compared.
        assertEquals("b.txt", WikiMindConfig.getInstance().getStartDocument().replaceAll(".*/", ""));

        controller.resume();
        click("startDocument");
        // The "not use start page" row clears the setting, leaving an empty string.
        browserRow(settings.getString(R.string.configLabel_GeneralNotUseStartPage)).performClick();
        ok();
        controller.pause();
        assertEquals("", WikiMindConfig.getInstance().getStartDocument());
    }

    @Test
    public void fontSizeAndColour() {
        page(R.id.button_settings_font);
        click("fontSize");
        NumberPicker picker = dialog().findViewById(R.id.picker_fontsize_select);
        picker.setValue(30);
        // setValue does not fire the change listener, so it is called by hand with the new value
        // 30.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 22, 30);
        ok();
        assertEquals(30, WikiMindConfig.getInstance().getFontSize(0));

        click("fontFgColor");
        List<SeekBar> channels = new ArrayList<>();
        seekBars(dialog().getWindow().getDecorView(), channels);
        // The first three seek bars in tree order are taken as the colour channels. 0x12, 0x34 and
        // 0x56 combine to 0x123456.
        channels.get(0).setProgress(0x12);
        channels.get(1).setProgress(0x34);
        channels.get(2).setProgress(0x56);
        ok();
        assertEquals(0x123456, WikiMindConfig.getInstance().getFontColor(0));
        assertEquals("0x123456", preference("fontFgColor").getSummary());
    }

    @Test
    public void conveniencesSwitchKeptWhenTheFontPageSavesTheConfig() {
        page(R.id.button_settings_conveniences);
        assertTrue(WikiMindConfig.getInstance().getAutoListTag());
        // autoListTag starts out true, so one click turns it off.
        click("autoListTag");

        page(R.id.button_settings_font);
        click("fontBold");
        // One click turns fontBold off, which shows bold began as true.
        assertFalse(WikiMindConfig.getInstance().getFontBold(0));
        controller.pause();
        // The switch made on the conveniences page is still off after the font page has been used
        // and the settings paused.
        assertFalse(WikiMindConfig.getInstance().getAutoListTag());
    }

    @Test
    public void macroPickedFromSamples() {
        page(R.id.button_settings_macro);
        click("macro1");
        sample("[hh]").performClick();
        ok();
        assertEquals("[hh]", preference("macro1").getSummary());
        controller.pause();
        // The first macro preference is stored at index 0 of the config's macro patterns.
        assertEquals("[hh]", WikiMindConfig.getInstance().getMacroPattern(0));
    }

    private void page(int button) {
        settings.findViewById(button).performClick();
        idle();
    }

    private PreferenceFragment fragment() {
        // The page being shown is the fragment placed in the settings page container.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout_settings_page);
    }

    private Preference preference(String key) {
        return fragment().findPreference(key);
    }

    /**
     * Taps the preference's row in the page's list
     */
    private void click(String key) {
        // Rows are found through the list's adapter, not by view position, so rows that have no
        // child view can still be clicked.
        ListView list = fragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // A fresh row view from the adapter is passed along with the item's position, the
                // way a real tap reports it.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private View sample(String token) {
        LinearLayout samples = dialog().findViewById(R.id.layout_config_patternsample);
        for (int i = 0; i < samples.getChildCount(); i++) {
            View sample = samples.getChildAt(i);
            if (token.equals(((TextView) sample.findViewById(R.id.textview_title)).getText().toString())) {
                return sample;
            }
        }
        throw new AssertionError("no sample " + token);
    }

    private View browserRow(String title) {
        RecyclerView browser = dialog().findViewById(R.id.recycler_config_documentlocation_browser);
        // Without a measure and layout the RecyclerView has no child rows; the fixed size lets
        // them be created.
        browser.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        browser.layout(0, 0, 480, 800);
        for (int i = 0; i < browser.getChildCount(); i++) {
            View row = browser.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.nodeName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Walks the view tree depth-first and collects seek bars in layout order, which fixes which
     * bar is which colour channel.
     */
    private static void seekBars(View view, List<SeekBar> found) {
        if (view instanceof SeekBar) {
            found.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
