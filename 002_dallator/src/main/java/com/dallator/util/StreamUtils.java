/*
 * Static helpers for loading resources and reading data. They load image icons, cursors, style
 * sheets and document text from URLs, read full text from readers, and read all bytes from streams
 * or files. Most methods return null or empty output for a null source instead of throwing.
 * asStream and asReader wrap data in private subclasses, so extractBytes and extractString can
 * later hand back the original array or string without reading it again.
 */
package com.dallator.util;

import com.dallator.css.parser.CssParser;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.text.TextSourceLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import javax.swing.ImageIcon;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSStyleSheet;

public class StreamUtils
{

	/**
	 * Platform line separator that readAllLines appends after each line.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");


	public static final ImageIcon loadImageIcon (URL url)
			throws IOException
	{
		return url != null ? new ImageIcon(url) : null;
	}

	/**
	 * Returns null for a null URL and in a headless environment, where no custom cursor can be
	 * created.
	 */
	public static final Cursor loadCursor(URL url, int hotspotX, int hotspotY, String name)
			throws IOException
	{
		return (url != null && !GeneralUtils.isHeadless()) ? Toolkit.getDefaultToolkit()
				.createCustomCursor(new ImageIcon(url).getImage(), new Point(hotspotX, hotspotY), name) : null;
	}

	public static final Cursor loadCursorFromClass(Class<?> clazz, String resourceName, int hotspotX, int hotspotY, String name)
			throws IOException
	{
		return loadCursor(UrlUtil.findResource(clazz, resourceName), hotspotX, hotspotY, name);
	}

	/**
	 * Parses the style sheet, giving the parser the URL's string form as the source location.
	 */
	public static final CSSStyleSheet parseStyleSheet5 (URL url)
			throws IOException
	{
		if (url != null)
		{
			return new CssParser().parseStyleSheet(new InputSource(url.toString()));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Passes the URL string, the opened stream and the encoding to the text loader and returns the
	 * loaded document text.
	 */
	public static final String readDocumentText (URL url, String encoding)
			throws IOException
	{
		if (url != null)
		{
			return new TextSourceLoader().loadSource(url.toString(), url.openStream(), null, encoding).getDocument();
		}
		else
		{
			return null;
		}
	}


	/**
	 * Normalizes line endings: every line read, including the last, gets the platform separator
	 * appended. So \r\n input on a \n platform comes back with \n, and text without a final
	 * newline gains one. Closes the reader when done.
	 */
	public static String readAllLines (Reader reader)
			throws IOException
	{
		StringBuffer result = new StringBuffer(8192);

		if (reader != null)
		{
			BufferedReader in = new BufferedReader(reader, 8192);
			String line = null;
			while ((line = in.readLine()) != null)
			{
				result.append(line).append(LINE_SEPARATOR);
			}
			in.close();
		}

		return result.toString();
	}

	/**
	 * With raw false, the text is normalized by readAllLines, which closes the reader. With raw
	 * true, characters are copied exactly in 8192-char chunks, and this path does not close the
	 * reader.
	 */
	public static String readText (Reader reader, boolean raw)
			throws IOException
	{
		if (!raw)
		{
			return readAllLines(reader);
		}
		else
		{
			StringBuffer result = new StringBuffer(8192);
			if (reader != null)
			{
				char buffer[] = new char[8192];
				int n;
				while ((n = reader.read(buffer)) > -1)
				{
					result.append(buffer, 0, n);
				}
			}
			return result.toString();
		}
	}

	/**
	 * Reads in 8192-byte chunks until end of stream, then closes the stream; a null stream gives
	 * an empty array.
	 */
	public static byte[] readAllBytes (InputStream in)
			throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
		if (in != null)
		{
			byte buffer[] = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Sizes the array from the file length and reads until it is full or the stream ends. A null
	 * file, a directory or a missing path gives an empty array.
	 */
	public static byte[] readFileBytes (File file)
			throws IOException
	{
		if(file != null && file.isFile()) {
			int size = (int)file.length();
			
			byte[] data = new byte[size];
			int offset = 0;
			InputStream in = new FileInputStream(file);
			int read = 0;
			while((offset < size) && ((read = in.read(data, offset, size - offset)) != -1)) {
					offset += read;
			}
			in.close();
	
			return data;
		} else {
			return new byte[0];
		}
	}

	/**
	 * Creates any missing parent directories before opening, so a path inside a new folder can be
	 * written. An existing file is truncated by FileOutputStream.
	 */
	public static FileOutputStream openOutput(File file)
			throws FileNotFoundException
	{
		if (!file.exists())
		{
			File dir = file.getParentFile();
			if (dir != null)
			{
				dir.mkdirs();
			}
		}

		return new FileOutputStream(file);
	}


    public static final InputStream asStream(byte[] bytes){
        return new ExposedByteArrayStream(bytes);
    }

    public static final Reader asReader(String string) {
        return new ExposedStringReader(string);
    }
    
    /**
     * Extracts bytes from stream if already present.
     * 
     * @param stream the stream
     * @return bytes if available, else {@code null}
     */
    public static final byte[] extractBytes(InputStream stream) {
        // Only a plain ByteArrayInputStream or the wrapper from asStream qualifies; other
        // subclasses are passed over.
        if (stream instanceof ByteArrayInputStream) {
            if (stream instanceof ExposedByteArrayStream) {
                // Returns the whole backing array given to asStream, no matter how much of the
                // stream has been read.
                return ((ExposedByteArrayStream) stream).getBuffer();
            }
            if (stream.getClass() == ByteArrayInputStream.class) {
                try {
                    // A plain stream has its remaining bytes read out, which consumes them. The
                    // count must be positive and under the fixed limit; an exception or a short
                    // read gives null.
                    final int count = stream.available();
                    if (count > 0 && count < 1073741824) {
                        byte[] buffer = new byte[count];
                        if (stream.read(buffer) == count) return buffer;
                    }
                } catch (Exception e) {}
            }   
        }
        return null;
    }
    
    /**
     * Extracts string from reader if already present.
     * 
     * @param reader the reader
     * @return string if available, else {@code null}
     */
    public static final String extractString(Reader reader) {
        if (reader instanceof ExposedStringReader) {
            return ((ExposedStringReader) reader).getString();
        }
        return null;
    }
    
    /**
     * Subclass that exposes ByteArrayInputStream's protected backing array buf.
     */
    private static final class ExposedByteArrayStream extends ByteArrayInputStream {
    
        private ExposedByteArrayStream(byte[] bytes) {
            super(bytes);
        }

        private final byte[] getBuffer() {
            return buf;
        }

    }
    
    /**
     * Keeps its own reference to the string; close drops it, after which extractString returns
     * null.
     */
    private static final class ExposedStringReader extends StringReader {

        private String string;
        
        private ExposedStringReader(String string) {
            super(string);
            this.string = string;
        }

        private final String getString() {
            return string;
        }

        @Override
        public void close() {
            super.close();
            string = null;
        }
    
    }
}
