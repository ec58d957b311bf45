package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.effect.LinePainter;
import com.dallator.xml.core.view.effect.Painter;

import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * Painter for injecting (graphics) states during the rendering process for applying / resetting overprint.
 */
public class OverprintPainter implements LinePainter {

    /**
     * The three states are single shared instances, and the painter compares states by identity.
     * Each lookup must return one of these objects, never a copy.
     */
    private static final PdfGState NO_OVERPRINT_STATE =
            new PdfGState();

    static {
        NO_OVERPRINT_STATE.setOverPrintStroking(false);
        NO_OVERPRINT_STATE.setOverPrintNonStroking(false);
    }

    private static final PdfGState OVERPRINT_MODE0_STATE =
            new PdfGState();

    static {
        OVERPRINT_MODE0_STATE.setOverPrintStroking(true);
        OVERPRINT_MODE0_STATE.setOverPrintNonStroking(true);
        OVERPRINT_MODE0_STATE.setOverPrintMode(0);
    }

    private static final PdfGState OVERPRINT_MODE1_STATE =
            new PdfGState();

    static {
        OVERPRINT_MODE1_STATE.setOverPrintStroking(true);
        OVERPRINT_MODE1_STATE.setOverPrintNonStroking(true);
        OVERPRINT_MODE1_STATE.setOverPrintMode(1);
    }

    /*
     * Definitions for the overprint property value
     */

    private static final String NONE_VALUE = "none";
    private static final String MODE0_VALUE = "mode0";
    private static final String MODE1_VALUE = "mode1";

    /**
     * The states for all elements so far.
     */
    private final HashMap<LayoutBox, OverprintPainter.OverprintStates> statesByElement = new HashMap<>();

    /*
     * Transient state for the current rendering of an element
     */

    /**
     * States during the last rendering
     */
    private PdfGState currentState = NO_OVERPRINT_STATE;

    /**
     * Element for which the last state was set
     */
    private LayoutBox currentElement = null;

    /**
     * Called by the view painter before the box's background and borders.
     */
    @Override
    public void paintContent(LayoutBox inbox, Graphics2D g) {
        setupFill(inbox, g);
        setupStroke(inbox, g);
    }

    /**
     * Called by the view painter before the box's content.
     */
    @Override
    public void paintLine(LayoutBox inbox, Graphics2D g) {
        setupContent(inbox, g);
    }

    /**
     * Called by the view painter after the box's content; the content state stays until
     * {@link #finishPaint}.
     */
    @Override
    public void paintLineOverlay(LayoutBox inbox, Graphics2D g) {
    }

    /**
     * Called by the view painter when the box is done.
     */
    @Override
    public void paintOverlay(LayoutBox inbox, Graphics2D g) {
        finishPaint(inbox, g);
    }

    public void setupFill(LayoutBox inbox, Graphics2D g) {
        // Setup as normal
        applyOverprint(g, inbox, false);
    }

    public void setupContent(LayoutBox inbox, Graphics2D inG2) {
        // use the content state of the element
        applyOverprint(inG2, inbox, true);
    }

    public void setupStroke(LayoutBox inbox, Graphics2D inG2) {
        // Setup as normal
        applyOverprint(inG2, inbox, false);
    }

    public void finishPaint(LayoutBox inbox, Graphics2D inG2) {
        // restore the content state of the parent
        applyOverprint(inG2, inbox.getParent(), true);

        // clear the cached states when finishing a page
        if (inbox.isPage2()) {
            // Cleared per page, so the cache only holds boxes of the page being painted.
            statesByElement.clear();
        }
    }

    @Override
    public Painter.PaintScope getScope() {
        return Painter.PaintScope.ALL;
    }

