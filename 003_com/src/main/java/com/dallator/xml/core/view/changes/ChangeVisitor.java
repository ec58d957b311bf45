package com.dallator.xml.core.view.changes;

/**
 * A visitor for change-section selections.
 */
interface ChangeVisitor {
  /**
   * Visit a change-section selection.
   */
  void visit(SectionSelection change);

}
