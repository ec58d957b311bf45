package com.dallator.util.text;

import com.dallator.util.Log;
import com.dallator.util.charset.CharsetLookup;
import com.dallator.util.encoding.JChardetDetector;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Loads a text source from a system id, a byte stream or a character stream.
 *
 */
public class TextSourceLoader {
	static final class ExposedByteStream extends ByteArrayOutputStream {
		public ExposedByteStream(int size) {
			super(size);
		}

		public byte[] getBuffer() {
			return this.buf;
		}
	}

	private static final String		fallbackEncoding = "US-ASCII";
	private URLStreamHandler		streamHandler;
	private String					defaultEncoding = "ISO-8859-1";
	private boolean					useMetaCharset;
	private String					mimeType;
	private String					mimeSubtype;
	private String					contentCharset;
	private boolean					cancelled;
	protected final Log				log = new Log();
	private String					bomEncoding;

	/**
	 * Sets the stream handler for URL protocol handling.
	 * 
	 * @param streamHandler the stream handler to set
	 */
	public void            setStreamHandler(URLStreamHandler streamHandler)   {
		this.streamHandler = streamHandler;
	}
	/**
	 * Returns the stream handler for URL protocol handling.
	 * 
	 * @return the stream handler
	 */
	public URLStreamHandler       getStreamHandler()   {
		return this.streamHandler;
	}

	/**
	 * Sets the default encoding.
	 * 
	 * @param defaultEncoding the encoding to set
	 */
	public void   setDefaultEncoding(String defaultEncoding)            { this.defaultEncoding  = defaultEncoding;  }
	/**
	 * Returns the default encoding..
	 * 
	 * @return the default encoding
	 */
	public String getDefaultEncoding()                                  { return this.defaultEncoding;              }
	/**
	 * Enables or disables whether the charset of the Content-Type header should determine the encoding of the document.
	 * 
	 * @param useMetaCharset <code>true</code> if the header charset should be used, <code>false</code> otherwise
	 */
	public void    setUseMetaCharset(boolean useMetaCharset)            { this.useMetaCharset = useMetaCharset;  }
	/**
	 * Returns <code>true</code> if the charset of the Content-Type header is used. The default is <code>false</code>.
	 * 
	 * @return <code>true</code> if the charset of the Content-Type header is used
	 */
	public boolean getUseMetaCharset()                                  { return useMetaCharset;                 }
	/**
	 * Returns the MIME type of the document, eg "text" or "application", or null, if the MIME type is not known. MIME type and MIME subtype are only supported, when the documents are loaded by URL.
	 * 
	 * @return The MIME main type (Not the MIME subtype!) of the document.
	 */
	public String  getMimeType()                                        { return mimeType;                           }
	/**
	 * Returns the MIME subtype of the document, eg "html" or "xml". exampe text/html. MIME type and MIME subtype are only supported, when the documents are loaded by URL.
	 * 
	 * @return The MIME subtype of the Document.
	 */
	public String  getMimeSubtype()                                     { return mimeSubtype;                        }
	/**
	 * Returns the character set (encoding) information from the MIME HTTP header. For example, when the HTTP header has the line "Content-Type: text/html; charset=iso-8859-1", then the method returns the string "iso-8859-1". 
	 * MIME information is supported only by URL loading and only for the "text" MIME type.
	 * @return The name of the character encoding.
	 */
	public String  getContentCharset()                                  { return contentCharset;                     }

	/**
	 * Cancels loading the document.
	 */
	public void    cancel()                                             { this.cancelled        = true;              }
	/**
	 * Returns true, if a loading of a document was cancelled. Without a cancel request, the method always returns <code>false</code>.
	 * 
	 * @return <code>true</code> if a loading of a document was cancelled
	 */
	public boolean isCancelled()                                        { return cancelled;                          }

	/**
	 * Returns the log used for recording loading messages.
	 * 
	 * @return the log
	 */
	public Log getLog() {
		return this.log;
	}

