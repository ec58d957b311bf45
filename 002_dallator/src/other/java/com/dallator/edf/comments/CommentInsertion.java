package com.dallator.edf.comments;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * CommentInsertion provides the ability to insert new comments into the
 * document edited by the editor kit. <br>
 * The comment is inserted around the current selection of the editor's caret,
 * or at the caret's dot if there is no selection. The comment is defined by
 * <ul>
 * <li>an <b>author</b>, see {@link #setAuthor(String)}.</li>
 * <li>an <b>ID</b> base from which the comment list creates a unique comment
 *      ID, see {@link #setIdBase(String)} or the shortcut {@link #setId(String)}.</li>
 * <li>a format value, see {@link #setFormat(String)}.</li>
 * <li>the <b>comment type</b>, plain text or rich text, see
 *      {@link #setCommentType(String)}.</li>
 * <li>the comment <b>body</b> text, see {@link #setBody(String)}.</li>
 * </ul>
 *
 * @see #setAuthor(String)
 * @see #setId(String) 
 * @see #setIdBase(String)
 * @see #setFormat(String)
 * @see #setCommentType(String)
 * @see #setBody(String) 
 * @see CommentDeletion
 */
public class CommentInsertion extends EditOperation {
    /** The comment range set by the caller. */
    private CaretRange commentRange;
    /** The qualifier of the person who the comment belongs to. */
    private String author;
    /** The base to build the new comment ID on. */
    private String idBase;
    /** The name format to be taken for the comment. */
    private String format;
    /** The type of comment. */
    private String commentType;
    /** The comment text. */
    private String body;
    /**
     * The document nodes created by the comment insertion. Consists of
     * the comment anchor node, followed by the comment end node - in that order.
     */
    private Section createdPair;
    /** The editor kit as soon it is known by {@link #doEdit()}. Otherwise {@code null}. */
    private XMLEditorKit activeKit;
    /** The comment toolkit as soon it is known by {@link #doEdit()}. Otherwise {@code null}. */
    private CommentToolkit toolkit;
    /** The items handed to the internal insertion operation. */
    private ArrayList insertedPositions;
    /** The insertion operation doing the actual insertion. */
    private InsertionOperation2 insertOperation;

    /**
     * Creates a new comment insertion instance initially detached from any
     * concrete editor kit instance.
     * @see #setEditorKit(com.dallator.editor.XMLEditorKit)
     */
    public CommentInsertion() {
        this(null);
    }

    /**
     * Creates a new comment insertion instance which applies to the specified
     * editor kit instance when {@link #doEdit()} is called.
     * @param editorKit the editor kit  to connect with this instance.
     */
    public CommentInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Comment Insertion");
    }

    /**
     * Specifies a comment range. Note that {@link #doEdit()} takes the range
     * from the editor's caret.
     * @param range the comment range to set.
     */
    public void setCommentRange(CaretRange range) {
        // doEdit ignores this value and always works from the editor's caret.
        commentRange = range;
    }

    /**
     * Returns the comment range as set in {@link #setCommentRange(com.dallator.util.dom.CaretRange)}.
     * @return the comment range as set by the caller.
     */
    public CaretRange getCommentRange() {
        return commentRange;
    }

    /**
     * Specifies the author to be set to the comment instance.
     * @param author the author to set.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Returns the author set by {@link #setAuthor(String)}.
     * @return the author set or {@code null} if not initialized.
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Specifies the base for the ID value to be considered in the next operation.<br>
     * The comment list makes a unique comment ID from this base.
     * @param idBase the base for the new UID, or {@code null}.
     */
    public void setIdBase(String idBase) {
        this.idBase = idBase;
    }

    /**
     * Returns the UID base last specified via {@link #setIdBase(String)}.
     * @return the UID base specified previously or {@code null} if not yet set.
     */
    public String getIdBase() {
        return idBase;
    }

    /**
     * Shortcut for {@link #setIdBase(String)}.
     * @param id the id to set.
     * @see #setIdBase(java.lang.String)
     */
    public void setId(String id) {
        setIdBase(id);
    }

    /**
     * Returns the comment ID base last set via {@link #setId(String)} or
     * {@link #setIdBase(String)}.
     * @return the ID base last set.
     */
    public String getId() {
        return getIdBase();
    }


    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Specifies the comment type to be applied to the comment created.<br>
     * The type must denote a plain text or a rich text comment as known by the
     * comment toolkit of the editor kit, else no comment is inserted.
     * @param type the comment type to set.
     */
    public void setCommentType(String type) {
        commentType = type;
    }

    /**
     * Returns the comment type as last set via {@link #setCommentType(String)}.
     * @return the comment type set.
     */
    public String getCommentType() {
        return commentType;
    }

    /**
     * Specifies the comment body as a string value to be used as comment text.
     * For rich-text comments the text is handed to the comment toolkit to
     * create the comment body.
     * @param str the comment text.
     */
    public void setBody(String str) {
        body = str;
    }

    /**
     * Returns the comment text.
     * @return the comment text.
     */
    public String getBody() {
        return body;
    }

    /**
     * Changes the editor kit associated with this edit operation.<br>
     * This additionally propagates the editor kit to the internally used
     * {@link InsertionOperation2}, if there is any.
     * @param editorKit the kit to be associated.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (insertOperation != null) {
            insertOperation.setEditorKit(editorKit);
        }
    }

    /**
     * Returns the comment {@link Section pair} created by the last call to {@link #doEdit()}.<br>
     * This is {@code null} if that call did not create a comment.
     * @return the pair of nodes just created by the last {@link #doEdit()} call.
     */
    public Section getCreatedPair() {
        return createdPair;
    }

    /**
     * Inserts a new comment into the document at the selection or dot of the
     * editor's caret. <br>
     * The inserted nodes respect the comment format specified by the
     * {@link CommentToolkit} provided by the editor kit instance associated
     * with this operation. Nothing is inserted if the start or end of the range
     * lies within a comment body.
     * <p>
     * The operation will insert the 2 nodes comprising the comment either as
     * 2 separate nodes, or - in case of no document selection at all - as a
     * document fragment constructed from both nodes.
     * @see #setAuthor(String)
     * @see #setIdBase(String)
     * @see #setCommentType(java.lang.String)
     * @see #setBody(String)
     * @see #createdPair
     */
    @Override
    public void doEdit() {
        // The pair is cleared first so that getCreatedPair returns null after any run that inserts
        // nothing.
        resetCreatedPair();
        try {
            activeKit = getEditorKit();
            // The toolkit is held only for the duration of this call; releaseEditorState drops it
            // again.
            toolkit = activeKit.getCommentToolkit();
            Caret caret = getCaret();
            if (caret != null) {
                CaretRange pair = rangeFromCaret(caret);
                if (pair != null) {
                    insertComment(pair.getStartPoint(), pair.getEndPoint());
                }
            }
        } finally {
            // The finally block makes sure the kit, the toolkit and the tracked positions are
            // dropped even on failure.
            releaseEditorState();
        }
    }

    /**
     * Determines the range to work on via the caret specified.<br>
     * With a selection the range reaches from the start of the first to the
     * end of the last block fragment of the selection, else it is collapsed
     * at the caret's dot.
     * @param caret the document caret to apply the comment to.
     * @return the range, or {@code null} if none could be determined.
     */
    private CaretRange rangeFromCaret(Caret caret) {
        if (caret.hasSelection()) {
            CaretRange[] selection = caret.getSelectionList();
            if (selection != null && selection.length > 0) {
                ArrayList fragments = new ArrayList();
                // The selection is widened to whole block fragments. Only the first and last
                // fragments matter, so a multi-range selection becomes one range.
                activeKit.collectBlockFragments(selection, fragments);
                if (!fragments.isEmpty()) {
                    // Here we apply the first-to-last range of the fragments
                    // in the selection list.
                    int size = fragments.size();
                    BlockFragment first = (BlockFragment)fragments.get(0);
                    BlockFragment last = (BlockFragment)fragments.get(size - 1);
                    CaretRange firstRange = first.getFragment();
                    CaretRange lastRange = last.getFragment();
                    // If the boundary fragment of either the first or the last block is missing,
                    // no range is made and nothing is inserted.
                    if (firstRange != null && lastRange != null) {
                        return new CaretRange(firstRange.getStartPoint(), lastRange.getEndPoint());
                    }
                }
            }
        } else if (caret.hasDot()) {
            BoundaryPoint dot = caret.getDot();
            if (dot != null) {
                // A collapsed range at the dot; insertComment recognises it by start equalling
                // end.
                return new CaretRange(dot, dot);
            }
        }
        return null;
    }

    /**
     * Does the actual work of inserting the comment between the specified
     * points, unless one of them lies within a comment body.
     */
    private void insertComment(BoundaryPoint startPoint, BoundaryPoint endPoint) {
        if (startPoint != null && endPoint != null) {
            // The comment is not inserted if either end lies inside an existing comment body,
            // which keeps comments from nesting in bodies.
            if (toolkit.getCommentBodyAt(startPoint) == null
                    && toolkit.getCommentBodyAt(endPoint) == null) {
                Section pair = createCommentPair();
                if (pair != null) {
                    // This resets the shared items list before it is filled, because the insert
                    // operation holds a reference to this same list.
                    prepareInsertedPositions();
                    if (startPoint.equals(endPoint)) {
                        // collapsed range: insert both nodes as one document fragment.
                        DocumentFragment fragment = activeKit.createDocumentFragment();
                        fragment.appendChild(pair.getStartNode());
                        fragment.appendChild(pair.getEndNode());
                        ensureInsertOperation();
                        insertOperation.setSilent(isSilent());
                        insertOperation.setInsertionPoint(startPoint);
                        insertOperation.setContent(fragment);
                        insertOperation.doEdit();
                    } else {
                        // insert the anchor node at the start and the end node
                        // at the end of the range.
                        insertedPositions.add(endPoint);
                        ensureInsertOperation();
                        insertOperation.setSilent(isSilent());
                        // The anchor node is inserted before the end node; the end node then
                        // follows at the end point.
                        insertOperation.setInsertionPoint(startPoint);
                        insertOperation.setContent(pair.getStartNode());
                        insertOperation.doEdit();
                        insertOperation.setInsertionPoint(endPoint);
                        insertOperation.setContent(pair.getEndNode());
                        insertOperation.doEdit();
                    }
                    // The pair is recorded only when it was created and handed to the insertion
                    // operation.
                    createdPair = pair;
                }
            }
        }
    }

    /**
     * Creates the pair of nodes to be inserted, depending on whether the
     * comment type denotes a plain text or rich text comment.<br>
     * For rich text comments a default comment body made from the body text
     * is appended to the end node.
     * @return the section holding the anchor and end node of the comment, or
     * {@code null} if none could be created.
     */
    private Section createCommentPair() {
        // Plain-text comments keep their body text in an attribute on the data node.
        if (toolkit.isPlainTextComment(commentType)) {
            return toolkit.getCommentList().getUidGenerator().createCommentPair(author, idBase, format, commentType, body);
        } else
        if (toolkit.isRichTextComment(commentType)) {
            // The rich-text body is built first; if that fails, no uid is drawn and nothing is
            // inserted.
            Element body = toolkit.createDefaultCommentBody(this.body);
            if (body != null) {
                // Null text is passed so that no text attribute is written. The body element
                // carries the text instead.
                Section pair = toolkit.getCommentList().getUidGenerator().createCommentPair(author, idBase, format, commentType, null);
                if (pair != null) {
                    // The body always goes under the end node, regardless of the data node mode.
                    pair.getEndNode().appendChild(body);
                    return pair;
                }
            }
        }
        // A type that is neither plain nor rich text yields no pair, so nothing is inserted.
        return null;
    }

    /**
     * Creates the {@link CommentCaretMover} to move the active caret on the
     * editor in question based on the created comment.
     * @return a caret mover.
     * @see CommentCaretMover
     */
    @Override
    protected CaretEditObserver createCaretLink() {
        return new CommentCaretMover();
    }

    /**
     * Initializes the created pair.
     */
    private void resetCreatedPair() {
        createdPair = null;
    }

    /**
     * Releases internal comments data held temporarily only.
     */
    private void releaseEditorState() {
        activeKit = null;
        toolkit = null;
        if (insertedPositions != null) {
            // The list is cleared rather than dropped, because the insert operation keeps a
            // reference to it.
            insertedPositions.clear();
        }
    }

    private void prepareInsertedPositions() {
        if (insertedPositions == null) {
            // The list is created once and then only cleared, so the reference given to the insert
            // operation stays valid.
            insertedPositions = new ArrayList();
        } else {
            insertedPositions.clear();
        }
        List items = getItems();
        // add the items, if any.
        if (items != null) {
            // The whole items list is added as one element, not element by element.
            insertedPositions.add(items);
        }
    }

    private void ensureInsertOperation() {
        if (insertOperation == null) {
            // The operation is created once with the kit active at that moment, and then reused
            // for later insertions.
            insertOperation = new InsertionOperation2(activeKit);
            // This passes the shared list by reference; prepareInsertedPositions refills that same
            // list before each insertion.
            insertOperation.setItems(insertedPositions);
            insertOperation.setNested(true);
            insertOperation.setCaretBehavior(1);
        }
    }
}
