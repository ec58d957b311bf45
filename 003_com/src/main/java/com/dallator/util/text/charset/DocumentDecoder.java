/*
 * Decodes document bytes from an array, stream or URL connection into text. Fluent setters record
 * the source, expected length, declared and fallback encodings, sniffing scope and hint stage. The
 * first call to getCharset, getEncodingName, getReader, getText or getUrl reads up to one buffer
 * of data, notes any byte order mark and runs detection, caching the charset. Detection tries the
 * declared encoding, the byte order mark, encodings declared in CSS, XML or HTML content, a
 * pure-ASCII check, ICU4J statistics and the fallback, in that order; withHint moves the fallback
 * earlier, and UTF-8 is used when nothing resolves.
 */
package com.dallator.util.text.charset;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.dallator.util.CollectionUtils;
import com.dallator.util.IoUtil;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.MimeType;
import com.dallator.util.NumberFormatter;
import com.dallator.util.StringUtils;
import com.dallator.util.text.charset.DocumentDecoder2.SniffMode;
import com.dallator.util.url.UrlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Detects the encoding of document data and decodes it. */
public class DocumentDecoder {

    /**
     * One mebibyte (1,048,576 bytes) is the most data read up front for detection, and a read that
     * fills it exactly is taken to mean more data may follow.
     */
    private static final int BUFFER_SIZE = 1048576;

    /**
     * Records which stage chose the charset. BOM keeps its uppercase name in log text while the
     * others print in lowercase.
     */
    enum DetectionSource {
        NONE,
        HINT,
        HEURISTICS,
        CONTENT,
        BOM,
        OVERRIDE;

        @Override
        public String toString() {
            return this == BOM ? super.toString() : super.toString().toLowerCase();
        }
    }


    /**
     * bytes holds the buffered data and length its valid count. Before reading, length is the
     * expected size, with zero or -1 meaning unknown. stream stays non-null only while unread data
     * may remain behind the buffer.
     */
    private byte[] bytes = null;
    private InputStream stream = null;
    private int length = -1;

    private String declaredEncoding = null;
    private String fallbackEncoding = null;
    /**
     * Stays -1 until detectBom runs, then holds the number of leading bytes to skip, which is zero
     * when there is no mark.
     */
    private int bomLength = -1;
    private String bomCharsetName = null;

    private Charset charset = null;
    /**
     * Stage before which the fallback encoding is tried early. With null the fallback is tried
     * only after the heuristics.
     */
    private DetectionSource hintSource = null;
    private DetectionSource source = null;
    private SniffMode scope = DocumentDecoder2.SniffMode.ALL;

    private String encodingName = null;
    private String url = null;
    private final Log log = new Log();


    DocumentDecoder() {
    }


    /**
     * Runs only the byte order mark step, which reads the data. A nameless UTF-32 mark counts as
     * no mark here.
     */
    public boolean hasBom() throws IOException {
        if (source == null) {
            detectBom();
        }
        return !StringUtils.isEmpty(bomCharsetName);
    }

    public DetectionSource getSource() {
        return source;
    }

    /**
     * Returns the label that produced the charset, or the charset's own name when no label is
     * recorded, as after the pure-ASCII check.
     */
    public String getEncodingName() throws IOException {
        ensureDetected();
        if (!StringUtils.isEmpty(encodingName)) {
            return encodingName;
        } else if (charset != null) {
            return charset.name();
        } else {
            return null;
        }
    }


    public Charset getCharset() throws IOException {
        ensureDetected();
        return charset;
    }


    /**
     * Clears bytes, so it works once per decoder and getText afterwards has no buffer. The buffer
     * is wrapped past the mark and, when the stream was not fully read, chained ahead of the
     * remaining stream, which is wrapped in a BufferedInputStream unless it already buffers.
     */
    public Reader getReader() throws IOException {
        ensureDetected();
        InputStream input = new ByteArrayInputStream(bytes, bomLength, length - bomLength);
        bytes = null;
        if (stream != null) {
            // Re-join the buffered data with the rest of the stream
            input = new SequenceInputStream(input, (stream instanceof BufferedInputStream || stream instanceof ByteArrayInputStream) ? stream : new BufferedInputStream(stream, BUFFER_SIZE));
            stream = null;
        }
        return new InputStreamReader(input, charset);
    }


