package com.dallator.util.text.charset;

import com.dallator.util.StringUtils;
import com.dallator.validator.htmlparser.common.ByteReadable;
import com.dallator.validator.htmlparser.io.MetaSniffer;

import java.io.IOException;

// Locates encoding declaration at the beginning of HTML, CSS or XML documents.
//
// Scope and purpose of the EncodingSniffer:
//
//     The sniffer is not an HTML, CSS or XML parser: it only has to find the
//     encoding declaration. It is also not a fallback or heuristic charset 
//     detector.
//     
public class EncodingSniffer {
    
    //
    //----- Sniffer Definitions ------------------------------------------------
    //
    
    // characters used in sniff definitions:
    private final static char[]
        charsetWord   = "charset".toCharArray(),
        xmlWord       = "xml".toCharArray(),
        encodingWord  = "encoding".toCharArray();
    
    // patterns for sniff definitions:
    private final static char[]
        htmlWord      = "html".toCharArray(),
        metaPrefix    = "<metacharset=".toCharArray();
        
    
    //
    //----- Public Interface ---------------------------------------------------
    //

    // Sniffs charset from in-document CSS declaration (e.g. "@charset 'utf8';")
    public static final String cssCharsetFromBytes(byte[] fileBytes) {
        // The limit counts ASCII characters read, not bytes: non-ASCII bytes are skipped without
        // using up any of the 48.
        ByteCursor sniffCursor = new ByteArrayCursor(fileBytes).reset(0x30); // sniff 48 chars
        if(nextNonSpace(sniffCursor) != '@') return null;
        if(!matchIgnoreCase(sniffCursor, charsetWord)) return null;
        return readQuotedValue(sniffCursor);
    }
    
    // Sniffs charset from XML prolog
    public static final String xmlEncodingFromBytes(byte[] fileBytes) {
        return xmlEncodingFromCursor(new ByteArrayCursor(fileBytes));
    }
    
    // Sniffs charset from XML prolog
    public static final String xmlEncodingFromString(String text) {
        return StringUtils.isEmpty(text) ? null : xmlEncodingFromCursor(new CharArrayCursor(text.toCharArray()));
    }
    
    // Sniffs charset from XML or XHTML prolog
    public static final String xmlEncodingFromCursor(ByteCursor sniffCursor) {
      // Resetting rewinds to the start, so a cursor passed in is always sniffed from its first
      // character.
      sniffCursor.reset(0x50); // sniff the first 80 chars
      if(nextNonSpace(sniffCursor) != '<') return null;
      if(nextNonSpace(sniffCursor) != '?') return null;
      if(!matchIgnoreCase(sniffCursor, xmlWord)) return null;
      // nextNonSpace drops spaces, so "encoding = 'x'" and "enc oding='x'" both match; each failed
      // match consumes characters before the next attribute value is skipped.
      while(!matchIgnoreCase(sniffCursor, encodingWord) || nextNonSpace(sniffCursor) != '=') {
        // skip ahead to the next quoted value
        int skipPos;
        do {
            skipPos = nextNonSpace(sniffCursor);
            // Reaching '?' or '>' before any quote means the declaration ended without an encoding
            // value.
            if((skipPos < 0) || (skipPos == '?') || (skipPos == '>')) return null; // end of header -> no value
        } while((skipPos != '"') && (skipPos != '\''));
        // skip over quoted value
        int skipQuote = skipPos;
        // Spaces inside the skipped value are dropped too, which does not matter since only the
        // closing quote is looked for.
        do {
            skipPos = nextNonSpace(sniffCursor);
            if((skipPos < 0) || (skipPos == '?') || (skipPos == '>')) return null; // early end of header -> definitely no value!
        } while(skipPos != skipQuote);
      }
      return readQuotedValue(sniffCursor);
    }
  
    // Sniffs <meta> charset declaration from the head of HTML document
    public static final String htmlMetaCharsetFromBytes(byte[] fileBytes) {
        return htmlMetaCharsetFromCursor(new ByteArrayCursor(fileBytes));
    }
  
