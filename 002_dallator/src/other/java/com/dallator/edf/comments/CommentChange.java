package com.dallator.edf.comments;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.comments.CommentConfig;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CommentChange can be used to modify an existing comment anchored by a
 * {@link Section comment pair} via the comment pair.<br>
 *
 * Valid modifications of an existing comment are:
 * <ul>
 * <li>the ID held by the comment</li>
 * <li>the author, from which a new unique id is made for both comment
 * nodes</li>
 * <li>the label of the comment</li>
 * <li>the type of comment (plain text versus rich text)</li>
 * <li>the comment text which can also be changed via {@link #setNewText(java.lang.String)}</li>
 * </ul>
 * Restricted comment nodes are left unchanged unless the operation is
 * silent.
 *
 * @see #setCommentPair(com.dallator.util.dom.Section)
 * @see CommentDeletion
 */
public class CommentChange extends EditOperation {

    /** Holds the comment to be changed. */
    private Section commentPair;
    /** The id to be set to the comment changed. */
    private String newId;
    /** The author to be set to the comment changed. */
    private String newAuthor;
    /** The label to be set to the comment changed. */
    private String newLabel;
    /** The type to be set to the comment changed. */
    private String newType;
    /** The text to be set to the comment changed. */
    private String newText;
    /** The editor kit as soon it is known by {@link #doEdit()}. Otherwise {@code null}. */
    private XMLEditorKit activeKit;
    /** The comment toolkit as soon it is known by {@link #doEdit()}. Otherwise {@code null}. */
    private CommentToolkit toolkit;
    /** The caret mode to be applied to the editor's caret. */
    private CaretSelectionOperation caretMode;

    /**
     * Creates a new comment change instance detached from any editor kit.
     * @see #setEditorKit(com.dallator.editor.XMLEditorKit)
     */
    public CommentChange() {
        this(null);
    }

    /**
     * Creates a new comment change instance with the specified editor kit as
     * one to make changes to.
     * @param editorKit the editor kit provided by the UI or a client.
     */
    public CommentChange(XMLEditorKit editorKit) {
        super(editorKit, "Comment Change");
    }

    /**
     * Specifies the comment to be changed.<br>
     * {@link #doEdit()} does nothing while no comment is set.
     * @param pair the comment pair section to modify.
     * @see #setNewId(java.lang.String)
     * @see #setNewAuthor(java.lang.String)
     * @see #setNewLabel(java.lang.String)
     * @see #setNewType(java.lang.String)
     * @see #setNewText(java.lang.String)
     * @see #doEdit()
     */
    public void setCommentPair(Section pair) {
        this.commentPair = pair;
    }

    public Section getCommentPair() {
        return commentPair;
    }

    /**
     * Sets the new ID for the old comment.
     * @param id the new identifier for the comment pair.
     * @see #doEdit()
     */
    public void setNewId(String id) {
        newId = id;
    }

    public String getNewId() {
        return newId;
    }

    /**
     * Sets the new author for the comment pair.<br>
     * A unique id made from the author is set to both comment nodes.
     * @param author the author to set, or {@code null} to leave it unchanged.
     * @see #doEdit()
     */
    public void setNewAuthor(String author) {
        newAuthor = author;
    }

    public String getNewAuthor() {
        return newAuthor;
    }

    /**
     * Sets the new label for the pair.
     * @param label the new comment label to set, or {@code null} to leave it unchanged.
     * @see #doEdit()
     */
    public void setNewLabel(String label) {
        newLabel = label;
    }

    public String getNewLabel() {
        return newLabel;
    }

    /**
     * Changes the comment type to be the new type specified.
     * @param type the new comment type to set.
     * @see #doEdit()
     */
    public void setNewType(String type) {
        this.newType = type;
    }

    /**
     * Returns the comment type set by {@link #setNewType(java.lang.String)}, or
     * {@code null} if not set.
     * @return the comment type requested, or {@code null}.
     */
    public String getNewType() {
        return newType;
    }

    /**
     * Changes the comment text. Existing text will be replaced by the new text
     * provided.<br>
     * <b>NOTE:</b> unless a new type is set as well, the comment is required
     * not to be of rich-text type, else an {@link IllegalArgumentException} is
     * thrown by {@link #doEdit()}.
     * @param text the new text provided for the comment in question.
     * @see #getNewText()
     * @see #doEdit()
     */
    public void setNewText(String text) {
        newText = text;
    }

    /**
     * Returns the text set by {@link #setNewText(java.lang.String)}.
     * @return the comment text.
     * @see #setNewText(java.lang.String)
     */
    public String getNewText() {
        return newText;
    }

    @Override
    public void doEdit() {
        beginChange();
        try {
            activeKit = getEditorKit();
            // Without a pair nothing is changed, but the kit is still read and released.
            if (commentPair != null) {
                toolkit = activeKit.getCommentToolkit();
                CommentList list = toolkit.getCommentList();
                CommentConfig config = list.getCommentConfig();
                if (config != null) {
                    // the data is kept on the anchor node (1) or the end node (2)
                    switch (config.getDataNodeMode()) {
                        case 1:
                            applyToNode(commentPair.getStartNode(), config);
                            break;
                        case 2:
                            applyToNode(commentPair.getEndNode(), config);
                            break;
                        default:
                            break;
                    }
                    // The uid lives on both nodes, so it is handled separately from the single
                    // data node.
                    updateAuthor(commentPair, config, list);
                }
            }
        } finally {
            releaseEditorState();
        }
    }

    /**
     * Applies the new id, label, type and text to the comment node specified,
     * unless the node is restricted and the operation is not silent.
     *
     * @param node the node to set the properties to.
     * @param config the provides the naming and node structure for applying
     * values to properties.
     */
    private void applyToNode(Node node, CommentConfig config) {
        // Restricted nodes are changed only in silent mode.
        if (isSilent() || !activeKit.isRestrictedNode(node, false, CssFlagMatcher.DEFAULT)) {
            if (newId != null) {
                Attr id = config.getIdAttribute(node);
                if (id != null) {
                    id.setNodeValue(newId);
                }
            }
            if (newLabel != null) {
                Attr label = config.getLabelAttribute(node);
                if (label != null) {
                    label.setNodeValue(newLabel);
                }
            }
            // A type change that converts the comment also consumes newText, because the
            // conversion uses it as the new text or body.
            boolean converts = newType != null && (toolkit.isRichTextComment(config.getCommentType(node))
                    ^ toolkit.isRichTextComment(newType));
            if (newType != null) {
                convertCommentType(node, config);
            }
            // When the comment was converted, the text was already handled by the conversion, so it
            // is not applied here.
            if (newText != null && !converts) {
                // Rich-text comments keep their text in a body element, not in an attribute, so it
                // cannot be set here.
                if (toolkit.isRichTextComment(config.getCommentType(node))) {
                    throw new IllegalArgumentException("text of rich-text comments can not be changed");
                }
                Attr text = config.getTextAttribute(node);
                if (text != null) {
                    // The value is written only when it differs, so an unchanged text does not
                    // produce a DOM change.
                    if (!StringUtils.stringsEqual(text.getNodeValue(), newText, false)) {
                        text.setNodeValue(newText);
                    }
                }
            }
        }
    }

    /**
     * Changes the node's attributes as necessary to reflect the new comment
     * type.
     * @param node the comment node to apply new type to.
     * @param config the comment config providing type and text names.
     */
    private void convertCommentType(Node node, CommentConfig config) {
        // Nothing is done if old and new type are both rich text or both not.
        String commentType = config.getCommentType(node);
        boolean isCurrentRichText = toolkit.isRichTextComment(commentType);
        boolean isNewRichText = toolkit.isRichTextComment(newType);
        // The conversion happens only when the value differs between old and new type. Switching
        // between two plain kinds changes nothing, not even the type attribute.
        if (isCurrentRichText ^ isNewRichText) {
            if (isNewRichText) {
                // replace the text attribute by a comment body made from the text.
                Element body = toolkit.createDefaultCommentBody(newText!=null?newText:config.getCommentText(node));
                // If no body can be made, the node stays unchanged and keeps its old type.
                if (body != null) {
                    DomUtil.removeAttribute(node, config.getTextAttributeName(), true);
                    DomUtil.setAttribute(node, config.getTypeAttributeName(), newType, true);
                    node.appendChild(body);
                }
            } else {
                // replace the comment body by a text attribute.
                String text = toolkit.getTextByType(commentPair);
                DomUtil.removeNode(toolkit.getCommentBody(commentPair));
                // After the type attribute is removed, the comment counts as plain text through
                // the null-type rule used when comments are created.
                DomUtil.removeAttribute(node, config.getTypeAttributeName(), true);
                DomUtil.setAttribute(node, config.getTextAttributeName(), newText!=null?newText:text, true);
            }
        }
    }

    /**
     * Applies a unique id made from the new author to both the begin and end
     * nodes of the comment specified.<br>
     * Nothing is changed if either node is restricted and the operation is not
     * silent.
     * @param pair the comment pair to change.
     * @param config the comment config providing the attributes.
     * @param list the comment list which provides the UID management.
     */
    private void updateAuthor(Section pair, CommentConfig config, CommentList list) {
        if (newAuthor != null) {
            Node start = pair.getStartNode();
            Node end = pair.getEndNode();
            // Both nodes must be writable, so that the uid stays identical on the anchor and end
            // node.
            if (isSilent() ||
                    (!activeKit.isRestrictedNode(start, false, CssFlagMatcher.DEFAULT) &&
                     !activeKit.isRestrictedNode(end, false, CssFlagMatcher.DEFAULT))) {
                Attr startAuthor = config.getUidAttribute(start);
                Attr endAuthor = config.getUidAttribute(end);
                // If either node lacks the uid attribute, nothing is written and no uid is drawn.
                if (startAuthor != null && endAuthor != null) {
                    // The author's digits become letters and the shared counter is appended. For
                    // example, "ann2" becomes "annc5" if the counter stands at 5. This is the same
                    // builder that CommentInsertion uses.
                    String uid = list.getUidGenerator().makeUniqueId(newAuthor);
                    startAuthor.setNodeValue(uid);
                    endAuthor.setNodeValue(uid);
                }
            }
        }
    }

    /**
     * Sets the caret mode to be applied after the change has been happened.
     * @param mode the new caret mode.
     * @see CaretSelectionOperation
     */
    public void setCaretMode(int mode) {
        if (caretMode == null) {
            caretMode = new CaretSelectionOperation();
        }
        caretMode.setState(mode);
    }

    /**
     * Gets the current caret mode. That is what has been set via
     * {@link #setCaretMode(int)}.
     * @return the current caret mode, or {@code 1} if none has been set.
     * @see #setCaretMode(int)
     */
    public int getCaretMode() {
        if (caretMode != null) {
            return caretMode.getState();
        }
        return 1;
    }

    /**
     * Creates the default caret link so the user's caret selection is changed
     * after the change according to the caret mode.
     * @return the caret link to apply.
     * @see CaretSelectionOperation
     */
    @Override
    protected CaretEditObserver createCaretLink() {
        if (caretMode == null) {
            caretMode = new CaretSelectionOperation();
        }
        return caretMode;
    }

    /**
     * Called before the change. Does nothing.
     */
    private void beginChange() {
    }

    /**
     * Releases the editor kit and comment toolkit held during
     * {@link #doEdit()}.
     */
    private void releaseEditorState() {
        // The kit and toolkit are held only during doEdit and are dropped even when it throws.
        activeKit = null;
        toolkit = null;
    }
}
