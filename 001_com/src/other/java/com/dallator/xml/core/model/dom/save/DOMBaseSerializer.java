package com.dallator.xml.core.model.dom.save;

import com.dallator.apache.xerces.util.XML11Char;
import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.encoding.CharsetMatcher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * Base class with helper methods for serializing DOM nodes to a printer.
 * 
 */
public class DOMBaseSerializer {

    /** Default for using a space before the slash of empty tags. */
    public static final boolean USE_SPACE_ON_EMPTY_TAGS_DEFAULT = false;

    /** Undefined XML version. */
    public final static int XML_VERSION_UNDEFINED = 0;

    /** XML Version 1.0. */
    public final static int XML_VERSION_1 = 1;

    /** XML Version 1.1. */
    public final static int XML_VERSION_1_1 = 2;

    /** Default value of the XML version. */
    public final static int XML_VERSION_DEFAULT = XML_VERSION_1;

    /** Default value of the encoding. */
    public final static String ENCODING_DEFAULT = "UTF-8";

    /** Encoder for the current output encoding (created lazily). */
    private CharsetEncoder encoder;

    /** Constant for undefined tag name mode, will take the tag name as used in the file. */
    public final static int TAG_NAME_MODE_UNDEFINED = 0;

    /** Constant for normal tag names, will take the tag name as used in the file. */
    public final static int TAG_NAME_MODE_NORMAL = 1;

    /** Constant for lowercase tag names, will write all tag names in lowercase. */
    public final static int TAG_NAME_MODE_LOWERCASE = 2;

    /** Constant for uppercase tag names, will write all tag names in uppercase. */
    public final static int TAG_NAME_MODE_UPPERCASE = 3;

    /** Default tag name mode. */
    public final static int TAG_NAME_MODE_DEFAULT = TAG_NAME_MODE_NORMAL;

    /** Flag to indicate whether empty tags (like &lt;TAG/&gt;) will be serialized with an additional space like this: &lt;TAG /&gt;. Default is false. */
    private boolean useSpaceOnEmptyTags = USE_SPACE_ON_EMPTY_TAGS_DEFAULT;

    /** Tag name mode, will indicate whether tag names are in normal, lower or upper case. */
    private int tagNameMode = TAG_NAME_MODE_DEFAULT;

    /** XML Version (1.0/1.1/..). */
    private int xmlVersion = XML_VERSION_DEFAULT;

    /** XML Encoding. */
    private String encoding = ENCODING_DEFAULT;

    /** The DTD object. */
    private DTDInfo dtdInfo;

    /** The style sheet supplier. */
    private StyleProvider styleProvider;

    /** The entity converter. */
    private EntityConverter entityConverter;

    /** Less than mask. */
    private final static int ESCAPE_LT = 0x01;

    /** Greater than mask. */
    private final static int ESCAPE_GT = 0x02;

    /** Quot mask. */
    private final static int ESCAPE_QUOT = 0x04;

    /** Apos mask. */
    private final static int ESCAPE_APOS = 0x08;

    /** Amp mask. */
    private final static int ESCAPE_AMP = 0x10;

