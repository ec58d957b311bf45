package com.dallator.util.text;

import com.dallator.util.Log;
import com.dallator.util.encoding.CharsetMatcher;
import com.dallator.util.encoding.JChardetDetector;
import com.dallator.util.url.URLToolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * The loader for text documents.
 * 
 */
public class TextLoader {
	
	private static final String ASCII_ENCODING = "US-ASCII";

	private URLStreamHandler urlStreamHandler;
	private String defaultEncoding = "ISO-8859-1";
	private boolean useCharset;
	private String mediaType;
	private String mediaSubType;
	private String charset;
	private boolean canceled;
	private final Log log = new Log();
	private String byteOrderMark;

	/**
	 * Sets the stream handler.
	 * @param handler The stream handler.
	 */
	public void setURLStreamHandler(URLStreamHandler handler) {
		urlStreamHandler = handler;
	}
	
	/**
	 * Returns the stream handler or <code>null</code>
	 * if the default stream handler is used.
	 * @return The stream handler or <code>null</code>.
	 */
	public URLStreamHandler getURLStreamHandler() {
		return urlStreamHandler;
	}

	/**
	 * Sets the default encoding which is used if the
	 * document does not contain an encoding signature
	 * or an encoding information.
	 * @param defaultEncoding The default encoding.
	 */
	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	/**
	 * Returns the default encoding.
	 * @return The default encoding.
	 */
	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	/**
	 * Remembers whether the character set should be used or not.
	 * @param useCharset <code>true</code> when the character set should be used.
	 */
	public void setUseCharset(boolean useCharset) {
		this.useCharset = useCharset;
	}

	/**
	 * Returns whether the character set shall be used or not.
	 * @return <code>true</code> when the character set should be used.
	 */
	public boolean getUseCharset() {
		return useCharset;
	}

	/**
	 * Returns the media type or <code>null</code> if it is
	 * not set by the last loading process or specified by the
	 * document.
	 * @return The media type or <code>null</code>.
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * Returns the media sub type or <code>null</code> if it is
	 * not set by the last loading process or specified by the
	 * document.
	 * @return The media sub type or <code>null</code>.
	 */
	public String getMediaSubType() {
		return mediaSubType;
	}

	/**
	 * Returns the charset or <code>null</code> if it is
	 * not set by the last loading process or specified by the
	 * document.
	 * @return The charset or <code>null</code>.
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Cancels the loading process.
	 */
	public void cancel() {
		canceled = true;
	}

	/**
	 * Returns whether loading has been canceled.
	 * @return Whether loading has been canceled.
	 */
	public boolean wasCanceled() {
		return canceled;
	}

	/**
	 * Returns the loaders logger.
	 * @return The loaders logger.
	 */
	public Log getLog() {
		return log;
	}

	/**
	 * Per-load state is reset first so media type, charset and mark from an earlier load never
	 * leak in. A reader takes priority; the byte stream, or a connection opened from the system
	 * id, is used only without one.
	 */
	public TextSource load(
		String systemId, InputStream byteStream,
		Reader reader, String encoding
	) throws IOException {
		log.finer("Start of source loading.");

		TextSource source = newSource();
		source.clear();
		canceled = false;
		mediaType = null;
		mediaSubType = null;
		charset = null;
		byteOrderMark = null;

		source.setSystemId(systemId);
		log.info("System id: \"" + source.getSystemId() + "\"");

		byte[] content = null;
		if (reader != null) {
			log.finer("Input source has a character stream.");
			// Get content as a character stream:
			String buffer = readCharacterStream(reader);
			encoding = resolveEncoding(buffer, encoding);
			source.setEncoding(encoding);
			log.info("Encoding: \"" + source.getEncoding() + "\"");
			source.setDocument(buffer);
			log.info("Document size: " + source.getDocument().length() + " characters");
		}
		else {
			// Get content as a byte stream:
			content = readByteStream(byteStream, source);
			// Must follow readByteStream, which sets byteOrderMark while stripping the signature.
			source.setByteOrderMark(byteOrderMark != null);
			encoding = determineEncoding(content, encoding);
			source.setEncoding(encoding);
			log.info("Encoding: \"" + source.getEncoding() + "\"");
			// Decodes the bytes after the signature was removed, so the mark never appears in the
			// document.
			source.setDocument(new String(content, source.getEncoding()));
			log.info("Document size: " + source.getDocument().length() + " characters");
		}

		log.finer("End of source loading.");

		return source;
	}

	TextSource newSource() {
		return new TextSource();
	}

	Charset detectCharset(String buffer) {
		return null;
	}

	Charset detectCharset(byte[] buffer) {
		// Try the JCharDet detector.
		return new JChardetDetector().detect(buffer);
	}
	
