package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.RectImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeIterator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.dom.BoxDOMEventListener;
import com.dallator.xml.core.view.css.dom.BoxDOMUIEventListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.marker.MarkerEventImpl;
import com.dallator.xml.core.view.css.marker.MarkerHandler;
import com.dallator.xml.core.view.css.text.BoxViewCharSequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MutationEvent;

/**
 * Handles all BoxViews for block elements.
 */
public class BlockBoxView extends BoxView {
    /**
     * The debugging flag.
     */
    private static final boolean DEBUG = false;

    /**
     * The edge (similar to a border, different meaning for BorderPainters?) values to define the clipping of an
     * absolutely positioned box. A value of null indicates no clipping should be performed.
     */
    Edge clipEdge = null;

    /**
     * The numeric string value of the <code>overflow</code> style property; unsupported values are mapped to the
     * default value.
     */
    short overflowMode = 294;

    /**
     * This box's clear mode unless modified due to float constraints.
     */
    private short clearMode;

    /**
     * The caption side of a table caption.
     */
    private short captionSide = 1;

    /**
     * The numeric string value of the page break before this box.
     */
    private short pageBreakBefore;

    /**
     * See {@link #pageBreakBefore}.
     */
    private short pageBreakAfter;

    /**
     * The numeric string value of the column break before this box.
     */
    private short columnBreakBefore;

    /**
     * See {@link #columnBreakBefore}.
     */
    private short columnBreakAfter;

    /**
     * Data used when this is painted as a speach bubble.
     */
    BubbleData bubbleData = null;

    /**
     * In case this is an absolutely positioned element that should be positioned at the location where it would have
     * been without absolutely positioning, i.e. at the <i>top</i> edge of its paragraph.
     */
    private boolean floatedBeforeContent = false;

    /**
     * The break painter that paints the lines for showing page and column breaks in the DesignView.
     */
    private BreakPainter breakPainter = null;

    /**
     * Watches for removal of this BoxView's node from the DOM tree.
     */
    DOMNodeIsRemovedFromDocumentListener domRemovalListener;

    /**
     * Watches for marker additions for this BoxView's node.
     */
    MarkerAddedListener markerAddedListener;

    /**
     * Watches for marker removals for this BoxView's node.
     */
    private MarkerRemovedListener markerRemovedListener;

    /**
     * Watches for marker changes for this BoxView's node.
     */
    private MarkerChangedListener markerChangedListener;

    /**
     * Creates a new view for a block level element.
     *
     * @param node       the element this view visualizes
     * @param viewRoot   the view this box view is attached to
     * @param combination the pseudo class combination of the associated node
     */
    public BlockBoxView(Node node, ViewRoot viewRoot, PseudoClassCombination combination) {
        super(node, viewRoot, combination);
    }

    public final boolean isBlockBoxView()  {
        return true;
    }

    public final short getPageBreakAfter()  {
        return pageBreakAfter;
    }

    public final short getPageBreakBefore()  {
        return pageBreakBefore;
    }

    public final short getColumnBreakAfter()  {
        return columnBreakAfter;
    }

    public final short getColumnBreakBefore()  {
        return columnBreakBefore;
    }

    /**
     * Return the overflow mode of this box.
     */
    final short getOverflowMode() {
        return overflowMode;
    }

    /**
     * Returns the break painter of this view.
     *
     * @return the break painter of this view
     */
    public BreakPainter getBreakPainter() {
        return breakPainter;
    }

    /**
     * Make sure this view has a break painter, i.e. create a new one in case we do not have one yet.
     *
     * @return the break painter of this view
     */
    private BreakPainter ensureBreakPainter() {
        if (breakPainter == null) {
            breakPainter = new BreakPainter();
        }
        return breakPainter;
    }


    /**
     * Set the page break before mode for this view.
     *
     * @param newValue the new numeric string value for the page break before mode
     */
    private void setPageBreakBefore2(short newValue) {
        short oldValue = this.pageBreakBefore;
        this.pageBreakBefore = newValue;
        // Nothing is done when the value is unchanged, so repeated style updates keep the current
        // painter as it is.
        if (oldValue != this.pageBreakBefore) {
            // An existing painter takes the new value and is dropped once it reports an automatic
            // break, so only boxes with a visible break keep a painter.
            if (breakPainter != null) {
                breakPainter.setPageBreakBefore(pageBreakBefore);
                if (breakPainter.isAutoBreak()) {
                    breakPainter = null;
                }
            } else {
                // With no painter yet, one is created only for a value other than 2. The same rule
                // applies to the other three break setters.
                if (this.pageBreakBefore != 2) {
                    ensureBreakPainter().setPageBreakBefore(pageBreakBefore);
                }
            }
        }
    }

    /**
     * See {@link #setPageBreakBefore2(short)}.
     */
    private void setPageBreakAfter2(short newValue) {
        short oldValue = this.pageBreakAfter;
        this.pageBreakAfter = newValue;
        if (oldValue != this.pageBreakAfter) {
            if (breakPainter != null) {
                breakPainter.setPageBreakAfter(pageBreakAfter);
                if (breakPainter.isAutoBreak()) {
                    breakPainter = null;
                }
            } else {
                if (this.pageBreakAfter != 2) {
                    ensureBreakPainter().setPageBreakAfter(pageBreakAfter);
                }
            }
        }
    }

