/*
 * Keeps an in-memory tree of FolderNode and FileNode that mirrors the notes folder on disk, and
 * keeps every change in step in three places: the file system, the tree and WikiMindDao. init
 * reads the whole tree at once. After that, a folder is read again only through prepareFolder when
 * it is flagged for refresh. Each step lists the disk entries, keeps only folders and .txt files,
 * and passes them to updateChildrenNode. Each public operation opens the DAO and closes it in a
 * finally block. The browser and viewer share the selection lists and the link history kept here
 * through the single instance.
 */
package com.galtetor.wikimind.content;

import com.galtetor.wikimind.database.WikiMindDao;
import com.galtetor.wikimind.model.Const;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.task.FileCopyTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The note store: the folder tree of notes under the document location, mirrored in the database
 * by WikiMindDao, with the selection lists of the browser and the viewer's link history.
 * A folder's tree path is "/a/b" and a note's "/a/b/name.txt", while the note's node name is
 * "name". An encrypted note is stored as HEADER, salt, IV and the AES/GCM cipher text of its
 * content, with the key derived from its password.
 */
public class FileManager {
    /**
     * Type codes passed to FolderNode.getChild, as createNewFile(String) does to find a folder by
     * name.
     */
    public static final int NODETYPE_FOLDER = 0;
    public static final int NODETYPE_FILE = 1;

    /**
     * Codes of checkCopyAvailable, in the order of BrowserFragment.MESSAGE_COPY_ERR.
     */
    public static final int ERR_COPY_NONE = 0;
    public static final int ERR_COPY_DUPLICATE = 1;
    public static final int ERR_COPY_SUBFOLDER = 2;

    /**
     * Only disk files ending with this become notes in loadFolder, and a note's node name is its
     * file name with these four characters cut off.
     */
    private static final String EXTENSION = ".txt";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Any file that starts with these bytes is treated as encrypted by hasHeader and isEncrypted.
     * In UTF-8 they are eight bytes, so the salt starts at offset 8.
     */
    private static final byte[] HEADER = "WMCRYPT1".getBytes(UTF8);
    /**
     * Salt at offsets 8 to 23 and IV at 24 to 35, so the cipher text of an encrypted note starts
     * at byte 36.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    /**
     * Created on the first getInstance and never replaced; init refills the same object.
     */
    private static FileManager instance;

    private File baseDir;
    private File imageDir;
    /**
     * Its name is empty and its path is "/", so setPaths gives its children "/x" and not "//x".
     */
    private FolderNode rootNode;
    private FileNode currentNode;
    /**
     * null means nothing is selected. NodeListAdapter treats null that way too.
     */
    private List<FileNode> selectedNodes;
    private List<FileNode> selectedCopyNodes;
    private List<FileNode> selectedMoveNodes;
    /**
     * Notes opened in the viewer; linkIndex is the one shown, -1 when back in the browser.
     */
    private List<FileNode> linkHistory = new ArrayList<FileNode>();
    private int linkIndex = -1;

