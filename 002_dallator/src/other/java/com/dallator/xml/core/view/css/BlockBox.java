/*
 * Block-level box that, on each style update, caches several computed CSS values (clear, caption
 * side, content alignment, break-before and break-after, bubble settings) and maps them onto the
 * small code sets that layout code asks for. The break values are mirrored in an optional
 * DecorationPainter that exists only while a break needs tracking. Static helpers find table
 * captions before or after an anonymous caption container's content by scanning its normal-flow
 * children. Layout resets tie a MarkerProcessor and a removal handler to the box:
 * resetPseudoLayout attaches the processor, and resetLayoutData disposes the handler and detaches
 * the processor.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.event.BoxTreeUpdater;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;
import com.dallator.xml.core.view.css.markers.MarkerProcessor;

import org.w3c.dom.Node;

public class BlockBox extends BoxView {

    private Edge floatInfo = null;

    private short display = 304;

    private short clearValue;

    private short captionSide = 1;

    private short verticalAlign = 2;

    private short breakBeforeValue;

    private short breakAfterValue;

    private BubbleData bubble = null;

    private boolean beforeGenerated = false;

    /**
     * Null whenever neither break value needs tracking; the break setters create it on demand.
     */
    private DecorationPainter breakState = null;

    private BoxTreeUpdater.RemovedInDocumentHandler columnsLayout;

    private MarkerProcessor captionHelper;

    public BlockBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
        super(node, viewRoot, pseudoElement);

        // Created only if still null, the same rule resetPseudoLayout applies, so the box keeps a
        // single helper.
        if (captionHelper == null) {
            captionHelper = new MarkerProcessor(this);
        }
    }

    @Override
    public final boolean isBlockBoxView() {
        return true;
    }

    /**
     * Maps the raw break-after code: 377 becomes 306, 307, 162 and 160 pass through, and every
     * other code gives 2. getBreakBeforeType applies the same table to break-before.
     */
    public final short getBreakAfterType() {
        if (breakAfterValue == 377) {
            return 306;
        } else if (breakAfterValue == 307) {
            return 307;
        } else if (breakAfterValue == 162) {
            return 162;
        } else if (breakAfterValue == 160) {
            return 160;
        } else {
            return 2;
        }
    }

    public final short getBreakBeforeType() {
        if (breakBeforeValue == 377) {
            return 306;
        } else if (breakBeforeValue == 307) {
            return 307;
        } else if (breakBeforeValue == 162) {
            return 162;
        } else if (breakBeforeValue == 160) {
            return 160;
        } else {
            return 2;
        }
    }

    /**
     * A narrower mapping: only 408 (reported as 306) and 307 come through, and everything else is
     * 2.
     */
    public final short getBreakAfterSimple() {
        if (breakAfterValue == 408) {
            return 306;
        }
        if (breakAfterValue == 307) {
            return 307;
        }
        return 2;
    }

    public final short getBreakBeforeSimple() {
        if (breakBeforeValue == 408) {
            return 306;
        }
        if (breakBeforeValue == 307) {
            return 307;
        }
        return 2;
    }

    /**
     * Treats 409 like 306 and 412 like 307; other codes give 2.
     */
    public final short getBreakAfterPolicy() {
        if (breakAfterValue == 409 || breakAfterValue == 306) {
            return 306;
        }
        if (breakAfterValue == 412 || breakAfterValue == 307) {
            return 307;
        }
        return 2;
    }

    public final short getBreakBeforePolicy() {
        if (breakBeforeValue == 409 || breakBeforeValue == 306) {
            return 306;
        }
        if (breakBeforeValue == 412 || breakBeforeValue == 307) {
            return 307;
        }
        return 2;
    }

    public short getBeforeCaption() {
        return resolveBreakValue(breakBeforeValue);
    }

    public short getAfterCaption() {
        return resolveBreakValue(breakAfterValue);
    }

    public DecorationPainter getBreakState() {
        return breakState;
    }

    private DecorationPainter ensureBreakState() {
        if (breakState == null) {
            breakState = new DecorationPainter();
        }
        return breakState;
    }

    /**
     * Acts only when the code changes. An existing breakState takes the new value and is discarded
     * once isBothEnds() reports true. Without one, a state is created only for a code other than
     * 2, so setting 2 on a box with no state allocates nothing. setBreakAfter follows the same
     * rules.
     */
    public void setBreakBefore(short breakBefore) {
        short oldValue = breakBeforeValue;
        breakBeforeValue = breakBefore;
        if (oldValue != breakBeforeValue) {
            if (breakState != null) {
                breakState.setBreakBefore(breakBeforeValue);
                if (breakState.isBothEnds()) {
                    breakState = null;
                }
            } else if (breakBeforeValue != 2) {
                ensureBreakState().setBreakBefore(breakBeforeValue);
            }
        }
    }

    public void setBreakAfter(short breakAfter) {
        short oldValue = breakAfterValue;
        breakAfterValue = breakAfter;
        if (oldValue != breakAfterValue) {
            if (breakState != null) {
                breakState.setBreakAfter(breakAfterValue);
                if (breakState.isBothEnds()) {
                    breakState = null;
                }
            } else {
                if (breakAfterValue != 2) {
                    ensureBreakState().setBreakAfter(breakAfterValue);
                }
            }
        }
    }

    /* return cached value of 'clear' property */
    public short getClear() {
        return clearValue;
    }

    /* predicate for 'clear' property */
    public final boolean hasClear() {
        // Only the codes 162, 160 and 184 count as a clear value; anything else, including the
        // unset field's 0, does not.
        return clearValue == 162 || clearValue == 160 || clearValue == 184;
    }

    @Override
    public short getBoxViewType() {
        return 2;
    }

    // captions
    final boolean isTopCaption() {
        return captionSide == 161;
    }

    @Override
    boolean isBaselineBeforeContent() {
        return beforeGenerated;
    }

    public MarkerProcessor getCaptionHelper() {
        return captionHelper;
    }

    @Override
    public final BubbleData getBubbleData() {
        return bubble;
    }

    /**
     * outer may be null here; the first top caption among outer's normal-flow children, scanning
     * forward from the first child, is returned.
     */
    static final BlockBox getCaptionBefore(Box outer) {
        if (outer != null && outer.isAnonymousCaptionContainer()) {
            return findCaptionForward(outer.getFirstChild());
        } else {
            return null;
        }
    }

    static final BlockBox getCaptionAfter(Box outer) {
        // Scans backward from the last child for a caption that is not top-side; this method reads
        // outer without a null check.
        if (outer.isAnonymousCaptionContainer()) {
            return findCaptionBackward(outer.getLastChild());
        } else {
            return null;
        }
    }

    private static final BlockBox findCaptionForward(Box from) {
        while (from != null) {
            // The cast relies on every box that reports isTableCaption being a BlockBox.
            if (from.isTableCaption() && ((BlockBox) from).isTopCaption()) {
                return (BlockBox) from;
            } else {
                from = from.getNextNormalFlowSibling();
            }
        }
        return null;
    }

    private static final BlockBox findCaptionBackward(Box from) {
        while (from != null) {
            if (from.isTableCaption() && !((BlockBox) from).isTopCaption()) {
                return (BlockBox) from;
            } else {
                from = from.getPreviousNormalFlowSibling();
            }
        }
        return null;
    }

    /**
     * Top captions are chained forward and bottom captions backward, as the asserts require.
     */
    final BlockBox getNextCaption() {
        assert isTopCaption();
        return findCaptionForward(getNextNormalFlowSibling());
    }

    final BlockBox getPreviousCaption() {
        assert !isTopCaption();
        return findCaptionBackward(getPreviousNormalFlowSibling());
    }

    // layout data and events

    /**
     * update computed style data
     *
     */
    @Override
    void updateBoxStyle() {
        super.updateBoxStyle();
        // Table cells skip content alignment, so their verticalAlign keeps its last value.
        if (!isTableCellBoxView()) {
            updateAlignContent();
        }

        if (isTableCaption()) {
            captionSide = getCSSNumericalStringValue("caption-side");
            // Any caption-side other than 161 is normalised to 159, so isTopCaption is a plain
            // two-way test; non-captions get 1.
            if (captionSide != 161) {
                captionSide = 159;
            }
        } else {
            captionSide = 1;
        }

        clearValue = getCSSNumericalStringValue("clear");

        // The bubble data object is reused while -ro-bubble is present, and is reset and released
        // when it disappears.
        if (getCSSValue("-ro-bubble") != null) {
            if (bubble == null) {
                bubble = new BubbleData(this);
            }
            bubble.computeStyle();

        } else {
            if (bubble != null) {
                bubble.reset();
            }
            bubble = null;
        }

        // True only for a box that is floated with type 1 or absolutely positioned, is DOM
        // before-generated content, and has -ro-vertical-align 363.
        beforeGenerated = (getFloatType(true) == 1 || isAbsolutePositioned())
                          && isDOMBeforeGeneratedContent()
                          && getCSSNumericalStringValue("-ro-vertical-align") == 363;

        // Applied through the setters so that breakState follows the new values.
        setBreakBefore(getCSSNumericalStringValue("break-before"));
        setBreakAfter(getCSSNumericalStringValue("break-after"));


    }

    private void updateAlignContent() {
        CSSValueImpl value = getCSSValue("-ro-align-content");
        // With no -ro-align-content value the previous verticalAlign is kept. For a list only its
        // first item counts, and codes other than 163, 351 and 352 reset the field to 2.
        if (value != null) {
            if (value.isValueList()) {
                value = (CSSValueImpl) value.item(0);
            }
            short type = value.getNumericalStringValue();
            switch (type) {
                case 163:
                case 351:
                case 352:
                    verticalAlign = type;
                    break;
                default:
                    verticalAlign = 2;
                    break;
            }
        }
    }

    @Override
    void computeAbsoluteBorder() {
        super.computeAbsoluteBorder();
        // Column boxes are laid out after the border has been computed; the formatter of a box
        // with content columns must be a MultiColumnFormatter.
        if (isContentColumns()) {
            ((MultiColumnFormatter) this.getFormatter()).layoutColumnBoxes();
        }
    }

    /**
     * 351 is stored as a value but, like 2, gives no offset in getVerticalAnchorOffset.
     */
    public boolean hasVerticalAlign() {
        return verticalAlign != 2 && verticalAlign != 351;
    }

    public short getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    int getVerticalAnchorOffset() {
        // The free space is boxSize.height minus the surrounding area and the content height. With
        // 100, 10 and 50 it is 40, so 163 shifts by 20 and 352 by 40. Content taller than the box
        // gives a negative shift, which is clamped to 0.
        int predicateShift = 0;
        switch (verticalAlign) {
            case 163:
                predicateShift = (boxSize.height - getSurroundingAreaHeight() - getContent().height) / 2;
                break;
            case 352:
                predicateShift = boxSize.height - getSurroundingAreaHeight() - getContent().height;
                break;
        }
        return Math.max(predicateShift, 0);
    }

    // update and layout events
    public final void updateCaption() {
        // The removal handler is made once and kept until resetLayoutData disposes it.
        if (columnsLayout == null) {
            columnsLayout = new BoxTreeUpdater.RemovedInDocumentHandler(this);
        }
        MarkerProcessor.clearTwinMarkers(this);
    }

    @Override
    void resetPseudoLayout() {
        super.resetPseudoLayout();
        if (captionHelper == null) {
            captionHelper = new MarkerProcessor(this);
        }

        // Only a box with a node and no previous twin attaches the helper, so a split box attaches
        // it through its first piece.
        if (node != null && !hasPreviousTwin()) {
            captionHelper.attach();
        }
    }

    @Override
    void resetLayoutData() {
        // The handler is disposed and the helper detached before the superclass reset runs.
        if (columnsLayout != null) {
            columnsLayout.dispose();
            columnsLayout = null;
        }
        if (node != null) {
            captionHelper.detach();
        }

        super.resetLayoutData();
    }

    @Override
    Box createClone() {
        // Builds a fresh box for the same node, view root and pseudo-element; style and layout
        // data are not copied here.
        return new BlockBox(node, viewRoot, pseudoElement);
    }

}
