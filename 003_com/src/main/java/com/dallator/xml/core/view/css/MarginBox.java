/*
 * A page-margin box: a block box whose style is the computed style of the margin rule, in its
 * parent's computed style, that matches its margin type name. The margin code fixed at
 * construction drives every classification method through switch tables of codes. These give the
 * edge or corner group a box belongs to, whether it counts as block-level or inline-level, and
 * whether it is placed before the page content. updateBoxStyle keeps only the vertical-align
 * values VerticalAlignment accepts and otherwise falls back to 395.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.util.BoxRect;

public class MarginBox extends BlockBox {

  // margin type code as understood by CSSMarginRuleImpl.getMarginTypeString
  private final short marginCode;

  /**
   * Set only by updateBoxStyle and 0 until that runs.
   */
  private short verticalAlign;

  public MarginBox(ViewRoot viewRoot, short marginCode) {
    super(null, viewRoot, null);

    this.marginCode = marginCode;
  }

  @Override
  public BoxType getBoxViewType() {
    return BoxType.PAGE_MARGIN;
  }

  @Override
  public final boolean isPageMarginContent() {
    return true;
  }

  /**
   * False for exactly the codes 429, 431, 432, 433 and 578. Any other code, including ones no
   * other table lists, yields true.
   */
  public boolean isNonCornerBox() {
    switch (getMarginCode()) {
      case 429:
      case 431:
      case 432:
      case 433:
      case 578:
        return false;
      default: {
        return true;
      }
    }
  }

  @Override
  public boolean isAnonymous() {
    return false;
  }

  public short getMarginCode() {
    return marginCode;
  }

  public String getMarginTypeName() {
    return CSSMarginRuleImpl.getMarginTypeString(marginCode);
  }

  @Override
  ComputedCSSStyleDeclaration resolveStyle() {
    ComputedCSSStyleDeclaration result = null;
    final ComputedCSSMarginOrDeclarationImpl marginBoxStyle = (ComputedCSSMarginOrDeclarationImpl) getParent().getComputedStyle();
    final ComputedCSSMarginRuleImpl marginRule = (ComputedCSSMarginRuleImpl) marginBoxStyle.getMarginRule(getMarginTypeName());
    if (marginRule != null) {
      result = marginRule.getComputedStyle();
    }

    return result;
  }

  @Override
  protected void updateBoxStyle() {
    super.updateBoxStyle();
    // Example: no vertical-align value gives 395, a value of 399 is kept as 399, and a value
    // VerticalAlignment rejects also falls back to 395.
    final CSSValueImpl vAlign = getCSSValue(CssProperty.VERTICAL_ALIGN);
    // 395 is the default vertical-align value of a margin box
    final short inheritedAlign = vAlign != null ? vAlign.getNumericalStringValue() : (short) 395;
    verticalAlign = VerticalAlignment.isSupported(inheritedAlign) ? inheritedAlign : (short) 395;
  }

  public short getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * The vertical-align values a margin box honours: top (163), middle (399), bottom (165) and
   * baseline (395), the ones its content alignment is derived from.
   */
  static final class VerticalAlignment {
    static boolean isSupported(short value) {
      return value == 163 || value == 399 || value == 165 || value == 395;
    }
  }

  /**
   * Margin boxes of the first edge group (codes 417 to 422, the first ones addPageMargins adds) are
   * inserted before the page content; all others are appended after it.
   */
  /**
   * Whether the margins of this box along the axis are resolved from the other side: the
   * horizontal axis of a right-to-left box.
   */
  public boolean isReversed(boolean vertical) {
    // Only the horizontal axis of a box that is not left-to-right counts as reversed. The vertical
    // axis never does.
    return !vertical && !isLeftToRightDirection();
  }

  /**
   * Uses the same code set as isHorizontalEdge(true), codes 417 to 422.
   */
  public boolean isPlacedBeforeContent() {
    return isHorizontalEdge(true);
  }

  public boolean isBlockLevelMargin() {
    // An absolutely positioned box is neither block-level nor inline-level, whatever its code. The
    // codes 418, 422, 430, 434 and 578 appear in both tables, so they answer true to both.
    if (isAbsolutelyPositioned()) {
      return false;
    }
    switch (marginCode) {
      case 418:
      case 422:
      case 423:
      case 424:
      case 425:
      case 426:
      case 427:
      case 428:
      case 430:
      case 434:
      case 578:
        return true;
      default: {
        return false;
      }
    }
  }

  public boolean isInlineLevelMargin() {
    if (isAbsolutelyPositioned()) {
      return false;
    }
    switch (marginCode) {
      case 417:
      case 418:
      case 419:
      case 420:
      case 421:
      case 422:
      case 429:
      case 430:
      case 431:
      case 432:
      case 433:
      case 434:
      case 578: {
        return true;
      }

      default: {
        return false;
      }
    }
  }

  public final float getStaticPositionSize(boolean vertical) {
    // Reads the box's rectangle from the view root's static position toolkit and returns its
    // height for the vertical axis, its width otherwise.
    BoxRect staticBounds = getViewRoot().getStaticPositionToolkit().getPageMarginBoxRect(this);
    return vertical ? staticBounds.height : staticBounds.width;
  }

  public boolean isTopMargin() {
    switch (marginCode) {
      case 419:
      case 423:
      case 426:
      case 431: {
        return true;
      }
      default: {
        return false;
      }
    }
  }

  public boolean isBottomMargin() {
    switch (marginCode) {
      case 420:
      case 424:
      case 427:
      case 432: {
        return true;
      }
      default: {
        return false;
      }
    }
  }

  public boolean isRightMargin() {
    switch (marginCode) {
      case 421:
      case 425:
      case 428:
      case 433: {
        return true;
      }
      default: {
        return false;
      }
    }
  }

  /**
   * Code 418 is in both sets, so it answers true for both values of top.
   */
  public boolean isHorizontalEdge(boolean top) {
    if (top) {
      switch (marginCode) {
        case 417:
        case 418:
        case 419:
        case 420:
        case 421:
        case 422: {
          return true;
        }
      }
    } else {
      switch (marginCode) {
        case 418:
        case 423:
        case 424:
        case 425:
        case 430: {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isVerticalEdge(boolean left) {
    if (left) {
      switch (marginCode) {
        case 423:
        case 424:
        case 425:
        case 426:
        case 427:
        case 428: {
          return true;
        }
      }
    } else {
      switch (marginCode) {
        case 419:
        case 420:
        case 421:
        case 431:
        case 432:
        case 433: {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Code 434 is in both sets, so it answers true for both values of left.
   */
  public boolean isCornerEdge(boolean left) {
    if (left) {
      switch (marginCode) {
        case 429:
        case 430:
        case 431:
        case 432:
        case 433:
        case 434: {
          return true;
        }
      }
    } else {
      switch (marginCode) {
        case 422:
        case 426:
        case 427:
        case 428:
        case 434: {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // StringBuffer.insert throws if the inherited string is shorter than 13 characters.
    return (new StringBuffer(super.toString()))
      .insert(13, "(" +  getMarginTypeName() + ")")
      .toString();
  }
}
