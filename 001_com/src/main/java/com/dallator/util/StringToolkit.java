package com.dallator.util;

import com.dallator.util.text.CharSequenceIterator;
import com.dallator.util.text.Span;

import java.text.BreakIterator;
import java.util.StringTokenizer;

/**
 * A set of utility methods for querying character sequences and strings.
 */
public class StringToolkit
{
  public final static char CHAR_TAB = '\t';
  /**
   * These constants are built with the char overload of createString. The int overload returns
   * these same fields, which are still null while the class is being initialized. Using the int
   * overload here would store null.
   */
  public final static String STRING_TAB = createString(CHAR_TAB).intern();
  public final static char CHAR_NEW_LINE = '\n';
  public final static String STRING_NEW_LINE = createString(CHAR_NEW_LINE).intern();
  public final static char CHAR_CARRIAGE_RETURN = '\r';
  public final static String STRING_CARRIAGE_RETURN = createString(CHAR_CARRIAGE_RETURN).intern();
  public final static char CHAR_SPACE = ' ';
  public final static String STRING_SPACE = createString(CHAR_SPACE).intern();
  public final static char CHAR_NBSP = '\u00A0';
  public final static String STRING_NBSP = createString(CHAR_NBSP).intern();
  public final static char CHAR_PARAGRAPH_SYMBOL = '\u00b6';
  public final static String STRING_PARAGRAPH_SYMBOL = createString(CHAR_PARAGRAPH_SYMBOL).intern();

  public final static String[] EMPTY_STRING_ARRAY = new String[0];
  
  /**
   * A {@link Filter}, that accepts only the space character ({@link #CHAR_SPACE}).
   */
  public final static Filter SPACE_FILTER = new SpaceFilter();
  /**
   * A {@link Filter}, that accepts all characters different from the space
   * character ({@link #CHAR_SPACE}).
   */
  public final static Filter NO_SPACE_FILTER = new NoSpaceFilter();
  /**
   * A {@link Filter}, that accepts only the non-breaking space character
   * ({@link #CHAR_NBSP}).
   */
  public final static Filter NBSP_FILTER = new NBSPFilter();
  /**
   * A {@link Filter}, that accepts all characters different from the non-breaking
   * space character ({@link #CHAR_NBSP}).
   */
  public final static Filter NO_NBSP_FILTER = new NoNBSPFilter();
  /**
   * A {@link Filter}, that accepts only characters that describe any whitespace character.
   * @see Character#isWhitespace(char)
   */
  public final static Filter WHITESPACE_FILTER = new WhitespaceFilter();
  /**
   * A {@link Filter}, that accepts all characters that do not describe a whitespace character.
   * @see Character#isWhitespace(char)
   */
  public final static Filter NO_WHITESPACE_FILTER = new NoWhitespaceFilter();
  /**
   * A {@link Filter}, that accepts all characters that either describe a whitespace character
   * or the single character ({@link #CHAR_NBSP}).
   * @see Character#isWhitespace(char)
   */
  public final static Filter WHITESPACE_OR_NBSP_FILTER = new WhitespaceOrNBSPFilter();
  /**
   * A {@link Filter}, that accepts all characters that do neither describe a whitespace character
   * nor the single character ({@link #CHAR_NBSP}).
   * @see Character#isWhitespace(char)
   */
  public final static Filter NO_WHITESPACE_OR_NBSP_FILTER = new NoWhitespaceOrNBSPFilter();
  /**
   * A {@link Filter}, that accepts all characters that describe a letter.
   * @see Character#isLetter(char)
   */
  public final static Filter LETTER_FILTER = new LetterFilter();
  /**
   * A {@link Filter}, that accepts all characters that do not describe a letter.
   * @see Character#isLetter(char)
   */
  public final static Filter NO_LETTER_FILTER = new NoLetterFilter();
  /**
   * A {@link Filter}, that accepts all characters that describe a digit.
   * @see Character#isDigit(char)
   */
  public final static Filter DIGIT_FILTER = new DigitFilter();
  /**
   * A {@link Filter}, that accepts all characters that do not describe a digit.
   * @see Character#isDigit(char)
   */
  public final static Filter NO_DIGIT_FILTER = new NoDigitFilter();
  /**
   * A {@link Filter}, that accepts all characters that describe a digit or a letter.
   * @see Character#isLetterOrDigit(char)
   */
  public final static Filter LETTER_OR_DIGIT_FILTER = new LetterOrDigitFilter();
  /**
   * A {@link Filter}, that accepts all characters that do neither describe a digit
   * nor a letter.
   * @see Character#isLetterOrDigit(char)
   */
  public final static Filter NO_LETTER_OR_DIGIT_FILTER = new NoLetterOrDigitFilter();
  
  /**
   * Checks if a character is whitespace or a non-breaking space.
   * @param character The character to be checked.
   * @return <code>true</code> if the character is a whitespace character or
   * a non-breaking space, <code>false</code> otherwise.
   */
  public static boolean isWhitespaceOrNBSP(char character)
  {
    return( Character.isWhitespace(character)||(character=='\u00A0') );
  }
  
  /**
   * Determines if a String equals &quot; &quot;, which as an Object is stored
   * as a shared-instance.
   * This can be used to test if a String is equal to a
   * String.intern()-ed String.
   */
  public static boolean isSpace(String element)
  {
    // equals compares content, so an equal non-interned string also returns true.
    return( element!=null ? element.equals(STRING_SPACE) : false );
  }
  
  /**
   * Determines if a String equals &quot;&nbsp;&quot; (NBSP), which as an
   * Object is stored as a shared-instance.
   * This can be used to test if a String is equal to a
   * String.intern()-ed String.
   */
  public static boolean isNBSP(String element)
  {
    return( element!=null ? element.equals(STRING_NBSP) : false );
  }
  
// String browsing
  
  /**
   * Returns <code>true</code> if the specified String is either <code>null</code>
   * or empty, i.e. the {@link String#length()} method returns 0.
   * @param value The String to be checked.
   * @return <code>true</code> if the String is either <code>null</code>
   * or does not contain any data (its length is zero), otherwise <code>false</code>.
   */
  final static public boolean isEmpty(String value)
  {
    return( (value==null)||(value.length()==0) );
  }