    // Sniffs <meta> charset declaration from the head of HTML document
    public static final String htmlMetaCharsetFromString(String text) {
        return StringUtils.isEmpty(text) ? null : htmlMetaCharsetFromCursor(new CharArrayCursor(text.toCharArray()));
    }
    
    // Sniffs <meta> charset declaration from the head of HTML document
    public static final String htmlMetaCharsetFromCursor(ByteCursor sniffCursor) {
        // The first 128 ASCII characters must start with '<' and contain "html" before the wider
        // search runs.
        sniffCursor.reset(0x80); // sniff 128 chars
        if(nextNonSpace(sniffCursor) != '<') return null;
        if(!seekSequence(sniffCursor, htmlWord)) return null;
        // The reset restarts from the beginning, so <meta> tags before "html" are found as well.
        sniffCursor.reset(0x410); // then sniff 1040 chars
        // The pattern is matched with spaces removed, so "<meta charset=" with any spacing
        // matches; an unquoted value makes readQuotedValue return null.
        if(seekSequence(sniffCursor, metaPrefix)) {
            String result = readQuotedValue(sniffCursor);
            if(!StringUtils.isEmpty(result)) return result;
        }
        // Unquoted or http-equiv forms fall through to the HTML5 meta sniffer over the same 1040
        // characters.
        MetaCharsetSniffer metaSniffer = new MetaCharsetSniffer();
        String result = metaSniffer.sniffCharset(sniffCursor.reset(0x410)); // 1040 chars again
        return (result == null) ? null : result.trim();
    }
    
    // Applies a simple heuristic start-character check to see if source should be parsed as markup instead of plain text.
    // returns true if first non-space character (in 80 character check limit) equals '0x3c' (less-than-sign, '<')
    public static final boolean startsWithMarkup(byte[] bytes) {
        // Non-ASCII bytes such as a byte order mark are skipped, so they do not block the '<'
        // check.
        return nextNonSpace(new ByteArrayCursor(bytes).reset(80)) == '<';
    }
    
    
    //
    //----- Internal Methods ---------------------------------------------------
    //
    
    // skip spaces then read next; on failure, return -1
    private final static int nextNonSpace(ByteCursor cursor) {
        int nextChar = -1;
        try {
            do {
                // Controls and spaces (0x00..0x20) are skipped; -1 ends the loop.
                nextChar = cursor.readAscii();
            } while(nextChar <= 0x20 && nextChar >= 0);
            return nextChar;
        } catch (Exception ex) {
            // On an exception, the last value read is returned; this is -1 if nothing was read.
            return nextChar;
        }
    }

    // does the sniff reader contain an entire word?
    private final static boolean matchIgnoreCase(ByteCursor cursor, char[] match) {
        for(char matchChar : match)
            if(!charEqualsIgnoreCase(nextNonSpace(cursor), matchChar)) return false;
         return true;
    }

    // character equality (or very close to)
    private final static boolean charEqualsIgnoreCase(int nextChar, char matchChar) {
        // Only an uppercase input matches a lowercase pattern character: 'A' (65) + 32 = 'a' (97).
        // Patterns must therefore be lowercase; a -1 input never matches.
        return (nextChar == matchChar) || ((nextChar + 32) == matchChar);
    }

    // reads quoted value. Expects the opening quote as the next read character.
    private final static String readQuotedValue(ByteCursor sniffCursor) {
        int quoteChar = nextNonSpace(sniffCursor);
        if((quoteChar != '"') && (quoteChar != '\'')) return null;
        // Values of 32 or more characters are treated as absent and give null.
        char[] valueChars = new char[32];
      SniffValue_read_char: for(int i = 0; i < valueChars.length; i++) {
        // Spaces inside the value are dropped, so "utf 8" reads as "utf8".
        int nextChar = nextNonSpace(sniffCursor);
        if(nextChar < 0) break SniffValue_read_char;
        if(nextChar == quoteChar) return new String(valueChars, 0, i);
          valueChars[i] = (char)nextChar;
      }
        // too long: assume nothing
        return null;
    }

