package com.galtetor.wikimind.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtetor.wikimind.activity.WikiMindActivity;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.task.FileCopyTask;
import com.galtetor.wikimind.util.ApiRequestHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The note store's rules, on the store that WikiMindActivity sets up over a temporary document
 * location: the tree on disk and in the database, pasting, encryption and the link history.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule
    public TemporaryFolder location = new TemporaryFolder();

    private WikiMindActivity activity;
    private FileManager fm;
    private FolderNode root;

    @Before
    public void setUp() {
        ApiRequestHandler.SERVERURL = "http://127.0.0.1:1";
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(WikiMindConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("documentLocation", location.getRoot().getAbsolutePath()).commit();
        activity = Robolectric.buildActivity(WikiMindActivity.class).setup().get();
        fm = FileManager.getInstance();
        root = fm.getRootNode();
    }

    @Test
    public void createLookUpRenameAndDelete() throws Exception {
        File folderFile = fm.createNewFolder(root, "a");
        assertEquals(new File(location.getRoot(), "notes/a"), folderFile);
        assertNull("name taken", fm.createNewFolder(root, "a"));
        FolderNode a = (FolderNode) fm.getNodeByPath("/a");
        assertTrue(fm.createNewFile(a, "memo").isFile());
        assertNull("name taken", fm.createNewFile(a, "memo"));
        assertFalse(fm.checkFilenameAvailable("x/y"));

        // Empty segments are skipped, a note's node name has no ".txt"
        FileNode memo = fm.getNodeByPath("//a/memo.txt");
        assertEquals("memo", memo.getName());
        assertSame(a, fm.getNodeByAbsolutePath(folderFile.getAbsolutePath()));
        assertNull(fm.getNodeByPath("/a/none.txt"));

        fm.renameFile(a, "b");
        assertTrue(new File(location.getRoot(), "notes/b/memo.txt").isFile());
        assertEquals("/b/memo.txt", memo.getPath());
        try {
            fm.renameFile(memo, "x/y");
            fail();
        } catch (IOException expected) {
        }

        // A new build from disk finds the renamed note under its database row
        Integer key = memo.getFileKey();
        fm.init();
        assertEquals(key, fm.getNodeByPath("/b/memo.txt").getFileKey());

        fm.deleteFile(fm.getNodeByPath("/b"));
        assertFalse(new File(location.getRoot(), "notes/b").exists());
        assertNull(fm.getNodeByPath("/b/memo.txt"));
    }

    @Test
    public void pasteRefusesDuplicateAndSubfolderThenCopiesAndMoves() throws Exception {
        fm.createNewFolder(root, "src");
        FolderNode src = (FolderNode) fm.getNodeByPath("/src");
        fm.createNewFolder(src, "sub");
        fm.createNewFile((FolderNode) fm.getNodeByPath("/src/sub"), "m");
        fm.createNewFile(src, "n");
        FileNode n = fm.getNodeByPath("/src/n.txt");
        n.setContent("text");
        fm.saveFile(n, true);
        fm.createNewFolder(root, "dst");
        FolderNode dst = (FolderNode) fm.getNodeByPath("/dst");

        List<FileNode> sources = Arrays.<FileNode>asList(src);
        assertEquals(FileManager.ERR_COPY_DUPLICATE, fm.checkCopyAvailable(sources, root));
        assertEquals(FileManager.ERR_COPY_SUBFOLDER,
                fm.checkCopyAvailable(sources, (FolderNode) fm.getNodeByPath("/src/sub")));
        assertEquals(FileManager.ERR_COPY_NONE, fm.checkCopyAvailable(sources, dst));

        assertEquals("2 / 2", paste(false, dst, src));
        assertEquals("text", read(new File(location.getRoot(), "notes/dst/src/n.txt")));
        assertNotNull(fm.getNodeByPath("/dst/src/sub/m.txt"));
        assertSame(n, fm.getNodeByPath("/src/n.txt"));

        assertEquals("1 / 1", paste(true, dst, n));
        assertFalse(new File(location.getRoot(), "notes/src/n.txt").exists());
        assertSame(n, fm.getNodeByPath("/dst/n.txt"));
        assertNull(fm.getNodeByPath("/src/n.txt"));
    }

    @Test
    public void encryptedNoteIsUnreadableOnDiskAndOpensOnlyWithItsPassword() throws Exception {
        fm.createNewFile(root, "secret");
        FileNode note = fm.getNodeByPath("/secret.txt");
        note.setContent("top secret");
        note.setPassword("pw");
        note.setEncrypted(true);
        fm.saveFile(note, false);
        File file = new File(note.getAbsolutePath());
        assertFalse(read(file).contains("top secret"));

        // The database keeps the flag for the next build
        fm.init();
        note = fm.getNodeByPath("/secret.txt");
        assertTrue(note.isEncrypted());
        note.setPassword("wrong");
        assertFalse(fm.confirmPassword(note));
        try {
            fm.readFile(note, true);
            fail();
        } catch (IOException expected) {
        }

        note.setPassword("pw");
        assertTrue(fm.confirmPassword(note));
        fm.readFile(note, true);
        assertEquals("top secret", note.getContent());

        note.setEncrypted(false);
        fm.saveFile(note, false);
        assertEquals("top secret", read(file));
        assertFalse(fm.isEncrypted(note));
    }

    @Test
    public void folderEncryptionCoversItsNotesUntilDecrypted() throws Exception {
        fm.createNewFolder(root, "vault");
        FolderNode vault = (FolderNode) fm.getNodeByPath("/vault");
        fm.createNewFile(vault, "n");
        FileNode n = fm.getNodeByPath("/vault/n.txt");
        n.setContent("plain");
        fm.saveFile(n, true);

        vault.setPassword("pw");
        vault.setEncrypted(true);
        fm.encryptFolder(vault);
        assertTrue(n.isParentEncrypted());
        assertFalse(read(new File(n.getAbsolutePath())).contains("plain"));
        n.setPassword("pw");
        assertTrue(fm.confirmPassword(n));
        vault.setPassword("wrong");
        assertFalse(fm.confirmPassword(vault));

        vault.setPassword("pw");
        assertTrue(fm.confirmPassword(vault));
        fm.decryptFolder(vault);
        assertEquals("plain", read(new File(n.getAbsolutePath())));
        assertFalse(n.isEncrypted());
    }

    @Test
    public void lookAlikeFolderKeepsItsRowThroughRefreshRenameAndDelete() throws Exception {
        fm.createNewFolder(root, "a_b");
        fm.createNewFolder(root, "acb");
        fm.createNewFolder((FolderNode) fm.getNodeByPath("/acb"), "x");
        FolderNode x = (FolderNode) fm.getNodeByPath("/acb/x");
        x.setPassword("pw");
        x.setEncrypted(true);
        fm.encryptFolder(x);

        // The "_" of "a_b" matches only itself, so "acb/x" keeps its row with the password
        fm.init();
        x = (FolderNode) fm.getNodeByPath("/acb/x");
        x.setPassword("pw");
        assertTrue(fm.confirmPassword(x));
        fm.renameFile(fm.getNodeByPath("/a_b"), "new");
        assertTrue(fm.confirmPassword(x));
        fm.renameFile(fm.getNodeByPath("/new"), "a_b");
        fm.deleteFile(fm.getNodeByPath("/a_b"));
        assertTrue(fm.confirmPassword(x));
    }

    @Test
    public void linkHistoryStepsBackAndForwardAndDropsTheBranchAhead() {
        FileNode a = new FileNode();
        FileNode b = new FileNode();
        fm.appendLinkNode(a);
        fm.appendLinkNode(b);
        assertSame(a, fm.getPrevLinkNode());
        assertSame(b, fm.getNextLinkNode());
        assertFalse(fm.isNextLinkNode());

        fm.getPrevLinkNode();
        fm.appendLinkNode(new FileNode());
        assertFalse("b was dropped", fm.isNextLinkNode());
        assertSame(a, fm.getPrevLinkNode());
        assertTrue(fm.isPrevLinkNode());
        assertNull("back in the browser", fm.getPrevLinkNode());
        assertFalse(fm.isPrevLinkNode());
    }

    /**
     * Pastes the nodes into the folder as BrowserFragment does, with FileCopyTask run at once.
     *
     * @return the progress count the dialog shows at the end
     */
    private String paste(boolean move, FolderNode dest, FileNode... nodes) {
        String[] paths = new String[nodes.length + 1];
        paths[0] = dest.getAbsolutePath();
        for (int i = 0; i < nodes.length; i++) {
            paths[i + 1] = nodes[i].getAbsolutePath();
        }
        TextView count = new TextView(activity);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new FileCopyTask(activity, new Dialog(activity), count, new ProgressBar(activity), move, null)
                .execute(paths);
        shadowOf(Looper.getMainLooper()).idle();
        return count.getText().toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
