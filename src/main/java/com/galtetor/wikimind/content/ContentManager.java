/*
 * Turns wiki-style markup into a flat, ordered list of WikiText nodes that record character
 * offsets for each paragraph and inline run, and keeps a heading table built during the last
 * parse. parseContent walks the text line by line and picks parseHeading, parseList,
 * parseSeparator or a plain paragraph from each line's first character; each of these hands the
 * rest of the line to parseParagraph. parseParagraph sends inline markers to parseFontParagraph,
 * parseLinkParagraph and parseImageParagraph, which split the current last node by ending it and
 * appending new ones. Every helper shares the node list, reads and rewrites its tail, and returns
 * the offset where scanning resumes, so nodes must be appended in text order. The heading name and
 * location lists are instance state, reset at the start of each parse.
 */
package com.galtetor.wikimind.content;

import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.WikiText;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared instance is reached through getInstance, but the constructor is public and each call
 * replaces that instance.
 */
public class ContentManager {
    /**
     * Set by every constructor call, so the most recently built object is the one getInstance
     * returns.
     */
    private static ContentManager instance;
    /**
     * Sections addressed by index in getLinkedContent and parseContent(int); this class never adds
     * to it, and callers fill it through the list returned by getLinkedContentList.
     */
    private List<FileNode> linkedNodeList;

    //Store internalLinkName and location for Heading
    private ArrayList<String> internalLinkName;
    /**
     * Kept parallel to internalLinkName, so the entry at the same position is the offset for that
     * name: "Top" at 0 first, then one entry per recognized heading in text order, then "End".
     */
    private ArrayList<Integer> internalLinkLocation;

    public ContentManager(){

        // Registers this object as the shared one before its lists exist, so the static field can
        // briefly point at a half-built object.
        instance = this;
        linkedNodeList = new ArrayList<FileNode>();

        internalLinkName = new ArrayList<String>();
        internalLinkLocation = new ArrayList<Integer>();
    }

    public static ContentManager getInstance(){

        // The constructor stores itself in instance, so the result of new is not kept here.
        if(instance == null)
            new ContentManager();

        return instance;
    }

    public List<FileNode> getLinkedContentList(){

        // Returns the live list, not a copy, so changes made through it are seen by
        // getLinkedContent and parseContent(int).
        return linkedNodeList;
    }

    public FileNode getLinkedContent(int index){

        // Only indexes at or past the end give null; a negative index goes on to List.get, which
        // throws IndexOutOfBoundsException.
        if(linkedNodeList.size()<=index) return null;

        return linkedNodeList.get(index);
    }

    /**
     * Parse each line of text's properties
     */
    public List<WikiText> parseContent(String content){

        // Internal links always start with "Top"
        internalLinkName.clear();
        // Both lists are cleared and seeded together so each name keeps the same position as its
        // offset.
        internalLinkLocation.clear();
        internalLinkName.add("Top");
        internalLinkLocation.add(0);

        List<WikiText> wikiTextList = new ArrayList<WikiText>();

        // This return comes before "End" is added, so null or empty content leaves the heading
        // table holding only "Top" at 0.
        if(content==null || content.length()==0) return wikiTextList;

        // Main Index
        int index = 0;
        int maxSize = content.length();

        // Each branch consumes its whole line, including the break, and returns the next line's
        // start. A '*' line goes to parseList unless it opens with exactly "**" and holds an even
        // count of "**": "**bold** x" counts 2 and is read as a plain paragraph with a bold run,
        // while "** item" counts 1 and becomes a depth-2 list item.
        while(index<maxSize){

            if(content.charAt(index)=='=') {

                index = parseHeading(index, maxSize, content, wikiTextList);
            }
            else if(content.charAt(index)=='*' && !(content.length()>index+2
                    && content.charAt(index+1)=='*'
                    && content.charAt(index+2)!='*'
                    && countInStr(content, "**", index)%2==0)) {

                //Font exclusion
                index = parseList(index, maxSize, content, wikiTextList, content.charAt(index));
            }
            else if(content.charAt(index)=='#') {

                // '#' lines become ordered list items, which parseList also numbers.
                index = parseList(index, maxSize, content, wikiTextList, content.charAt(index));
            }
            else if(content.charAt(index)=='-' ) {

                // A leading '-' may be a "----" separator; otherwise parseSeparator falls back to
                // a plain paragraph.
                index = parseSeparator(index, maxSize, content, wikiTextList);
            }
            else {
                //Normal text
                WikiText currentText = new WikiText();
                // Lines without a block marker get a plain header node whose offsets all start at
                // index; parseParagraph later stretches its ends to the line end.
                wikiTextList.add(currentText);

                currentText.setParagraphType(WikiText.PARAGRAPH_NORMAL);
                currentText.setFontType(WikiText.FONTTYPE_NORMAL);
                currentText.setTagStartOffset(index);
                currentText.setTagEndOffset(index);
                currentText.setTextStartOffset(index);
                currentText.setTextEndOffset(index);
                currentText.setDepth((byte) 0);
                currentText.setParagraphHeader(true);

                index = parseParagraph(index, maxSize, content, wikiTextList);
            }
        }

        // Link location
        internalLinkName.add("End");
        // "End" points at the last character, e.g. 9 for a 10-character text.
        internalLinkLocation.add(content.length()-1);

        return wikiTextList;
    }

