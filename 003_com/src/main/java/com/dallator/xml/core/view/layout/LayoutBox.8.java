package com.dallator.xml.core.view.layout;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.layout.scope.LayoutData;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

// The base of every layout box.
public abstract class LayoutBox implements Comparable<LayoutBox> {

    public enum Overflow {
        VISIBLE,
        HIDDEN,
        CLIP,
        AUTO,
        SCROLL
    }

    private enum Edge {
        TOP,
        BOTTOM,
        CLASS_A
    }

    private enum LayoutState {
        LAYOUTED,
        NEED_LAYOUT,
        NEED_STYLE
    }

    private final int flags;

    /**
     * Checks whether the given edge of this box lies at the boundary of the given flow.
     */
    private final boolean isAtFlowBoundary(com.dallator.xml.core.view.page.FlowType flowType, Edge edge) {
        // A spanning column is not a boundary; only a non-spanning column ends the COLUMN and NEXT
        // flows.
        if (isColumn() && !((ColumnBox)this).isSpanning() && (flowType== com.dallator.xml.core.view.page.FlowType.COLUMN || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        if (isRegionFlowContent() && (flowType== com.dallator.xml.core.view.page.FlowType.REGION_FLOW_CONTENT || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        // Pages and continuous containers end every flow whatever its type, and they stop the
        // upward recursion.
        if (isPage2() || isContinuous()) {
            return true;
        }
        if (isFootnoteArea() && (flowType== com.dallator.xml.core.view.page.FlowType.FOOTNOTE_AREA || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        // table cells defer to their parent
        if (isTableCell()) {
            return getParent().isAtFlowBoundary(flowType, edge);
        }
        if (isTableRowGroup2()) {
            com.dallator.xml.core.view.table2.RowGroupBox tableGroup=(com.dallator.xml.core.view.table2.RowGroupBox)this;
            // Any edge other than BOTTOM, CLASS_A included, is treated as the start of the table.
            // There, only a header group or the first body can touch the boundary; at the bottom,
            // only a footer group or the last body can.
            if (edge!=Edge.BOTTOM) {
                return (tableGroup.isHeaderGroup() || tableGroup.isFirstBody()) && getParent().isAtFlowBoundary(flowType, edge);
            }
            return (tableGroup.isFooterGroup() || tableGroup.isLastBody()) && getParent().isAtFlowBoundary(flowType, edge);
        }
        if (isViewRoot()) {
            return true;
        }

        if (isFloated()) {
            FloatBox float2 = (FloatBox) this;
            if (edge != Edge.BOTTOM) {
                // a float offset downwards is no longer at the top edge
                return float2.getVerticalOffset() <= 0.0F && getParent().isAtFlowBoundary(flowType, edge);
            }
            // The bottom edge of a float ignores its vertical offset and is decided by the parent
            // alone.
            return getParent().isAtFlowBoundary(flowType, Edge.BOTTOM);
        }
        if (isFlexItemBox()) {
            FlexItem flexItem = (FlexItem)this;
            // Only a single-line container with an assigned line is handled here, and the line's
            // top-edge flag is used for every edge. Multi-line containers and items without a line
            // fall through to the general rule below.
            if (!flexItem.getContainer2().getFlexData().isMultiLine() && flexItem.getLine() != null) {
                // single-line flex container
                return flexItem.getLine().getTopEdge() && getParent().isAtFlowBoundary(flowType, edge);
            }
        }

        // Absolutely positioned boxes always count as at the boundary without consulting the
        // parent, but only after the float and flex checks have passed.
        if (isAbsolutelyPositioned()) {
            return true;
        }
        // A box can be at the boundary only when its parent is. The recursion ends at a view root,
        // a page, a continuous container, or a matching column, region flow or footnote area.
        if (getParent().isAtFlowBoundary(flowType, edge)) {
            if (isFlexItemBox()) {
                // Flex items are judged by raw sibling position rather than by visible-child
                // position.
                return edge==Edge.BOTTOM ? isLastSibling() : isFirstSibling();
            }
            switch (edge) {
                case BOTTOM:
                    return isLastVisibleChild();

                // TOP falls through to the first-child and previous-sibling checks below, and so
                // does CLASS_A when the box is not an anonymous box inside a block.
                case TOP:
                    break;

                case CLASS_A:
                    if (isAnonymous() && getParent().isBlock2()) {
                        return com.dallator.xml.core.view.adoption.FragmentBreaker.isTrailingBlank(this, false);
                    }
                    break;

                default:
                    return false;
            }
            if (isFirstVisibleChild()) {
                return true;
            }
            // A block that is not the first visible child still starts at the boundary when it has
            // no visible previous sibling, or when that sibling carries a break after it.
            if (isBlock2()) {
                LayoutBox prev = getPrevVisibleSibling();
                if (prev==null || prev.hasBreakPseudoAt(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    Node domNode;

    private int sequenceIndex = -1;

    private BoxRange floatContext;

    private CascadedStyle boxInfo;

    private short[] cachedShortValues;

    private LayoutData layoutData;

    public final Node getNode() {
        return domNode;
    }

    public final Element getElement() {
        return domNode != null && domNode.getNodeType() == Node.ELEMENT_NODE ? (Element) domNode : null;
    }

    public final Element getElementOrParent() {
        if (domNode != null) {
            switch (domNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return (Element)domNode;
                // Text and CDATA boxes report the parent of their DOM node, cast to Element.
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return (Element)domNode.getParentNode();
            }
        }
        return null;
    }

    public final Node findNode() {
        LayoutBox box=findAncestorOrSelf(candidate -> candidate.getNode()!=null, true);
        return box!=null ? box.getNode() : null;
    }

    public final Element findElementAncestor() {
        LayoutBox box=findAncestorOrSelf(candidate -> candidate.getElement()!=null, true);
        return box!=null ? box.getElement() : null;
    }

    public final LayoutBox findElementBox() {
        return findAncestorOrSelf(candidate -> candidate.getElement() != null, true);
    }

    public final Node findNodeByFilter(NodeFilter filter, boolean self, boolean stopNotAccepted) {
        // With self false the walk starts at the parent. FILTER_SKIP keeps walking up, and
        // FILTER_REJECT stops with null only when stopNotAccepted is set; otherwise it is treated
        // like FILTER_SKIP.
        LayoutBox box=self ? this : getParent();
        while (box!=null) {
            Node node=box.getNode();
            if (node!=null) {
                switch (filter.acceptNode(node)) {
                    case NodeFilter.FILTER_ACCEPT:
                        return node;
                    case NodeFilter.FILTER_REJECT:
                        if (stopNotAccepted) {
                            return null;
                        }
                }
            }
            box=box.getParent();
        }
        return null;
    }

    public final String getBaseURI() {
        Node node=findNode();
        return node!=null ? node.getBaseURI() : null;
    }

    public final String getListMarkerText() {
        Element element=findElementAncestor();
        if (element!=null) {
            // Returns the styled document's language for the nearest element, or null when there
            // is no element or no styled document.
            com.dallator.xml.core.model.style.CSSStyledDocument doc=getLayoutContext().getStyledDocument();
            return doc!=null ? doc.getLanguage(element) : null;
        }
        return null;
    }

    public final Element getBoxElement() {
        // Only pseudo-element boxes resolve an element here, and marker items take it from their
        // marker root.
        if (!hasAnyPseudoClass()) {
            return null;
        }
        return isMarkerItem() ? getMarkerRootForItem().findElementAncestor() : findElementAncestor();
    }

    public final boolean isElementFlag() {
        return NodeUtils.isRootElement(getElement());
    }

    public final boolean hasTagName(String tagName) {
        Element element=getElement();
        // Matches the local name, or the name, case-insensitively; false for a null tag or a box
        // without an element.
        return element!=null && tagName!=null ? tagName.equalsIgnoreCase(NodeUtils.getNodeLocalNameOrName(element)) : false;
    }

    public final int getTreeIndex() {
        // Computed once and cached; -1 means not yet computed. A box without a DOM node takes its
        // parent's index, and a result of 0 or less is raised to the parent's index + 1. For
        // example, with a parent index of 3 and a DOM depth of 0, the box gets 4. Without a node
        // or a parent the value stays -1 and is recomputed on every call.
        if (sequenceIndex<0) {
            if (domNode!=null) {
                sequenceIndex=NodeUtils.getDepth(domNode);
            } else if (getParent()!=null) {
                sequenceIndex=getParent().getTreeIndex();
            }
            if (sequenceIndex<=0 && getParent()!=null) {
                sequenceIndex = getParent().getTreeIndex()+1;
            }
        }
        return sequenceIndex;
    }

    public final void setNextEntry(LayoutBox layoutBox) {
        setProperty(LayoutDataKey.NODE_MAP_NEXT_ENTRY, (Object) layoutBox);
    }

    public final LayoutBox getNextEntry() {
        return getProperty(LayoutDataKey.NODE_MAP_NEXT_ENTRY);
    }

    public final void setPreviousEntry(LayoutBox layoutBox) {
        setProperty(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY, (Object) layoutBox);
    }

    public final LayoutBox getPreviousEntry() {
        return getProperty(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY);
    }

    public final PageBox getPageArea() {
        // Null in continuous mode; otherwise the nearest page, this box included.
        return getLayoutContext().isPaged() ? (PageBox)findAncestorOrSelf(candidate -> candidate.isPage2(), true) : null;
    }

    public final ContinuousContainer getContinuousContainer() {
        // Null in paged mode; otherwise the layout context's first child is taken as the
        // continuous container.
        return !getLayoutContext().isPaged() ? (ContinuousContainer)getLayoutContext().getFirstChild() : null;
    }

    public final Container2 getContainer() {
        return getLayoutContext().isPaged() ? getPageArea() : getContinuousContainer();
    }

    public final RegionBox getRegionFlowContainer() {
        return findRegionFlowContainer(true);
    }

    public final RegionBox getRegionFlowDescendant() {
        return findRegionFlowContainer(false);
    }

    private RegionBox findRegionFlowContainer(boolean self) {
        // The ancestor walk is skipped entirely when the layout has no region flows; with self
        // false this box itself is not tested.
        return getLayoutContext().hasRegionFlows() ? (RegionBox)findAncestorOrSelf(candidate -> candidate.isRegionFlowContent(), self) : null;
    }

    public final ColumnBox getColumnAncestor() {
        return findColumn(true);
    }

    public final ColumnBox getColumnDescendant() {
        return findColumn(false);
    }

    private ColumnBox findColumn(boolean self) {
        return (ColumnBox)findAncestorOrSelf(candidate -> candidate.isColumn(), self);
    }

    public final FootnoteArea findFootnoteArea(boolean self) {
        return (FootnoteArea)findAncestorOrSelf(candidate -> candidate.isFootnoteArea(), self);
    }

    public final SidenoteArea findSidenoteArea(boolean self) {
        return (SidenoteArea)findAncestorOrSelf(candidate -> candidate.isSidenoteArea(), self);
    }

    public final Container2 getRegionContainer() {
        return findRegionContainer(true);
    }

    public final Container2 findRegionContainer(boolean self) {
        // Any box with a content-area bit counts as a region container.
        return (Container2)findAncestorOrSelf(candidate -> candidate.isGenerated(), self);
    }

    public final Container2 getContainerOfKind(Container2.ContainerKind type) {
        // Every kind except PAGE and CONTINUOUS is searched from this box upward, and unhandled
        // kinds throw.
        switch(type) {
            case PAGE:
                return getPageArea();
            case CONTINUOUS:
                return getContinuousContainer();
            case COLUMN:
                return getColumnAncestor();
            case REGION_FLOW_CONTENT:
                return getRegionFlowContainer();
            case FOOTNOTE_AREA:
                return findFootnoteArea(true);
            case SIDENOTE_AREA:
                return findSidenoteArea(true);
            default:
                throw new IllegalStateException("invalid container type");
        }
    }

    public final boolean hasContainerFlow() {
        Container2 container=getRegionContainer();
        return container!=null && container.isInFlow2();
    }

    public final void setFlags(short[] cachedShortValues) {
        this.cachedShortValues=cachedShortValues;
    }

    public final short[] getFlags() {
        return cachedShortValues;
    }

    public final boolean isNeedingStyle() {
        return getLayoutState()==LayoutState.NEED_STYLE;
    }

    public final void layout() {
        // Only boxes waiting for style are processed, so calling this again on a styled box does
        // nothing.
        if (!isNeedingStyle()) {
            return;
        }

        // Checked before any state is reset, so an aborted layout leaves this box untouched.
        getLayoutContext().checkAborted();

        getTextMetricsOrCreate().resetFont();
        // Dropping the cached style makes the next getBoxInfo call resolve it again.
        clearBoxInfo();
        resetScrollOffset();
        applyStyles();

        // renderBox measures with the font reset above and reads style-derived data, so it must
        // follow applyStyles.
        renderBox();
        applyBoxDecorations();

        getMarginManager().register(this);

        // The view root is never added to the display list.
        if (!isViewRoot()) {
            getDisplayList().add(this);
        }

        invalidateLayout();

        // Children are laid out only after this box is fully styled, because a child's style is
        // resolved against its parent's (see getBoxInfo).
        layoutChildren();

        // Shared table data is finished once, on the last twin, after its children have been laid
        // out.
        if (isTable() && isLastTwin()) {
            com.dallator.xml.core.view.table2.TableBox table=(com.dallator.xml.core.view.table2.TableBox)this;
            table.getSharedData().finishStyle();
            table.getSharedData().finishStructure();
            table.clearLayoutFlags();
        }
    }

    public final void layoutChildren() {
        // This is a pre-order depth-first walk; the next sibling is read only after the child's
        // layout has run.
        LayoutBox child=getFirstChild();
        while (child!=null) {
            child.layout();
            child=child.getNextSibling();
        }
    }

    private void renderBox() {
        initGapData();
        updateGridData();

        // Only the first matching branch runs, so a box that is both a flex container and
        // multi-column gets only the flex reset.
        if (isTextBox()) {
            FontResolver fm=getTextMetricsOrCreate();
            TextProperties units = getPseudoContent();
            units.resetText();
            // For text boxes the font's line spacing is stored through setScrollOffsetY.
            setScrollOffsetY(fm.getLineSpacing());
            units.setSpaceWidth(fm.measureTextWidth(" "));
            units.setTabWidth(fm.measureTextWidth("\t"));
            if (isGeneratedText()) {
                TextHelper.shapeText(this);
                // The text units are reset again after generated text has been shaped.
                units.resetText();
            }
        } else if (isFlexContainer()) {
            getFlexData().reset();
        } else if (isMultiColumn()) {
            // calculate column width/count
            getMultiColumnData().compute(this);
            // Column width and count are computed before footnote fragmentation is reset.
            resetFootnoteFragmentation();
        } else if (isReplacedElement()) {
            getReplacedElementData().initialize();
        } else if (isRegion()) {
            resetFootnoteFragmentation();
        }
    }

    public final boolean hasContent() {
        // True for pseudo-element boxes and for the structural areas accepted by isVisibleBox.
        return hasAnyPseudoClass() || isVisibleBox();
    }

    public final boolean isVisibleBox() {
        if (isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
            return true;
        }
        if (isPageMarginContent()) {
            com.dallator.xml.core.view.page.PageMarginBox margin=(com.dallator.xml.core.view.page.PageMarginBox)findAncestorOrSelf(candidate -> candidate.isPageMargin(),false);
            // Page-margin content is visible unless its margin box holds running elements; with no
            // margin ancestor it is visible.
            return margin==null || !margin.isRunningElementContainer();
        }
        return false;
    }

    public final boolean hasAnyPseudoClass() {
        return getPseudoCombination()!=null;
    }

    /**
     * Returns true if this box is a ::before or ::after pseudo-element box.
     * @return true if this box is a ::before or ::after pseudo-element box
     */
    public final boolean hasEdgePseudo() {
        return hasPseudo(GeneratedContent.BEFORE) || hasPseudo(GeneratedContent.AFTER);
    }

    /**
     * Returns true if this box has a break before/after.
     * @return true if this box has a break pseudo before/after.
     */
    public final boolean hasBreakPseudo() {
        return hasBreakBefore() || hasBreakAfter();
    }

    public final boolean hasBreakPseudoAt(boolean begin) {
        // Asking about the beginning maps to the break after this box, so true checks the
        // after-break flag; isAtFlowBoundary calls this on the previous sibling.
        return begin ? hasBreakAfter() : hasBreakBefore();
    }

    public final boolean hasBreakBefore() {
        return hasFlag(BoxFlag.HAS_RO_BEFORE_BREAK_PSEUDO_ELEMENT);
    }

    public final boolean hasBreakAfter() {
        return hasFlag(BoxFlag.HAS_RO_AFTER_BREAK_PSEUDO_ELEMENT);
    }

    public final boolean hasLeadingContent() {
        return hasPrefixPseudo() || hasMarkerPseudo() || hasPseudo(GeneratedContent.BEFORE) || hasFootnoteMarkerPseudo() || hasFirstLetterPseudo() || hasPseudo(GeneratedContent.LINE_NUMBER);
    }

    public final boolean hasTrailingContent() {
        return hasFootnoteCallPseudo() || hasPseudo(GeneratedContent.AFTER);
    }

    public final boolean hasMarkerPseudo() {
        return hasPseudo(GeneratedContent.MARKER);
    }

    public final boolean hasLineNumberPseudo() {
        return hasPseudo(GeneratedContent.LINE_NUMBER);
    }

    public final boolean hasFirstLinePseudo() {
        return hasPseudo(GeneratedContent.FIRST_LINE);
    }

    public final boolean hasFootnoteMarkerPseudo() {
        return hasPseudo(GeneratedContent.FOOTNOTE_MARKER);
    }

    public final boolean isRoFootnoteArea() {
        return hasPseudo(PseudoClassCombination.RO_FOOTNOTE_AREA);
    }

    public final boolean hasFirstLetterPseudo() {
        return hasPseudo(GeneratedContent.FIRST_LETTER);
    }

    public final boolean hasFootnoteCallPseudo() {
        return hasPseudo(GeneratedContent.FOOTNOTE_CALL);
    }

    public final boolean hasPseudo(PseudoClassCombination combination) {
        PseudoClassCombination pcc=getPseudoCombination();
        // False for a box without a pseudo combination; otherwise the combination must match
        // exactly.
        return pcc!=null && pcc.equals(combination);
    }

    public final boolean hasWrapperPseudo() {
        return hasPseudo(GeneratedContent.WRAPPER);
    }

    /**
     * Returns the pseudo-element boxes before and after this box
     * @return the pseudo-element boxes before and after this box, or null if there are none
     */
    public final List<LayoutBox> getSiblingBoxes() {
        return collectAdjacentSiblings(true, true);
    }

    public final List<LayoutBox> getLeadingSiblings() {
        return collectAdjacentSiblings(true, false);
    }

    public final List<LayoutBox> getTrailingSiblings() {
        return collectAdjacentSiblings(false, true);
    }

    private List<LayoutBox> collectSiblings(boolean prepend, boolean follows) {
        if (isDetached() || isViewRoot() || isPage2() || isContinuous() || isPageMargin() || isFootnoteArea() || isSidenoteArea() || (!prepend && !follows)) {
            return null;
        }

        List<LayoutBox> list= getLayoutContext().getScopedBoxes(getNode(), com.dallator.xml.core.view.events.HitIndex.Scope.GC);
        if (list==null || list.isEmpty()) {
            return null;
        }

        ArrayList<LayoutBox> predecessors=null;
        if (prepend) {
            for (LayoutBox box : list) {
                if (box.hasLeadingContent()) {
                    if (predecessors == null) {
                        predecessors = new ArrayList<>();
                    }
                    predecessors.add(box);
                }
            }
            // keep the pseudo-element order
            if (predecessors != null && predecessors.size() > 1) {
                predecessors.sort(BoxComparators.PSEUDO_ORDER);
            }
        }

        ArrayList<LayoutBox> successors=null;
        if (follows) {
            for (LayoutBox box : list) {
                if (box.hasTrailingContent()) {
                    if (successors == null) {
                        successors = new ArrayList<>();
                    }
                    successors.add(box);
                }
            }
            // keep the pseudo-element order
            if (successors != null && successors.size() > 1) {
                successors.sort(BoxComparators.PSEUDO_ORDER);
            }
        }

        if (predecessors!=null && successors!=null) {
            predecessors.addAll(successors);
            return predecessors;
        }
        return predecessors!=null ? predecessors : successors;
    }

    private List<LayoutBox> collectAdjacentSiblings(boolean prepend, boolean follows) {
        // Structural areas never have pseudo siblings.
        if (isDetached() || isViewRoot() || isPage2() || isContinuous() || isPageMargin() ||
        isFootnoteArea() || isSidenoteArea()) {
            return null;
        }
        if (!prepend && !follows) {
            return null;
        }

        List<LayoutBox> data= getLayoutContext().getNodeBoxes(getNode());
        // An anonymous box with no boxes for its node falls back to the pseudo siblings around its
        // element's first box. A box with neither is treated as the only regular box.
        if (data == null && isAnonymous()) {
            data = collectPseudoSiblings(prepend, follows);
        }
        if (data==null) {
            data=new ArrayList<>();
            data.add(this);
        }
        // An empty list from collectPseudoSiblings ends here with null rather than falling back to
        // this box.
        if (data.isEmpty()) {
            return null;
        }

        ArrayList<LayoutBox> predecessors=new ArrayList<>();
        if (prepend) {
            boolean terminate=false;
            boolean stopped=false;
            // Pseudo boxes before the first regular box are passed over without being collected,
            // and each run of consecutive regular boxes adds its leading children. For example,
            // for [P1, R1, R2, P2] the leading children of R1 and R2 are collected and the scan
            // stops at P2.
            for (int i=0; i<data.size() && terminate==stopped; i++) {
                stopped=false;
                LayoutBox box = data.get(i);
                if (!box.hasLeadingContent() && !box.hasTrailingContent()) {
                    // collect the leading pseudo-element children of a regular box
                    LayoutBox child = box.getFirstChild();
                    if (child!=null) {
                        // An anonymous wrapper without content of its own is looked through one
                        // level.
                        if (child.isAnonymousWrapper() && !child.hasContent()) {
                            child=child.getFirstChild();
                        }
                        while (child != null && child.hasLeadingContent()) {
                            predecessors.add(child);
                            child = child.getNextSibling();
                        }
                    }
                    terminate = true;
                    stopped=true;
                }
                // a pseudo box after a regular box ends the scan
                if (terminate!=stopped) {
                    break;
                }
            }
        }

        if (follows) {
            boolean terminate=false;
            boolean stopped=false;
            // Trailing boxes are inserted at a fixed offset after the leading ones while walking
            // backwards, which keeps document order. Trailing children A then B are visited as B,
            // A and end up as [..., A, B].
            int offset=predecessors.size();
            for (int i=data.size()-1; i>=0 && terminate==stopped; i--) {
                stopped=false;
                LayoutBox box = data.get(i);
                if (!box.hasLeadingContent() && !box.hasTrailingContent()) {
                    // collect the trailing pseudo-element children of a regular box
                    LayoutBox child = box.getLastChild();
                    if (child!=null) {
                        if (child.isAnonymousWrapper() && !child.hasContent()) {
                            child=child.getLastChild();
                        }
                        while (child != null && child.hasTrailingContent()) {
                            predecessors.add(offset, child);
                            child = child.getPrevSibling();
                        }
                    }
                    terminate = true;
                    stopped = true;
                }
                // a pseudo box before a regular box ends the scan
                if (terminate!=stopped) {
                    break;
                }
            }
        }

        // Returns null, never an empty list, when nothing was found.
        return !predecessors.isEmpty() ? predecessors : null;
    }

    private List<LayoutBox> collectPseudoSiblings(boolean prepend, boolean follows) {
        LayoutBox box=findFirstChildBox();
        Element element=getElement();
        // Returns an empty list when the element's first box has no matching neighbours, and null
        // when there is no element or no first box.
        if (box!=null && element!=null) {
            ArrayList<LayoutBox> list=new ArrayList<>();
            if (prepend) {
                // Only neighbours with leading content that belong to the same element are taken,
                // and the walk stops at the first one that does not qualify. Inserting at index 0
                // while walking backwards keeps document order.
                for (LayoutBox child=box.getPrevSibling(); child!=null && child.hasLeadingContent() && child.findElementAncestor()==element; child=child.getPrevSibling()) {
                    list.add(0, child);
                }
            }
            if (follows) {
                for (LayoutBox child=box.getNextSibling(); child!=null && child.hasTrailingContent() && child.findElementAncestor()==element; child=child.getNextSibling()) {
                    list.add(child);
                }
            }
            return list;
        }
        return null;
    }

    public final List<LayoutBox> getOwnedPseudoBoxes() {
        LayoutBox parent=getParent();
        // Only children of a wrapper pseudo box have owned pseudo boxes. The list starts with the
        // wrapper itself, followed by its children that have content, in order.
        if (parent==null || !parent.hasWrapperPseudo()) {
            return null;
        }
        List<LayoutBox> list=new ArrayList<>();
        list.add(parent);
        LayoutBox child = parent.getFirstChild();
        while (child!=null) {
            if (child.hasContent()) {
                list.add(child);
            }

            child=child.getNextSibling();
        }
        return list;
    }

    /**
     * Finds the first box of the element of this pseudo-element box.
     * Pseudo-element boxes and table wrappers are skipped.
     * @return the first box of the element or null if none is found.
     */
    public final LayoutBox findFirstChildBox() {
        Element element=getBoxElement();
        if (element!=null) {
            List<LayoutBox> list = getLayoutContext().getNodeBoxes(element);
            if (list!=null) {
                for (int i = 0; i < list.size(); i++) {
                    LayoutBox box=list.get(i);
                    if (!box.hasAnyPseudoClass() && !box.isAnyTableWrapper()) {
                        // Returns the twin head of the first box that is neither a pseudo box nor
                        // a table wrapper.
                        return box.getTwinHead();
                    }
                }
             }
        }
        return null;
    }

    public final LayoutBox findBoxWithContent() {
        // Only generated text searches for a content-bearing ancestor; an element, a page margin
        // or a footnote area ends the search.
        if (!isGeneratedText()) {
            return null;
        }
        return findAncestorOrSelf(candidate -> {
            Element element = candidate.getElement();
            return element !=null || candidate.isPageMargin() || candidate.isFootnoteArea();
        }, true);
    }

    public final CascadedStyle getBoxInfo() {
        if (boxInfo==null) {
            // Resolved lazily against the parent's style, and each resolution is counted in the
            // layout statistics.
            getLayoutContext().statistics.styleResolutions++;
            boxInfo=getTextState().resolve(this, getParent());
        }
        return boxInfo;
    }

    public final void setBoxInfo(CascadedStyle info) {
        boxInfo=info;
        // Replacing the style invalidates any existing layout data.
        if (layoutData!=null) {
            layoutData.invalidate();
        }
    }

    private void clearBoxInfo() {
        boxInfo=null;
    }

    public final LayoutData getLayoutData() {
        // Created on first access.
        if (layoutData==null) {
            layoutData=new LayoutData(this);
        }
        return layoutData;
    }

    public abstract BoxType2 getBoxType();

    /**
     * Single-type tests compare flags to exactly one type bit, so they fail when any other bit is
     * set; the group tests below mask against a set of bits instead.
     */
    public final boolean isViewRoot() {
        return flags==BoxType2.VIEW_ROOT.bit;
    }

    public final boolean isContinuous() {
        return flags==BoxType2.CONTINUOUS.bit;
    }

    public final boolean isPage2() {
        return flags==BoxType2.PAGE.bit;
    }

    public final boolean isColumn() {
        return flags==BoxType2.COLUMN.bit;
    }

    public final boolean isRegionFlowContent() {
        return flags==BoxType2.REGION_FLOW_CONTENT.bit;
    }

    public final boolean isContentContainer() {
        return flags==BoxType2.CONTENT_CONTAINER.bit;
    }

    public final boolean isGenerated() {
        return (flags& BoxType2.CONTENT_AREA_BITS)!=0;
    }

    public final boolean isReplaced() {
        return (flags& BoxType2.PAGE_OR_CONTINUOUS_BITS)!=0;
    }

    public final boolean isInline() {
        return flags==BoxType2.INLINE.bit;
    }

    public final boolean isInlineBox() {
        return flags==BoxType2.INLINE.bit;
    }

    public final boolean isBlock() {
        return flags==BoxType2.BLOCK.bit;
    }

    public final boolean isBreakable() {
        return (flags& BoxType2.BLOCK_CONTAINER_BITS)!=0;
    }

    public final boolean isAnonymous() {
        return (flags& BoxType2.BLOCK_LEVEL_BITS)!=0;
    }

    public final boolean isAnonymousBox() {
        return (flags& BoxType2.BLOCK_LEVEL_BITS)!=0;
    }

    public final boolean isFloated() {
        return flags==BoxType2.FLOATED.bit;
    }

    public final boolean isTable() {
        return flags==BoxType2.TABLE.bit;
    }

    public final boolean isTableRowGroup2() {
        return flags==BoxType2.TABLE_ROW_GROUP.bit;
    }

    public final boolean isTableRow2() {
        return flags==BoxType2.TABLE_ROW.bit;
    }

    public final boolean isTableCell() {
        return flags==BoxType2.TABLE_CELL.bit;
    }

    public final boolean isTablePart() {
        return (flags& BoxType2.TABLE_PART_BITS)!=0;
    }

    public final boolean isFastTable() {
        return flags==BoxType2.FAST_TABLE.bit;
    }

    public final boolean isBorderBox() {
        return (flags& BoxType2.TABLE_BITS)!=0;
    }

    public final boolean isFlexItem() {
        return flags==BoxType2.FLEX_ITEM.bit;
    }

    public final boolean isFlexItemBox() {
        return flags==BoxType2.FLEX_ITEM.bit;
    }

    public final boolean isTextual() {
        return (flags& BoxType2.FLEX_OR_GRID_BITS)!=0;
    }

    public final boolean isGridItem() {
        return flags==BoxType2.GRID_ITEM.bit;
    }

    public final boolean isGridItemBox() {
        return flags==BoxType2.GRID_ITEM.bit;
    }

    public final boolean isPageMargin() {
        return flags==BoxType2.PAGE_MARGIN.bit;
    }

    public final boolean isFootnoteArea() {
        return flags==BoxType2.FOOTNOTE_AREA.bit;
    }

    public final boolean isPageFloat() {
        return flags==BoxType2.PAGE_FLOAT.bit;
    }

    public final boolean isPageFloatAnchor() {
        return flags==BoxType2.PAGE_FLOAT_ANCHOR.bit;
    }

    public final boolean isPageFloatArea() {
        return flags==BoxType2.PAGE_FLOAT_AREA.bit;
    }

    public final boolean isSidenoteArea() {
        return flags==BoxType2.SIDENOTE_AREA.bit;
    }
}
