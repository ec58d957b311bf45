package com.dallator.xml.core.view.changebar;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;

/**
 * Change bar properties of one element, resolved once when the spec is constructed.
 */
public class ChangeBarSpec {

  private static final CssKeyword DEFAULT_ALIGN = CssKeyword.START;

  /** The resolved color of the change bar, null if no color is given */
  public final Color color;

  /** The resolved width of the change bar */
  public final LengthValue width;

  /** The resolved offset of the change bar */
  public final LengthValue offset;

  /** Distribute change bars in multicolumn */
  public final boolean distribute;

  /** The name of the change bar, null if none */
  public final String name;

  /** The align of change bar relative to the container, one of START, INSIDE, END, OUTSIDE, LEFT, RIGHT. */
  public final CssKeyword usedAlign;

  /** The content exclusion zones for change bars, null if none. */
  public final ComputedValue exclusion;

  /** True if the change bar is aligned to the column, otherwise false */
  public final boolean columnBased;

  private final boolean invalid;

  public ChangeBarSpec(LayoutBox element, ComputedValue color) {
    this(element, color, element.getCssValue(CssProperty.RO_CHANGE_BAR_EXCLUSION));
  }

  public ChangeBarSpec(LayoutBox element, ComputedValue color, ComputedValue exclusion) {
    // A null color means the element starts no change bar, although its exclusions still apply.
    this.color = color != null ? element.computeColor(color) : null;

    LengthFactory counters = element.getContextLengthFactory();
    boolean invalid = false;

    ComputedValue align = element.getCssValue(CssProperty.RO_CHANGE_BAR_ALIGN);
    // START and PAGE are used when the align value does not name a side or context.
    CssKeyword resolvedAlign = DEFAULT_ALIGN;
    CssKeyword alignContext = CssKeyword.PAGE;
    boolean distribute = false;

    // The last side keyword and the last context keyword win. A non-keyword item marks the spec
    // invalid and stops parsing. An unknown keyword marks it invalid but parsing continues.
    for (int i = 0; i < align.getItemCount(); i++) {
      ComputedValue value = align.getItemAt(i);
      CssKeyword keyword = value.getIdentValue();
      if (keyword == null) {
        invalid = true;
        break;
      }

      switch (keyword) {
      case LEFT:
      case RIGHT:
      case INSIDE:
      case OUTSIDE:
      case START:
      case END:
        resolvedAlign = keyword;
        break;
      case PAGE:
      case COLUMN:
        alignContext = keyword;
        break;
      case DISTRIBUTE_COLUMN:
        distribute = true;
        break;
      default:
        invalid = true;
      }
    }

    this.distribute = distribute;
    columnBased = alignContext == CssKeyword.COLUMN;
    usedAlign = resolvedAlign;

    width = counters.resolveDeclared(element.getBoxInfo(), CssProperty.RO_CHANGE_BAR_WIDTH);
    offset = counters.resolveDeclared(element.getBoxInfo(), CssProperty.RO_CHANGE_BAR_OFFSET);

    ComputedValue nameValue = element.getCssValue(CssProperty.RO_CHANGE_BAR_NAME);
    // ALL and NONE are not accepted as names. ALL is the key under which exclusions apply to every
    // bar.
    if (nameValue.isIdent() && !nameValue.isIdentValue(CssKeyword.ALL, CssKeyword.NONE)) {
      String stringValue = nameValue.getStringValue();
      name = stringValue;
    } else {
      name = null;
    }

    // NONE is stored as null so that callers test only for absence.
    this.exclusion = exclusion.isIdentValue(CssKeyword.NONE) ? null : exclusion;

    this.invalid = invalid;
  }

  /**
   * Checks all properties at construction time and sets this flag to <code>true</code> if one of them is incorrect.
   * @return <code>true</code> if the change bar specification is illegal, <code>false</code> otherwise
   */
  public boolean isInvalid() {
    return invalid;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append(getClass().getSimpleName());
    sb.append("| color: ");
    if (color == null) {
      sb.append("none");
    } else {
      sb.append(color.toString());
    }
    sb.append(", name: ");
    sb.append(name);
    sb.append(", width: ");
    sb.append(width);
    sb.append(", offset: ");
    sb.append(offset);
    sb.append(", usedAlign: ");
    sb.append(usedAlign);
    sb.append(", isColumnBased: ");
    sb.append(columnBased);
    sb.append(", isDistribute ");
    sb.append(distribute);
    sb.append("]");
    return sb.toString();
  }
}
