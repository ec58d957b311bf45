package com.dallator.xml.core.model.dom.markup;

import com.dallator.apache.xerces.util.XML11Char;
import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.css.CssKeyword;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.text.decode.TextDecoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * Writes XML markup such as declarations, tags, text, comments and attributes
 * to a <code>PrettyWriter</code>, escaping characters as needed.
 *
 */
public class MarkupSerializer
{

  /**
   * Debug flag.
   */
  public static final boolean DEBUG = false;

  /**
   * Version constant: unknown XML version.
   *
   */
  public static final int VERSION_UNKNOWN = 0;

  /**
   * Version constant: XML version 1.0.
   *
   */
  public static final int VERSION_1_0 = 1;

  /**
   * Version constant: XML version 1.1.
   *
   */
  public static final int VERSION_1_1 = 2;

  /**
   * Default XML version.
   *
   */
  public static final int DEFAULT_VERSION = VERSION_1_0;

  /**
   * The name of the default encoding for charset marshalling.
   *
   */
  public static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * Case constant indicating markup names are to be left as-is.
   *
   */
  public static final int CASE_NONE = 0;

  /**
   * Case constant indicating markup names are to kept whatever case they are.
   *
   */
  public static final int CASE_KEEP = 1;

  /**
   * Case constant indicating markup names are to rendered in lower case.
   *
   */
  public static final int CASE_LOWER = 2;

  /**
   * Case constant indicating markup names are to rendered in upper case.
   *
   */
  public static final int CASE_UPPER = 3;

  /**
   * The default case mode to keep the element values as they were defined.
   */
  public static final int DEFAULT_MODE = CASE_KEEP;

  /**
   * Escape mask for the <code>'&lt;'</code> character
   */
  private static final int ESCAPE_LT = 0x01;

  /**
   * Escape mask for the <code>'&gt;'</code> character
   */
  private static final int ESCAPE_GT = 0x02;

  /**
   * Escape mask for the <code>'"'</code> character
   */
  private static final int ESCAPE_QUOT = 0x04;

  /**
   * Escape mask for the <code>'\''</code> character
   */
  private static final int ESCAPE_APOS = 0x08;

  /**
   * Escape mask for the <code>'&amp;'</code> character
   */
  private static final int ESCAPE_AMP = 0x10;

  private int caseMode = DEFAULT_MODE;

  private NameValidator elementFilter;

  private StyleResolver displayResolver;

  private int xmlVersion = VERSION_1_0;

  private EntityMapper entityTable;

  private String encoding = DEFAULT_ENCODING;

  private CharsetEncoder encoder;

  private boolean emptyTagSpace = false;

  /**
   * Sets the XML version to use in the schema.
   * 
   * @param version MarkupSerializer#VERSION_1_1 for XML 1.1, or MarkupSerializer#VERSION_1_0 for
   * XML 1.0
   */
  public void setXmlVersion( int version )
  {
    // Only VERSION_1_0 and VERSION_1_1 produce text. Any other value makes isValidChar false for
    // every character, so writeEscaped replaces the whole text with its nbsp argument.
    xmlVersion = version;
  }

  /**
   * Returns the XML version, MarkupSerializer#VERSION_1_1 for XML 1.1, or MarkupSerializer#VERSION_1_0 for
   * XML 1.0.
   *
   * @return The XML version.
   */
  public int getXmlVersion()
  {
    return xmlVersion;
  }

  /**
   * Returns a string representing the XML version, "1.1" for XML 1.1, or "1.0" for XML 1.0.
   * The string is zero-length if an XML version has not been determined.
   *
   * @return The XML version as a string.
   */
  public String getVersionString()
  {
    switch ( xmlVersion )
    {
      case VERSION_1_0:
        return "1.0";
      case VERSION_1_1:
        return "1.1";
      default:
        return "";
    }
  }

  /**
   * Returns <code>true</code> if <code>ch</code> can be embedded in an XML document.
   * @param ch The UTF-16 character to test
   *
   * @return <code>true</code> if <code>ch</code> is valid in the current XML version,
   * <code>false</code> otherwise.
   */
  public boolean isValidChar( int ch )
  {
    switch ( xmlVersion )
    {
      case VERSION_1_0:
        return XMLChar.isValid( ch );
      case VERSION_1_1:
        return XML11Char.isXML11Valid( ch );
      default:
        return false;
    }
  }

