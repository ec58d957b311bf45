package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.block.TextHelper;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table.TableBox;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.UpdateLevel;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public abstract class LayoutBox implements Comparable<LayoutBox> {

    public enum BoxType {VIEW_ROOT, CONTINUOUS, PAGE, COLUMN, REGION_FLOW_CONTENT, CONTENT_CONTAINER, INLINE, BLOCK, FLOATED, TABLE, TABLE_ROW_GROUP, TABLE_ROW, TABLE_CELL, FAST_TABLE, FLEX_ITEM, GRID_ITEM, PAGE_MARGIN, FOOTNOTE_AREA, PAGE_FLOAT, PAGE_FLOAT_ANCHOR, PAGE_FLOAT_AREA}

    Node node;

    private int cachedIndex = -1;

    private ViewRoot viewRoot;
    private LayoutBox parent;
    private LayoutBox nextSibling;


    private ComputedCSSStyleDeclaration computedStyle;

    private short[] pendingStates;

    private short clearValue = -1;

    private short breakInside;
	
	private float baselineValue;

	private float borderBottomWidth;


    private ScopeRegistry scopeData;

    /**
     * An anonymous box reports the node of the nearest ancestor that has one, or null if none
     * does.
     */
    public final Node getNodeOrAnonymousNode() {
        if (node != null) {
            return node;
        } else {
            LayoutBox parent = getParent();
            while (parent != null) {
                Node node = parent.getNode();
                if (node != null) {
                    return node;
                }
                parent = parent.getParent();
            }
            return null;
        }
    }

    /**
     * Same walk, but only element nodes count, so a box holding a text node resolves to the
     * nearest element.
     */
    public final Element getElementNode() {
        if (NodeUtils.isElement(node)) {
            return (Element) node;
        } else {
            LayoutBox parent = getParent();
            while (parent != null) {
                Node node = parent.getNode();
                if (NodeUtils.isElement(node)) {
                    return (Element) node;
                }
                parent = parent.getParent();
            }
            return null;
        }
    }


    public final Node findAncestorOrSelf(final NodeFilter nodeFilter, final boolean isSelf, boolean stopOnRejection) {
        LayoutBox box = isSelf ? this : getParent();
        // Boxes without a node are passed over. FILTER_SKIP keeps climbing. FILTER_REJECT keeps
        // climbing unless stopOnRejection is set, which ends the search with null.
        while (box != null) {
            Node node = box.getNode();
            if (node != null) {
                switch (nodeFilter.acceptNode(node)) {
                    case NodeFilter.FILTER_ACCEPT:
                        return node;
                    case NodeFilter.FILTER_REJECT:
                        if (stopOnRejection) {
                            return null;
                        }
                }

            }
            box = box.getParent();
        }
        return null;
    }

    /**
     * Retrieve the DOM element that causes this content. This can be an
     * list-item for generated list-item numbers, for instance.
     */
    public final Element getGeneratedContentSourceElement() {
        if (isDOMGeneratedContent()) {
            return getElementNode();
        } else {
            return null;
        }
    }

    /**
     * Determine the nodeDepth
     *
     * @return the nodes depth in the DOM tree
     */
    public final int getNodeDepth() {
        // -1 marks "not computed yet". A box with no node and no parent stays at -1 and is
        // computed again on the next call.
        if (cachedIndex < 0) {
            // cache depth in DOM tree, it cannot change
            if (node != null) {
                cachedIndex = NodeUtils.getDepth(node);
            } else if (getParent() != null) {
                // Anonymous boxes get the parent depth
                cachedIndex = getParent().getNodeDepth();
            }
            // A depth of zero or less is replaced by the parent depth plus one when a parent
            // exists. For example, an anonymous box whose parent reports 0 ends up with 1.
            if (cachedIndex <= 0) {
                if (getParent() != null) {
                    // no node asigned get the depth from parent
                    cachedIndex = getParent().getNodeDepth() + 1;
                }
            }
        }
        return cachedIndex;
    }


    public void setNodeMapNextEntry(LayoutBox box) {
        setCachedValue(LayoutDataKey.NODE_MAP_NEXT_ENTRY, box);
    }

    public LayoutBox getNodeMapNextEntry() {
        return (LayoutBox) getCachedValue(LayoutDataKey.NODE_MAP_NEXT_ENTRY);
    }

    public void setNodeMapPreviousEntry(LayoutBox box) {
        setCachedValue(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY, box);
    }

    public LayoutBox getNodeMapPreviousEntry() {
        return (LayoutBox) getCachedValue(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY);
    }

    public final LayoutBox getNonAnonymousBox() {
        if (!isAnonymous()) {
            return this;
        }
        {
            LayoutBox parent = getParent();
            // Returns null when this box and every ancestor are anonymous.
            while (parent != null && parent.isAnonymous()) {
                parent = parent.getParent();
            }
            return parent;
        }
    }

    public final PageBox getPageBox() {
        // Null in continuous media, and also when no page ancestor exists.
        if ((viewRoot != null) && viewRoot.paged) {
            LayoutBox box = this;
            while (box != null && !box.isPageBox()) {
                box = box.getParent();
            }
            return (PageBox) box;
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's ContinuousBox, or <code>null</code> if
     * paged media or not attached to a continuous box.
     */
    public final ContinuousBoxView getContinuousBox() {
        // Requires an attached view root. In continuous media the view root's first child is taken
        // as the continuous box.
        if (!viewRoot.isPagedMedia()) {
            return (ContinuousBoxView) viewRoot.getFirstChild();
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's RegionFlowContent
     * or null if not applicable to this element.
     * */
    public final RegionFlowContent getRegionFlowContentBox() {
        return findRegionFlowContentBox(true);
    }

        /**
     * @return The specified element's containing view's RegionFlowContent
     * or null if not applicable to this element.
     * */
    public final RegionFlowContent getContainingRegionFlowContentBox() {
        return findRegionFlowContentBox(false);
    }

    private RegionFlowContent findRegionFlowContentBox(boolean acceptSelf) {
        // Always null when the view root has no regions. acceptSelf lets this box itself qualify;
        // otherwise the search starts at the parent.
        if ((viewRoot != null) && viewRoot.hasRegions()) {
            if (acceptSelf && isRegionFlowContentBox()) {
                return (RegionFlowContent) this;
            } else {
                LayoutBox box = getParent();
                while ((box != null) && !box.isRegionFlowContentBox()) {
                    box = box.getParent();
                }
                return (RegionFlowContent) box;
            }
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's ColumnBox, or <code>null</code> if
     * not attached to a view root or not inside a column box.
     */
    public final ColumnBox getColumnBox() {
        return findColumnBox(true);
    }

    /**
     * @return The specified element's containing view's ColumnBox, or 
     * <code>null</code> if
     * not attached to a view root or not inside a column box.
     * */
    public final ColumnBox getContainingColumnBox() {
       return findColumnBox(false);
    }

    /**
     * acceptSelf lets this box itself qualify; otherwise the search starts at the parent. Null
     * when no column box is found.
     */
    private ColumnBox findColumnBox(boolean acceptSelf)  {
        if (viewRoot == null) {
            return null;
        } else {
            if (acceptSelf && isColumnBox()){
                return (ColumnBox) this;
            } else {
                LayoutBox box = getParent();
                while ((box != null) && !box.isColumnBox()) {
                    box = box.getParent();
                }
                return (ColumnBox) box;
            }
        }
    }

    /**
     * @return The undividable container, <code>null</code> if not attached to
     * a view root.
     */
    public final PageContainerBox getNextUndividableContainer() {
        // Also null when neither this box nor any ancestor is an undividable container.
        if (viewRoot == null) {
            return null;
        } else if (isUndividableContainerBox()) {
            return (PageContainerBox) this;
        } else {
            LayoutBox box = getParent();
            while ((box != null) && !box.isUndividableContainerBox()) {
                box = box.getParent();
            }
            return (PageContainerBox) box;
        }
    }

    /**
     * @return The undividable container, <code>null</code> if no container
     * of this type can be found
     */
    public final PageContainerBox getUndividableContainer(
            PageContainerBox.BreakType breakType) {
        // Each break type maps to the matching container lookup; an unhandled type yields null.
        switch (breakType) {
            case NEXT:
                return getNextUndividableContainer();
            case PAGE:
                return getPageBox();
            case CONTINUOUS:
                return getContinuousBox();
            case COLUMN:
                return getColumnBox();
            case REGION_FLOW_CONTENT:
                return getRegionFlowContentBox();
            default:
                return null;
        }
    }


    /**
     * Set the affected styles of all ancestor nodes for styel sharing
     * optimization.
     *
     * @param styleRange an array with the style ranges that were checked at
     *                   the descendants of this node.
     */
    public final void setStyleRangeRelations(short[] styleRange) {
        pendingStates = styleRange;
    }

    /**
     * Retrieve the current affected styles for this node properties of all
     * ancestor nodes.
     *
     * @return an array with the style range relations or <code>null</code>.
     */
    public final short[] getStyleRangeRelations() {
        return pendingStates;
    }

    /**
     * Determine if style must be updated for the box and all of its decendents.
     *
     * @return <code>true</code> if the style must be updated.
     */
    public final boolean needsStyle() {
        return getLayoutState() == UpdateLevel.NEED_STYLE;
    }

    /**
     * Update the style of this box and its descendants, if needed.
     */
    public final void updateStyle() {
        if (needsStyle()) {
            // ensure that the true root of current style subtree is updated
            // as well
            LayoutBox updateRoot = this;
            // For boundary boxes (anonymous, captioned content, page margin, footnote area) the
            // walk climbs while the parent still needs style. The recursion then starts at the
            // topmost pending ancestor, and this box is restyled as part of it.
            while (updateRoot.isStyleCascadeBoundary() &&
                    updateRoot.getParent() != null &&
                    updateRoot.getParent().needsStyle()) {
                updateRoot = updateRoot.getParent();
            }
            updateRoot.updateStyleRecursive();
        }
    }

    private boolean isStyleCascadeBoundary() {
        return isAnonymous() || isCaptionedContent() || isPageMarginBox() ||
                isFootnoteArea();
    }

    /**
     * Order matters. Fonts and the computed style are dropped before updateBoxStyle resolves them
     * again. Dependent data is rebuilt, and the box is registered and marked as styled, before any
     * child is visited.
     */
    private void updateStyleRecursive() {
        // reset fonts
        getFontData().reset();

        // change computed style to null so it gets refreshed
        clearComputedStyle();

        // Content needs to be zero per default, since it is depending on
        // content or styles...
        resetContentSize();

        // set the style information in the box, override when needed
        updateBoxStyle();

        // Update dependent data before the recursion into the children.
        updateLayoutDependentData();

        // save start bfc border
        saveBoxDecorationBottom(false);

        // register the node in the style coherence manager and / or box list
        viewRoot.getStyleRangeManager().register(this);
        // The view root is registered with the style range manager but kept out of the box list.
        if (!isViewRoot()) {
            // add this box to the box-list in the viewroot
            viewRoot.getBoxListManager().add(this);
        }

        // mark that style is updated
        decreaseLayoutState(UpdateLevel.NEED_LAYOUT);

        // now update style data recursively beginning from the children
        LayoutBox child = getFirstChild();
        while (child != null) {
            // Children that are already styled are skipped together with their whole subtree.
            if (child.needsStyle()) {
                child.updateStyleRecursive();
            }
            child = child.getNextSibling();
        }

        // Initialize the table structure
        if (isTable()) {
            TableBox tableBox = (TableBox) this;
            if (isFirstTwin()) {
                // master table views invalidate existing collapsed borders
                tableBox.invalidateCollapsedBorders();
            } else {
                // slave views update the collapsed borders
                tableBox.registerCollapsedBorders();
            }
            tableBox.applyBorderModel();
        }
    }


    private void updateLayoutDependentData() {
        // Update inline styles (needed for first letter, which changes
        // attributes of the container withing style update)
        updateInlineStyles();
        // The formatting context is settled before the branches below, which test its kind.
        updateFormattingContext();

        if (isTextFormattingContext()) {
            FontResolver fontResolver = getFontData();
            TextStyle textData = getTextData();
            // the container is a text box, so we need to reset text data
            textData.clearText();

            // The font is not dependent on any calculations, so it can be
            // reset now
            // This assures proper styles during layout
            updateContentHeight(fontResolver.getLineBoxHeight());
            // The space and tab sizes can be detected from the font
            textData.setSpaceWidth(fontResolver.getTextWidth(" "));
            textData.setTabWidth(fontResolver.getTextWidth("\t"));

            // Block text elements dynamically generate the contained text
            // for inline layout
            if (isGeneratedTextFormattingContext()) {
                TextHelper.layoutText(this);
                // The text store is emptied again after the generated text has been laid out.
                textData.clearText();
            }
        } else if (isFlexContainer()) {
            getFlexData().update();
        } else if (isMultiColumnFormattingContext()) {
            getMultiColumnData().update(this);
        } else if (isReplacedElement()) {
            getOrCreateReplacedElementData().update();
        }
    }

    /**
     * Determine if this box can manipulated by user input like selection or
     * note creation.
     * @return <code>true</code> if the box is editable.
     */
    public final boolean isEditable() {

        // The checks run in order. Generated content that passes the first block falls through to
        // the block and inline rules below.
        if (isViewRoot()) {
            // Viewroot is always editable
            return true;
        } else if (isGeneratedContent()) {
            // Absolutely positioned generated content is not editable
            if (isAbsolutelyPositioned()) {
                return false;
            } else {
                // test if the container is block level, which disables
                // editability as well
                LayoutBox generatingBox = getGeneratingBox();
                if (generatingBox != null && generatingBox.isBlockContainer()) {
                    return false;
                } else if (isDOMROGeneratedContent() &&
                        generatingBox == null) {
                    // read-only generated content without a generating box
                    // is editable
                    return true;
                }
            }
        }

        if (isBlock()) {
            // accept all block boxes, which don't reflect DOM generated
            // pseudo elements
            if (!isAnonymous() || isAnonymousCaptionContainer() ||
                    isFirstLetterPseudoElement()) {
                return true;
            }
        } else if (isInline()) {
            // allow generated content inlines to be selectable
            if (isGeneratedContent() || isAnonymousReplacedElement()) {
                // use parent inline to determine selectable status
                return getParent() != null && getParent().isInline();
            }
        }

        // Test if the content has any selectable text child box
        // not DOM generated content
        return hasEditableContent();
    }

    public final boolean hasEditableContent() {
        // Generated content other than outside pseudo-elements never counts as editable content
        // here.
        if (isGeneratedContent() && !isDOMGeneratedOutsidePseudoElement()) {
            // pseudo elements are handled afterwards
            return false;
        } else if (hasChildren()) {
            // Test if any of the children is editable; otherwise a read-only
            // after box directly followed by a read-only before box counts
            // as editable content
            LayoutBox child = getFirstChild();
            // Tracks the children that are neither editable nor outside pseudo-elements. State 0
            // expects a read-only after box, 1 expects a read-only before box, 2 means both were
            // seen in that order, and -1 means the pattern failed and cannot recover. Only the
            // exact sequence ro-after, ro-before yields true; a third such child moves state 2 to
            // -1.
            int rootStartTextState = 0;
            // The do-while relies on hasChildren() meaning the first child is non-null.
            do {
                if (child.isEditable()) {
                    return true;
                } else if (child.isDOMGeneratedOutsidePseudoElement()) {
                    if (child.hasEditableContent()) {
                        return true;
                    } else {
                        // An outside pseudo-element without editable content breaks the
                        // after/before pattern.
                        rootStartTextState = -1;
                    }
                } else {
                    switch (rootStartTextState) {

                        case 0: // expecting a read-only after box
                            if (child.isDOMGeneratedPseudoElement(
                                    FirstLetterSupport.roAfterCombination)) {
                                rootStartTextState = 1;
                            } else {
                                rootStartTextState = -1;
                            }
                            break;
                        case 1: // found the read-only after box, now a read-only before box must follow
                            if (child.isDOMGeneratedPseudoElement(
                                    FirstLetterSupport.roBeforeCombination)) {
                                rootStartTextState = 2;
                            } else {
                                rootStartTextState = -1;
                            }
                            break;
                        default:
                            rootStartTextState = -1;
                    }
                }
                child = child.getNextSibling();
            } while (child != null);
            // Any editable child has already returned true, so here only the read-only
            // after/before pattern counts.
            return rootStartTextState == 2;
        } else if (isAnonymousReplacedElement() || isEmptyFormattingContext()) {
            // Replaced elements or empty formatting contexts without complex
            // content can have no editable content
            return false;
        } else {
            // Everthing else is selectable
            return true;                    
        }
    }

    public final boolean isEmptyCaretBlockElement() {
        if (isBlock() &&
                (!isAnonymous() || isAnonymousCaptionContainer() ||
                        isFirstLetterPseudoElement()) &&
                !isViewRoot() && isInlineFormattingContext() &&
                !isGeneratedContent() && !isShape()) {
            // Applies only to real blocks (or caption containers and first-letter blocks) with an
            // inline formatting context that are not generated or shapes.
            return !hasChildren() || !hasEditableContent();
        } else {
            return false;
        }
    }

    public final boolean isGeneratedContent() {
        return isDOMGeneratedContent() || isPagedGeneratedContent();
    }

    public final boolean isPagedGeneratedContent() {
        if (isPageMarginBox() || isFootnoteArea()) {
            return true;
        } else {
            LayoutBox parent = getParent();
            if (parent != null) {
                // A nodeless child of a page margin box also counts as paged generated content.
                return parent.isPageMarginBox() && getNode() == null;
            }
        }
        return false;
    }

    public final boolean isDOMGeneratedContent() {
        return getPseudoElement() != null;
    }

    public final boolean isDOMROGeneratedContent() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.roBeforeCombination) ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterCombination);
    }


    public final boolean isContinuationMarkerGeneratedContent() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.roBeforeBreakCombination) ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterBreakCombination);
    }

    public final boolean isContinuationMarkerGeneratedContent(boolean isNext) {
        // isNext selects the after-break marker; otherwise the before-break marker is tested.
        return isNext ?
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterBreakCombination) :
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roBeforeBreakCombination);
    }

    public final boolean isDOMBeforeGeneratedContent() {
        return isDOMGeneratedBeforePseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roBeforeCombination) ||
                isDOMGeneratedFootnoteMarkerPseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.firstLetterCombination);
    }

    public final boolean isDOMAfterGeneratedContent() {
        return isDOMGeneratedAfterPseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterCombination);
    }

    public final boolean isDOMGeneratedBeforePseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.beforeCombination);
    }

    public final boolean isFirstLetterPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.firstLetterCombination);
    }

    public final boolean isDOMGeneratedFootnoteMarkerPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.footnoteMarkerCombination);
    }

    public final boolean isDOMGeneratedFootnoteCallPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.footnoteCallCombination);
    }

    public final boolean isDOMGeneratedAfterPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.afterCombination);
    }

    public final boolean isDOMGeneratedPseudoElement(
            PseudoClassCombination pseudoType) {
        PseudoClassCombination pseudo = getPseudoElement();
        // Compared with equals, so any equal combination instance matches, not only the shared
        // constant.
        return pseudo != null && pseudo.equals(pseudoType);
    }

    public final boolean isDOMGeneratedOutsidePseudoElement() {
        PseudoClassCombination pseudo = getPseudoElement();
        return pseudo != null &&
                pseudo.equals(FirstLetterSupport.roOutsideCombination);
    }

    public List<LayoutBox> getBeforeGeneratedBoxes() {
        return collectGeneratedBoxes((short) -1);
    }

    public List<LayoutBox> getAfterGeneratedBoxes() {
        return collectGeneratedBoxes((short) 1);
    }

    public List<LayoutBox> getGeneratedBoxes() {
        return collectGeneratedBoxes((short) 0);
    }

    public List<LayoutBox> getOutsideGeneratedBoxes() {
        // The parent must be non-null. The list starts with the outside pseudo-element box,
        // followed by all of its generated-content children, which may include this box. Returns
        // null if the parent is not such a pseudo-element.
        if (getParent().isDOMGeneratedOutsidePseudoElement()) {
            List<LayoutBox> contentBoxes = new ArrayList<LayoutBox>();
            contentBoxes.add(getParent()); // place content box first
            //then outside  generated content children
            LayoutBox child = getParent().getFirstChild();
            while (child != null) {
                if (child.isGeneratedContent()) {
                    contentBoxes.add(child);
                }
                child = child.getNextSibling();
            }
            return contentBoxes;
        } else {
            return null;
        }
    }

    /**
     * isNext selects the side: -1 collects before-generated boxes, 1 collects after-generated
     * boxes, and 0 collects both. Any other value returns null, as do view root, page, continuous,
     * page margin and footnote boxes. The result is never an empty list; null means nothing was
     * found.
     */
    private List<LayoutBox> collectGeneratedBoxes(short isNext) {
        if (viewRoot == null || isViewRoot() || isPageBox() ||
                isContinuousBox() || isPageMarginBox() || isFootnoteArea() ||
                isNext < -1 || isNext > 1) {
            return null;
        } else {
            List<LayoutBox> boxes = viewRoot.findBoxViews(node);

            // A block with no registered views falls back to the neighbours of its generating box.
            if (boxes == null && isBlock()) {
                // try to find the generated boxes via its element sibling
                boxes = findSiblingGeneratedBoxes(isNext);
            }

            // If neither lookup finds anything, only this box's own children are scanned.
            if (boxes == null) {
                // use the current box only
                boxes = new ArrayList<LayoutBox>();
                boxes.add(this);
            }

            if (!boxes.isEmpty()) {
                List<LayoutBox> collectedBoxes = new ArrayList<LayoutBox>(8);
                {
                    if (isNext < 1) {
                        int str1 = 0;
                        int str2 = 0;
                        // str1 becomes 1 once a connected view (not before/after generated) is
                        // found, and str2 is reset each round. So the loop skips leading generated
                        // entries, collects from each consecutive connected view, and stops at the
                        // first generated entry that follows one.
                        for (int pos = 0;
                             pos < boxes.size() && (str1 == str2);
                             pos++) {
                            str2 = 0;
                            LayoutBox baseBox = boxes.get(pos);
                            if (!baseBox.isDOMBeforeGeneratedContent() &&
                                    !baseBox.isDOMAfterGeneratedContent()) {
                                // found a connected box view
                                LayoutBox box = baseBox.getFirstChild();
                                // Looks one level into a non-generated anonymous wrapper, because
                                // the generated boxes then sit inside it.
                                if (box != null && box.isAnonymous() &&
                                        !box.isGeneratedContent()) {
                                    // the content is wrapped in an anonymous box
                                    box = box.getFirstChild();
                                }
                                while (box != null &&
                                        box.isDOMBeforeGeneratedContent()) {
                                    collectedBoxes.add(box);
                                    box = box.getNextSibling();
                                }
                                str1 = 1;
                                str2 = 1;
                            }
                            if (!(str1 == str2)) {
                                break;
                            }
                        }
                    }
                    if (isNext > -1) {
                        int str1 = 0;
                        int str2 = 0;
                        // After boxes are found walking backward, so each one is inserted at the
                        // same fixed index behind the before boxes. This restores forward order:
                        // last children A, B are found as B then A and end up as [..before.., A,
                        // B].
                        final int index = collectedBoxes.size();
                        for (int pos = boxes.size() - 1;
                             pos >= 0 && (str1 == str2);
                             pos--) {
                            str2 = 0;
                            LayoutBox baseBox = boxes.get(pos);
                            if (!baseBox.isDOMBeforeGeneratedContent() &&
                                    !baseBox.isDOMAfterGeneratedContent()) {
                                // found a connected box view
                                LayoutBox box = baseBox.getLastChild();
                                if (box != null && box.isAnonymous() &&
                                        !box.isGeneratedContent()) {
                                    // the content is wrapped in an anonymous box
                                    box = box.getLastChild();
                                }
                                while (box != null &&
                                        box.isDOMAfterGeneratedContent()) {
                                    collectedBoxes.add(index, box);
                                    box = box.getPreviousSibling();
                                }
                                str1 = 1;
                                str2 = 1;
                            }
                            if (!(str1 == str2)) {
                                break;
                            }
                        }
                    }
                }
                return collectedBoxes.isEmpty() ? null : collectedBoxes;
            } else {
                return null;
            }
        }
    }

    /**
     * Find the generator container of generated content.
     */
    public final LayoutBox getGeneratingBox() {
        // Only DOM generated content has a source element, so for every other box this returns
        // null.
        Element sourceElement = getGeneratedContentSourceElement();
        if (sourceElement != null) {
            List<LayoutBox> boxes = viewRoot.findBoxViews(sourceElement);
            if (boxes != null) {
                // any box that is not generated will contain the content
                for (int i = 0; i < boxes.size(); i++) {
                    LayoutBox generatorCandidate = boxes.get(i);
                    if (!generatorCandidate.isDOMGeneratedContent() &&
                            !generatorCandidate.isAnonymousCaptionContainer()) {
                        // always use the first view
                        return generatorCandidate.getFirstAnyTwin();
                    }
                }
            }
        }
        // no generating box found
        return null;
    }

    /**
     * side uses the same convention as collectGeneratedBoxes. Only boxes directly next to the
     * generating box, whose element equals this box's node, are gathered; the first mismatch ends
     * that direction.
     */
    private List<LayoutBox> findSiblingGeneratedBoxes(short side) {
        LayoutBox generatingBox = getGeneratingBox();
        if (generatingBox != null) {
            List<LayoutBox> boxes = new ArrayList<LayoutBox>();
            // find preceeding boxes of the same element
            if (side < 1) {
                LayoutBox contentBox = generatingBox.getPreviousSibling();
                while (contentBox != null &&
                        contentBox.isDOMBeforeGeneratedContent()) {
                    Element element = contentBox.getElementNode();
                    if (element != null && node.equals(element)) {
                        // add the box at the begin to ensure proper
                        // order of connected boxes
                        boxes.add(0, contentBox);
                        contentBox = contentBox.getPreviousSibling();
                    } else {
                        contentBox = null;
                    }
                }
            }
            // find following boxes of the same element
            if (side > -1) {
                LayoutBox contentBox = generatingBox.getNextSibling();
                while (contentBox != null &&
                        contentBox.isDOMBeforeGeneratedContent()) {
                    Element element = contentBox.getElementNode();
                    if (element != null && node.equals(element)) {
                        boxes.add(contentBox);
                        contentBox = contentBox.getNextSibling();
                    } else {
                        contentBox = null;
                    }
                }
            }
            return boxes;
        }
        return null;
    }

    /**
     * Retrieve the computed document style for the specified element.
     *
     * @return the <code>CSSStyleDeclaration</code> for the element.
     */
    public final ComputedCSSStyleDeclaration getComputedStyle() {
        // The style is resolved lazily and cached until clearComputedStyle drops it during a style
        // update.
        if (computedStyle == null) {
            this.computedStyle = resolveStyle();
        }
        return computedStyle;
    }

    final void setComputedStyle(ComputedCSSStyleDeclaration computedStyle) {
        this.computedStyle = computedStyle;

        // update cached data

        if (scopeData != null) {
            // Cached scope data is cleared whenever a new style is set, so it is rebuilt against
            // that style.
            scopeData.clear();
        }
    }

    private void clearComputedStyle() {
        this.computedStyle = null;
    }


    public ScopeRegistry getScopeData() {
        // Created on first access and reused afterwards.
        if (scopeData == null) {
            scopeData = new ScopeRegistry(this);
        }
        return scopeData;
    }

    public abstract BoxType getBoxViewType();


    // inline element ?
    public final boolean isInline() {
        return getBoxViewType() == BoxType.INLINE;
    }

    // block element ?
    public final boolean isBlock() {
        // Block level covers floats, both table kinds and content containers, not only BLOCK.
        return getBoxViewType() == BoxType.BLOCK ||
                getBoxViewType() == BoxType.FLOATED ||
                getBoxViewType() == BoxType.TABLE ||
                getBoxViewType() == BoxType.FAST_TABLE ||
                getBoxViewType() == BoxType.CONTENT_CONTAINER;
    }

    public boolean isBlockBoxView() {
        return false;
    }


    // table element ?
    public final boolean isTable() {
        return getBoxViewType() == BoxType.TABLE;
    }

    // table row group ?
    public final boolean isTableRowGroup() {
        return getBoxViewType() == BoxType.TABLE_ROW_GROUP;
    }

    public final boolean isTableHeaderOrFooterGroup() {
        // The type check runs first; the cast relies on every TABLE_ROW_GROUP box being a
        // RowGroupBox.
        return isTableRowGroup() &&
                ((RowGroupBox) this).isHeaderOrFooterGroup();
    }

    // table row ?
    public final boolean isTableRow() {
        return getBoxViewType() == BoxType.TABLE_ROW;
    }

    // table cell ?
    public final boolean isTableCell() {
        return getBoxViewType() == BoxType.TABLE_CELL;
    }

    public final boolean isTableInternal() {
        return isTableCell() || isTableRow() || isTableRowGroup();
    }

    // fast table?
    public final boolean isFastTable() {
        return getBoxViewType() == BoxType.FAST_TABLE;
    }

    public final boolean isFloatedBox() {
        return getBoxViewType() == BoxType.FLOATED;
    }


    public final boolean isFlexLevel() {
        return getBoxViewType() == BoxType.FLEX_ITEM;
    }

    public boolean isFlexItem() {
        return isFlexLevel();
    }

    // grid item ?
    public final boolean isGridLevel() {
        return getBoxViewType() == BoxType.GRID_ITEM;
    }

    public boolean isGridItem() {
        return isGridLevel();
    }

    // view root?
    public final boolean isViewRoot() {
        return getBoxViewType() == BoxType.VIEW_ROOT;
    }

    /**
     * @return <code>true</code> if the box view begins and ends
     *         <em>undividable content</em>.
     */
    public boolean isUndividableContainerBox() {
        return false;
    }

    /**
     * @return <code>true</code> if the box view is first content before an
     *         undividable container box.
     */
    public boolean isUndividableContainerContent() {
        // True only for a nodeless box that is the first non-anonymous child of an undividable
        // container.
        if (node == null && getParent() != null &&
                getParent().isUndividableContainerBox()) {
            return
                    ((PageContainerBox) getParent()).getFirstNonAnonymousChild() ==
                            this;
        } else {
            return false;
        }
    }

    // page view ?
    public final boolean isPageBox() {
        return getBoxViewType() == BoxType.PAGE;
    }

    // continuous box?
    public final boolean isContinuousBox() {
        return getBoxViewType() == BoxType.CONTINUOUS;
    }

    // column box (used for multi columns)
    public final boolean isColumnBox() {
        return getBoxViewType() == BoxType.COLUMN;
    }

    //region
    public final boolean isRegionFlowContentBox() {
        return getBoxViewType() == BoxType.REGION_FLOW_CONTENT;
    }

    // content container box
    public final boolean isContentContainerBox() {
        return getBoxViewType() == BoxType.CONTENT_CONTAINER;
    }

    // page margin box
    public final boolean isPageMarginBox() {
        return getBoxViewType() == BoxType.PAGE_MARGIN;
    }




}