    /**
     * See {@link #setPageBreakBefore2(short)}.
     */
    private void setColumnBreakBefore2(short newValue) {
        short oldValue = this.columnBreakBefore;
        this.columnBreakBefore = newValue;
        if (oldValue != this.columnBreakBefore) {
            if (breakPainter != null) {
                breakPainter.setColumnBreakBefore(columnBreakBefore);
                if (breakPainter.isAutoBreak()) {
                    breakPainter = null;
                }
            } else {
                if (this.columnBreakBefore != 2) {
                    ensureBreakPainter().setColumnBreakBefore(columnBreakBefore);
                }
            }
        }
    }

    /**
     * See {@link #setPageBreakBefore2(short)}.
     */
    private void setColumnBreakAfter2(short newValue) {
        short oldValue = this.columnBreakAfter;
        this.columnBreakAfter = newValue;
        if (oldValue != this.columnBreakAfter) {
            if (breakPainter != null) {
                breakPainter.setColumnBreakAfter(columnBreakAfter);
                if (breakPainter.isAutoBreak()) {
                    breakPainter = null;
                }
            } else {
                if (this.columnBreakAfter != 2) {
                    ensureBreakPainter().setColumnBreakAfter(columnBreakAfter);
                }
            }
        }
    }

    /**
     * Determines whether the box viewed by this BoxView should clip any overflowing content.
     *
     * @return true if this box should clip overflow, false otherwise
     */
    public final boolean clipOverflow() {
        return overflowMode == 295
                || overflowMode == 161
                || overflowMode == 2;
    }

    /**
     * Returns the clearing mode of this box.
     */
    public short getClearValue()  {
        return clearMode;
    }

    /**
     * Determines whether this box clears left, right or both sides.
     */
    public final boolean isCleared() {
        return clearMode == 159
                || clearMode == 157
                || clearMode == 178;
    }

    /**
     * Returns the view type directly instead of executing a set of if/instanceOf etc.
     */
    public short getBoxViewType() {
        return 2;
    }

    /**
     * Determines whether this caption view is laid out at the top of the block level context. Only caption views which
     * are children of an anonymous caption container can be "at the bottom", all others are by definition at the top of
     * the block level context.
     *
     * @return true if this caption view is at the top of the block level context, false otherwise
     */
    final boolean isCaptionAtTop() {
        // Only table captions may have a caption side other than 1.
        assert this.captionSide == 1 || this.isTableCaption();
        return this.captionSide == 158;
    }

    /**
     * Returns true if this is an absolutely positioned element that should actually be positioned at the vertical location
     * where it would have been without any absolutely positioning, i.e. at the top of its paragraph. This is the case for
     * a floated box which is vertical-aligned to content.
     */
    boolean isFloatedBeforeContent() {
        return this.floatedBeforeContent;
    }

    /**
     * Retrieves the bubble data for this BoxView; will be null if we are not painted as a speach bubble.
     */
    final BubbleData getBubbleData() {
        return this.bubbleData;
    }

    /**
     * Searches the children of an anonymous caption container for the first caption at the top.
     *
     * @param node the node to search in; may be null
     *
     * @return the first caption BoxView of this node, null if none or if the node is no anonymous caption container
     */
    final static BlockBoxView findFirstCaption(BoxViewNode node) {
        // A null node is accepted and yields null.
        if (node != null && node.isAnonymousCaptionContainer()) {
            return findNextCaption(node.getFirstChild());
        } else {
            return null;
        }
    }

    /**
     * Searches the children of an anonymous caption container backwards for the last caption at the top.
     *
     * @param node the node to search in
     *
     * @return the last caption BoxView of this node, null if none or if the node is no anonymous caption container
     */
    final static BlockBoxView findLastCaption(BoxViewNode node) {
        if (node.isAnonymousCaptionContainer()) {
            return findPreviousCaption(node.getLastChild());
        } else {
            return null;
        }
    }

    /**
     * Traverse the BoxView tree to find the next caption sibling of the given node.
     *
     * @param node   the (first) sibling to check whether it is a caption node
     */
    private final static BlockBoxView findNextCaption(BoxViewNode node)  {
        while (node != null) {
            // Relies on every table caption node being a BlockBoxView.
            if (node.isTableCaption() && ((BlockBoxView) node).isCaptionAtTop())  {
                return (BlockBoxView) node;
            }
            node = node.getNextNormalFlowSibling();
        }
        return null;
    }

    /**
     * Traverse the BoxView tree to find the previous caption sibling of the given node.
     *
     * @param node   the (last) sibling to check whether it is a caption node
     */
    private final static BlockBoxView findPreviousCaption(BoxViewNode node) {
        while(node != null) {
            if (node.isTableCaption() && ((BlockBoxView) node).isCaptionAtTop()) {
                return (BlockBoxView) node;
            }
            node = node.getPreviousNormalFlowSibling();
        }
        return null;
    }


    /**
     * Traverse the BoxView tree to find the next caption sibling of this one.
     *
     * @return the next sibling BoxViewNode that is a caption, null if none
     *
     * @see #findNextCaption(BoxViewNode)
     */
    final BlockBoxView getNextCaptionSibling() {
        assert this.isCaptionAtTop();
        return findNextCaption(getNextNormalFlowSibling());
    }

