package com.dallator.util.json;

import com.dallator.util.json.utils.ConversionException;

/**
 * {@link JsonSerializationException} indicates that there was an error while
 * marshalling the objects into JSON data.
 * 
 */
public class JsonSerializationException extends ConversionException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 134718173624427303L;

  /*
   * Construct
   */

  public JsonSerializationException(String message) {
    // The fixed prefix is prepended, so the caller's message should read as a continuation
    // sentence.
    super("Could not marshal object. " + message);
  }

}