    /**
     * Creates the shared instance on first use; init() fills it.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Builds the whole tree again from WikiMindConfig's document location, with notes under
     * Const.basedir and camera images under Const.baseimage, and clears the current node, the
     * selections and the link history. WikiMindDao must have been created.
     */
    public void init() {
        String location = WikiMindConfig.getInstance().getDocumentLocation();
        baseDir = new File(location, Const.basedir);
        imageDir = new File(location, Const.baseimage);
        // mkdirs returns false when the folder already exists, so its result is not used.
        baseDir.mkdirs();
        imageDir.mkdirs();

        rootNode = new FolderNode();
        rootNode.setName("");
        rootNode.setPath("/");
        rootNode.setAbsolutePath(baseDir.getAbsolutePath());
        currentNode = rootNode;
        // The selections and the history point at nodes of the old tree, so they are dropped along
        // with it.
        selectedNodes = null;
        selectedCopyNodes = null;
        selectedMoveNodes = null;
        linkHistory.clear();
        linkIndex = -1;

        // One open and close covers the whole recursive load, because loadFolder calls
        // updateChildrenNode without opening the DAO itself.
        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            loadTree(rootNode);
        } catch (IOException e) {
            // The error is only printed, and init still returns normally.
            e.printStackTrace();
        } finally {
            dao.close();
        }
    }

    /**
     * @return the folder of the notes, the root node's folder
     */
    public File getBaseDir() {
        return baseDir;
    }

    /**
     * @return the root folder node, path "/"
     */
    public FolderNode getRootNode() {
        return rootNode;
    }

    /**
     * @return the node shown last, a folder in the browser or a note in the viewer
     */
    public FileNode getCurrentNode() {
        return currentNode;
    }

    /**
     * Makes the node current, reading a folder's children first when it needs a refresh.
     */
    public void setCurrentNode(FileNode node) throws IOException {
        if (node instanceof FolderNode) {
            // The folder is read before the assignment, so if reading throws, the current node
            // stays unchanged.
            prepareFolder((FolderNode) node);
        }
        currentNode = node;
    }

    /**
     * @return the current node when it is a folder, else the folder of the current note
     */
    public FolderNode getCurrentFolder() {
        if (currentNode instanceof FolderNode) {
            return (FolderNode) currentNode;
        }
        // A note's parent is always a folder, because loadFolder and addNode attach nodes only to
        // folders.
        return (FolderNode) currentNode.getParent();
    }

    public List<FileNode> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(List<FileNode> nodes) {
        // The list is kept as given, not copied, so the caller's later changes to it show here.
        selectedNodes = nodes;
    }

    public List<FileNode> getSelectedCopyNodes() {
        return selectedCopyNodes;
    }

    public void setSelectedCopyNodes(List<FileNode> nodes) {
        selectedCopyNodes = nodes;
    }

    public List<FileNode> getSelectedMoveNodes() {
        return selectedMoveNodes;
    }

    public void setSelectedMoveNodes(List<FileNode> nodes) {
        selectedMoveNodes = nodes;
    }

    /**
     * Finds a node by tree path, e.g. "/a/b" or "/a/b/name.txt". Empty segments are skipped, so
     * "//name.txt" is "/name.txt", and folders on the way are read when they need a refresh.
     *
     * @return the node, or null when nothing is there
     */
    public FileNode getNodeByPath(String path) {
        // Example: "/a/b.txt" splits into "", "a" and "b.txt". The empty segment is skipped, "a"
        // is matched among the root's children, and then "b.txt" among the children of a. For "/"
        // no segment is left and the root is returned.
        FileNode node = rootNode;
        try {
            for (String segment : path.split("/")) {
                if (segment.length() == 0) {
                    continue;
                }
                // A note has no children, so a path that goes on past a note finds nothing.
                if (!(node instanceof FolderNode)) {
                    return null;
                }
                FolderNode folder = (FolderNode) node;
                prepareFolder(folder);
                node = null;
                for (FileNode child : folder.getChildren()) {
                    // Segments are matched against disk file names, not node names, so a note's
                    // segment must include ".txt".
                    if (new File(child.getAbsolutePath()).getName().equals(segment)) {
                        node = child;
                        break;
                    }
                }
                if (node == null) {
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return node;
    }

    /**
     * Finds a node by its absolute file path under the base folder.
     *
     * @return the node, or null when the path is outside the notes or nothing is there
     */
    public FileNode getNodeByAbsolutePath(String absolutePath) {
        String base = baseDir.getAbsolutePath();
        if (!absolutePath.startsWith(base)) {
            return null;
        }
        // Example: with base "/s/notes", "/s/notes/a/b.txt" becomes "/a/b.txt". That is a tree
        // path, because the root's absolute path is the base.
        return getNodeByPath(absolutePath.substring(base.length()));
    }

    /**
     * @return whether the name can name a note or a folder: not blank, not starting with "." and
     * without any of \ / : * ? " < > |
     */
    public boolean checkFilenameAvailable(String name) {
        // Examples: "a b" passes, while "   ", ".hidden" and "x/y" fail. The four backslashes in
        // the Java string form one escaped backslash in the regex class.
        return name.trim().length() > 0 && !name.startsWith(".")
                && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /**
     * Creates a folder on disk and adds its node to the parent and to the database.
     *
     * @return the new folder, or null when the name is taken
     */
    public File createNewFolder(FolderNode parent, String name) throws IOException {
        File file = new File(parent.getAbsolutePath(), name);
        // The test is by exact name, so a folder "a" and a note "a.txt" can both exist. Here the
        // name itself is not checked against checkFilenameAvailable.
        if (file.exists()) {
            return null;
        }
        if (!file.mkdir()) {
            throw new IOException("Can not create " + file);
        }
        FolderNode node = new FolderNode();
        // A new folder is empty, so it is marked as loaded and needs no disk listing.
        node.setNeedRefresh(false);
        // A folder has no extension, so its node name and its file name are the same.
        addNode(parent, node, name, name);
        return file;
    }

    /**
     * Creates an empty note "name.txt" on disk and adds its node to the parent and to the database.
     *
     * @return the new file, or null when the name is taken
     */
    public File createNewFile(FolderNode parent, String name) throws IOException {
        File file = new File(parent.getAbsolutePath(), name + EXTENSION);
        if (file.exists()) {
            return null;
        }
        if (!file.createNewFile()) {
            throw new IOException("Can not create " + file);
        }
        // The node name lacks ".txt" while the file name has it, the same split that loadFolder
        // makes.
        addNode(parent, new FileNode(), name, file.getName());
        return file;
    }

    /**
     * Creates the note of a link, e.g. "/a/b/name.txt", with any folder of the path that is
     * missing.
     *
     * @return the new file, or null when the note is there already
     */
    public File createNewFile(String treePath) throws IOException {
        // Example: "/a/b/n.txt" gives "", "a", "b" and "n.txt". The loop walks "a" and "b", making
        // each one that is missing, and "n.txt" becomes "n". The last segment must end with
        // ".txt", because four characters are cut off without a check.
        String[] segments = treePath.split("/");
        FolderNode folder = rootNode;
        for (int i = 0; i < segments.length - 1; i++) {
            if (segments[i].length() == 0) {
                continue;
            }
            if (!folder.isFolderExists(segments[i])) {
                createNewFolder(folder, segments[i]);
            }
            // getChild finds the folder both when it existed and when createNewFolder has just
            // added it to this folder's children.
            folder = (FolderNode) folder.getChild(segments[i], NODETYPE_FOLDER);
        }
        String fileName = segments[segments.length - 1];
        return createNewFile(folder, fileName.substring(0, fileName.length() - EXTENSION.length()));
    }

    /**
     * Renames a note or a folder on disk, in the tree and in the database.
     *
     * @throws IOException when the name is not allowed or taken, or the rename fails
     */
    public void renameFile(FileNode node, String newName) throws IOException {
        File file = new File(node.getAbsolutePath());
        // Notes get the extension added, so renaming note "a" to "b" targets "b.txt".
        String fileName = node instanceof FolderNode ? newName : newName + EXTENSION;
        File target = new File(file.getParentFile(), fileName);
        // The checks run in order, so renameTo is tried only for an allowed name whose target is
        // free. Any failure throws before the node is touched.
        if (!checkFilenameAvailable(newName) || target.exists() || !file.renameTo(target)) {
            throw new IOException("Can not rename " + file + " to " + fileName);
        }
        // The old path is kept before setPaths replaces it, so the DAO can find the rows stored
        // under it.
        String prevPath = node.getPath();
        node.setName(newName);
        // setPaths also recurses into loaded children, so their paths follow a renamed folder.
        setPaths(node, fileName);

        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            dao.renameFile(node, prevPath, node.getPath());
            // renameFile clears the parent-encrypted mark, which a rename keeps.
            if (node.isParentEncrypted()) {
                dao.encryptFile(node);
            }
        } finally {
            dao.close();
        }
    }

    /**
     * Deletes a note, or a folder with its contents, from disk, the tree and the database.
     */
    public void deleteFile(FileNode node) throws IOException {
        File file = new File(node.getAbsolutePath());
        // Failures inside the recursion are ignored. Only whether the top file still exists
        // afterwards decides success, and on failure the node stays in the tree and the database.
        deleteRecursive(file);
        if (file.exists()) {
            throw new IOException("Can not delete " + file);
        }
        ((FolderNode) node.getParent()).getChildren().remove(node);

        // The database row goes only after the disk and the tree have both dropped the node.
        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            dao.removeFile(node);
        } finally {
            dao.close();
        }
    }

    /**
     * Reads the note's content into the node, decrypting it with the node's password when the file
     * is encrypted.
     *
     * @param record true for the user's own reading in the viewer: the note then gets its row in
     *               the database if it has none
     * @throws IOException when the file can not be read or the password does not open it
     */
    public void readFile(FileNode node, boolean record) throws IOException {
        // The decision rests on the file's first bytes, not on the node's encrypted flag, so the
        // password is used only when the file itself carries HEADER.
        byte[] data = readBytes(new File(node.getAbsolutePath()));
        if (hasHeader(data)) {
            try {
                node.setContent(decrypt(data, node.getPassword()));
            } catch (GeneralSecurityException e) {
                // With a wrong password the derived key differs and the GCM tag check fails with a
                // GeneralSecurityException, which is wrapped here.
                throw new IOException("Can not decrypt " + node.getPath(), e);
            }
        } else {
            node.setContent(new String(data, UTF8));
        }

        if (record) {
            WikiMindDao dao = WikiMindDao.getInstance();
            dao.open();
            try {
                dao.readFile(node);
            } finally {
                dao.close();
            }
        }
    }

    /**
     * Writes the node's content to its file, encrypted with its password when the node is marked
     * encrypted, and brings the database's encryption flags in step with the node.
     *
     * @param record true for the user's own save in the viewer or editor: the node is then no
     *               longer modified
     */
    public void saveFile(FileNode node, boolean record) throws IOException {
        byte[] data;
        // The node's flag decides, not the current file, so saveFile is the step that turns plain
        // text into cipher text or back. encryptFolder and decryptFolder rely on this.
        if (node.isEncrypted()) {
            try {
                // Each save draws a new salt and IV, so saving the same text twice writes
                // different bytes.
                data = encrypt(node.getContent(), node.getPassword());
            } catch (GeneralSecurityException e) {
                throw new IOException("Can not encrypt " + node.getPath(), e);
            }
        } else {
            data = node.getContent().getBytes(UTF8);
        }
        // The stream is opened in overwrite mode, so the new bytes replace the whole previous
        // content.
        OutputStream os = new FileOutputStream(node.getAbsolutePath());
        try {
            os.write(data);
        } finally {
            os.close();
        }

        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            // This runs first so the node has its row before the encryption flags are written.
            dao.readFile(node);
            if (node.isEncrypted()) {
                dao.encryptFile(node);
            } else {
                dao.decryptFile(node);
            }
            if (record) {
                dao.writeFile(node);
            }
        } finally {
            dao.close();
        }
        // Cleared only after the file and the database are both done, so an exception earlier
        // leaves the node marked modified.
        if (record) {
            node.setModified(false);
        }
    }

    /**
     * Tells from the file whether a note is encrypted and sets the node's flag; a folder keeps the
     * flag the database gave it.
     *
     * @return the node's encrypted flag
     */
    public boolean isEncrypted(FileNode node) throws IOException {
        if (!(node instanceof FolderNode)) {
            File file = new File(node.getAbsolutePath());
            byte[] head = new byte[HEADER.length];
            boolean encrypted = false;
            // Files shorter than HEADER, such as a new empty note, count as plain.
            if (file.length() >= HEADER.length) {
                InputStream is = new FileInputStream(file);
                try {
                    // A single read may return fewer bytes than asked for, and then the note
                    // counts as plain.
                    encrypted = is.read(head) == HEADER.length && Arrays.equals(head, HEADER);
                } finally {
                    is.close();
                }
            }
            node.setEncrypted(encrypted);
        }
        // A folder returns the flag it already had, without touching the disk.
        return node.isEncrypted();
    }

    /**
     * Checks the node's password: a folder's against the database, a note's by opening its file.
     * A note whose file is not encrypted needs none.
     */
    public boolean confirmPassword(FileNode node) throws IOException {
        if (node instanceof FolderNode) {
            WikiMindDao dao = WikiMindDao.getInstance();
            dao.open();
            try {
                // The password goes to the DAO as UTF-8 bytes, the same form encryptFolder stores.
                return dao.confirmPassword((FolderNode) node, node.getPassword().getBytes(UTF8));
            } finally {
                dao.close();
            }
        }
        byte[] data = readBytes(new File(node.getAbsolutePath()));
        if (!hasHeader(data)) {
            // A plain file passes with any password, even when the node is flagged encrypted.
            return true;
        }
        try {
            // The text is discarded; only whether the tag check succeeds matters.
            decrypt(data, node.getPassword());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Stores the folder's password and flags in the database, and encrypts with that password
     * every note and folder inside it that has no password of its own, marking them
     * parent-encrypted.
     */
    public void encryptFolder(FolderNode folder) throws IOException {
        String password = folder.getPassword();
        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            // The folder's own password and flags are stored before any child is rewritten.
            dao.encryptFolder(folder, password.getBytes(UTF8));
        } finally {
            dao.close();
        }

        for (FileNode child : folder.getChildren()) {
            // Example: a child with its own password is skipped, a plain child is encrypted and
            // marked, and a child marked parent-encrypted from before is encrypted again with this
            // password.
            if (child.isEncrypted() && !child.isParentEncrypted()) {
                continue;
            }
            // The password is set only for this step, so the recursive encryptFolder and saveFile
            // can read it from the child, and it is cleared again afterwards.
            child.setPassword(password);
            if (child instanceof FolderNode) {
                child.setEncrypted(true);
                child.setParentEncrypted(true);
                // The recursion stores the sub-folder in the DAO with the same password and treats
                // its children the same way.
                encryptFolder((FolderNode) child);
            } else {
                // The content is loaded as plain text first. If the file already carries HEADER,
                // readFile decrypts it with the password just set.
                readFile(child, false);
                // The flags are set between the read and the save, so saveFile writes cipher text
                // and records the flags in the DAO.
                child.setEncrypted(true);
                child.setParentEncrypted(true);
                saveFile(child, false);
            }
            child.setPassword(null);
        }
    }

    /**
     * Decrypts with the folder's password every note and folder inside it that is marked
     * parent-encrypted, then clears the folder's password and flags in the database. The caller
     * has confirmed the password.
     */
    public void decryptFolder(FolderNode folder) throws IOException {
        String password = folder.getPassword();
        for (FileNode child : folder.getChildren()) {
            // Only children encrypted through this folder are undone; those with their own
            // password stay as they are.
            if (!child.isParentEncrypted()) {
                continue;
            }
            child.setPassword(password);
            if (child instanceof FolderNode) {
                // The sub-folder's children and its database flags are cleared before its own node
                // flags are reset.
                decryptFolder((FolderNode) child);
                child.setEncrypted(false);
                child.setParentEncrypted(false);
            } else {
                // readFile decrypts with the folder's password, and saveFile then writes plain
                // text because the flags were cleared in between.
                readFile(child, false);
                child.setEncrypted(false);
                child.setParentEncrypted(false);
                saveFile(child, false);
            }
            child.setPassword(null);
        }

        // The folder's flags in the database are cleared last, after every child has been
        // rewritten.
        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            dao.decryptFolder(folder);
        } finally {
            dao.close();
        }
    }

    /**
     * @return {sub-folders, files, bytes} found in the folder at any depth
     */
    public int[] getDeepChildCount(FolderNode folder) {
        int[] count = new int[3];
        // countDeep starts inside the folder, so the folder itself is not counted. The slots are 0
        // folders, 1 files and 2 bytes.
        countDeep(new File(folder.getAbsolutePath()), count);
        return count;
    }

    /**
     * @return {folders, files, bytes} of the nodes themselves and all they hold
     */
    public int[] getDeepChildCount(List<FileNode> nodes) {
        // Each node counts itself here. Example: a list holding folder F with two notes gives {1,
        // 2, bytes}, while getDeepChildCount(F) gives {0, 2, bytes}.
        int[] count = new int[3];
        for (FileNode node : nodes) {
            countFile(new File(node.getAbsolutePath()), count);
        }
        return count;
    }

    /**
     * @return the number of files at the path: 1 for a file, every file inside for a folder
     */
    public int countFileInPath(File path) {
        int[] count = new int[3];
        countFile(path, count);
        // Only slot 1 is returned, and it counts every file on disk, not only notes; moveFileNode
        // uses it for its progress step.
        return count[1];
    }

    /**
     * Tells whether the nodes can be pasted into the folder.
     *
     * @return ERR_COPY_NONE, ERR_COPY_DUPLICATE when a name is already in the folder, or
     * ERR_COPY_SUBFOLDER when the folder is a source folder or inside one
     */
    public int checkCopyAvailable(List<FileNode> nodes, FolderNode dest) {
        // The first node that fails decides the result. For each node the sub-folder test comes
        // before the duplicate test.
        for (FileNode node : nodes) {
            // Example: pasting "/a" into "/a/b" is refused because "/a/b" starts with "/a/". The
            // added "/" keeps "/ab" from matching "/a".
            if (node instanceof FolderNode && (dest.getPath().equals(node.getPath())
                    || dest.getPath().startsWith(node.getPath() + "/"))) {
                return ERR_COPY_SUBFOLDER;
            }
            // Duplicates are judged on disk by file name, so pasting into the folder that already
            // holds the node also counts as a duplicate.
            if (new File(dest.getAbsolutePath(), new File(node.getAbsolutePath()).getName()).exists()) {
                return ERR_COPY_DUPLICATE;
            }
        }
        return ERR_COPY_NONE;
    }

    /**
     * Copies a note, or a folder with its contents, into the folder dest, adding the copies to the
     * tree and the database with the source's encryption and password. Copied notes that were
     * parent-encrypted keep their cipher text as notes encrypted on their own.
     */
    public void copyFileNode(FileNode src, FileNode dest, FileCopyTask task) throws IOException {
        File srcFile = new File(src.getAbsolutePath());
        FileNode node;
        if (src instanceof FolderNode) {
            node = new FolderNode();
            ((FolderNode) node).setNeedRefresh(false);
            // mkdir also fails when the name exists, the case that checkCopyAvailable's duplicate
            // test catches ahead of time.
            if (!new File(dest.getAbsolutePath(), srcFile.getName()).mkdir()) {
                throw new IOException("Can not create folder in " + dest.getAbsolutePath());
            }
        } else {
            node = new FileNode();
            copyFile(srcFile, new File(dest.getAbsolutePath(), srcFile.getName()));
            // One progress step for each note copied.
            task.publishProgressByExternal(1);
        }
        // The copy keeps the source's node name and its disk file name.
        addNode((FolderNode) dest, node, src.getName(), srcFile.getName());

        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            // This gives the source its row before its properties are copied onto the new node.
            dao.readFile(src);
            dao.copyFileProperties(src, node);
        } finally {
            dao.close();
        }

        if (src instanceof FolderNode) {
            // The loop runs over a copy of the children list, so nodes added during the recursion
            // do not change it.
            for (FileNode child : new ArrayList<FileNode>(((FolderNode) src).getChildren())) {
                copyFileNode(child, node, task);
            }
        }
    }

    /**
     * Moves a note, or a folder with its contents, into the folder dest, on disk, in the tree and
     * in the database. A node moved out of its encrypted folder keeps its cipher text as its own.
     */
    public void moveFileNode(FileNode src, FileNode dest, FileCopyTask task) throws IOException {
        File srcFile = new File(src.getAbsolutePath());
        // Counted before the rename, because the source path is gone afterwards.
        int count = countFileInPath(srcFile);
        // One rename moves a whole folder with everything in it, so no per-file work is done on
        // disk.
        if (!srcFile.renameTo(new File(dest.getAbsolutePath(), srcFile.getName()))) {
            throw new IOException("Can not move " + srcFile + " to " + dest.getAbsolutePath());
        }
        String prevPath = src.getPath();
        ((FolderNode) src.getParent()).getChildren().remove(src);
        src.setParent(dest);
        ((FolderNode) dest).addChild(src);
        // The node is relinked first, because setPaths reads the new parent. It then rewrites the
        // paths of this node and its loaded descendants.
        setPaths(src, srcFile.getName());
        // Only the moved node's flag is cleared. Its file, and the flags of nodes inside it, stay
        // as they were.
        src.setParentEncrypted(false);

        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            dao.renameFile(src, prevPath, src.getPath());
        } finally {
            dao.close();
        }
        // Progress is reported once, with all the moved files together.
        task.publishProgressByExternal(count);
    }

    /**
     * Copies everything inside the folder src into the folder dest, as plain files, e.g. every
     * note and image from one document location to another.
     *
     * @param task reports each copied file, or null
     */
    public void copyRootPath(String src, String dest, FileCopyTask task) throws IOException {
        File destDir = new File(dest);
        destDir.mkdirs();
        // listFiles gives null when src is not a readable folder. Then nothing is copied, but dest
        // has still been created.
        File[] files = new File(src).listFiles();
        if (files != null) {
            for (File file : files) {
                File target = new File(destDir, file.getName());
                // Every file is copied, notes or not, and the tree and the database are left
                // untouched.
                if (file.isDirectory()) {
                    copyRootPath(file.getAbsolutePath(), target.getAbsolutePath(), task);
                } else {
                    copyFile(file, target);
                    if (task != null) {
                        task.publishProgressByExternal(1);
                    }
                }
            }
        }
    }

    /**
     * Adds the note as the newest entry of the link history, dropping the entries ahead of the
     * current one.
     */
    public void appendLinkNode(FileNode node) {
        // Example: with history A, B, C at index 0, appending D drops C and B and leaves A, D at
        // index 1.
        while (linkHistory.size() > linkIndex + 1) {
            linkHistory.remove(linkHistory.size() - 1);
        }
        linkHistory.add(node);
        linkIndex = linkHistory.size() - 1;
    }

    /**
     * @return whether the viewer shows a note of the history, so stepping back is possible (from
     * the first note back to the browser)
     */
    public boolean isPrevLinkNode() {
        return linkIndex >= 0;
    }

    /**
     * Steps back in the link history.
     *
     * @return the note now shown, or null when back in the browser
     */
    public FileNode getPrevLinkNode() {
        // Callers check isPrevLinkNode first. From index 0 this reaches -1, where getGotoBrowser
        // turns true.
        linkIndex--;
        return linkIndex >= 0 ? linkHistory.get(linkIndex) : null;
    }

    /**
     * @return whether a note lies ahead in the link history
     */
    public boolean isNextLinkNode() {
        // At index -1 with a non-empty history this is true, so going forward from the browser
        // returns to the first note.
        return linkIndex < linkHistory.size() - 1;
    }

    /**
     * Steps forward in the link history.
     *
     * @return the note now shown
     */
    public FileNode getNextLinkNode() {
        // Callers check isNextLinkNode first, because get past the end throws
        // IndexOutOfBoundsException.
        linkIndex++;
        return linkHistory.get(linkIndex);
    }

    /**
     * @return whether the link history has been stepped back to the browser
     */
    public boolean getGotoBrowser() {
        return linkIndex < 0;
    }

    /**
     * @return whether the first note of the link history, the one opened from the browser, is
     * shown
     */
    public boolean getGotoHome() {
        return linkIndex == 0;
    }

    /**
     * Gives a new camera image path in the images folder, advancing and saving
     * WikiMindConfig's cameraImageSeq.
     */
    public String getCameraImageName() {
        WikiMindConfig config = WikiMindConfig.getInstance();
        File file;
        do {
            // The number is raised before each test, so names already in use are skipped. Example:
            // seq 4 with camera5.jpg present gives camera6.jpg and seq 6, saved once after the
            // loop.
            config.setCameraImageSeq(config.getCameraImageSeq() + 1);
            file = new File(imageDir, "camera" + config.getCameraImageSeq() + ".jpg");
        } while (file.exists());
        config.savePreferences();
        return file.getAbsolutePath();
    }

    /**
     * Reads the folder's children from disk when it needs a refresh.
     */
    private void prepareFolder(FolderNode folder) throws IOException {
        // Loaded folders are left as they are, so moving around the tree does not scan the disk
        // again.
        if (folder.isNeedRefresh()) {
            WikiMindDao dao = WikiMindDao.getInstance();
            dao.open();
            try {
                loadFolder(folder);
            } finally {
                dao.close();
            }
        }
    }

    /**
     * Reads the folder's sub-folders and notes from disk and matches them with the database.
     */
    private void loadFolder(FolderNode folder) throws IOException {
        // The children are rebuilt from scratch. Old child objects still held in the selections or
        // the history are then no longer in the tree.
        folder.getChildren().clear();
        File[] files = new File(folder.getAbsolutePath()).listFiles();
        // A folder that is missing or unreadable gives null and ends up empty.
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    FolderNode child = new FolderNode();
                    child.setName(name);
                    child.setParent(folder);
                    setPaths(child, name);
                    folder.addChild(child);
                } else if (name.endsWith(EXTENSION)) {
                    FileNode child = new FileNode();
                    child.setName(name.substring(0, name.length() - EXTENSION.length()));
                    child.setParent(folder);
                    setPaths(child, name);
                    folder.addChild(child);
                }
            }
        }
        // No open here; the DAO must already be open, as prepareFolder and init arrange.
        WikiMindDao.getInstance().updateChildrenNode(folder);
        // Set only after the DAO step succeeds, so an exception leaves the folder to be read again
        // next time.
        folder.setNeedRefresh(false);
    }

    /**
     * Loads the folder and every folder inside it. The database must be open.
     */
    private void loadTree(FolderNode folder) throws IOException {
        // Depth first, so after init every folder is loaded and prepareFolder finds no work unless
        // a folder is flagged again.
        loadFolder(folder);
        for (FileNode child : folder.getChildren()) {
            if (child instanceof FolderNode) {
                loadTree((FolderNode) child);
            }
        }
    }

    /**
     * Names a new node, puts it under the parent and gives it its database row.
     */
    private void addNode(FolderNode parent, FileNode node, String name, String fileName)
            throws IOException {
        node.setName(name);
        node.setParent(parent);
        // The parent is set first, because setPaths reads it.
        setPaths(node, fileName);
        parent.addChild(node);

        WikiMindDao dao = WikiMindDao.getInstance();
        dao.open();
        try {
            // The row is created after the tree insert, so a DAO failure leaves the node in the
            // tree.
            dao.createFile(node);
        } finally {
            dao.close();
        }
    }

    /**
     * Sets the tree path and absolute path of a node from its parent, and those of the loaded
     * nodes inside it.
     */
    private void setPaths(FileNode node, String fileName) {
        FileNode parent = node.getParent();
        String parentPath = parent.getPath();
        // Example: parent "/" with "a" gives "/a", and parent "/a" with "b.txt" gives "/a/b.txt",
        // never "//a".
        node.setPath((parentPath.endsWith("/") ? parentPath : parentPath + "/") + fileName);
        node.setAbsolutePath(new File(parent.getAbsolutePath(), fileName).getAbsolutePath());
        if (node instanceof FolderNode) {
            for (FileNode child : ((FolderNode) node).getChildren()) {
                // A child's file name is the last part of its old absolute path, which stays
                // right; only the part before it changes.
                setPaths(child, new File(child.getAbsolutePath()).getName());
            }
        }
    }

    /**
     * Adds the file, or the folder's sub-folders, files and bytes, to count.
     */
    private void countFile(File file, int[] count) {
        if (file.isDirectory()) {
            // The folder itself goes into slot 0, and then its contents are counted.
            count[0]++;
            countDeep(file, count);
        } else {
            count[1]++;
            // The long length is narrowed by the compound assignment, so byte totals past
            // Integer.MAX_VALUE wrap around.
            count[2] += file.length();
        }
    }

    /**
     * Adds everything inside the folder to count.
     */
    private void countDeep(File folder, int[] count) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                countFile(file, count);
            }
        }
    }

    private void deleteRecursive(File file) {
        // Contents go before the folder, because File.delete removes only empty folders. For a
        // plain file listFiles gives null, which ends the recursion, and delete failures are
        // ignored.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    private void copyFile(File src, File dest) throws IOException {
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the file, which ends the loop.
                while ((count = is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    private byte[] readBytes(File file) throws IOException {
        // The whole file is held in memory before it is decoded or decrypted.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
        return os.toByteArray();
    }

    private boolean hasHeader(byte[] data) {
        // Only the first HEADER.length bytes are compared, and shorter data counts as plain.
        return data.length >= HEADER.length
                && Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER);
    }

    /**
     * @return HEADER, a random salt and IV, then the AES/GCM cipher text of the text, keyed by
     * PBKDF2 from the password and salt
     */
    private byte[] encrypt(String text, String password) throws GeneralSecurityException {
        // A new salt and IV on each call give each save its own key, and GCM needs an IV that is
        // never reused with a key.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
        // doFinal appends the 128-bit tag to the cipher text, so body is 16 bytes longer than the
        // UTF-8 text.
        byte[] body = cipher.doFinal(text.getBytes(UTF8));

        // Example: a 100-byte text is written as 8 + 16 + 12 + 116 = 152 bytes.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(HEADER, 0, HEADER.length);
        os.write(salt, 0, salt.length);
        os.write(iv, 0, iv.length);
        os.write(body, 0, body.length);
        return os.toByteArray();
    }

    /**
     * @throws GeneralSecurityException when the password is wrong
     */
    private String decrypt(byte[] data, String password) throws GeneralSecurityException {
        // With an 8-byte HEADER the salt starts at 8, the IV at 24 and the body at 36, the same
        // layout encrypt writes.
        int saltStart = HEADER.length;
        int ivStart = saltStart + SALT_LENGTH;
        int bodyStart = ivStart + IV_LENGTH;
        byte[] salt = Arrays.copyOfRange(data, saltStart, ivStart);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt),
                new GCMParameterSpec(128, data, ivStart, IV_LENGTH));
        // doFinal checks the tag before it returns any text, so a wrong key throws and no text
        // comes back.
        return new String(cipher.doFinal(data, bodyStart, data.length - bodyStart), UTF8);
    }

    private SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        // PBKDF2 with HMAC-SHA1 over 10000 rounds gives 256 bits, used directly as an AES-256 key.
        // The same password and salt always give the same key, which decrypt relies on.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
