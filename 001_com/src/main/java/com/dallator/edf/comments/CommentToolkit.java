/*
 * Tracks the comment list of an XML editor kit and the editor's caret, and turns them into comment
 * lookups, selections and deletions for the editor's comment actions. setCommentList derives
 * commentConfig from the list and keeps it current through a "sectionConfig" listener. The node
 * tests and attribute getters read that config. The constructor and a "caret" listener keep a
 * CommentPointHandler registered on whichever caret the kit currently has. The inner element list
 * recomputes the comments under the caret dot or selection. The action classes bind their enabled
 * state to these lists and call back into the toolkit through getCommentToolkit.
 */
package com.dallator.edf.comments;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.PointHandler;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Shared state (commentList, commentConfig, caret, pointHandler) is read by the inner classes, so
 * those classes only work on the toolkit instance that created them.
 */
public class CommentToolkit extends BaseToolkit {

    //~ Static fields/initializers ---------------------------------------------

    public static final String COMMENT_INLINE = "comment-inline";
    public static final String COMMENT_BUBBLE = "comment-bubble";

    /**
     * Display mode values 0 to 2; DISPLAY_MODE_DEFAULT_VALUE resolves to 1, the inline mode.
     */
    public static final int DISPLAY_MODE_DISABLED = 0;
    public static final int DISPLAY_MODE_INLINE = 1;
    public static final int DISPLAY_MODE_BUBBLES = 2;

    public static final String DISPLAY_MODE_PROPERTY_NAME = "displayMode";
    public static final int DISPLAY_MODE_DEFAULT_VALUE = DISPLAY_MODE_INLINE;

    //~ Instance fields --------------------------------------------------------

    XMLEditorKit editorKit12;
    /**
     * Changed only through setCommentList; when null, the config and the collector are both null
     * and the comment lookups return null, false or nothing.
     */
    CommentList commentList;
    /**
     * Derived from commentList by updateCommentConfig, never set from outside the package; may be
     * null, which the node tests below treat as "not a comment node".
     */
    CommentConfig commentConfig;
    /**
     * Registered on the current list for "sectionConfig" only; it is created on first use and
     * dropped when the list becomes null.
     */
    private CommentConfigListener configListener;

    /**
     * Holds the comments under the caret, computed by CurrentCommentsElementList; the remove and
     * edit actions bind to this same instance.
     */
    private CurrentCommentsElementList currentCommentList = new CurrentCommentsElementList();

    /**
     * The caret the point handler is registered on; CommentPointHandler reads it to build
     * selection descriptors.
     */
    Caret caret;
    /**
     * Non-null exactly while caret is non-null, so attachCaret can unregister it from the old
     * caret.
     */
    private PointHandler pointHandler;

    //~ Constructors -----------------------------------------------------------

    public CommentToolkit(XMLEditorKit editorKit) {
        super(editorKit);
        editorKit12 = editorKit;

        // With a null kit, no caret is attached and no caret listener is added, so caret and
        // pointHandler stay null.
        if (editorKit != null) {
            currentCommentList.setEditorKit(editorKit12);
            // Attach now because the listener added next only fires on later caret changes.
            attachCurrentCaret();
            editorKit.addPropertyChangeListener("caret", new EditorKitCaretListener());
        }
    }

    //~ Methods ----------------------------------------------------------------

    // caret handling
    private void attachCaret(Caret caret) {
        // Skips the remove and re-add when the kit reports the same caret again.
        if (!SystemToolkit.objectEquals(caret, this.caret)) {
            if (this.caret != null) {
                // The handler is removed from the old caret before switching, so that caret stops
                // routing point lookups here.
                this.caret.getSelectionManager().removePointHandler(pointHandler);
                pointHandler = null;
            }

            this.caret = caret;

            if (this.caret != null) {
                pointHandler = new CommentPointHandler();
                this.caret.getSelectionManager().addPointHandler(pointHandler);
            }
        }
    }

    final void attachCurrentCaret() {
        attachCaret(getCaret());
    }

