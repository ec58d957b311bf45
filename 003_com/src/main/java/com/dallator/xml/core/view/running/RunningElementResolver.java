package com.dallator.xml.core.view.running;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ContentWrapper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.events.SelectionResolver;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;
import com.dallator.xml.core.view.running.RunningSpec.Occurrence;
import com.dallator.xml.core.view.scope.BoxReleaser;

import java.util.Set;
import java.util.function.Predicate;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves the running elements shown in page margin boxes.
 *
 * <p>Running elements (cascaded {@code position: running(name)}) are kept in a
 * {@link RunningIndex} that is built lazily from the document and maintained on
 * DOM mutations.  {@link #resolveRunning} picks, for a margin box, the element its
 * {@code element(name[, occurrence])} content selects on the box's page.</p>
 */
public final class RunningElementResolver extends BoxContextHolder {

    /** Page margin boxes that contain a running element. */
    public static final Predicate<LayoutBox> runningFilter = (box) -> box.isPageMargin() && ((PageMarginBox)box).isRunningElementContainer();

    /** Running-element index. */
    private final RunningIndex<Element> index = new RunningIndex<Element>();

    /** Whether the document has been scanned into the index yet. */
    private boolean scanned;

    /** When and which boxes of running-element margin boxes {@link #applyRunning} releases. */
    private final ReleaseSettings settings = new ReleaseSettings();

    public RunningElementResolver(final ViewRoot layoutRoot) {
        super(layoutRoot);
    }

    /** Drop the index and the scanned flag. */
    public void invalidate() {
        // The next query that needs the index scans the document again.
        clear();
    }

    public void clear() {
        scanned = false;
        index.clear();
    }

    // ------------------------------------------------------------------
    // Running elements
    // ------------------------------------------------------------------

    private RunningGroup<Element> findGroup(final String name) {
        // runningName never yields an empty name, so no group can match one; this also avoids
        // triggering a scan.
        if (name==null || name.isEmpty()) {
            return null;
        }

        ensureScanned();
        return index.groupNamed(name);
    }

    // ------------------------------------------------------------------
    // Margin boxes
    // ------------------------------------------------------------------

    /**
     * The running element to display in {@code marginBox}: parse its {@code content}
     * {@link #specOf(PageMarginBox) spec} and {@link #resolveOccurrence(PageMarginBox,
     * RunningSpec) resolve} it on the margin box's page.  Null if there is none.
     */
    public Element resolveRunning(final PageMarginBox marginBox) {
        final RunningSpec spec = specOf(marginBox);
        return spec!=null ? resolveOccurrence(marginBox, spec) : null;
    }

    /**
     * The last running element in document order of each running name.
     */
    public Set<Element> runningElements() {
        ensureScanned();
        return index.elements();
    }

    /**
     * Parse {@code marginBox}'s {@code content} into a {@link RunningSpec}; null when
     * it is absent, not a single misc value, or the value is not {@link #parseSpec(ComputedValue)
     * parseable}.
     */
    public RunningSpec specOf(final PageMarginBox marginBox) {
        final ContentWrapper content = marginBox.getContentValue();
        if (content!=null && content.getKind()==ContentWrapper.WrapKind.MISC_WRAPPED) {
            final ComputedValue[] items = content.getItems();
            // element() must be the only content item; mixed with other items, the result is null.
            if (items.length==1) {
                return parseSpec(items[0]);
            }
        }
        return null;
    }

    /**
     * Parse an {@code element(ident[, occurrence])} computed function value into
     * a {@link RunningSpec}.  Null for any other value.
     */
    public RunningSpec parseSpec(final ComputedValue value) {
        if (value==null || !value.isFunction(CssFunction.ELEMENT)) {
            return null;
        }

        final ComputedValue params = value.getFunctionParams();
        final ComputedValue nameItem = params.getItemAt(0);
        if (!nameItem.isIdent()) {
            return null;
        }

        final String name = nameItem.getStringValue();
        if (name==null) {
            return null;
        }

        Occurrence occurrence = null;
        // The comma appears as its own parameter item, so a spec with an occurrence has three
        // items: name, comma, occurrence.
        if (params.getItemCount()>2 && params.getItemAt(1).getOperator()==CssValueExt.OperatorType.COMMA) {
            occurrence = parseOccurrence(params.getItemAt(2));
        }

        // A missing or unrecognized occurrence falls back to FIRST.
        return new RunningSpec(name, occurrence!=null ? occurrence : Occurrence.FIRST);
    }

    /**
     * Name of the running element this DOM element registers, null if not running:
     * its cascaded {@code position} is {@code running(ident)}.
     */
    public String runningNameOf(final Element element) {
        return runningName(getLayoutContext().getComputedStyle2(element));
    }

    /** Running-element name from a cascaded style, null if absent / not {@code running(ident)}. */
    public String runningName(final CascadedStyle style) {
        if (style!=null) {
            final ComputedValue positionValue = style.getValue(CssProperty.POSITION);
            if (positionValue!=null && positionValue.isFunction(CssFunction.RUNNING)) {
                final ComputedValue params = positionValue.getFunctionParams();
                // Only running(ident), with exactly one parameter, registers a name.
                if (params!=null && params.getItemCount()==1) {
                    final ComputedValue nameValue = params.getItemAt(0);
                    if (nameValue!=null && nameValue.isIdent()) {
                        final String name = nameValue.getStringValue();
                        if (name!=null && !name.isEmpty()) {
                            return name;
                        }
                    }
                }
            }
        }

        return null;
    }

    /** Map a running-element {@code occurrence} ident to the {@link Occurrence} enum, null if unknown. */
    private Occurrence parseOccurrence(final ComputedValue value) {
        if (!value.isIdent() || value.getIdentValue()==null) {
            return null;
        }

        switch (value.getIdentValue()) {
            case FIRST:
                return Occurrence.FIRST;
            case START:
                return Occurrence.START;
            case LAST:
                return Occurrence.LAST;
            case FIRST_EXCEPT:
                return Occurrence.FIRST_EXCEPT;

            default:
                return null;
        }
    }

    /**
     * Select the occurrence the box shows from the document range of its page.
     * Null when the box has no page, nothing carries the name or no range is found.
     */
    private Element resolveOccurrence(final PageMarginBox marginBox, final RunningSpec spec) {
        final PageBox page = marginBox.getPageArea();
        if (page==null) {
            return null;
        }

        final RunningGroup<Element> group = findGroup(spec.getName());
        if (group==null) {
            return null;
        }

        final DomRange range = computeRange(page);
        if (range!=null) {
            final Occurrence occurrence = spec.getOccurrence();
            // The switch covers every constant; without a default, control falls through to null
            // only when the range is null.
            switch (occurrence) {
                case FIRST:
                    return firstIn(group, range);
                case START:
                    return startIn(group, range, page);
                case LAST:
                    return lastIn(group, range);
                case FIRST_EXCEPT:
                    return firstExcept(group, range);
            }
        }

        return null;
    }

    /** Build the document range a page's content occupies, null if it cannot be determined. */
    private DomRange computeRange(final PageBox page) {
        PageBox first;
        PageBox last;
        // a page without content takes its range from the run of empty pages around it
        if (isUnbounded(page)) {
            first = seekSibling(page, false);
            last = seekSibling(page, true);
        } else {
            first = page;
            last = page;
        }

        // range start
        Node start = null;
        boolean startInc = true;
        // The first sibling page starts at the document element, so earlier content is included.
        if (isSelfRun(first)) {
            start = getContext().getDocumentElement3();
        } else if (!isUnbounded(first)) {
            final PageBox prev = first.getPreviousContainer();
            if (prev!=null) {
                final Anchor a = anchorOf(first, true);
                if (a!=null) {
                    // When the previous page is empty, the start does not depend on that page's
                    // end anchor.
                    if (isUnbounded(prev)) {
                        if (isSelfRun(prev)) {
                            final LayoutBox box = SelectionResolver.resolveAnchor((Container2)first, true);
                            if (box!=null) {
                                start = box.findNode();
                            }
                        } else {
                            start = a.node;
                        }
                    } else {
                        final Anchor ap = anchorOf(prev, false);
                        if (ap!=null) {
                            // Hidden nodes before the anchor join this page, unless this page has
                            // a forced break at its start and the previous page has none at its
                            // end.
                            start = a.breaks && !ap.breaks ? a.node : skipHidden(a.node, false);
                        } else {
                            start = skipHidden(a.node, false);
                        }
                    }
                }
            }
        } else {
            // empty page: the range starts after the end anchor of the previous page
            final Anchor a = anchorOf(first.getPreviousContainer(), false);
            if (a!=null) {
                // Start after the previous page's end anchor, or after the hidden nodes that
                // follow it.
                start = a.breaks ? a.node : skipHidden(a.node, true);
                startInc = false;
            }
        }

        // range end
        Node end = null;
        boolean endInc = true;
        if (isLastInRun(last)) {
            end = getContext().getDocumentElement3();
        } else if (!isUnbounded(last)) {
            final PageBox next = last.getNextContainer();
            if (next!=null) {
                final Anchor a = anchorOf(last, false);
                if (a!=null) {
                    if (isUnbounded(next)) {
                        end = a.breaks ? a.node : skipHidden(a.node, true);
                    } else {
                        final Anchor an = anchorOf(next, true);
                        if (an!=null) {
                            // This mirrors the start rule: hidden nodes after the end join this
                            // page only when the next page starts with a forced break and this one
                            // does not end with one.
                            end = !a.breaks && an.breaks ? skipHidden(a.node, true) : a.node;
                        } else {
                            end = a.node;
                        }
                    }

                }
            }
        } else if (isSelfRun(last)) {
            // empty page: the range ends before the start anchor of the next page
            final PageBox next = last.getNextContainer();
            if (next!=null) {
                final LayoutBox box = SelectionResolver.resolveAnchor((Container2)next, true);
                if (box!=null) {
                    end = box.findNode();
                    endInc = false;
                }
            }
        } else {
            final Anchor a = anchorOf(last.getNextContainer(), true);
            if (a!=null) {
                end = a.node;
                endInc = false;
            }
        }

        // Both ends must resolve; a half-open range yields null.
        if (start==null || end==null) {
            return null;
        }

        final DomRange range = new DomRange();
        // Inclusive ends enclose the boundary node itself, and exclusive ends leave it out.
        if (startInc) {
            range.setStartBefore(start);
        } else {
            range.setStartAfter(start);
        }
        if (endInc) {
            range.setEndAfter(end);
        } else {
            range.setEndBefore(end);
        }
        return range;
    }

    /**
     * The anchor of {@code page} at its start ({@code firstNode}) or end: starting
     * from the page's anchor box, climbs the ancestors that sit at that edge and
     * takes the outermost node among them; {@code breaks} is set when any of them
     * has a {@code page}, {@code always}, {@code left} or {@code right} break at
     * that edge.  Null when there is no anchor node.
     */
    private Anchor anchorOf(final PageBox page, final boolean firstNode) {
        if (page==null) {
            return null;
        }

        final LayoutBox anchor = SelectionResolver.resolveAnchor((Container2)page, firstNode);
        if (anchor==null) {
            return null;
        }

        Node node = anchor.findNode();
        boolean breaksPredecessor = false;
        LayoutBox box = anchor;
        // The loop climbs while the box sits at the page edge: first sibling and first twin at the
        // start, last sibling and last twin at the end. It stops at the page box.
        while (box!=null && !box.isPage2() && (firstNode ? box.isFirstSibling() && box.isFirstTwin() : box.isLastSibling() && box.isLastTwin())) {
            final Node owner = box.getNode();
            if (owner!=null) {
                node = owner;
            }

            final CssKeyword marker = firstNode ? page.getContextFragmentBreaker().getBreakBefore(box) : page.getContextFragmentBreaker().getBreakAfter(box);
            // Only these keywords count as forced breaks; other break values leave breaks false.
            if (marker==CssKeyword.PAGE || marker==CssKeyword.ALWAYS || marker==CssKeyword.LEFT || marker==CssKeyword.RIGHT) {
                breaksPredecessor = true;
            }

            box = box.getParent();
        }

        if (node==null) {
            return null;
        }

        final Anchor result = new Anchor();
        result.node = node;
        result.breaks = breaksPredecessor;
        return result;
    }

    /**
     * Move from {@code node} over its adjacent hidden siblings in the given
     * direction, returning the last hidden sibling reached, or {@code node} itself.
     */
    private Node skipHidden(Node node, final boolean forward) {
        Node behind = forward ? node.getNextSibling() : node.getPreviousSibling();
        while (behind!=null) {
            if (!isHidden(behind)) {
                break;
            }

            node = behind;
            behind = forward ? behind.getNextSibling() : behind.getPreviousSibling();
        }

        return node;
    }

    /** Comment/PI nodes and {@code display:none} elements/text are treated as hidden. */
    private boolean isHidden(final Node aNode) {
        final short nodeType = aNode.getNodeType();
        if (nodeType==Node.COMMENT_NODE || nodeType==Node.PROCESSING_INSTRUCTION_NODE) {
            return true;
        }

        if (NodeUtils.isTextOrCDATA(aNode)) {
            return getLayoutContext().getComputedStyleOfText((CharacterData)aNode).getValue(CssProperty.RO_DISPLAY).getIdentValue()==CssKeyword.NONE || getInlineWhiteSpaceCollapser().isCollapsibleNode(aNode, CssProperty.RO_DISPLAY);
        }
        if (nodeType==Node.ELEMENT_NODE) {
            return getLayoutContext().getComputedStyle2((Element)aNode).getValue(CssProperty.RO_DISPLAY).getIdentValue()==CssKeyword.NONE;
        }

        return false;
    }

    private Element firstIn(final RunningGroup<Element> group, final DomRange range) {
        final Element inside = group.elementIn(range);
        // FIRST prefers an element on the page; otherwise it takes the last element before the
        // page start, which carries over from earlier pages.
        return inside!=null ? inside : group.lastAtOrBefore(range.getStartContainer(), range.getStartOffset());
    }

    private Element startIn(final RunningGroup<Element> group, final DomRange range, final PageBox page) {
        final Element inside = group.elementIn(range);
        if (inside!=null) {
            // the element counts only if the page's position lies before its end
            final DomPosition pivot = SelectionResolver.resolvePosition(page, false, true);
            // A null pivot keeps inside. Otherwise inside is kept only when the pivot compares
            // after inside's last offset.
            if (pivot==null || DomPosition.compare(pivot.getContainer(), pivot.getOffset(), inside, DomPosition.nodeLength(inside))>0) {
                return inside;
            }
        }

        return group.lastAtOrBefore(range.getStartContainer(), range.getStartOffset());
    }

    private Element lastIn(final RunningGroup<Element> group, final DomRange range) {
        // LAST measures against the range end, so an element on the page wins over earlier ones.
        return group.lastAtOrBefore(range.getEndContainer(), range.getEndOffset());
    }

    private Element firstExcept(final RunningGroup<Element> group, final DomRange range) {
        // FIRST_EXCEPT shows nothing on a page that holds one of the group's elements.
        if (group.elementIn(range)!=null) {
            return null;
        }

        return group.lastAtOrBefore(range.getStartContainer(), range.getStartOffset());
    }

    /** True when {@code page} is the first of its siblings. */
    private boolean isSelfRun(final PageBox page) {
        return page!=null && page.isFirstSibling();
    }

    /**
     * True when {@code page} has no next page, or the next page is the last
     * sibling and holds no content and no page floats on {@code page}.
     */
    private boolean isLastInRun(final PageBox page) {
        if (page==null) {
            return false;
        }

        final PageBox next = page.getNextContainer();
        if (next==null) {
            return true;
        }

        if (!next.isLastSibling()) {
            return false;
        }

        final LayoutBox first = next.getFirstChildBox();
        // A next page that holds anything non-empty keeps this page from being last in the run.
        if (first!=null && !FragmentBreaker.isEmptyRecursive(first)) {
            return false;
        }
        PageFloatArea aFloat = page.getPageFloatArea();
        if (aFloat!=null && aFloat.hasChildren()) {
            return false;
        }

        return true;
    }

    /** True when {@code page} has no child box. */
    private boolean isUnbounded(final PageBox page) {
        return page!=null && page.getFirstChildBox()==null;
    }

    /**
     * Walk from {@code page} over adjacent pages without content in the given
     * direction and return the last such page reached, or {@code page} itself
     * when it has content.
     */
    private PageBox seekSibling(final PageBox page, final boolean forward) {
        if (!isUnbounded(page)) {
            return page;
        }

        PageBox previous = page;
        do {
            // This cast assumes that the neighbours of a page box are page boxes.
            final PageBox next = (PageBox)previous.getAdjacentContainer(forward);
            if (next==null || !isUnbounded(next)) {
                return previous;
            }

            previous = next;
        } while (true);
    }

    // ------------------------------------------------------------------
    // Indexing — lazy scan + DOM mutation maintenance
    // ------------------------------------------------------------------

    /**
     * Scan the document into the index once, on first demand.
     */
    private void ensureScanned() {
        if (!scanned) {
            // The flag is set before scanning, so a re-entrant call does not start a second scan.
            // If the root is null, the index stays empty until clear.
            scanned = true;

            final Element root = getContext().getDocumentElement3();
            if (root!=null) {
                indexSubtree(root);
            }
        }
    }

    /**
     * Requests a relayout if {@code node} lies inside a running element or its
     * subtree adds running elements to the index.
     */
    public void onNodeInserted(final Node node) {
        if (scanned) {
            // A change inside a running element alters its rendering, so a relayout is requested
            // and the element stays indexed.
            if (runningAncestor(node.getParentNode())!=null) {
                getContext().requestRelayout();
            } else if (node instanceof Element && indexSubtree((Element)node)) {
                getContext().requestRelayout();
            }
        }
    }

    /**
     * Requests a relayout if {@code parent} lies inside a running element, else
     * drops {@code node}'s running elements from the index.
     */
    public void onNodeRemoved(final Node node, final Node parent) {
        if (scanned && !index.isEmpty()) {
            if (runningAncestor(parent)!=null) {
                getContext().requestRelayout();
            } else if (node instanceof Element) {
                unindexSubtree((Element)node);
            }
        }
    }

    /** Re-indexes {@code node}'s subtree, requesting a relayout when running elements are involved. */
    public void onNodeChanged(final Node node) {
        if (scanned) {
            if (runningAncestor(node.getParentNode())!=null) {
                getContext().requestRelayout();
            } else if (node instanceof Element) {
                final Element element = (Element)node;
                // Unindexing first is needed because add throws for an element that is already
                // indexed.
                if (!index.isEmpty()) {
                    unindexSubtree(element);
                }
                if (indexSubtree(element)) {
                    getContext().requestRelayout();
                }
            }
        }
    }

    /**
     * Requests a relayout if {@code node} lies inside a running element.
     */
    public void onChildRemoved(final Node node) {
        // This runs without a scan too; before a scan the index is empty, so no ancestor is found.
        if (runningAncestor(node.getParentNode())!=null) {
            getContext().requestRelayout();
        }
    }

    /**
     * Index every running element in {@code element}'s subtree.  The content of a
     * running element is not descended.  Returns whether anything was added.
     */
    private boolean indexSubtree(final Element element) {
        final String runningName = runningNameOf(element);
        if (runningName!=null) {
            // The element is stored as its own value.
            index.add(element, runningName, element);
            // A running element's content is not scanned, so running elements nested in it are
            // never indexed.
            return true;
        }

        boolean result = false;
        // Atomic elements are treated as leaves, and their children are not scanned.
        if (element.hasChildNodes() && !getLayoutContext().isHidden(element, false)) {
            Node child = element.getFirstChild();
            while (child!=null) {
                if (child.getNodeType()==Node.ELEMENT_NODE) {
                    // |= does not short-circuit, so every sibling is indexed even after one has
                    // added something.
                    result |= indexSubtree((Element)child);
                }
                child = child.getNextSibling();
            }
        }
        return result;
    }

    /** Remove the running elements of {@code element}'s subtree from the index; an indexed element is not descended. */
    private void unindexSubtree(final Element element) {
        // Stopping at an indexed element mirrors indexSubtree, which does not descend into one.
        if (index.remove(element)) {
            return;
        }

        Node child = element.getFirstChild();
        while (child!=null) {
            if (child.getNodeType()==Node.ELEMENT_NODE) {
                unindexSubtree((Element)child);
            }
            child = child.getNextSibling();
        }
    }

    /** Nearest indexed running element at or above {@code node}, null if none. */
    private Element runningAncestor(final Node node) {
        Node parent = node;
        while (parent!=null) {
            if (parent.getNodeType()==Node.ELEMENT_NODE && index.groupOf((Element)parent)!=null) {
                return (Element)parent;
            }
            parent = parent.getParentNode();
        }
        return null;
    }

    /** Walk the running-element margin boxes of {@code page} and release their qualifying boxes. */
    public void applyRunning(final PageBox page) {
        PageMarginBox marginBox = (PageMarginBox)page.findFirstChild(RunningElementResolver.runningFilter);
        // When the settings are disabled, no box is released.
        if (marginBox!=null && getSettings().isEnabled()) {
            do {
                flagNode(marginBox);
                marginBox = (PageMarginBox)marginBox.findNextSibling(RunningElementResolver.runningFilter);
            } while (marginBox!=null);
        }
    }

    /** Release every box of {@code box}'s subtree that has a pseudo class and passes the release filter. */
    private void flagNode(final LayoutBox box) {
        // Recursion continues into children whether or not this box was released.
        if (box.hasAnyPseudoClass() && getSettings().getReleaseFilter().accepts(box)) {
            BoxReleaser.release(box);
        }
        for (LayoutBox child = box.getFirstChild(); child!=null; child = child.getNextSibling()) {
            flagNode(child);
        }
    }

    public ReleaseSettings getSettings() {
        return settings;
    }

    /** Tests a box of a running-element margin box for release. */
    public interface ReleaseFilter {
        boolean accepts(LayoutBox box);
    }

    /** Whether released boxes are refreshed at all, and which ones; by default every box is. */
    public static final class ReleaseSettings {

        private final boolean enabled = true;

        private final ReleaseFilter releaseFilter = (box) -> true;

        public boolean isEnabled() {
            return enabled;
        }

        public ReleaseFilter getReleaseFilter() {
            return releaseFilter;
        }
    }

    /** The anchor node of a page edge plus whether a forced break occurs there. */
    static final class Anchor {

        /** The anchor node. */
        Node node;

        /** Whether a forced page break occurs at the edge. */
        boolean breaks;

    }

}
