/*
 * Models one node in a note tree: a name, relative and absolute paths, content, a password and
 * encryption flags, a parent link, the editor position and sync metadata. Every method just reads
 * or writes fields, with no validation or side effects, so callers alone keep these values
 * consistent.
 */
package com.galtetor.wikimind.model;

import java.util.Date;

/**
 * Fields start at Java defaults: null references, false flags and zero positions until a setter
 * runs.
 */
public class FileNode {
	private Integer fileKey;
	private String nodePath;
	private String absolutePath;
	private String nodeName;
	private String password;
	private String content;
	private boolean encrypted;
	private boolean modified;
	private boolean refresh;
	/**
	 * Only setParent writes this link, and FolderNode.addChild does not touch it, so the
	 * child-to-parent and parent-to-child sides are set separately.
	 */
	private FileNode parent;
	private Date whenCreated;
	private int scrollLoc;
	private int editStart;
	private int editEnd;
	private boolean parentEncrypted;
	private String googleSyncId;
	private Date googleSyncDate;

	public void setFileKey(Integer fileKey) {
		this.fileKey = fileKey;
	}
	
	public Integer getFileKey() {
		return this.fileKey;
	}
	
	public void setPath(String path) {
		this.nodePath = path;
	}
	
	public String getPath() {
		return this.nodePath;
	}
	
	public void setAbsolutePath(String path) {
		this.absolutePath = path;
	}

	public String getAbsolutePath() {
		return this.absolutePath;
	}

	public void setName(String name) {
		this.nodeName = name;
	}
	
	public String getName() {
		return this.nodeName;
	}
	
	public void setPassword(String pw) {
		this.password = pw;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getContent() {
		return this.content;
	}
	
	public void setEncrypted(boolean encrypt) {
		this.encrypted = encrypt;	
	}
	
	/**
	 * getEncrypted and isEncrypted read the same field, so either spelling gives the same answer;
	 * the same holds for the parent-encrypted and modified pairs.
	 */
	public boolean getEncrypted() {
		return this.encrypted;	
	}
	
	public boolean isEncrypted() {
		return this.encrypted;	
	}

	public void setParentEncrypted(boolean encrypt) {
		this.parentEncrypted = encrypt;	
	}
	public boolean getParentEncrypted() {
		return this.parentEncrypted;
	}
	
	public boolean isParentEncrypted() {
		return this.parentEncrypted;
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean getModified() {
		return this.modified;
	}
	
	public boolean isModified() {
		return this.modified;
	}
	
	/**
	 * This flag is separate from the needRefresh flag that FolderNode keeps, so calling setRefresh
	 * on a folder leaves isNeedRefresh unchanged.
	 */
	public void setRefresh(boolean need) {
		this.refresh = need;
	}
	
	public boolean needRefresh() {
		return this.refresh;
	}
	
	public void setParent(FileNode parent) {
		this.parent = parent;
	}
	
	public FileNode getParent() {
		return this.parent;
	}
	
	public void setWhenCreated(Date when) {
		this.whenCreated = when;
	}
	
	public Date getWhenCreated() {
		return this.whenCreated;
	}
	
	public void setScrollLoc(int loc) {
		this.scrollLoc = loc;
	}
	
	public int getScrollLoc() {
		return this.scrollLoc;
	}
	
	public void setEditStart(int loc) {
		this.editStart = loc;
	}
	
	public int getEditStart() {
		return this.editStart;
	}
	
	public void setEditEnd(int loc) {
		this.editEnd = loc;
	}
	
	public int getEditEnd() {
		return this.editEnd;
	}

	
	/**
	 * Sets scroll position and selection bounds in one call. For example, (120, 5, 9) stores
	 * scrollLoc 120, editStart 5 and editEnd 9. Nothing checks that the start is at or before the
	 * end.
	 */
	public void setCurrentEditLoc(int scrollLoc, int editStart, int editEnd) {
		this.scrollLoc = scrollLoc;
		this.editStart = editStart;
		this.editEnd = editEnd;
	}
	

	public String getGoogleSyncId() {
		return this.googleSyncId;
	}

	public void setGoogleSyncId(String id) {
		this.googleSyncId = id;
	}
	
	public Date getGoogleSyncDate() {
		return this.googleSyncDate;
	}

	public void setGoogleSyncDate(Date date) {
		this.googleSyncDate = date;
	}
}