  /**
   * Returns <code>true</code> if the specified String contains data.
   * @param value The String to be checked.
   * @return <code>true</code> if the String contains data, i.e. its length is
   * greater than zero, otherwise <code>false</code>.
   */
  final static public boolean hasContent(String value)
  {
    return( (value!=null)&&(value.length()>0) );
  }

  /** <p>Compares two characters and returns, if they are equal.</p>
  * <p>If the flag is false, case is ignored, i.e. the two characters
  * are converted using {@link Character#toLowerCase(char)} prior to
  * the equality check.</p>
  *
  * @param a The first character.
  * @param b The second character.
  * @param caseSensitive Whether the comparison should regard case.
  * @return <code>true</code>, if the two characters are equal, <code>false</code> otherwise.
  * 
  * @see java.lang.Character#toLowerCase(char)
  */
  static public boolean characterEquals(char a, char b, boolean caseSensitive)
  {
  	if (caseSensitive)
  	{
  		return (a==b);
  	}
  	else
  	{
  		// Only toLowerCase is applied, so pairs whose lowercase forms differ but whose uppercase
  		// forms agree are not treated as equal.
  		return (Character.toLowerCase(a)==Character.toLowerCase(b));
  	}
  }
  
  /**
   * <p>Compares two strings and returns, if they are equal. If one passed
   * string is <code>null</code>, <code>false</code> is returned.</p>
   * <p>If the flag is true, case is ignored, i.e.
   * {@link String#equalsIgnoreCase(String)} is used.</p>
   *
   * @param a The first string.
   * @param b The second string.
   * @param ignoreCase Whether the comparison should ignore case.
   * @return <code>true</code>, if the two String are equal, <code>false</code> otherwise.
   * 
   * @see String#equalsIgnoreCase(String)
   */
  final static public boolean stringEquals(String a,String b, boolean ignoreCase) {
  	// Two nulls compare unequal here, unlike objectEquals, which treats the same reference,
  	// including two nulls, as equal.
  	if(a!=null && b!=null){
	  	return (ignoreCase) ? a.equalsIgnoreCase(b) : a.equals(b);
  	} else{
  		return false;
  	}
  }
  
  /**
   * <p>Compares two strings and returns, if they are equal.</p>
   * @param obj1 The first string.
   * @param obj2 The second string.
   * @param ignoreCase Whether the comparison should ignore case.
   * @return <code>true</code>, if the two Strings are equal, <code>false</code> otherwise.
   * 
   * @see String#equalsIgnoreCase(String)
   */
  final static public boolean objectEquals(String obj1, String obj2, boolean ignoreCase) {
  	// Identity first, so two nulls are equal.
  	if( obj1 == obj2 ) {
  		return true;
  	}
  	if( obj1!= null && obj2!=null ) {
  	  return ignoreCase ? obj1.equalsIgnoreCase(obj2) : obj1.equals(obj2);
  	}
  	return false;
  }
  
  /**
   * <p>Compares two string arrays and returns, if they are identical,
   * i.e. contain equal strings at equal array positions. It is up to the
   * caller to decide whether a <code>null</code> array is to be treated equal
   * to an array with just one single <code>null</code>-element by calling the
   * method appropriately.</p>
   * @see #objectEquals(String, String, boolean)
   * @param objs1 The first string array.
   * @param objs2 The second string array.
   * @param ignoreCase Whether the comparison should ignore case.
   * @return <code>true</code>, if the two arrays are equal, <code>false</code> otherwise.
   */
  final static public boolean arrayEquals(String[] objs1, String[] objs2, boolean ignoreCase) {
  	if( objs1 == objs2 ) {
  		return true;
  	}
  	if( objs1==null || objs2==null ) {
      return false;
    }
  	int length = objs1.length;
  	if( length!=objs2.length ) {
  		return false;
  	}
  	for( int i=0; i<length; i++ ) {
  		// Elements are compared with objectEquals, so null entries at the same index match.
  		if( !objectEquals(objs1[i],objs2[i],ignoreCase) ) {
  			return false;
  		}
  	}
  	return true;
  }

  /**
  * <p>Extracts the text between a certain start pattern (e.g. <code>"<"</code>) and an end pattern
  * (e.g. <code>">"</code>).</p>
  * @param original The text to be searched.
  * @param start The start pattern.
  * @param end The end pattern.
  * @return The text between the start pattern and the end pattern or <code>null</code>,
  * if any of both patterns could not be found or a parameter is <code>null</code>.
  */
  static public String extract(
    String  original,
    String  start,
    String  end
  ){
    int startIndex, endIndex;
    if( original!=null && start!=null && end!=null ){
      startIndex  = original.indexOf(start);
      if( startIndex!=-1 ){
        // The end pattern is searched only after the first start pattern, so a match cannot
        // overlap it. Example: extract("a<b>c", "<", ">") gives "b".
        endIndex    = original.indexOf(end,startIndex+start.length());
        if( endIndex!=-1 ){
          return( original.substring(startIndex+start.length(),endIndex) );
        }
      }
    }
    return( null );
  }
  
  /**
   * <p>Converts all line breaks in a string into LF by scanning the character
   * content and replacing every single occurrence of either &quot;\r&quot; (CR)
   * or &quot;\r\n&quot; (CRLF) by &quot;\n&quot; (LF).</p>
   * @see #convertLF(String,String)
   */
  public static String normalizeLF(String value){
    if (value != null)
    {
      StringBuffer valueBuffer = null;
      // diffIndex marks the start of the not-yet-copied run of ordinary characters. Each break
      // copies that run, then writes the replacement.
      int index = 0;
      int diffIndex = 0;
      int valueLength = value.length();
      
      while (index<valueLength)
      {
        if (value.charAt(index) == CHAR_CARRIAGE_RETURN)
        {
          // The buffer is created only on the first CR. Input without CR is returned as the same
          // instance, unchanged.
          if (valueBuffer == null)
          {
            valueBuffer = new StringBuffer(valueLength);
          }
          if (diffIndex<index)
          {
            valueBuffer.append(value.substring(diffIndex,index));
          }
          valueBuffer.append(CHAR_NEW_LINE);
          index++;
          // A CR directly followed by LF counts as one break, so CRLF gives one "\n", not two. A
          // lone LF is left untouched because it is copied as part of the ordinary run.
          if ( index<valueLength && value.charAt(index) == CHAR_NEW_LINE )
          {
            index++;
          }
          diffIndex = index;
        } else
        {
          index++;
        }
      }
      
      if (valueBuffer != null)
      {
        // Copies the tail after the last break. At this point index equals valueLength.
        if (diffIndex<valueLength)
        {
          valueBuffer.append(value.substring(diffIndex,index));
        }
        return valueBuffer.toString();
      }
    }
    return value;
  }
  