    public String getText() throws IOException {
        ensureDetected();
        String text;
        // A full buffer may leave data in the stream, so the text goes through getReader. A
        // shorter read holds all the data: 500 bytes with a 3-byte UTF-8 mark decode bytes 3 to
        // 499.
        if (length == BUFFER_SIZE) {
            // might have "rest data"
            text = IoUtils.readText(getReader(), true);
        } else {
            text = new String(bytes, bomLength, length - bomLength, charset);
        }
        logDocumentSize(text, log, null);
        return text;
    }


    public String getUrl() throws IOException {
        ensureDetected();
        return url;
    }


    /**
     * Logs the length in code points at INFO through the given Log, or through a temporary Log
     * bound to logger when log is null. Nothing is logged when both are null, and the message is
     * passed as a supplier.
     */
    public static void logDocumentSize(String content, Log log, Logger logger) {
        Log temp;
        if (log == null && logger != null) {
            temp = new Log();
            temp.setLogger(logger);
        } else {
            temp = log;
        }
        if (temp != null) {
            temp.logConditionally(com.dallator.util.LogLevel.INFO,
                    () -> "Document size is " + NumberFormatter.formatNumber(UCharacter.codePointCount(content, 0, content.length()), true) + " characters.");
        }
    }


    //
    // Methods to load stored data
    //


    private void readData() throws IOException {
        // Bytes given directly are used as they are, with length clipped to the array when unset
        // or too large. Otherwise the stream fills an array of exactly the expected length when
        // that is known and at most BUFFER_SIZE, and a full BUFFER_SIZE array otherwise.
        int readLength = -1;
        int currentLength = -1;
        boolean preRead = true;
        int totalLength;
        int knownLength;

        if (bytes != null) {
            if (length <= 0 || length > bytes.length) {
                length = bytes.length;
            }
            knownLength = length;
            totalLength = length;
        } else {
            log.info("Retrieving document data.");
            // preRead means the whole document is in bytes. It also becomes true when end of
            // stream stops the loop: a 300-byte response of unknown length leaves length 300 in a
            // 1 MiB array and closes the stream.
            preRead = length > 0 && length <= BUFFER_SIZE;
            bytes = new byte[preRead ? length : BUFFER_SIZE];

            // read may return fewer bytes than asked, so the loop keeps filling at offset
            // totalLength. readLength keeps the last result, which is -1 only when end of stream
            // stopped the loop.
            for (totalLength = 0; totalLength < bytes.length && (currentLength = stream.read(bytes, totalLength, bytes.length - totalLength)) > -1; totalLength += currentLength) {
            }
            readLength = currentLength;
            preRead = preRead || (readLength < 0);

            knownLength = length;
            if (preRead) {
                stream.close();
                stream = null;
            }

            // Set length, allowing reader to use data from "rest stream" if preRead is false
            length = totalLength;
        }

        if (!preRead) {
            log.info("Document data size is " + (knownLength > 0 ? NumberFormatter.formatNumber(knownLength, true) + " bytes" : "unknown") + ", retrieved " + NumberFormatter.formatNumber(totalLength, true) + " bytes for encoding detection.");
        } else {
            log.info("Document data size is " + NumberFormatter.formatNumber(totalLength, true) + " bytes.");
        }
    }


    //
    // Methods to identify encoding
    //


