package com.dallator.edf.comments;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.util.dom.Section;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

/**
 * CommentDeletion provides the ability to delete one or more existing comments.
 * The deletion may refer to a single comment via the
 * {@link #setCommentPair(com.dallator.util.dom.Section)} or a whole comment list
 * via {@link #setCommentListModel(javax.swing.ListModel)}.
 * Generally, each comment is specified via a {@link Section} instance.
 * CommentDeletion internally employs a {@link DeletionOperation} to
 * perform the actual deletion.
 *
 * <p><b>Caret behavior</b></p>
 * The caret behavior applied after the deletion can be set via
 * {@link #setCaretMode(int)}.
 *
 * @see DeletionOperation
 * @see CommentInsertion
 */
public class CommentDeletion extends EditOperation {

    /** Holds the comment to be deleted. */
    private Section commentPair;
    /** The list of comments to be deleted. */
    private ListModel commentListModel;
    /**
     * The Deletion Operation used internally to do the actual deletion.
     * Remains {@code null} until it is first needed by {@link #doEdit()}.
     */
    private DeletionOperation editOperation;
    /** The caret mode to be applied to the editor's caret. */
    private CaretSelectionOperation caretMode;

    /**
     * Creates a new comment deletion instance which is not associated with any
     * editor kit.
     */
    public CommentDeletion() {
        this(null);
    }

    /**
     * Creates a new comment deletion instance associated with the specified
     * editor kit.
     * @param editorKit the editor kit to associate with.
     */
    public CommentDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Comment Deletion");
    }

    /**
     * Specifies the comment to be deleted. <br>
     * {@code null} value states that the single comment is not considered in
     * the next {@link #doEdit()}.
     * @param pair the comment to be deleted as a {@link Section}.
     * @see #setCommentListModel(javax.swing.ListModel)
     */
    public void setCommentPair(Section pair) {
        // A single comment and a comment list exclude each other; setting one clears the other.
        this.commentPair = pair;
        commentListModel = null;
    }

    /**
     * Returns the comment to be deleted as set in the last {@link #setCommentPair(com.dallator.util.dom.Section)}.<br>
     * This may be {@code null} either because no comment has been set at all or
     * because the last setter call set a comment list instead.
     * @return the comment to be deleted.
     */
    public Section getCommentPair() {
        return commentPair;
    }

    /**
     * Specifies a comment list to be deleted completely.<br>
     * {@code null} value states that the list of comments is not considered in
     * the next {@link #doEdit()}.
     * @param model the list holding the comments to be deleted.
     * @see #setCommentPair(com.dallator.util.dom.Section)
     */
    public void setCommentListModel(ListModel model) {
        // Clearing the single comment here keeps doEdit from preferring a stale pair over this
        // list.
        this.commentListModel = model;
        commentPair = null;
    }

    /**
     * Returns the list of comments to be deleted as set in the last {@link #setCommentListModel(javax.swing.ListModel)}.<br>
     * This may be {@code null} either because no comment list has been set at
     * all or because the last setter call set a single comment instead.
     * @return the list of comments set by {@link #setCommentListModel(javax.swing.ListModel)}.
     */
    public ListModel getCommentListModel() {
        return commentListModel;
    }

    /**
     * Changes the editor kit associated with this edit operation.<br>
     * This additionally propagates the editor kit to the internally used
     * {@link DeletionOperation}, if there is any.
     * @param editorKit the kit to be associated.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (editOperation != null) {
            editOperation.setEditorKit(editorKit);
        }
    }

    /**
     * Deletes a single comment or comment list, if registered in the last
     * {@link #setCommentPair(com.dallator.util.dom.Section)} or
     * {@link #setCommentListModel(javax.swing.ListModel)}.<br>
     * If no comment has been registered the method does nothing.<br>
     * The actual deletion is performed by an internally maintained
     * {@link DeletionOperation}.
     */
    @Override
    public void doEdit() {
        // endEdit runs in the finally block, so it is reached even when the deletion throws.
        beginEdit();
        try {
            // The single comment takes precedence. With neither one set, nothing is deleted and no
            // DeletionOperation is created.
            if (commentPair != null) {
                applyRanges(toRanges(commentPair));
            } else if (commentListModel != null) {
                applyRanges(toRanges(commentListModel));
            }
        } finally {
            endEdit();
        }
    }


    /**
     * Maps the comment {@link Section} specified to a {@link Range} array.<br>
     *
     * The range array holds two ranges, one for deleting the begin node and
     * another for deleting the end node.
     * @param pair the comment pair section to obtain the ranges for.
     * @return  a two element array with the begin and end node ranges of the
     * comment section specified.
     */
    private Range[] toRanges(Section pair) {
        if (pair != null) {
            // Only the anchor and end nodes are removed; content lying between them stays in the
            // document.
            return new Range[] {
                new CaretRange(pair.getStartNode()),
                new CaretRange(pair.getEndNode())
            };
        }
        return null;
    }


    /**
     * Maps all comments of the list specified to ranges covering their begin
     * and end nodes.
     */
    private Range[] toRanges(ListModel model) {
        if (model != null) {
            NodeRangeSource src = new NodeRangeSource();
            // Entries that are not Sections fail the cast below, and null entries are skipped.
            int size = model.getSize();
            for (int i = 0; i < size; i++) {
                Section pair = (Section) model.getElementAt(i);
                if (pair != null) {
                    src.addNode(pair.getStartNode());
                    src.addNode(pair.getEndNode());
                }
            }
            // All begin and end nodes are collected into one source, so the whole list is deleted
            // in a single operation.
            return src.getRanges();
        }
        return null;
    }

    private void applyRanges(Range[] ranges) {
        // A null array means nothing was requested, and then no DeletionOperation is created.
        if (ranges != null) {
            ensureEditOperation();
            editOperation.setRanges(ranges);
            // The DeletionOperation is reused across calls, so items and the silent flag are
            // copied in on every run rather than only once.
            editOperation.setItems(getItems());
            editOperation.setSilent(isSilent());
            editOperation.doEdit();
        }
    }

    /**
     * Sets the caret mode to be applied after the deletion has been happended.
     * @param mode the new caret mode.
     * @see CaretSelectionOperation
     */
    public void setCaretMode(int mode) {
        // The caret operation is created lazily. It is the same object that createCaretLink
        // returns, so a mode set here takes effect.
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
        // With no caret operation yet, 1 is reported as the default mode.
        return 1;
    }

    /**
     * Creates the default caret link so the user's caret selection is changed
     * after the deletion according to the caret mode.
     * @return the caret link to apply.
     * @see CaretSelectionOperation
     */
    @Override
    protected CaretEditObserver createCaretLink() {
        // This shares the instance with setCaretMode, so a mode set earlier or later applies to
        // the same observer.
        if (caretMode == null) {
            caretMode = new CaretSelectionOperation();
        }
        return caretMode;
    }

    /**
     * Called before the deletion. Does nothing.
     */
    private void beginEdit() {
    }

    /**
     * Called after the deletion, also if an exception has been thrown.
     * Does nothing.
     */
    private void endEdit() {
    }

    /**
     * Internal method to instantiate the internally used
     * {@link DeletionOperation} if not done before.
     */
    private void ensureEditOperation() {
        if (editOperation == null) {
            // The editor kit is captured at creation; later kit changes reach it through
            // setEditorKit.
            editOperation = new DeletionOperation(getEditorKit());
        }
    }

}
