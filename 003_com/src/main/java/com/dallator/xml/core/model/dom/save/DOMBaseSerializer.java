/*
 * Writes XML markup piece by piece to a Printer: the declaration, doctype, tags, text, CDATA,
 * comments, processing instructions and attributes. It applies the configured XML version,
 * encoding, tag-name case, DTD and style lookups, and entity names. All content passes through
 * writeEscaped, either directly or through writeWithReplacement. That method checks each character
 * against the XML version and the output charset, then escapes it, writes it literally, writes an
 * entity or character reference, or substitutes a replacement string. Along the way it hands the
 * printer every AdjustablePosition whose offset equals the current index, and the charset encoder
 * it relies on is built lazily and dropped when the encoding name changes.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.apache.xerces.util.XML11Char;
import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.text.charset.DocumentDecoder2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

/** Base class to serialize DOM nodes through a Printer.
 * 
 */
public class DOMBaseSerializer {


    

    
    public static final boolean USE_SPACE_ON_EMPTY_TAGS_DEFAULT = false;

    
    
    public static final int XML_VERSION_UNDEFINED = 0;
    public static final int XML_VERSION_1 = 1;
    public static final int XML_VERSION_1_1 = 2;
    public static final int XML_VERSION_DEFAULT = XML_VERSION_1;
    
    /**
     * Selects the character tables used by isValidChar and isValidLiteral. With any value other
     * than the two version constants, isValidChar is false for every code point, so every
     * character gets replaced.
     */
    private int xmlVersion = XML_VERSION_DEFAULT;

    
    
    public static final String ENCODING_DEFAULT = "UTF-8";
    
    private String encoding = ENCODING_DEFAULT;

    
    
    public static final int TAG_NAME_MODE_UNDEFINED = 0;
    public static final int TAG_NAME_MODE_NORMAL = 1;
    public static final int TAG_NAME_MODE_LOWERCASE = 2;
    public static final int TAG_NAME_MODE_UPPERCASE = 3;
    public static final int TAG_NAME_MODE_DEFAULT = TAG_NAME_MODE_NORMAL;
    
    
    
    /** Flag for less-than signs. */
    private static final int LT_FLAG = 0x0001;
    
    /** Flag for greater-than signs. */
    private static final int GT_FLAG = 0x0002;
    
    /** Flag for quotes. */
    private static final int QUOT_FLAG = 0x0004;
    
    /** Flag for apostrophes. */
    private static final int APOS_FLAG = 0x0008;
    
    /** Flag for ampersands. */
    private static final int AMP_FLAG = 0x0010;
    
    

    /**
     * Only element names in tags and in the DOCTYPE go through this mode; attribute names are
     * written unchanged.
     */
    private int tagNameMode = TAG_NAME_MODE_DEFAULT;
    private boolean useSpaceOnEmptyTags = USE_SPACE_ON_EMPTY_TAGS_DEFAULT;
    private DTDInfo dtdInfo;
    private StyleProvider styleProvider;
    private EntityConverter entityConverter;
    /**
     * canBeEncoded builds this from encoding on first use, and setEncoding clears it when the name
     * changes.
     */
    private CharsetEncoder encoder;

    

    public DOMBaseSerializer() {
        super();
    }

    
    
    public void setXMLVersion(int _value) {
        xmlVersion = _value;
    }
    
    public int getXMLVersion() {
        return xmlVersion;
    }
    
    /**
     * Returns the empty string for any version other than 1.0 and 1.1.
     */
    public String getVersionString() {
        String result = "";
        switch (xmlVersion) {
            case XML_VERSION_1:
            result = "1.0";
            break;

            case XML_VERSION_1_1:
            result = "1.1";
            break;
        }
        
        return result;
    }
    

    public boolean isValidChar(int cp) {
        boolean result = false;
        
        switch (xmlVersion) {
            case XML_VERSION_1:
            result = XMLChar.isValid(cp);
            break;

            case XML_VERSION_1_1:
            result = XML11Char.isXML11Valid(cp);
            break;
        }
        
        return result;
    }
    
    /**
     * In XML 1.0 every valid character may appear literally. Only 1.1 adds a further restriction,
     * and any other version gives false.
     */
    public boolean isValidLiteral(int cp) {
        boolean result = false;
        
        switch (xmlVersion) {
            case XML_VERSION_1:
            result = true;
            break;

            case XML_VERSION_1_1:
            result = XML11Char.isXML11ValidLiteral(cp);
            break;
        }
        
        return result;
    }
    
    