    /**
     * Traverse the BoxView tree to find the previous caption sibling of this one.
     *
     * @return the previous sibling BoxViewNode that is a caption, null if none
     *
     * @see #findPreviousCaption(BoxViewNode)
     */
    final BlockBoxView getPreviousCaptionSibling() {
        assert this.isCaptionAtTop();
        return findPreviousCaption(getPreviousNormalFlowSibling());
    }

    /**
     * Peek at the style, see which overflow behavior was requested.
     */
    void updateBoxStyle() {
        super.updateBoxStyle();
        if (isTableCaption()) {
            captionSide = getCSSNumericalStringValue("caption-side");
            // Caption side is reduced to two states: 158 stays, and anything else becomes 156. For
            // non-captions it is 1, which the assertion in isCaptionAtTop accepts.
            if (captionSide != 158)  {
                // everything else means bottom
                captionSide = 156;
            }
        } else {
            captionSide = 1;
        }
        clearMode = getCSSNumericalStringValue("clear");
        overflowMode = getCSSNumericalStringValue("overflow");
        // Replaced elements always fall back to 294. Value 161 is kept only outside paged media,
        // and any other value besides 294, 295 and 2 is also reset to 294.
        if (isReplacedElement() || ((overflowMode != 294)
                && (overflowMode != 295)
                && ((overflowMode != 161) || viewRoot.pagedMedia)
                && (overflowMode != 2))) {
            // fall back to the default for unsupported values
            overflowMode = 294;
        }

        // deal with clipped absolutely positioned boxes
        this.clipEdge = null;
        if (isAbsolutePositioned()) {
            CSSValueImpl clip = (CSSValueImpl) getCSSValue("clip");
            if (clip.getPrimitiveType() == CSSPrimitiveValue.CSS_RECT) {
                int cssRes = viewRoot.getCssPixelResolution();
                float pixelResolution = viewRoot.getPixelConversionFactor();
                RectImpl clipRect = (RectImpl) clip.getRectValue();
                // The four edges are converted with the same CSS pixel resolution and conversion
                // factor as other lengths. Auto right and bottom edges are resolved later, in
                // computeClipEdges.
                this.clipEdge = new Edge((short) -1);
                this.clipEdge.top.setFromCSSValue((CSSValueImpl) clipRect.getTop(), cssRes, pixelResolution);
                this.clipEdge.right.setFromCSSValue((CSSValueImpl) clipRect.getRight(), cssRes, pixelResolution);
                this.clipEdge.bottom.setFromCSSValue((CSSValueImpl) clipRect.getBottom(), cssRes, pixelResolution);
                this.clipEdge.left.setFromCSSValue((CSSValueImpl) clipRect.getLeft(), cssRes, pixelResolution);
            }
        }

        // deal with speach bubbles (a special box view got the "-ro-bubble" extended style property
        CSSValueImpl value = (CSSValueImpl) getCSSValue("-ro-bubble");
        // Existing bubble data is reused and reloaded, so its drawing objects survive restyling.
        // It is removed when the property is absent.
        if (value != null) {
            if (this.bubbleData == null) {
                this.bubbleData = new BubbleData();
            }
            this.bubbleData.loadStyle();
        } else {
            this.bubbleData = null;
        }

        // All three conditions must hold: the box is floated with type 1 or absolutely positioned,
        // it comes before generated DOM content, and -ro-vertical-align is 352.
        floatedBeforeContent = (this.getFloatType(true) == 1 || this.isAbsolutePositioned())
                && isDOMBeforeGeneratedContent()
                && getCSSNumericalStringValue("-ro-vertical-align") == 352;

        // deal with page breaks and column breaks
        setPageBreakBefore2(getCSSNumericalStringValue("page-break-before"));
        setPageBreakAfter2(getCSSNumericalStringValue("page-break-after"));
        setColumnBreakBefore2(getCSSNumericalStringValue("-ro-column-break-before"));
        setColumnBreakAfter2(getCSSNumericalStringValue("-ro-column-break-after"));
    }

    /**
     * After the contents are laid out, lets a multi column formatter compute the positions of its horizontal rules.
     */
    void afterContentLayout() {
        super.afterContentLayout();
        if (this.formatter != null && this.formatter.isMultiColumnFormatter()) {
            ((MultiColumnFormatter) this.formatter).computeHorizontalRulePositions();
        }
    }

  /////////////////////////////// framework for adding marker-dependent character attributes

    /**
     * Adds the attributes representing the marked ranges of the given data element.
     * Builds up the parts of the marker which are contained in this box.
     * <br>At the moment it is allowed that one attribute starts in one box and ends in an other one
     * <br> e.g. &lt;b&gt;Foo&lt;/b&gt;Bar where each word is contained in a different box
     *
     * @param node the node of the marker range
     * @param md   the data entry defining the range as displayed on the node
     * @param a    an annotator specifying the visual rendering of the underlying marker
     */
    void addMarker(Node node, MarkerData md, Annotator a) {
        addRange(node, md.getStartOffset(), md.getLength(), a);
    }

