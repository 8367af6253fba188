/*
 * Creates and upgrades the SQLite schema used for the file tree. FileNode holds one row per note
 * or folder under an autoincrement fileKey, and FileHistory holds rows keyed by fileKey and
 * historySeq. onCreate builds both tables and seeds two root rows. onUpgrade branches on the
 * stored version, rebuilding tables for version 1 and replacing the GoogleSync table with a syncId
 * column for versions 1 to 3. Each migration helper swallows exceptions, so a statement that fails
 * ends the rest of its try block without any signal.
 */
package com.galtetor.wikimind.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WikiMindDBHelper extends SQLiteOpenHelper {

	/**
	 * Name and version pass straight to SQLiteOpenHelper. On the first writable open it runs
	 * onCreate for a new file, or onUpgrade when the stored version is lower.
	 */
	public WikiMindDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer bufFileNode = new StringBuffer();
		bufFileNode.append("create table FileNode (");
		// AUTOINCREMENT keeps SQLite from reusing the keys of deleted rows for new ones.
		bufFileNode.append("fileKey integer primary key autoincrement,");
		bufFileNode.append("parentKey integer,");
		bufFileNode.append("fileName varchar(256) not null,");
		bufFileNode.append("filePath varchar(256) not null,");
		bufFileNode.append("isFolder boolean not null,");
		bufFileNode.append("isEncrypted boolean,");
		bufFileNode.append("isParentEncrypted boolean,");
		bufFileNode.append("password char(64),");
		// One table holds both storage trees. Rows with the same path are told apart by this flag,
		// which every query in WikiMindDao filters on.
		bufFileNode.append("isExternal boolean, ");
		bufFileNode.append("syncGD boolean, ");
		bufFileNode.append("syncId varchar(1000), ");
		// "long" and "boolean" are not SQLite type names. By SQLite's affinity rules these columns
		// get NUMERIC affinity and store integers.
		bufFileNode.append("whenSyncGD long, ");
		bufFileNode.append("whenCreated long not null);");

		StringBuffer bufFileHistory = new StringBuffer();
		bufFileHistory.append("create table FileHistory (");
		bufFileHistory.append("fileKey integer not null,");
		bufFileHistory.append("historySeq integer,");
		bufFileHistory.append("refDate long not null,");
		bufFileHistory.append("isModified boolean,");
		// The composite key allows one history entry per sequence number per file.
		bufFileHistory.append("primary key (fileKey, historySeq));");

		db.execSQL(bufFileNode.toString());
		db.execSQL(bufFileHistory.toString());

		// Runs after both tables exist, so the root rows go into the new FileNode table.
		insertInitFiles(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases do not fall through, so each case lists every step its version needs.
		switch (oldVersion) {
		case 1:
			// The rebuilt FileNode table has no syncId column, so migrateFrom3 runs next to add
			// it.
			migrateFrom1(db);
			migrateFrom3(db);
			// Dropping FileNode emptied it, so the two root rows are seeded again.
			insertInitFiles(db);
			break;
		case 2:
			migrateFrom3(db);
			break;
		case 3:
			migrateFrom3(db);
			break;
		}
	}

	/**
	 * Seeds two root rows, both with path "/": key 1 marked external and key 0 marked internal.
	 * The explicit fileKey values override autoincrement.
	 */
	private void insertInitFiles(SQLiteDatabase db) {
		// Root
		ContentValues values = new ContentValues();
		values.put("fileKey", 1);
		values.put("fileName", "");
		values.put("filePath", "/");
		values.put("isEncrypted", false);
		values.put("whenCreated", new Date().getTime());
		values.put("isFolder", true);
		values.put("isEncrypted", false);
		values.put("isParentEncrypted", false);
		values.put("isExternal", true);
		db.insert("FileNode", null, values);

		// Reuses the same ContentValues, so the second row differs from the first only in key and
		// isExternal.
		values.put("fileKey", 0);
		values.put("isExternal", false);
		db.insert("FileNode", null, values);
	}

	/**
	 * Inserts a folder's row before recursing into its children, so a parent is always written
	 * before what lies beneath it. parentKey and isExternal are not set here.
	 */
	private void insertCurrentFiles(SQLiteDatabase db, FileNode root) {
		ContentValues values = new ContentValues();
		values.put("fileName", root.getName());
		values.put("filePath", root.getPath());
		values.put("isEncrypted", root.isEncrypted());
		values.put("whenCreated", new Date().getTime());

		if (root instanceof FolderNode) {
			values.put("isFolder", true);
			db.insert("FileNode", null, values);

			List<FileNode> children = ((FolderNode) root).getChildren();
			Iterator<FileNode> it = children.iterator();
			while (it.hasNext()) {
				FileNode node = it.next();
				insertCurrentFiles(db, node);
			}
		} else {
			values.put("isFolder", false);
			db.insert("FileNode", null, values);
		}
	}

	/**
	 * Each drop-and-create pair has its own try, so a failure on FileNode does not skip the
	 * rebuild of FileHistory. Dropping a table discards all of its rows.
	 */
	private void migrateFrom1(SQLiteDatabase db) {

		StringBuffer query = new StringBuffer();
		try {
			query.append("drop table FileNode;");
			db.execSQL(query.toString());

			StringBuffer query1 = new StringBuffer();
			query1.append("create table FileNode (");
			query1.append("fileKey integer primary key autoincrement,");
			query1.append("parentKey integer,");
			query1.append("fileName varchar(256) not null,");
			query1.append("filePath varchar(256) not null,");
			query1.append("isFolder boolean not null,");
			query1.append("isEncrypted boolean,");
			query1.append("isParentEncrypted boolean,");
			query1.append("password char(64),");
			query1.append("isExternal boolean, ");
			query1.append("syncGD boolean, ");
			query1.append("whenSyncGD long, ");
			query1.append("whenCreated long not null);");

			db.execSQL(query1.toString());
		} catch (Exception e) {
			// do nothing
		}

		StringBuffer query1 = new StringBuffer();
		try {
			query1.append("drop table FileHistory;");
			db.execSQL(query1.toString());

			StringBuffer query2 = new StringBuffer();
			query2.append("create table FileHistory (");
			query2.append("fileKey integer not null,");
			query2.append("historySeq integer,");
			query2.append("refDate long not null,");
			query2.append("isModified boolean,");
			query2.append("primary key (fileKey, historySeq));");

			db.execSQL(query2.toString());
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Replaces GoogleSync with an empty table holding one row per fileKey.
	 */
	private void migrateFrom2(SQLiteDatabase db) {
		StringBuffer bufGoogleSync = new StringBuffer();
		try {
			bufGoogleSync.append("drop table GoogleSync;");
			db.execSQL(bufGoogleSync.toString());

			StringBuffer bufGoogleSync1 = new StringBuffer();
			bufGoogleSync1.append("create table GoogleSync (");
			bufGoogleSync1.append("fileKey integer primary key,");
			bufGoogleSync1.append("googleId char(128),");
			bufGoogleSync1.append("etag char(128),");
			bufGoogleSync1.append("lastSync long);");

			db.execSQL(bufGoogleSync1.toString());
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Drops GoogleSync, then adds the nullable syncId column to FileNode, keeping the FileNode
	 * rows that already exist.
	 */
	private void migrateFrom3(SQLiteDatabase db) {
		StringBuffer bufGoogleSync = new StringBuffer();
		try {
			bufGoogleSync.append("drop table GoogleSync;");
			db.execSQL(bufGoogleSync.toString());

			StringBuffer bufSyncId = new StringBuffer();
			bufSyncId
					.append("ALTER TABLE FileNode ADD COLUMN syncId varchar(1000);");

			db.execSQL(bufSyncId.toString());
		} catch (Exception e) {
			// do nothing
		}
	}

}