  /**
   * <p>Converts all line breaks in a string into a specific string by scanning
   * the character content and replacing every single occurrence of either &quot;
   * \n&quot; (LF) or &quot;\r&quot; (CR) or &quot;\r\n&quot; (CRLF) by the string,
   * that is given as the second parameter.</p>
   * @see #normalizeLF(String)
   */
  public static String convertLF(String value, String newLineString){
    if (value != null)
    {
      StringBuffer valueBuffer = null;
      int index = 0;
      int diffIndex = 0;
      int valueLength = value.length();
      char nextChar;
      
      while (index<valueLength)
      {
        nextChar = value.charAt(index);
        // CR is tested before LF so that CRLF collapses into one newLineString. Example: "a\r\nb"
        // with "<br>" gives "a<br>b".
        if (nextChar == CHAR_CARRIAGE_RETURN)
        {
          if (valueBuffer == null)
          {
            valueBuffer = new StringBuffer(valueLength);
          }
          if (diffIndex<index)
          {
            valueBuffer.append(value.substring(diffIndex,index));
          }
          valueBuffer.append(newLineString);
          index++;
          if ( index<valueLength && value.charAt(index) == CHAR_NEW_LINE )
          {
            index++;
          }
          diffIndex = index;
        } else
        if (nextChar == CHAR_NEW_LINE)
        {
          if (valueBuffer == null)
          {
            valueBuffer = new StringBuffer(valueLength);
          }
          if (diffIndex<index)
          {
            valueBuffer.append(value.substring(diffIndex,index));
          }
          valueBuffer.append(newLineString);
          index++;
          diffIndex = index;
        } else
        {
          index++;
        }
      }
      
      if (valueBuffer != null)
      {
        if (diffIndex<valueLength)
        {
          valueBuffer.append(value.substring(diffIndex,index));
        }
        return valueBuffer.toString();
      }
    }
    return value;
  }
  
// String manipulation
  
  /**
   * <p>Substitutes all characters in a character sequence which are matched by
   * a special filter by a certain string.</p>
   * @param value The character sequence to be browsed.
   * @param filter The filter for the scanned characters.
   * @param constant The string that all matched characters get replaced with.
   * @return The original character sequence if no replacements were made or
   * a new String, that contains the replaced content.
   */
  static public CharSequence replace(CharSequence value, Filter filter, String constant)
  {
    if (value != null)
    {
      StringBuffer valueBuffer = null;
  
      int index = 0;
      int diffIndex = 0;
      int valueLength = value.length();
      
      while (index<valueLength)
      {
        // Every accepted character is replaced on its own, so adjacent matches each get a copy of
        // constant. The result is a String only when something was replaced. Otherwise the
        // original CharSequence instance is returned.
        if (filter.accept(value.charAt(index)))
        {
          if (valueBuffer == null)
          {
            valueBuffer = new StringBuffer(valueLength);
          }
          if (diffIndex<index)
          {
            valueBuffer.append(value.subSequence(diffIndex,index));
          }
          valueBuffer.append(constant);
          index++;
          diffIndex = index;
        } else
        {
          index++;
        }
      }
      
      if (valueBuffer != null)
      {
        if (diffIndex<valueLength)
        {
          valueBuffer.append(value.subSequence(diffIndex,index));
        }
        return valueBuffer.toString();
      }
    }
    return value;
  }
  
  /**
   * <p>Replaces all runs of whitespace in a string by a single blank space.</p>
   * <p>This is equivalent to calling <code>cleanWhitespaces( value, false )</code></p>
   * @param value The input string.
   * @return The cleared string.
   * @see #cleanWhitespaces(String,boolean)
   */
  static public String cleanWhitespaces(String value){
    return( cleanWhitespaces( value, false ) );
  }
  
  /**
   * <p>Replaces all runs of whitespace in a string by a single blank space.
   * If the second parameter <code>flag</code> is true, all leading spaces
   * (as long as they directly start the string) and all trailing spaces get
   * removed additionally.</p>
   * @param value The input string.
   * @param flag Indicates whether the Whitespaces have to be trimmed too.
   * @return The cleared string.
   * @see #cleanWhitespaces(String)
   */
  static public String cleanWhitespaces(String value, boolean flag)
  {
    if (value != null){
      StringBuffer valueBuffer = null;

      int index = 0;
      int diffIndex = 0;
      int valueLength = value.length();
      
      while (index<valueLength){
        if( Character.isWhitespace(value.charAt(index))){
          if (valueBuffer == null){
            valueBuffer = new StringBuffer(valueLength);
          }
          if (diffIndex<index){
            valueBuffer.append(value.substring(diffIndex,index));
          }
          index++;
          // The whole run of whitespace is consumed before deciding whether to emit the single
          // space.
          while( index<valueLength && Character.isWhitespace(value.charAt(index))){
            index++;
          }
          // With flag set, the space is dropped when nothing has been written yet (leading run) or
          // the run reaches the end (trailing run). Example: "  a  b  " with flag true gives "a
          // b", and with false gives " a b ".
          if( !flag || (index<valueLength&&valueBuffer.length()>0) ){
          	valueBuffer.append(CHAR_SPACE);
          }
          diffIndex = index;
        } else{
          index++;
        }
      }
      
      if (valueBuffer!=null)
      {
        if (diffIndex<valueLength)
        {
          valueBuffer.append(value.subSequence(diffIndex,index));
        }
        return valueBuffer.toString();
      }
    }
    return value;
  }
  
  /**
   * Creates a new {@link String} object that contain just a
   * single character.
   * @param character The single character of the created string.
   * @return The string created from the single character.
   */
  /**
   * Returns the value with its first character in upper case, e.g. "pageOrder" gives "PageOrder".
   */
  public static String capitalize(String value) {
    if (value == null || value.isEmpty()) {
      return value;
    }
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }

  public static String createString(char character){
    return( new String( new char[]{ character } ) );
  }
  
  /**
   * Creates a new {@link String} object that contain just a
   * single character. The character is given as an integer
   * value, that gets automatially converted. The maximum value
   * is 65535 due to maximum character code reachable in Java.
   * @param character The single character of the created string.
   * @return The string created from the single character.
   */
  public static String createString(int character){
    // The case labels are char constants widened to int. Matching values return the shared
    // interned instances, and every other value gets a fresh String. Values above 65535 are
    // truncated by the (char) cast below.
    switch( character ){
      case CHAR_NEW_LINE:
        return( STRING_NEW_LINE );
      case CHAR_CARRIAGE_RETURN:
        return( STRING_CARRIAGE_RETURN );
      case CHAR_SPACE:
        return( STRING_SPACE );
      case CHAR_NBSP:
        return( STRING_NBSP );
      case CHAR_PARAGRAPH_SYMBOL:
        return( STRING_PARAGRAPH_SYMBOL );
    }
    return( createString( (char)character ) );
  }
  
  /**
   * A null buffer or a count of 0 or less appends nothing.
   */
  public static void appendCharacter(StringBuffer buffer, char character, int numberOfRepeats) {
  	if( buffer!=null ) {
  		for( int i=0; i<numberOfRepeats; i++ ) {
  			buffer.append(character);
  		}
  	}
  }
  
  /**
   * A null buffer or null string, or a count of 0 or less, appends nothing.
   */
  public static void appendString(StringBuffer buffer, String string, int numberOfRepeats) {
  	if( buffer!=null && string!=null ) {
	  	for( int i=0; i<numberOfRepeats; i++ ) {
	  		buffer.append(string);
	  	}
  	}
  }
  
// CharSequence querying
	
  /**
   * <p>Gets the index within this string of the first occurrence of
   * a specified substring, starting at the specified index.</p>
   * <p>If the string given as third parameter is not in the
   * sequence, then <code>-1</code> is returned.</p>
   * @param value The character sequence that gets scanned.
   * @param start The index from which started to be scanned.
   * @param search The searched string.
   * @param caseSensitive Whether to do a case-sensitive search.
   * @return The position of the string in the sequence or
   * <code>-1</code>, if the sequence does not contain the
   * string or the parameters themselves are <code>null</code>.
   * 
   * @see String#indexOf(String,int)
   * @see #lastIndexOf(CharSequence,int,String,boolean)
   */
  public static int indexOf(CharSequence value, int start, String search, boolean caseSensitive) {
    int index = -1;
    // A negative start returns -1 instead of being clamped to 0, unlike String.indexOf.
    if (value != null && search != null && start >= 0) {
    	int valueLength = value.length();
    	int searchLength = search.length();
    	if (valueLength > 0 && searchLength > 0) {
    		// The last start position at which search still fits. Example: length 5 and search
    		// length 2 give 3. If search is longer than value, the ceiling is negative and -1 is
    		// returned.
    		int valueCeiling = valueLength - searchLength;
	      nextStart: while (start <= valueCeiling) {
	        if (characterEquals(value.charAt(start), search.charAt(0), caseSensitive)) {
	        	// On a mismatch the scan restarts at start+1, so overlapping occurrences are
	        	// found. This is a plain O(n*m) comparison.
	        	for (int i = 1; i < search.length(); i++) {
		        	if (!characterEquals(value.charAt(start + i), search.charAt(i), caseSensitive)) {
		        		start++;
		        		continue nextStart;
		        	}
		        }
		        index = start;
		        break nextStart;
	        }
	        start++;
	      }
	    }
    }
    return index;
  }

  /**
   * <p>Gets the index within this string of the first occurrence of
   * a specified character, starting at the specified index.</p>
   * <p>If the character given as third parameter is not in the
   * sequence, then <code>-1</code> is returned.</p>
   * @param value The character sequence that gets scanned.
   * @param start The index from which started to be scanned.
   * @param search The searched character.
   * @param caseSensitive Whether to do a case-sensitive search.
   * @return The position of the character in the sequence or
   * <code>-1</code>, if the sequence does not contain the
   * character or the parameters themselves are <code>null</code>.
   * 
   * @see String#indexOf(int,int)
   * @see #lastIndexOf(CharSequence,int,char,boolean)
   */
  public static int indexOf(CharSequence value, int start, char search, boolean caseSensitive) {
    int index = -1;
    if (value != null && start >= 0) {
    	int valueLength = value.length();
    	if (valueLength > 0) {
    		int valueCeiling = valueLength - 1;
	      nextStart: while (start <= valueCeiling) {
	        if (characterEquals(value.charAt(start), search, caseSensitive)) {
	        	index = start;
		        break nextStart;
	        }
	        start++;
	      }
	    }
    }
    return index;
  }
  
  /**
   * <p>Gets the index within this string of the last occurrence of
   * a specified substring, starting at the specified index.</p>
   * <p>If the string given as third parameter is not in the
   * sequence, then <code>-1</code> is returned.</p>
   * @param value The character sequence that gets scanned.
   * @param start The index from which started to be scanned.
   * @param search The searched string.
   * @param caseSensitive Whether to do a case-sensitive search.
   * @return The position of the string in the sequence or
   * <code>-1</code>, if the sequence does not contain the
   * string or the parameters themselves are <code>null</code>.
   * 
   * @see String#lastIndexOf(String,int)
   * @see #indexOf(CharSequence,int,String,boolean)
   */
  public static int lastIndexOf(CharSequence value, int start, String search, boolean caseSensitive) {
    int index = -1;
    if (value != null && search != null && start >= 0) {
    	int valueLength = value.length();
    	int searchLength = search.length();
    	if (valueLength > 0 && searchLength > 0 ) {
    		int searchCeiling = valueLength - searchLength;
    		// A start greater than valueLength-searchLength returns -1 without searching, instead
    		// of being clamped to the last position where search fits.
    		if (start <= searchCeiling) {
	    		// Scans backwards from start. A match beginning exactly at start is accepted.
	    		nextStart: while (start >= 0) {
	          if (characterEquals(value.charAt(start), search.charAt(0), caseSensitive)) {
	          	for (int i = 1; i < search.length(); i++) {
	  	        if (!characterEquals(value.charAt(start + i), search.charAt(i), caseSensitive)) {
	  	        	start--;
	  	        	continue nextStart;
	  	        }
	  	      }
	          index = start;
		        break nextStart;
	          }
	          start--;
	        }
    		}
	    }
    }
    return index;
  }