    /**
     * Adds the attributes representing the marked ranges of the given data element.
     *
     * @param node the node of the range
     * @param markerStart  the offset in the node where the marker starts
     * @param markerLength the number of characters the marker affects
     * @param a            an annotator specifying the visual rendering of the underlying marker
     */
    void addRange(Node node, int markerStart, int markerLength, Annotator a) {
        // Each twin receives only the part of the range that the map assigns to it.
        HashMap result = getAccordingBoxAndOffset(this, node, markerStart, markerLength);
        for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
            BlockBoxView box = (BlockBoxView) entry.getKey();
            MarkerTransferData tranferData = (MarkerTransferData) entry.getValue();
            box.addTransferAttribute(node, tranferData, a);
        }
    }

    /**
     * Adds attributes for all markers given in a given <code>MarkerData</code> array.
     *
     * @param node the node of all markers
     * @param mdarray an array of markers
     */
    void addMarkers(Node node, ArrayList mdarray, Annotator a) {
        for (int i = 0; i < mdarray.size(); i++) {
            MarkerData md = (MarkerData) mdarray.get(i);
            addRange(node, md.getStartOffset(), md.getLength(), a);
        }
    }

    protected HashMap getAccordingBoxAndOffset(BlockBoxView startBox, Node node, MarkerData md) {
        return getAccordingBoxAndOffset(startBox, node, md.getStartOffset(), md.getLength());
    }

    /**
     * Maps each box of the twin chain starting at the given box, whose sequence contains the marker start, to the
     * transfer data of the marker in that box.
     *
     * @param startBox     the first box to search in
     * @param node         the node where the marker starts
     * @param markerStart  the offset in the node where the marker starts
     * @param markerLength the number of characters the marker affects
     *
     * @return the map from boxes to their marker transfer data
     */
    protected HashMap getAccordingBoxAndOffset(BlockBoxView startBox, Node node, int markerStart, int markerLength) {
        // Builds a map from each twin of the start box (the start box itself, then getNextTwin
        // order) that has a char sequence containing the boundary point, to the marker's start and
        // end within that twin's sequence. Twins without a sequence or without the point get no
        // entry, so an empty map is possible.
        HashMap result = new HashMap();
        int sequenceLengthToStartNode = 0;
        int indexForStartNode;
        BlockBoxView currentBox = startBox;
        BoundaryPoint nodePoint;
        nodePoint = new BoundaryPoint(node, markerStart);

        // walk through the start box and all its following twins
        while (currentBox != null) {
            BoxViewCharSequence bvcs = (BoxViewCharSequence) currentBox.getViewCharSequence();
            int sequenceLengthToEndOfBox = 0;
            if (bvcs != null) {
                int currentLength = bvcs.length();
                sequenceLengthToEndOfBox = sequenceLengthToStartNode + currentLength;
                indexForStartNode = bvcs.getFirstIndexForBoundaryPoint(nodePoint);
                // An index at or past the sequence length means the boundary point is not in this
                // twin.
                if (indexForStartNode < currentLength) {
                    int lengthToGo = indexForStartNode + markerLength;
                    // A marker shorter than the box ends at index plus length; for example, index
                    // 3 with length 5 in a 10-character box ends at 8. Otherwise the end is set to
                    // the running end of the box sequence.
                    if (markerLength < currentLength) {
                        result.put(currentBox, new MarkerTransferData(sequenceLengthToStartNode, sequenceLengthToEndOfBox, indexForStartNode, lengthToGo, bvcs));
                    } else {
                        result.put(currentBox, new MarkerTransferData(sequenceLengthToStartNode, sequenceLengthToEndOfBox, indexForStartNode, sequenceLengthToEndOfBox, bvcs));
                    }
                }
            }
            currentBox = (BlockBoxView) currentBox.getNextTwin();
            sequenceLengthToStartNode += sequenceLengthToEndOfBox;
        }

        return result;
    }


    /**
     * Removes the attribute representing a marker in the charsequences.
     *
     * @param node        the node where the marker starts
     * @param markerStart the offset in this node where the marker starts
     * @param markerLength    the number of characters the marker affects
     */
    void removeRange(Node node, int markerStart, int markerLength, Annotator a) {
        HashMap result = getAccordingBoxAndOffset(this, node, markerStart, markerLength);
        for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
            BlockBoxView box = (BlockBoxView) entry.getKey();
            MarkerTransferData tranferData = (MarkerTransferData) entry.getValue();
            box.removeTransferAttribute(node, tranferData, a);
        }
    }

    /**
     * Removes the marker representing an existing marking.
     *
     * @param node   the node where the marker starts
     * @param md     the markerdata
     * @param aLocal the annotator
     */
    void removeMarker(Node node, MarkerData md, Annotator aLocal) {
        removeRange(node, md.getStartOffset(), md.getLength(), aLocal);
    }

    /**
     * Removes attributes for all markers given in a given <code>MarkerData</code> array.
     *
     * @param node    the node of all markers
     * @param mdarray an array of markers
     */
    void removeMarkers(Node node, ArrayList mdarray, Annotator a) {
        for (int i = 0; i < mdarray.size(); i++) {
            MarkerData oldMd = (MarkerData) mdarray.get(i);
            removeRange(node, oldMd.getStartOffset(), oldMd.getLength(), a);
        }
    }

    /**
     * Updates an existing marking with changed markerdata.
     *
     * @param node     the node where the marker starts
     * @param md       the new markerdata
     * @param a        the annotator
     */
    void updateMarker(Node node, MarkerData md, Annotator a) {
        // The former range is removed before the new one is added. Removal must use the old
        // offsets; adding first would let the removal strip part of the new marking.
        removeRange(node, md.getFormerStartOffset(), md.getFormerLength(), a);
        addRange(node, md.getStartOffset(), md.getLength(), a);
    }

    /**
     * Updates all changed markers.
     *
     * @param node     the node where the marker starts
     * @param mdarray  an array of markers
     * @param a        the annotator
     */
    void updateMarkers(Node node, ArrayList mdarray, Annotator a) {
        for (int i = 0; i < mdarray.size(); i++) {
            MarkerData md = (MarkerData) mdarray.get(i);
            updateMarker(node, md, a);
        }
    }

    /**
     * Creates the DOM removal listener if needed and adds this box to the pending block views of the view root.
     */
    void registerDomRemovalListener() {
        if (domRemovalListener == null) {
            domRemovalListener = new DOMNodeIsRemovedFromDocumentListener(this);
        }
        // The box is queued as pending on every call, but the listener object is created only
        // once.
        viewRoot.addPendingBlockView(this);
    }

    /**
     * Calls {@link BoxView#clearLayoutCache()} and creates the marker listeners in case this box has a node and is
     * the first of its twins.
     */
    void clearLayoutCache() {
        super.clearLayoutCache();
        // Only the first twin gets marker listeners. Twins are reached through
        // getAccordingBoxAndOffset, so one event updates the whole chain exactly once.
        if (node != null && !hasPreviousTwin()) {
            markerAddedListener = new MarkerAddedListener(this);
            markerRemovedListener = new MarkerRemovedListener(this);
            markerChangedListener = new MarkerChangedListener(this);
        }
    }

    /**
     * Calls {@link BoxView#releaseLayoutCache()} and unregisters {@link #domRemovalListener} and the marker
     * listeners to free this block.
     */
    void releaseLayoutCache() {
        // Listeners are unregistered before the superclass releases its cache, so no event reaches
        // a box whose cache is already released.
        if (domRemovalListener != null) {
            domRemovalListener.unregister();
            domRemovalListener = null;
        }
        if (node != null) {
            // All three marker listeners are created together in clearLayoutCache, so checking the
            // added listener is enough to unregister the other two.
            if (markerAddedListener != null) {
                markerAddedListener.unregister();
                markerAddedListener = null;
                markerRemovedListener.unregister();
                markerRemovedListener = null;
                markerChangedListener.unregister();
                markerChangedListener = null;
            }
        }
        super.releaseLayoutCache();
    }

    /**
     * Sets an attribute to all affected charsequences. Expects the dingbat set for the concrete marker parts. No
     * further dingbat setting here.
     *
     * @param a the new attribute (just added or changed)
     */
    private void addTransferAttribute(Node node, MarkerTransferData transferData, Annotator a) {
        if (transferData != null) {
            transferData.sequence.addAttribute(null, a, transferData.markerStart, transferData.markerEnd);
        }
    }

    /**
     * Removes an attribute to all affected charsequences. Expects the dingbat set for the concrete marker parts. No
     * further dingbat setting here.
     */
    void removeTransferAttribute(Node node, MarkerTransferData transferData, Annotator a) {
        if (transferData != null) {
            transferData.sequence.removeAttribute(null, a, transferData.markerStart, transferData.markerEnd);
        }
    }

    /**
     * Initializes all marker paintings from the marker map from scratch.
     */
    void applyMarkerAttributes() {
        // Existing attributes are cleared first, so rebuilding from the marker map does not stack
        // duplicate attributes.
        if (this.viewCharSequence != null) {
            this.viewCharSequence.clearAttributes();
        }
        List markerHandlers = viewRoot.getMarkerListener().getMarkerHandler();
        int handlerCount = markerHandlers.size();
        if (handlerCount > 0) {
            for (int i = 0; i < handlerCount; i++) {
                MarkerHandler mh = (MarkerHandler) markerHandlers.get(i);
                if (mh.hasMarkerData()) {
                    Annotator a = mh.getAnnotator();
                    BoundaryPoint innerEnd = getEndBoundaryPoint();
                    BoundaryPoint boxStart;
                    int accumulatedStart = 0;
                    int accumulatedEnd = 0;
                    boolean indicesCalculated = false;
                    if (isAnonymous()) {
                        BoxViewNode boxView = this;
                        // get the longest anonymous ancestor chain that starts at this node and ends with an anonymous node
                        for (; !boxView.getParent().isViewRoot() && boxView.isAnonymous() && boxView.isFirstChild(); boxView = boxView.getParent());

                        // An anonymous box that is not a first child starts where its previous
                        // sibling ends.
                        if (!boxView.isFirstChild() && boxView.isAnonymous()) {
                            boxStart = ((BoxView) boxView.getPreviousSibling()).getEndBoundaryPoint();
                        } else {
                            boxStart = ((BoxView) boxView).getStartBoundaryPoint();
                        }
                    } else {
                        boxStart = getStartBoundaryPoint();
                    }
                    BoundaryContainer bc = new BoundaryContainer(boxStart, innerEnd);
                    RangeIterator ri = new RangeIterator(bc);
                    Node node = ri.next();
                    while (node != null) {
                        MarkerData[] markersForNode = mh.getMarkerData(node);
                        if (markersForNode != null && markersForNode.length > 0) {
                            // The index range of this twin is computed lazily, once per handler,
                            // and only after some node actually has markers.
                            if (!indicesCalculated) {
                                BoxViewCharSequence boxViewCharSequence = (BoxViewCharSequence) getViewCharSequence();
                                if (boxViewCharSequence != null) {
                                    // The start sums the sequence lengths of all previous twins.
                                    // For example, previous twins of 40 and 25 characters give
                                    // start 65, and the end is 65 plus this box's length.
                                    BlockBoxView tempBox = (BlockBoxView) getPreviousTwin();
                                    while (tempBox != null) {
                                        if (tempBox.getViewCharSequence() != null) {
                                            accumulatedStart += tempBox.getViewCharSequence().length();
                                        }
                                        tempBox = (BlockBoxView) tempBox.getPreviousTwin();
                                    }
                                    accumulatedEnd = accumulatedStart + boxViewCharSequence.length();
                                    indicesCalculated = true;
                                }
                            }
                            for (int j = 0; j < markersForNode.length; j++) {
                                MarkerData markerDataForNode = markersForNode[j];
                                // Only markers whose start offset falls inside this twin's index
                                // range are applied here; later twins apply their own.
                                if ((markerDataForNode.getStartOffset() >= accumulatedStart) && (markerDataForNode.getStartOffset() < accumulatedEnd)) {
                                    HashMap transferMap = getAccordingBoxAndOffset(this, node, markerDataForNode);
                                    BlockBoxView currentBlockBoxView = this;
                                    // Only this box's entry in the map is used. A null entry is
                                    // skipped in addTransferAttribute.
                                    MarkerTransferData td = (MarkerTransferData) transferMap.get(currentBlockBoxView);
                                    addTransferAttribute(node, td, a);
                                }
                            }
                        }
                        node = ri.next();
                    }
                }
            }
        }
    }

    /**
     * Adds handling to calculate the clip.
     */
    void computeClipEdges() {
        super.computeClipEdges();

        if (clipEdge != null) {
            // An auto top or left edge must already be 0 here; only right and bottom are resolved
            // from the content size.
            assert !clipEdge.top.isAuto() || clipEdge.top.pixel == 0;
            if (clipEdge.right.isAuto()) {
                // we say it's the right border on the content layer
                clipEdge.right.pixel = contentSize.width - border.left.pixel - border.right.pixel;
            }
            if (clipEdge.bottom.isAuto()) {
                // we say it's the bottom border on the content layer
                clipEdge.bottom.pixel = contentSize.height - border.top.pixel - border.bottom.pixel;
            }
            assert !clipEdge.left.isAuto() || clipEdge.left.pixel == 0;
        }

      //only inline formatters get the attributes to build later marker render states
      if((formatter.isInlineFormatter())) {
        applyMarkerAttributes();
      }

    }

  /**
     * Coupled with {@link #clipEdge} by overwriting this method in order to implement clipping.
     */
    public void paint(Graphics2D g) {
        Graphics2D g1 = null;
        if (this.clipEdge != null) {
            // The width works out to right minus left; for example, left 5 and right 30 give 25.
            // The height likewise is bottom minus top.
            Rectangle r = new Rectangle(this.bounds.x + this.clipEdge.left.pixel,
                    this.bounds.y + this.clipEdge.top.pixel,
                    this.bounds.width - this.clipEdge.left.pixel - (this.bounds.width - this.clipEdge.right.pixel),
                    this.bounds.height - this.clipEdge.top.pixel - (this.bounds.height - this.clipEdge.bottom.pixel));
            g1 = g;
            // Clipping is applied to a copy, so the caller's Graphics2D keeps its clip. The copy
            // is disposed after painting, and the clip bounds are then captured on the original.
            g = (Graphics2D) g.create();
            this.viewRoot.clipToShape(g, r);
            // to make things fast avoid drawing of pixels outside of r
        }

        super.paint(g);

        if (this.clipEdge != null) {
            g.dispose();
            this.viewRoot.captureClipBounds(g1);
        }
    }

    /**
     * Here we add a stringer if this is an absolutely positioned speech bubble.
     */
    void paintDecorations(Graphics2D g) {
        super.paintDecorations(g);
        // Only the first twin draws the bubble stringer, so a split box draws it once.
        if (this.bubbleData != null && !hasPreviousAnyTwin()) {
            this.bubbleData.paint2(g);
        }
        // Break lines are drawn only when a painter exists and overlay text is enabled.
        if (this.breakPainter == null || !this.getViewRoot().isEnableOverlayText()) {
            return;
        }
        breakPainter.paintBreak(g, this);
    }