    public List<WikiText> parseContent(FileNode fileNode){

        return parseContent(fileNode.getContent());
    }

    public List<WikiText> parseContent(int sectionId){

        FileNode fileNode = getLinkedContent(sectionId);

        // Unlike the String form, which never returns null, this form gives null for an unknown
        // section.
        if(fileNode==null) return null;

        return parseContent(fileNode.getContent());
    }

    /**
     * Parse a heading line such as "==Heading==".
     */
    private int parseHeading(int index, int maxSize, String content, List<WikiText> wikiTextList){

        int currentIndex = index;

        // headSection and tailSection count '=' marks at each end of the line, each capped at 5;
        // headTrim and tailTrim count spaces between the marks and the text.
        byte headSection = 0;
        byte tailSection = 0;
        byte headTrim = 0; // Head trim
        byte tailTrim = 0; // Tail trim

        // Find head and trim level
        while(headSection<5 && currentIndex<maxSize && content.charAt(currentIndex)=='=') {

            headSection ++;
            currentIndex ++ ;
        }

        // Head marks followed directly by the line end are not a heading start
        if(currentIndex>=maxSize || content.charAt(currentIndex)=='\n' || content.charAt(currentIndex)=='\r') {
            // Marks running straight into a line break or the end of text, such as "==\n", cannot
            // open a heading, so the head count is cleared.
            headSection = 0;
        }

        while( currentIndex<maxSize
                && content.charAt(currentIndex)==' ') {
            headTrim ++;
            currentIndex ++ ;
        }

        // Find tail
        while(currentIndex<maxSize
                && content.charAt(currentIndex)!='\r'
                && content.charAt(currentIndex)!='\n') {
            // currentIndex now sits on the line break or equals maxSize. The tail loop below
            // counts '=' backwards from there and stops before it would reach the head marks.
            currentIndex++;
        }

        // Only handle heading end tag in same line
        while(tailSection<5
                && index+headSection<currentIndex-tailSection
                && content.charAt(currentIndex-tailSection-1)=='=' ) {
            // Only recognize heading in same line
            tailSection ++ ;
        }

        // Line made only of '=' marks, share them between head and tail
        if(index==(currentIndex-tailSection)) {
            // For "====" the head count was cleared to 0 and the tail count reached 4, so this
            // yields 0 and 2 and the line falls to the plain-paragraph branch.
            headSection = (byte)(headSection/2);
            tailSection = (byte)(tailSection/2);
        }

        // Counts spaces just before the tail marks; for "== Title ==" the line end is 11, the tail
        // count is 2, and the space at 8 gives tailTrim 1.
        while(currentIndex > 0
                && content.charAt(currentIndex-tailSection-tailTrim-1)== ' ' ) {
            tailTrim ++;
        }

        // Create Text tag of Heading;
        WikiText wikiText = new WikiText();
        // The node is appended before its type is known because both branches, and parseParagraph
        // in the plain branch, work on the list's last entry.
        wikiTextList.add(wikiText);

        // Without marks at both ends the whole line is a plain paragraph, and parseParagraph
        // rescans it from its start so inline tags in it are still found.
        if( headSection <= 0 || tailSection <= 0 ) {
            //Normal Paragraph

            wikiText.setParagraphType(WikiText.PARAGRAPH_NORMAL);
            wikiText.setFontType(WikiText.FONTTYPE_NORMAL);

            wikiText.setTagStartOffset(index);
            wikiText.setTagEndOffset(currentIndex-1);
            wikiText.setTextStartOffset(index );
            wikiText.setTextEndOffset(currentIndex-1);
            wikiText.setDepth((byte) 0);
            wikiText.setParagraphHeader(true);

            currentIndex = parseParagraph(wikiText.getTextStartOffset(), maxSize, content, wikiTextList);
        }
        else {
            // The heading length counter
            byte headLength = (byte)Math.min(Math.min(headSection, tailSection), 5);

            wikiText.setParagraphType(WikiText.PARAGRAPH_HEADING);
            wikiText.setFontType(WikiText.FONTTYPE_NORMAL);
            wikiText.setTagStartOffset(index);
            wikiText.setTagEndOffset(currentIndex-1);
            // Spaces are trimmed on a side only when all its marks count toward the level; surplus
            // marks stay in the text. "== Title ==" gives start 0+2+1 = 3 and end 11-2-1-1 = 7,
            // which is "Title"; "=== T ==" gives text from 2 to 4, "= T".
            wikiText.setTextStartOffset(index+headLength+(headLength<headSection? 0 : headTrim));
            wikiText.setTextEndOffset(currentIndex-headLength-1-(headLength<tailSection? 0 : tailTrim));

            // Doing the trim
            if( wikiText.getTextStartOffset()> wikiText.getTextEndOffset()) {

                // For "== ==" the trims give start 3 and end 1; after the swap both are 2, the
                // lone space.
                int swap = wikiText.getTextEndOffset();
                wikiText.setTextEndOffset( wikiText.getTextStartOffset()-1 );
                wikiText.setTextStartOffset(swap+1);
            }

            wikiText.setDepth(headLength);
            wikiText.setParagraphHeader(true);
            wikiText.setParagraphTail(true);

            //Internal link name
            StringBuffer stringBuffer = new StringBuffer();

            // A level-n heading gets n-1 leading tabs, so level 3 "T" is stored as two tabs then
            // "T"; its location is the text start offset.
            for(int i=1 ; i<headLength ; i++) {

                stringBuffer.append("\t");
            }

            stringBuffer.append( content.substring(wikiText.getTextStartOffset(), wikiText.getTextEndOffset()+1) );

            internalLinkName.add(stringBuffer.toString());
            internalLinkLocation.add(wikiText.getTextStartOffset());

            // Skip line break
            if((currentIndex+1) < maxSize ) {

                // A "\r\n" or "\n\r" pair is skipped as one break; a lone break, or the end of
                // text, moves one position.
                if( content.charAt(currentIndex)=='\r'
                        && content.charAt(currentIndex+1)=='\n') currentIndex += 2;

                else if( content.charAt(currentIndex)=='\n'
                        && content.charAt(currentIndex+1)=='\r') currentIndex += 2;

                else currentIndex ++;
            }
            else currentIndex ++;
        }

        // Points at the next line's first character, or one past the last character at the end of
        // text.
        return currentIndex;
    }