  /**
   * Returns <code>true</code> if <code>ch</code> can be embedded as a literal in an XML document.
   * Returns <code>false</code> if <code>ch</code> must be represented as a character reference.
   * @param ch The character to test
   *
   * @return <code>true</code> if <code>ch</code> is valid literally in the current XML version,
   * <code>false</code> otherwise.
   */
  public boolean isValidLiteral( int ch )
  {
    // XML 1.0 allows every valid character literally, while XML 1.1 requires some control
    // characters to be written as references.
    switch ( xmlVersion )
    {
      case VERSION_1_0:
        return true;
      case VERSION_1_1:
        return XML11Char.isXML11ValidLiteral( ch );
      default:
        return false;
    }
  }

  /**
   * Turns space before tag's closing slash on/off.  Defaults to off.
   *
   * @param space <code>true</code> to turn it on, <code>false</code> to
   * turn it off.
   */
  public void setEmptyTagSpace( boolean space )
  {
    emptyTagSpace = space;
  }

  /**
   * Returns a <code>boolean</code> indicating whether space before tag's
   * closing slash is on or off.
   *
   * @return <code>true</code> to turn it on, <code>false</code> to
   * turn it off.
   */
  public boolean getEmptyTagSpace()
  {
    return emptyTagSpace;
  }

  /**
   * Sets the element case mode constant used in serialization. The mode constants
   * are defined as <code>int</code> constants in this class.
   *
   * <p>If <code>mode</code> is anything but the lower or upper case mode,
   * markup names are left unchanged.
   *
   * @param mode The case mode used in serialization
   */
  public void setCaseMode( int mode )
  {
    caseMode = mode;
  }

  /**
   * Returns the case mode used during markup serialization. The
   * values for the case mode constants are defined in this class as <code>int</code> constants.
   *
   * @return The markup serialization case model.
   */
  public int getCaseMode()
  {
    return caseMode;
  }

  /**
   * Applies the needed case conversion to <code>name</code>, based on the current
   * case mode. The case conversion is done according to the local in <code>locale</code>.
   *
   * @param name The text to be case-converted
   * @param locale The <code>Locale</code> to use to perform the case conversion
   * @return The case-mapped string
   */
  public String applyCase( String name, Locale locale )
  {
    // Case mapping follows locale: lowercasing "TITLE" in a Turkish locale yields "tıtle" with a
    // dotless i. CASE_NONE, CASE_KEEP and any other value return name unchanged.
    switch ( caseMode )
    {
      case CASE_LOWER:
        return name.toLowerCase( locale );
      case CASE_UPPER:
        return name.toUpperCase( locale );
      default:
        return name;
    }
  }

  /**
   * Sets a filter for marking element and attribute names that should be ignored during output.
   *
   * <p>A <code>null</code> value for <code>filter</code> removes the current filter.
   *
   * @param filter A <code>NameValidator</code> that determines markup names to be filtered in
   * output.
   */
  public void setElementFilter( NameValidator filter )
  {
    elementFilter = filter;
  }

  /**
   * Returns the filter that determines which markup names should be ignored during output,
   * if set; otherwise, returns <code>null</code>.
   *
   * @return The current element filter.
   */
  public NameValidator getElementFilter()
  {
    return elementFilter;
  }

  /**
   * Returns <code>true</code> if <code>name</code> should be filtered, <code>false</code> otherwise.
   *
   * @param name The element name to test
   * @return <code>true</code> if <code>name</code> is filtered, <code>false</code> otherwise.
   */
  public boolean isElementFiltered( String name )
  {
    return elementFilter != null && elementFilter.isXmlNameValid( name );
  }

  /**
   * Returns <code>true</code> if <code>name</code> should be filtered, <code>false</code> otherwise.
   *
   * @param name The attribute name to test
   * @return <code>true</code> if <code>name</code> is filtered, <code>false</code> otherwise.
   */
  public boolean isAttributeFiltered( String name )
  {
    return elementFilter != null && elementFilter.isHtmlNameValid( name );
  }

