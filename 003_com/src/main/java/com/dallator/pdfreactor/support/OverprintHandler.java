/*
 * Switches PDF overprint graphics states while block boxes are painted, based on the
 * -ro-pdf-overprint and -ro-pdf-overprint-content CSS properties. Each paint callback resolves a
 * box's pair of states through a per-page cache: a box inherits from its parent, and the content
 * state defaults to the box's own state. applyOverprint then writes a graphics state to the PDF
 * content only when the state or the enclosing formatting context changes. The last applied state
 * and box are instance fields, so one instance must receive a document's paint calls in painting
 * order.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.paint.LayerPainter;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;

import java.awt.Graphics2D;
import java.util.HashMap;

public class OverprintHandler implements LayerPainter {

  /**
   * These three states are shared instances, so applyOverprint can detect a change by reference
   * comparison alone.
   */
  private static final PdfGState NO_OVERPRINT_STATE;
  private static final PdfGState OVERPRINT_MODE0_STATE;
  private static final PdfGState OVERPRINT_MODE1_STATE;

  private static final String OVERPRINT_PROPERTY = "-ro-pdf-overprint";
  private static final String OVERPRINT_CONTENT_PROPERTY = "-ro-pdf-overprint-content";

  private static final String NONE_VALUE = "none";
  private static final String MODE0_VALUE = "mode0";
  private static final String MODE1_VALUE = "mode1";

  static {
    NO_OVERPRINT_STATE = new PdfGState();
    NO_OVERPRINT_STATE.setOverPrintStroking(false);
    NO_OVERPRINT_STATE.setOverPrintNonStroking(false);
    OVERPRINT_MODE0_STATE = new PdfGState();
    OVERPRINT_MODE0_STATE.setOverPrintStroking(true);
    OVERPRINT_MODE0_STATE.setOverPrintNonStroking(true);
    OVERPRINT_MODE0_STATE.setOverPrintMode(0);
    OVERPRINT_MODE1_STATE = new PdfGState();
    OVERPRINT_MODE1_STATE.setOverPrintStroking(true);
    OVERPRINT_MODE1_STATE.setOverPrintNonStroking(true);
    OVERPRINT_MODE1_STATE.setOverPrintMode(1);
  }

  /**
   * Holds each box's resolved pair of states. A null box can also be stored here; it resolves to
   * no overprint for both states.
   */
  private final HashMap<BlockBox, OverprintStatePair> stateCache = new HashMap<BlockBox, OverprintStatePair>();

  /**
   * Holds the state last written to the content and the formatting-context box it was written for,
   * so repeated identical writes are skipped.
   */
  private PdfGState currentState = NO_OVERPRINT_STATE;
  private BlockBox currentBox = null;

  @Override
  public void paintBackground(BlockBox box, Graphics2D g) {
    applyOverprint(g, box, false);
  }

  @Override
  public void paintUnder(BlockBox box, Graphics2D g) {
    applyOverprint(g, box, true);
  }

  @Override
  public void paintOver(BlockBox box, Graphics2D g) {
    applyOverprint(g, box, false);
  }

  @Override
  public void paintForeground(BlockBox box, Graphics2D g) {
    // Applies the parent's content state, so after this box the state matches what content in the
    // parent box uses.
    applyOverprint(g, box.getParent(), true);

    if (box.isPageBox()) {
      // clear our cache after every page...
      stateCache.clear();
    }
  }

  @Override
  public PaintGroupPainter.BookmarkMode getBookmarkMode() {
    return PaintGroupPainter.BookmarkMode.ALL;
  }

  private void applyOverprint(Graphics2D g, BlockBox box, boolean content) {
    if (!(g instanceof PdfGraphics2D)) {
      // we only apply overprinting when we render into a PDFGraphics2D
      return;
    }

    OverprintStatePair statePair = getOverprintStates(box);
    PdfGState state = statePair.select(content);

    // This is a reference comparison, which works only because every resolved state is one of the
    // three static instances.
    boolean doApply = state != currentState;
    BlockBox affectedBox = null;

    // When no overprint is wanted and none is active, the formatting-context lookup is skipped.
    // Otherwise, moving into another formatting context forces the same state to be written again.
    if (doApply || state != NO_OVERPRINT_STATE) {
      affectedBox = findFormattingContext(box);
      doApply = doApply || affectedBox != currentBox;
    }

    if (doApply) {
      applyGState(g, state);
      currentState = state;
      currentBox = affectedBox;
    }
  }

  /**
   * Recursion resolves ancestors first, stopping below the view root. Example: the parent has
   * overprint mode1 and no content property, giving (mode1, mode1). A child with only
   * -ro-pdf-overprint-content none gets stroke mode1 inherited and fill none.
   */
  private OverprintStatePair getOverprintStates(BlockBox box) {
    OverprintStatePair states = stateCache.get(box);
    if (states == null) {
      PdfGState parentState = NO_OVERPRINT_STATE;
      if (box != null && !box.isViewRoot()) {
        BlockBox parent = box.getParent();
        if (parent != null && !parent.isViewRoot()) {
          parentState = getOverprintStates(parent).select(true);
        }
      }

      // The normal state defaults to the parent's content state, and the content state defaults to
      // this box's normal state.
      PdfGState stroke = resolveOverprintState(box, OVERPRINT_PROPERTY, parentState);
      PdfGState fill = resolveOverprintState(box, OVERPRINT_CONTENT_PROPERTY, stroke);
      states = new OverprintStatePair(stroke, fill);
      stateCache.put(box, states);
    }
    return states;
  }

  /**
   * Non-string values and unknown strings return defaultState. A null box or the view root always
   * yields no overprint.
   */
  private static final PdfGState resolveOverprintState(BlockBox box, String property, PdfGState defaultState) {
    if (box != null && !box.isViewRoot()) {
      CSSValueImpl value = box.getCSSValue(property);
      if (value != null && value.isString()) {
        switch (value.getStringValue().toLowerCase()) {
        case NONE_VALUE:
          return NO_OVERPRINT_STATE;
        case MODE0_VALUE:
          return OVERPRINT_MODE0_STATE;
        case MODE1_VALUE:
          return OVERPRINT_MODE1_STATE;
        }
      }

      return defaultState;
    }

    return NO_OVERPRINT_STATE;
  }

  private static final void applyGState(Graphics2D graphics, PdfGState state) {
    ((PdfGraphics2D) graphics).getContentByte().setGState(state);
  }

  /**
   * Walks up from the box to the nearest formatting-context root or inline formatting context, or
   * null when no ancestor is either.
   */
  private static final BlockBox findFormattingContext(BlockBox box) {
    while (box != null) {
      if (box.isFormattingContextRoot() || box.isInlineFormattingContext()) {
        return box;
      }

      box = box.getParent();
    }

    return null;
  }

  /**
   * The first value is the normal state, selected with false, and the second is the content state,
   * selected with true.
   */
  private static final class OverprintStatePair {
    private final PdfGState normalState;
    private final PdfGState contentState;
    public OverprintStatePair(PdfGState normalState, PdfGState contentState) {
      super();
      this.normalState = normalState;
      this.contentState = contentState;
    }
    public PdfGState select(boolean content) {
      return content ? this.contentState : this.normalState;
    }
  }
}
