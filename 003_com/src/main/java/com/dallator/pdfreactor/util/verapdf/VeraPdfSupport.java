package com.dallator.pdfreactor.util.verapdf;

/**
 * Checks whether veraPDF can be initialised, without referencing veraPDF
 * classes directly. The veraPDF code is only called in
 * {@link VeraPdfInitializer#tryInitialise()}.
 */
public class VeraPdfSupport {

  /**
   * @return True, if veraPDF could be initialised. False otherwise.
   */
  public static boolean isAvailable() {
    try {
      // Also catches linkage errors raised when VeraPdfInitializer itself is resolved at this
      // call.
      return VeraPdfInitializer.tryInitialise();
    } catch (LinkageError | Exception e) {
      // Ignore
    }
    return false;
  }

}
