/*
 * Turns parsed wiki text into a complete HTML page. updateConfig builds a shared header (CSS from
 * the configured fonts plus two JavaScript helpers) and a footer, and caches the image options in
 * static fields; convert wraps the generated body between that header and footer, so updateConfig
 * has to run before convert. convert walks the WikiText runs in order and dispatches on paragraph
 * type. The list converters look at the neighbouring runs and share listCloseTag to open and close
 * nested ul and ol elements. The "Top" entry and each heading add a numbered anchor, and their
 * names and depths collect in static lists that callers read after a conversion and that the next
 * convert call clears.
 */
package com.galtetor.wikimind.content;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.galtetor.wikimind.model.Const;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.model.WikiMindConfigListener;
import com.galtetor.wikimind.model.WikiText;

import java.util.ArrayList;
import java.util.List;

/**
 * Wikimind text를 html 형식으로 변환합니다.
 * 
 */
public class HtmlConverter implements WikiMindConfigListener {
	
	/**
	 * 프로토콜이 지정된 링크로 인정하는 접두어 리스트
	 */
	private static final String[] LINKPROTOCOL = { "http://", "https://", "tel:", "map:", "wikimind:", "content:" };

	/**
	 * 폰트태그 리스트
	 */
	private static final String[] FONTTAG_HTMLOPEN = { "", "<b>", "<i>", "<u>", "<s>" };

	/**
	 * 폰트테그 리스트
	 */
	private static final String[] FONTTAG_HTMLCLOSE = { "", "</b>", "</i>", "</u>", "</s>" };

	/**
	 * Indexed by the values kept in listCloseTag: 0 closes nothing, 1 closes an unordered list, 2
	 * closes an ordered list.
	 */
	private static final String[] LISTTAG_HTMLCLOSE = { "", "</ul>", "</ol>" };

	/**
	 * Set only by updateConfig; convert prepends header and appends footer unchanged.
	 */
	private static String header;
	private static String footer;
	/**
	 * Cached from the config so convertImage can decide on the border and onLoad resize attributes
	 * without reading the config.
	 */
	private static boolean useImageBorder;
	private static boolean fitToScreen;
	private static WikiMindConfig config;
	/**
	 * Stored on every convert call; convertImage uses it to reach the content resolver.
	 */
	private static Activity activity;

	/**
	 * Records, per list depth, which kind of list is open (0 none, 1 ul, 2 ol), so a later run can
	 * emit the matching close tag from LISTTAG_HTMLCLOSE; the 30 slots bound the usable depth.
	 */
	private static int[] listCloseTag = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Parallel lists: entry n holds the tab-indented name and the depth of anchor n, matching the
	 * anchor number written by addInternalLink.
	 */
	private static ArrayList<String> internalLinkName = new ArrayList<String>();
	private static ArrayList<Integer> internalLinkDepth = new ArrayList<Integer>();
	
	/**
	 * Next anchor number to emit; reset to 0 at the start of convert, so "Top" is always anchor 0.
	 */
	private static int internalLinkCount = 0;

