/*
 * Node in an undo history that alternates document states and mutations. Each state links to the
 * mutation that led into it and to the one leading out of it, and each UndoableDOMMutation links
 * back to its two states. The walks here count mutations, find the two ends of the chain, and undo
 * or redo a run of mutations until this state is reached. The link fields are package-private, and
 * die() on a mutation clears them.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.GeneralUtils;

import org.w3c.dom.Document;

public final class DocumentState {

  UndoableDOMMutation previousMutation;
  UndoableDOMMutation nextMutation;

  public DocumentState() {
  }

  public DocumentState(Document document) {
  }

  public final UndoableDOMMutation getNextMutation() {
    return nextMutation;
  }

  public final DocumentState getNextDocumentState() {
    if (nextMutation != null) {
      return nextMutation.getNextDocumentState();
    }
    else {
      return null;
    }
  }

  /**
   * Counts the mutations after this state; for S0-m1-S1-m2-S2 this gives 2 from S0 and 0 from S2.
   */
  public final int getNextMutationCount() {
    int count = 0;
    UndoableDOMMutation tmp = nextMutation;
    while(tmp != null) {
      count ++;
      tmp = tmp.getNextMutation();
    }
    return count;
  }

  public final UndoableDOMMutation getPreviousMutation() {
    return previousMutation;
  }

  public final DocumentState getPreviousDocumentState() {
    if (previousMutation != null) {
      return previousMutation.getPreviousDocumentState();
    }
    else {
      return null;
    }
  }

  public final int getPreviousMutationCount() {
    int count = 0;
    UndoableDOMMutation tmp = previousMutation;
    while(tmp != null) {
      count ++;
      tmp = tmp.getPreviousMutation();
    }
    return count;
  }

  /**
   * previousMutation.getFirstMutation() returns null when nothing precedes it, and in that case
   * previousMutation is itself the first.
   */
  public final UndoableDOMMutation getFirstMutation() {
    if (previousMutation != null) {
      UndoableDOMMutation result = previousMutation.getFirstMutation();
      return result != null ? result : previousMutation;
    }
    else {
      return null;
    }
  }

  public final UndoableDOMMutation getLastMutation() {
    if (nextMutation != null) {
      UndoableDOMMutation result = nextMutation.getLastMutation();
      return result != null ? result : nextMutation;
    }
    else {
      return null;
    }
  }

  /**
   * Undoes from the last mutation back to the one leaving this state. Each undo only passes its
   * check if the manager's current state is at the end of the chain. From S2 on S0-m1-S1-m2-S2, it
   * undoes m2 and then m1, and stops because m1's previous state is S0.
   */
  public final void undoAllFollowing() {
    UndoableDOMMutation last = getLastMutation();
    while(last != null) {
      last.undo();
      if (last.getPreviousDocumentState() == this) {
        break;
      }
      last = last.getPreviousMutation();
    }
  }

  /**
   * Mirror of undoAllFollowing, which needs the current state at the start of the chain.
   */
  public final void redoAllPreceding() {
    UndoableDOMMutation first = getFirstMutation();
    while(first != null) {
      first.redo();
      if (first.getNextDocumentState() == this) {
        break;
      }
      first = first.getNextMutation();
    }
  }

  /**
   * die() on an undone next mutation also kills every later mutation, working back from the end;
   * on an applied one it kills the earlier mutations instead.
   */
  public void killAllFollowing() {
    if (nextMutation != null) {
      nextMutation.die();
    }
  }

  public void killAllPreceding() {
    if (previousMutation != null) {
      previousMutation.die();
    }
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(GeneralUtils.getClassSimpleName(getClass()));
    result.append("[nextMutation: ");
    result.append(nextMutation);
    result.append(", previousMutation: ");
    result.append(previousMutation);
    result.append("]");
    return result.toString();
  }

  public boolean equals(Object object) {
	  return object == this;
  }

  public boolean equals(DocumentState documentState) {
	  return documentState == this;
  }

}
