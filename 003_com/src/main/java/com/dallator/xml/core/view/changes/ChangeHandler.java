/*
 * Decides, during layout, whether an empty inline-formatting block box should receive a generated
 * change block for a tracked change, and otherwise removes a generated non-breaking-space
 * placeholder once real content sits beside it. The handler keeps a required view root, an
 * optional style range whose change list receives the attached document, and a text provider that
 * is never null. In applyChange, boxes with content take the placeholder path and return early.
 * Only empty boxes query the change collector through a ChangeFilter built from the style range's
 * display modes.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Collection;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ChangeHandler {


    public static final String INSERTION_CLASS = "ro-edf-insertion";
    public static final String DELETION_CLASS = "ro-edf-deletion";

    public static final String INLINE_FORMATTING_CLASS = "ro-edf-inline-formatting";
    public static final String BLOCK_FORMATTING_CLASS = "ro-edf-block-formatting";

    public static final String CHANGE_CLASS = "ro-edf-change";


    private final ViewRoot renderer;
    private CoreChangeListStyleRange styleRange;
    /**
     * Never null after construction, because setCollector replaces null with a default provider
     * built on this handler.
     */
    private ChangeTextProvider collector;

    public ChangeHandler( ViewRoot viewRoot ) {
        this.renderer = Objects.requireNonNull(viewRoot);
        this.setCollector((ChangeTextProvider) null);
    }

    /**
     * The document is forwarded only if a style range with a change list is already set;
     * setStyleRange does not forward it, so call this again after replacing the style range.
     */
    public void attachDocument( Document document ) {
        final CoreChangeList changeList = (this.styleRange != null) ? this.styleRange.getChangeList() : null;
        if (changeList != null) {
            changeList.setDocument(document);
        }
    }

    public void detachDocument() {
        final CoreChangeList changeList = (this.styleRange != null) ? this.styleRange.getChangeList() : null;
        if (changeList != null) {
            changeList.setDocument(null);
        }
    }

    public void setStyleRange( CoreChangeListStyleRange styleRange ) {
        this.styleRange = styleRange;
    }

    public CoreChangeListStyleRange getStyleRange() {
        return this.styleRange;
    }

    public void refresh() {
        if (this.styleRange != null) {
            this.styleRange.validate();
        }
    }

    public void setCollector( ChangeTextProvider collector ) {
        this.collector = (collector != null) ? collector : new ChangeTextProvider(this);
    }

    public ChangeTextProvider getCollector() {
        return this.collector;
    }

    public ViewRoot getRenderer() {
        return this.renderer;
    }

    /**
     * Returns true when it either detaches a placeholder or creates a change block. Note that it
     * reads the style range from the box's own view root changes manager, not from this handler's
     * field.
     */
    public boolean applyChange( final BlockBox layoutBox ) {
        if ((layoutBox == null) || (layoutBox.getViewRoot() == null)) return false;
        if (!layoutBox.isInlineFormattingContext()) return false;
        // A box with content never gets a change block; the only possible action is the
        // placeholder cleanup.
        if (layoutBox.getInlineFormattingData().hasContent() || this.hasTextContent(layoutBox)) {
            return this.removeGeneratedNbsp(layoutBox);
        }
        final CoreChangeListStyleRange styleRange = layoutBox.getViewRoot().getChangesManager().getStyleRange();
        if (styleRange == null) return  false;
        final CoreChangeList changeList = styleRange.getChangeList();
        if (changeList == null) return false;
        final ChangeConfig changeConfig = changeList.getChangeConfig();
        if (changeConfig == null) return false;
        // Each flag is true when the matching display mode is 3 or 4, and the filter then rejects
        // ranges of that type.
        final ChangeFilter filter = new ChangeFilter(this.isInsertionBlockMode(styleRange), this.isDeletionBlockMode(styleRange), changeConfig);
        final Collection<NodeRange> ranges = changeList.getChangeCollector().collectNodeChildren(layoutBox.getNode(), false, filter);
        if (ranges == null) return false;
        for (final NodeRange range : ranges) {
            if (range == null) continue;
            final Node start = range.getStart();
            final Node end = range.getEnd();
            Node node = null;
            // The start endpoint is preferred when both endpoints contain the box's node.
            if (NodeUtils.contains(start, layoutBox.getNode())) {
                node = start;
            } else if (NodeUtils.contains(end, layoutBox.getNode())) {
                node = end;
            }
            if ((node != null) && this.matchesChangeNode(node, start, end, layoutBox)) {
                // The first accepted range wins; later ranges are not examined.
                layoutBox.getViewRoot().getViewFactory().createChangeBlock(layoutBox, node);
                return true;
            }
        }
        return false;
    }

    /**
     * A text context counts, unless it is generated content whose generating box exists and is a
     * block. Other boxes count only if some normal-flow descendant does.
     */
    private boolean hasTextContent( final BlockBox parent ) {
        if (parent.isTextFormattingContext()) {
            if (!parent.isGeneratedContent()) return true;
            final BlockBox generator = parent.getGeneratingBox();
            if ((generator == null) || !generator.isBlock()) return true;
        }
        BlockBox child = parent.getFirstNormalFlowChild();
        while (child != null) {
            if (this.hasTextContent(child)) return true;
            child = child.getNextNormalFlowSibling();
        }
        return false;
    }

    /**
     * Scans children until both a placeholder and content are seen. For example, with children
     * nbsp, nbsp, text, the second nbsp is recorded, then the text stops the scan and only that
     * second nbsp is detached. A successful removal inside a nested child returns true at once.
     */
    private boolean removeGeneratedNbsp( final BlockBox parent ) {
        boolean hasContent = false;
        BlockBox nbsp = null;
        BlockBox child = parent.getFirstNormalFlowChild();
        while (child != null) {
            if (child.hasChildren()) {
                if (this.removeGeneratedNbsp(child)) return true;
                if (this.hasTextContent(child)) {
                    hasContent = true;
                    if (nbsp != null) break;
                }
            } else if (child.isGeneratedNbsp()) {
                nbsp = child;
                if (hasContent) break;
            } else {
                hasContent = true;
                if (nbsp != null) break;
            }
            child = child.getNextNormalFlowSibling();
        }
        if (hasContent && (nbsp != null)) {
            nbsp.detach();
            return true;
        }
        return false;
    }

    /**
     * Starting at the start node, it matches when the end node also contains the box's node.
     * Starting at the end node, it matches only when the end has no next sibling and the start has
     * no previous sibling.
     */
    private boolean matchesChangeNode( final Node change, final Node start, final Node end, final BlockBox layoutBox ) {
        if (layoutBox == null) return false;
        final boolean matchesStart = start.equals(change);
        final Node other = matchesStart ? end : start;
        boolean matches = false;
        if (matchesStart && NodeUtils.contains(other, layoutBox.getNode())) {
            matches = true;
        } else if (!matchesStart && (end.getNextSibling() == null) && (start.getPreviousSibling() == null)) {
            matches = true;
        }
        return matches;
    }

    /**
     * Modes 3 and 4 count as block mode; any other value does not.
     */
    private boolean isInsertionBlockMode( final CoreChangeListStyleRange styleRange ) {
        switch (styleRange.getInsertionDisplayMode()) {
            case 3:
            case 4:
                return true;

            default:
                return false;
        }
    }

    private boolean isDeletionBlockMode( final CoreChangeListStyleRange styleRange ) {
        switch (styleRange.getDeletionDisplayMode()) {
            case 3:
            case 4:
                return true;

            default:
                return false;
        }
    }


    /**
     * Returns null when either the style range or its change list is absent.
     */
    public final ChangeConfig getChangeConfig() {
        if (this.styleRange != null) {
            final CoreChangeList changeList = this.styleRange.getChangeList();
            if (changeList != null) {
                return changeList.getChangeConfig();
            }
        }
        return null;
    }

    /**
     * Registers itself as its own filter in the constructor, so the query applies the matches
     * method below.
     */
    private final class ChangeFilter extends ChangeQuery implements MarkMatcher {

        private final boolean insertionHidden;
        private final boolean deletionHidden;
        private ChangeConfig changeConfig;

         public ChangeFilter( final boolean insertionHidden,
                              final boolean deletionHidden,
                              final ChangeConfig changeConfig ) {
             this.insertionHidden = insertionHidden;
             this.deletionHidden = deletionHidden;
             this.changeConfig = changeConfig;
             this.addFilter(this);
        }

        /**
         * Ranges with a null or unrecognised type are always accepted; only insertion and deletion
         * ranges can be rejected.
         */
        @Override
        public boolean matches( NodeRange _range ) {
            final String changeType = this.changeConfig.getType(_range);
            if (changeType != null) {
                if (changeType.equals(INSERTION_CLASS)) {
                    return !this.insertionHidden;
                } else if (changeType.equals(DELETION_CLASS)) {
                    return !this.deletionHidden;
                }
            }
            return true;
        }
    }
}