    /**
     * Handles '*' items (unordered list) and '#' items (ordered list). Depth is the number of
     * leading tokens; e.g. "## x" has depth 2 and its text at offset 3.
     */
    private int parseList(int index, int maxSize, String content, List<WikiText> wikiTextList, char token){

        int currentIndex = index;
        // depth counts every leading token with no cap and is stored as a byte.
        byte depth = 0;
        byte headTrim = 0;
        byte tailTrim = 0;

        // Get depth
        while(currentIndex<maxSize && content.charAt(currentIndex)==token ) {

            depth++;
            currentIndex++;
        }

        // Trim head
        while(currentIndex<maxSize && content.charAt(currentIndex)==' ' ) {

            headTrim ++;
            currentIndex++;
        }

        // Find tail
        while(currentIndex<maxSize && content.charAt(currentIndex)!='\r' && content.charAt(currentIndex)!='\n') {
            currentIndex++;
        }

        // Trim tail
        while(currentIndex>0 && content.charAt(currentIndex-tailTrim-1)==' ' ) {

            tailTrim ++ ;
        }

        WikiText wikiText = new WikiText();
        wikiTextList.add(wikiText);

        // Give type
        wikiText.setParagraphType(token=='*'? WikiText.PARAGRAPH_UNORDEREDLIST : WikiText.PARAGRAPH_ORDEREDLIST);
        wikiText.setFontType(WikiText.FONTTYPE_NORMAL);
        wikiText.setTagStartOffset(index);
        wikiText.setTagEndOffset(currentIndex-1);
        // For "## x" the text starts at 0+2+1 = 3; spaces before the line break are left out of
        // the text end.
        wikiText.setTextStartOffset(index+depth+headTrim);
        wikiText.setTextEndOffset(currentIndex-1-tailTrim);

        // Trim
        if(wikiText.getTextEndOffset()<wikiText.getTextStartOffset()) {

            // An empty item such as "#\n" gets start and end at the same offset, so the text range
            // is never reversed.
            wikiText.setTextEndOffset(wikiText.getTextStartOffset());
        }

        wikiText.setDepth(depth);
        // Unordered items keep 0; only ordered items are numbered below.
        wikiText.setIndentNumber((byte)0);
        wikiText.setParagraphHeader(true);

        // Indent
        if( wikiText.getParagraphType() == WikiText.PARAGRAPH_ORDEREDLIST ) {

            // Backward to check history
            int index2 = 0;
            WikiText wikiText2 = null;
            if(wikiTextList.size()>1) {

                // The lookback starts at the entry before the new one. Inline nodes split from a
                // list line copy its depth, paragraph type and indent number, so the previous
                // line's last node stands for that whole line.
                index2 = wikiTextList.size()-2;
                wikiText2 = wikiTextList.get(wikiTextList.size()-2);
            }

            while(wikiText2!=null
                    && depth<wikiText2.getDepth()
                    && (wikiText2.getParagraphType()==WikiText.PARAGRAPH_ORDEREDLIST
                        || wikiText2.getParagraphType()==WikiText.PARAGRAPH_UNORDEREDLIST)) {

                index2 --;
                if(index2>=0) wikiText2 = wikiTextList.get(index2);
                else wikiText2 = null;
            }

            // Indent number
            if( wikiText2!=null
                    && depth<=wikiText2.getDepth()
                    && (wikiText2.getParagraphType()==WikiText.PARAGRAPH_ORDEREDLIST
                        || wikiText2.getParagraphType()==WikiText.PARAGRAPH_UNORDEREDLIST)) {

                // After the loop a list entry here is no deeper than this one, so passing the
                // outer test means equal depth and the count continues. For "# a", "# b", "## c",
                // "# d": a=1, b=2, c=1 because b is shallower, and d=3 after skipping c back to b.
                if(wikiText2.getDepth()==depth) {

                    wikiText.setIndentNumber( (byte)(wikiText2.getIndentNumber()+1) );
                }
            }
            else {
                // No History
                wikiText.setIndentNumber( (byte)1 );
            }
        }

        // Parse Inner Paragraph
        currentIndex = parseParagraph(wikiText.getTextStartOffset(), maxSize, content, wikiTextList);

        // parseParagraph scanned inline tags from the text start, past the tokens and spaces, so
        // the item's own '*' marks are not read as a bold run.
        return currentIndex;
    }

