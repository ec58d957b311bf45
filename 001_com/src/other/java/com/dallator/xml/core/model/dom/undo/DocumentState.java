package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Document;

/**
 * Class DocumentState.
 */
public final class DocumentState {

  /** The next mutation. */
  UndoableDOMMutation    nextMutation;

  /** The previous mutation. */
  UndoableDOMMutation previousMutation;

  /**
   * Instantiates a new DocumentState.
   */
  public DocumentState() {
    super();
  }

  /**
   * Instantiates a new DocumentState.
   * @param document The document
   */
  public DocumentState(Document document) {
    super();
  }

  /**
   * Gets the next mutation.
   * @return The next mutation
   */
  public UndoableDOMMutation getNextMutation() {
    return nextMutation;
  }

  /**
   * Gets the next document state.
   * @return The next document state
   */
  public DocumentState getNextDocumentState() {
    // The state after this one is the state that the next mutation leads to; it is null when
    // nothing follows.
    return nextMutation != null ? nextMutation.getNextDocumentState() : null;
  }

  /**
   * Gets the next mutation count.
   * @return The next mutation count
   */
  public int getNextMutationCount() {
    // Walks forward through the mutation chain, so the cost grows with the number of redoable
    // mutations after this state.
    int count = 0;
    UndoableDOMMutation mutation = nextMutation;
    while (mutation != null) {
      count++;
      mutation = mutation.getNextMutation();
    }
    return count;
  }

  /**
   * Gets the previous mutation.
   * @return The previous mutation
   */
  public UndoableDOMMutation getPreviousMutation() {
    return previousMutation;
  }

  /**
   * Gets the previous document state.
   * @return The previous document state
   */
  public DocumentState getPreviousDocumentState() {
    // The state before this one is the state that the previous mutation started from; it is null
    // at the start of the history.
    return previousMutation != null ? previousMutation.getPreviousDocumentState() : null;
  }

  /**
   * Gets the previous mutation count.
   * @return The previous mutation count
   */
  public int getPreviousMutationCount() {
    int count = 0;
    UndoableDOMMutation mutation = previousMutation;
    while (mutation != null) {
      count++;
      mutation = mutation.getPreviousMutation();
    }
    return count;
  }

  /**
   * Gets the first mutation.
   * @return The first mutation
   */
  public UndoableDOMMutation getFirstMutation() {
    // When the previous mutation is itself the oldest, findFirstMutation returns null and that
    // mutation is the first one.
    UndoableDOMMutation result = null;
    if (previousMutation != null) {
      UndoableDOMMutation first = previousMutation.findFirstMutation();
      if (first != null) {
        result = first;
      } else {
        result = previousMutation;
      }
    }
    return result;
  }

  /**
   * Gets the last mutation.
   * @return The last mutation
   */
  public UndoableDOMMutation getLastMutation() {
    // When the next mutation is itself the newest, findLastMutation returns null and that mutation
    // is the last one.
    UndoableDOMMutation result = null;
    if (nextMutation != null) {
      UndoableDOMMutation last = nextMutation.findLastMutation();
      if (last != null) {
        result = last;
      } else {
        result = nextMutation;
      }
    }
    return result;
  }

  /**
   * Undo all following.
   */
  public void undoAllFollowing() {
    // Undoes from the newest mutation backwards and stops once the undone mutation starts from
    // this state, so this state becomes current.
    UndoableDOMMutation mutation = getLastMutation();
    while (mutation != null) {
      mutation.undo();
      if (mutation.getPreviousDocumentState() == this) {
        break;
      }
      mutation = mutation.getPreviousMutation();
    }
  }

  /**
   * Redo all preceding.
   */
  public void redoAllPreceding() {
    // Redoes from the oldest mutation forwards and stops once the redone mutation ends in this
    // state.
    UndoableDOMMutation mutation = getFirstMutation();
    while (mutation != null) {
      mutation.redo();
      if (mutation.getNextDocumentState() == this) {
        break;
      }
      mutation = mutation.getNextMutation();
    }
  }

  /**
   * Kill all following.
   */
  public void killAllFollowing() {
    // The mutation's die() also kills every mutation after it, because a mutation that is not
    // applied kills everything that follows it.
    if (nextMutation != null) {
      nextMutation.die();
    }
  }

  /**
   * Kill all preceding.
   */
  public void killAllPreceding() {
    if (previousMutation != null) {
      previousMutation.die();
    }
  }

  /**
   * To string.
   * @return The string
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SystemToolkit.getSimpleClassName(this.getClass()));
    buffer.append("[nextMutation: ");
    buffer.append(nextMutation);
    buffer.append(", previousMutation: ");
    buffer.append(previousMutation);
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Checks equality.
   * @param other The other document state
   * @return True in case of equality; otherwise false
   */
  public boolean equals(Object other) {
    // Equality is identity, so two states are equal only when they are the same object, and equal
    // field values do not count.
    return other == (Object) this;
  }

  /**
   * Checks equality.
   * @param other The other document state
   * @return True in case of equality; otherwise false
   */
  public boolean equals(DocumentState other) {
    return other == this;
  }
}