    private void detectBom() throws IOException {
        // BOM
        if (bomLength < 0) {
            // Set to zero before reading so a second call does no work even when no mark is found.
            bomLength = 0;
            readData();
            ByteOrderMark bom = ByteOrderMark.detectBom(bytes, length);
            if (bom != null) {
                bomLength = bom.getByteLength();
                // A non-detectable mark is still skipped but gives no charset name, so detection
                // goes on to the later stages.
                if (bom.isDetectable()) {
                    bomCharsetName = bom.getName();
                }
            }
            if (bomLength > 0) {
                log.info("Skipping " + bomLength + " bytes of BOM in document data.");
            }
        }

    }


    // Not thread-safe.
    private void ensureDetected() throws IOException {
        // Detection runs only while charset is null. The log names the label only when it differs
        // from the charset name, e.g. a declared "latin1" logs windows-1252 "(from override:
        // \"latin1\")".
        if (charset == null) {
            charset = detectEncoding();
            String name = charset != null ? ("\"" + charset.name() + "\"") : "unknown";
            String hintInfo = "";
            if (encodingName != null && !name.equalsIgnoreCase("\"" + encodingName + "\"")) {
                hintInfo = ": \"" + encodingName + "\"";
            }
            log.info("Detected encoding is " + name + " (from " + getSource() + hintInfo + ").");
        }
    }


    private Charset detectEncoding() throws IOException {
        // The declared encoding wins over everything when it resolves, yet detectBom still runs so
        // the mark's bytes are skipped.
        encodingName = declaredEncoding;
        Charset result = CharsetLookup.lookup(encodingName);
        source = DetectionSource.OVERRIDE;

        // With a BOM hint and no override, the fallback encoding is tried before the BOM
        if (hintSource == DetectionSource.BOM && result == null) {
            encodingName = fallbackEncoding;
            result = CharsetLookup.lookup(encodingName);
            source = DetectionSource.HINT;
        }

        // Remember whether to skip BOM
        detectBom();

        // 1. Try BOM next
        if (result != null) {
            return result;
        }
        encodingName = bomCharsetName;
        result = CharsetLookup.lookup(encodingName);
        if (result != null) {
            source = DetectionSource.BOM;
            return result;
        }

        // 2. Try the encoding declared in the content next
        if (hintSource == DetectionSource.CONTENT) {
            encodingName = fallbackEncoding;
            result = CharsetLookup.lookup(encodingName);
            if (result != null) {
                source = DetectionSource.HINT;
                return result;
            }
        }
        // CSS sniffing runs for scope ALL or CSS, and XML or HTML sniffing runs for ALL or
        // DOCUMENT; both scan the whole buffer, including any mark.
        if (scope == SniffMode.ALL || scope == SniffMode.CSS) {
            encodingName = EncodingSniffer.cssCharsetFromBytes(bytes);
            result = CharsetLookup.lookup(encodingName);
            if (result != null) {
                source = DetectionSource.CONTENT;
                return result;
            }
        }
        if (scope == SniffMode.ALL || scope == SniffMode.DOCUMENT) {
            encodingName = EncodingSniffer.xmlEncodingFromBytes(bytes);
            result = CharsetLookup.lookup(encodingName);
            if (result == null) {
                encodingName = EncodingSniffer.htmlMetaCharsetFromBytes(bytes);
                result = CharsetLookup.lookup(encodingName);
            }
            // Data starting with a zero byte only accepts multi-byte encodings
            if (result != null && (bytes[0] != 0 && bytes[1] != 0 || !(result.newDecoder().averageCharsPerByte() >= 1.0f))) {
                source = DetectionSource.CONTENT;
                return result;
            }
        }

        // 3. Try fallback (by hint) next
        if (hintSource == DetectionSource.HEURISTICS) {
            encodingName = fallbackEncoding;
            result = CharsetLookup.lookup(encodingName);
            if (result != null) {
                source = DetectionSource.HINT;
                return result;
            }        }

        // 4. Check for UTF-8
        encodingName = null;
        result = tryUtf8();

        // 5. Let ICU4J give it a try
        if (result == null) {
            encodingName = detectByIcu();
            result = CharsetLookup.lookup(encodingName);
        }
        if (result != null) {
            source = DetectionSource.HEURISTICS;
            return result;
        }

        // 6. Take FallBack (a last try)
        encodingName = fallbackEncoding;
        result = CharsetLookup.lookup(encodingName);
        if (result != null) {
            source = DetectionSource.HINT;
            return result;
        }
        // The last resort keeps the fallback label for getEncodingName although it did not
        // resolve.
        encodingName = fallbackEncoding;
        source = DetectionSource.NONE;
        return CharsetLookup.lookup("UTF-8");
    }