  /**
   * <p>Gets the index within this string of the last occurrence of
   * a specified character, starting at the specified index.</p>
   * <p>If the character given as third parameter is not in the
   * sequence, then <code>-1</code> is returned.</p>
   * @param value The character sequence that gets scanned.
   * @param start The index from which started to be scanned.
   * @param search The searched character.
   * @param caseSensitive Whether to do a case-sensitive search.
   * @return The position of the character in the sequence or
   * <code>-1</code>, if the sequence does not contain the
   * character or either the parameter <code>value</code>
   * itself or the parameter <code>start</code> hold invalid data.
   * 
   * @see String#lastIndexOf(int,int)
   * @see #indexOf(CharSequence,int,char,boolean)
   */
  public static int lastIndexOf(CharSequence value, int start, char search, boolean caseSensitive) {
    int index = -1;
    if (value != null && start >= 0) {
    	int valueLength = value.length();
    	// A start past the last index returns -1 instead of being clamped.
    	if (valueLength > 0 && start <= valueLength - 1) {
	      nextStart: while (start>=0) {
	        if (characterEquals(value.charAt(start),search,caseSensitive)) {
	        	index = start;
		        break nextStart;
	        }
	        start--;
	      }
	    }
    }
    return index;
  }
  
  static public boolean isOfType(char value, Filter filter) {
    return (filter!=null) ? filter.accept(value) : false;
  }
  
