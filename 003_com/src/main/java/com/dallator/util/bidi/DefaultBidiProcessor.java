package com.dallator.util.bidi;

/**
 * The bidi processor the converter hands to the view.css layout root by default.
 */
public class DefaultBidiProcessor extends BidiProcessor {

  public DefaultBidiProcessor(boolean reorderText) {
    super(reorderText);
  }
}