	/**
	 * Reads in 8192-char chunks; on cancel the collected text is discarded and an empty string
	 * returned. The reader is closed here, but not if read throws.
	 */
	private String readCharacterStream(Reader reader) throws IOException {
		StringBuffer content = new StringBuffer(8192);	
		
		if (reader != null) {
			log.finer("Getting document content from character stream.");

			char[] charBuffer = new char[8192];
			int charRead = 0;
			while ((charRead = reader.read(charBuffer)) != -1 && !canceled) {
				content.append(charBuffer, 0, charRead);
			}
			if (canceled) {
				content.setLength(0);
			}

			reader.close();
		}
		
		return content.toString();
	}	
	
	/**
	 * Without a byte stream a connection to the system id is opened, which may also set mediaType,
	 * mediaSubType and charset.
	 */
	private byte[] readByteStream(
		InputStream byteStream, TextSource source
	) throws IOException {
		ByteArrayOutputStreamExt content = new ByteArrayOutputStreamExt(8192);
		
		if (source != null) {
			log.finer("Getting input source as byte array.");

			if (byteStream == null) {
				byteStream = openInputStream(source);
			}
			else {
				log.finer("Input source has a byte stream.");
			}

			if (byteStream != null) {
				byte[] byteBuffer = new byte[8192];
				int byteRead = 0;
				while ((byteRead = byteStream.read(byteBuffer)) != -1 && !canceled) {
					content.write(byteBuffer, 0, byteRead);
				}
				if (canceled) {
					content.reset();
				}

				byteStream.close();
			}
		}
	 
		// Always returns an array, possibly empty, since content is never null here.
		return stripByteOrderMark(content);
	}

	private InputStream openInputStream(TextSource source) throws IOException {
		InputStream inputStream = null;
		
		if (source != null) {
			log.finer("Getting input stream from system id.");
	
			// Connecting follows redirects, so the system id is replaced with the final URL
			// afterwards.
			URLConnection connection = URLToolkit.newURL(source.getSystemId(), urlStreamHandler).openConnection();
			
			log.finer("Input source has a system id.");
		
			log.info("Connecting to: \"" + connection.getURL().toString() + "\"");
			connection.connect();
			
			parseContentType(connection);
		
			source.setSystemId(connection.getURL().toString());
			log.info("New system id: \"" + source.getSystemId() + "\"");
		
			inputStream = connection.getInputStream();
		}

		return inputStream;
	}
	
	/**
	 * For example "text/html; charset=UTF-8" gives type "text", sub type "html" and charset
	 * "UTF-8".
	 */
	private void parseContentType(URLConnection connection) {
		if (connection != null) {
			String contentType = connection.getContentType();
			if (contentType != null) {
				StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
				if (tokenizer.hasMoreTokens()) {
					String mediaTypeAndSubType = tokenizer.nextToken().trim();
					parseMediaType(mediaTypeAndSubType);
					
					while (tokenizer.hasMoreTokens()) {
						String parameter = tokenizer.nextToken().trim();
						parseCharsetParameter(parameter);
					}
				}
			}
		}
	}
	
	/*
	 * Splits "type/subtype" into the media type and the media sub type.
	 */
	private void parseMediaType(String mediaTypeAndSubType) {
		if (mediaTypeAndSubType != null) {
			int index = mediaTypeAndSubType.indexOf('/');
			if (index != -1) {
				mediaType = mediaTypeAndSubType.substring(0, index).trim();
				mediaSubType = mediaTypeAndSubType.substring(index + 1).trim();
			}
			else {
				mediaType = mediaTypeAndSubType;
			}
		}
	}
	