  /**
   * Returns false for an empty sequence, so "all characters match" requires at least one
   * character.
   */
  static public boolean isOfType(CharSequence value, Filter filter) {
    if (value!=null && filter!=null) {
      int length = value.length();
      if (length>0) {
        for (int i=0; i<length; i++) {
          char charAt = value.charAt(i);
          if (!filter.accept(charAt)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns false for null, for an empty sequence, or when no character is accepted.
   */
  static public boolean containsType(CharSequence value, Filter filter) {
    if (value!=null && filter!=null) {
      int length = value.length();
      for (int i=0; i<length; i++) {
        char charAt = value.charAt(i);
        if (filter.accept(charAt)) {
          return true;
        }
      }
    }
    return false;
  }
  
  // Filter querying
  
  static public int skipNext(CharSequence value, int position, Filter filter) {
    if (value!=null && position>=0 && filter!=null) {
      int length = value.length();
      while (position<length && filter.accept(value.charAt(position))) {
        position++;
      }
    }
    return position;
  }
  
  /**
   * Returns the lowest index p such that all characters from p up to position-1 are accepted. A
   * negative position is returned unchanged.
   */
  static public int skipPrevious(CharSequence value, int position, Filter filter) {
    if (value!=null && filter!=null && position<=value.length()) {
      while (position>0 && filter.accept(value.charAt(position-1))) {
        position--;
      }
    }
    return position;
  }
  
  /**
   * A null element returns false even when the array contains null entries.
   */
  static public boolean contains(String[] elements, String element, boolean ignoreCase) {
  	if( elements!=null && element!=null ) {
	    for( int i=0, length=elements.length; i<length; i++ ) {
	      if( stringEquals(element,elements[i],ignoreCase) ) {
	        return true;
	      }
	    }
  	}
    return false;
  }
  
  // Block querying
  
  /**
   * <p>Returns a span that marks the block around the specified position. A block is
   * defined as line, i.e. the character sequence enclosed by <code>'\n'</code> characters. All
   * <code>'\r'</code> character are ignored, if appearing one ore more times at the end, they
   * will belong to the found block.</p>
   * @param value The character sequence in which the block will be searched.
   * @param position The index position for which it should be looked for.
   * @return A {@link Span} that marks the found block or <code>null</code> if the
   * parameter <code>value</code> holds an invalid instance or the <code>position</code>
   * is out of the bounds of the character sequence. The span has the length
   * of <code>0</code>, if the character sequence is empty.
   */
  static public Span getCurrentBlock(CharSequence value, int position) {
    Span block = null;
    // position may equal the length, so a caret after the last character still finds its line.
    if (value != null && position >= 0 && position <= value.length()) {
    	int from = position;
    	int to = position;
    	// The resulting span never includes the '\n' characters themselves. Example: "ab\ncd" at
    	// position 4 gives from 3 and to 5, which is Span(3,2). Position 2 (just before the '\n')
    	// gives Span(0,2).
    	while (from>0 && value.charAt(from-1) != CHAR_NEW_LINE) {
		  	from--;
    	}
    	while (to<value.length() && value.charAt(to) != CHAR_NEW_LINE) {
		  	to++;
    	}
    	block = new Span(from, to - from);
    }
    return block;
  }

  /**
   * <p>Returns a span that marks the word around the specified position. A block is
   * defined as character sequence, that is enclosed by whitespace or block boundaries.</p>
   * @param value The character sequence in which the block will be searched.
   * @param position The index position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between words.
   * @return A {@link Span} that marks the found word or <code>null</code> if the
   * parameter <code>value</code> holds an invalid instance, the sequence is empty
   * or the segment at the position contains only whitespace.
   */
  static public Span getCurrentWord(CharSequence value, int position, BreakIterator iterator) {
    Span word = null;
    if (value != null && position >= 0 && iterator != null) {
	    int length = value.length();
	  	if (position <= length && length > 0) {
		    iterator.setText(new CharSequenceIterator(value));
		    // Moves a position at the very end back onto the last character, so the segment ending
		    // at the end is picked.
		    if (position == length) {
		    	position = length - 1;
		    }
		    // following() moves past position, and previous() then returns the boundary at or
		    // before it. from and to therefore enclose the segment that contains position.
		    iterator.following(position);
		    int from = iterator.previous();
		    int to = iterator.next();
		    // A segment made only of whitespace or NBSP yields null rather than a span.
		    boolean hasContent = false; // segments consisting only of whitespace are no words
  	    for (int i=from; i<to; i++) {
  	    	if (!isWhitespaceOrNBSP(value.charAt(i))) {
  	    		hasContent = true;
  	    		break;
  	    	}
  	    }
  	    if (hasContent) {
  	    	word = new Span(from, to - from);
  	    }
	    }
	  }
    return word;
  }
  
  /**
   * <p>Returns a span that marks the word section around the specified position. A block is
   * defined as part of a word, that is enclosed by whitespace or word boundaries.</p>
   * @param value The character sequence in which the block will be searched.
   * @param position The index position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between words.
   * @return A {@link Span} that marks the found word section or <code>null</code> if the
   * parameter <code>value</code> holds an invalid instance or the method could
   * not be performed correctly. The span has the length
   * of <code>0</code>, if the block is empty.
   */
  static public Span getCurrentWordSection(CharSequence value, int position, BreakIterator iterator) {
    Span section = null;
    if (value != null && position >= 0 && position <= value.length() && iterator != null) {
    	// first search in the block
	    Span block = getCurrentBlock(value,position);
	    if (block != null) {
		    String blockString = value.subSequence(block.index, block.getEnd()).toString();
		    int blockLength = blockString.length();
		  	// An empty line gives a zero-length span at the line start instead of querying the
		  	// iterator on an empty string.
		  	if (blockLength == 0) {
		  		section = new Span(block.index, 0);
		  	} else {
			    // Positions are relative to the line string here and are shifted back by
			    // block.index below. The section runs from the word start before the next word
			    // start to that next word start.
			    int from = getNextWord(blockString,position - block.index,iterator);
			    int to = getPreviousWord(blockString,from,iterator);
			    section = new Span(block.index + to, from - to);
		  	}
	    }
	  }
    return section;
  }
  
  /**
   * <p>Returns a span that marks the sentence, in which the specified position is located. A sentence is
   * defined as part of a block, that is enclosed by beginning or ending periods, exclamation marks
    * or question marks.</p>
   * @param value The character sequence in which the block will be searched.
   * @param position The index position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between sentences.
   * @return A {@link Span} that marks the found sentence or <code>null</code> if the
   * parameter <code>value</code> holds an invalid instance or the method could
   * not be performed correctly.
   */
  static public Span getCurrentSentence(CharSequence value, int position, BreakIterator iterator) {
    Span section = null;
    if (value != null && position >= 0 && position <= value.length() && iterator != null) {
      // first search in the block
	    Span block = getCurrentBlock(value,position);
	    if (block != null) {
		    String blockString = value.subSequence(block.index, block.getEnd()).toString();
		  	// second search in the block one sentence
		    int from = getNextSentence(blockString,position - block.index,iterator);
		    int to = getPreviousSentence(blockString,from,iterator);
		    section = new Span(block.index + to, from - to);
	    }
	  }
    return section;
  }
  
  // Block referencing
  
  /**
   * <p>Returns the index of the next word in a string after the specified position. A word is
   * defined as enclosed character sequence, which is either marked by whitespace or line boundaries.</p>
   * @param value The character sequence in which the block will be searched.
   * @param start The start position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between words.
   * @return The index of the next word start position or the parameter <code>start</code>
   * if the argument <code>value</code> is <code>null</code> or the method could
   * not be performed correctly. It is guaranteed that the index is not less than
   * <code>start</code>, but excactly equal to it, if the original parameters
   * themselves were empty.
   * @see #getPreviousWord(CharSequence,int,BreakIterator)
   */
  static public int getNextWord(CharSequence value, int start, BreakIterator iterator) {
    // Without a usable range the result is start itself. A start equal to the length yields the
    // length.
    int from = start;
    if (value != null && start >= 0) {
	    int length = value.length();
	  	if (start <= length && length > 0) {
	  		if (start<length) {
			    iterator.setText(new CharSequenceIterator(value));
			    iterator.following(start);
			    // to becomes the boundary at or before start. The loop then walks segment by
			    // segment towards the end.
			    int to = iterator.previous();
			    from = to;
			    int next = iterator.next();
			    while (next != BreakIterator.DONE) {
			    	from = to;
				    to = next;
				    next = iterator.next();
				    // Only segments that begin after start and contain something other than
				    // whitespace or NBSP count as the next word.
				    if (from>start) {
			    		for (int i=from; i<to; i++) {
								if (!isWhitespaceOrNBSP(value.charAt(i))) {
									return from;
								}
							}
				    }
				    for (int i=from; i<to; i++) {
							// A '\n', or the character right after it, past start also stops the
							// walk, so a word search never crosses a line break.
							if ((value.charAt(i) == '\n' || (i>0 && value.charAt(i-1) == '\n')) && i>start) {
								return i;
							}
						}
			    }
	  		}
			    // Reached when no later word or line break exists, so the result is the length.
			    from = length;
	  	}
	  }
    return from;
  }

  /**
   * <p>Returns the index of the next sentence boundary in a string after the specified position. A sentence is
   * defined as enclosed character sequence, which is either marked by periods, exclamation or question marks.</p>
   * @param value The character sequence in which the block will be searched.
   * @param start The start position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between sentences.
   * @return The index of the next sentence boundary or the parameter <code>start</code>
   * if the argument <code>value</code> is <code>null</code> or the method could
   * not be performed correctly. It is guaranteed that the index is not less than
   * <code>start</code>, but excactly equal to it, if the original parameters
   * themselves were empty.
   */
  static public int getNextSentence(CharSequence value, int start, BreakIterator iterator) {
    int from = start;
    if (value != null && start >= 0) {
	    int length = value.length();
	    if (start <= length && length > 0) {
		    if (start<length) {
			    iterator.setText(new CharSequenceIterator(value));
			    // following() gives the first boundary strictly after start. DONE falls back to
			    // the length.
			    int next = iterator.following(start);
			    if (next != BreakIterator.DONE) {
				    from = next;
			    } else {
					    from = length;
			    }
		    } else {
		    		from = length;
		    }
	    }
	  }
    return from;
  }
  
  /**
   * <p>Returns the index of the previous word in a string before the specified position. A word is
   * defined as enclosed character sequence, which is either marked by whitespace or line boundaries.</p>
   * @param value The character sequence in which the block will be searched.
   * @param start The start position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between words.
   * @return The index of the previous word start position or the parameter <code>start</code>
   * if the argument <code>value</code> is <code>null</code> or the method could
   * not be performed correctly. It is guaranteed that the index is not greater than
   * <code>start</code>, but excactly equal to it, if the original parameters
   * themselves were empty.
   * @see #getNextWord(CharSequence,int,BreakIterator)
   */
  static public int getPreviousWord(CharSequence value, int start, BreakIterator iterator) {
    int from = start;
    if (value != null && start >= 0) {
	    int length = value.length();
	    if (start <= length && length > 0) {
		    if (start > 0) {
		    	int current;
			    int next;
			    iterator.setText(new CharSequenceIterator(value));
			    // Inside the text the walk starts from the boundary pair around start. At the end
			    // it starts from the last boundary.
			    if (start<length) {
				    iterator.preceding(start);
				    current = iterator.next();
				    next = iterator.previous();
			    } else {
				    current = iterator.last();
				    next = iterator.previous();
			    }
			    while (next != BreakIterator.DONE) {
			    	from = next;
			    	// Only segments that begin before start and contain something other than
			    	// whitespace or NBSP count as the previous word.
			    	if (from<start) {
				    	for (int i=from; i<current; i++) {
								if (!isWhitespaceOrNBSP(value.charAt(i))) {
									return from;
								}
							}
			    	}
				    for (int i=current-1; i>=from; i--) {
							// Mirrors getNextWord: a line break, or the character after it, before
							// start stops the search there.
							if ((value.charAt(i) == CHAR_NEW_LINE || (i>0 && value.charAt(i-1) == CHAR_NEW_LINE)) && i<start) {
								return i;
							}
						}
			    	current = next;
				    next = iterator.previous();
			    }
		    }
		    // No earlier word or line break was found, so the search falls back to 0.
		    from = 0;
	    }
	  }
    return from;
  }
  
  /**
   * <p>Returns the index of the previous sentence boundary in a string before the specified position. A sentence is
   * defined as enclosed character sequence, which is either marked by periods, exclamation or question marks.</p>
   * @param value The character sequence in which the block will be searched.
   * @param start The start position for which it should be looked for.
   * @param iterator The {@link BreakIterator} used to find boundaries between sentences.
   * @return The index of the previous sentence boundary or the parameter <code>start</code>
   * if the argument <code>value</code> is <code>null</code> or the method could
   * not be performed correctly.
   */
  static public int getPreviousSentence(CharSequence value, int start, BreakIterator iterator) {
    int index = start;
    if (value != null && start >= 0) {
	    int length = value.length();
		  if (start <= length && length > 0) {
			  if (start > 0) {
				  iterator.setText(new CharSequenceIterator(value));
				  
				  // DONE means no earlier boundary exists, and it is mapped to 0.
				  index = previousBoundary(iterator, start, length);
				  if (index == BreakIterator.DONE) {
						index = 0;
				  }
			  } else {
			  		index = 0;
			  }
	    }
	  }
    return index;
  }

  // Sentence operations
  
  /**
	 * Determines whether the character sequence before the given position is a sentence end.
	 * If the sequence is ended by a line break or some terminating punctuation
	 * characters '!', '.' or '?' and afterwards does not contain any
	 * characters other than whitespace, the method returns <code>true</code>.
	 * As soon as a different character is found or the punctuation characters
	 * do not occur, the method returns <code>false</code>.
	 * <p>If the length is zero, <code>true</code> is returned.
	 * @param value The CharSequence describing the range to be checked.
	 * @param start The character length of the range to be checked.
	 * @return <code>true</code>, if the sequence describes an end for a sentence,
	 * <code>false</code> otherwise.
	 */
	static public final boolean isSentenceEnd(CharSequence value, int start) {
		char ch;
		// Walks backwards over whitespace and NBSP. The first other character decides: a line
		// break or '!', '.', '?' means true, and anything else means false. Example: "Hi.  " with
		// start 5 gives true. Reaching the beginning also gives true.
		while (start>0) {
			ch = value.charAt(--start);
			switch (ch) {
				case CHAR_NEW_LINE:
				case '!':
				case '.':
				case '?':
					return true;
			}
			if (!isWhitespaceOrNBSP(ch)) {
				return false;
			}
		}
		return true;
	}
  
// helper classes

	public Diff diff(CharSequence valueA, CharSequence valueB) {
		return new Diff(valueA,valueB);
	}
  
// String handling

  /**
   * Splits a string into tokens. All characters of the delimiter string
   * are taken as delimiters when searching.
   * @param value The string to be splitted.
   * @param delimiter The delimiters. All characters of the string are taken as delimiters when searching.
   * @return The tokens or <code>null</code>, if there are none or a parameter is <code>null</code>.
   */
  static public String[] tokenize(String value, String delimiter) {
    if( value!=null && delimiter!=null ) {
	    StringTokenizer t = new StringTokenizer(value,delimiter);
	    // countTokens is taken first so the array has the exact size. Delimiters next to each
	    // other produce no empty tokens.
	    int n = t.countTokens();
	    if( n>0 ) {
	      String[] results = new String[n];
	      for( int i=0; i<n; i++ ) {
	        results[i] = t.nextToken();
	      }
	      return results;
	    }
    }
    // No tokens yields null, not EMPTY_STRING_ARRAY.
    return null;
  }
  
// helper methods
  
  private final static int previousBoundary(BreakIterator bi, int position, int length) {
	  // At the end of the text the boundary lookup starts from the last character. length-1 is
	  // returned itself if it is a boundary, and otherwise the boundary before it is used.
	  if (position == length) {
		  if (bi.isBoundary(length-1)) {
	    	return length-1;
	    } else {
   			return bi.preceding(length-1);
	    }
	  } else {
	  	return bi.preceding(position);
	  }
  }
  
// helper classes
  
  /**
   * Selects characters of a {@link CharSequence} based on their type.
   */
  static public interface Filter {
    /**
     * <p>Returns <code>true</code>, if the specified character is matched by
     * this filter. Means the filter applies when looking for this character.</p>
     * @param character The character to be queried.
     * @return <code>true</code>, if the filter matches this character
     * and <code>false</code>, if not.
     */
    public boolean accept(char character);
  }

  /**
   * A filter that checks for a space character.
   */
  static public class SpaceFilter implements Filter {
    public boolean accept(char character) {
      return( character==CHAR_SPACE );
    }
  }
  
  /**
   * A filter that checks for a character other than a space.
   */
  static public class NoSpaceFilter implements Filter {
    public boolean accept(char character) {
	    return( character!=CHAR_SPACE );
    }
  }
  
  /**
   * A filter that checks for a non-breaking space character.
   */
  static public class NBSPFilter implements Filter {
    public boolean accept(char character) {
    	return( character==CHAR_NBSP );
    }
  }
  
  /**
   * A filter that checks for a character other than a non-breaking space.
   */
  static public class NoNBSPFilter implements Filter {
    public boolean accept(char character) {
    	return( character!=CHAR_NBSP );
    }
  }
  
  /**
   * A filter that checks for a whitespace character.
   */
  static public class WhitespaceFilter implements Filter {
    public boolean accept(char character) {
    	return( Character.isWhitespace(character) );
    }
  }
  
  /**
   * A filter that checks for a non whitespace character.
   */
  static public class NoWhitespaceFilter implements Filter {
    public boolean accept(char character) {
    	return( !Character.isWhitespace(character) );
    }
  }

  /**
   * A filter that checks for a whitespace or non-breaking space character.
   */
  static public class WhitespaceOrNBSPFilter implements Filter {
    public boolean accept(char character) {
    	return( isWhitespaceOrNBSP(character) );
    }
  }
  
  /**
   * A filter that checks for a character that is neither whitespace nor a non-breaking space.
   */
  static public class NoWhitespaceOrNBSPFilter implements Filter {
    public boolean accept(char character) {
    	return( !isWhitespaceOrNBSP(character) );
    }
  }
  
  /**
   * A filter that checks for a letter character.
   */
  static public class LetterFilter implements Filter {
    public boolean accept(char character) {
    	return( Character.isLetter(character) );
    }
  }
  
  /**
   * A filter that checks for a non letter character.
   */
  static public class NoLetterFilter implements Filter {
    public boolean accept(char character) {
    	return( !Character.isLetter(character) );
    }
  }
  
  /**
   * A filter that checks for a digit character.
   */
  static public class DigitFilter implements Filter {
    public boolean accept(char character) {
    	return( Character.isDigit(character) );
    }
  }
  
  /**
   * A filter that checks for a non digit character.
   */
  static public class NoDigitFilter implements Filter {
    public boolean accept(char character) {
    	return( !Character.isDigit(character) );
    }
  }

  /**
   * A filter that checks for a letter or digit character.
   */
  static public class LetterOrDigitFilter implements Filter {
    public boolean accept(char character) {
    	return( Character.isLetterOrDigit(character) );
    }
  }
  
  /**
   * A filter that checks for a character that is neither a letter nor a digit.
   */
  static public class NoLetterOrDigitFilter implements Filter {
    public boolean accept(char character) {
    	return( !Character.isLetterOrDigit(character) );
    }
  }

  static public final class CharacterFilter implements Filter {
  	final private char character;
  	final private char[] characters;
  		
  	public CharacterFilter(char character) {
  		this.character = character;
  		this.characters = null;
  	}

  	/**
  	 * A single-element array is stored as the single character, so accept uses the direct
  	 * comparison.
  	 */
  	public CharacterFilter(char[] characters) {
  		if( characters!=null ) {
  			if( characters.length==1 ) {
  				this.character = characters[0];
	  			this.characters = null;
  			} else {
  				this.characters = characters;
  				// character is unused when characters is set, and 0 only fills the final field.
  				this.character = 0;
  			}
  		} else {
  			this.character = 0;
  			this.characters = null;
  		}
  	}

		/**
		 * A list match uses plain char equality. There is no case folding.
		 */
		public boolean accept(char character){
			if( characters!=null ) {
				for( int i=0, length=characters.length; i<length; i++ ) {
					if( character==characters[i] ) {
						return true;
					}
				}
				return false;
			}
			return character==this.character;
		}
  }

  static public class Diff {
  	private String diffA;
  	private String diffB;
  	private int start;
  	
  	public Diff() {
  		reset();
  	}
  	
  	public Diff( CharSequence valueA, CharSequence valueB ) {
 			diff(valueA,valueB);
  	}
  	
  	private void reset() {
  		diffA = "";
  		diffB = "";
  		start = -1;
  	}
  	
  	/**
  	 * Fills the prefix and suffix results from scratch on every call. Example: "abcd" and "abxd"
  	 * give start 2, diffA "c" and diffB "x". Equal sequences give start 0 and two empty strings. A
  	 * null argument leaves start at -1 and both strings empty.
  	 */
  	public void diff( CharSequence valueA, CharSequence valueB ) {
  		int endA;
  		int endB;
  		
  		reset();
  		
  		// reset() has just set start to -1, so this branch depends only on both sequences being
  		// non-null.
  		if( start<0 && valueA!=null && valueB!=null ) {
  			endA = valueA.length();
  			endB = valueB.length();
  			start = 0;
  			// find beginning, i.e. the point where both
  			// sequences differ for the first time
  			while( start<endA && start<endB ) {
  				if( valueA.charAt(start)==valueB.charAt(start) ) {
  					start++;
  				} else {
  					break;
  				}
  			}
  			// if both sequences terminate at the same place
  			// and the beginning is equal to the end at the same time,
  			// there is no difference between them, since all characters
  			// are equal.
  			if( start==endA && start==endB ) {
  				// Identical sequences report start 0 rather than -1, so callers cannot read -1 as
  				// "no difference". It only means a null argument was given.
  				start = 0;
  				return;
  			}
  			// find end, i.e. the point where both sequences
  			// differ when scanned from behind
  			while( start<endA && start<endB ) {
  				if( valueA.charAt(endA-1)==valueB.charAt(endB-1) ) {
  					endA--;
  					endB--;
  				} else {
  					break;
  				}
  			}
  			// set both diff sequence descriptions, needs
  			// to be non-negative and non-empty as well
  			if( start>=0 && endA>start ) {
  				diffA = valueA.subSequence(start,endA).toString();
  			}
  			if( start>=0 && endB>start ) {
  				diffB = valueB.subSequence(start,endB).toString();
  			}
  		}
  	}
  	
  	public int getDiffStart() {
  		return start;
  	}
  	
  	public String getDiffA() {
  		return diffA;
  	}

  	public String getDiffB() {
  		return diffB;
  	}
  }
}