    private int parseSeparator(int index, int maxSize, String content, List<WikiText> wikiTextList){

        int currentIndex = index;
        // Counts every consecutive '-', not just four.
        int count = 0;

        // Find repeat "-"
        while(currentIndex<maxSize && content.charAt(currentIndex)=='-') {
            count ++;
            currentIndex++;
        }

        WikiText wikiText = new WikiText();
        wikiTextList.add(wikiText);

        // Separator "----" followed by a line break
        if(currentIndex < maxSize &&
                count==4 &&
                (content.charAt(currentIndex)=='\r' || content.charAt(currentIndex)=='\n')) {

            // Only exactly four dashes followed by a line break make a separator; "-----", or
            // "----" at the very end of the text, does not. Separator nodes get no text offsets
            // here.
            wikiText.setParagraphType(WikiText.PARAGRAPH_SEPARATOR);
            wikiText.setFontType(WikiText.FONTTYPE_NORMAL);
            wikiText.setTagStartOffset(index);
            wikiText.setTagEndOffset(currentIndex-1);
            wikiText.setDepth((byte)0);
            wikiText.setParagraphHeader(true);
            wikiText.setParagraphTail(true);

            if(currentIndex+1 < maxSize) {

                // Same break-skipping rule as after a heading.
                if( content.charAt(currentIndex)=='\r' && content.charAt(currentIndex+1)=='\n') currentIndex += 2;
                else if( content.charAt(currentIndex)=='\n' && content.charAt(currentIndex+1)=='\r') currentIndex += 2;
                else currentIndex ++;
            }
            else currentIndex ++;
        }
        else {

            // Otherwise the dashes begin a plain paragraph, and parseParagraph rescans from the
            // first '-', handing it to the strike font parser.
            wikiText.setParagraphType(WikiText.PARAGRAPH_NORMAL);
            wikiText.setFontType(WikiText.FONTTYPE_NORMAL);
            wikiText.setTagStartOffset(index);
            wikiText.setTagEndOffset(currentIndex-1);
            wikiText.setTextStartOffset(index);
            wikiText.setTextEndOffset(currentIndex-1);
            wikiText.setDepth((byte)0);
            wikiText.setParagraphHeader(true);

            currentIndex = parseParagraph(wikiText.getTextStartOffset(), maxSize, content, wikiTextList);
        }

        return currentIndex;

    }