	/**
	 * Loads the source from the text source.
	 * 
	 * @param systemId The system id of the source.
	 * @param byteStream The stream for accessing the source as byte stream.
	 * @param characterStream The reader for accessing the source as character stream.
	 * @param encoding The encoding of the text; used when not blank.
	 * @return The loaded text source.
	 * @exception IOException Any input/output exception during the load process.
	 */
	public TextSource loadSource(String systemId, InputStream byteStream, Reader characterStream, String encoding) throws IOException {
		log.finer("Start of source loading.");
		TextSource     source   = createSource();
		source.clear();
		cancelled = false;
		mimeType = null;
		mimeSubtype = null;
		contentCharset = null;
		bomEncoding = null;

		source.setSystemId(systemId);
		log.info("System id: \"" + source.getSystemId() + "\"");

		if (characterStream != null) {
			log.finer("Input source has a character stream.");
			String document = readCharacters(characterStream);
			source.setEncoding(resolveCharsetName(document, encoding));
			log.info("Encoding: \"" + source.getEncoding() + "\"");
			source.setDocument(document);
			log.info("Document size: " + source.getDocument().length() + " characters");
		} else {
			byte[]      byteBytes = readBytes(byteStream, source);
			source.setByteOrderMark(bomEncoding != null);
			source.setEncoding(determineEncoding(byteBytes, encoding));
			log.info("Encoding: \"" + source.getEncoding() + "\"");
			source.setDocument(new String(byteBytes, source.getEncoding()));
			log.info("Document size: " + source.getDocument().length() + " characters");
		}

		log.finer("End of source loading.");
		return source;
	}

	TextSource createSource() {
		return new TextSource();
	}

	Charset charsetForName(String htmlString) {
		return null;
	}

	Charset charsetForBytes(byte[] rawBytes) {
		return new JChardetDetector().detect(rawBytes);
	}

	private String readCharacters(Reader trueReader) throws IOException {
		StringBuffer    buffer = new StringBuffer(8192);

		if (trueReader != null) {
			log.finer("Getting document content from character stream.");
			char[]  buf = new char[8192];
			int     len;

			while ((len = trueReader.read(buf)) != -1) {
				if (cancelled) {
					break;
				}
				buffer.append(buf, 0, len);
			}
			if (cancelled) {
				buffer.setLength(0);
			}
			trueReader.close();
		}
		
		return buffer.toString();
	}

