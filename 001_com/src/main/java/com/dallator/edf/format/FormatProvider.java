package com.dallator.edf.format;

public interface FormatProvider {

  /**
   * Returns format for the object with respect to the given format descriptor.
   */
  Format getFormat(Object elem, FormatDescriptor formatDescriptor);

}