    /**
     * Parse the inline content of a line up to the line break and mark the paragraph tail.
     */
    private int parseParagraph(int index, int maxSize, String content, List<WikiText> wikiTextList){

        WikiText wikiText2;

        wikiText2 = wikiTextList.get(wikiTextList.size()-1);

        int currentIndex = index;

        // Each inline parser returns where scanning resumes without passing the line break, so
        // this loop stops on the break or at maxSize.
        while(currentIndex<maxSize
                && content.charAt(currentIndex)!='\r'
                && content.charAt(currentIndex)!='\n') {

            switch (content.charAt(currentIndex)){

                case '-':

                    currentIndex = parseFontParagraph(currentIndex, maxSize, content, wikiTextList, WikiText.FONTTYPE_STRIKE);
                    break;

                case '_':

                    currentIndex = parseFontParagraph(currentIndex, maxSize, content, wikiTextList, WikiText.FONTTYPE_UNDERLINE);
                    break;

                case '/':

                    currentIndex = parseFontParagraph(currentIndex, maxSize, content, wikiTextList, WikiText.FONTTYPE_ITALIC);
                    break;

                case '*':

                    currentIndex = parseFontParagraph(currentIndex, maxSize, content, wikiTextList, WikiText.FONTTYPE_BOLD);
                    break;

                case '[':

                    currentIndex = parseLinkParagraph(currentIndex, maxSize, content, wikiTextList);
                    break;

                case '{':

                    currentIndex = parseImageParagraph(currentIndex, maxSize, content, wikiTextList);
                    break;

                default:

                    // Characters with no inline meaning just advance.
                    currentIndex++;
            }
        }

        // Set text tail
        wikiText2 = wikiTextList.get(wikiTextList.size()-1);

        // The last node may end short of the line, e.g. plain text after the final tag; its tag
        // and text ends are stretched to the character before the break.
        if(wikiText2.getTagEndOffset() < currentIndex-1 ) {

            wikiText2.setTagEndOffset(currentIndex-1);
            wikiText2.setTextEndOffset(currentIndex-1);
        }

        if( wikiText2.getTagEndOffset()==0 || wikiText2.getTextEndOffset()==0 ) {

            // An end offset of 0 is treated as unset: a node that starts on the break itself gets
            // both ends at that offset, and others end just before the break.
            wikiText2.setTagEndOffset(currentIndex==wikiText2.getTagStartOffset()? currentIndex : currentIndex-1);
            wikiText2.setTextEndOffset(wikiText2.getTagEndOffset());
        }

        // For case no matched font tail
        if( wikiText2.getFontType()!=WikiText.FONTTYPE_NORMAL && !wikiText2.isEndTag()) {

            // A styled run still open at the line break is undone: walk back to the nearest
            // plain-font node and fold every node after it into it, so the unmatched marks read as
            // plain text.
            index = wikiTextList.size()-2;
            wikiText2 = wikiTextList.get(index);

            // Find font start for this font tail
            while(wikiText2.getFontType()!=WikiText.FONTTYPE_NORMAL ) {

                index --;
                wikiText2 = wikiTextList.get(index);
            }

            // Actually, it locates on font tail maybe combined with other tags
            wikiText2 = wikiTextList.get(index+1);

            // Each pass copies the next node's end offsets onto the merged node and removes the
            // next node, so the merged node ends up with the last node's ends.
            while(wikiText2!=null) {

                WikiText tmpText = wikiTextList.get(index);
                tmpText.setTagEndOffset( wikiText2.getTagEndOffset() );
                tmpText.setTextEndOffset( wikiText2.getTextEndOffset() );
                wikiTextList.remove(index+1);

                // Combine the follow-up WikiTexts that are combined together before
                // Get rid of duplicate definitions when 3 or more font tags in same line
                if( wikiTextList.size()>index+1) {

                    wikiText2 = wikiTextList.get(index+1);
                }
                else {

                    wikiText2 = null;
                }
            }

            // The merged node is now the line's last node, and it is the one marked as the
            // paragraph tail.
            wikiText2 = wikiTextList.get(index);
        }

        // Mark tail
        wikiText2.setParagraphTail(true);
        // A "\r\n" or "\n\r" line break is skipped whole, as after a heading.
        if(currentIndex+1 < maxSize
                && ((content.charAt(currentIndex)=='\r' && content.charAt(currentIndex+1)=='\n')
                    || (content.charAt(currentIndex)=='\n' && content.charAt(currentIndex+1)=='\r'))) currentIndex ++;
        // With the optional step above, "\r\n" advances 2 and a single break 1; at the end of text
        // the result is maxSize+1, which still ends the loop in parseContent.
        currentIndex ++;

        return currentIndex;
    }