	/**
	 * Rebuilds header and footer from the new config; convert output changes only after this runs
	 * again.
	 */
	public void updateConfig(WikiMindConfig newConfig) {
		config = newConfig;

		StringBuffer headerBuf = new StringBuffer();
		StringBuffer footerBuf = new StringBuffer();

		headerBuf.append("<html>\n");
		headerBuf.append("<head>\n");
		headerBuf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n");
		headerBuf.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\">\n");
		headerBuf.append("<style type=\"text/css\">\n");
		// Font
		headerBuf.append("* { font-size:").append(config.getFontSize(Const.FONTINDEX_NORMAL)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		headerBuf.append("h1 { ");
		headerBuf.append("font-weight:").append(config.getFontBold(Const.FONTINDEX_HEADING1) ? "bold; " : "normal; ");
		headerBuf.append(config.getFontItalic(Const.FONTINDEX_HEADING1) ? "font-style:italic; " : "");
		headerBuf.append("font-size:").append(config.getFontSize(Const.FONTINDEX_HEADING1)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_HEADING1)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_HEADING1)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		headerBuf.append("h2 { ");
		headerBuf.append("font-weight:").append(config.getFontBold(Const.FONTINDEX_HEADING2) ? "bold; " : "normal; ");
		headerBuf.append(config.getFontItalic(Const.FONTINDEX_HEADING2) ? "font-style:italic; " : "");
		headerBuf.append("font-size:").append(config.getFontSize(Const.FONTINDEX_HEADING2)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_HEADING2)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_HEADING2)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		headerBuf.append("h3 { ");
		headerBuf.append("font-weight:").append(config.getFontBold(Const.FONTINDEX_HEADING3) ? "bold; " : "normal; ");
		headerBuf.append(config.getFontItalic(Const.FONTINDEX_HEADING3) ? "font-style:italic; " : "");
		headerBuf.append("font-size:").append(config.getFontSize(Const.FONTINDEX_HEADING3)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_HEADING3)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_HEADING3)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		headerBuf.append("h4 { ");
		headerBuf.append("font-weight:").append(config.getFontBold(Const.FONTINDEX_HEADING4) ? "bold; " : "normal; ");
		headerBuf.append(config.getFontItalic(Const.FONTINDEX_HEADING4) ? "font-style:italic; " : "");
		headerBuf.append("font-size:").append(config.getFontSize(Const.FONTINDEX_HEADING4)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_HEADING4)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_HEADING4)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		headerBuf.append("h5 { ");
		headerBuf.append("font-weight:").append(config.getFontBold(Const.FONTINDEX_HEADING5) ? "bold; " : "normal; ");
		headerBuf.append(config.getFontItalic(Const.FONTINDEX_HEADING5) ? "font-style:italic; " : "");
		headerBuf.append("font-size:").append(config.getFontSize(Const.FONTINDEX_HEADING5)).append("px; ");
		headerBuf.append("background-color:#").append(config.getFontBgColorHex(Const.FONTINDEX_HEADING5)).append("; ");
		headerBuf.append("color:#").append(config.getFontColorHex(Const.FONTINDEX_HEADING5)).append("; ");
		headerBuf.append("margin-top:1px; margin-bottom:1px; }\n");
		// List
		headerBuf.append("ul { margin:0 0 0 1.5em; padding:0; }\n");
		// Ordered lists carry class l0 to l4 (depth modulo 5, set by convertOrderedList), so
		// deeper levels cycle through these numbering styles.
		headerBuf.append("ol.l1 { margin:0 0 0 1.5em; padding:0; }\n");
		headerBuf.append("ol.l2 { list-style-type:upper-alpha; }\n");
		headerBuf.append("ol.l3 { list-style-type:upper-roman; }\n");
		headerBuf.append("ol.l4 { list-style-type:lower-alpha; }\n");
		headerBuf.append("ol.l0 { list-style-type:lower-roman; }\n");
		// Inline font
		headerBuf.append("b { ");
		// When the configured bold colour is -1, the normal font colour is used instead; i, u and
		// s below use the same fallback for text and background colours.
		headerBuf.append("color:#").append((config.getFontColor(Const.FONTINDEX_BOLD) != -1) ? config.getFontColorHex(Const.FONTINDEX_BOLD) : config.getFontColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("background-color:#").append((config.getFontBgColor(Const.FONTINDEX_BOLD) != -1) ? config.getFontBgColorHex(Const.FONTINDEX_BOLD) : config.getFontBgColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("}\n");
		headerBuf.append("i { ");
		headerBuf.append("color:#").append((config.getFontColor(Const.FONTINDEX_ITALIC) != -1) ? config.getFontColorHex(Const.FONTINDEX_ITALIC) : config.getFontColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("background-color:#").append((config.getFontBgColor(Const.FONTINDEX_ITALIC) != -1) ? config.getFontBgColorHex(Const.FONTINDEX_ITALIC) : config.getFontBgColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("}\n");
		headerBuf.append("u { ");
		headerBuf.append("color:#").append((config.getFontColor(Const.FONTINDEX_UNDERLINE) != -1) ? config.getFontColorHex(Const.FONTINDEX_UNDERLINE) : config.getFontColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("background-color:#").append((config.getFontBgColor(Const.FONTINDEX_UNDERLINE) != -1) ? config.getFontBgColorHex(Const.FONTINDEX_UNDERLINE) : config.getFontBgColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("}\n");
		headerBuf.append("s { ");
		headerBuf.append("color:#").append((config.getFontColor(Const.FONTINDEX_STRIKE) != -1) ? config.getFontColorHex(Const.FONTINDEX_STRIKE) : config.getFontColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("background-color:#").append((config.getFontBgColor(Const.FONTINDEX_STRIKE) != -1) ? config.getFontBgColorHex(Const.FONTINDEX_STRIKE) : config.getFontBgColorHex(Const.FONTINDEX_NORMAL)).append("; ");
		headerBuf.append("}\n");
		// Link
		headerBuf.append("a { color:#0000FF; }\n");
		headerBuf.append("</style>\n");
		headerBuf.append("<script language=\"javascript\">\n");
		headerBuf.append("function resizeImg(imgObj, maxWidth) {\n");
		headerBuf.append("if (imgObj.width > maxWidth) {\n");
		headerBuf.append("imgObj.width = maxWidth;\n");
		headerBuf.append("imgObj.height -= imgObj.height * (imgObj.width - maxWidth) / imgObj.width;\n");
		headerBuf.append("}}\n");
		// Jumps to the named anchor; the body onload passes 'current', which convert places at the
		// run containing the edit position.
		headerBuf.append("function gotoLink(number) {\n");
		headerBuf.append("location=\"#\" + number;\n");
		headerBuf.append("}\n");
		headerBuf.append("</script>\n");
		headerBuf.append("</head>\n");
		headerBuf.append("<body onload=\"javascript:gotoLink('current');\">\n");
		footerBuf.append("</body>\n");
		footerBuf.append("</html>");

		header = headerBuf.toString();
		footer = footerBuf.toString();
		// Read here so convertImage sees the image settings of the same config that built the
		// header.
		useImageBorder = config.getUseImageBorder();
		fitToScreen = config.isFitImageToScreen();
		
	}

	/**
	 * Html로 변환 
	 * @param content 내용
	 * @param parsedContent 형식화 된 리스트
	 * @return 결과 내용
	 */
	public static String convert(String content, List<WikiText> parsedContent, Activity hostActivity, int screenWidth) {

		// Get cursor of current file
		FileNode node = FileManager.getInstance().getCurrentNode();

		activity = hostActivity;
		StringBuffer result = new StringBuffer();
		
		// Anchor numbering and the link lists restart with each conversion, so the lists returned
		// by the getters describe only the latest page.
		internalLinkCount = 0;
		internalLinkName.clear();
		internalLinkDepth.clear();

		result.append(header);
		// Registers the page start as anchor 0 at depth 1, before any heading anchors.
		addInternalLink(result, "Top", 1);
		// With no parsed runs or empty content the page holds only the header, the Top anchor and
		// the footer.
		if (parsedContent != null && parsedContent.size() > 0 && content != null && content.length() > 0) {
			
			int size = parsedContent.size();
			int length = content.length();
			for (int i = 0; i < size; i++) {
				WikiText text = parsedContent.get(i);
				
				// Runs whose tag starts at or beyond the content end are skipped, since their
				// offsets cannot be read from content.
				if (text.getTagStartOffset() >= length ) {
					continue;
				}

				// Marks the run whose tag range includes the edit start, inclusive at both ends;
				// gotoLink('current') in the body onload scrolls there.
				if (text.getTagStartOffset() <= node.getEditStart() && text.getTagEndOffset() >= node.getEditStart()) {
					result.append("<a name='current'></a>");
				}
				
				// 문단 종류에 따라 변환
				switch (text.getParagraphType()) {
				case WikiText.PARAGRAPH_NORMAL: {
					convertNormal(content, text, parsedContent, i, result);
					break;
				}
				case WikiText.PARAGRAPH_HEADING: {
					convertHeading(content, text, result);
					break;
				}
				case WikiText.PARAGRAPH_ORDEREDLIST: {
					convertOrderedList(content, text, parsedContent, i, result);
					break;
				}
				case WikiText.PARAGRAPH_UNORDEREDLIST: {
					convertUnorderedList(content, text, parsedContent, i, result);
					break;
				}
				case WikiText.PARAGRAPH_SEPARATOR: {
					convertSeparator(content, text, parsedContent, i, result);
					break;
				}
				case WikiText.PARAGRAPH_LINK: {
					convertLink(content, text, parsedContent, i, result);
					break;
				}
				case WikiText.PARAGRAPH_IMAGE: {
					convertImage(content, text, parsedContent, i, result, screenWidth);
					break;
				}
				}
			}
		}
				
		result.append(footer);
		
		return result.toString();
	}

	private static void convertHeading(String content, WikiText text, StringBuffer buf) {
		// Start tag
		String headingText = getTextRange(content, text.getTextStartOffset(), text.getTextEndOffset() + 1);
		// Heading text is taken with the end offset made exclusive (+1), because the text end
		// offset is inclusive; the heading depth becomes both the anchor indent and the h level.
		addInternalLink(buf, headingText, (int) text.getDepth());
		buf.append("<h").append(text.getDepth()).append(">");
		// Context
		buf.append(TextUtils.htmlEncode(headingText));
		// End tag
		buf.append("</h").append(text.getDepth()).append(">\n");
	}

	/**
	 * Emits one unordered-list run. Opening tags depend on the previous run, closing tags on the
	 * next, and listCloseTag carries the open list type per depth between calls. Example: runs at
	 * depth 1 then depth 3 open two ul elements for the second run and set listCloseTag[2] and [3]
	 * to 1; if the next run is at depth 1 the loop closes indexes 3 and 2.
	 */
	private static void convertUnorderedList(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf) {

		WikiText prevText;
		WikiText nextText;

		if (index > 0)
			prevText = parsedContent.get(index - 1);
		else
			prevText = null;
		if (index < parsedContent.size() - 1)
			nextText = parsedContent.get(index + 1);
		else
			nextText = null;

		// Check prev context type and change list close tag
		if (prevText != null && prevText.getDepth() >= text.getDepth()) {
			// Same depth after an ordered item: that item already closed its ol in its next-run
			// check, so a new ul starts at this depth.
			if (prevText.getParagraphType() == WikiText.PARAGRAPH_ORDEREDLIST && prevText.getDepth() == text.getDepth()) {
				buf.append("<ul>\n");
				listCloseTag[text.getDepth()] = 1;
			}
			else if (prevText.getParagraphType() == WikiText.PARAGRAPH_HEADING) {
				// After a heading, every level from 1 up to this run's depth is opened, since the
				// heading closed all list levels; depth 2 writes two ul tags and marks slots 1 and
				// 2.
				for (int depth = text.getDepth(); depth > 0; depth--) {
					buf.append("<ul>");
					listCloseTag[(text.getDepth() - depth) + 1] = 1;
				}
				buf.append("\n");
			} else {
				// Same or shallower depth where this depth still holds an ol: the ol is closed and
				// a ul replaces it at that level.
				if (listCloseTag[text.getDepth()] == 2) {
					buf.append("</ol><ul>");
					listCloseTag[text.getDepth()] = 1;
				}
			}
		} else {
			// Deeper than the previous run (or first run): opens one ul per missing level. For
			// previous depth 1 and this depth 3, the loop runs for depth 2 and 1, marking slots 2
			// and 3.
			for (int depth = text.getDepth() - ((prevText != null) ? prevText.getDepth() : 0); depth > 0; depth--) {
				buf.append("<ul>");
				listCloseTag[(text.getDepth() - depth) + 1] = 1;
			}
			buf.append("\n");
		}
		
		// Set up List items
		if (text.isParagraphHeader()) {
			// A list item split into several runs gets li only on its first run and /li only on
			// its last.
			buf.append("<li>");
		}

		// Add context
		convertFont(content, text, buf);

		// End tag
		if (text.isParagraphTail()) {
			buf.append("</li>").append("\n");
		}
		
		// Check next context type and change list close tag
		if (nextText == null || nextText.getParagraphType() == WikiText.PARAGRAPH_HEADING || nextText.getDepth() < text.getDepth()) {
			// Number of levels to close: down to the next run's depth, or every level when there
			// is no next run or it is a heading. Example: this depth 3, next depth 1 gives 2,
			// closing slots 3 and 2.
			int depth = text.getDepth() - (((nextText != null) && (nextText.getParagraphType() != WikiText.PARAGRAPH_HEADING)) ? nextText.getDepth() : 0);
			for (int i = 0; i < depth; i++) {
				buf.append(LISTTAG_HTMLCLOSE[listCloseTag[text.getDepth() - i]]);
				listCloseTag[(text.getDepth() - i)] = 0;
			}
			buf.append("\n");
		} else if (nextText.getParagraphType() == WikiText.PARAGRAPH_ORDEREDLIST && nextText.getDepth() == text.getDepth()) {
			// Next run is an ordered item at the same depth: only this level's list is closed, and
			// the next run opens its ol.
			buf.append(LISTTAG_HTMLCLOSE[listCloseTag[text.getDepth()]]).append("\n");
			listCloseTag[(text.getDepth())] = 0;
		}
	}

	/**
	 * Mirror of convertUnorderedList for ordered items, writing ol with a class and storing 2 in
	 * listCloseTag.
	 */
	private static void convertOrderedList(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf) {
		WikiText prevText;
		WikiText nextText;

		if (index > 0)
			prevText = parsedContent.get(index - 1);
		else
			prevText = null;
		if (index < parsedContent.size() - 1)
			nextText = parsedContent.get(index + 1);
		else
			nextText = null;

		// Check prev context type and change list close tag
		if (prevText != null && prevText.getDepth() >= text.getDepth()) {
			if (prevText.getParagraphType() == WikiText.PARAGRAPH_UNORDEREDLIST && prevText.getDepth() == text.getDepth()) {
				// Class is depth modulo 5: depth 1 gives l1, depth 5 gives l0, depth 6 gives l1
				// again.
				buf.append("<ol class=\"l").append(text.getDepth() % 5).append("\">\n");
				listCloseTag[text.getDepth()] = 2;
			}
			else if (prevText.getParagraphType() == WikiText.PARAGRAPH_HEADING) {
				// Every level opened after a heading carries the class of this run's depth, not of
				// its own level.
				for (int depth = text.getDepth(); depth > 0; depth--) {
					buf.append("<ol class=\"l").append(text.getDepth() % 5).append("\">");
					listCloseTag[(text.getDepth() - depth) + 1] = 2;
				}
				buf.append("\n");
			} else {
				// Swaps an unordered list still open at this depth for an ordered one.
				if (listCloseTag[text.getDepth()] == 1) {
					buf.append("</ul><ol class=\"l").append(text.getDepth() % 5).append("\">");
					listCloseTag[text.getDepth()] = 2;
				}
			}
		} else {
			for (int depth = text.getDepth() - ((prevText != null) ? prevText.getDepth() : 0); depth > 0; depth--) {
				buf.append("<ol class=\"l").append(text.getDepth() % 5).append("\">");
				listCloseTag[(text.getDepth() - depth) + 1] = 2;
			}
			buf.append("\n");
		}

		// Set up List items
		if (text.isParagraphHeader()) {
			buf.append("<li>");
		}

		// Add context
		convertFont(content, text, buf);

		// End tag
		if (text.isParagraphTail()) {
			buf.append("</li>").append("\n");
		}
		
		// Check next context type and change list close tag
		if (nextText == null || nextText.getParagraphType() == WikiText.PARAGRAPH_HEADING || nextText.getDepth() < text.getDepth()) {
			// Same closing rule as the unordered case; LISTTAG_HTMLCLOSE picks ul or ol per slot
			// from listCloseTag.
			int depth = text.getDepth() - (((nextText != null) && (nextText.getParagraphType() != WikiText.PARAGRAPH_HEADING)) ? nextText.getDepth() : 0);
			for (int i = 0; i < depth; i++) {
				buf.append(LISTTAG_HTMLCLOSE[listCloseTag[text.getDepth() - i]]);
				listCloseTag[(text.getDepth() - i)] = 0;
			}
			buf.append("\n");
		} else if (nextText.getParagraphType() == WikiText.PARAGRAPH_UNORDEREDLIST && nextText.getDepth() == text.getDepth()) {
			// Closes only this level when the next run is an unordered item at the same depth.
			buf.append(LISTTAG_HTMLCLOSE[listCloseTag[text.getDepth()]]).append("\n");
			listCloseTag[(text.getDepth())] = 0;
		}
	}

	/**
	 * Plain text runs: formatted through convertFont, with a line break after the last run of the
	 * paragraph.
	 */
	private static void convertNormal(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf) {
		
		convertFont(content, text, buf);
		
		if (text.isParagraphTail()) {
			buf.append("<br />\n");
		}
	}

	/**
	 * The run's text is not used; a separator always becomes a single horizontal rule.
	 */
	private static void convertSeparator(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf) {
		buf.append("<hr />\n");
	}
	
	private static void convertImage(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf, int screenWidth) {
		
		String url;
		int maxWidth;
		// The address starts two characters after the tag start.
		int urlStartIndex = text.getTagStartOffset() + 2;
		// If text starts right at the address, the whole text range is the address; otherwise the
		// address ends one character before the text, which leaves a separator between them.
		// Example: tag start 10, text start 20 gives substring(12, 19).
		int urlEndIndex = (urlStartIndex == text.getTextStartOffset()) ? text.getTextEndOffset() : text.getTextStartOffset() - 1;
		
		// 이미지 주소를 찾아서 저장한다.
		url = content.substring(urlStartIndex, urlEndIndex);

		// 이미지의 저장경로가 외부에 있는 이미지인지, 인터넷에 있는 이미지인지, wikimind에 있는 이미지인지를 판단한다.
		// 외부에 있는 이미지의 경우 Adroid media library에 등록 유무를 확인하여 content provider형식으로 변경한다.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {

			if (url.startsWith("file://")) {
				url = url.substring(7);
			}
			
			// Looks the path up among external media-store images; a match is rewritten to a
			// content URI built from its _id.
			Uri data = Uri.parse("content://media/external/images/media/");
			Cursor cursor = activity.getContentResolver().query(data, null, "_data=?", new String[] { url }, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					url = "content://media/external/images/media/" + cursor.getString(cursor.getColumnIndex("_id"));
				} else {
					url = "file://" + url;
				}
				cursor.close();
			} else {
				// With no cursor, or no matching row, the image is loaded straight from the file
				// path.
				url = "file://" + url;
			}
			// Both branches leave a 15 pixel margin: a 480 pixel screen gives a maximum width of
			// 465.
			maxWidth = screenWidth - 15;
		} else {
			maxWidth = screenWidth - 15;
		}
		// url에 관련된 정보를 img 태그로 삽입함
		buf.append("<img");
		// resizeImg from the header runs only when fitting to the screen is enabled.
		if (fitToScreen) buf.append(" onLoad=\"resizeImg(this, ").append(maxWidth).append(")\"");
		if (useImageBorder) buf.append(" border=\"1\"");
		buf.append(" src=\"").append(TextUtils.htmlEncode(url)).append("\">");
		// alternate text
		buf.append(convertHtmlContent(content, text.getTextStartOffset(), text.getTextEndOffset()));
		buf.append("</img>\n");
	}
	
	private static void convertLink(String content, WikiText text, List<WikiText> parsedContent, int index,
			StringBuffer buf) {
		
		// Address range is taken the same way as in convertImage: two characters past the tag
		// start, ending at the text end or one character before the text.
		int urlStartIndex = text.getTagStartOffset() + 2;
		int urlEndIndex = (urlStartIndex == text.getTextStartOffset()) ? text.getTextEndOffset() : text.getTextStartOffset() - 1;
		String urlStr = content.substring(urlStartIndex, urlEndIndex);
		boolean isProtocolFixed = false;
		
		// protocol이 지정되어 있는 지 확인한다.
		for (String item : LINKPROTOCOL) {
			if (urlStr.startsWith(item)) {
				isProtocolFixed = true;
				break;
			}
		}
		
		// 프로토콜이 지정되어 있지 않는 경우 외부 링크인지, wikimind링크인지를 판단한다.
		if (!isProtocolFixed) {
			// Without a recognised prefix, a path under the external storage directory is marked
			// with "content:", and anything else becomes a wiki page link, e.g. "Home" becomes
			// "wikimind:Home".
			if (urlStr.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// 외부 저장소 위치
				urlStr = "content:" + urlStr;
			} else {
				urlStr = "wikimind:" + urlStr;
			}
		}
		
		// Start tag
		buf.append("<a href=\"").append(TextUtils.htmlEncode(urlStr)).append("\">");
		// context
		buf.append(convertHtmlContent(content, text.getTextStartOffset(), text.getTextEndOffset()));
		// End tag
		buf.append("</a>").append("\n");
		
	}

	/**
	 * Wraps one run in the inline tag picked by its font type; type 0 maps to empty strings, so
	 * plain runs get no tags. Open and close tags are written only on the runs flagged as start
	 * and end of the styled span.
	 */
	private static void convertFont(String content, WikiText text, StringBuffer buf) {
		// start tag
		if (text.isStartTag()) {
			buf.append(FONTTAG_HTMLOPEN[text.getFontType()]);
		}
		// Context
		if ( (text.getTextStartOffset() <= content.length())
				&& (text.getTextEndOffset() + 1 <= content.length()) ) {
			// Text is added only when the inclusive end offset fits inside content; otherwise the
			// run's text is dropped while its tags are still written.
			buf.append(convertHtmlContent(content, text.getTextStartOffset(), (text.getTextEndOffset() + 1)));
		}
		// end tag
		if (text.isEndTag()) {
			buf.append(FONTTAG_HTMLCLOSE[text.getFontType()]);
		}
		
	}

	/**
	 * 지정된 범위의 텍스트를 html로 인코딩하여 반환
	 */
	private static String convertHtmlContent(String content, int startOffset, int endOffset) {
		// HTML-encodes the range so characters such as < or & in wiki text cannot form markup.
		return TextUtils.htmlEncode(getTextRange(content, startOffset, endOffset));
	}

	private static String getTextRange(String content, int startOffset, int endOffset) {
		// A reversed range yields an empty string instead of an exception; equal offsets also give
		// "".
		if (startOffset > endOffset) return "";
		return content.substring(startOffset, endOffset);
	}

	/**
	 * 링크 목록을 저장함
	 */
	private static void addInternalLink(StringBuffer buf, String name, Integer depth) {
		// Html tag
		buf.append("<a name='").append(internalLinkCount++).append("'></a>\n");

		// list name,depth		
		StringBuffer temp = new StringBuffer();
		// Indents the stored name by three tabs per level beyond 1: depth 3 gives six tabs, and
		// depth 1, used for "Top", gives none.
		for (int i = 0; i < depth - 1; i++) {
			temp.append("\t\t\t");
		}
		internalLinkName.add(temp.toString() + name);
		internalLinkDepth.add(depth);
	}

	/**
	 * 링크 리스트의 이름 반환
	 */
	public static ArrayList<String> getInternalLinkName() {
		// Returns the live list, not a copy; the next convert call clears and refills it.
		return internalLinkName;
	}

	/**
	 * 링크 리스트의 깊이 반환
	 */
	public static ArrayList<Integer> getInternalLinkDepth() {
		// Same list object that convert clears; entry n pairs with entry n of the name list.
		return internalLinkDepth;
	}
	
}