  /**
   * Sets the resolver that supplies the display values of nodes.
   *
   * @param resolver The resolver of display values
   */
  public void setDisplayResolver( StyleResolver resolver )
  {
    displayResolver = resolver;
  }

  /**
   * Returns the resolver that supplies the display values of nodes, if set.
   *
   * @return The resolver of display values
   */
  public StyleResolver getDisplayResolver()
  {
    return displayResolver;
  }

  /**
   * Returns the display value used for the opening tag of a node.
   *
   * @param node The node to test as an opening tag
   * @return A <code>CssKeyword</code> constant that corresponds to the value of the
   * <code>display</code> property used to render opening tags for the current node.
   */
  public CssKeyword getOpeningDisplay( Node node )
  {
    if ( displayResolver != null )
    {
      return displayResolver.getComputedStyle( node );
    }
    else
    {
      return CssKeyword.INLINE;
    }
  }

  /**
   * Returns the display value used for the closing tag of a node.
   *
   * @param node The node to test as a closing tag
   * @return A <code>CssKeyword</code> constant from the value of the
   * <code>display</code> property used to render closing tags for the current node.
   */
  public CssKeyword getClosingDisplay( Node node )
  {
    if ( displayResolver != null )
    {
      return displayResolver.getDefaultStyle( node );
    }
    else
    {
      // NORMAL is none of the inline keywords NodeLayout checks. Without a resolver, closing tags
      // therefore count as block, while opening tags (INLINE) do not.
      return CssKeyword.NORMAL;
    }
  }

  /**
   * Sets the <code>EntityMapper</code> used to look up named
   * character entities.
   *
   * @param table The entity mapper to use
   */
  public void setEntityTable( EntityMapper table )
  {
    entityTable = table;
  }

  /**
   * Returns the <code>EntityMapper</code> used to look up named
   * character entities, if set; otherwise returns <code>null</code>.
   * @return The entity mapper
   */
  public EntityMapper getEntityTable()
  {
    return entityTable;
  }