    /** Sets the current XML version of the document (1.0, 1.1, etc). */
    public void setXMLVersion(int xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    /**
     * Returns the current XML version of the document (1.0, 1.1, etc).
     * @return Returns the current XML version of the document (1.0, 1.1, etc).
     */
    public int getXMLVersion() {
        return xmlVersion;
    }

    /** Returns the current XML version string (1.0, 1.1, etc). */
    public String getVersionString() {
        switch (xmlVersion) {
        case XML_VERSION_1:
            return "1.0";
        case XML_VERSION_1_1:
            return "1.1";
        default:
            // An unknown version yields an empty version string.
            return "";
        }
    }

    /**
     * Returns true if the given character is a valid char as part of the given XML document type.
     * @param ch the char to be checked
     * @return true if the character is a valid character
     */
    public boolean isValidChar(int ch) {
        switch (xmlVersion) {
        case XML_VERSION_1:
            return XMLChar.isValid(ch);
        case XML_VERSION_1_1:
            return XML11Char
                    .isXML11Valid(ch);
        default:
            // Under an unknown version no character is valid, so writeEscapedRange replaces every
            // character or writes it as a reference.
            return false;
        }
    }

    /**
     * Returns true if the given character is a valid character inside a quoted literal.
     * @param ch the character
     * @return true if the character is a valid character
     */
    public boolean isValidLiteral(int ch) {
        switch (xmlVersion) {
        case XML_VERSION_1:
            return true; // all characters are allowed, they are just escaped
        // if needed
        case XML_VERSION_1_1:
            // XML 1.1 forbids some characters in literals that 1.0 permits, so only 1.1 is checked
            // here.
            return XML11Char
                    .isXML11ValidLiteral(ch);
        default:
            return false;
        }
    }

    /**
     * Sets the use of a space for empty tags (like &lt;TAG /&gt;). Default is false.
     * @param useSpaceOnEmptyTags true or false
     */
    public void setUseSpaceOnEmptyTags(boolean useSpaceOnEmptyTags) {
        this.useSpaceOnEmptyTags = useSpaceOnEmptyTags;
    }

    /**
     * Gets the use of a space for empty tags (like &lt;TAG /&gt;). Default is false.
     * @return true or false
     */
    public boolean getUseSpaceOnEmptyTags() {
        return useSpaceOnEmptyTags;
    }

    /**
     * Sets the normal/lower/upper case mode of tags.
     * @param tagNameMode
     */
    public void setTageNameMode(int tagNameMode) {
        this.tagNameMode = tagNameMode;
    }

    /**
     * Returns the normal/lower/upper case mode of tags.
     * @return Returns the normal/lower/upper case mode of tags.
     */
    public int getTagNameMode() {
        return tagNameMode;
    }

    /**
     * Converts the given tag name to a tag name according to the current tag name mode of the serializer.
     * @param tagName tag name to be converted
     * @return converted tag name
     */
    public String getTagName(String tagName, Locale locale) {
        switch (tagNameMode) {
        case TAG_NAME_MODE_LOWERCASE:
            // The locale is passed so case mapping does not depend on the default locale.
            return tagName.toLowerCase(locale);
        case TAG_NAME_MODE_UPPERCASE:
            return tagName.toUpperCase(locale);
        default:
            return tagName;
        }
    }

    /**
     * Sets the used DTD info object.
     * @param dtdInfo DTD used for writing the file
     */
    public void setDTDInfo(DTDInfo dtdInfo) {
        this.dtdInfo = dtdInfo;
    }

    /**
     * Returns the used DTD info object.
     * @return returns the DTD used for this saving/serialization process
     */
    public DTDInfo getDTDInfo() {
        return dtdInfo;
    }

    /**
     * Check if an end tag is forbidden in the given case.
     * If a DTD is defined and it defines that an end tag is forbidden, this method will return true.
     * @param tagName tag name
     * @return true if the end tag is forbidden
     */
    public boolean isEndTagForbidden(String tagName) {
        if (dtdInfo != null) {
            return dtdInfo.isEndTagForbidden(tagName);
        } else {
            return false;
        }
    }

    /**
     * Check if an end tag is required in the given case.
     * If a DTD is defined and it defines that an end tag is required, this method will return true.
     * @param tagName tag name
     * @return true if the end tag is required
     */
    public boolean isEndTagRequired(String tagName) {
        if (dtdInfo != null) {
            return dtdInfo.isEndTagRequired(tagName);
        } else {
            return false;
        }
    }

    /**
     * Sets the used style sheet provider.
     * @param styleProvider style knowing object
     */
    public void setStyleProvider(StyleProvider styleProvider) {
        this.styleProvider = styleProvider;
    }

    /**
     * Returns the used style sheet provider.
     * @return returns the style sheet provider used
     */
    public StyleProvider getStyleProvider() {
        return styleProvider;
    }

    /**
     * Returns the current display value for the given node.
     * @param node node to be checked
     * @return current display value of the given node
     */
    public short getDisplayValue(Node node) {
        // With no style provider, 203 is returned as the display value.
        return (styleProvider != null) ? styleProvider
                .getDisplayValue(node) : 203;
    }

    /**
     * Returns the current white space value for the given node.
     * @param node to be checked
     * @return current white space value of the given node
     */
    public short getWhitespaceValue(Node node) {
        // With no style provider, 4 is returned as the white space value.
        return (styleProvider != null) ? styleProvider
                .getWhitespaceValue(node)
                : 4;
    }

    /**
     * Sets the entity converter used for this serialization process.
     * @param entityConverter entity converter
     */
    public void setEntityConverter(EntityConverter entityConverter) {
        this.entityConverter = entityConverter;
    }

    /**
     * Returns the entity converter used for this serialization process.
     * @return returns the current entity converter
     */
    public EntityConverter getEntityConverter() {
        return entityConverter;
    }

    /**
     * Returns the name of an entity reference of the given char. If no converter is defined or conversion is not possible, this method will return null.
     * @param chr char to be converted to an entity reference name
     * @return entity reference name without the surrounding entity markup (like 'nbsp' instead of '&amp;nbsp;')
     */
    public String getEntityReferenceOfChar(char chr) {
        if (entityConverter != null) {
            return entityConverter.charToString(chr);
        } else {
            return null;
        }
    }

    /**
     * Returns the character matching of the given name of an entity reference. If no converter is defined or conversion is not possible, this method will return 0.
     * @param name name of the entity reference without the surrounding entity markup (like 'nbsp' instead of '&amp;nbsp;')
     * @return char converted from the entity reference name or '\0' if conversion was not possible
     */
    public char getCharOfEntityReference(String name) {
        if (entityConverter != null) {
            return entityConverter.stringToChar(name);
        } else {
            return '\0';
        }
    }

    /**
     * Sets the encoding used for this serialization process. If the newer encoding differs from the former encoding, the encoder will be reset to null.
     * @param encoding encoding to be used
     */
    public void setEncoding(String encoding) {
        if (!SystemToolkit.objectEquals(encoding, this.encoding)) {
            this.encoding = encoding;
            // The encoder is dropped so canBeEncoded builds a new one for the new encoding on the
            // next call.
            encoder = null;
        }
    }

    /**
     * Gets the encoding used for this serialization process.
     * @return encoding used or null
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns true if the given character can be expressed in the current output encoding.
     * If the encoding is null or no encoder is available for it, this method will return false.
     * @param ch the character to be checked
     * @return true if the given character can be expressed in the current output encoding
     */
    public boolean canBeEncoded(char ch) {
        // The encoder is created on first use; an unknown charset, or one that cannot encode,
        // leaves it null so every non-ASCII character counts as unencodable and is tried again on
        // every call.
        if (encoder == null && encoding != null) {
            Charset charset = CharsetMatcher.forName(encoding);
            if (charset != null && charset.canEncode()) {
                encoder = charset.newEncoder();
            }
        }
        return encoder != null && encoder.canEncode(ch);
    }

    /*
     * Serialization methods
     */

    /**
     * Writes the XML declaration of the document.
     * @param version XML version string
     * @param encoding encoding to be declared (or null)
     * @param standalone if true, the output is tagged as standalone document
     * @param printer printer to write to
     * @throws IOException if writing went wrong
     */
    public void serializeXMLDeclaration(String version, String encoding,
            boolean standalone, Printer printer) throws IOException {
        printer.string("<?xml version=\"");
        printer.string(version);
        printer.character('"');
        if (encoding != null) {
            printer.string(" encoding=\"");
            printer.string(encoding);
            printer.character('"');
        }
        if (standalone) {
            printer.string(" standalone=\"yes\"");
        }
        printer.string("?>");
    }

    /**
     * Writes a document type declaration as string.
     * @param name name of the root element
     * @param locale locale used for the tag name conversion
     * @param publicId public id (or null)
     * @param systemId system id (or null)
     * @param internalSubset internal subset (or null)
     * @param printer printer to write to
     * @throws IOException if writing went wrong
     */
    public void serializeDocumentType(String name, Locale locale,
            String publicId, String systemId, String internalSubset,
            Printer printer) throws IOException {
        if (name != null) {

            printer.string("<!DOCTYPE ");
            printer.string(getTagName(name, locale));
            boolean hasSystemId = StringToolkit.hasContent(systemId);
            // Without a system id no external identifier is written, even if a public id is given.
            if (hasSystemId) {
                if (StringToolkit.hasContent(publicId)) {

                    printer.string(" PUBLIC ");

                    // public id
                    writeUriLiteral(publicId, printer);

                    // system id, on a new line if the declaration gets too long
                    if (printer.getIndenting()
                            && ((publicId.length() + systemId.length() + name
                                    .length())
                                    + 24 > printer
                                    .getLineWidth())) {
                        printer.lineSeparator();
                        // Indents the system id by the root name length plus 18 so it lines up
                        // under the public id.
                        int l = name.length() + 18;
                        for (int i = 0; i < l; i++) {
                            printer.character(' ');
                        }
                    } else {
                        printer.character(' ');
                    }
                    writeUriLiteral(systemId, printer);

                } else { // SYSTEM was given, only write system id
                    printer.string(" SYSTEM ");
                    writeUriLiteral(systemId, printer);
                }
            }
            if (StringToolkit.hasContent(internalSubset)) {

                // The bracket placement depends on whether an external identifier was written
                // before the subset.
                if (hasSystemId) {
                    printer.lineSeparator();
                    printer.character('[');
                } else {
                    printer.string(" [");
                    printer.lineSeparator();
                }
                // The internal subset is written without markup escaping; invalid characters
                // become a space.
                writeEscapedRange(internalSubset, 0, internalSubset.length(),
                        false, DOMBaseSerializer.ESCAPE_LT
                                | DOMBaseSerializer.ESCAPE_GT
                                | DOMBaseSerializer.ESCAPE_AMP, true,
                        printer, null, null, StringToolkit.STRING_SPACE, null);
                printer.character(']');
            }
            printer.character('>');
        }
    }

    public void serializeTagStart(String localName, Locale locale,
            Printer printer) throws IOException {
        printer.character('<');
        printer.string(getTagName(localName, locale));
    }

    public void serializeEndOfOpenTag(Printer printer) throws IOException {
        printer.character('>');
    }

    public void serializeEndTag(String localName, Locale locale,
            Printer printer) throws IOException {
        printer.string("</");
        printer.string(getTagName(localName, locale));
        printer.character('>');
    }

    public void serializeEndOfEmptyTag(Printer printer) throws IOException {
        // to be xml compliant the space is optional
        if (useSpaceOnEmptyTags) {
            printer.string(" />");
        } else {
            printer.string("/>");
        }
    }

    /**
     * Writes a text. If indenting is used and space is not preserved, whitespace characters are written as printer spaces.
     * @param content text to be written
     * @param preserveSpace if true, whitespace is written as is
     * @param printer printer to write to
     * @param boundaryPoints list of positions to be emitted during the output process
     * @throws IOException if writing went wrong
     */
    public void serializeText(String content, boolean preserveSpace,
            Printer printer, List boundaryPoints) throws IOException {
        // With indenting and no preserved space, each whitespace character becomes a printer space
        // so the printer can wrap lines there.
        if (preserveSpace || !printer.getIndenting()) {
            writeEscapedRange(content, 0, content.length(),
                    true, DOMBaseSerializer.ESCAPE_LT
                            | DOMBaseSerializer.ESCAPE_GT
                            | DOMBaseSerializer.ESCAPE_AMP, true, printer,
                    null, null, StringToolkit.STRING_NBSP, boundaryPoints);

        } else {
            int l = content.length();
            int prev = 0; // current start of string
            for (int i = 0; i < l; i++) {
                char chr = content.charAt(i);
                // Each whitespace character splits the text; e.g. "a b" writes "a", a space, then
                // "b".
                if (chr == ' ' || chr == '\n' || chr == '\r' || chr == '\t'
                        || chr == '\f') {

                    // output text
                    writeEscapedRange(content, prev, i,
                            true, DOMBaseSerializer.ESCAPE_LT
                                    | DOMBaseSerializer.ESCAPE_GT
                                    | DOMBaseSerializer.ESCAPE_AMP, true,
                            printer, null, null, StringToolkit.STRING_NBSP,
                            boundaryPoints);

                    // output space
                    printer.space();

                    // new start
                    prev = i + 1;
                }
            }

            // output last text (possibly the whole text if no whitespaces
            // were found)
            writeEscapedRange(content, prev, l,
                    true, DOMBaseSerializer.ESCAPE_LT
                            | DOMBaseSerializer.ESCAPE_GT
                            | DOMBaseSerializer.ESCAPE_AMP, true, printer,
                    null, null, StringToolkit.STRING_NBSP, boundaryPoints);

        }

    }

    /**
     * Writes an CDATA section at the current position.
     * @param cdata CDATA string to be written
     * @throws IOException if writing went wrong.
     */
    public void serializeCDATASection(String cdata, Printer printer,
            List boundaryPoints) throws IOException {
        printer.string("<![CDATA[");
        // A "]]>" inside the data splits the section as "]]]]><![CDATA[>", and unwritable
        // characters become references wrapped so they sit outside the CDATA.
        writeWithSeparator(cdata, "]]>", "]]]]><![CDATA[>", true, 0, false,
                printer, // no markups
                "]]>", "<![CDATA[", StringToolkit.STRING_NBSP, boundaryPoints);
        printer.string("]]>");
    }

    /**
     * Writes a comment at the current position. Occurrences of "--&gt;" are replaced by spaces.
     * @param comment comment to be written
     * @param printer printer to write to
     * @throws IOException if writing went wrong
     */
    public void serializeComment(String comment, Printer printer,
            List boundaryPoints) throws IOException {
        printer.string("<!--");
        // Each "-->" becomes three spaces, so the comment cannot end early.
        writeWithSeparator(comment, "-->", "   ",
                false, DOMBaseSerializer.ESCAPE_LT
                        | DOMBaseSerializer.ESCAPE_GT
                        | DOMBaseSerializer.ESCAPE_AMP, true, printer, null,
                null, " ", boundaryPoints);
        printer.string("-->");
    }

    /**
     * Writes a processing instruction.
     * @param target target to be written
     * @param content content of instruction
     * @throws IOException if writing went wrong
     */
    public void serializePI(String target, String content, Printer printer,
            List boundaryPoints) throws IOException {
        printer.string("<?");
        // Each "?>" in the target or content becomes two spaces, so the instruction cannot end
        // early; no boundary points are reported for the target.
        writeWithSeparator(target, "?>", "  ", false,
                DOMBaseSerializer.ESCAPE_LT | DOMBaseSerializer.ESCAPE_GT
                        | DOMBaseSerializer.ESCAPE_AMP, true, printer, null,
                null, " ", null);
        // The separating space is written only when there is content.
        if (content.length() > 0) {
            printer.character(' ');
            writeWithSeparator(content, "?>", "  ", false,
                    DOMBaseSerializer.ESCAPE_LT
                            | DOMBaseSerializer.ESCAPE_GT
                            | DOMBaseSerializer.ESCAPE_AMP, true, printer,
                    null, null, " ", boundaryPoints);
        }
        printer.string("?>");
    }

    /**
     * Writes an attribute at the current position. Attributes are written as [name]="[value]" (with escaped value signs) without line breaks.
     * @param localName name of the attribute
     * @param value value of the attribute
     * @param printer printer to write to
     * @throws IOException if writing went wrong
     */
    public void serializeAttribute(String localName, String value,
            Printer printer) throws IOException {
        printer.string(localName);
        printer.string("=\"");
        if (value != null) {
            // Only <, " and & are escaped; > and ' stay literal inside the double quoted value.
            writeEscapedRange(value, 0, value.length(), true, DOMBaseSerializer.ESCAPE_LT
                    | DOMBaseSerializer.ESCAPE_QUOT
                    | DOMBaseSerializer.ESCAPE_AMP, true, printer, null, null, null, null);
        }
        printer.character('"');
    }

    // ======================================= private serialization methods
    // =================================================

    /**
     * Writes a character range of the given string forming a valid XML string. Characters can be escaped or not.
     * @param charRange string to be written
     * @param start sub string start
     * @param end sub string end
     * @param doMarkup if true, markup characters are escaped according to the flags and unencodable characters are written as references
     * @param flags specifies which characters should be escaped (ESCAPE_* constants)
     * @param ignoreLiteralCheck if true, characters are not checked for being valid literals
     * @param printer printer to write to
     * @param markupPrefix string written before a character reference
     * @param markupPostfix string written after a character reference
     * @param charErrorReplacement string written instead of a character that cannot be written
     * @param boundaryPoints list of positions to be emitted during the output process
     */
    private void writeEscapedRange(String charRange, int start, int end,
            boolean doMarkup, int flags, boolean ignoreLiteralCheck,
            Printer printer, String markupPrefix, String markupPostfix,
            String charErrorReplacement, List boundaryPoints)
            throws IOException {
        for (int i = start; i < end; i++) {

            // Boundary points are emitted before the character at their offset, and once more at
            // end, so a position equal to end is also reported.
            if (boundaryPoints != null) {
                emitBoundaryPoints(boundaryPoints, i, printer);
            }

            char chr = charRange.charAt(i);

            // 2.2 Character Range
            // #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] |
            // [#x10000-#x10FFFF]

            // valid single character?
            if (isValidChar(chr)) { // single char

                // A markup character whose flag is not set falls through to the normal writability
                // check.
                if (doMarkup) {
                    switch (chr) {
                    case '<':
                        if ((flags & ESCAPE_LT) != 0) {
                            printer.string("&lt;");
                            continue;
                        }
                        break;
                    case '>':
                        if ((flags & ESCAPE_GT) != 0) {
                            printer.string("&gt;");
                            continue;
                        }
                        break;
                    case '\'':
                        if ((flags & ESCAPE_APOS) != 0) {
                            printer.string("&apos;");
                            continue;
                        }
                        break;
                    case '"':
                        if ((flags & ESCAPE_QUOT) != 0) {
                            printer.string("&quot;");
                            continue;
                        }
                        break;
                    case '&':
                        if ((flags & ESCAPE_AMP) != 0) {
                            printer.string("&amp;");
                            continue;
                        }
                        break;
                    }

                    if (isWritableChar(chr, ignoreLiteralCheck)) {
                        printer.character(chr);
                    } else { // a Unicode char that cannot be converted to
                        // the destination encoding?
                        // ==> try to write an entity reference for it
                        String entityRef = getEntityReferenceOfChar(chr);
                        // Prefix and postfix are written around the reference; printer.string
                        // receives null when the caller passes none.
                        if (entityRef != null) {
                            printer.string(markupPrefix);
                            printer.character('&');
                            printer.string(entityRef);
                            printer.character(';');
                            printer.string(markupPostfix);
                        } else { // no entity reference possible, convert to
                            // hex &#xABCD; string
                            printer.string(markupPrefix);
                            printer.string("&#x");
                            // The reference uses lowercase hex without padding, e.g. an e with
                            // acute accent gives "&#xe9;".
                            printer.string(Integer.toHexString(chr));
                            printer.character(';');
                            printer.string(markupPostfix);
                        }
                    }
                } else { // raw string
                    if (isWritableChar(chr, ignoreLiteralCheck)) {
                        printer.character(chr);
                    } else {
                        printer.string(charErrorReplacement);
                    }
                }
            } else { // is not a valid char
                // maybe we are at the begin of a supplemental char?
                int supChar = readSupplementalChar(charRange, i);
                // i++ skips the low surrogate, which was already used to build the code point.
                if (supChar != 0) { // ok, found supplemental char
                    // skip the second character of the supplemental char
                    i++;

                    // write it as a hex character reference
                    printer.string(markupPrefix);
                    printer.string("&#x");
                    printer.string(Integer.toHexString(supChar));
                    printer.character(';');
                    printer.string(markupPostfix);

                } else { // invalid char couldn't be converted to a
                    // supplemental char
                    // ==> replace invalid char
                    printer.string(charErrorReplacement);
                }
            }
        }

        if (boundaryPoints != null) {
            emitBoundaryPoints(boundaryPoints, end, printer);
        }

    }

    private void emitBoundaryPoints(List boundaryPoints, int offset,
            Printer printer) throws IOException {
        // emit all boundary points found for this position
        if (boundaryPoints != null) {
            int l = boundaryPoints.size();
            for (int j = 0; j < l; j++) {
                AdjustablePosition point = (AdjustablePosition) boundaryPoints
                        .get(j);
                // Positions are matched on offset only, not on container, so the caller must pass
                // only the positions that belong to the text being written.
                if (point.getRelatedOffset() == offset) {
                    printer.boundaryPoint(point);
                }
            }
        }
    }

    /**
     * Writes the given string, replacing every occurrence of the separator by the given replacement.
     * The parts between the separators are written by writeEscapedRange.
     * @param str string to be written
     * @param separator separator to be replaced
     * @param replaceBy replacement for the separator
     * @param doMarkup if true, markup characters are escaped according to the flags
     * @param flags specifies which characters should be escaped (ESCAPE_* constants)
     * @param ignoreLiteralCheck if true, characters are not checked for being valid literals
     * @param printer printer to write to
     * @param markupPrefix string written before a character reference
     * @param markupPostfix string written after a character reference
     * @param charErrorReplacement string written instead of a character that cannot be written
     * @param boundaryPoints list of boundary points or ranges to be emitted during the output process
     */
    private void writeWithSeparator(String str, String separator,
            String replaceBy, boolean doMarkup, int flags,
            boolean ignoreLiteralCheck, Printer printer, String markupPrefix,
            String markupPostfix, String charErrorReplacement,
            List boundaryPoints) throws IOException {

        if (str != null) {
            int from = 0;
            // Each separator found is removed and the replacement is written in its place; the
            // text between is written by writeEscapedRange.
            int index = str.indexOf(separator);
            while (index != -1) {
                writeEscapedRange(str, from, index, doMarkup, flags,
                        ignoreLiteralCheck, printer, markupPrefix,
                        markupPostfix, charErrorReplacement, boundaryPoints);
                printer.string(replaceBy);
                from = index + separator.length();
                index = str.indexOf(separator, from);
            }
            writeEscapedRange(str, from, str.length(), doMarkup, flags,
                    ignoreLiteralCheck, printer, markupPrefix, markupPostfix,
                    charErrorReplacement, boundaryPoints);
        }
    }

    /**
     * Checks if the given unicode char can be written to the output directly in the current character encoding.
     * @param chr the character to be tested
     * @param ignoreLiteralCheck if true, the character is not checked for being a valid literal
     * @return true if the character can be written directly; else false
     */
    private boolean isWritableChar(char chr,
            boolean ignoreLiteralCheck) {
        // Control characters below 0x20 other than tab, newline and carriage return are never
        // writable.
        if (chr < 0x20) { // check for tab (9), newline (10), carriage return
            // (13)
            if ((chr == 0x09) || (chr == 0x0A) || (chr == 0x0D)) {
                return true;
            }
        } else if (chr > 0x007F) { // the high range will be checked by
            // the encoder
            return canBeEncoded(chr)
                    && (ignoreLiteralCheck || isValidLiteral(chr))
                    && (chr != 0x00f7); // the division sign is never written directly
        } else { // simple low ascii character => writable
            return true;
        }

        return false;
    }

    /**
     * Reads a supplemental character starting from the string[current] character position. If no valid supplemental char can be read,
     * this method will return 0.
     * @param str string to read from
     * @param current start position of the character
     * @return returns the unicode number of the supplemental character or 0 if none can be read
     */
    private int readSupplementalChar(String str, int current) {

        // a supplementary character is stored in UTF-16 as a pair of a
        // high surrogate (0xD800 .. 0xDBFF) and a low surrogate
        // (0xDC00 .. 0xDFFF)

        char ch = str.charAt(current);
        // A high surrogate as the last character, or without a following low surrogate, gives 0
        // and is replaced as an invalid character.
        if (XMLChar
                .isHighSurrogate(ch)
                && (current + 1) < str.length()) {
            char lsurr = str.charAt(current + 1);
            if (!XMLChar
                    .isLowSurrogate(lsurr)) {
                return 0;
            }
            int supplemental = XMLChar
                    .supplemental(ch, lsurr);
            // The code point must also be valid for the current XML version.
            if (!isValidChar(supplemental)) {
                return 0;
            }
            return supplemental;
        }

        return 0;
    }

    private void writeUriLiteral(String uri, Printer printer)
            throws IOException {
        printer.character('"');
        int l = uri.length();
        for (int i = 0; i < l; i++) {
            char c = uri.charAt(i);
            // Quotes, control characters and non-ASCII characters become % and their hex value
            // with no padding, e.g. a quote gives "%22" and a tab "%9".
            if (c != '"' && c >= 0x20 && c <= 0x7F) {
                printer.character(c);
            } else {
                printer.character('%');
                printer.string(Integer.toHexString(c));
            }
        }
        printer.character('"');
    }

}
