package com.dallator.edf.changes;

/**
 * Describes whether a change may be accepted or rejected and provides the
 * acception and rejection for the change. The default implementation supports
 * neither acception nor rejection.
 */
public class FinalizationHandler {

  /**
   * Get human-readable name for this change
   * 
   * @return The human readable name of this change
   */
  public String getPresentableName() {
    return "Miscellaneous Change";
  }

  /**
   * Determine if this change implementor supports acception
   * 
   * @return {@code true} if this change supports acception, {@code false}
   * otherwise
   */
  public boolean getCanBeAccepted() {
    // Subclasses that accept changes override this; canBeFinalized is final and only consults
    // these two flags.
    return false;
  }

  /**
   * Get acception for this change
   * 
   * @return the acception for this change, possibly {@code null}
   */
  public AbstractAcception getAcception() {
    // Callers must expect null here, since the default handler offers no acception even when
    // asked.
    return null;
  }

  /**
   * Determine if this change implementor supports rejection
   * 
   * @return {@code true} if this change supports rejection, {@code false}
   * otherwise.
   */
  public boolean getCanBeRejected() {
    return false;
  }

  /**
   * Get rejection for this change
   * 
   * @return The rejection for this change, possibly {@code null}
   */
  public AbstractRejection getRejection() {
    return null;
  }

  /**
   * Determine if this change implementor is finalizable
   * 
   * @param mode the finalization mode, 1 for acception, 2 for rejection
   * @return {@code true} if this change may be finalized in the given mode,
   * {@code false} otherwise
   */
  public final boolean canBeFinalized(int mode) {
    // Any mode other than 1 or 2 falls through to false, so an unknown mode never allows
    // finalization, whatever a subclass reports.
    switch (mode) {
      case 1:
        return getCanBeAccepted();
      case 2:
        return getCanBeRejected();
    }
    return false;
  }

}
