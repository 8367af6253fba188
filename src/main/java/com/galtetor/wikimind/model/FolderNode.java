/*
 * Extends the file node with an ordered child list and its own refresh flag. Children can be
 * looked up by position, or by name with an optional file-or-folder filter.
 */
package com.galtetor.wikimind.model;

import com.galtetor.wikimind.content.FileManager;

import java.util.LinkedList;
import java.util.List;

public class FolderNode extends FileNode{

	/**
	 * getChildren hands out this same list, so changes made through it change the folder.
	 */
	private List<FileNode> children = new LinkedList<FileNode>();
	/**
	 * Starts true, so a new folder reports that a refresh is needed until setNeedRefresh(false) is
	 * called.
	 */
	private boolean needRefresh = true; 

	
	public FolderNode() {

	}
	
	
	public List<FileNode> getChildren() {
		return children;
	}
	
	public void addChild(FileNode childNode) {
		children.add(childNode);
	}
	
	public void insertChild(int position, FileNode childNode) {
		children.add(position, childNode);
	}
	
	public FileNode getChild(int position) {
		return children.get(position);
	}
	
	/**
	 * Returns the first child whose name equals name, or null. NODETYPE_FILE skips folders,
	 * NODETYPE_FOLDER skips non-folders, and any other type searches both; child names must be
	 * non-null.
	 */
	public FileNode getChild(String name, int type) {
		FileNode target = null;
		for (FileNode child : children) {
			if (type == FileManager.NODETYPE_FILE) {
				if (child instanceof FolderNode) {
					continue;
				}
			} 
			else if (type == FileManager.NODETYPE_FOLDER) {
				if (!(child instanceof FolderNode)) {
					continue;
				}
			}
			
			if (child.getName().equals(name)) {
				target = child;
				break;
			}
		}
		return target;
	}


	public boolean isFileExists(String name) {
		boolean exists = false;
		for (FileNode child : children) {
			if (!(child instanceof FolderNode)) {
				if (child.getName().equals(name)) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	public boolean isFolderExists(String name) {
		boolean exists = false;
		for (FileNode child : children) {
			if (child instanceof FolderNode) {
				if (child.getName().equals(name)) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}
	
	public void setNeedRefresh(boolean need) {
		needRefresh = need;
	}
	
	public boolean isNeedRefresh() {
		return needRefresh;
	}
}
