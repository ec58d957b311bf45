/*
 * Base for edit operations that act on one tracked-change range, which callers set in a plain
 * field. The getters walk from the inherited change toolkit to its change list, its configuration
 * and its property list, and return null as soon as any link is missing instead of throwing.
 */
package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

public abstract class ChangeOperation extends EditOperation {

  private Section range;

  public ChangeOperation() {
  }

  public void setRange(Section range) {
    this.range = range;
  }

  public Section getRange() {
    return range;
  }

  /**
   * Each subclass decides whether the operation applies.
   */
  public abstract boolean isApplicable();

  public ChangeList getChangeList() {
    ChangeList result = null;
    final ChangeToolkit changeToolkit = getChangeToolkit();
    if (changeToolkit != null) {
      result = changeToolkit.getChangeList();
    }
    return result;
  }

  public ChangeConfig getChangeConfig() {
    ChangeConfig result = null;
    final ChangeToolkit changeToolkit = getChangeToolkit();
    if (changeToolkit != null) {
      result = changeToolkit.getChangeConfig();
    }
    return result;
  }

  public ChangePropertyList getPropertyList() {
    ChangePropertyList result = null;
    final ChangeList changeList = getChangeList();
    if (changeList != null) {
      result = changeList.getPropertyList();
    }
    return result;
  }
}
