/*
 * Describes one piece of wiki text: its paragraph kind and font style, whether it opens or closes
 * a tag or a paragraph, the character offsets of its tag and text, and its nesting depth and
 * indent. It holds values only, and nothing here computes or checks them.
 */
package com.galtetor.wikimind.model;

public class WikiText {
	
	// paragraph type
	public static final byte PARAGRAPH_NORMAL = 0;
	public static final byte PARAGRAPH_HEADING = 1;
	public static final byte PARAGRAPH_ORDEREDLIST = 2;
	public static final byte PARAGRAPH_UNORDEREDLIST = 3;
	public static final byte PARAGRAPH_SEPARATOR = 4;
	public static final byte PARAGRAPH_LINK = 5;
	public static final byte PARAGRAPH_IMAGE = 6;

	// normal text type
	public static final byte FONTTYPE_NORMAL = 0;
	public static final byte FONTTYPE_BOLD = 1;
	public static final byte FONTTYPE_ITALIC = 2;
	public static final byte FONTTYPE_UNDERLINE = 3;
	public static final byte FONTTYPE_STRIKE = 4;
	/**
	 * Indexed by the FONTTYPE values: FONTTAG[FONTTYPE_BOLD] is '*', FONTTAG[FONTTYPE_STRIKE] is
	 * '-', and index 0, for normal text, holds a space. Keep the constants and this array in step
	 * when adding a style.
	 */
	public static final char[] FONTTAG = {' ', '*', '/', '_', '-'};
	
	private byte paragraphType;
	private byte fontType;
	
	private boolean startTag;
	private boolean endTag;
	/**
	 * Explicitly false at the start, the same as the default for startTag and endTag.
	 */
	private boolean paragraphHeader = false;
	private boolean paragraphTail = false;

	/**
	 * These are four independent offsets. No setter checks that a start is at or before its end,
	 * or that the text lies within the tag range.
	 */
	private int tagStartOffset;
	private int tagEndOffset;
	private int textStartOffset;
	private int textEndOffset;
	
	/**
	 * A byte holds -128 to 127, so callers must cast from int, and a value of 128 would become
	 * -128.
	 */
	private byte depth;
	private byte indentNumber;

	public WikiText() {
		
	}

	public void setParagraphType(byte type) {
		this.paragraphType = type;
	}

	public byte getParagraphType() {
		return this.paragraphType;
	}
	
	public void setFontType(byte type) {
		this.fontType = type;
	}
	
	public byte getFontType() {
		return this.fontType;
	}
	
	public void setStartTag(boolean start) {
		this.startTag = start;
	}
	
	public boolean isStartTag() {
		return this.startTag;
	}

	public void setEndTag(boolean end) {
		this.endTag = end;
	}
	
	public boolean isEndTag() {
		return this.endTag;
	}

	public void setParagraphHeader(boolean header) {
		this.paragraphHeader = header;
	}
	
	public boolean isParagraphHeader() {
		return this.paragraphHeader;
	}

	public void setParagraphTail(boolean tail) {
		this.paragraphTail = tail;
	}
	
	public boolean isParagraphTail() {
		return this.paragraphTail;
	}
	
	public void setTagStartOffset(int offset) {
		this.tagStartOffset = offset;
	}

	public int getTagStartOffset() {
		return this.tagStartOffset;
	}

	public void setTagEndOffset(int offset) {
		this.tagEndOffset = offset;
	}

	public int getTagEndOffset() {
		return this.tagEndOffset;
	}
	
	public void setTextStartOffset(int offset) {
		this.textStartOffset = offset;
	}

	public int getTextStartOffset() {
		return this.textStartOffset;
	}

	public void setTextEndOffset(int offset) {
		this.textEndOffset = offset;
	}

	public int getTextEndOffset() {
		return this.textEndOffset;
	}

	public void setDepth(byte depth) {
		this.depth = depth;
	}

	public byte getDepth() {
		return this.depth;
	}

	public void setIndentNumber(byte indent) {
		this.indentNumber = indent;
	}

	public byte getIndentNumber() {
		return this.indentNumber;
	}
	
}
