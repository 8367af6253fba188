/*
 * Drives the note editor through Robolectric, starting from the app's browser, to check its typing
 * rules, toolbar actions, link and image dialogs, and the save and return to the viewer. Every
 * test first calls openEditor, which walks browser to viewer to editor and keeps the viewer and
 * editor controllers in fields. leaveEditor relies on those fields to press back, tear the editor
 * down and bring the viewer back. setUp writes the preferences and the single note, memo, before
 * any activity starts, so every test begins from the text "Hello". The two nested providers stand
 * in for the contacts and media stores that the editor queries.
 */
package com.galtetor.wikimind.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * The editor reached from the app's start, its actions, the link dialog and the
 * way back to the viewer; then the watcher's and the handler's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * The phone's contacts, answered in the columns asked for: Kim and (Co) Lee, one number each.
     */
    public static class ContactsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor's columns are exactly the projection the caller asked for, so each row
            // has to be built to match it.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Both rows are always returned, whatever the selection, so any filtering of
            // suggestions happens in the editor, not here.
            cursor.addRow(phone(projection, "Kim", "0101234"));
            cursor.addRow(phone(projection, "(Co) Lee", "0205678"));
            return cursor;
        }

        /**
         * Builds one row in projection order. A "name" column gets the name, any column starting
         * with "number" gets the number, "label" gets null, and every other column gets 1.
         */
        private static Object[] phone(String[] columns, String name, String number) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("name") ? name : columns[i].startsWith("number") ? number
                        : columns[i].equals("label") ? null : 1;
            }
            return row;
        }

        /**
         * Read-only: creation succeeds, and insert, update and delete change nothing and report
         * nothing done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The gallery's media store, holding the one image 7 at /sdcard/DCIM/pic.png.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection the cursor falls back to the "_id" and "_data" columns, so a null
            // projection still yields a readable row.
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] { "_id", "_data" } : projection);
            // A row comes back only for a URI whose path ends in "/7", or for a selection whose
            // first argument is the image path. Any other lookup gets an empty cursor.
            if (uri.getPath().endsWith("/7") || (args != null && args[0].equals("/sdcard/DCIM/pic.png"))) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // "_id" is answered with "7", and every other column, "_data" included, with
                    // the image path.
                    row[i] = cursor.getColumnName(i).equals("_id") ? "7" : "/sdcard/DCIM/pic.png";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Read-only, like the contacts provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The note file every test edits, and the file the assertions read back from disk.
     */
    private File memo;
    /**
     * Set by openEditor and used by leaveEditor to bring the viewer back to the front.
     */
    private ActivityController<ViewerActivityLite> viewer;
    /**
     * The editor built by the last openEditor; leaveEditor pauses, stops and destroys it.
     */
    private ActivityController<EditorActivity> editorController;

    @Before
    public void setUp() throws Exception {
        // Points the app's request handler at the loopback address, so no test request goes to a
        // remote server.
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:1";
        Context context = RuntimeEnvironment.getApplication();
        // The app-private location, which the camera's file provider also covers
        File location = context.getDir("notes", Context.MODE_PRIVATE);
        // commit writes synchronously, so the preferences are in place before the app reads them
        // at start-up.
        context.getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("useExternalMemory", false)
                .putString("documentLocation", location.getAbsolutePath()).commit();
        // The note lives in a "notes" subfolder of the document location, and the browser lists it
        // under the name "memo".
        memo = new File(location, "notes/memo.txt");
        memo.getParentFile().mkdirs();
        write(memo, "Hello");
        // Registered under the "contacts" authority, so the link dialog's phone suggestions come
        // from ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
    }

    @Test
    public void editNoteWithActionsSaveAndBackToViewer() throws Exception {
        EditorActivity editor = openEditor();
        EditText text = editor.findViewById(R.id.editorContent);
        assertEquals("Hello", text.getText().toString());

        text.setSelection(5);
        // Typing the second "*" closes the bold tag at once and leaves the caret inside it, so "b"
        // lands between the markers.
        type(text, " **b");
        assertEquals("Hello **b**", text.getText().toString());
        text.setSelection(text.length());
        click(editor, R.id.editorFunction_separator);
        // The newline after "# one" carries the list marker onto the next line, which gives "#
        // two". The ordered indent then deepens it to "## two".
        type(text, "# one\ntwo");
        click(editor, R.id.editorFunction_orderedIndent);
        text.setSelection(5);
        type(text, " ");
        // The date goes in after the added space, right after "Hello". It may carry more than the
        // date, so only the prefix and the tail are checked.
        click(editor, R.id.editorFunction_date);
        text.setSelection(0);
        // With the caret at position 0, heading2 wraps the whole first line in "== ... ==".
        click(editor, R.id.editorFunction_heading2);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String expected = "== Hello " + date;
        assertTrue(text.getText().toString(), text.getText().toString().startsWith(expected));
        assertTrue(text.getText().toString().endsWith(" **b** ==\n----\n# one\n## two"));

        shadowOf(editor).clickMenuItem(R.id.editor_menu_save);
        // The save menu writes exactly the editor's text to the note file.
        assertEquals(text.getText().toString(), read(memo));

        text.setSelection(text.length());
        type(text, "\nthree");
        // Save-when-preview is on by default, so leaving the editor writes the continued list line
        // "## three" to disk.
        leaveEditor();
        assertTrue(read(memo).endsWith("## two\n## three"));
        // The viewer's last HTML load has to include both the new line and the inserted date,
        // which shows it re-rendered after the return.
        String html = shadowOf((WebView) viewer.get().findViewById(R.id.viewerWebContent))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("three") && html.contains(date));
    }

    @Test
    public void linkDialogSuggestsNotesAndContacts() throws Exception {
        EditorActivity editor = openEditor();
        EditText text = editor.findViewById(R.id.editorContent);
        text.setSelection(5);
        // "[[" is completed to "[[|]]" and, in the same step, opens the link dialog with the caret
        // between the brackets.
        type(text, " [[");
        assertEquals("Hello [[|]]", text.getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.searchLinkLinkInput);
        input.setText("me");
        // The typed "me" matches the note memo, and picking it replaces the input with the note's
        // name.
        pick(dialog, "memo");
        assertEquals("memo", input.getText().toString());
        dialog.findViewById(R.id.searchLinkSubmit).performClick();
        // Submitting puts the link target before the "|" of the brackets that were already typed.
        assertEquals("Hello [[memo|]]", text.getText().toString());

        text.setSelection(text.length());
        click(editor, R.id.editorFunction_link);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        input = dialog.findViewById(R.id.searchLinkLinkInput);
        // A path that is not a folder has no suggestions
        input.setText("memo/");
        assertEquals(0, ((RecyclerView) dialog.findViewById(R.id.searchLinkSuggestion)).getAdapter().getItemCount());
        input.setText("tel:");
        pick(dialog, "tel:");
        assertEquals("tel:", input.getText().toString());
        // Picking a contact after a bare "tel:" fills in the contact's name.
        pick(dialog, "Kim (0101234)");
        assertEquals("tel:Kim", input.getText().toString());
        input.setText("tel:");
        pick(dialog, "(Co) Lee (0205678)");
        assertEquals("tel:(Co) Lee", input.getText().toString());
        input.setText("tel:020");
        // Once digits follow "tel:", picking the same contact fills in its number instead of its
        // name. Here "tel:020" becomes the second contact's full number.
        pick(dialog, "(Co) Lee (0205678)");
        assertEquals("tel:0205678", input.getText().toString());
        dialog.findViewById(R.id.searchLinkSubmit).performClick();
        assertEquals("Hello [[memo|]][[tel:0205678|]]", text.getText().toString());

        leaveEditor();
        String html = shadowOf((WebView) viewer.get().findViewById(R.id.viewerWebContent))
                .getLastLoadDataWithBaseURL().data;
        // The saved phone link is rendered by the viewer as an anchor whose href is the tel URI.
        assertTrue(html, html.contains("href=\"tel:0205678\""));
    }

    @Test
    public void leavingWithoutSaveWhenPreviewKeepsTheFileAndTheViewerAsks() throws Exception {
        EditorActivity editor = openEditor();
        // The setting is switched off after the editor has opened, and it is read again when the
        // editor is left.
        WikiMindConfig.getInstance().setSaveWhenPreview(false);
        EditText text = editor.findViewById(R.id.editorContent);
        text.setSelection(5);
        type(text, "!");
        leaveEditor();

        // With save-when-preview off, the file keeps "Hello" while the viewer shows the unsaved
        // "Hello!".
        assertEquals("Hello", read(memo));
        String html = shadowOf((WebView) viewer.get().findViewById(R.id.viewerWebContent))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Hello!"));
        // Backing out of the viewer with unsaved text brings up a dialog whose positive button is
        // the "yes" string.
        viewer.get().onBackPressed();
        assertEquals(viewer.get().getString(R.string.dialog_yes),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void imagesComeFromTheGalleryAndTheCameraOnlyWhenPaid() throws Exception {
        // Registered before the editor opens, so the gallery result's content URI resolves through
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        EditorActivity editor = openEditor();
        EditText text = editor.findViewById(R.id.editorContent);
        // Before the paid function is active, the camera button is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.editorFunction_camera).getVisibility());

        // "{{" closes and opens the image menu, which offers the gallery alone
        text.setSelection(5);
        type(text, "{{");
        assertEquals("Hello{{|}}", text.getText().toString());
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        // The gallery entry starts a GET_CONTENT intent. Its result is fed back as if the picker
        // had returned media id 7.
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The URI resolves through MediaProvider to the file path, which is inserted between the
        // image braces.
        assertEquals("Hello{{/sdcard/DCIM/pic.png|}}", text.getText().toString());

        // The camera is a paid function
        WikiMindConfig.getInstance().activatePaidFunction(true);
        // FileProvider keeps its roots in a static map that outlives an earlier test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // A fresh editor is built so it reads the paid flag that was just switched on, and with it
        // the camera button's visibility.
        editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        text = editor.findViewById(R.id.editorContent);
        text.setSelection(0);
        click(editor, R.id.editorFunction_camera);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera result carries no data, so the inserted path has to be the output file the
        // editor put into EXTRA_OUTPUT.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        // The image tag goes in at the caret, position 0, before the existing text, and points
        // into a "camera" folder at a numbered camera JPEG.
        assertTrue(text.getText().toString(), text.getText().toString().matches("\\{\\{/.*/camera/camera\\d+\\.jpg\\|\\}\\}Hello.*"));
    }

    @Test
    public void watcherClosesTagsAndContinuesLists() throws Exception {
        EditText text = openEditor().findViewById(R.id.editorContent);
        text.setSelection(5);
        // The space typed after "== T" closes the heading, so the line ends as "== T ==".
        type(text, "\n== T ");
        assertEquals("Hello\n== T ==", text.getText().toString());
        text.setSelection(text.length());
        // Bold is closed as soon as the second "*" is typed. The caret stays inside, so "y" falls
        // between the markers, giving "x**y**".
        type(text, "\nx**y");
        text.setSelection(text.length());
        // "--" at a line start stays a separator; a list goes on at its depth
        type(text, "\n--\n## a\n");
        // Only a newline that follows a list line adds a marker: the "--" line gets none, and "##
        // a" yields "## ".
        assertEquals("Hello\n== T ==\nx**y**\n--\n## a\n## ", text.getText().toString());

        // Lists go on with tags left open
        WikiMindConfig.getInstance().setAutoCloseTag(false);
        // setText replaces the whole content, so this case starts from a single list line.
        text.setText("* eggs");
        text.setSelection(6);
        type(text, "\n");
        assertEquals("* eggs\n* ", text.getText().toString());
    }

    @Test
    public void handlerSwitchesListsAndWrapsSelections() throws Exception {
        EditorActivity editor = openEditor();
        EditText text = editor.findViewById(R.id.editorContent);
        text.setText("# item\nplain");
        text.setSelection(3);
        // With the caret inside "# item", the unordered indent swaps the ordered marker for
        // unordered ones one level deeper: "#" becomes "**".
        click(editor, R.id.editorFunction_unorderedIndent);
        assertEquals("** item\nplain", text.getText().toString());
        click(editor, R.id.editorFunction_unorderedOutdent);
        // Each outdent drops one "*". After two, the marker is gone and a plain line is left.
        click(editor, R.id.editorFunction_unorderedOutdent);
        assertEquals("item\nplain", text.getText().toString());
        // On a line that has no list marker, the ordered outdent leaves the text unchanged.
        click(editor, R.id.editorFunction_orderedOutdent);
        assertEquals("item\nplain", text.getText().toString());
        // From the very start of a list line
        text.setText("* item");
        text.setSelection(0);
        // With the caret at position 0, before the marker, the outdent still applies to that line.
        click(editor, R.id.editorFunction_unorderedOutdent);
        assertEquals("item", text.getText().toString());
        text.setText("item\nplain");

        // Characters 5 to 10 are exactly "plain", the second line.
        text.setSelection(5, 10);
        click(editor, R.id.editorFunction_bold);
        assertEquals("item\n**plain**", text.getText().toString());
        // Characters 7 to 12 are "plain" again, now inside the bold markers.
        text.setSelection(7, 12);
        click(editor, R.id.editorFunction_link);
        assertEquals("item\n**[[plain|]]**", text.getText().toString());
        // After the wrap, the selection still covers the word itself, not the brackets.
        assertEquals("plain", text.getText().subSequence(text.getSelectionStart(), text.getSelectionEnd()).toString());
    }

    /**
     * Starts the app, taps memo in the browser and opens the editor from the viewer's menu
     */
    private EditorActivity openEditor() {
        // idle runs the posted work that fills the browser's node list before its children are
        // read.
        Activity browser = Robolectric.buildActivity(WikiMindActivity.class).setup().get();
        idle();
        RecyclerView nodes = browser.findViewById(R.id.nodeList);
        for (int i = 0; i < nodes.getChildCount(); i++) {
            BrowserNodeItem item = (BrowserNodeItem) nodes.getChildAt(i);
            // Matches on the name shown without the ".txt" extension. Every matching item is
            // clicked; none stops the loop.
            if (item.getFileNode().getName().equals("memo")) {
                item.performClick();
            }
        }
        // The intent the browser started is replayed to build the viewer, just as the system would
        // launch it.
        viewer = Robolectric.buildActivity(ViewerActivityLite.class, shadowOf(browser).getNextStartedActivity()).setup();
        shadowOf(viewer.get()).clickMenuItem(R.id.viewer_menu_edit);
        Intent intent = shadowOf(viewer.get()).getNextStartedActivity();
        // The viewer is paused and stopped as the editor covers it, so leaveEditor can later
        // restart it.
        viewer.pause().stop();
        editorController = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        return editorController.get();
    }

    /**
     * Presses back in the editor and returns to the viewer
     */
    private void leaveEditor() {
        editorController.get().onBackPressed();
        // The editor has to be gone before the viewer comes back, so that its back-press work is
        // finished when the viewer reloads.
        editorController.pause().stop().destroy();
        viewer.restart().resume();
        // Runs the viewer's posted work, so its web view holds the refreshed page before any
        // assertion.
        idle();
    }

    private static void type(EditText text, String keys) {
        for (char key : keys.toCharArray()) {
            // Replaces the current selection with one character at a time. Each key fires the
            // editor's text watchers separately, and the caret moves past the inserted character.
            text.getText().replace(text.getSelectionStart(), text.getSelectionEnd(), String.valueOf(key));
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Taps the suggestion with the given title
     */
    private static void pick(AlertDialog dialog, String title) {
        RecyclerView suggestions = dialog.findViewById(R.id.searchLinkSuggestion);
        // The dialog's RecyclerView creates no child views without a measure and layout. The
        // fixed, generous height lets every suggestion be laid out.
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 480, 4000);
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            View item = suggestions.getChildAt(i);
            if (((TextView) item.findViewById(R.id.nodeName)).getText().toString().equals(title)) {
                item.performClick();
                return;
            }
        }
        // A missing title fails the test at this point rather than continuing with the wrong
        // input.
        throw new AssertionError("no suggestion " + title);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including results posted by background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String content) throws Exception {
        // The parent folder must already exist; setUp creates it.
        FileOutputStream os = new FileOutputStream(file);
        os.write(content.getBytes("UTF-8"));
        os.close();
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8, to match how write stored it.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
