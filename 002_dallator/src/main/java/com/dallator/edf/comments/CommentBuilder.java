package com.dallator.edf.comments;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.comments.CommentConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CommentBuilder is based on the notion of a comment list which defines the
 * context of comments.<br>
 * It provides methods to:
 * <ul>
 * <li>create a pair of comment anchor and end node based on the meta-data
 * configuration of the comment list.</li>
 * <li>detect and remove trailing numeric digits and replace numeric digits in
 * comment identifiers.</li>
 * <li>create a unique new comment id for a comment list.</li>
 * </ul>
 * The class is package private so as to provide a minimum interface for use
 * in this context.
 */
final class CommentBuilder {

    /** The comment list context. */
    private final CommentList commentList;
    /** The counter used to generate different comment ids. */
    private int uidCounter = 1;


    /**
     * Creates a new comment builder  with the specified comment list.
     * @param commentList the comment list.
     * @throws IllegalArgumentException if comment list is {@code null}.
     */
    public CommentBuilder(CommentList commentList) {
        // Every id lookup and uniqueness check goes through the list, so a builder without one
        // cannot work at all.
        if (commentList == null) {
            throw new IllegalArgumentException("comment list may not be null");
        }
        this.commentList = commentList;
    }

    /**
     * Creates a new pair of comment anchor and comment end nodes and installs
     * the comment definition in them.
     * @param author the author of the comment.
     * @param idBase the base the unique comment id is made from.
     * @param date the date in string format.
     * @param type the comment type.
     * @param text the comment text, if any.
     * @return The section holding the newly created nodes. Returns {@code null}
     * if the comment list has no document or no comment config.
     */
    public final Section createCommentPair(String author, String idBase, String date, String type, String text) {
        // Either value may be missing; in that case no uid is drawn, so the counter is not
        // advanced.
        Document doc = commentList.getDocument();
        CommentConfig config = commentList.getCommentConfig();
        if (doc != null && config != null) {
            // The uid is made once and written to both nodes, which is how the anchor and end node
            // of one comment are matched.
            String tuid = makeUniqueId(idBase);
            Node start = createStartElement(doc, config, tuid, author, date, type, text);
            if (start != null) {
                // The end node is built only after the anchor node exists, so a failed anchor
                // never leaves a lone end node.
                Node end = createEndElement(doc, config, tuid, author, date, type, text);
                if (end != null) {
                    return new Section(start, end);
                }
            }
        }
        return null;
    }

    /**
     * Creates a new comment anchor node and installs the comment definition on
     * it.
     * @param doc the document context.
     * @param config the configuration specifying the meta data format.
     * @param uid the unique id for the comment.
     * @param author the author of the comment.
     * @param date the date in string format.
     * @param type the comment type.
     * @param text the comment text, if any.
     * @return the newly created node.
     */
    private Node createStartElement(Document doc, CommentConfig config, String uid, String author, String date, String type, String text) {
        Element start = DomUtil.createElement(doc, config.getStartElementName(), config.getNamespaceURI(), config.getNamespacePrefix());
        // Both nodes carry the uid, whatever the data node mode is.
        DomUtil.setAttribute(start, config.getUidAttributeName(), uid, true);
        // mode 1 keeps the comment data on the anchor node
        if (config.getDataNodeMode() == 1) {
            // For any mode other than 1 or 2, neither node gets the author, date, type or text
            // attributes.
            setCommentAttributes(start, config, author, date, type, text);
        }
        return start;
    }

    /**
     * Creates a new comment end node and installs the comment definition on
     * it if the configuration keeps the comment data on the end node.
     */
    private Node createEndElement(Document doc, CommentConfig config, String uid, String author, String date, String type, String text) {
        Element end = DomUtil.createElement(doc, config.getEndElementName(), config.getNamespaceURI(), config.getNamespacePrefix());
        DomUtil.setAttribute(end, config.getUidAttributeName(), uid, true);
        // mode 2 keeps the comment data on the end node
        if (config.getDataNodeMode() == 2) {
            setCommentAttributes(end, config, author, date, type, text);
        }
        return end;
    }