	private byte[] readBytes(InputStream trueInputStream, TextSource source) throws IOException {
		ExposedByteStream   outputStream        = new ExposedByteStream(8192);

		if (source != null) {
			log.finer("Getting input source as byte array.");
			if (trueInputStream == null) {
				trueInputStream = openStream(source);
			} else {
				log.finer("Input source has a byte stream.");
			}

			if (trueInputStream != null) {
				byte[]      buf = new byte[8192];
				int         len;

				while ((len = trueInputStream.read(buf)) != -1) {
					if (cancelled) {
						break;
					}
					outputStream.write(buf, 0, len);
				}
				if (cancelled) {
					outputStream.reset();
				}
				trueInputStream.close();
			}
		}
		
		byte[]      rawBytes = outputStream.toByteArray();

		// try gzip unpacking if the rawBytes have a gzip magic number

		if (rawBytes.length > 1 && (rawBytes[0] & 0xFF) == 0x1f && (rawBytes[1] & 0xFF) == 0x8b) {
			try {
				outputStream.reset();
				GZIPInputStream unzipStream = new GZIPInputStream(new ByteArrayInputStream(rawBytes));
				byte[] buf = new byte[8192];
				int len;

				while ((len = unzipStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					}
                    rawBytes = outputStream.toByteArray();
			}
			catch (Exception e) {}
		}

		return stripBom(rawBytes);
	}

	private InputStream openStream(TextSource source) throws IOException {
		if (source != null) {
            log.finer("Getting input stream from system id.");
            URLConnection theUrlConnection = UrlUtil.parseUrl(source.getSystemId(), streamHandler).openConnection();
            log.finer("Input source has a system id.");
            log.info("Connecting to: \"" + theUrlConnection.getURL().toString() + "\"");
            theUrlConnection.connect();
			parseContentType(theUrlConnection);
            source.setSystemId(theUrlConnection.getURL().toString());
            log.info("New system id: \"" + source.getSystemId() + "\"");
            return(theUrlConnection.getInputStream());
        }
        return null;
	}

	private void parseContentType(URLConnection urlConnection) {
		if (urlConnection != null) {
			String contentType = urlConnection.getContentType();

			if (contentType != null) {
				StringTokenizer     tokenizer = new StringTokenizer(contentType, ";");
				if (tokenizer.hasMoreTokens()) {
					parseMimeType(tokenizer.nextToken().trim());

					while (tokenizer.hasMoreTokens()) {
						parseCharsetParam(tokenizer.nextToken().trim());
					}
				}
			}
		}
	}

	private void parseMimeType(String token) {
		if (token != null) {
			int         subtypeIndex = token.indexOf('/');
			if (subtypeIndex != -1) {
				mimeType = token.substring(0, subtypeIndex).trim();
				mimeSubtype = token.substring(subtypeIndex + 1).trim();
			} else {
				mimeType = token;
			}
		}
	}

	private void parseCharsetParam(String token) {
		if (token != null && contentCharset == null) {
			if (mimeType != null && mimeType.equalsIgnoreCase("text")) {
				int         equalsIndex = token.indexOf('=');
				if (equalsIndex != -1) {
					String      paramName = token.substring(0, equalsIndex).trim();
					String      paramValue = token.substring(equalsIndex + 1).trim();
					if (paramValue.length() >= 2 && paramValue.startsWith("\"") && paramValue.endsWith("\"")) {
						paramValue = paramValue.substring(1, paramValue.length() - 1).trim();
					}
					if (paramName.equalsIgnoreCase("charset")) {
						contentCharset = paramValue;
					}
				}
			}
		}
	}

	/**
	 * Removes a leading byte order mark from the bytes of the document and records
	 * the encoding the mark stands for.
	 * 
	 * @param rawBytes The raw bytes of the document.
	 * @return The bytes of the document without a byte order mark, or <code>null</code> for <code>null</code> input.
	 */
	private byte[] stripBom(byte[] rawBytes) {
		byte[]      stringBytes = null;

		if (rawBytes != null) {
			log.finer("Getting string from byte array.");
			int len = rawBytes.length;
			int start = 0;

			if (len >= 4 && rawBytes[0] == 0x00 && rawBytes[1] == 0x00 && rawBytes[2] == (byte)0xFE && rawBytes[3] == (byte)0xFF) {
				start = 4;
				bomEncoding = "UTF-32BE";
			} else if (len >= 4 && rawBytes[0] == (byte)0xFF && rawBytes[1] == (byte)0xFE && rawBytes[2] == 0x00 && rawBytes[3] == 0x00) {
				start = 4;
				bomEncoding = "UTF-32LE";
			} else if (len >= 4 && rawBytes[0] == 0x00 && rawBytes[1] == 0x00 && rawBytes[2] == (byte)0xFF && rawBytes[3] == (byte)0xFE) {
				start = 4;
				bomEncoding = "UTF-32";
			} else if (len >= 4 && rawBytes[0] == (byte)0xFE && rawBytes[1] == (byte)0xFF && rawBytes[2] == 0x00 && rawBytes[3] == 0x00) {
				start = 4;
				bomEncoding = "UTF-32";
			} else if (len >= 3 && rawBytes[0] == (byte)0xEF && rawBytes[1] == (byte)0xBB && rawBytes[2] == (byte)0xBF) {
				start = 3;
				bomEncoding = "UTF-8";
			} else if (len >= 2 && rawBytes[0] == (byte)0xFE && rawBytes[1] == (byte)0xFF) {
				start = 2;
				bomEncoding = "UTF-16BE";
			} else if (len >= 2 && rawBytes[0] == (byte)0xFF && rawBytes[1] == (byte)0xFE) {
				start = 2;
				bomEncoding = "UTF-16LE";
			}

			stringBytes = new byte[len - start];
			System.arraycopy(rawBytes, start, stringBytes, 0, len - start);
		}

		return stringBytes;
	}

	private String resolveCharsetName(String htmlString, String encoding) {
		// A non-blank given encoding wins; otherwise detect or fall back.

		if (encoding == null || encoding.trim().length() <= 0) {
			// Lets see if detection will return a charset name.
			Charset charset = null;
			try {
				charset = charsetForName(htmlString);

				if (charset != null) {
					return(charset.name());
				}
			} catch (Throwable th) {
				// detection failed... so we use the default encoding as a fallback
			}

			// The encoding will always have a valid value
			try {
				charset = CharsetLookup.forName(defaultEncoding);
				if (charset == null) {
					return fallbackEncoding;
				} else {
					return charset.name();
				}
			} catch (Throwable thr) {
				return fallbackEncoding;
			}
		}

		return encoding;
	}

	private String determineEncoding(byte[] rawBytes, String encoding) {
		log.finer("Determine encoding.");
		if (encoding != null && encoding.trim().length() > 0) {
			log.finer("Using predefined non empty encoding: \"" + encoding + "\"");
			return encoding;
		}

		if (useMetaCharset && contentCharset != null && contentCharset.length() > 0) {
			return contentCharset;
		}

		if (bomEncoding != null) {
			return bomEncoding;
		}

		try {
			Charset charset = charsetForBytes(rawBytes);
			if (charset != null) {
				return charset.name();
			}
		} catch (Throwable th) {
			// detection can throw an exception - fall through to the default encoding here
		}

		try {
			Charset charset = CharsetLookup.forName(defaultEncoding);
			if (charset == null) {
				return fallbackEncoding;
			} else {
				return charset.name();
			}
		} catch (Throwable thr) {
			// Just go with the hardcoded fallbackEncoding..
			return fallbackEncoding;
		}
	}
}