    /**
     * Sets the new comment list for the editor kit.
     */
    public final void setCommentList(CommentList newCommentList) {
        // Order matters: the listener moves from the old list to the new one, then the config is
        // recomputed and fires "commentConfig", and only then is "commentList" fired, so
        // commentList listeners already see the new config.
        if (!SystemToolkit.objectEquals(newCommentList, commentList)) {
            CommentList oldCommentList = commentList;

            if (commentList != null) {
                commentList.removePropertyChangeListener("sectionConfig", configListener);
            }

            commentList = newCommentList;

            if (commentList != null) {
                // One listener instance is reused across non-null lists; only a null list discards
                // it.
                if (configListener == null) {
                    configListener = new CommentConfigListener();
                }

                commentList.addPropertyChangeListener("sectionConfig", configListener);
            } else {
                configListener = null;
            }

            updateCommentConfig();

            firePropertyChange("commentList", oldCommentList, newCommentList);
        }
    }

    /**
     * Returns the current comment list
     */
    public final CommentList getCommentList() {
        return commentList;
    }

    /**
     * Fires "commentConfig" only when the value actually changes.
     */
    final void setCommentConfig(CommentConfig newCommentConfig) {
        if (!SystemToolkit.objectEquals(newCommentConfig, commentConfig)) {
            CommentConfig oldCommentConfig = commentConfig;
            commentConfig = newCommentConfig;

            firePropertyChange("commentConfig", oldCommentConfig, newCommentConfig);
        }
    }

    /**
     * Called from setCommentList and whenever the list fires "sectionConfig".
     */
    final void updateCommentConfig() {
        setCommentConfig(commentList != null ? commentList.getCommentConfig() : null);
    }

    public final CommentConfig getCommentConfig() {
        return commentConfig;
    }

    /**
     * These three tests return false for any node while no config is set.
     */
    public boolean isCommentStartNode(Node node) {
        return (commentConfig != null) && commentConfig.isStartNode(node);
    }

    public boolean isCommentEndNode(Node node) {
        return (commentConfig != null) && commentConfig.isEndNode(node);
    }

    public boolean isCommentNode(Node node) {
        return (commentConfig != null) && commentConfig.isStartOrEndNode(node);
    }

    /**
     * Each attribute-name getter returns null while no config is set.
     */
    public String getAuthorAttr() {
        if (commentConfig != null) {
            return commentConfig.getAuthorAttrName();
        }

        return null;
    }

    public String getDateAttr() {
        if (commentConfig != null) {
            return commentConfig.getDateAttrName();
        }

        return null;
    }

    public String getUIDAttr() {
        if (commentConfig != null) {
            return commentConfig.getUidAttrName();
        }

        return null;
    }

    public String getTextAttr() {
        if (commentConfig != null) {
            return commentConfig.getTextAttrName();
        }

        return null;
    }

    /**
     * Null when no comment list is set; callers check for this before collecting.
     */
    public final CommentCollector getCommentCollector() {
        if (commentList != null) {
            return commentList.getCommentCollector();
        } else {
            return null;
        }
    }

