package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;

/**
 * Adjusts a vertical layout offset so that line-based elements start at the same baseline grid.
 */
public final class LineSnapper {

  /** Possible modes of line-snap. */
  public static enum LineSnapMode {
    /** Default. */
    NONE,
    /** Snap to grid with the baseline anchored at {@code baseline}. */
    BASELINE,
    /** Snap so the line box fits completely into the grid between multiple lines. */
	CONTAIN;
  }

  
  /**
   * Line height and baseline are fixed at construction, so later style changes of the box are not
   * seen.
   */
  private final LayoutBox box;
  private final float lineHeight;
  private final float baseline;

  /**
   * Creates a line snapper with a given reference {@code box}.
   */
  public LineSnapper(LayoutBox box) {
    this.box = box;
    lineHeight = TextHelper.lineHeight(box);
    // The baseline is the ascent plus half the leading: line height 20, ascent 12 and descent 4
    // give 12 + 2 = 14.
    baseline = box.getTextMetricsOrCreate().getDefaultAscent() + (lineHeight - box.getTextMetricsOrCreate().getDefaultAscent() - box.getTextMetricsOrCreate().getDescent3()) / 2;
  }

  /**
   * Shifts the currently computed vertical offset if line-snap requires it.
   */
  public float snapOffset(float y, float height, float deltaDescent, LayoutBox currentBox, LineSnapMode snapMode) {
    // NONE returns y unchanged.
    switch (snapMode) {
      case BASELINE: {
        y += snapToGrid(y, height, currentBox);
        break;
      }
      case CONTAIN: {
        y += containShift(y, deltaDescent, currentBox);
        break;
      }
    }
    return y;
  }

  /**
   * Rounds a height up to a whole number of lines: height 25 with line height 20 gives 25 + 2 *
   * 7.5 = 40.
   */
  public static float adjustForLineSnap(float height, LayoutBox contentBox) {
    LineSnapMode snapMode = getLineSnapMode(contentBox);
    LineSnapper snapper = getLineSnapper(contentBox, snapMode);
    // No snapper means line-snap is NONE.
    if (snapper == null) {
      return height;
    }
    return height + 2 * roundUpDelta(height, snapper.lineHeight);
  }

  /**
   * Moves y forward so the baseline lands on the next grid line.
   */
  private float snapToGrid(float y, float height, LayoutBox currentBox) {
    return
        snapDelta(
            modGrid(y, height, baseline, lineHeight, currentBox, box),
            lineHeight
        );
  }

  /**
   * Aligns the line top with the grid, then adds half the space needed to round deltaDescent up to
   * whole lines.
   */
  private float containShift(float y, float deltaDescent, LayoutBox currentBox) {
    return snapDelta(
            modGrid(y, 0, 0, lineHeight, currentBox, box),
            lineHeight
          ) +
        roundUpDelta(deltaDescent, lineHeight);
  }

  /**
   * A missing value and any keyword other than BASELINE or CONTAIN mean NONE.
   */
  public static LineSnapMode getLineSnapMode(LayoutBox insertionBox) {
    ComputedValue cssValue = insertionBox.getCssValue(CssProperty.RO_LINE_SNAP);
    if (cssValue != null) {
      switch (cssValue.getIdentValue(CssKeyword.NONE)) {
        case BASELINE:
          return LineSnapMode.BASELINE;
        case CONTAIN:
          return LineSnapMode.CONTAIN;
        default:
          return LineSnapMode.NONE;
      }
    }
    return LineSnapMode.NONE;
  }

  public static LineSnapper getLineSnapper(LayoutBox insertionBox, LineSnapMode snapMode) {
    if (snapMode == LineSnapMode.NONE) {
      return null;
    }
    LayoutBox snapRoot = findSnapRoot(insertionBox);
    return snapRoot == null ? null : snapRoot.getBaselineGrid();
  }

  /**
   * The nearest grid creator wins, unless a replaced box is reached first; then its first child
   * box is used.
   */
  private static LayoutBox findSnapRoot(LayoutBox box) {
    while (box != null) {
      if (box.isBaselineGridCreator()) {
        return box;
      }
      if (box.isReplaced()) {
        // Replaced boxes use their first child box.
        return ((Container2) box).getFirstChildBox();
      }
      box = box.getParent();
    }
    return null;
  }

  private static final float modGrid(float y, float height, float baseline, float lineHeight, LayoutBox currentBox, LayoutBox originalBox) {
    final float accOffset = lineOffset(currentBox, originalBox);
    // Java keeps the dividend's sign, so the result lies between -lineHeight and lineHeight.
    return (accOffset + y + height - baseline) % lineHeight;
  }

  private static final float snapDelta(float mod, float lineHeight) {
    // A position of 47 on a grid of 20 gives mod 7 and shift 13, to 60; mod -3 gives shift 3. A
    // mod within tolerance of 0 gives at most a tiny shift back.
    return FloatTolerance.isGreaterThan(mod, 0f) ? lineHeight - mod : -mod;
  }

  /**
   * Accumulates the global vertical offset up to a base box.
   *
   * @param currentBox the box to traverse from to the origin.
   * @param originalBox   the base box that identifies the most outer box.
   * @return the accumulated offset.
   */
  private static final float lineOffset(LayoutBox currentBox, LayoutBox originalBox) {
    final float offset = accumulateOffset(currentBox, originalBox);
    // Page boxes also add their own outer start.
    return offset + (originalBox.isPage2() ? originalBox.getOuterHeightStart() : 0);
  }

  /**
   * Sums offsets from currentBox up to baseBox. A null parent stops the walk at the topmost
   * ancestor.
   */
  private static final float accumulateOffset(LayoutBox currentBox, LayoutBox baseBox) {
    float offset = 0;
    LayoutBox parent = currentBox;
    boolean crossed = false;
    while (!crossed & parent != baseBox) {
      if (parent == null) {
        break;
      }
      offset += parent.getOuterHeightStart();
      if (parent.isGenerated()) {
        offset += ((Container2) parent).getFloatTop();
      }
      // Absolutely positioned boxes use their top and their parent box instead of the flow parent.
      if (!parent.isAbsolutelyPositioned()) {
        offset += parent.getVerticalOffset();  // includes offset of box.
        parent = parent.getParent();
      } else {
        offset += parent.getTop();  // includes offset of box.
        parent = parent.getParentBox();
        // Check whether the base box is still an ancestor.
        LayoutBox candidate = parent;
        // Checks whether baseBox is still an ancestor after jumping to the parent box.
        while (candidate != baseBox && candidate != null) {
          candidate = candidate.getParent();
        }
        if (candidate != baseBox) {
          crossed = true;
        }
      }
    }
    if (crossed) {
      // When the walk left baseBox's ancestry, baseBox's own offset from the box reached is
      // subtracted to make the result relative to baseBox again.
      offset -= accumulateOffset(baseBox, parent);
    }
    return offset;
  }

  /**
   * Rounds {@code y} up to a multiple of the line height and returns
   * half of the difference.
   *
   * @param y the height to round up.
   * @param lineHeight the line height.
   * @return half the difference between y and the next multiple of the line height.
   */
  private static final float roundUpDelta(float y, float lineHeight) {
    // A height equal to the line height gives 0; y = 0 also gives 0.
    return y == lineHeight ? 0 : (((int) Math.ceil(y / lineHeight) * lineHeight) - y) / 2;
  }

}
