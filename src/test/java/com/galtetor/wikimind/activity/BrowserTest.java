/*
 * Runs the browser activity as a user would, through row taps, checkbox ticks, long-press node
 * menus, option menu items and dialog buttons, then checks both the list shown and the files under
 * the notes folder. prepare() writes the preferences and the note tree before the activity is
 * created, so the app reads them at start. Every helper that acts idles the main looper afterward
 * so posted work is done before an assertion. dialog(), ok(), message() and password() act on the
 * latest AlertDialog only, so tests answer dialogs in the order they open.
 */
package com.galtetor.wikimind.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.util.ApiRequestHandler;
import com.galtetor.wikimind.view.BrowserNodeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's actions, each from the app's start as a user runs them, then the rules they rest
 * on. The notes start as folders "a" (holding note "c") and "d", and note "b".
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Name of the release note document as listed without ".txt"; the app puts it in the root
     * folder at start.
     */
    static final String RELEASE_NOTE = "Release note v1.5.0";

    /**
     * The permissions the app requests at start, in the order the first test expects them.
     */
    static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA };

    /**
     * The "notes" folder under the document location; the browser shows it as "/". It is set again
     * by each prepare().
     */
    static File notes;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    /**
     * Points the app at a fresh document location holding the starting notes, with the
     * permissions granted and the notice server unreachable
     */
    static void prepare() throws Exception {
        // Port 1 on localhost, so the notice request fails at once instead of reaching a server.
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:1";
        // Background tasks (paste, notice) run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Granted here so start runs straight through; the first test denies them again to see the
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        File location = context.getDir("location", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before the activity reads the
        // config.
        context.getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("useExternalMemory", false)
                .putString("documentLocation", location.getAbsolutePath()).commit();
        // The app lists this folder as its root, so the document location must be its parent.
        notes = new File(location, "notes");
        new File(notes, "a").mkdirs();
        new File(notes, "d").mkdirs();
        write(new File(notes, "b.txt"), "Bee");
        // The files keep ".txt" on disk, but the list shows "b" and "c".
        write(new File(notes, "a/c.txt"), "Sea");
    }

    @Test
    public void startReadsConfigSetsUpStoreAsksPermissionsAndListsRoot() throws Exception {
        // With the permissions denied, the activity must request them itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        Activity browser = start().get();

        // The config holds the parent of "notes", not "notes" itself.
        assertEquals(notes.getParent(), WikiMindConfig.getInstance().getDocumentLocation());
        assertFalse(WikiMindConfig.getInstance().isActivateFolderEncryption());
        assertTrue(browser.getDatabasePath("wikimind.db").exists());
        assertArrayEquals(PERMISSIONS, shadowOf(browser).getLastRequestedPermission().requestedPermissions);
        assertTrue((browser.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Folders first, then documents
        assertEquals(List.of("a", "d", RELEASE_NOTE, "b"), names(browser));
        assertEquals("/", path(browser));
    }

    @Test
    public void browseIntoFolderAndUpByPathBarAndBack() throws Exception {
        ActivityController<WikiMindActivity> controller = start();
        WikiMindActivity browser = controller.get();

        tap(browser, "a");
        assertEquals("/a", path(browser));
        assertEquals(List.of("c"), names(browser));
        // Clicking the path bar goes up one level, here from "/a" back to "/".
        browser.findViewById(R.id.currentPathLayout).performClick();
        idle();
        assertEquals("/", path(browser));

        tap(browser, "a");
        // Back in a subfolder goes up a level; only back at the root finishes the activity.
        browser.onBackPressed();
        idle();
        assertEquals("/", path(browser));
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void settingsChangedElsewhereTakeEffectOnReturn() throws Exception {
        ActivityController<WikiMindActivity> controller = start();
        WikiMindActivity browser = controller.get();
        tap(browser, "a");

        // The settings screen writes the preferences while the browser is stopped
        controller.pause().stop();
        browser.getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("closeBackButton", true).putBoolean("dontPowerOff", false).commit();
        // After the restart, "closeBackButton" makes back finish the activity even inside "/a",
        // and "dontPowerOff" false clears the keep-screen-on flag.
        controller.restart().start().resume();
        idle();

        assertEquals(0, browser.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reloading the settings does not reset the current folder.
        assertEquals("/a", path(browser));
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void addFolderAddDocumentAndQuickDocument() throws Exception {
        WikiMindActivity browser = start().get();

        menu(browser, R.id.browser_menu_addfolder);
        EditText name = dialog().findViewById(R.id.dialogFileName_Edit);
        // The name field is filled in from the filename pattern.
        assertFalse(name.getText().toString().isEmpty());
        name.setText("new");
        ok();
        assertTrue(new File(notes, "new").isDirectory());
        // Folders are listed first, so the new folder is among the first three rows.
        assertEquals(List.of("a", "d", "new"), names(browser).subList(0, 3));

        // A name that can't name a file is warned and nothing is made
        menu(browser, R.id.browser_menu_adddocument);
        ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).setText("x/y");
        ok();
        assertEquals(browser.getString(R.string.warning_wrongFilename), message());
        // A refused name starts no viewer.
        assertNull(shadowOf(browser).getNextStartedActivity());

        menu(browser, R.id.browser_menu_adddocument);
        ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).setText("doc");
        CheckBox openImmediately = dialog().findViewById(R.id.dialogFileName_OpenImmediately);
        // "Open immediately" is checked by default.
        assertTrue(openImmediately.isChecked());
        ok();
        assertTrue(new File(notes, "doc.txt").isFile());
        // The note URL is a path from the notes root with a leading "/" and the ".txt" suffix.
        assertEquals("/doc.txt", noteUrl(shadowOf(browser).getNextStartedActivity()));

        // Without "open immediately" the new document is only listed, and the choice is kept
        menu(browser, R.id.browser_menu_adddocument);
        ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).setText("later");
        ((CheckBox) dialog().findViewById(R.id.dialogFileName_OpenImmediately)).setChecked(false);
        ok();
        assertTrue(names(browser).contains("later"));
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Unticking the box is saved to the config for the next new document.
        assertFalse(WikiMindConfig.getInstance().getOpenNewFileImmediately());

        // A "[" with no "]" in the name pattern stays as it is
        WikiMindConfig.getInstance().setFilenamePattern("Log [YYYY");
        menu(browser, R.id.browser_menu_adddocument);
        assertEquals("Log [YYYY", ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).getText().toString());
        dialog().dismiss();

        // A quick document is named by the app, created and opened in ViewerActivityLite at once.
        // new File(notes, "/x.txt") resolves under notes, so the URL can be checked on disk.
        menu(browser, R.id.browser_menu_quickdocument);
        Intent quick = shadowOf(browser).getNextStartedActivity();
        assertEquals(ViewerActivityLite.class.getName(), quick.getComponent().getClassName());
        assertTrue(new File(notes, noteUrl(quick)).isFile());
    }

    @Test
    public void renameDeleteAndInfoOfNodes() throws Exception {
        ActivityController<WikiMindActivity> controller = start();
        WikiMindActivity browser = controller.get();
        // Created without opening, so it stays in the list; it is the first document in the final
        // check.
        menu(browser, R.id.browser_menu_adddocument);
        ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).setText("0new");
        ((CheckBox) dialog().findViewById(R.id.dialogFileName_OpenImmediately)).setChecked(false);
        ok();

        // A resume while the dialog is up sorts the list again, and b is still the one renamed
        nodeMenu(browser, "b", R.id.menuBrowser_context_renameFile);
        // Pause and resume while the rename dialog is up.
        controller.pause().resume();
        ((EditText) dialog().findViewById(R.id.dialogFileName_Edit)).setText("bee");
        ok();
        // Renaming "b" to "bee" gives "bee.txt": ".txt" is added and the contents are kept.
        assertEquals("Bee", read(new File(notes, "bee.txt")));
        assertFalse(new File(notes, "b.txt").exists());
        assertTrue(names(browser).contains("bee"));

        nodeMenu(browser, "a", R.id.menuBrowser_context_folderInfo);
        // Non-digits are stripped, so only the count in the label is compared; folder "a" holds
        // one note.
        assertEquals("1", ((TextView) dialog().findViewById(R.id.fileinfo_fileCount)).getText()
                .toString().replaceAll("\\D", ""));
        nodeMenu(browser, "bee", R.id.menuBrowser_context_fileInfo);
        assertEquals("bee", ((TextView) dialog().findViewById(R.id.fileinfo_Name)).getText());
        // A file's info hides the file-count row that folder info shows.
        assertEquals(View.GONE, dialog().findViewById(R.id.layoutFileCount).getVisibility());

        nodeMenu(browser, "bee", R.id.menuBrowser_context_removeFile);
        // Confirms the delete dialog.
        ok();
        assertFalse(new File(notes, "bee.txt").exists());
        assertFalse(names(browser).contains("bee"));

        // Several ticked nodes: info counts them all, delete removes them all
        tick(browser, "a");
        tick(browser, "d");
        // With "a" and "d" ticked, the info from one row covers both folders, giving a folder
        // count of 2.
        nodeMenu(browser, "d", R.id.menuBrowser_context_folderInfo);
        assertEquals("2", ((TextView) dialog().findViewById(R.id.fileinfo_folderCount)).getText()
                .toString().replaceAll("\\D", ""));
        menu(browser, R.id.browser_menu_delete);
        // The ticks must survive a resume while the delete confirmation is up.
        controller.pause().resume();
        ok();
        assertFalse(new File(notes, "a").exists());
        assertFalse(new File(notes, "d").exists());
        assertEquals(List.of("0new", RELEASE_NOTE), names(browser));
    }

    @Test
    public void copyAndMoveTickedNodesThenPaste() throws Exception {
        WikiMindActivity browser = start().get();

        tick(browser, "b");
        menu(browser, R.id.browser_menu_copyto);
        // Copy To clears the ticks but keeps the node for pasting.
        assertFalse(((CheckBox) row(browser, "b").findViewById(R.id.nodeCheck)).isChecked());
        tap(browser, "a");
        menu(browser, R.id.browser_menu_paste);
        assertEquals("Bee", read(new File(notes, "a/b.txt")));
        assertEquals(List.of("b", "c"), names(browser));
        // The dialog shown while pasting is closed when the paste finishes.
        assertFalse(dialog().isShowing());

        // Returns to the root before ticking "b" again.
        browser.onBackPressed();
        idle();
        tick(browser, "b");
        menu(browser, R.id.browser_menu_moveto);
        tap(browser, "d");
        menu(browser, R.id.browser_menu_paste);
        assertEquals("Bee", read(new File(notes, "d/b.txt")));
        // Move removes the source after pasting.
        assertFalse(new File(notes, "b.txt").exists());
        assertEquals(List.of("b"), names(browser));
    }

    @Test
    public void pasteRefusesDuplicatesSubFoldersAndAnEmptyClipboard() throws Exception {
        WikiMindActivity browser = start().get();

        menu(browser, R.id.browser_menu_paste);
        // Paste with nothing chosen warns that there is no target.
        assertEquals(browser.getString(R.string.messageDialog_copymove_notarget), message());

        tick(browser, "b");
        menu(browser, R.id.browser_menu_copyto);
        menu(browser, R.id.browser_menu_paste);
        // Pasting into the folder the node came from is refused as a duplicate.
        assertEquals(browser.getString(R.string.err_canNotCopy_Duplicate), message());

        nodeMenu(browser, "a", R.id.menuBrowser_context_moveFolder);
        // Moving "a" into itself must be refused and leave the files untouched.
        tap(browser, "a");
        menu(browser, R.id.browser_menu_paste);
        assertEquals(browser.getString(R.string.err_canNotCopy_Subfolder), message());
        assertTrue(new File(notes, "a/c.txt").exists());
        assertFalse(new File(notes, "a/a").exists());

        // A copy that fails on the way is told, not reported done
        browser.onBackPressed();
        tick(browser, "b");
        menu(browser, R.id.browser_menu_copyto);
        // The source is removed after it was chosen, so the copy fails when it runs.
        new File(notes, "b.txt").delete();
        tap(browser, "d");
        menu(browser, R.id.browser_menu_paste);
        assertEquals(browser.getString(R.string.err_canNotCopy_Failed), message());
    }

    @Test
    public void startDocumentOpensOnNextStart() throws Exception {
        WikiMindActivity browser = start().get();
        nodeMenu(browser, "b", R.id.menuBrowser_context_setStartDocument);
        ok();
        // Setting the start document opens nothing now.
        assertNull(shadowOf(browser).getNextStartedActivity());

        // A fresh activity reads the saved start document and opens it in the viewer.
        browser = start().get();
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(ViewerActivityLite.class.getName(), intent.getComponent().getClassName());
        assertEquals("/b.txt", noteUrl(intent));

        // A start document that is gone only gives a warning
        new File(notes, "b.txt").delete();
        browser = start().get();
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertEquals(browser.getString(R.string.warning_startDocumentNotFound), message());
    }

    @Test
    public void encryptDocumentThenOpenWithPasswordAndDecryptPermanently() throws Exception {
        WikiMindActivity browser = start().get();

        nodeMenu(browser, "b", R.id.menuBrowser_context_encryptFile);
        password("pw");
        ok();
        // On disk the note no longer holds its plain text, and its row shows the lock icon.
        assertFalse(read(new File(notes, "b.txt")).contains("Bee"));
        assertEquals(View.VISIBLE, row(browser, "b").findViewById(R.id.nodeEncrypt).getVisibility());

        // A wrong password is refused and nothing opens
        tap(browser, "b");
        password("wrong");
        ok();
        assertEquals(browser.getString(R.string.warning_wrongPasswordDecrypt), message());
        assertNull(shadowOf(browser).getNextStartedActivity());

        tap(browser, "b");
        password("pw");
        ((CheckBox) dialog().findViewById(R.id.checkDecrypt)).setChecked(true);
        ok();
        assertEquals("/b.txt", noteUrl(shadowOf(browser).getNextStartedActivity()));
        assertEquals("Bee", read(new File(notes, "b.txt")));
    }

    @Test
    public void folderEncryptionIsOfferedOnlyWhenPaid() throws Exception {
        WikiMindActivity browser = start().get();
        // The encrypt item is offered for documents always and for folders only when paid.
        assertFalse(nodeMenuIds(browser, "a").contains(R.id.menuBrowser_context_encryptFile));
        assertTrue(nodeMenuIds(browser, "b").contains(R.id.menuBrowser_context_encryptFile));

        // Once paid, encrypting folder "a" encrypts the note inside it.
        WikiMindConfig.getInstance().activatePaidFunction(true);
        nodeMenu(browser, "a", R.id.menuBrowser_context_encryptFile);
        password("pw");
        ok();
        assertFalse(read(new File(notes, "a/c.txt")).contains("Sea"));
        assertEquals(View.VISIBLE, row(browser, "a").findViewById(R.id.nodeEncrypt).getVisibility());
    }

    @Test
    public void releaseNoteCopiedOnceAVersion() throws Exception {
        WikiMindActivity browser = start().get();
        File releaseNote = new File(notes, RELEASE_NOTE + ".txt");
        byte[] asset = browser.getAssets().open("release_note.txt").readAllBytes();
        // The first start copies the asset byte for byte.
        assertArrayEquals(asset, Files.readAllBytes(releaseNote.toPath()));
        assertTrue(names(browser).contains(RELEASE_NOTE));

        // The next start of the same version leaves the user's copy alone
        write(releaseNote, "my notes");
        browser = start().get();
        assertEquals("my notes", read(releaseNote));
        assertEquals(1, names(browser).stream().filter(RELEASE_NOTE::equals).count());
    }

    static ActivityController<WikiMindActivity> start() {
        // Each call builds a new activity instance; what carries between starts is the saved
        // preferences and the files.
        ActivityController<WikiMindActivity> controller =
                Robolectric.buildActivity(WikiMindActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task due on the main looper. With the AsyncTask executor run inline, one idle
        // also delivers background results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(Activity browser) {
        // Only rows laid out as RecyclerView children are read, which holds every node in these
        // small trees.
        idle();
        RecyclerView list = browser.findViewById(R.id.nodeList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((BrowserNodeItem) list.getChildAt(i)).getFileNode().getName());
        }
        return names;
    }

    static String path(Activity browser) {
        return ((TextView) browser.findViewById(R.id.currentPath)).getText().toString();
    }

    static BrowserNodeItem row(Activity browser, String name) {
        idle();
        RecyclerView list = browser.findViewById(R.id.nodeList);
        for (int i = 0; i < list.getChildCount(); i++) {
            BrowserNodeItem item = (BrowserNodeItem) list.getChildAt(i);
            if (item.getFileNode().getName().equals(name)) {
                return item;
            }
        }
        // Fails the test with the node's name when no row matches.
        throw new AssertionError("no node " + name);
    }

    static void tap(Activity browser, String name) {
        row(browser, name).performClick();
        idle();
    }

    static void tick(Activity browser, String name) {
        row(browser, name).findViewById(R.id.nodeCheck).performClick();
        idle();
    }

    static void menu(Activity activity, int id) {
        // Clicks an options menu item without opening the menu.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Long-presses the node and returns the ids of its node menu, which is then closed
     */
    static List<Integer> nodeMenuIds(Activity browser, String name) {
        ListView items = openNodeMenu(browser, name);
        List<Integer> ids = new ArrayList<>();
        // The long-press dialog's adapter holds the node menu's MenuItems, so ids are read by
        // position.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        dialog().dismiss();
        return ids;
    }

    static void nodeMenu(Activity browser, String name, int id) {
        ListView items = openNodeMenu(browser, name);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                // Clicks the item by its position in the dialog list, then idles so the action
                // runs.
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        // The test fails when the node's menu lacks the item.
        fail("no menu item " + id);
    }

    private static ListView openNodeMenu(Activity browser, String name) {
        // The long click must be consumed, or no node menu was opened.
        assertTrue(row(browser, name).performLongClick());
        idle();
        return dialog().getListView();
    }

    static AlertDialog dialog() {
        // The most recent AlertDialog, even if already dismissed; null before any has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void ok() {
        // The positive button is the OK of every dialog these tests answer.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void password(String password) {
        ((EditText) dialog().findViewById(R.id.encryptionPassword)).setText(password);
    }

    static String noteUrl(Intent intent) {
        // The extra carries the note path from the notes root, such as "/b.txt".
        return intent.getStringExtra("com.galtetor.wikimind.NOTEURL");
    }

    static void write(File file, String text) throws Exception {
        // Overwrites an existing file with UTF-8 bytes.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