    /**
     * Process font type tag in main text, which will cut main text
     */
    private int parseFontParagraph(int index, int maxSize, String content, List<WikiText> wikiTextList, byte fontType){

        int currentIndex = index;
        WikiText tailWikiText;

        // index2 starts at the last node's position and is moved backward by the searches below.
        tailWikiText = wikiTextList.get( wikiTextList.size()-1 );
        int index2 = wikiTextList.size()-1;

        // fontTag is the character this style doubles. Only a pair of it not followed by a third
        // counts as a tag; a single or a tripled character is stepped over one position at a time.
        char fontTag = WikiText.FONTTAG[fontType];

        // Font tag
        if( currentIndex+1 < maxSize
                && content.charAt(currentIndex)==fontTag
                && content.charAt(currentIndex+1)==fontTag
                && !( currentIndex+2 < maxSize && content.charAt(currentIndex+2)==fontTag) ) {

            // The last node is an open run of this font, so this pair closes it.
            if( tailWikiText.getFontType() == fontType ) {
                //Tail Font type tag

                // End of Text node
                tailWikiText.setTextEndOffset(currentIndex-1);
                // End of Font tag
                tailWikiText.setTagEndOffset(currentIndex+1);

                tailWikiText.setFontType(fontType);
                tailWikiText.setEndTag(true);

                // For "a XXbXX c", with X the tag character: at 2 the last node is the plain
                // header, so a run opens with tag start 2 and text start 4. At 5 that run is the
                // last node, so its text ends at 4, its tag at 6, and scanning resumes at 7.
                currentIndex += 2;

                // Give next text node
                if(currentIndex<maxSize) {

                    // Only the end of the whole text stops the follow-on node, so one is added
                    // even when a line break follows; parseParagraph then sets its ends.
                    WikiText nextText = new WikiText();
                    wikiTextList.add(nextText);

                    // Backward to locate start of font tag
                    tailWikiText = wikiTextList.get(index2);
                    // Walks back to the node that opened the run; the node just before it supplies
                    // the style the following text returns to.
                    while( tailWikiText.getFontType() != fontType || !tailWikiText.isStartTag() ) {

                        index2 -- ;
                        tailWikiText = wikiTextList.get(index2);
                    }

                    // Use tag location to get properties as new tag's properties
                    WikiText infoText = wikiTextList.get(index2-1);
                    nextText.setDepth(infoText.getDepth());
                    nextText.setFontType( infoText.getFontType() );
                    nextText.setParagraphType(infoText.getParagraphType());
                    nextText.setIndentNumber(infoText.getIndentNumber());

                    nextText.setTagStartOffset(currentIndex);
                    nextText.setTextStartOffset(currentIndex);
                }
            }
            else {
                // Search backward for an open tag of the same font type
                if( (index2<0?(tailWikiText=null):(tailWikiText=wikiTextList.get(index2)))!=null) {

                    // Searches backward and stops at the line's header node or at the nearest node
                    // of this font.
                    while(tailWikiText!=null
                            && !tailWikiText.isParagraphHeader()
                            && tailWikiText.getFontType()!=fontType ) {

                        index2 -- ;
                        tailWikiText = wikiTextList.get(index2);
                    }
                }

                // An open run of this font further back encloses later styled nodes. This pair
                // closes it, and every node after it is removed so the inner runs fold into its
                // range.
                if( tailWikiText!=null
                        && tailWikiText.getFontType()==fontType
                        && !tailWikiText.isEndTag() ) {
                    // Actually, it is font tag that match the target fontTag

                    // End of Text node
                    tailWikiText.setTextEndOffset(currentIndex-1);
                    // End of Font tag
                    tailWikiText.setTagEndOffset(currentIndex+1);

                    tailWikiText.setEndTag(true);

                    // {@Attention} Don't use fontType to set tail text node font type

                    currentIndex += 2;

                    // Remove text node in middle
                    for(int i=wikiTextList.size()-1; i>index2; i--) {
                        // Removal runs from the end so the positions still to be removed stay
                        // valid.
                        wikiTextList.remove(i);
                    }

                    WikiText wikiText2 = tailWikiText;

                    // Backward to locate start of font tag
                    while( wikiText2.getFontType() != fontType || !wikiText2.isStartTag() ) {

                        index2 -- ;
                        wikiText2 = wikiTextList.get(index2);
                    }

                    // Use tag location to get properties as new tag's properties
                    WikiText infoText = wikiTextList.get(index2-1);

                    if(currentIndex<maxSize) {
                        // Give next text node, but if current char is last char, it is no more node

                        WikiText nextText = new WikiText();
                        wikiTextList.add(nextText);

                        nextText.setDepth(infoText.getDepth());
                        nextText.setFontType( infoText.getFontType() );
                        nextText.setParagraphType(infoText.getParagraphType());
                        nextText.setIndentNumber(infoText.getIndentNumber());

                        nextText.setTagStartOffset(currentIndex);
                        nextText.setTextStartOffset(currentIndex);
                    }

                    // Returns here so the run-opening case below does not also fire on the same
                    // pair.
                    return currentIndex;
                }

                // Reaching the header, or only a closed run of this font, means this pair opens a
                // new run. The current last node ends just before the pair, and the new node takes
                // that node's depth, paragraph type and indent number.
                if( tailWikiText==null
                        || tailWikiText.isParagraphHeader()
                        || (tailWikiText.getFontType()==fontType && tailWikiText.isEndTag()) ) {

                    //Give new text node for previous text node, handling head tag
                    WikiText lastText = wikiTextList.get( wikiTextList.size()-1 );
                    lastText.setTagEndOffset(currentIndex-1);
                    lastText.setTextEndOffset(currentIndex-1);

                    WikiText wikiText2 = new WikiText();
                    wikiTextList.add(wikiText2);

                    wikiText2.setDepth(lastText.getDepth());
                    wikiText2.setParagraphType(lastText.getParagraphType());
                    wikiText2.setFontType(fontType);
                    wikiText2.setStartTag(true);
                    wikiText2.setIndentNumber(lastText.getIndentNumber());

                    wikiText2.setTagStartOffset(currentIndex);
                    currentIndex += 2;
                    // The text starts after the two tag characters.
                    wikiText2.setTextStartOffset(currentIndex);
                }
            }
        }
        else {

            // A lone tag character is ordinary text.
            currentIndex ++;
        }

        return currentIndex;
    }

