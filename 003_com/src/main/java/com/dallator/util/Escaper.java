package com.dallator.util;

import com.ibm.icu.lang.UCharacter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Collection;

/** Escapes strings according to various given specifications.
 */
public enum Escaper {
    XML {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            return (c == '<') || (c == '>') || (c == '\"') || (c == '\'') || (c == '&');
        }

        @Override
        protected String escapeCodePoint(int c) {
            return "&#x" + Integer.toHexString(c).toUpperCase() + ";";
        }
    },

    CSS_ALL {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            return true;
        }

        @Override
        protected String escapeCodePoint(int c) {
            return "\\" + TextUtils.toHexPadded(c, 6).toLowerCase();
        }
    },

    CSS_NON_ASCII {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            // This rule never asks for escaping. escape() still escapes everything outside 0x20 to
            // 0x7E, that is, control and non-ASCII characters.
            return false;
        }

        @Override
        protected String escapeCodePoint(int c) {
            return CSS_ALL.escapeCodePoint(c);
        }
    },

	CSS_IDENT {
		@Override
		protected boolean needsEscape(int c, int pos, int len, int first) {
			return ((pos == 0 || (pos == 1 && first == '-')) && c >= '0' && c <= '9') // escape a digit at position 0, or at position 1 after a leading '-'
				|| (len == 1 && c == '-')
				|| !isUnreserved(c) && c != '-' && c != '_';
		}

		@Override
		protected String escapeCodePoint(int c) {
			if (c == 0) {
				return replacement;
			}
			// Code points above 0x237 are written as they are, never escaped.
			if (c > 0x237) { // 567 // don't escape any characters above 0x237
				return UCharacter.toString(c);
			}
			if (c <= 31 || c == 125 || (c >= '0' && c <= '9')) { // 125 == '}'
				// control characters, '}' and digits are hex-escaped
				return "\\" + Integer.toHexString(c) + " ";
			} else {
				// Other characters are escaped by a backslash before the literal character.
				return "\\" + UCharacter.toString(c);
			}
		}
	},
	
    JSON {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            return (c == '\"') || (c == '\\');
        }

		@Override
		protected String escapeCodePoint(int c) {
			if (c < 0x10000) {
				return "\\u" + TextUtils.toHexPadded(c, 4).toLowerCase();
			} else {
				StringBuilder cg = new StringBuilder(16);
				final byte[] bytes = UCharacter.toString(c).getBytes(TextUtils.UTF_16BE);
				for (int i = 0; i < bytes.length; i++) {
					if (i % 2 == 0) {
						cg.append("\\u");
					}
					int j = bytes[i] & 0xff;
					cg.append(TextUtils.toHexPadded(j, 2).toLowerCase());
				}
				return cg.toString();
			}
		}
    },

    URI_COMPONENT {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            return !isUnreserved(c) && !isMark(c);
        }

        @Override
        protected String escapeCodePoint(int c) {
            // Values below 0x7F become a single %XX. From 0x7F on, each UTF-8 byte is escaped; for
            // example, U+00E9 gives two escapes, for bytes C3 and A9.
            if (c < 0x7f) {
                return "%" + TextUtils.toHexPadded(c, 2);
            } else {
				final byte[] bytes = UCharacter.toString(c).getBytes(TextUtils.UTF_8);
                StringBuilder cg = new StringBuilder(bytes.length * 3);
				for (int i = 0; i < bytes.length; i++) {
					int j = bytes[i] & 0xff;
					cg.append("%");
					cg.append(TextUtils.toHexPadded(j, 2));
				}
				return cg.toString();
			}
        }
    },

    URI {
        @Override
        protected boolean needsEscape(int c, int pos, int len, int first) {
            // Like URI_COMPONENT, but reserved characters such as '/' and '?' pass through.
            return URI_COMPONENT.needsEscape(c, pos, len, first) && !isReserved(c);
        }

        @Override
        protected String escapeCodePoint(int c) {
            return URI_COMPONENT.escapeCodePoint(c);
        }
    };


    private final static String replacement = UCharacter.toString(0xfffd);
	
	protected abstract boolean needsEscape(int c, int pos, int len, int first);
	protected abstract String escapeCodePoint(int c);

	
	/** Escapes a single character
	 * @param c the code point to escape
	 * @param force if true, escape the character in any case. If false, escape the character only if it has to be,
	 * according to the rules of the Escaper.
	 * @return	the unescaped string, or the escape sequence as prescribed by the Escaper
	 */
	public String escapeChar(int c, boolean force)  {
	    // Everything outside printable ASCII is escaped without consulting needsEscape. A single
	    // character is treated as a string of length 1 at position 0.
	    if (force || c < 0x20 || c > 0x7e || // Short-circuit definitely needs escape
	    	needsEscape(c, 0, 1, c)) {
	        return escapeCodePoint(c);
	    } else {
	        return UCharacter.toString(c);
	    }
	}
	
	/** Escapes the given string
	 * @param source	the string to escape
	 * @return	the escaped string
	 */
	public String escape(String source) {
	    return escape(source, null, null);
	}
	
	/** Escapes the given string
	 * @param source	the string to escape
	 * @param extra the character code points that should be escaped in addition
	 * to the set defined by the escaper
	 * @param exempt the character code points that should never be escaped even if regularly
	 * needed to be escaped according to the escaper
	 * @return	the escaped string
	 */
	public String escape(String source, Collection<Integer> extra, Collection<Integer> exempt) {
	
	    if (TextUtils.isEmpty((CharSequence) source)) {
	        return "";
	    }

	    // free is the start of the run not yet copied, and each escaped code point ends that run.
	    // If nothing needs escaping, nothing is allocated and the source itself is returned.
	    StringBuilder capture = null;  // lazily initialised
	    final int first = UCharacter.codePointAt(source, 0);

	    final int len = source.length();
	    int free = 0;
	    int pos = 0;
	    while (pos < len) {
	        int c = UCharacter.codePointAt(source, pos);
	        int cg = UCharacter.charCount(c);
		
	        // exempt overrides both the rules and extra. An exempt code point stays in the pending
	        // run.
	        if (c < 0x20 || c > 0x7e || // Short-circuit definitely needs escape
	        	needsEscape(c, pos, len, first) ||
	        	CollectionUtils.containsItem(extra, c)) {
	
	            if (CollectionUtils.containsItem(exempt, c)) {
	                // Continue and add later
	            } else {
	                if (capture == null) {
	                    // Escapes lengthen the text, so start at 1.5 times the source length, with
	                    // a minimum of 32.
	                    capture = new StringBuilder(Math.max(32, (source.length() * 3) / 2));
	                }
	                if (free < pos) {
	                    capture.append(source, free, pos);  // copy what we have so far
	                }
	                capture.append(escapeCodePoint(c));  // now add the part to be escaped
	                free = pos + cg;
	            }
	        }
	        pos   += cg;
	    }
	
	    if (capture == null) {
	        return source;
	    } else {
	        if (free < pos) {
	            capture.append(source, free, pos);  // append pending chunk
	        }
	        return capture.toString();
	    }
	}


	/* Alphanumeric characters; the marks are checked by isMark. */
	protected static boolean isUnreserved(int c) {
	    return ((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'));
	}
	protected static boolean isMark(int c) {
	    return (c == '-') || (c == '_') || (c == '.') || (c == '!') || (c == '~') || (c == '*') || (c == '\'') || (c == '(') || (c == ')');
	}
	
	/* Reserved characters, including '#'. */
	protected static boolean isReserved(int c) {
	    return (c == ';') || (c == '/') || (c == '?') || (c == ':') || (c == '@') ||
			   (c == '&') || (c == '=') || (c == '+') || (c == '$') || (c == ',') || (c == '#');
	}


	
	
	/**
	 * Unescapes a string that contains '%XX' (UTF-8 byte) and '%uXXXX' (UTF-16) escape sequences.
	 * <P>
	 *
	 * @param source the string to unescape
	 * @param decodeReserved whether escaped reserved characters are decoded as well
	 * @param plusIsSpace whether '+' is decoded to a space
	 * @param restrictASCII whether a single '%XX' byte is always decoded as one character
	 * @return the unescaped string
	 */
	public static String unescape(String source, boolean decodeReserved, boolean plusIsSpace, boolean restrictASCII) {
	
	    // Without '+' decoding, a string shorter than 3 can't contain a %XX escape.
	    if (TextUtils.isEmpty((CharSequence) source) || (!plusIsSpace && source.length() < 3)) {  // nothing to do?
	        return source;
	    }

	    int len = source.length();
	    int copypos  = 0;
	    int pos = 0;
	    StringBuilder capture = null; // lazily initialised
		while (pos < len) {
			char c = source.charAt(pos);
			boolean plus = c == '+';
			boolean percent = c == '%';
			if (plus || percent) {
				String decode = null;
				int skip = -1;
				if (percent) {
					if (pos <= len - 6 && source.charAt(pos + 1) == 'u') {
						int ch1 = parseHexByte(source, pos + 2);
						if (ch1 >= 0) {
							// a high surrogate is followed by a second '%u' sequence
							int[] positions = ((ch1 & 0xf8) == 0xd8) ? new int[]{pos + 2, pos + 4, -(pos + 6), pos + 8, pos + 10} : new int[]{pos + 2, pos + 4};
							byte[] bytes = decodeBytesAt(ch1, source, positions);
							if (bytes != null) {
								decode = Decoders.decodeSecondary(bytes);
								skip = 3 * bytes.length;
							}
						}
						
					} else if (pos <= len - 3) {
						int bitpattern = parseHexByte(source, pos + 1);
						if (bitpattern >= 0) {
							// Below 0x7F, or when restrictASCII is set, one %XX is one char, taken
							// as that code unit.
							if (restrictASCII || bitpattern < 0x7f) {
								decode = Character.toString((char)bitpattern);
								skip = 3;
							} else {
								// Otherwise the byte is a UTF-8 lead byte, and the following %XX
								// escapes are gathered. For example, "%C3%A9" gives 2 bytes and
								// skip 6.
								int numBytes = utf8SequenceLength(bitpattern);
								if (numBytes > 0) {
									byte[] bytes = decodeBytes(bitpattern, source, pos + 1, numBytes);
									if (bytes != null) {
										decode = Decoders.decodePrimary(bytes);
										skip = 3 * numBytes;
									}
								}
							}
						}
					}
				} else if (plusIsSpace) {
					decode = " ";
					skip = 1;
				}

				// Input that fails to decode, decodes to more than one code point, or is a
				// reserved character while decodeReserved is false is kept as written.
				if (decode != null && decode.codePointCount(0, decode.length()) == 1 && (decodeReserved || !isReserved(decode.codePointAt(0)))) {
					if (capture == null) {
						// Length can only decrease
						capture = new StringBuilder(source.length());
					}
					if (copypos < pos) {
						capture.append(source, copypos, pos);  // copy what we have so far
					}
					capture.append(decode);
					pos += skip;
					copypos = pos;
					continue;
				}
			}
			++pos;
		}
	
	    if (capture == null) {
	        return source;  // nothing to do
	    } else {
	        if (copypos < len) {
	            capture.append(source, copypos, len);  // append pending chunk
	        }
	        return capture.toString();
	    }
	}
	
	private static byte[] decodeBytes(int first, String s, int offset, int count) {
		// The last pair of hex digits starts at offset + 3*(count-1). For example, offset 1 and
		// count 2 need at least 6 characters, as in "%C3%A9".
		if (s.length() < offset + 3 * (count - 1) + 2) {
			return null;
		}
		byte[] result = new byte[count];
		result[0] = (byte)first;
		for (int i = 1; i < count; ++i) {
			if (s.charAt(offset + 3 * i - 1) != '%') {
				return null;
			}
			int first3 = parseHexByte(s, offset + 3 * i);
			if (first3 < 0) {
				return null;
			}
			result[i] = (byte)first3;
		}
		return result;
	}
	
	// a negative offset marks the position of a '%u' prefix instead of a hex byte
	private static byte[] decodeBytesAt(int first, String s, int[] offsets) {
		if (s.length() < offsets[offsets.length - 1] + 2) {
			return null;
		}
		byte[] result = new byte[offsets.length];
		result[0] = (byte)first;
		int resultPos = 1;
		for (int i = 1; i < offsets.length; ++i) {
			int offset = offsets[i];
			if (offset < 0) {
				if (s.charAt(-offset) != '%' || s.charAt(-offset + 1) != 'u') {
					return null;
				}
			} else {
				int byteVal = parseHexByte(s, offset);
				if (byteVal < 0) {
					return null;
				}
				result[resultPos++] = (byte)byteVal;
			}
		}
		// "%u" markers add no byte, so five offsets give four bytes and the array is trimmed.
		return resultPos == result.length ? result : Arrays.copyOf(result, resultPos);
	}

	private static int parseHexByte(String s, int offset) {
		int nibble1 = Character.digit(s.charAt(offset), 16);
		if (nibble1 < 0) {
			return -1;
		}
		int nibble2 = Character.digit(s.charAt(offset + 1), 16);
		if (nibble2 < 0) {
			return -1;
		}
		return nibble1 * 16 + nibble2;
	}
	
	private static int utf8SequenceLength(int bitpattern) {
		// Classify a UTF-8 lead byte by its high bits. Continuation bytes, and bytes from F8 up,
		// can't start a sequence.
		if ((bitpattern & 0x80) == 0) {                 // 0xxxxxxx
			return 1;
		} else if ((bitpattern & 0x40) == 0) {          // 10xxxxxx - not allowed
			return -1;
		} else if ((bitpattern & 0x20) == 0) {          // 110xxxxx
			return 2;
		} else if ((bitpattern & 0x10) == 0) {          // 1110xxxx
			return 3;
		} else if ((bitpattern & 0x8) == 0) {           // 11110xxx
			return 4;
		} else {
			return -1;                                  // not allowed
		}
	}
	
	private static final class Decoders {
		/**
		 * REPORT makes malformed or unmappable input throw. decodeWith turns that into null, so
		 * the escape stays undecoded.
		 */
		private static final CharsetDecoder primaryDecoder = TextUtils.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		private static final CharsetDecoder secondaryDecoder = TextUtils.UTF_16BE.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		
		private static String decodePrimary(byte[] bytes) {
			return decodeWith(primaryDecoder, bytes, 0, bytes.length);
		}
		
		private static String decodeSecondary(byte[] bytes) {
			return decodeWith(secondaryDecoder, bytes, 0, bytes.length);
		}
		
		private static synchronized String decodeWith(CharsetDecoder decoder, byte[] bytes, int offset, int count) {
			try {
				CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes, offset, count));
				// The result must be exactly one code point, which takes at most a surrogate pair.
				if (chars.length() < 0 || chars.length() > 2) {
					return null;
				}
				String result = chars.toString();
				if (result.codePointCount(0, result.length()) != 1) {
					return null;
				}
				return result;
			} catch (Exception e) {
				return null;
			}
		}
	}

}
