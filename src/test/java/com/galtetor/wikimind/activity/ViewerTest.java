package com.galtetor.wikimind.activity;

import static com.galtetor.wikimind.activity.BrowserTest.dialog;
import static com.galtetor.wikimind.activity.BrowserTest.idle;
import static com.galtetor.wikimind.activity.BrowserTest.menu;
import static com.galtetor.wikimind.activity.BrowserTest.nodeMenu;
import static com.galtetor.wikimind.activity.BrowserTest.message;
import static com.galtetor.wikimind.activity.BrowserTest.noteUrl;
import static com.galtetor.wikimind.activity.BrowserTest.notes;
import static com.galtetor.wikimind.activity.BrowserTest.ok;
import static com.galtetor.wikimind.activity.BrowserTest.password;
import static com.galtetor.wikimind.activity.BrowserTest.read;
import static com.galtetor.wikimind.activity.BrowserTest.start;
import static com.galtetor.wikimind.activity.BrowserTest.tap;
import static com.galtetor.wikimind.activity.BrowserTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.WikiMindConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * The viewer: a note opened from the browser at the app's start, its links and link
 * history, and the viewer menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private WikiMindActivity browser;

    @Before
    public void setUp() throws Exception {
        BrowserTest.prepare();
        write(new File(notes, "b.txt"), "== Part one ==\nBee **bold**\n----\n[[a/c|to c]]\n");
        write(new File(notes, "a/c.txt"), "== Sea ==\n");
        browser = start().get();
    }

    @Test
    public void noteRenderedIntoTheWebView() throws Exception {
        write(new File(notes, "b.txt"), "== Part one ==\nBee **bold**\n[[a/c|to c]] [[https://example.com/|web]]\n"
                + "{{https://example.com/p.png|pic}}\r\n# one\r\n# two\r\n//last//");
        ViewerActivityLite viewer = open(tapIntent("b"));
        String html = html(viewer);
        assertTrue(html, html.contains("Part one"));
        assertTrue(html, html.contains("<b>bold</b>"));
        assertTrue(html, html.contains("<a href=\"wikimind:a/c\">to c</a>"));
        assertTrue(html, html.contains("<a href=\"https://example.com/\">web</a>"));
        assertTrue(html, html.contains(" src=\"https://example.com/p.png\">"));
        // Lines broken by "\r\n" make one list, and a font marker that ends the note closes its span
        assertTrue(html, html.contains("<li>one</li>\n<li>two</li>"));
        assertTrue(html, html.contains("<i>last</i>"));
    }

    @Test
    public void viewerOfAMissingNoteCloses() {
        Intent intent = new Intent(browser, ViewerActivityLite.class)
                .putExtra("com.galtetor.wikimind.NOTEURL", "/gone.txt");
        assertTrue(open(intent).isFinishing());
    }

    @Test
    public void tocJumpLinksAndHistory() throws Exception {
        ActivityController<ViewerActivityLite> firstController = controller(tapIntent("b"));
        ViewerActivityLite first = firstController.get();

        TextView part = tocItem(first, 1);
        assertEquals("Part one", part.getText().toString().trim());
        part.performClick();
        assertEquals("javascript:gotoLink(1)", shadowOf(web(first)).getLastLoadedUrl());

        // Follow the link to a/c, relative to b's folder, and come back
        assertTrue(follow(first, "wikimind:a/c"));
        Intent toC = shadowOf(first).getNextStartedActivity();
        assertEquals("/a/c.txt", noteUrl(toC));
        ViewerActivityLite second = open(toC);
        firstController.pause().stop();
        assertTrue(html(second).contains("Sea"));
        second.onBackPressed();
        assertTrue(second.isFinishing());
        // Back in b, the contents are b's own again
        firstController.restart().resume();
        assertEquals("Part one", tocItem(first, 1).getText().toString().trim());
        dialog().dismiss();

        menu(first, R.id.viewer_menu_forward);
        Intent forward = shadowOf(first).getNextStartedActivity();
        assertEquals("/a/c.txt", noteUrl(forward));
        assertFalse(forward.getBooleanExtra("com.galtetor.wikimind.OPENNEW", true));

        // From a/c, a plain name stays in folder a, a name with "/" starts at the root
        second = open(forward);
        follow(second, "wikimind:/b");
        assertEquals("/b.txt", noteUrl(shadowOf(second).getNextStartedActivity()));
        follow(second, "wikimind:c");
        assertEquals("/a/c.txt", noteUrl(shadowOf(second).getNextStartedActivity()));

        // Back from the first note goes back to the browser
        menu(first, R.id.viewer_menu_backward);
        assertTrue(first.isFinishing());
    }

    @Test
    public void linkToMissingNoteCreatesIt() throws Exception {
        ViewerActivityLite viewer = open(tapIntent("b"));
        follow(viewer, "wikimind:new%20note");
        assertFalse(new File(notes, "new note.txt").exists());
        ok();
        assertTrue(new File(notes, "new note.txt").isFile());
        assertEquals("/new note.txt", noteUrl(shadowOf(viewer).getNextStartedActivity()));
    }

    @Test
    public void phoneMapWebAndFileLinksGoToTheirApps() throws Exception {
        ViewerActivityLite viewer = open(tapIntent("b"));

        follow(viewer, "tel:0101234");
        Intent dial = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0101234", dial.getDataString());

        follow(viewer, "map:Seoul%20Station");
        assertEquals("geo:0,0?q=Seoul%20Station",
                shadowOf(viewer).getNextStartedActivity().getDataString());

        follow(viewer, "http://example.com/");
        Intent web = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.com/", web.getDataString());
        follow(viewer, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(viewer).getNextStartedActivity().getDataString());

        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/pic.png");
        picture.getParentFile().mkdirs();
        write(picture, "png");
        // FileProvider keeps its roots in a static map that outlives an earlier test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        follow(viewer, "content:" + picture.getAbsolutePath());
        Intent file = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("image/png", file.getType());
        assertEquals("content", file.getData().getScheme());
        assertEquals("png", new String(viewer.getContentResolver().openInputStream(file.getData())
                .readAllBytes()));
    }

    @Test
    public void viewerMenuItems() throws Exception {
        ViewerActivityLite viewer = open(tapIntent("b"));
        FileNode node = FileManager.getInstance().getCurrentNode();

        node.setContent("changed");
        node.setModified(true);
        menu(viewer, R.id.viewer_menu_save);
        assertEquals("changed", read(new File(notes, "b.txt")));
        assertFalse(node.getModified());

        menu(viewer, R.id.viewer_menu_edit);
        assertEquals(EditorActivity.class.getName(), started(viewer));
        menu(viewer, R.id.viewer_menu_settings);
        assertEquals(SettingsActivity.class.getName(), started(viewer));
        menu(viewer, R.id.viewer_menu_help);
        assertEquals(HelpTabActivity.class.getName(), started(viewer));

        menu(viewer, R.id.viewer_menu_startdoc);
        assertEquals("/b.txt", WikiMindConfig.getInstance().getStartDocument());

        menu(viewer, R.id.viewer_menu_fileinfo);
        assertEquals("b", ((TextView) dialog().findViewById(R.id.fileinfo_Name)).getText());
        dialog().dismiss();

        menu(viewer, R.id.viewer_menu_encrypt);
        password("pw");
        ok();
        assertFalse(read(new File(notes, "b.txt")).contains("changed"));
    }

    @Test
    public void backWithUnsavedChangesAsksToSave() throws Exception {
        ViewerActivityLite viewer = open(tapIntent("b"));
        FileNode node = FileManager.getInstance().getCurrentNode();
        node.setContent("edited");
        node.setModified(true);

        viewer.onBackPressed();
        idle();
        assertFalse(viewer.isFinishing());
        assertTrue(message().endsWith(viewer.getString(R.string.warning_documentNotSaved)));
        ok();
        assertEquals("edited", read(new File(notes, "b.txt")));
        assertTrue(viewer.isFinishing());
        // Leaving steps the link history back to the browser, as without changes
        assertTrue(FileManager.getInstance().getGotoBrowser());
    }

    @Test
    public void encryptedNoteOpensAgainWithItsConfirmedPassword() throws Exception {
        tap(browser, "a");
        nodeMenu(browser, "c", R.id.menuBrowser_context_encryptFile);
        password("pw");
        ok();
        browser.onBackPressed();
        idle();
        WikiMindConfig.getInstance().setAskPasswordOnce(true);

        // The password is asked the first time only: from a link, then from the browser
        ActivityController<ViewerActivityLite> first = controller(tapIntent("b"));
        follow(first.get(), "wikimind:a/c");
        password("pw");
        ok();
        ViewerActivityLite c = open(shadowOf(first.get()).getNextStartedActivity());
        first.pause().stop();
        c.onBackPressed();
        first.restart().resume();
        // Each viewer reads the note with it, with no warning
        follow(first.get(), "wikimind:a/c");
        assertTrue(html(open(shadowOf(first.get()).getNextStartedActivity())).contains("Sea"));
        assertFalse(dialog().isShowing());
        tap(browser, "a");
        assertTrue(html(open(tapIntent("c"))).contains("Sea"));
        assertFalse(dialog().isShowing());
    }

    private Intent tapIntent(String name) {
        tap(browser, name);
        return shadowOf(browser).getNextStartedActivity();
    }

    private static ViewerActivityLite open(Intent intent) {
        return controller(intent).get();
    }

    private static ActivityController<ViewerActivityLite> controller(Intent intent) {
        assertEquals(ViewerActivityLite.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewerActivityLite> viewer =
                Robolectric.buildActivity(ViewerActivityLite.class, intent).setup();
        idle();
        return viewer;
    }

    /**
     * Opens the contents from the viewer's menu and gives the row at the position
     */
    private static TextView tocItem(ViewerActivityLite viewer, int position) {
        menu(viewer, R.id.viewer_menu_toc);
        RecyclerView toc = dialog().findViewById(R.id.tocList);
        idle();
        return (TextView) toc.getChildAt(position);
    }

    private static WebView web(ViewerActivityLite viewer) {
        return viewer.findViewById(R.id.viewerWebContent);
    }

    private static String html(ViewerActivityLite viewer) {
        return shadowOf(web(viewer)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Clicks a link of the page, as the WebView hands it to its client
     */
    @SuppressWarnings("deprecation")
    private static boolean follow(ViewerActivityLite viewer, String url) {
        WebViewClient client = shadowOf(web(viewer)).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(web(viewer), url);
        idle();
        return handled;
    }

    private static String started(ViewerActivityLite viewer) {
        return shadowOf(viewer).getNextStartedActivity().getComponent().getClassName();
    }
}
