/*
 * Gathers app-wide constants: build flags, font slot indices, folder and sync names, and server
 * base addresses.
 */
package com.galtetor.wikimind.model;

public class Const {
	/**
	 * Both flags are compile-time constants, so any code guarded by them is fixed when the app is
	 * built.
	 */
	public static final boolean ISTEST = false;
		
	public static final boolean isPreRelease = false;

	/**
	 * The font indices run consecutively from 0 to 10, so they fit as positions in an eleven-entry
	 * array.
	 */
	public static final int FONTINDEX_HEADING1 = 0;
	public static final int FONTINDEX_HEADING2 = 1;
	public static final int FONTINDEX_HEADING3 = 2;
	public static final int FONTINDEX_HEADING4 = 3;
	public static final int FONTINDEX_HEADING5 = 4;
	public static final int FONTINDEX_NORMAL = 5;
	public static final int FONTINDEX_EDIT = 6;
	public static final int FONTINDEX_BOLD = 7;
	public static final int FONTINDEX_ITALIC = 8;
	public static final int FONTINDEX_UNDERLINE = 9;
	public static final int FONTINDEX_STRIKE = 10;
	public static final String basedir = "notes";
	public static final String baseimage = "camera";
	public static final String GOOGLESYNC_ROOT_NAME = "WikiMind note3";
		
	public static final String TEST_SERVERURL = "http://notes-server.example:8787";
	public static final String LIVE_SERVERURL = "http://notes-server.example:8787";
}