    /**
     * Image tag "{{imgFileName|Image Description}}" --> WikiText
     * Main text cut too
     */
    private int parseImageParagraph(int index, int maxSize, String content, List<WikiText> wikiTextList){

        int currentIndex = index;

        char token = '{';

        // Search match tag
        if(currentIndex+2 < maxSize
                && content.charAt(currentIndex)==token
                && content.charAt(currentIndex+1)==token
                && !(content.charAt(currentIndex+2)==token) ) {

            // The opening must be "{{" followed by a character other than '{', with at least one
            // character after the braces.
            currentIndex += 2;
            // Holds the last '|' seen; 0 means none, and a real bar lies at least two characters
            // past index, so it is never 0.
            int splitTokenIndex = 0;
            // 1: closing tag found, 2: line break reached first
            int matchResult = 0;

            // The scan ends at "}}", at a line break or at the end of text; because the increment
            // follows the match, currentIndex rests on the second '}'.
            while(currentIndex<maxSize && matchResult==0) {

                switch (content.charAt(currentIndex)) {

                    case '}':

                        if(currentIndex+1<maxSize && content.charAt(currentIndex+1)=='}') {

                            matchResult = 1;
                        }
                        break;

                    case '\r':
                    case '\n':
                        matchResult = 2;
                        break;

                    case '|':
                        splitTokenIndex = currentIndex;
                        break;
                }

                currentIndex++;
            }

            if(matchResult==1) {

                // The current last node, the text before the tag, is ended at index-1.
                WikiText wikiText = wikiTextList.get(wikiTextList.size()-1);
                WikiText wikiText2 = new WikiText();
                wikiTextList.add(wikiText2);

                // End of Main text
                wikiText.setTagEndOffset(index-1);
                wikiText.setTextEndOffset(index-1);

                // Create Image Tag
                wikiText2.setIndentNumber(wikiText.getIndentNumber());
                wikiText2.setDepth(wikiText.getDepth());
                wikiText2.setFontType(wikiText.getFontType());
                wikiText2.setParagraphType(WikiText.PARAGRAPH_IMAGE);
                wikiText2.setTagStartOffset(index);
                wikiText2.setTagEndOffset(currentIndex);
                // The text starts after the last '|', or right after "{{". For "{{a.png|desc}}" at
                // 0, the tag spans 0 to 13 and the text starts at 8.
                wikiText2.setTextStartOffset(splitTokenIndex>0? splitTokenIndex+1 : index+2);
                wikiText2.setTextEndOffset(currentIndex-1);

                // Give first Text node
                currentIndex ++;
                // A plain follow-on node starts after "}}" and copies its style from the node
                // before the image, so later text and tags attach to it.
                WikiText wikiText3 = new WikiText();
                wikiTextList.add(wikiText3);

                wikiText3.setIndentNumber(wikiText.getIndentNumber());
                wikiText3.setDepth(wikiText.getDepth());
                wikiText3.setFontType(wikiText.getFontType());
                wikiText3.setParagraphType(wikiText.getParagraphType());

                wikiText3.setTagStartOffset(currentIndex);
                wikiText3.setTagEndOffset(currentIndex);
                wikiText3.setTextStartOffset(currentIndex);
                wikiText3.setTextEndOffset(currentIndex);
            }
            else {
                // An unclosed "{{" skips only the two braces and adds no node, so the rest of the
                // line is scanned as text.
                currentIndex = index + 2;
            }
        }
        else {

            currentIndex = index + 1;
        }

        return currentIndex;
    }