    /**
     * Passes only for all 7-bit data, which every accepted family decodes the same way, and then
     * returns the fallback charset (UTF-8 when none is set) rather than ASCII. Plain HTML with
     * fallback ISO-8859-2 yields ISO-8859-2. A fallback outside those families, or one that does
     * not resolve, turns the check off.
     */
    private Charset tryUtf8() {
        // Prepare test and return data
        Charset result;
        Charset utf8 = CharsetLookup.lookup(StringUtils.isEmpty(fallbackEncoding) ? "utf8" : fallbackEncoding);
        if (utf8 == null) {
            return null;
        }
        // Only UTF-8 and the single-byte Windows and ISO-8859 encodings qualify.
        String name = CharsetLookup.normalizeLabel(utf8.name());
        if (!name.equals("utf8") && !name.startsWith("windows125") && !name.startsWith("iso8859")) {
            return null;
        }

        // Rejected as soon as any byte is above 127.
        for (int i = 0; i < length; i++) {
            if ((bytes[i] & 0xFF) > 127) {
                return null;
            }
        }

        // No zero bytes in the first 8 bytes
        for (int i = 0; i < Math.min(8, length); i++) {
            if (bytes[i] == 0) {
                return null;
            }
        }

        result = utf8;
        return result;
    }


    /**
     * Trims the buffer first so ICU4J sees only document bytes, without the mark or the unused
     * array tail. The fallback, or UTF-8 when unset, replaces the top match if its first
     * occurrence in the list scores within 25 points of the best. Against a top score of 80, a
     * fallback at 60 is chosen and one at 55 is not.
     */
    private String detectByIcu() {
        trimData();
        CharsetDetector detector = new CharsetDetector();
        detector.setText(bytes);
        CharsetMatch[] matches = detector.detectAll();
        detector.enableInputFilter(EncodingSniffer.startsWithMarkup(bytes));
        if (CollectionUtils.isEmpty(matches)) {
            return null;
        }
        String fallback = StringUtils.isEmpty(fallbackEncoding) ? "UTF-8" : fallbackEncoding;
        // Prefer a match of the fallback encoding if its confidence is close to the best one
        if (!sameEncoding(fallback, matches[0].getName())) {
            for (int i = 1; i < matches.length; i++) {
                if (sameEncoding(fallback, matches[i].getName())) {
                    if (matches[i].getConfidence() + 25 > matches[0].getConfidence()) {
                        return matches[i].getName();
                    }
                    break;
                }
            }
        }
        return matches[0].getName();
    }


    /**
     * Names match ignoring case or after normalizeLabel, so "Shift_JIS" matches "SHIFT-JIS", but
     * different aliases such as "latin1" and "ISO-8859-1" do not.
     */
    private boolean sameEncoding(String encoding1, String encoding2) {
        return encoding1.equalsIgnoreCase(encoding2) || CharsetLookup.normalizeLabel(encoding1).equals(CharsetLookup.normalizeLabel(encoding2));
    }


    /**
     * Copies the bytes from bomLength to length into an exact-size array and resets bomLength to
     * zero, so later offsets in getReader and getText still point at document data. Skipped when
     * the array already holds exactly the document.
     */
    private void trimData() {
        if (bomLength > 0 || length < bytes.length) {
            byte[] temp = new byte[length - bomLength];
            System.arraycopy(bytes, bomLength, temp, 0, temp.length);
            bytes = temp;
            length = bytes.length;
            bomLength = 0;
        }

    }


