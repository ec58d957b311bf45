package com.dallator.css.parser;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

/**
   * Creates an exception whose message describes the token that was
   * encountered and the token sequences that were expected instead.
   * The fields "currentToken", "expectedTokenSequences" and "tokenImage"
   * are set from the given values.
   */
  public ParseException(Token currentTokenVal,
                        int[][] expectedTokenSequencesVal,
                        String[] tokenImageVal
                       )
  {
    // The message is built before the fields are assigned, so it depends only on the arguments,
    // never on this instance's state.
    super(buildMessage(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * The following constructors create the exception in the normal way,
   * as documented in the class "Throwable". The fields "currentToken",
   * "expectedTokenSequences" and "tokenImage" are not set.
   */

  public ParseException() {
    super();
  }

  /** Constructor with message. */
  public ParseException(String message) {
    super(message);
  }

  /**
   * Builds the message listing the encountered tokens and the expected
   * token sequences.
   */
  static private String buildMessage(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
          // This local copy shadows the instance field of the same name, because a static method
          // cannot read instance fields.
          String eol = System.getProperty("line.separator", "\n");
         StringBuffer expected = new StringBuffer();
         int maxSize = 0;
         // Each row is one expected token sequence. maxSize tracks the longest row, which limits
         // how many encountered tokens are echoed in the message.
         for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
               maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
               expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
            }
            // A row that does not end in token kind 0 is only the start of a longer sequence, so
            // "..." marks that it continues.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
               expected.append("...");
            }
            expected.append(eol).append("    ");
         }
         String retval = "Encountered \"";
         // currentToken is the last token consumed successfully; its next token is the first one
         // in error.
         Token tok = currentToken.next;
         // Without a following token there is nothing to quote, so only the position is reported.
         if (tok == null) {
            return "Encountered unknown token"+ " at line " + currentToken.beginLine + ", column " + currentToken.beginColumn;
         }
         for (int i = 0; i < maxSize; i++) {
            if (i != 0) retval += " ";
            // Kind 0 is printed from tokenImage[0] without its text, and echoing stops there.
            if (tok.kind == 0) {
               retval += tokenImage[0];
               break;
            }
            retval += " " + tokenImage[tok.kind];
            retval += " \"";
            retval += add_escapes(tok.image);
            retval += " \"";
            tok = tok.next; 
         }
         retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
         retval += "." + eol;
         if (expectedTokenSequences.length == 1) {
            retval += "Was expecting:" + eol + "    ";
         } else {
            retval += "Was expecting one of:" + eol + "    ";
         }
         retval += expected.toString();
         return retval;
  }

  /**
   * The line separator of the running system.
   */
  protected String eol = System.getProperty("line.separator", "\n");

   /**
    * Used to convert raw characters to their escaped version
    * when these raw version cannot be used as part of an ASCII
    * string literal.
    */
   static String add_escapes(String str) {
      StringBuffer retval = new StringBuffer();
      char ch;
      for (int i = 0; i < str.length(); i++) {
        switch (str.charAt(i))
        {
           // NUL characters are dropped from the output entirely.
           case 0 :
              continue;
           case '\b':
              retval.append("\\b");
              continue;
           case '\t':
              retval.append("\\t");
              continue;
           case '\n':
              retval.append("\\n");
              continue;
           case '\f':
              retval.append("\\f");
              continue;
           case '\r':
              retval.append("\\r");
              continue;
           case '\"':
              retval.append("\\\"");
              continue;
           case '\'':
              retval.append("\\\'");
              continue;
           case '\\':
              retval.append("\\\\");
              continue;
           default:
              if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                 String s = "0000" + Integer.toString(ch, 16);
                 retval.append("\\u" + s.substring(s.length() - 4, s.length()));
              } else {
                 retval.append(ch);
              }
              continue;
        }
      }
      return retval.toString();
   }

  /**
   * This is the last token that has been consumed successfully. The token
   * following this token is the first error token.
   */
  public Token currentToken;

  /**
   * Each entry in this array is an array of integers.  Each array
   * of integers represents a sequence of tokens (by their ordinal
   * values) that is expected at this point of the parse.
   */
  public int[][] expectedTokenSequences;

  /**
   * The token images, indexed by token kind.
   */
  public String[] tokenImage;

}
