package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.FlowType;

/**
 * A break that the FragmentBreaker asks for: the box at which the flow breaks, whether the break
 * falls before or after it and the kind of container the box moves on to. A break for a change of
 * the page name carries the name, a break for a column span carries the span flag. Page side
 * breaks (left, right) tell whether the side changes (flagged), whether a blank page is put in
 * between (hidden) and whether the box already starts its container (locked).
 */
public final class BreakRequest {

  private final LayoutBox box;
  private final boolean before;
  private final FlowType container;
  private final boolean flagged;
  private final boolean hidden;
  private final boolean locked;
  private final String name;
  private final Boolean flag;

  private BreakRequest(LayoutBox box, boolean before, FlowType container, boolean flagged,
      boolean hidden, boolean locked, String name, Boolean flag) {
    this.box = box;
    this.before = before;
    this.container = container;
    this.flagged = flagged;
    this.hidden = hidden;
    this.locked = locked;
    this.name = name;
    this.flag = flag;
  }

  /** A page break before the box, where the page name changes. */
  public static BreakRequest of(LayoutBox box, String pageName) {
    return new BreakRequest(box, true, FlowType.PAGE, false, false, false, pageName, null);
  }

  /** A column break before the box, where the column span changes to the given value. */
  public static BreakRequest of(LayoutBox box, boolean spanning) {
    return new BreakRequest(box, true, FlowType.COLUMN, false, false, false, null,
        Boolean.valueOf(spanning));
  }

  public static BreakRequest of(LayoutBox box, boolean before, FlowType container) {
    return new BreakRequest(box, before, container, false, false, false, null, null);
  }

  public static BreakRequest of(LayoutBox box, boolean before, FlowType container,
      boolean flagged, boolean hidden, boolean locked) {
    return new BreakRequest(box, before, container, flagged, hidden, locked, null, null);
  }

  /** The same request, moving the box on to another kind of container. */
  public BreakRequest withContainer(FlowType other) {
    return new BreakRequest(box, before, other, flagged, hidden, locked, name, flag);
  }

  public LayoutBox getBox() {
    return box;
  }

  public boolean isBefore() {
    return before;
  }

  public FlowType getContainer() {
    return container;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean hasName() {
    return name != null;
  }

  public String getName() {
    return name;
  }

  public boolean hasFlag() {
    return flag != null;
  }

  public boolean getFlag() {
    return flag != null && flag.booleanValue();
  }

  @Override
  public String toString() {
    return "BreakRequest[" + (before ? "before " : "after ") + box + ", " + container + "]";
  }
}