    /**
     * Similar to the {@link #parseImageParagraph(int, int, String, List) parseImageParagraph()}
     *
     * Link tag "[[PageFileName|Description]]"
     */
    private int parseLinkParagraph(int index, int maxSize, String content, List<WikiText> wikiTextList){

        int currentIndex = index;

        char token = '[';

        // Search match tag
        if(currentIndex+2 < maxSize
                && content.charAt(currentIndex)==token
                && content.charAt(currentIndex+1)==token
                && !(content.charAt(currentIndex+2)==token) ) {

            currentIndex += 2;
            int splitTokenIndex = 0;
            // 1: closing tag found, 2: line break reached first
            int matchResult = 0;

            while(currentIndex<maxSize && matchResult==0) {

                switch (content.charAt(currentIndex)) {

                    case ']':

                        if(currentIndex+1<maxSize && content.charAt(currentIndex+1)==']') {

                            matchResult = 1;
                        }
                        break;

                    case '\r':
                    case '\n':
                        matchResult = 2;
                        break;

                    case '|':
                        // A bar with more text before the closing brackets marks the start of the
                        // description. A bar right before ']', or at the end of the text, sets -1,
                        // which keeps the text start at the page name and ends the text one
                        // position earlier: for "[[Page|]]" at 0 the text offsets are 2 and 6
                        // instead of 2 and 7.
                        if(content.length()>currentIndex+1 && content.charAt(currentIndex+1)!=']'){

                            splitTokenIndex = currentIndex;
                        }
                        else {

                            splitTokenIndex = -1;
                        }
                        break;
                }

                currentIndex++;
            }

            if(matchResult==1) {

                WikiText wikiText = wikiTextList.get(wikiTextList.size()-1);
                WikiText wikiText2 = new WikiText();
                wikiTextList.add(wikiText2);

                // End of Main text
                wikiText.setTagEndOffset(index-1);
                wikiText.setTextEndOffset(index-1);

                // Create Link Tag
                wikiText2.setIndentNumber(wikiText.getIndentNumber());
                wikiText2.setDepth(wikiText.getDepth());
                wikiText2.setFontType(wikiText.getFontType());
                wikiText2.setParagraphType(WikiText.PARAGRAPH_LINK);
                wikiText2.setTagStartOffset(index);
                wikiText2.setTagEndOffset(currentIndex);
                wikiText2.setTextStartOffset(splitTokenIndex>0? splitTokenIndex+1 : index+2);
                wikiText2.setTextEndOffset(splitTokenIndex<0? currentIndex-2 : currentIndex-1);

                // Give first Text node
                currentIndex ++;
                WikiText wikiText3 = new WikiText();
                wikiTextList.add(wikiText3);

                wikiText3.setIndentNumber(wikiText.getIndentNumber());
                wikiText3.setDepth(wikiText.getDepth());
                wikiText3.setFontType(wikiText.getFontType());
                wikiText3.setParagraphType(wikiText.getParagraphType());

                wikiText3.setTagStartOffset(currentIndex);
                wikiText3.setTagEndOffset(currentIndex);
                wikiText3.setTextStartOffset(currentIndex);
                wikiText3.setTextEndOffset(currentIndex);
            }
            else {

                currentIndex = index + 2;
            }
        }
        else {

            currentIndex = index + 1;
        }

        return currentIndex;
    }

    /**
     * Count occurrences of pattern from index until the end of the line.
     */
    private int countInStr(String src, String pattern, int index){

        int maxSize = src.length();
        int patternMaxSize = pattern.length();

        // A pattern longer than the whole source cannot occur, so the count is 0 without scanning.
        if( maxSize < patternMaxSize ) {

            return 0;
        }

        int count = 0;
        int currentIndex = index;
        int currentIndex2 = 0;

        // The caller must pass an index inside src, because this read comes before any bounds
        // check.
        char currentChar = src.charAt(currentIndex);

        // Counting stops at the first '\r' or '\n' or at the end, so only the rest of the current
        // line counts; "**bold** x" from 0 gives 2.
        while( currentIndex<maxSize
                && src.charAt(currentIndex)!='\r'
                && src.charAt(currentIndex)!='\n') {

            while( currentIndex < maxSize
                    && currentIndex2 < patternMaxSize
                    && currentChar==pattern.charAt(currentIndex2)
                    && currentChar!='\r'
                    && currentChar!='\n') {

                currentIndex++;
                currentIndex2++;

                if(currentIndex<maxSize) {

                    currentChar = src.charAt(currentIndex);
                }
            }

            // A full run of pattern characters counts once. Scanning then resumes one character
            // past whatever the inner loop consumed.
            if( currentIndex2==patternMaxSize) {

                count ++;
            }

            // A break reached inside the inner loop ends the count at once.
            if(currentChar=='\r' || currentChar == '\n') {

                return count;
            }

            currentIndex2 = 0;

            currentIndex ++ ;
            if(currentIndex<maxSize) {

                currentChar = src.charAt(currentIndex);
            }
        }

        return count;
    }

    /**
     * Live list from the last parseContent call; name i pairs with offset i in
     * getInternalLinkLocation.
     */
    public ArrayList<String> getInternalLinkName() {
        return internalLinkName;
    }

    /**
     * Live list of offsets, parallel to getInternalLinkName.
     */
    public ArrayList<Integer> getInternalLinkLocation() {
        return internalLinkLocation;
    }
}
