/*
 * Checks, through Robolectric and from the app's start, the notice fetched from a notice server,
 * finding notes by name across folders, opening a password-protected note, and switching help
 * pages. setUp writes four notes in nested folders into the app-private document location before
 * any activity starts. start runs the browser and drains the main looper. openSearch builds on
 * start to reach the search screen. type, tap and enterPassword each end by draining the looper,
 * so the results of background tasks are on screen before the next assertion.
 */
package com.galtetor.wikimind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.stub.NoticeServer;
import com.galtetor.wikimind.util.ApiRequestHandler;
import com.galtetor.wikimind.view.BrowserNodeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * From the app's start: the notice from the notice server, finding a note by
 * name and opening it (an encrypted one behind its password), and the help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class FindHelpNoticeTest {

    @Before
    public void setUp() throws Exception {
        // Points requests at the loopback address. Only the notice test swaps in a real local
        // server.
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:1";
        Context context = RuntimeEnvironment.getApplication();
        File location = context.getDir("notes", Context.MODE_PRIVATE);
        context.getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("useExternalMemory", false)
                .putString("documentLocation", location.getAbsolutePath()).commit();
        write(new File(location, "notes/Shopping.txt"), "Milk");
        write(new File(location, "notes/work/plans/shop hours.txt"), "Open at 9");
        write(new File(location, "notes/work/secret shop.txt"), "Key under the mat");
        write(new File(location, "notes/work/todo.txt"), "Nothing");
    }

    @Test
    public void noticeShownOnFirstResumeAndNotAgainOnNextStart() throws Exception {
        // The notice task's request is made in line, so its answer is on the main looper at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server is started on port 0, and the port it reports is used to build the URL the
        // app calls.
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:" + NoticeServer.start(0);
        try {
            start();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Welcome to WikiMind", shadowOf(dialog).getTitle().toString());
            // The dialog's title and message come from the server's answer.
            assertEquals("Find file and Help are in the browser menu.", shadowOf(dialog).getMessage().toString());
            String deviceId = WikiMindConfig.getInstance().getDeviceId();
            // A device id is set after the first start, and the second start must keep the same
            // one.
            assertNotNull(deviceId);

            start();
            // The shown-dialog list spans the whole test, so a count of one means the second start
            // showed no notice.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            // A notification id of 1 is what the config holds after the notice is shown.
            assertEquals(1, WikiMindConfig.getInstance().getNotificationId());
            assertEquals(deviceId, WikiMindConfig.getInstance().getDeviceId());
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the server running into the
            // next test.
            NoticeServer.stop();
        }
    }

    @Test
    public void findNotesByNameInEveryFolderAndOpenOne() throws Exception {
        Activity search = openSearch();
        type(search, "SHOP");
        // Matching ignores case and reaches subfolders. The expected order is "Shopping", "secret
        // shop", "shop hours".
        assertEquals(List.of("Shopping", "secret shop", "shop hours"), shownNames(search));
        // type replaces the whole query, so "hours" alone narrows the results to one note.
        type(search, "hours");
        assertEquals(List.of("shop hours"), shownNames(search));

        tap(search, "shop hours");
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The note URL is relative to the document location and keeps its ".txt" extension.
        assertEquals("/work/plans/shop hours.txt", intent.getStringExtra("com.galtetor.wikimind.NOTEURL"));
        assertTrue(viewerText(intent).contains("Open at 9"));
    }

    @Test
    public void foundEncryptedNoteOpensOnlyWithItsPassword() throws Exception {
        Activity search = openSearch();
        FileNode secret = FileManager.getInstance().getNodeByPath("/work/secret shop.txt");
        // The note is read first, so the save below re-writes its text encrypted rather than
        // empty.
        FileManager.getInstance().readFile(secret, false);
        secret.setEncrypted(true);
        secret.setPassword("pw");
        FileManager.getInstance().saveFile(secret, false);
        // Clearing the node's password in memory forces the app to ask for it when the note is
        // opened.
        secret.setPassword(null);

        type(search, "secret");
        tap(search, "secret shop");
        enterPassword("wrong");
        assertEquals(search.getString(R.string.warning_wrongPassword),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A wrong password shows the warning and starts no viewer.
        assertNull(shadowOf(search).getNextStartedActivity());

        // The same result row is tapped again for a second attempt.
        tap(search, "secret shop");
        enterPassword("pw");
        assertTrue(viewerText(shadowOf(search).getNextStartedActivity()).contains("Key under the mat"));
    }

    @Test
    public void helpPagesSwitchedByTheirTabs() throws Exception {
        Activity browser = start();
        shadowOf(browser).clickMenuItem(R.id.browser_menu_help);
        Activity help = Robolectric.buildActivity(HelpTabActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        WebView page = help.findViewById(R.id.helpWebContent);
        // The help screen opens on the browser page, and the tab for the page being shown is
        // disabled.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Browser</h1>"));
        assertFalse(help.findViewById(R.id.helpTab_browser).isEnabled());

        help.findViewById(R.id.helpTab_markup).performClick();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The markup page shows its examples rendered as HTML: bold, a horizontal rule and an
        // ordered list.
        assertTrue(html, html.contains("<h1>Markup</h1>") && html.contains("<b>bold</b>")
                && html.contains("<hr />") && html.contains("<ol"));
        // Moving to another tab enables the browser tab again.
        assertTrue(help.findViewById(R.id.helpTab_browser).isEnabled());
    }

    private static Activity start() {
        Activity browser = Robolectric.buildActivity(WikiMindActivity.class).setup().get();
        // Drains the main looper, so the browser's posted start-up work, notice included, has run.
        idle();
        return browser;
    }

    /**
     * Starts the app and opens Find file from the browser menu
     */
    private static Activity openSearch() {
        Activity browser = start();
        shadowOf(browser).clickMenuItem(R.id.browser_menu_findFile);
        Activity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        // Drops the start's permission request, so only what the search starts is left
        shadowOf(search).clearNextStartedActivities();
        return search;
    }

    private static void type(Activity search, String text) {
        ((EditText) search.findViewById(R.id.searchName)).setText(text);
        idle();
    }

    private static List<String> shownNames(Activity search) {
        RecyclerView list = search.findViewById(R.id.searchResult);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the name each result row shows, in list order.
            names.add(((BrowserNodeItem) list.getChildAt(i)).getFileNode().getName());
        }
        return names;
    }

    private static void tap(Activity search, String name) {
        RecyclerView list = search.findViewById(R.id.searchResult);
        for (int i = 0; i < list.getChildCount(); i++) {
            BrowserNodeItem item = (BrowserNodeItem) list.getChildAt(i);
            // Every row with the name is clicked; then the looper is drained, so any password
            // dialog or started viewer is in place.
            if (item.getFileNode().getName().equals(name)) {
                item.performClick();
            }
        }
        idle();
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.encryptionPassword)).setText(password);
        // The positive button submits the password; draining the looper lets the check's result
        // appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the viewer with the intent and returns the page it rendered
     */
    private static String viewerText(Intent intent) {
        // Builds the viewer from the intent the search started, the same way the system would
        // launch it.
        Activity viewer = Robolectric.buildActivity(ViewerActivityLite.class, intent).setup().get();
        return shadowOf((WebView) viewer.findViewById(R.id.viewerWebContent)).getLastLoadDataWithBaseURL().data;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws Exception {
        // Creates any missing folders first, since the notes sit several levels deep.
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }
}