  /**
   * Returns the named entity used to represent <code>ch</code> if available;
   * otherwise returns <code>null</code>.
   * @param ch The character whose entity is sought
   * @return The name of the entity used to represent <code>ch</code>,
   * or <code>null</code> if no entity table is set or no entity name is
   * associated with <code>ch</code>
   */
  public String getEntityName( char ch )
  {
    if ( entityTable != null )
    {
      return entityTable.entityFor( ch );
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the character for the named entity or zero if the name has no single
   * character equivalent.
   * @param name The name of the entity
   * @return The character that the entity maps to, or <code>0</code> if no
   * entity table is set or the entity has no single-character mapping in the table
   */
  public char getEntityChar( String name )
  {
    if ( entityTable != null )
    {
      return entityTable.charForEntity( name );
    }
    else
    {
      return 0;
    }
  }

  /**
   * Sets the character encoding used to check which characters can be encoded when serializing the
   * document, if serializing into a binary stream. <code>encoding</code>
   * should be a valid value for the <code>encoding</code> attribute in
   * an XML declaration.
   *
   * @param encoding The encoding to use
   */
  public void setEncoding( String encoding )
  {
    // Dropping the cached encoder makes the next canEncodeChar build one for the new name. This
    // does not change what writeXmlDeclaration declares, since that takes its own argument.
    if ( !ClassNames.sameName( encoding, this.encoding ) )
    {
      this.encoding = encoding;
      this.encoder = null;
    }
  }

  /**
   * Returns the character encoding used to check which characters can be encoded when serializing
   * the document, if serializing into a binary stream. The returned
   * string should be a valid value for the <code>encoding</code> attribute in
   * an XML declaration.
   *
   * @return The encoding to used for output
   */
  public String getEncoding()
  {
    return encoding;
  }

  /**
   * Returns <code>true</code> if <code>c</code> can be encoded in the
   * current character encoding.
   *
   * @param c The character to test
   * @return <code>true</code> if <code>c</code> can be encoded
   */
  public boolean canEncodeChar( char c )
  {
    // The encoder is created lazily and cached until setEncoding changes the name. If the charset
    // is unknown or cannot encode, nothing is cached, the lookup runs again on every call, and the
    // result is false for every character.
    if ( encoder == null && encoding != null )
    {
      Charset set = TextDecoder.lookupCharset( encoding, true );
      if ( set != null && set.canEncode() )
      {
        encoder = set.newEncoder();
      }
    }
    return encoder != null && encoder.canEncode( c );
  }

  /**
   * Writes an XML declaration to <code>PrettyWriter</code>.
   *
   * @param version The version to be declared
   * @param encoding The encoding to be declared, or null to omit this attribute
   * @param standalone <code>true</code> to declare standalone="yes", <code>false</code> otherwise
   * @param writer The <code>PrettyWriter</code> to use
   * @throws IOException if writing fails
   */
  public void writeXmlDeclaration( String version, String encoding, boolean standalone,
                                   PrettyWriter writer ) throws IOException
  {
    // The declared version and encoding come from the arguments, not from the xmlVersion and
    // encoding fields. Unless they match, the escaping decisions will not fit the declaration.
    writer.writeText( "<?xml version=\"" );
    writer.writeText( version );
    writer.writeChar( '"' );
    if ( encoding != null )
    {
      writer.writeText( " encoding=\"" );
      writer.writeText( encoding );
      writer.writeChar( '"' );
    }
    if ( standalone )
    {
      writer.writeText( " standalone=\"yes\"" );
    }
    writer.writeText( "?>" );
  }

  /**
   * Writes a <code>DOCTYPE</code> declaration to <code>writer</code>.
   * @param name The declaration's name
   * @param locale The locale for performing case mapping
   * @param publicId The public ID of the DTD, if any; otherwise <code>null</code>
   * @param systemID The system ID of the DTD, if any; otherwise <code>null</code>
   * @param subset The internal DTD subset, if any; otherwise <code>null</code>
   * @param writer The pretty writer to receive output
   */
  public void writeDoctype( String name, Locale locale, String publicId,
                            String systemID, String subset,
                            PrettyWriter writer )
  throws IOException
  {
    // A null name writes nothing at all.
    if ( name != null )
    {
      writer.writeText( "<!DOCTYPE " );
      writer.writeText( applyCase( name, locale ) );
      boolean hasSystemId = TextUtils.isNotEmpty( (CharSequence)systemID );
      // A public ID is written only together with a non-empty system ID, so a public ID on its own
      // is dropped.
      if ( hasSystemId )
      {
        if ( TextUtils.isNotEmpty( (CharSequence)publicId ) )
        {
          writer.writeText( " PUBLIC " );
          // The constant 24 in the width test below counts the fixed characters: 10 for "<!DOCTYPE
          // ", 8 for " PUBLIC ", four quotes, the separating space and the closing '>'. For
          // example, name "html" with IDs of 25 and 40 characters gives 93, which breaks at a line
          // width of 80.
          writeUriLiteral( publicId, writer );
          //  Break the line and indent the system ID if the declaration
          //  would exceed the pretty print line width.
          if ( writer.isPrettyPrint() &&
               publicId.length() + systemID.length() + name.length() + 24 > writer.getLineWidth() )
          {
            writer.writeNewline();
            // This indent puts the system ID's opening quote under the public ID's opening quote.
            // For name "html" the indent is 22.
            int indent = 10 + 8 + name.length();
            for ( int i = 0; i < indent; i++ )
            {
              writer.writeChar( ' ' );
            }
          }
          else
          {
            writer.writeChar( ' ' );
          }
          writeUriLiteral( systemID, writer );
        }
        else
        {
          writer.writeText( " SYSTEM " );
          writeUriLiteral( systemID, writer );
        }
      }
      if ( TextUtils.isNotEmpty( (CharSequence)subset ) )
      {
        // After a system ID the bracket opens a new line; otherwise the subset itself starts on a
        // new line after " [".
        if ( hasSystemId )
        {
          writer.writeNewline();
          writer.writeChar( '[' );
        }
        else
        {
          writer.writeText( " [" );
          writer.writeNewline();
        }
        // The subset is written with attribute false, so its markup stays literal and characters
        // that cannot be written become a space.
        writeEscaped( subset, 0, subset.length(), false, false,
                      ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true,
                      writer, null, null, TextUtils.SPACE_STRING, null );
        writer.writeChar( ']' );
      }
      writer.writeChar( '>' );
    }
  }

  /**
   * Writes the name of an element opening tag, which may or may not be an
   * empty tag.
   *
   * @param name The tag's name
   * @param locale The locale for performing case mapping
   * @param writer The pretty writer to receive output
   */
  public void writeOpenTagName( String name, Locale locale,
                                PrettyWriter writer ) throws IOException
  {
    writer.writeChar( '<' );
    writer.writeText( applyCase( name, locale ) );
  }

  /**
   * Writes the end of an opening tag.  The writer may need to differentiate
   * between empty and non-empty elements, which is the responsibility of
   * the <code>writeEmptyTagEnd()</code> method.
   *
   * @param writer The pretty writer to receive output
   */
  public void writeOpenTagEnd( PrettyWriter writer ) throws IOException
  {
    writer.writeChar( '>' );
  }

  /**
   * Writes an element closing tag.
   *
   * @param name The element name
   * @param locale The locale for performing case mapping
   * @param writer The pretty writer to receive output
   */
  public void writeCloseTag( String name, Locale locale,
                             PrettyWriter writer ) throws IOException
  {
    writer.writeText( "</" );
    writer.writeText( applyCase( name, locale ) );
    writer.writeChar( '>' );
  }

  /**
   * Writes the end of an tag with empty content, either an element or
   * a processing instruction.  If the serialization format distinguishes
   * between empty and non-empty tags, this method should assume that
   * it will be called when the schema requires such a tag.  In other words,
   * there is no need for <code>MarkupSerializer</code> to assume any
   * knowledge about whether the tag is empty.
   *
   * @param writer The pretty writer to receive output
   */
  public void writeEmptyTagEnd( PrettyWriter writer ) throws IOException
  {
    if ( emptyTagSpace )
    {
      writer.writeText( " />" );
    }
    else
    {
      writer.writeText( "/>" );
    }
  }

  /**
   * Writes a text string such as a node's value.
   *
   * @param value The text string to write
   * @param rawText <code>true</code> to write <code>value</code> without breaking it at
   * whitespace, otherwise <code>false</code>
   * @param attribute <code>true</code> to escape markup characters in <code>value</code>,
   * otherwise false
   * @param writer The pretty writer to receive output
   * @param markers A list of position markers to be written, or <code>null</code>
   */
  public void writeText( String value, boolean rawText, boolean attribute,
                         PrettyWriter writer, List markers ) throws IOException
  {
    // In pretty mode each whitespace character is dropped and writer.writeSpace() is called in its
    // place, so the writer may break lines there. Two adjacent spaces give two calls with an empty
    // segment between. Only with attribute true are '&', '<' and '>' escaped; '"' is never escaped
    // here.
    if ( !rawText && writer.isPrettyPrint() )
    {
      int start = 0;
      int length = value.length();
      for ( int i = 0; i < length; i++ )
      {
        char ch = value.charAt( i );
        if ( ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' )
        {
          writeEscaped( value, start, i, attribute, false,
                        ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true,
                        writer, null, null, TextUtils.NBSP_STRING, markers );
          writer.writeSpace();
          start = i + 1;
        }
      }
      writeEscaped( value, start, length, attribute, false,
                    ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true,
                    writer, null, null, TextUtils.NBSP_STRING, markers );
    }
    else
    {
      writeEscaped( value, 0, value.length(), attribute, false,
                    ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true,
                    writer, null, null, TextUtils.NBSP_STRING, markers );
    }
  }

  /**
   * Writes a character data section (a.k.a. CDATA section), which embeds unparsed data,
   * including angle brackets and ampersands.
   *
   * @param value The contents of the CDATA section
   * @param writer The writer to receive output
   * @param markers A list of position markers to be written, or <code>null</code>
   * @throws java.io.IOException if there is a I/O problem writing the CDATA section
   */
  public void writeCData( String value, PrettyWriter writer, List markers ) throws IOException
  {
    writer.writeText( "<![CDATA[" );
    // "]]>" in the data would end the section early, so it is split as "]]" + "]]><![CDATA[" +
    // ">". For example "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>". Mask 0 leaves '&'
    // and '<' literal. A character the encoding cannot hold becomes a reference wrapped in "]]>"
    // and "<![CDATA[", because references are not recognized inside CDATA.
    writeDelimited( value, "]]>", "]]]]><![CDATA[>", true, 0, false,
                    writer, "]]>", "<![CDATA[", TextUtils.NBSP_STRING, markers );
    writer.writeText( "]]>" );
  }

  /**
   * Writes a comment section.
   *
   * @param value The comment
   * @param writer The pretty writer to receive output
   * @param markers A list of position markers to be written, or <code>null</code>
   */
  public void writeComment( String value, PrettyWriter writer, List markers ) throws IOException
  {
    writer.writeText( "<!--" );
    // A "-->" in the text would close the comment, so it becomes three spaces. With attribute
    // false the mask has no effect: '&' and '<' stay literal, and characters that cannot be
    // written become a single space.
    writeDelimited( value, "-->", "   ", false,
                    ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true, writer,
                    null, null, " ", markers );
    writer.writeText( "-->" );
  }

  /**
   * Writes a processing instruction as a declaration tag.
   *
   * @param target The PI target word
   * @param data The rest of the PI following the target word, or a zero-length
   * string if the PI ends immediately
   * @param writer The pretty writer to receive output
   * @param markers A list of position markers to be written, or <code>null</code>
   */
  public void writeProcessingInstruction( String target, String data,
                                          PrettyWriter writer, List markers ) throws IOException
  {
    writer.writeText( "<?" );
    // "?>" in the target or data would end the instruction, so it becomes two spaces. Markers are
    // passed only with data, so their offsets are relative to data.
    writeDelimited( target, "?>", "  ", false,
                    ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true, writer,
                    null, null, " ", null );
    // data must not be null. An empty string writes no separating space, giving "<?target?>".
    if ( data.length() > 0 )
    {
      writer.writeChar( ' ' );
      writeDelimited( data, "?>", "  ", false,
                      ESCAPE_AMP | ESCAPE_LT | ESCAPE_GT, true, writer,
                      null, null, " ", markers );
    }
    writer.writeText( "?>" );
  }

  /**
   * Writes an attribute using the current escaping strategy.
   *
   * @param name The attribute's name
   * @param value The attribute's value
   * @param writer The pretty writer to receive output
   */
  public void writeAttribute( String name, String value, PrettyWriter writer )
  throws IOException
  {
    writer.writeText( name );
    writer.writeText( "=\"" );
    if ( value != null )
    {
      // content is true here, so every character below 0x20, line breaks included, is written as a
      // reference unless the entity table names it. A newline becomes "&#xa;", which survives the
      // attribute-value normalization that would turn a literal line break into a space. '>' is
      // not in the mask and stays literal.
      writeEscaped( value, 0, value.length(), true, true,
                    ESCAPE_AMP | ESCAPE_LT | ESCAPE_QUOT, true,
                    writer, null, null, null, null );
    }
    writer.writeChar( '"' );
  }

  /**
   * Writes <code>value</code> from <code>start</code> to <code>end</code>, replacing
   * characters with markup-safe escape sequences as necessary.
   * @param value The markup text to be escaped
   * @param start The beginning of the substring to be written, inclusive
   * @param end The end of the substring to be written, non-inclusive
   * @param attribute <code>true</code> to escape markup characters and write characters that
   * cannot be written literally as references, otherwise <code>false</code>
   * @param content <code>true</code> if control characters, including line breaks, may not
   * be written literally, otherwise <code>false</code>
   * @param mask The escape masks of the characters to be escaped
   * @param literal <code>true</code> to allow all legal literals
   * @param writer The pretty writer to receive output
   * @param open A sequence to be written before character references, or <code>null</code>
   * @param close A sequence to be written after character references, or <code>null</code>
   * @param nbsp A sequence to be written in place of characters that cannot be written, or
   * <code>null</code>
   * @param markers The list of position markers to be written, or null
   */
  private void writeEscaped( String value, int start, int end,
                             boolean attribute,
                             boolean content,
                             int mask,
                             boolean literal,
                             PrettyWriter writer,
                             String open,
                             String close,
                             String nbsp,
                             List markers ) throws IOException
  {
    // Markers are matched by offset into value. A marker at an offset in [start, end) is written
    // just before its character, and one at end after the last character.
    for ( int i = start; i < end; i++ )
    {
      //  Write any markers at the current position
      writeMarkersAt( markers, i, writer );
      char ch = value.charAt( i );
      //  Ensure character is valid in the particular XML version
      if ( isValidChar( ch ) )
      {
        // Only in attribute mode are markup characters escaped by mask and unwritable characters
        // turned into references. Otherwise mask, open and close are ignored and such characters
        // are replaced by nbsp.
        if ( attribute )
        {
          switch ( ch )
          {
            case '&':
              //  Only escape ampersand with a mask bit
              if ( ( mask & ESCAPE_AMP ) != 0 )
              {
                writer.writeText( "&amp;" );
                continue;
              }
              break;
            case '<':
              //  Only escape less-than with a mask bit
              if ( ( mask & ESCAPE_LT ) != 0 )
              {
                writer.writeText( "&lt;" );
                continue;
              }
              break;
            case '>':
              //  Only escape greater-than with a mask bit
              if ( ( mask & ESCAPE_GT ) != 0 )
              {
                writer.writeText( "&gt;" );
                continue;
              }
              break;
            case '\"':
              //  Only escape quote with a mask bit
              if ( ( mask & ESCAPE_QUOT ) != 0 )
              {
                writer.writeText( "&quot;" );
                continue;
              }
              break;
            case '\'':
              //  Only escape apostrophe with a mask bit
              if ( ( mask & ESCAPE_APOS ) != 0 )
              {
                writer.writeText( "&apos;" );
                continue;
              }
              break;
          }
          //  So far so good: character not an escapable character
          if ( isWritableChar( ch, content, literal ) )
          {
            writer.writeChar( ch );
          }
          else
          {
            // A named entity from the table takes precedence over a numeric reference. Hex digits
            // are lower case, so 0xA9 without an entity gives "&#xa9;".
            String entity = getEntityName( ch );
            if ( entity != null )
            {
              writer.writeText( open );
              writer.writeChar( '&' );
              writer.writeText( entity );
              writer.writeChar( ';' );
              writer.writeText( close );
            }
            else
            {
              writer.writeText( open );
              writer.writeText( "&#x" );
              writer.writeText( Integer.toHexString( ch ) );
              writer.writeChar( ';' );
              writer.writeText( close );
            }
          }
        }
        else
        {
          if ( isWritableChar( ch, content, literal ) )
          {
            writer.writeChar( ch );
          }
          //  Now we have an unrepresentable character
          else
          {
            writer.writeText( nbsp );
          }
        }
      }
      //  This may be a non-BMP character represented as a surrogate pair
      else
      {
        // A valid surrogate pair is always written as one hexadecimal reference, whatever the
        // encoding or entity table hold. For example U+1F600 becomes "&#x1f600;", and both UTF-16
        // units are consumed.
        int code = getSupplementalCodePoint( value, i );
        if ( code != 0 )
        {
          //  Also skip the low surrogate character in the source string
          i++;
          writer.writeText( open );
          writer.writeText( "&#x" );
          writer.writeText( Integer.toHexString( code ) );
          writer.writeChar( ';' );
          writer.writeText( close );
        }
        else
        {
          // An unpaired surrogate or a character invalid in the XML version is replaced by nbsp,
          // in attribute mode too.
          writer.writeText( nbsp );
        }
      }
    }
    writeMarkersAt( markers, end, writer );
  }

  /**
   * Scans the whole list for each position, so cost grows with text length times marker count.
   * Markers sharing an offset are added in list order, and every element must be a PositionMarker.
   */
  private void writeMarkersAt( List markers,
                               int end,
                               PrettyWriter writer ) throws IOException
  {
    if ( markers != null )
    {
      int size = markers.size();
      for ( int i = 0; i < size; i++ )
      {
        PositionMarker marker = (PositionMarker)markers.get( i );
        if ( marker.getOffset() == end )
        {
          writer.addMarker( marker );
        }
      }
    }
  }

  /**
   * Splits value at each occurrence of find and writes replace literally in its place; a null
   * value writes nothing. content is always false for the pieces.
   */
  private void writeDelimited( String value,
                               String find, String replace,
                               boolean attribute,
                               int mask,
                               boolean literal,
                               PrettyWriter writer,
                               String open,
                               String close,
                               String nbsp,
                               List markers ) throws IOException
  {
    if ( value != null )
    {
      int start = 0;
      int offset = value.indexOf( find );
      while ( offset != -1 )
      {
        writeEscaped( value, start, offset, attribute, false, mask, literal,
                      writer, open, close, nbsp, markers );
        writer.writeText( replace );
        start = offset + find.length();
        offset = value.indexOf( find, start );
      }
      writeEscaped( value, start, value.length(), attribute, false, mask,
                    literal, writer, open, close, nbsp, markers );
    }
  }

  /**
   * Returns <code>true</code> if <code>ch</code> can be serialized literally.
   * @param ch The character to be tested
   * @param attribute <code>true</code> if control characters, including line breaks,
   * may not be written literally
   * @param plain If <code>true</code>, all literal characters are allowed
   * @return <code>true</code> if <code>ch</code> can be written without
   * escaping and without using a character entity
   */
  private boolean isWritableChar( char ch, boolean attribute, boolean plain )
  {
    // Below 0x20 only tab, newline and carriage return pass, and none of them when the attribute
    // argument is true. Characters 0x20 to 0x7f are always writable.
    if ( ch < 0x20 )
    {
      if ( attribute )
      {
        return false;
      }
      else
      {
        return ch == '\n' || ch == '\r' || ch == '\t';
      }
    }
    else if ( ch > 0x7f )
    {
      // Above 0x7f the current encoding must hold the character. Without a usable encoder every
      // such character is escaped or replaced.
      return canEncodeChar( ch ) &&
             ( plain || isValidLiteral( ch ) );
    }
    else
    {
      return true;
    }
  }

  /**
   * Determines if <code>text</code> represents the start of a surrogate pair
   * at <code>offset</code>.
   * @param text The text to check for a surrogate pair
   * @param offset The location of the string at which a surrogate pair may begin
   * @return the non-BMP Unicode code point represented by the surrogate pair
   * or <code>0</code> if <code>offset</code> does not start a valid surrogate pair
   */
  private int getSupplementalCodePoint( String text, int offset )
  {
    char high = text.charAt( offset );
    if ( XMLChar.isHighSurrogate( high ) )
    {
      if ( offset + 1 < text.length() )
      {
        char low = text.charAt( offset + 1 );
        if ( XMLChar.isLowSurrogate( low ) )
        {
          int code = XMLChar.supplemental( high, low );
          if ( isValidChar( code ) )
          {
            return code;
          }
        }
      }
    }
    //  Otherwise, not a valid surrogate pair
    return 0;
  }

  /**
   * Writes <code>uri</code> as a URI literal delimited by quotation marks.
   *
   * @param uri The URI to write
   * @param writer The pretty writer to receive output
   */
  private void writeUriLiteral( String uri, PrettyWriter writer )
  throws IOException
  {
    writer.writeChar( '"' );
    int length = uri.length();
    for ( int i = 0; i < length; i++ )
    {
      char ch = uri.charAt( i );
      // A quote, a control character or anything above 0x7f becomes '%' plus the lower-case hex of
      // its UTF-16 unit. For example '"' gives "%22" and 'é' gives "%e9".
      if ( ch == '\"' || ch < 0x20 || ch > 0x7f )
      {
        writer.writeChar( '%' );
        writer.writeText( Integer.toHexString( ch ) );
      }
      else
      {
        writer.writeChar( ch );
      }
    }
    writer.writeChar( '"' );
  }

}
