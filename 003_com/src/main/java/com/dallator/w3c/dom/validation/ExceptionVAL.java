package com.dallator.w3c.dom.validation;

/**
 * This object is used to report exceptions that are not related to specific operations. As an
 * example, this is the exception that will be thrown if it is not possible to establish the current
 * schema, for example if this information cannot be retrieved from the document's
 * &lt;!DOCTYPE ...&gt; declaration.
 * <p>
 * Implementations may use these exceptions in other ways as long as they adhere to the above model.
 */
public class ExceptionVAL extends RuntimeException {

  /**
   * The code is kept in a public field, so a catch site can test it against
   * NO_SCHEMA_AVAILABLE_ERR without parsing the message. This is unchecked and may escape callers
   * that declare nothing.
   */
  public ExceptionVAL(short code, String message) {
    super(message);
    this.code = code;
  }

  // ExceptionCode
  public static final short NO_SCHEMA_AVAILABLE_ERR = 71;

  /**
   * An integer indicating the type of error generated.
   */
  public short code;
}