    public void setUseSpaceOnEmptyTags(boolean value) {
        useSpaceOnEmptyTags = value;
    }
    
    public boolean getUseSpaceOnEmptyTags() {
        return useSpaceOnEmptyTags;
    }



    public void setTageNameMode(int mode) {
        tagNameMode = mode;
    }
    
    public int getTagNameMode() {
        return tagNameMode; 
    }
    
    /**
     * Case conversion uses the given locale; any mode other than lowercase or uppercase returns
     * the name unchanged.
     */
    public String getTagName(String name, Locale locale) {
        switch (tagNameMode) {
            case TAG_NAME_MODE_LOWERCASE:
            return name.toLowerCase(locale);
            
            case TAG_NAME_MODE_UPPERCASE:
            return name.toUpperCase(locale);
        }

        return name;
    }
    


    public void setDTDInfo(DTDInfo info) {
        dtdInfo = info;
    }

    public DTDInfo getDTDInfo() {
        return dtdInfo;
    }
    
    /**
     * Without DTD info, this check and isEndTagRequired both answer false.
     */
    public boolean isEndTagForbidden(String name) {
        return (dtdInfo != null) && dtdInfo.isEndTagForbidden(name);
    }
    
    public boolean isEndTagRequired(String name) {
        return (dtdInfo != null) && dtdInfo.isEndTagRequired(name);
    }




    public void setStyleProvider(StyleProvider _styleProvider) {
        styleProvider = _styleProvider;
    }

    public StyleProvider getStyleProvider() {
        return styleProvider;
    }
    
    /**
     * Returns a fixed default when no style provider is set, otherwise the provider's answer;
     * getWhitespaceValue works the same way.
     */
    public short getDisplayValue(Node node) {
        short result = 230;
        if (styleProvider != null) {
            result = styleProvider.getDisplayValue(node);
        }
        return result;
    }
    
    public short getWhitespaceValue(Node node) {
        short result = 6;
        if (styleProvider != null) {
            result = styleProvider.getWhitespaceValue(node);
        }
        return result;
    }




    public void setEntityConverter(EntityConverter converter) {
        entityConverter = converter;
    }
    
    public EntityConverter getEntityConverter() {
        return entityConverter;
    }
    
    /**
     * Returns null when no converter is set, which makes writeEscaped fall back to a hexadecimal
     * character reference.
     */
    public String getEntityReferenceOfChar(char ch) {
        String result = null;
        
        if (entityConverter != null) {
            result = entityConverter.charToString(ch);
        }
        
        return result;
    }
    
    public char getCharOfEntityReference(String entityReference) {
        char result = 0;
        
        if (entityConverter != null) {
            result = entityConverter.stringToChar(entityReference);
        }
        
        return result;
    }


    