	/**
	 * Only the first charset parameter counts, and only for a "text" media type; surrounding
	 * quotes are removed from the value.
	 */
	private void parseCharsetParameter(String parameter) {
		if (parameter != null) {
			if (charset != null) {
				return;
			}

			if (mediaType != null && mediaType.equalsIgnoreCase("text")) {
				int index = parameter.indexOf('=');
				if (index != -1) {
					String name = parameter.substring(0, index).trim();
					String value = parameter.substring(index + 1).trim();
					if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
						value = value.substring(1, value.length() - 1).trim();
					}
					if (name.equalsIgnoreCase("charset")) {
						charset = value;
					}
				}
			}
		}
	}
	
	/**
	 * This method strips the signature of
	 * a document if it exists and remembers
	 * the encoding derived from the signature.
	 * Returns null only if no content is given.
	 */
	private byte[] stripByteOrderMark(ByteArrayOutputStreamExt content) {
		// The 4-byte checks must come first: FF FE 00 00 would otherwise match the 2-byte UTF-16LE
		// mark.
		if (content != null) {
			log.finer("Getting string from byte array.");

			byte[] byteArray = content.getArray();
			int length = content.size();

			int skip = 0;
			if (length >= 4 &&
				byteArray[0] == 0x00 && byteArray[1] == 0x00 && byteArray[2] == (byte) 0xFE && byteArray[3] == (byte) 0xFF) {
				// UCS-4, big-endian machine (1234 order):
				skip = 4;
				byteOrderMark = "UTF-32BE";
			}
			else if (length >= 4 &&
				byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE && byteArray[2] == 0x00 && byteArray[3] == 0x00) {
				// UCS-4, little-endian machine (4321 order):
				skip = 4;
				byteOrderMark = "UTF-32LE";
			}
			else if (length >= 4 &&
				byteArray[0] == 0x00 && byteArray[1] == 0x00 && byteArray[2] == (byte) 0xFF && byteArray[3] == (byte) 0xFE) {
				// UCS-4, unusual octet order (2143):
				skip = 4;
				byteOrderMark = "UTF-32";
			}
			else if (length >= 4 &&
				byteArray[0] == (byte) 0xFE && byteArray[1] == (byte) 0xFF && byteArray[2] == 0x00 && byteArray[3] == 0x00) {
				// UCS-4, unusual octet order (3412):
				skip = 4;
				byteOrderMark = "UTF-32";
			}
			else if (length >= 3 &&
				byteArray[0] == (byte) 0xEF && byteArray[1] == (byte) 0xBB && byteArray[2] == (byte) 0xBF) {
				// UTF-8, ISO 10646:
				skip = 3;
				byteOrderMark = "UTF-8";
			}
			else if (length >= 2 &&
				byteArray[0] == (byte) 0xFE && byteArray[1] == (byte) 0xFF) {
				// UTF-16, big-endian:
				skip = 2;
				byteOrderMark = "UTF-16BE";
			}
			else if (length >= 2 &&
				byteArray[0] == (byte) 0xFF && byteArray[1] == (byte) 0xFE) {
				// UTF-16, little-endian:
				skip = 2;
				byteOrderMark = "UTF-16LE";
			}
			
			// Copies from the internal buffer; only the first size() bytes are valid, so length
			// comes from size(), not the array.
			byte[] strippedByteArray = new byte[length - skip];
			System.arraycopy(byteArray, skip, strippedByteArray, 0, length - skip);
			return strippedByteArray;
		}
		else {
			return null;
		}
	}
	
	/**
	 * For character input no mark or HTTP charset applies: a given encoding, then the detector,
	 * then the default, then US-ASCII.
	 */
	private String resolveEncoding(String buffer, String encoding) {
		if (encoding == null || encoding.trim().length() <= 0) {
			try {
				// Try the detector.
				Charset charset = detectCharset(buffer);
				if (charset != null) {
					encoding = charset.name();
				}
			}
			catch (Throwable e) {
				// Ignore...
			}
		}
		if (encoding == null || encoding.trim().length() <= 0) {
			// Try the default encoding.
			try {
				Charset charset = CharsetMatcher.forName(defaultEncoding);
				if (charset == null) {
					encoding = ASCII_ENCODING;
				}
				else {
					encoding = charset.name();
				}
			}
			catch (Throwable e) {
				// Ignore...
				encoding = ASCII_ENCODING;
			}
		}
		return encoding;
	}

	/**
	 * Order of precedence: given encoding, HTTP charset when useCharset is on, byte order mark,
	 * detector, default, then US-ASCII. A given encoding returns at once, unnormalized.
	 */
	private String determineEncoding(byte[] buffer, String encoding) {
		log.finer("Determine encoding.");

		if (encoding != null && encoding.trim().length() > 0) {
			// Maybe there was a given encoding:
			log.finer("Using predefined non empty encoding: \"" + encoding + "\"");
			return encoding;
		}
		else if (useCharset && charset != null && charset.length() > 0) {
			// Maybe it has been set from the character set
			// parameter of the HTTP header:
			encoding = charset;
		}
		else {
			encoding = null;
		}

		// Maybe it could be derived from the byte order mark:
		if (encoding == null && byteOrderMark != null) {
			encoding = byteOrderMark;
		}

		// Detector failures are swallowed so a detector error never aborts loading.
		if (encoding == null) {
			try {
				// Try the detector.
				Charset charset = detectCharset(buffer);
				if (charset != null) {
					encoding = charset.name();
				}
			}
			catch (Throwable e) {
				// Ignore...
			}
		}

		if (encoding == null || encoding.trim().length() <= 0) {
			// Try the default encoding.
			try {
				Charset charset = CharsetMatcher.forName(defaultEncoding);
				if (charset == null) {
					encoding = ASCII_ENCODING;
				}
				else {
					encoding = charset.name();
				}
			}
			catch (Throwable e) {
				// Ignore...
				encoding = ASCII_ENCODING;
			}
		}
		
		return encoding;
	}

	/**
	 * Exposes the internal buffer without copying; it is usually longer than size().
	 */
	static final class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
		public ByteArrayOutputStreamExt(int size) {
			super(size);
		}
		public byte[] getArray() {
			return buf;
		}
	}

}