//////////////////////////// implementation details
    /**
     * Create a clone of this BlockBoxView.
     *
     * @return a new view, that has the same node as this.
     */
    BoxViewNode createClone() {
        return new BlockBoxView(this.node, viewRoot, combination);
    }

    /**
     * Stores logic data for determining a speach bubble shape, and the code to draw it. Right now this is pretty
     * specific for a speach bubble having an arrow pointing to some absolutely positioned word, we can be
     * considerably more flexible here if need be.
     */
    class BubbleData {
        private static final short LINE_END_PLAIN = 0;
        private static final short LINE_END_ARROW = 1;
        // size of the arrow at the end of the line, in points
        private static final int ARROW_SIZE = 4;
        // the offset for the bubble arrow
        int offset = 0;

        // bubble origin, set by computePosition() and used whenever the bubble is redrawn
        int originX = 0;
        private int originY = 0;
        private int endX = 0; // end point of the stringer
        private int endY = 0;

        private LengthProperty lineWidth;
        private Color lineColor;
        private short lineEnd = LINE_END_PLAIN;
        // storage objects used while drawing the "bubble arrow"
        private Line2D diagonal = new Line2D.Float();
        private Stroke diagonalStroke;
        private Line2D baseline = new Line2D.Float();
        private Stroke baselineStroke;

        /**
         * Read properties from style sheet.
         */
        void loadStyle() {
            CSSValueImpl l = (CSSValueImpl) getCSSValue("-ro-bubble-line-width");
            if (l != null) {
                lineWidth = new LengthProperty(l, viewRoot.getCssPixelResolution(), viewRoot.getPixelConversionFactor());
            }
            // A missing or non-positive bubble line width falls back to the top border width.
            if (lineWidth == null || lineWidth.pixel <= 0) {
                lineWidth = getBorderEdge().top;
            }
            lineColor = BlockBoxView.this.getCSSColor("-ro-bubble-line-color");
            if (lineColor == null) {
                lineColor = getBorderColors().getTopColor();
            }
            l = (CSSValueImpl) getCSSValue("-ro-bubble-line-end");
            lineEnd = LINE_END_PLAIN;
            if (l != null && l.isString() && "arrow".equalsIgnoreCase(l.getStringValue())) {
                lineEnd = LINE_END_ARROW;
            }
            // Dash and gap are each three times the line width; for example, width 2 gives 6 on, 6
            // off. The diagonal's dash phase is shifted by one interval.
            float interval = lineWidth.pixel * 3;
            float[] dashes = {interval, interval};
            baselineStroke = new BasicStroke(lineWidth.pixel, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                    0, dashes, 0);
            diagonalStroke = new BasicStroke(lineWidth.pixel, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, dashes, interval);
        }

        /**
         * Override the length of the arrow to point to a specific word in a text.
         */
        boolean setOffset(int offset) {
            // Negative offsets are clamped to 0. The method returns true and recomputes the
            // absolute position only when the offset actually changes.
            if (offset < 0) {
                offset = 0;
            }
            if (offset != this.offset) {
                this.offset = offset;
                invalidateComputedPosition();
                computeAbsolutePosition();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Compute the string location.
         */
        void computePosition() {
            // The origin includes the left margin; the stringer end is set only for absolutely
            // positioned boxes.
            originX = bounds.x + margin.left.getPixel();
            originY = bounds.y;
            if (isAbsolutePositioned()) {
                Rectangle r = getBoxRectangle();
                endX = r.x + getOffsetX();
                endY = r.y + getOffsetY();
            }
        }

        Rectangle getBounds() {
            Rectangle r = new Rectangle();
            // The rectangle spans both the bubble origin and the stringer end.
            r.setLocation(bubbleData.originX, bubbleData.originY);
            r.add(bubbleData.endX, bubbleData.endY);
            return r;
        }

        /**
         * Here we draw a boxview that is absolutely positioned as a text bubble, i.e. with a stringer arrow pointing to
         * an absolute positioned object.
         */
        void paint2(Graphics2D g) {
            int lw = lineWidth.pixel;
            if (lw <= 0 || lineColor == null) {
                return;
            }
            // The arrow size, when used, extends the baseline past the end point.
            int ad = 0;
            if (lineEnd == LINE_END_ARROW) {
                ad = (int) viewRoot.getCorePixel(ARROW_SIZE);
            }
            // end at lower right corner
            int x1 = originX;
            int y1 = originY;
            int x2 = endX + ad;
            int y2 = endY;
            // An odd line width is shifted by half a pixel so the stroke covers whole pixels.
            float verticalOff = (lw % 2 != 0) ? .5f : 0.0f;
            int in = (int) viewRoot.getCorePixel(6);
            Stroke saveStroke = g.getStroke();
            g.setColor(lineColor);
            g.setStroke(baselineStroke);
            // The baseline starts twice the inset to the left of the origin, at the end point's
            // height.
            baseline.setLine(x1 - in * 2, y2 - verticalOff, x2, y2 - verticalOff);
            g.draw(baseline);
            g.setStroke(diagonalStroke);
            diagonal.setLine(x1 - in * 2, y2 - verticalOff, x1, y1 + in - verticalOff);
            g.draw(diagonal);
            g.setStroke(saveStroke);

            if (ad > 0) {
                // in Graphics2D the pixel offset makes it unclear what .5 means, since the float
                // values actually are exactly on the pixel throughout our computation
                viewRoot.getBoxPainter().drawArrowDown(g, x2 + .5f - ad * 2, y2 - 1, ad * 2, ad, lineColor);
            }
        }
    }

  /////////////////////////////// MarkerAddedListener
    class MarkerAddedListener extends BoxDOMUIEventListener {


        /**
         * Constructor for MarkerAddedListener.
         *
         * @param view - a BoxView
         */
        public MarkerAddedListener(BoxView view) {
            super(view);
        }

        /** Expects builded markerdata in <code>MarkerEventObject</code>.
         *  Further on the annotator knows how to render the set of ranges
         * @see com.dallator.xml.core.view.css.dom.BoxDOMUIEventListener#processBoxEvent(BoxView, Node, Event)
         */
        public void processBoxEvent(BoxView boxView, Node node, Event event) {
            // The exact class is required, so subclasses of MarkerEventImpl are ignored.
            if (event.getClass() == MarkerEventImpl.class) {
                MarkerEventImpl markerEvent = (MarkerEventImpl) event;
                // A single-marker event carries its marker in getData; otherwise the markers are
                // in getDataArray.
                if (!markerEvent.hasMultipleMarker()) {
                    addMarker((BlockBoxView) boxView, node, markerEvent.getData(), markerEvent.getAnnotator());
                } else {
                    addMarkers((BlockBoxView) boxView, node, markerEvent.getDataArray(), markerEvent.getAnnotator());
                }
            }
        }

        void addMarker(BlockBoxView bv, Node node, MarkerData markerData, Annotator annotator) {
            bv.addMarker(node, markerData, annotator);
        }

        void addMarkers(BlockBoxView bv, Node node, ArrayList markerDataArray, Annotator annotator) {
            bv.addMarkers(node, markerDataArray, annotator);
        }

        /**
         * @see com.dallator.xml.core.view.css.dom.BoxDOMUIEventListener#getListeningEventType()
         */
        public String getListeningEventType() {
            return "MarkerAdded";
        }

    }


  /**
   * Holds the transfer data of a marker.
   * used to transfer information between physical charcontainers.
   */
  private static class MarkerTransferData {
    public int boxSeqStart = 0;
    public int boxSeqEnd = 0;
    public int markerStart = 0;
    public int markerEnd = 0;
    public BoxViewCharSequence sequence = null;

    /**
     * The marker spans the whole given sequence range.
     */
    public MarkerTransferData(int sequenceStart, int sequenceStop, BoxViewCharSequence sequence) {
        this(sequenceStart,sequenceStop,sequenceStart,sequenceStop,sequence);
    }

    /**
     * Constructor for MarkerTransferData .
     *
     * @param boxSeqStart  - starting point of this box within the markerrange
     * @param boxSeqEnd    - ending point of this Box
     * @param markerStart  - starting point of this marker in THIS boxview
     * @param markerEnd    - stop point of this marker in THIS boxview
     * @param sequence 	   - specifies the boxviews on which the attribute have to be set
     */
    public MarkerTransferData(int boxSeqStart, int boxSeqEnd, int markerStart, int markerEnd, BoxViewCharSequence sequence) {
      super();
      this.boxSeqStart = boxSeqStart;
      this.boxSeqEnd = boxSeqEnd;
      this.markerStart = markerStart;
      this.markerEnd = markerEnd;
      this.sequence = sequence;
    }
  }


  final class DOMNodeIsRemovedFromDocumentListener extends BoxDOMEventListener {

    /**
     * Constructor for DOMNodeIsRemovedFromDocumentListener.
     *
     * @param view - a BoxView
     */
    public DOMNodeIsRemovedFromDocumentListener(BoxView view) {
        super(view);
    }

    /**
     * @see com.dallator.xml.core.view.css.dom.BoxDOMEventListener#processBoxEvent(BoxView, Node, Event)
     */
    public void processBoxEvent(BoxView view, Node parent, Event event) {
        // The listener's own box and node are passed on, not the event parameters.
        view.getViewRoot().getDOMViewTreeManager().processDomNodeIsRemovedInDocumentEvent(this.boxView, this.node, (MutationEvent) event);
    }


    /**
     * @see com.dallator.xml.core.view.css.dom.BoxDOMUIEventListener#getListeningEventType()
     */
    public String getListeningEventType() {
        return "DOMNodeIsRemovedInDocument";
    }
  }

  /**
   * Reuses MarkerAddedListener's dispatch and only overrides the two hooks, so the add hooks
   * perform removal here.
   */
  class MarkerRemovedListener extends MarkerAddedListener {
    /**
     * Constructor for MarkerRemovedListener.
     *
     * @param view
     */
    public MarkerRemovedListener(BoxView view) {
        super(view);
    }

    /**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#addMarker(BlockBoxView, Node, MarkerData, Annotator)
     */
    void addMarker(BlockBoxView bv, Node node, MarkerData markerData, Annotator annotator) {
        bv.removeMarker(node, markerData, annotator);
    }

    /**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#addMarkers(BlockBoxView, Node, ArrayList, Annotator)
     */
    void addMarkers(BlockBoxView bv, Node node, ArrayList markerDataArray, Annotator annotator) {
        bv.removeMarkers(node, markerDataArray, annotator);
    }

    /**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#getListeningEventType()
     */
    public String getListeningEventType() {
        return "MarkerRemoved";
    }
}

/**
 * Updates the marker attributes when markers change.
 */
class MarkerChangedListener extends MarkerAddedListener {
    /**
     * Constructor for MarkerChangedListener.
     *
     * @param view - a BoxView
     */
    public MarkerChangedListener(BoxView view) {
        super(view);
    }

	/**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#addMarker(BlockBoxView, Node, MarkerData, Annotator)
     */
    void addMarker(BlockBoxView bv, Node node, MarkerData markerData, Annotator annotator) {
        // The change hook updates the marker, which removes the former range before adding the new
        // one.
        bv.updateMarker(node, markerData, annotator);
    }

	/**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#addMarkers(BlockBoxView, Node, ArrayList, Annotator)
     */
    void addMarkers(BlockBoxView bv, Node node, ArrayList markerDataArray, Annotator annotator) {
        bv.updateMarkers(node, markerDataArray, annotator);
    }

	/**
     * @see com.dallator.xml.core.view.css.BlockBoxView.MarkerAddedListener#getListeningEventType()
     */
    public String getListeningEventType() {
        return "MarkerChanged";
    }
}

}