    /**
     * Only a different name discards the cached encoder, and canBeEncoded rebuilds it on the next
     * call.
     */
    public void setEncoding(String _encoding) {
        if (!SystemUtils.areEqual(_encoding, encoding)) {
            encoding = _encoding;
            encoder = null;
        }
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    
    
    /**
     * If the charset cannot be found or cannot encode, the encoder stays null and the lookup is
     * retried on every call. The answer is then false, so every character above 127 is written as
     * a reference or a replacement.
     */
    public boolean canBeEncoded(char ch) {
        if (encoder == null) {
            if (encoding != null) {
                Charset charset = DocumentDecoder2.lookupCharset(encoding, true);
                if (charset != null && charset.canEncode()) {
                    encoder = charset.newEncoder();
                }
            }
        }
        return (encoder != null) && encoder.canEncode(ch);
    }




    
    /**
     * The version is written as passed in, not taken from xmlVersion; a null encoding leaves out
     * the encoding attribute.
     */
    public void serializeXMLDeclaration(String version, String encoding, boolean standAlone, Printer printer) throws IOException {
        printer.string("<?xml version=\"");
        printer.string(version);
        printer.character('"');
        if (encoding != null) {
            printer.string(" encoding=\"");
            printer.string(encoding);
            printer.character('"');
        }
        if (standAlone) {
            printer.string(" standalone=\"yes\"");
        }
        printer.string("?>");
    }

    /**
     * Nothing is written when rootElementName is null. A public id is written only together with a
     * non-empty system id.
     */
    public void serializeDocumentType(String rootElementName, Locale locale, String publicId, String systemId, String internalSubset, Printer printer) throws IOException {
        if (rootElementName != null) {
            printer.string("<!DOCTYPE ");
            printer.string(getTagName(rootElementName, locale));
            
            // PUBLIC and SYSTEM identifiers
            boolean hasSystemId = StringUtils.isNotEmpty(systemId);
            if (hasSystemId) {
                if (StringUtils.isNotEmpty(publicId)) {
                    printer.string(" PUBLIC ");
                    writeQuotedLiteral(publicId, printer);
                    // Breaks the line when indenting is on and the three names plus a fixed margin
                    // of 24 exceed the printer's line width.
                    if (printer.getIndenting() && ((publicId.length() + systemId.length() + rootElementName.length() + 24) > printer.getLineWidth())) {
                        // too long - break line
                        printer.lineSeparator();
                        // Puts the system id's opening quote under the public id's opening quote.
                        // That quote sits after "<!DOCTYPE" (9), a space (1), the root name, a
                        // space (1), "PUBLIC" (6) and a space (1); for root name html the indent
                        // is 22.
                        int indent = 9 + 1 + 6 + 1 + 1 + rootElementName.length();
                        for (int c = 0; c < indent; c++) {
                            printer.character(' ');
                        }
                    }
                    else {
                        printer.character(' ');
                    }
                    writeQuotedLiteral(systemId, printer);
                }
                else {
                    printer.string(" SYSTEM ");
                    writeQuotedLiteral(systemId, printer);
                }
            }
            
            // Internal subset
            if (StringUtils.isNotEmpty(internalSubset)) {
                // With an external id the bracket opens on a new line. Without one, the bracket
                // follows the name and the subset starts on the next line.
                if (hasSystemId) {
                    printer.lineSeparator();
                    printer.character('[');
                }
                else {
                    printer.string(" [");
                    printer.lineSeparator();
                }
                // markup is false here, so the escape mask has no effect: the subset is copied as
                // is, and only characters that cannot be written become spaces.
                writeEscaped(internalSubset, 0, internalSubset.length(), false, false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, StringUtils.SPACE, null);
                printer.character(']');
            }
            
            printer.character('>');
        }
    }

    public void serializeTagStart(String name, Locale locale, Printer printer) throws IOException {
        printer.character('<');
        printer.string(getTagName(name, locale));
    }

    public void serializeEndOfOpenTag(Printer printer) throws IOException {
        printer.character('>');
    }

    public void serializeEndTag(String name, Locale locale, Printer printer) throws IOException {
        printer.string("</");
        printer.string(getTagName(name, locale));
        printer.character('>');
    }

    public void serializeEndOfEmptyTag(Printer printer) throws IOException {
        if (useSpaceOnEmptyTags) {
            printer.string(" />");
        }
        else {
            printer.string("/>");
        }
    }
    
    /**
     * With preserveBreaks set or indenting off, the text is written in one pass. Otherwise each
     * whitespace character becomes one printer.space() call so the printer can wrap between words;
     * "a  b" gives a, space, an empty segment, space, b.
     */
    public void serializeText(String text, boolean preserveBreaks, boolean preserveSpaces, Printer printer, List textBoundaries) throws IOException {
        if (preserveBreaks || !printer.getIndenting()) {
            // preserveSpaces goes in as the markup argument, so the escape mask applies only when
            // it is true. Characters that cannot be written become non-breaking spaces.
            writeEscaped(text, 0, text.length(), preserveSpaces, false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, StringUtils.NBSP, textBoundaries);
        }
        else {
            // scan words
            int lastSpace = 0;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t') || (c == '\f')) {
                    // space
                    writeEscaped(text, lastSpace, i, preserveSpaces, false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, StringUtils.NBSP, textBoundaries);
                    printer.space();                    
                    lastSpace = i + 1;
                }
            }
            // Writes the text after the last whitespace; writeEscaped's final step then reports
            // any boundary at the end offset of the text.
            writeEscaped(text, lastSpace, length, preserveSpaces, false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, StringUtils.NBSP, textBoundaries);
        }
    }


    
    public void serializeCDATASection(String content, Printer printer, List textBoundaries) throws IOException {
        printer.string("<![CDATA[");
        // markup is true with an empty escape mask, so no entities are produced. A character that
        // cannot be written becomes a character reference framed by "]]>" and "<![CDATA[", which
        // closes and reopens the section around it. Each "]]>" in the content is split across two
        // sections, so "a]]>b" is written as <![CDATA[a]]]]><![CDATA[>b]]>.
        writeWithReplacement(content, "]]>", "]]]]><![CDATA[>", true, 0, false, printer, "]]>", "<![CDATA[", StringUtils.NBSP, textBoundaries);
        printer.string("]]>");
    }


    
    public void serializeComment(String text, Printer printer, List textBoundaries) throws IOException {
        printer.string("<!--");
        // Each "-->" in the text becomes three spaces. With markup false nothing is escaped, and a
        // character that cannot be written becomes a single space.
        writeWithReplacement(text, "-->", "   ", false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, " ", textBoundaries);
        printer.string("-->");
    }


    
    public void serializePI(String target, String data, Printer printer, List textBoundaries) throws IOException {
        printer.string("<?");
        // The target is written without boundary reporting, so boundary offsets are matched
        // against the data string only.
        writeWithReplacement(target, "?>", "  ", false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, " ", null);
        if (data.length() > 0) {
            printer.character(' ');
            writeWithReplacement(data, "?>", "  ", false, LT_FLAG | GT_FLAG | AMP_FLAG, true, printer, null, null, " ", textBoundaries);
        }
        printer.string("?>");
    }

    
    
    public void serializeAttribute(String name, String content, Printer printer) throws IOException {
        // The name is written as given, without applying the tag-name mode.
        printer.string(name);
        printer.string("=\"");
        if (content != null) {
            // Escapes <, " and &, but leaves > and apostrophes literal. Control characters, line
            // breaks included, become references: a newline is written as &#xa; unless the entity
            // converter names it. A null value writes an empty pair of quotes.
            writeEscaped(content, 0, content.length(), true, true, LT_FLAG | QUOT_FLAG | AMP_FLAG, true, printer, null, null, null, null);
        }
        printer.character('"');
    }

    

    /**
     * start and end are indexes into s, and boundaries are matched against those same indexes, so
     * callers writing part of a string still use offsets into the whole string. A character is
     * escaped when markup is set and its flag is in escMask. Otherwise it is written literally if
     * isWritableChar allows, or else becomes an entity or hexadecimal reference (markup) or
     * replacementString (no markup).
     */
    private void writeEscaped(String s, int start, int end, boolean markup, boolean inAttribute, int escMask, boolean allowNonLiteral, Printer printer, String prefix, String suffix, String replacementString, List textBoundaries) throws IOException {
        for (int i = start; i < end; i++) {
            // Boundaries are emitted before the character at their offset, so a position equal to
            // i lands just ahead of that character in the output.
            writeBoundaryPoints(textBoundaries, i, printer);

            char ch = s.charAt(i);
            if (isValidChar(ch)) {
                if (markup) {
                    // observe escape rules
                    switch(ch) {
                        case '<':
                        if ((escMask & LT_FLAG) != 0) {
                            printer.string("&lt;");
                            // continue skips the literal-write step below, since the entity
                            // already stands for the character.
                            continue;
                        }
                        break;
                        
                        case '>':
                        if ((escMask & GT_FLAG) != 0) {
                            printer.string("&gt;");
                            continue;
                        }
                        break;
                        
                        case '\"':
                        if ((escMask & QUOT_FLAG) != 0) {
                            printer.string("&quot;");
                            continue;
                        }
                        break;
                        
                        case '\'':
                        if ((escMask & APOS_FLAG) != 0) {
                            printer.string("&apos;");
                            continue;
                        }
                        break;
                        
                        case '&':
                        if ((escMask & AMP_FLAG) != 0) {
                            printer.string("&amp;");
                            continue;
                        }
                        break;
                    }
                        
                    if (isWritableChar(ch, inAttribute, allowNonLiteral)) {
                        printer.character(ch);
                    }
                    else {
                        // write an entity or numeric character reference
                        String entReference = getEntityReferenceOfChar(ch);
                        // A named entity from the converter takes precedence over a numeric
                        // reference.
                        if (entReference != null) {
                            printer.string(prefix);
                            printer.character('&');
                            printer.string(entReference);
                            printer.character(';');
                            printer.string(suffix);
                        }
                        else {
                            printer.string(prefix);
                            printer.string("&#x");
                            // Integer.toHexString gives lowercase hex without padding, so U+00E9
                            // becomes &#xe9;.
                            printer.string(Integer.toHexString(ch));
                            printer.character(';');
                            printer.string(suffix);
                        }
                    }
                }
                else {
                    // not escaping - just write the character if possible
                    if (isWritableChar(ch, inAttribute, allowNonLiteral)) {
                        printer.character(ch);
                    }
                    else {
                        // use replacement string - and no prefix and suffix
                        printer.string(replacementString);
                    }

                }
            }
            else {
                // not a valid character on its own - possibly a surrogate pair
                int c = readSupplementalChar(s, i);
                if (c != 0) {
                    i++;
                    // write numeric character reference
                    printer.string(prefix);
                    printer.string("&#x");
                    printer.string(Integer.toHexString(c));
                    printer.character(';');
                    printer.string(suffix);
                }
                else {
                    // use replacement string - and no prefix and suffix
                    printer.string(replacementString);
                }
            }
        }
        
        // Reports boundaries at the end offset, which no loop pass reaches; for an empty range
        // this is the only check made.
        writeBoundaryPoints(textBoundaries, end, printer);
    }

    /**
     * Compares only the offset, not the container, and reports every listed position with a
     * matching offset in list order. Both ends of a collapsed range at that offset are reported.
     */
    private void writeBoundaryPoints(List boundaryPoints, int position, Printer printer) throws IOException {
        if (boundaryPoints != null) {
            int count = boundaryPoints.size();
            for (int i = 0; i < count; i++) {
                AdjustablePosition bp = (AdjustablePosition)boundaryPoints.get(i);
                if (bp.getRelatedOffset() == position) {
                    printer.boundaryPoint(bp);
                }
            }
        }
    }


    /**
     * Splits source at each occurrence of replace and writes the pieces through writeEscaped,
     * using offsets into source. Between the pieces it prints replacement as is, with no escaping
     * and no boundary check, so a boundary strictly inside a match is not reported. A null source
     * writes nothing.
     */
    private void writeWithReplacement(String source, String replace, String replacement, boolean markup, int escMask, boolean allowNonLiteral, Printer printer, String prefix, String suffix, String replacementString, List boundaryPoints) throws IOException {
        if (source != null) {
            int pos = 0;
            // Matches are found left to right without overlap, because each search resumes after
            // the previous match.
            int next = source.indexOf(replace);
            while (next != -1) {
                // write left of ocurrence
                writeEscaped(source, pos, next, markup, false, escMask, allowNonLiteral, printer, prefix, suffix, replacementString, boundaryPoints);
                printer.string(replacement);
                pos = next + replace.length();
                next = source.indexOf(replace, pos);
            }

            // write remaining text    
            writeEscaped(source, pos, source.length(), markup, false, escMask, allowNonLiteral, printer, prefix, suffix, replacementString, boundaryPoints);
        }
    }
    

        

    

    /**
     * Below 32, only newline, carriage return and tab pass, and only outside attributes. From 32
     * to 127 every character passes. Above 127 a character must be encodable in the output
     * charset, must pass isValidLiteral unless allowNonLiteral is set, and must not be U+00F7.
     */
    private boolean isWritableChar(char ch, boolean inAttribute, boolean allowNonLiteral) {
        if (ch < 32) {
            if (inAttribute) {
                // control characters are not allowed within attribute values (e.g. line breaks have to be encoded)
                return false;
            }
            else {
                return (ch == '\n') || (ch == '\r') || (ch == '\t');
            }
        }
        else if (ch > 127) {
            return canBeEncoded(ch) && (allowNonLiteral || isValidLiteral(ch)) && (ch != '\u00F7');
        }

        return true;
    }



    /**
     * Returns 0, which isValidChar never accepts, unless pos holds a high surrogate followed by a
     * low surrogate that together form a valid supplementary code point.
     */
    private int readSupplementalChar(String s, int pos) {
        char high = s.charAt(pos);
        if (XMLChar.isHighSurrogate(high)) {
            pos++;
            if (pos < s.length()) {
                char low = s.charAt(pos);
                if (XMLChar.isLowSurrogate(low)) {
                    int c = XMLChar.supplemental(high, low);
                    if (isValidChar(c)) {
                        return c;
                    }
                }
            }
        }

        return 0;
    }



    /**
     * Double quotes, control characters and non-ASCII characters become % followed by unpadded
     * hex, so a quote becomes %22 and a tab %9. Everything else, apostrophes included, is written
     * as is.
     */
    private void writeQuotedLiteral(String literal, Printer printer) throws IOException {
        printer.character('"');
        int length = literal.length();
        for (int pos = 0; pos < length; pos++) {
            char ch = literal.charAt(pos);
            if ((ch == '\"') || (ch < 32) || (ch > 127)) {
                // escape control characters, non-ASCII and quotes
                printer.character('%');
                printer.string(Integer.toHexString(ch));
            } else {
                // write data
                printer.character(ch);
            }
        }
        printer.character('"');
    }

}
