/*
 * Keeps the FileNode table in step with an in-memory tree of FileNode and FolderNode objects. Rows
 * are matched to nodes by path and by the isExternal flag, which is read from WikiMindConfig when
 * the first reference opens. open and close keep a reference count so nested callers share one
 * writable database, and every other public method needs db to be open, except showFileNode and
 * initForTest, which open their own reference. updateChildrenNode reconciles a folder's rows with
 * its children, while removeFile and renameFile act on a path and everything below it through an
 * escaped LIKE pattern. Methods share one ContentValues, and each one clears it before filling it.
 */
package com.galtetor.wikimind.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WikiMindDao {
	private static String deleteQuery;

	// FileKey, ParentKey, FileName, FilePath, isFolder, isEncrypted,
	// isParentEncrypted, Password, isExternal, WhenCreated, SyncId, WhenSynced
	private static String[] fileNodeColumns = { "fileKey", "parentKey",
			"fileName", "filePath", "isFolder", "isEncrypted",
			"isParentEncrypted", "password", "isExternal", "whenCreated",
			"syncId", "whenSyncGD" };
	/**
	 * Each index is the position of its column in fileNodeColumns. Every query here that reads by
	 * these indexes passes that whole array as its projection, so the array and the indexes must
	 * change together.
	 */
	private static int COLUMN_FILEKEY = 0;
	private static int COLUMN_PARENTKEY = 1;
	private static int COLUMN_FILENAME = 2;
	private static int COLUMN_FILEPATH = 3;
	private static int COLUMN_ISFOLDER = 4;
	private static int COLUMN_ISENCRYPTED = 5;
	private static int COLUMN_ISPARENTENCRYPTED = 6;
	private static int COLUMN_PASSWORD = 7;
	private static int COLUMN_ISEXTERNAL = 8;
	private static int COLUMN_WHENCREATED = 9;
	private static int COLUMN_SYNCID = 10;
	private static int COLUMN_WHENSYNCED = 11;

	// FileKey, HistorySeq, RefDate, isModified
	private static String[] fileHistoryColumns = { "fileKey", "historySeq",
			"refDate", "isModified" };
	/**
	 * Positions in fileHistoryColumns, in the same way as the FileNode indexes above.
	 */
	private static int HISTORYCOLUMN_FILEKEY = 0;
	private static int HISTORYCOLUMN_HISTORYSEQ = 1;
	private static int HISTORYCOLUMN_REFDATE = 2;
	private static int HISTORYCOLUMN_ISMODIFIED = 3;

	/**
	 * Set by the constructor, so getInstance returns null until a Dao is built and the most
	 * recently built one after that.
	 */
	private static WikiMindDao instance;

	public static WikiMindDao getInstance() {
		return instance;
	}

	private WikiMindDBHelper helper;
	private Context context;
	private SQLiteDatabase db;
	private FileManager fileManager;
	private ContentValues values;
	/**
	 * Counts the open calls not yet matched by close. The database handle lives while this is
	 * above zero.
	 */
	private int referenceCount;
	/**
	 * Cached on the first open and sent as "1" or "0" in every path query.
	 */
	private boolean external;

	public WikiMindDao(Context ctx) {
		instance = this;

		this.context = ctx;
		// Version 4 makes the helper run onUpgrade on a database stored as version 1, 2 or 3.
		helper = new WikiMindDBHelper(context, "wikimind.db", null, 4);
		fileManager = FileManager.getInstance();
		values = new ContentValues();

		referenceCount = 0;

		prepareQuery();
	}

	public void open() throws SQLException {
		// Only the first open fetches the database and reads the storage setting. A changed
		// setting therefore takes effect only after the count drops to zero and the database is
		// opened again.
		if (referenceCount == 0) {
			db = helper.getWritableDatabase();

			external = WikiMindConfig.getInstance().getUseExternalMemory();
		}
		referenceCount++;
	}

	public void close() throws SQLException {
		// Every close must pair with an open. The shared handle is closed only when the last
		// reference goes.
		referenceCount--;
		if (referenceCount == 0) {
			db.close();
		}
	}

	/**
	 * Reconciles the stored rows under a folder with its child nodes. Children are first marked
	 * unbound, then bound to matching rows. Rows that match no node are deleted, and children left
	 * unbound get new rows.
	 */
	public void updateChildrenNode(FolderNode node) throws IOException,
			SQLException {

		// A key of -1 marks a child as not yet bound to a row, which the matching loop below
		// relies on.
		List<FileNode> children = node.getChildren();
		Iterator<FileNode> it = children.iterator();
		while (it.hasNext()) {
			it.next().setFileKey(-1);
		}

		// The pattern is path + "/%", its wildcards escaped. For example, "/a" gives "/a/%", which
		// matches "/a/b" and "/a/b/c". A folder with no parent uses "/%".
		String query = "filePath like ? escape '\\' and isExternal=?";

		// For the root the pattern is "/%", and "%" also matches the empty string. The root's own
		// row "/" is therefore returned and reaches the equals branch below. For "/a", the
		// folder's own row does not match "/a/%".
		Cursor result = db.query("FileNode", fileNodeColumns, query,
				new String[] {
						descendantPattern(node.getParent() == null ? "" : node.getPath()),
						Integer.toString(external ? 1 : 0) }, null,
				null, null);
		if (result != null) {
			while (result.moveToNext()) {
				String filepath = result.getString(COLUMN_FILEPATH);

				// only direct children of this folder
				if (filepath.indexOf("/", node.getPath().length() + 1) < 0) {
					String filename = result.getString(COLUMN_FILENAME);
					FileNode item = null;
					boolean find = false;
					if (filepath.equals(node.getPath())) {
						item = node;
						find = true;
					} else {
						Iterator<FileNode> itChildren = children.iterator();
						while (itChildren.hasNext()) {
							FileNode temp = itChildren.next();
							// Only children still marked -1 can match, so each child is bound to
							// at most one row. A second row with the same name is removed. A note
							// and a folder of the same name each keep their own row.
							if (temp.getFileKey() == -1
									&& temp.getName().equals(filename)
									&& (temp instanceof FolderNode) == (result.getInt(COLUMN_ISFOLDER) == 1)) {
								item = temp;
								find = true;
								break;
							}
						}
					}

					// Copies the stored metadata onto the node it was bound to. A stored sync time
					// of 0 becomes a null sync date.
					if (item != null) {
						item.setFileKey(result.getInt(COLUMN_FILEKEY));
						item.setWhenCreated(new Date(result
								.getLong(COLUMN_WHENCREATED)));
						item.setEncrypted(result.getInt(COLUMN_ISENCRYPTED) == 1);
						item.setParentEncrypted(result
								.getInt(COLUMN_ISPARENTENCRYPTED) == 1);
						item.setGoogleSyncId(result.getString(COLUMN_SYNCID));
						item.setGoogleSyncDate(result
								.getLong(COLUMN_WHENSYNCED) != 0 ? new Date(
								result.getLong(COLUMN_WHENSYNCED)) : null);
					}

					// Deletes a row that no node claimed, together with all rows below its path.
					if (!find) {
						this.removeFile(result.getInt(COLUMN_FILEKEY),
								result.getString(COLUMN_FILEPATH));
					}
				}
			}
			result.close();
		}

		// Children still marked -1 had no row on disk, so each one gets a new row and key from
		// createFile.
		it = children.iterator();
		while (it.hasNext()) {
			FileNode item = it.next();
			if (item.getFileKey() == -1) {
				this.createFile(item);
			}
		}
	}

	public void createFile(FileNode node) throws IOException, SQLException {
		values.clear();

		// Called before node.isEncrypted() is read just below.
		fileManager.isEncrypted(node);

		values.put(fileNodeColumns[COLUMN_FILENAME], node.getName());
		values.put(fileNodeColumns[COLUMN_FILEPATH], node.getPath());
		values.put(fileNodeColumns[COLUMN_ISENCRYPTED],
				node.isEncrypted() ? 1 : 0);
		values.put(fileNodeColumns[COLUMN_ISEXTERNAL], external);
		// The creation time is the file's last-modified time on disk, which java.io.File reports
		// as 0 when the file does not exist.
		values.put(fileNodeColumns[COLUMN_WHENCREATED], (new File(node.getAbsolutePath())).lastModified());

		if (node instanceof FolderNode) {
			values.put(fileNodeColumns[COLUMN_ISFOLDER], true);
		} else {
			values.put(fileNodeColumns[COLUMN_ISFOLDER], false);
		}

		db.insert("FileNode", null, values);

		// Taken from the stored value, so the node and its row hold the same time.
		node.setWhenCreated(new Date(values.getAsLong(fileNodeColumns[COLUMN_WHENCREATED])));

		// Reads the new key back by path and storage flag. If no row is found, the node keeps the
		// key it had.
		String query = "filePath=? and isExternal=?";
		Cursor result = db.query("FileNode", new String[] { "fileKey" }, query,
				new String[] { node.getPath(),
						Integer.toString(external ? 1 : 0) }, null, null, null,
				null);

		if (result != null) {
			if (result.moveToNext()) {
				node.setFileKey(result.getInt(0));
			}
			result.close();
		}
	}

	/**
	 * Copies the encryption flag and password from src's row onto node's row, and sets node's
	 * in-memory flag to match. Both nodes must already have keys.
	 */
	public void copyFileProperties(FileNode src, FileNode node)
			throws IOException, SQLException {
		values.clear();

		Cursor result = db.query("FileNode", fileNodeColumns, "fileKey=?",
				new String[] { src.getFileKey().toString() }, null, null, null);

		if (result != null) {
			if (result.moveToNext()) {
				values.put(fileNodeColumns[COLUMN_ISENCRYPTED],
						result.getInt(COLUMN_ISENCRYPTED));
				values.put(fileNodeColumns[COLUMN_PASSWORD],
						result.getString(COLUMN_PASSWORD));

				node.setEncrypted(result.getInt(COLUMN_ISENCRYPTED) != 0);
			}
			result.close();
		}

		db.update("FileNode", values, "fileKey=?",
				new String[] { node.getFileKey().toString() });
	}

	public void writeFile(FileNode node) throws SQLException {
	}

	public void readFile(FileNode node) throws IOException, SQLException {
		// Creates a row only for a node that has no key or still carries the -1 left by
		// reconciliation.
		if (node.getFileKey() == null || node.getFileKey() < 0) {
			this.createFile(node);
		}
	}

	/**
	 * Matches rows by path and storage flag, not by the fileKey argument. For "/a" it removes "/a"
	 * and then everything under "/a/%". Each FileHistory delete runs before the FileNode delete,
	 * because its subquery finds keys through FileNode rows that must still exist.
	 */
	public void removeFile(int fileKey, String filePath) throws SQLException {
		db.delete("FileHistory",
				"fileKey in (select fileKey from FileNode "
						+ "where filePath=? and isExternal=?)", new String[] {
						filePath, Integer.toString(external ? 1 : 0) });
		db.delete("FileNode", "filePath=? and isExternal=?", new String[] {
				filePath, Integer.toString(external ? 1 : 0) });
		db.delete("FileHistory",
				"fileKey in (select fileKey from FileNode "
						+ "where filePath like ? escape '\\' and isExternal=?)",
				new String[] { descendantPattern(filePath),
						Integer.toString(external ? 1 : 0) });
		db.delete("FileNode", "filePath like ? escape '\\' and isExternal=?",
				new String[] { descendantPattern(filePath),
						Integer.toString(external ? 1 : 0) });
	}

	public void removeFile(FileNode node) throws SQLException {
		assert node.getParent().getFileKey() >= 0;

		removeFile(node.getFileKey(), node.getPath());
	}

	/**
	 * Rewrites every descendant path by swapping its prefix, then updates the node's own row. With
	 * prevPath "/a" and newPath "/b", "/a/x/y" becomes "/b" plus "/x/y", giving "/b/x/y".
	 */
	public void renameFile(FileNode node, String prevPath, String newPath)
			throws SQLException {

		Cursor result = db.query("FileNode", fileNodeColumns,
				"filePath like ? escape '\\' and isExternal=?",
				new String[] { descendantPattern(prevPath),
						Integer.toString(external ? 1 : 0) }, null,
				null, null);

		values.clear();
		if (result != null) {
			while (result.moveToNext()) {
				String filePath = result.getString(COLUMN_FILEPATH);
				StringBuffer buf = new StringBuffer(newPath);
				buf.append(filePath.substring(prevPath.length()));

				values.clear();
				values.put(fileNodeColumns[COLUMN_FILEPATH], buf.toString());

				db.update("FileNode", values, "fileKey=?",
						new String[] { result.getString(COLUMN_FILEKEY) });
			}
			result.close();
		}

		// The renamed row also takes the new name and the parent's key, and its isParentEncrypted
		// flag is reset to false.
		values.clear();
		values.put(fileNodeColumns[COLUMN_FILEPATH], newPath);
		values.put(fileNodeColumns[COLUMN_FILENAME], node.getName());
		values.put(fileNodeColumns[COLUMN_PARENTKEY], node.getParent()
				.getFileKey());
		values.put(fileNodeColumns[COLUMN_ISPARENTENCRYPTED], false);

		db.update("FileNode", values, "filePath=? and isExternal=?",
				new String[] { prevPath, Integer.toString(external ? 1 : 0) });

	}

	/**
	 * Updates by key alone, so the node must already have a row and a key.
	 */
	public void encryptFile(FileNode node) throws IOException, SQLException {
		values.clear();
		values.put(fileNodeColumns[COLUMN_ISENCRYPTED], 1);
		values.put(fileNodeColumns[COLUMN_ISPARENTENCRYPTED],
				node.isParentEncrypted() ? 1 : 0);

		db.update("FileNode", values, "fileKey=?",
				new String[] { node.getFileKey().toString() });
	}

	public void decryptFile(FileNode node) throws IOException, SQLException {
		values.clear();
		values.put(fileNodeColumns[COLUMN_ISENCRYPTED], 0);
		values.put(fileNodeColumns[COLUMN_ISPARENTENCRYPTED], 0);

		db.update("FileNode", values, "fileKey=?",
				new String[] { node.getFileKey().toString() });
	}

	public void encryptFolder(FolderNode node, byte[] rawKey)
			throws IOException, SQLException {

		// A folder with no key and no row gets its row from createFile.
		if (node.getFileKey() == null) {
			// Looks for an existing folder row by path first, so a folder that already has a row
			// is bound to it instead of getting a duplicate.
			Cursor result = db.query("FileNode", fileNodeColumns,
					"filePath=? and isFolder=? and isExternal=?", new String[] {
							node.getPath(), "1",
							Integer.toString(external ? 1 : 0) }, null, null,
					null, null);

			if (result != null) {
				if (result.moveToNext()) {
					node.setFileKey(result.getInt(COLUMN_FILEKEY));
				}
				result.close();
			}
			if (node.getFileKey() == null) {
				this.createFile(node);
			}
		}

		values.clear();
		// Stores the node's current password string on the folder's row.
		values.put(fileNodeColumns[COLUMN_PASSWORD], node.getPassword());
		values.put(fileNodeColumns[COLUMN_ISENCRYPTED], true);
		values.put(fileNodeColumns[COLUMN_ISPARENTENCRYPTED],
				node.isParentEncrypted());

		db.update("FileNode", values, "fileKey=?",
				new String[] { Integer.toString(node.getFileKey()) });
	}

	/**
	 * Binds or creates the row as encryptFolder does, then clears the password to "" and resets
	 * both encryption flags.
	 */
	public void decryptFolder(FolderNode node) throws IOException, SQLException {
		if (node.getFileKey() == null) {
			Cursor result = db.query("FileNode", fileNodeColumns,
					"filePath=? and isFolder=? and isExternal=?", new String[] {
							node.getPath(), "1",
							Integer.toString(external ? 1 : 0) }, null, null,
					null, null);

			if (result != null) {
				if (result.moveToNext()) {
					node.setFileKey(result.getInt(COLUMN_FILEKEY));
				}
				result.close();
			}
			if (node.getFileKey() == null) {
				this.createFile(node);
			}
		}

		values.clear();
		values.put(fileNodeColumns[COLUMN_PASSWORD], "");
		values.put(fileNodeColumns[COLUMN_ISENCRYPTED], false);
		values.put(fileNodeColumns[COLUMN_ISPARENTENCRYPTED], false);

		db.update("FileNode", values, "fileKey=?",
				new String[] { Integer.toString(node.getFileKey()) });
	}

	public boolean confirmPassword(FolderNode node, byte[] rawKey)
			throws IOException, SQLException {
		// Returns false when the query gives no cursor, when no folder row has this path, or when
		// the stored password differs from the node's.
		boolean matched = true;

		Cursor result = db.query("FileNode", fileNodeColumns,
				"filePath=? and isFolder=? and isExternal=?", new String[] {
						node.getPath(), "1",
						Integer.toString(external ? 1 : 0) }, null, null, null,
				null);

		if (result != null) {
			if (result.moveToNext()) {
				if (!result.getString(COLUMN_PASSWORD).equals(
						node.getPassword()))
					matched = false;
			} else {
				matched = false;
			}
			result.close();
		} else {
			matched = false;
		}

		return matched;
	}

	/**
	 * Returns null when the parent has no folder row for the current storage.
	 */
	public String getParentPassword(FileNode node) {
		String password = null;
		FileNode parent = node.getParent();

		Cursor result = db.query("FileNode", new String[] { "password" },
				"filePath=? and isFolder=? and isExternal=?", new String[] {
						parent.getPath(), "1",
						Integer.toString(external ? 1 : 0) }, null, null, null,
				null);

		if (result != null) {
			if (result.moveToNext()) {
				password = result.getString(0);
			}
			result.close();
		}

		return password;
	}

	/**
	 * Records the node's sync id and the current time as its sync time.
	 */
	public void createSyncNode(FileNode node) {
		values.clear();
		values.put(fileNodeColumns[COLUMN_SYNCID], node.getGoogleSyncId());
		values.put(fileNodeColumns[COLUMN_WHENSYNCED], new Date().getTime());

		db.update("FileNode", values, "fileKey=?",
				new String[] { Integer.toString(node.getFileKey()) });
	}
	
	/**
	 * Stores the node's own sync date, not the current time.
	 */
	public void updateSyncDate(FileNode node){
		values.clear();
		values.put(fileNodeColumns[COLUMN_WHENSYNCED], node.getGoogleSyncDate().getTime());
		
		db.update("FileNode", values, "fileKey=?", 
				new String[] { Integer.toString(node.getFileKey())});
	}
	
	/**
	 * The LIKE pattern of every path below the given one, with the path's own "\", "%" and "_"
	 * escaped so that they match only themselves.
	 */
	private static String descendantPattern(String path) {
		// Escapes "\" first, so the backslashes added for "%" and "_" are not doubled. For
		// example, "a_b" becomes "a\_b/%".
		return path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
	}

	private void prepareQuery() {

	}

	/**
	 * Opens and closes its own reference. A row whose parent key or file name is null throws inside
	 * the try and is printed as a stack trace.
	 */
	public void showFileNode() throws SQLException {
		open();

		Cursor result = db.query("FileNode", fileNodeColumns, null, null, null,
				null, null);
		if (result != null) {
			while (result.moveToNext()) {
				try {
					System.out.println(result.getString(COLUMN_FILEKEY)
							+ "/"
							+ new String(result.getString(COLUMN_PARENTKEY).getBytes("utf-8"),
									"euc-kr")
							+ "/"
							+ new String(result.getString(COLUMN_FILENAME).getBytes("utf-8"),
									"euc-kr") + "/" + result.getString(COLUMN_FILEPATH) + "/"
							+ result.getString(COLUMN_ISFOLDER) + "/" + result.getString(COLUMN_ISENCRYPTED)
							+ "/" + result.getString(COLUMN_ISPARENTENCRYPTED) + "/"
							+ result.getString(COLUMN_PASSWORD));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result.close();
		}
		close();
	}

	/**
	 * Runs the same GoogleSync drop and syncId column addition as the helper's version 3
	 * migration, under its own open and close. Any exception is printed rather than swallowed.
	 */
	public void initForTest(){
		open();
		StringBuffer bufGoogleSync = new StringBuffer();
		try {
			bufGoogleSync.append("drop table GoogleSync;");
			db.execSQL(bufGoogleSync.toString());

			StringBuffer bufSyncId = new StringBuffer();
			bufSyncId
					.append("ALTER TABLE FileNode ADD COLUMN syncId varchar(1000);");

			db.execSQL(bufSyncId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		close();
	}

}