    /**
     * Sets the comment attributes on the node specified.
     * @param node the node to insert the comment attributes to.
     * @param config the config providing the attribute names.
     * @param author the author attribute value.
     * @param date the date attribute value.
     * @param type the comment type attribute value.
     * @param text the text attribute value, if any.
     */
    private void setCommentAttributes(Node node, CommentConfig config, String author, String date, String type, String text) {
        DomUtil.setAttribute(node, config.getAuthorAttributeName(), author, true);
        DomUtil.setAttribute(node, config.getDateAttributeName(), date, true);
        DomUtil.setAttribute(node, config.getTypeAttributeName(), type, true);
        // Only plain-text or untyped comments keep their text in an attribute; rich-text comments
        // carry a body element instead.
        if (type == null || type.equals("plain-text")) {
            DomUtil.setAttribute(node, config.getTextAttributeName(), text, true);
        }
    }

    /**
     * Tells whether the specified string contains any numeric digit.<br>
     * @param str the string to check.
     * @return {@code true} if the string contains a numeric digit at least once
     * or if it is {@code null} or empty, {@code false} otherwise.
     */
    public final boolean containsDigit(String str) {
        // A null or empty string counts as containing a digit, so callers treat it like a string
        // that needs rewriting.
        if (str != null) {
            int length = str.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    char chr = str.charAt(i);
                    if (chr >= '0' && chr <= '9') {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each numeric digit of the string specified by a lower case
     * letter ('0' becomes 'a', '1' becomes 'b' and so on up to '9' which
     * becomes 'j').
     * @param str the string to replace digits in.
     * @return the string with the replaced digits, or the empty string if the
     * string is {@code null}.
     */
    public final String shiftDigits(String str) {
        if (str != null) {
            StringBuilder buffer = new StringBuilder();
            int length = str.length();
            for (int i = 0; i < length; i++) {
                char chr = str.charAt(i);
                if (chr >= '0' && chr <= '9') {
                    // Adding 49 moves '0' (48) to 'a' (97), so "x1y9" becomes "xbyj".
                    buffer.append((char)(49 + chr));
                } else {
                    buffer.append(chr);
                }
            }
            return buffer.toString();
        }
        // A null base becomes "", so the id is then just the counter, for example "1".
        return "";
    }

    /**
     * Removes all numeric digits at the end of the specified string, if any.
     * @param str the string to extract from.
     * @return the prefix of the string that lies in front of any trailing
     * numeric digits, or the string itself if there are no trailing digits.
     */
    public final String stripTrailingDigits(String str) {
        if (str != null) {
            int pos = str.length() - 1;
            while (pos >= 0) {
                char chr = str.charAt(pos);
                if (chr < '0' || chr > '9') {
                    break;
                }
                pos--;
            }
            // For "note12" pos stops at index 3, giving "note"; an all-digit string gives "".
            return str.substring(0, pos + 1);
        }
        return "";
    }

    /**
     * Creates a new unique id from the specified string.<br>
     * Any trailing digits are stripped off before the unique id is made from
     * the rest.
     * @param str the user-specific part to be turned into a uid.
     * @return the unique id.
     */
    public String uniqueIdFor(String str) {
        return makeUniqueId(stripTrailingDigits(str));
    }

    /**
     * Creates a unique ID for the comment list. Digits of the base string are
     * replaced by letters and a number is appended to make the ID unique.<br>
     * The appended number is incremented from the previous occurrence.<br>
     * If the base string is {@code null} just a number is returned that makes
     * the id unique.
     * @param baseStr the base string if any.
     * @return the unique ID.
     */
    public String makeUniqueId(String baseStr) {
        // Digits are turned into letters first so an appended counter cannot run into digits from
        // the base. For example, "r1" becomes "rb" and then "rb3", never "r13".
        baseStr = shiftDigits(baseStr);
        String tuid =  appendCounter(baseStr);
        // The counter is shared by all bases and grows on every attempt, so ids from one builder
        // never repeat a number. For example, if "rb1" is in use, the next try is "rb2".
        while (commentList.isUIDInUse(tuid)) {
            tuid = appendCounter(baseStr);
        }
        return tuid;
    }


    /**
     * Appends the uid counter to the the basis string specified.
     * @param str the basis string.
     * @return the string with the uid counter appended.
     */
    private String appendCounter(String str) {
        // Post-increment: the current value is used and the counter then moves on, starting at 1.
        return str + uidCounter++;
    }

}
