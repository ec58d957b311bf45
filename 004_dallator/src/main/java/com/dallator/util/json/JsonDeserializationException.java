package com.dallator.util.json;

import com.dallator.util.json.utils.ConversionException;

/**
 * {@link JsonDeserializationException} indicates that there was an error while
 * unmarshalling the JSON data into objects.
 * 
 */
public class JsonDeserializationException extends ConversionException {

  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 6292027910568780306L;

  /*
   * Construct
   */

  public JsonDeserializationException(String message) {
    // The fixed prefix is prepended, so the caller's message should read as a continuation
    // sentence.
    super("Could not unmarshal JSON. " + message);
  }

}