    /**
     * Scans forward until the whole pattern is read in order, ignoring spaces and case; the cursor
     * is left just after the match.
     */
    private final static boolean seekSequence(ByteCursor sniffCursor, char[] pattern) {
        int patternPos = 0;
        while(true) { // next spot, always spaceless
            int seekChar = nextNonSpace(sniffCursor);
            if(charEqualsIgnoreCase(seekChar, pattern[patternPos])) {
                patternPos++;
                if(patternPos == pattern.length) return true;
            } else if(patternPos > 0) {
                // After a mismatch, the current character may start a new match, so "<<meta" still
                // matches. Partial overlaps longer than one character are not retried.
                patternPos = 0;
                if(charEqualsIgnoreCase(seekChar, pattern[patternPos])) patternPos++;
            }
            // Checked after matching so that a pattern completed by the last character still
            // counts.
            if(seekChar <= -1) return false;
        }
    }


    //
    //----- Byte Cursors (for abstracting call to sniffers) --------------------
    //

    private static final class CharArrayCursor extends ByteCursor {
        
        private final char[] chars;
        
        public CharArrayCursor(char[] chars) {
            super();
            this.chars = chars;
            reset(chars.length);
        }
        
        /**
         * Chars above 0x7E and zero are skipped by readAscii, like non-ASCII bytes.
         */
        protected int size() {
            return chars.length;
        }
        
        protected int at(int position) {
            return chars[position];
        }
        
    }
    
    private static final class ByteArrayCursor extends ByteCursor {
        
        private final byte[] data;
        
        public ByteArrayCursor(byte[] data) {
            super();
            this.data = data;
            reset(data.length);
        }
        
        protected int size() {
            return data.length;
        }
        
        protected int at(int position) {
            // Bytes are signed, so 0x80..0xFF come back negative and are skipped by readAscii's
            // range check.
            return data[position];
        }
        
    }
    
    /**
     * Reads the first 'limit' ASCII characters (0x01..0x7E) of a source and skips all others.
     */
    private static abstract class ByteCursor {
        
        private int limit = 0;
        private int position = 0;
        private int count = 0;
        
        protected abstract int size();
        protected abstract int at(int position);
        
        public ByteCursor reset(int limit) {
            this.limit = limit;
            this.position = 0;
            count = 0;
            return this;
        }
        
        // returns the next ASCII character, skipping all others; -1 at the end or limit
        public int readAscii() {
            // Returns -1 once the size or the limit is reached. The count includes only characters
            // that were returned.
            while (position < size() && count < limit) {
                int next = at(position++);
                if (next < 0x7f && next > 0) {
                    count++;
                    return next;
                }
            }
            return -1;
        }
        
    }
    
    //
    //----- Html5 Meta Charset Sniffing ----------------------------------------
    //
    
    // Helper to use HTML5 Charset sniffing with MetaSniffer
    private static final class MetaCharsetSniffer extends MetaSniffer {
        
        private String charsetName;
        
        private MetaCharsetSniffer() {
            // Only tryCharset is used to capture the result, so the super-class arguments are not
            // needed here.
            super(null, null);
        }
        
        protected boolean tryCharset(String name) {
            this.charsetName = name;
            // Returning true accepts the first charset name found, which then ends the sniff.
            return true;
        }
        
        public String sniffCharset(ByteCursor cursor) {
            try {
                sniff(new ByteReaderAdapter(cursor));
                return charsetName;
            } catch(Exception ex) {
                return null;
            }
        }
        
    }
    
    // Adapts a byte cursor to ByteReadable
    private static final class ByteReaderAdapter implements ByteReadable {
        
        private final ByteCursor source;
        
        public ByteReaderAdapter(ByteCursor source) {
            this.source = source;
        }

        public int readByte() throws IOException {
            // -1 from the cursor signals end of input to the sniffer.
            return source.readAscii();
        }
        
    }
    
}