    /**
     * Looks up the editable block element at the point. A non-Block range is searched directly.
     * For a Block, the editable element before the point is tried first and then the one after it,
     * and the first comment found wins. Example: a point between two paragraphs that both hold
     * comments resolves to the comment in the preceding paragraph.
     */
    final NodeRange findCommentForPoint(BoundaryPoint point) {
        CommentList commentList = getCommentList();

        // A null point or no list gives null without touching the kit.
        if ((point != null) && (commentList != null)) {
            Range testRange = this.editorKit12.getEditableBlockElement(point);
            if (testRange != null) {
                if (!(testRange instanceof Block)) {
                    // Callers get the section or null; the cast assumes the collector returns
                    // NodeRange instances.
                    return (NodeRange) getCommentCollector().find(testRange, true, null);
                } else {
                    Block block = (Block) testRange;

                    BoundaryContainer paraRange = block.getPreviousEditableElement(point);

                    if (paraRange != null) {
                        NodeRange section = (NodeRange) getCommentCollector().find(paraRange, true, null);

                        if (section != null) {
                            return section;
                        }
                    }

                    paraRange = block.getNextEditableElement(point);

                    if (paraRange != null) {
                        NodeRange section = (NodeRange) getCommentCollector().find(paraRange, true, null);

                        if (section != null) {
                            return section;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the live list; its contents follow the caret, so callers should not cache its
     * elements.
     */
    public final ElementList getCurrentCommentList() {
        return currentCommentList;
    }

    /**
     * Only exactly one current comment counts: an empty list, or a selection covering two
     * comments, gives null.
     */
    public final NodeRange getCurrentComment() {
        if (currentCommentList.getSize() == 1) {
            return (NodeRange) currentCommentList.getElementAt(0);
        } else {
            return null;
        }
    }

    /**
     * Deletes every comment under the caret or selection, not just one.
     */
    public void removeCurrentComments() {
        removeCommentList(getCurrentCommentList());
    }

    public void removeAllComments() {
        // Works because CommentList is passed as a ListModel; an empty list performs no deletion.
        removeCommentList(getCommentList());
    }

    /**
     * Each call builds a new CommentDeletion and performs it at once; a null or empty model
     * creates nothing.
     */
    public void removeCommentList(ListModel commentList) {
        if ((commentList != null) && (commentList.getSize() > 0)) {
            CommentDeletion deletion = new CommentDeletion(getEditorKit());
            deletion.setCommentList(commentList);

            deletion.perform();
        }
    }

    /**
     * A null comment is ignored.
     */
    public void removeSingleComment(NodeRange comment) {
        if (comment != null) {
            CommentDeletion deletion = new CommentDeletion(getEditorKit());
            deletion.setComment(comment);
            deletion.perform();
        }
    }

    /**
     * previous=true searches backward from the caret, false searches forward. If no comment is
     * found, selectSingleComment receives null and the caret is left as it was.
     */
    public void selectComment(boolean previous) {
        CommentCollector collector = getCommentCollector();
        Caret caret = getCaret();

        if ((collector != null) && (caret != null)) {
            // The adjusted point keeps a comment marker that directly follows the caret from being
            // skipped.
            BoundaryPoint caretPoint = getCaretBoundaryPoint(caret);
            NodeRange section = (NodeRange) collector.findInDocument(caretPoint, previous, createCollectorConfig());

            selectSingleComment(section);
        }
    }

    /**
     * Starts from the caret's minimum point. When that point sits at the end of its container and
     * the container's next sibling is a comment start or end node, the point is moved to just
     * before that node. Otherwise it is returned as given.
     */
    private BoundaryPoint getCaretBoundaryPoint(Caret caret) {
        BoundaryPoint result = caret.getMinBoundaryPoint();

        if (result != null) {
            Node container = result.getContainer();

            if ((result.getOffset() == BoundaryPoint.getMaxOffset(container)) && (container != null)) {
                Node nextSibling = container.getNextSibling();

                if (commentConfig.isStartOrEndNode(nextSibling)) {
                    result.setBefore(nextSibling);
                }
            }
        }

        return result;
    }

    /**
     * A new config each call, matching by CONTAINS_START.
     */
    private CommentCollectorConfig createCollectorConfig() {
        CommentCollectorConfig config = new CommentCollectorConfig();

        config.setRangeRelation(BoundaryRelation.CONTAINS_START);

        return config;
    }

    /**
     * Builds one BoundaryContainer per list entry in the same order and selects them all at once.
     * A null entry leaves a null slot; for example, three entries with a null second give [c0,
     * null, c2]. A null or empty model, or no caret, changes nothing.
     */
    public void selectCommentList(ListModel commentList) {
        if (commentList != null) {
            int listSize = commentList.getSize();

            if (listSize > 0) {
                Caret caret = getCaret();

                if (caret != null) {
                    BoundaryContainer[] targetSelection = new BoundaryContainer[listSize];

                    for (int i = 0; i < listSize; i++) {
                        NodeRange comment = (NodeRange) commentList.getElementAt(i);

                        if (comment != null) {
                            targetSelection[i] = comment.applyToRange(new BoundaryContainer(), false, false);
                        }
                    }

                    caret.select(targetSelection);
                }
            }
        }
    }

    /**
     * Selects the whole span of the comment through a fresh BoundaryContainer; a null comment or
     * missing caret does nothing.
     */
    public void selectSingleComment(NodeRange comment) {
        if (comment != null) {
            Caret caret = getCaret();

            if (caret != null) {
                caret.select(comment.applyToRange(new BoundaryContainer(), false, false));
            }
        }
    }

    /**
     * Returns the given collection unchanged when rangeSet or the collector is null; otherwise it
     * returns whatever the collector returns. The filter decides which sections are kept.
     */
    public Collection collectReadOnlyCommentNodes(RangeSet rangeSet, Collection collection, boolean includeCompletelyContained) {
        Collection result = collection;

        if (rangeSet != null) {
            CommentCollector collector = getCommentCollector();

            if (collector != null) {
                CommentCollectorConfig config = new CommentCollectorConfig();

                config.setReturnType(4);
                config.addCommentFilter(new PartiallySelectedFilter(rangeSet));

                result = collector.collect(rangeSet, false, collection, includeCompletelyContained, config);
            }
        }

        return result;
    }

    /**
     * Null when the kit has no component; CommentPointHandler then returns no selection.
     */
    final CommentListStyleRange getStyleRange() {
        EditorComponent component = getComponent();
        return (component != null) ?
               component.getCommentListStyleRange() : null;
    }

    //~ Inner Classes ----------------------------------------------------------

    public static class InsertCommentAction extends DefaultXMLAction {
        /**
         * Creates a new InsertCommentAction object.
         */
        public InsertCommentAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            // Every DefaultXMLAction subclass in this file passes the same 39 to the superclass.
            super(id, includeUI, editorKit, displayName, 39);
        }
    }

    public static class EditCommentAction extends DefaultXMLAction {
        /**
         * Bound to the toolkit's current comment list in init and unbound in release, with
         * formatting restricted by NO_FORMATTING.
         */
        private ElementEditabilityRequirement editRequirement = new ElementEditabilityRequirement(IntegerSet.ONE);

        /**
         * Creates a new EditCommentAction object.
         */
        public EditCommentAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, includeUI, editorKit, displayName, 39);

            editRequirement.setRestrictionSet(RestrictionSet.NO_FORMATTING);
            editRequirement.setEditorKit(editorKit);

            addEnabledStateRequirement(editRequirement);
        }

        /**
         * super.init runs first so getCommentToolkit can be used for the binding.
         */
        public void init() {
            super.init();
            editRequirement.setElementList(getCommentToolkit().getCurrentCommentList());
        }

        /**
         * Clearing the element list stops the requirement from following the toolkit's list after
         * release.
         */
        public void release() {
            super.release();
            editRequirement.setElementList(null);
        }

        public NodeRange getCurrentComment() {
            CommentToolkit toolkit = getCommentToolkit();

            return (toolkit != null) ?
                   toolkit.getCurrentComment() : null;
        }
    }

    public static class RemoveCommentAction extends DefaultXMLAction {
        /**
         * Uses NO_DELETION, so the action is enabled according to whether the current comments can
         * be deleted.
         */
        private ElementEditabilityRequirement removeRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new RemoveCommentAction object.
         */
        public RemoveCommentAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, true, editorKit, displayName, 39);

            removeRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            removeRequirement.setEditorKit(editorKit);

            addEnabledStateRequirement(removeRequirement);
        }

        public void init() {
            super.init();
            // Binds enablement to the same live list that removeCurrentComments deletes from.
            removeRequirement.setElementList(getCommentToolkit().getCurrentCommentList());
        }

        public void release() {
            super.release();
            removeRequirement.setElementList(null);
        }

        public ElementList getCurrentCommentList() {
            CommentToolkit toolkit = getCommentToolkit();

            return (toolkit != null) ?
                   toolkit.getCurrentCommentList() : null;
        }

        public NodeRange getCurrentComment() {
            CommentToolkit toolkit = getCommentToolkit();

            return (toolkit != null) ?
                   toolkit.getCurrentComment() : null;
        }

        /**
         * Removes all current comments; nothing happens without a toolkit.
         */
        protected void actionPerformedImpl(ActionEvent event) {
            CommentToolkit toolkit = getCommentToolkit();

            if (toolkit != null) {
                toolkit.removeCurrentComments();
            }
        }
    }

    public static class RemoveAllCommentsAction extends DefaultXMLAction {
        /**
         * Its element list follows the whole comment list through the synchronizer set up below,
         * not the caret.
         */
        private ElementEditabilityRequirement removeAllRequirement = new ElementEditabilityRequirement();

        /**
         * Creates a new RemoveAllCommentsAction object.
         */
        public RemoveAllCommentsAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, includeUI, editorKit, displayName, 39);

            removeAllRequirement.setRestrictionSet(RestrictionSet.NO_DELETION);
            removeAllRequirement.setEditorKit(editorKit);

            addEnabledStateRequirement(removeAllRequirement);

            // Links the toolkit's "commentList" property, fired by setCommentList, to the
            // requirement's "elementList". Here editorKit must be non-null, unlike in the
            // CommentToolkit constructor.
            new BeanPropertySynchronizer(editorKit.getCommentToolkit(),
                                         "commentList",
                                         removeAllRequirement,
                                         "elementList",
                                         1);
        }

