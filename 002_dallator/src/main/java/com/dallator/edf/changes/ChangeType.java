/*
 * Default change kind: a generic description, not a deletion, not collapsible, and neither an
 * operation nor a command. Subclasses override the answers they change, and the final
 * hasCapability routes numeric queries to those methods.
 */
package com.dallator.edf.changes;

public class ChangeType {

  public ChangeType() {
  }

  public String getDescription() {
    return "Miscellaneous Change";
  }

  public boolean isDeletion() {
    return false;
  }

  public ChangeCommand createOperation() {
    return null;
  }

  public boolean isCollapsible() {
    return false;
  }

  public ChangeOperation getOperation() {
    return null;
  }

  // 1 asks for deletion, 2 for collapsibility; other values are not supported
  public final boolean hasCapability(int capability) {
    boolean result = false;
    switch (capability) {
      case 1:
        result = isDeletion();
        break;
      case 2:
        result = isCollapsible();
        break;
    }
    return result;
  }
}