    //
    // Setters (fluent style)
    //


    public DocumentDecoder fromConnection(URLConnection connection) throws IOException {
        // Takes the length, the fallback charset from the Content-Type header and the input stream
        // from the connection. getContentLength gives -1 when unknown, which readData treats as
        // unknown. The URL is read again after the stream opens because following a redirect can
        // change it.
        String referred = UrlUtils.formatUrlForDisplay(connection.getURL().toExternalForm());
        log.info("Connecting to document URL " + referred);
        withLength(connection.getContentLength());
        withFallbackEncoding(MimeType.extractCharset(connection.getContentType()));
        fromStream(connection.getInputStream());

        url = connection.getURL().toExternalForm();
        String resolved = UrlUtils.formatUrlForDisplay(url);
        if (!resolved.equals(referred)) {
            String prefix = "Connecting to document URL ";
            // Positions start 5 past the scheme colon to step over "://" into the host, so the
            // padded "Redirected to " puts the first path slash of the new URL under that of the
            // original.
            int preMod = (referred + "/").indexOf(":") + 5;
            int postMod = referred.indexOf("/", preMod);
            int offset = prefix.length() + (postMod) - resolved.indexOf("/", (resolved + "/").indexOf(":") + 5);
            log.info(StringUtils.pad("Redirected to ", offset, ' ', false) + resolved);
        }
        return this;
    }


    /**
     * The array is used without copying and may be replaced later by trimData. Its full size is
     * the length unless withLength set a smaller positive value.
     */
    public DocumentDecoder fromBytes(byte[] data) {
        bytes = data;
        stream = null;
        return this;
    }


    /**
     * When IoUtil.extractBytes returns an array the stream is not kept; otherwise the stream is
     * read on first detection.
     */
    public DocumentDecoder fromStream(InputStream data) {
        bytes = IoUtil.extractBytes(data);
        stream = bytes != null ? null : data;
        return this;
    }


    /**
     * Expected size in bytes. A value from 1 to BUFFER_SIZE makes readData read into an array of
     * that size, while zero or a negative value means unknown.
     */
    public DocumentDecoder withLength(int dataSize) {
        length = dataSize;
        return this;
    }


    /**
     * Encoding that takes precedence over detection. Empty values are ignored.
     *
     * @param declared The encoding to use
     * @return The builder to proceed
     */
    public DocumentDecoder withDeclaredEncoding(String declared) {
        if (!StringUtils.isEmpty(declared)) {
            declaredEncoding = declared;
        }
        return this;
    }


    /**
     * Encoding hint used as last resort if the encoding could not be detected otherwise.
     * Heuristic detection prefers it among matches of close confidence. Empty values are ignored.
     *
     * @param fallback The encoding to be used as last resort if none can be detected
     * @return The builder to proceed
     */
    public DocumentDecoder withFallbackEncoding(String fallback) {
        if (!StringUtils.isEmpty(fallback)) {
            fallbackEncoding = fallback;
        }
        return this;
    }


    /**
     * Setter to say where to sniff in the data for a declared encoding.
     *
     * @param mode The method(s) where to sniff for encoding
     * @return The builder to proceed
     */
    public DocumentDecoder withScope(SniffMode mode) {
        if (mode != null) {
            scope = mode;
        }
        return this;
    }


    /**
     * Sets at which stage of the detection the fallback encoding is tried.
     *
     * @param hint The detection stage before which the fallback encoding is tried
     * @return The builder to proceed
     */
    public DocumentDecoder withHint(DetectionSource hint) {
        // BOM tries the fallback before the mark, CONTENT before content sniffing and HEURISTICS
        // before the ASCII and ICU4J checks. Any other value, or null, leaves it to the final
        // step.
        hintSource = hint;
        return this;
    }


    public DocumentDecoder withLogger(Logger logger) {
        log.setLogger(logger);
        return this;
    }

}
