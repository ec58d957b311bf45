package com.dallator.xml.core.view.sidenote;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.List;

/**
 * The area in a page margin that holds the side notes of the page on one side. Its content
 * container (of type SIDENOTE) holds the notes; its style is the page's -ro-sidenote margin rule
 * for that side.
 */
public final class SidenoteArea extends Container2 {

  /** Name of the side-note margin rule. */
  public static final String SIDENOTE_RULE = CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE.toString();
  /** Key of the side-note rule of the left margin in the page declarations. */
  public static final String LEFT_RULE = PageDeclarations.leftSidenoteKey;
  /** Key of the side-note rule of the right margin in the page declarations. */
  public static final String RIGHT_RULE = PageDeclarations.rightSidenoteKey;
  /** Side-note rules whose side follows the page side (inside, toward the binding). */
  public static final String START_PROPERTY = SIDENOTE_RULE + ":inside";
  /** Side-note rules whose side follows the page side (outside, away from the binding). */
  public static final String END_PROPERTY = SIDENOTE_RULE + ":outside";

  private final boolean left;
  private final boolean reversed;
  private boolean placed;

  /**
   * @param left whether the area is in the left page margin
   * @param reversed whether it was made for a right page
   */
  public SidenoteArea(ViewRoot context, boolean left, boolean reversed) {
    super(context, null);
    this.left = left;
    this.reversed = reversed;
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.SIDENOTE_AREA;
  }

  public boolean isLeft() {
    return left;
  }

  /** @return whether the area sits on the left side of its anchor box */
  public boolean isLeftSide() {
    return left;
  }

  /** @return whether the area was made for a right page */
  public boolean isReversed() {
    return reversed;
  }

  /** Marks whether the area is in use on its page (its width counts against the free space). */
  public void setDetached(boolean placed) {
    this.placed = placed;
  }

  public boolean isDetached2() {
    return placed;
  }

  /** @return the page whose margin the area is sized against */
  public PageBox getAnchorBox() {
    return getPageArea();
  }

  /**
   * @return whether each pseudo class of a side-note margin rule applies to the area on the given
   *         side of the page: left/right name the side, inside/outside depend on the page side,
   *         verso/recto are the left/right side
   */
  public static boolean matchesAll(PageBox page, List<String> pseudoClasses, boolean leftArea) {
    if (pseudoClasses == null) {
      return true;
    }
    boolean leftPage = page != null && page.isLeftPage();
    for (String pseudoClass : pseudoClasses) {
      boolean matches;
      switch (pseudoClass) {
        case "left":
        case "verso":
          matches = leftArea;
          break;
        case "right":
        case "recto":
          matches = !leftArea;
          break;
        case "inside":
          matches = leftArea != leftPage;
          break;
        case "outside":
          matches = leftArea == leftPage;
          break;
        default:
          matches = true;
          break;
      }
      if (!matches) {
        return false;
      }
    }
    return true;
  }

  @Override
  public ContainerKind getKind() {
    return ContainerKind.SIDENOTE_AREA;
  }

  /** Side-note areas don't continue in other containers. */
  @Override
  public Container2 getNextContainer() {
    return null;
  }

  @Override
  public Container2 getPreviousContainer() {
    return null;
  }

  @Override
  public void addChild(LayoutBox child) {
    appendChild(child);
  }

  @Override
  public float getWidth() {
    return getComputedWidth();
  }

  @Override
  public float getMaxWidth2() {
    return getWidth();
  }

  @Override
  public float getMinWidth2() {
    return 0;
  }
}