        public CommentList getCommentList() {
            CommentToolkit toolkit = getCommentToolkit();

            return (toolkit != null) ?
                   toolkit.getCommentList() : null;
        }

        protected void actionPerformedImpl(ActionEvent e) {
            CommentToolkit toolkit = getCommentToolkit();

            if (toolkit != null) {
                toolkit.removeAllComments();
            }
        }
    }

    public static class MoveToNextCommentAction extends DefaultXMLAction {
        /**
         * Enablement follows the toolkit's comment list through the synchronizer below.
         */
        private ElementListRequirement nextRequirement = new ElementListRequirement();

        /**
         * Creates a new MoveToNextCommentAction object.
         */
        public MoveToNextCommentAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, includeUI, editorKit, displayName, 39);

            addEnabledStateRequirement(nextRequirement);

            new BeanPropertySynchronizer(editorKit.getCommentToolkit(),
                                         "commentList",
                                         nextRequirement,
                                         "elementList",
                                         1);
        }

        /**
         * Searches forward from the caret and selects the comment found.
         */
        protected void actionPerformedImpl(ActionEvent e) {
            CommentToolkit toolkit = getCommentToolkit();

            if (toolkit != null) {
                toolkit.selectComment(false);
            }
        }
    }

    public static class MoveToPreviousCommentAction extends DefaultXMLAction {
        private ElementListRequirement previousRequirement = new ElementListRequirement();

        /**
         * Creates a new MoveToPreviousCommentAction object.
         */
        public MoveToPreviousCommentAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, includeUI, editorKit, displayName, 39);

            addEnabledStateRequirement(previousRequirement);

            new BeanPropertySynchronizer(editorKit.getCommentToolkit(),
                                         "commentList",
                                         previousRequirement,
                                         "elementList",
                                         1);
        }

        /**
         * Same as the next-comment action but searches backward.
         */
        protected void actionPerformedImpl(ActionEvent e) {
            CommentToolkit toolkit = getCommentToolkit();

            if (toolkit != null) {
                toolkit.selectComment(true);
            }
        }
    }

    /**
     * Defines only an enabled state bound to the comment list; it overrides no action behaviour
     * here.
     */
    public static class ReviewCommentsAction extends DefaultXMLAction {
        private ElementListRequirement reviewRequirement = new ElementListRequirement();

        /**
         * Creates a new ReviewCommentsAction object.
         */
        public ReviewCommentsAction(String id, boolean includeUI, XMLEditorKit editorKit, String displayName) {
            super(id, includeUI, editorKit, displayName, 39);

            addEnabledStateRequirement(reviewRequirement);

            new BeanPropertySynchronizer(editorKit.getCommentToolkit(),
                                         "commentList",
                                         reviewRequirement,
                                         "elementList",
                                         1);
        }
    }

    /**
     * Passes its arguments straight to SetDisplayModeAction, with mode being one of the
     * DISPLAY_MODE values.
     */
    public static class ShowCommentsAction extends CommentListStyleRange.SetDisplayModeAction {
        public ShowCommentsAction(String id, XMLEditorKit editorKit, String displayName, int mode) {
            super(id, editorKit, displayName, mode);
        }
    }

    final class CurrentCommentsElementList extends AbstractCaretElementList {
        /**
         * With no selection, at most one comment is added: the one findCommentForPoint finds at
         * the dot.
         */
        protected void collectForDot(Caret caret, List targetList) {
            NodeRange section = findCommentForPoint(caret.getDot());

            if (section != null) {
                targetList.add(section);
            }
        }

        /**
         * Comments are appended to targetList. A multi-selection takes precedence over a single
         * selection, and with neither nothing is added.
         */
        protected void collectForSelection(Caret caret, List targetList) {
            CommentCollector collector = getCommentCollector();

            if (collector != null) {
                if (caret.hasSelectionList()) {
                    BoundaryContainer[] selections = caret.getSelectionList();

                    if (selections != null) {
                        int length = selections.length;

                        for (int i = 0; i < length; i++) {
                            // Each range is minimized before collecting, so a range edge sitting
                            // just outside a comment does not change which comments are found.
                            editorKit12.getInlineToolkit().minimizeRange(selections[i]);
                        }

                        collector.collect(selections, false, targetList, false, null);
                    }
                } else {
                    if (caret.hasSelection()) {
                        BoundaryContainer range = caret.getSelection();

                        editorKit12.getInlineToolkit().minimizeRange(range);

                        collector.collect(range, false, targetList, false, null);
                    }
                }
            }
        }

        /**
         * Deliberately empty: no extra work when the current comments change.
         */
        protected void listChanged(List oldList) {
        }
    }

    final class CommentConfigListener implements PropertyChangeListener {
        /**
         * Reacts to "sectionConfig" on the current list by recomputing commentConfig.
         */
        public void propertyChange(PropertyChangeEvent event) {
            updateCommentConfig();
        }
    }

    final class EditorKitCaretListener implements PropertyChangeListener {
        /**
         * Re-attaches the point handler whenever the kit's caret property changes.
         */
        public void propertyChange(PropertyChangeEvent event) {
            attachCurrentCaret();
        }
    }

    static final class PartiallySelectedFilter implements MarkMatcher {
        private final RangeSet rangeSet;

        public PartiallySelectedFilter(RangeSet rangeSet) {
            this.rangeSet = rangeSet;
        }

        /**
         * True when both ends are in the range set or both are outside; false when exactly one is.
         * For example, a start inside and an end outside give true ^ false = true, and negated,
         * false.
         */
        public boolean matches(NodeRange section) {
            boolean startInSelection = rangeSet.containsNode(section.getStart());
            boolean endInSelection = rangeSet.containsNode(section.getEnd());

            return !(startInSelection ^ endInSelection);
        }
    }

    final class CommentPointHandler implements PointHandler {
        /**
         * Maps the view box to a comment node through the style range, then to its section. It
         * returns a descriptor with two containers, one at the start node and one at the end node.
         * It returns null when there is no box, list, style range or section for that node.
         */
        public SelectionDescriptor getSelection(int xPoint, int yPoint, BlockBox viewNode) {
            if (viewNode != null) {
                CommentList list = getCommentList();
                CommentListStyleRange styleRange = getStyleRange();

                if ((list != null) && (styleRange != null)) {
                    Node commentNode = styleRange.getCommentNode(viewNode);
                    NodeRange section = list.getSection(commentNode);

                    if (section != null) {
                        BoundaryContainer[] selections = new BoundaryContainer[2];

                        selections[0] = new BoundaryContainer(section.getStart());
                        selections[1] = new BoundaryContainer(section.getEnd());

                        return caret.getSelectionManager().getDescriptor(selections, true);
                    }
                }
            }

            return null;
        }
    }
}
