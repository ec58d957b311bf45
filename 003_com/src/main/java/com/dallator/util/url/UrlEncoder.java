package com.dallator.util.url;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Percent-encoding and decoding of URL components for the script URL objects (URL, URLSearchParams),
 * with the percent-encode set of each component.
 */
public final class UrlEncoder {

    /** A URL component, with the characters that are percent-encoded in it. */
    public enum UrlComponent {
        SCHEME(""),
        USER_INFO(" \"#<>?`{}/:;=@[\\]^|"),
        PATH(" \"#<>?`{}"),
        QUERY_PARAM(null),
        FRAGMENT(" \"<>`");

        /** Printable ASCII characters encoded besides controls and non-ASCII; null: all but alphanumerics and *-._ */
        private final String encoded;

        UrlComponent(String encoded) {
            this.encoded = encoded;
        }

        /** A scheme is an ASCII letter followed by letters, digits, '+', '-' or '.'; other components accept any text. */
        public boolean isValid(String value) {
            if (value == null) {
                return false;
            }
            if (this != SCHEME) {
                return true;
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
                if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))) {
                    return false;
                }
            }
            return value.length() > 0;
        }

        boolean isEncoded(int b) {
            if (b < 0x20 || b > 0x7e) {
                return true;
            }
            if (encoded == null) {
                return !((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                        || b == '*' || b == '-' || b == '.' || b == '_');
            }
            return encoded.indexOf(b) >= 0;
        }
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UrlEncoder() {
    }

    /** Encodes the text in the charset and percent-encodes its bytes that the component encodes; a query parameter writes a space as '+'. */
    public static String encode(String value, Charset charset, UrlComponent component) {
        StringBuilder result = new StringBuilder(value.length());
        for (byte b : value.getBytes(charset)) {
            int c = b & 0xff;
            if (component == UrlComponent.QUERY_PARAM && c == ' ') {
                result.append('+');
            } else if (component.isEncoded(c)) {
                result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            } else {
                result.append((char) c);
            }
        }
        return result.toString();
    }

    /** Decodes a form-encoded value: '+' is a space, a valid %XX is its byte; the bytes are read in the charset. */
    public static String decode(String value, Charset charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        byte[] source = value.getBytes(charset);
        for (int i = 0; i < source.length; i++) {
            int b = source[i];
            if (b == '+') {
                bytes.write(' ');
            } else if (b == '%' && i + 2 < source.length && Character.digit(source[i + 1], 16) >= 0
                    && Character.digit(source[i + 2], 16) >= 0) {
                bytes.write(Character.digit(source[i + 1], 16) * 16 + Character.digit(source[i + 2], 16));
                i += 2;
            } else {
                bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), charset);
    }
}