    /**
     * Apply the overprint settings for the applied element (or one of its parents).
     *
     * @param g                the currently used G2D instance
     * @param box              the box to be painted
     * @param forSubContentOnly <code>true</code> if the box is painted for its sub content only,
     *                         <code>false</code> if it's painted completely
     */
    private void applyOverprint(Graphics2D g, LayoutBox box, boolean forSubContentOnly) {

        // need a pdf graphics2D
        if (!(g instanceof PdfGraphics2D)) {
            // Other Graphics2D types get no state, and the tracked current state is left
            // unchanged.
            return;
        }

        // Find the PDF style state to apply
        PdfGState state = getStates(box).select(forSubContentOnly);

        // Resolve the current owner for the apply
        // If we have the same state to apply and no overprint is applied we can skip the search
        boolean applyElement = state != currentState;
        LayoutBox owner = null;
        // The owner search is skipped only when the same state is repeated with no overprint. An
        // active overprint state is re-applied whenever its owner changes, even if the state
        // itself is equal.
        if (applyElement || state != NO_OVERPRINT_STATE) {

            owner = findOverprintOwner(box);

            // if the owner has changed, we also need to apply the state
            if (owner != currentElement) {
                applyElement = true;
            }
        }

        if (applyElement) {
            applyGState(g, state);
            currentState = state;
            currentElement = owner;
        }

    }

    private OverprintStates getStates(LayoutBox box) {
        OverprintStates states = statesByElement.get(box);
        if (states == null) {
            // A box inherits its parent's content state. This is computed recursively up the tree
            // and cached, so each box is read once per page.
            PdfGState parentState = NO_OVERPRINT_STATE;
            if (box != null && !box.isViewRoot()) {
                LayoutBox parent = box.getParent();
                if (parent != null && !parent.isViewRoot()) {
                    parentState = getStates(parent).select(true);
                }
            }
            // Determine the current state
            PdfGState defaultState = readOverprintState(box, CssProperty.RO_PDF_OVERPRINT, parentState);
            PdfGState currentState = readOverprintState(box, CssProperty.RO_PDF_OVERPRINT_CONTENT, defaultState);
            states = new OverprintStates(defaultState, currentState);
            statesByElement.put(box, states);
        }
        return states;
    }

    private static final PdfGState readOverprintState(LayoutBox box, CssProperty property, PdfGState defaultState) {
        // A null box or the view root never overprints.
        if (box == null || box.isViewRoot()) {
            return NO_OVERPRINT_STATE;
        }
        ComputedValue overprintValue = box.getCssValue(property);
        if (overprintValue != null && overprintValue.isStringOrIdent()) {
            // Matching ignores case, and unknown values fall through to the inherited default.
            switch (overprintValue.getStringValue().toLowerCase()) {
                case NONE_VALUE:
                    return NO_OVERPRINT_STATE;
                case MODE0_VALUE:
                    return OVERPRINT_MODE0_STATE;
                case MODE1_VALUE:
                    return OVERPRINT_MODE1_STATE;
                default:
                    // defaultState will be returned below
            }
        }
        return defaultState;
    }

    /**
     * Apply the specified overprint mode.
     *
     * @param g Graphics2D instance to apply to
     * @param gstate mode to apply
     */
    private static final void applyGState(Graphics2D g, PdfGState gstate) {
        ((PdfGraphics2D) g).getContentByte().setGState(gstate);
    }

    /**
     * Look for the next parent in hierarchy which provides the overprint value to apply.
     *
     * @param  box currently painted box
     * @return     the box which provides the actual overprint state to apply
     */
    private static final LayoutBox findOverprintOwner(LayoutBox box) {
        while (box != null) {
            // The owner is the nearest box, starting with the box itself, that is a container root
            // or inline. The result is null if no such box exists.
            if (box.isContainerRoot() || box.isInline2()) {
                break;
            }
            box = box.getParent();
        }
        return box;
    }

    /**
     * The owner of the differing states.
     */
    private static final class OverprintStates {

        private final PdfGState nonContentState;
        private final PdfGState contentState;

        public OverprintStates(PdfGState nonContentState, PdfGState contentState) {
            this.nonContentState = nonContentState;
            this.contentState = contentState;
        }

        public PdfGState select(boolean forContent) {
            return forContent ? contentState : nonContentState;
        }

    }

}
