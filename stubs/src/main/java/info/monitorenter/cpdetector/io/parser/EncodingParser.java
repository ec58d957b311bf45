// Stand-in for the parser of the cpdetector code page detector (no registry serves it), called by the
// XML and HTML charset detectors: called members only. It finds the encoding that a document declares
// in its XML declaration or in an HTML meta element.
package info.monitorenter.cpdetector.io.parser;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the declared encoding of a document: the <code>encoding</code> pseudo-attribute of the XML
 * declaration, else the <code>charset</code> attribute of a <code>meta</code> element or the charset
 * parameter in the <code>content</code> attribute of a Content-Type <code>meta</code> element, as long
 * as the element comes before the document body.
 */
public class EncodingParser {

    private static final Pattern XML_DECLARATION = Pattern.compile(
            "^\\s*<\\?xml\\s[^>]*?\\bencoding\\s*=\\s*([\"'])\\s*([^\"']+?)\\s*\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET_ATTRIBUTE = Pattern.compile(
            "\\bcharset\\s*=\\s*(?:([\"'])\\s*([^\"']+?)\\s*\\1|([^\\s\"'>/]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_ATTRIBUTE = Pattern.compile(
            "\\bcontent\\s*=\\s*([\"'])([^\"']*)\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET_PARAMETER = Pattern.compile(
            "\\bcharset\\s*=\\s*([^\\s;,]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    private final EncodingLexer lexer;

    public EncodingParser(EncodingLexer lexer) {
        this.lexer = lexer;
    }

    /**
     * @return the declared encoding name, or <code>null</code> if the document declares none.
     */
    public String htmlDocument() throws IOException {
        String markup = lexer.readMarkup();
        Matcher xml = XML_DECLARATION.matcher(markup);
        if (xml.find()) {
            return xml.group(2);
        }
        String head = COMMENT.matcher(markup).replaceAll("");
        Matcher body = BODY.matcher(head);
        if (body.find()) {
            head = head.substring(0, body.start());
        }
        Matcher meta = META.matcher(head);
        while (meta.find()) {
            String attributes = meta.group(1);
            Matcher content = CONTENT_ATTRIBUTE.matcher(attributes);
            String attributesOutsideContent = content.find()
                    ? attributes.substring(0, content.start()) + attributes.substring(content.end()) : attributes;
            Matcher charset = CHARSET_ATTRIBUTE.matcher(attributesOutsideContent);
            if (charset.find()) {
                return charset.group(2) != null ? charset.group(2) : charset.group(3);
            }
            if (content.find(0)) {
                Matcher parameter = CHARSET_PARAMETER.matcher(content.group(2));
                if (parameter.find()) {
                    return parameter.group(1);
                }
            }
        }
        return null;
    }
}
