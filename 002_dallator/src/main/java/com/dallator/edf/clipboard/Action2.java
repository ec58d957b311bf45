package com.dallator.edf.clipboard;

/**
 * Handler run by FlavorHandler in list order; returning true stops the transfer.
 */
public interface Action2 {

  /**
   * Applies this action to the given document, with the given properties.
   * @param project the ImportRequest to transfer to
   * @param importProperties the properties
   * @return true if further processing has to be stopped; false otherwise
   */
  public boolean applyTo(ImportRequest project,
                         PasteContext importProperties);

}
