package com.dallator.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.text.charset.DocumentDecoder2;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.ImageIcon;

/**
 * This is a very small class with utillity methods for some simplier IO jobs.
 * Currently it has methods for the loading of icons, cursors and reading the
 * contents of a stream.
 */
public class IoUtils {
	private final static String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Creates an ImageIcon out of the specified URL to an image. If the URL is
     * null then the method just returns null.
     * 
     * @param url
     * @return the created icon or null, if the URL is null
     * @throws IOException
     */
    public static final ImageIcon loadIcon(URL url) throws IOException {
        return (url != null ? new ImageIcon(url) : null);
    }

    /**
     * Creates an Cursor out of the specified URL to an image. If the URL is null or if the system property
     * java.awt.headless is set to true then the method just returns null.
     * @param url
     * @return the created cursor or null, if the URL is null or if the system property java.awt.headless is
     * set to true
     * @throws IOException
     */
    public static final Cursor createCursor(URL url, int xHotSpot, int yHotSpot, String name) throws IOException {
        return (url != null && !SystemUtils.isHeadless() ? Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(url).getImage(), new Point(xHotSpot, yHotSpot), name) : null);
    }

    /**
     * Creates a cursor from an image resource. If the URL is null or if the system property
     * java.awt.headless is set to true then the method just returns null.
     */
    public static final Cursor createCursor(Class<?> clazz, String name, int xHotSpot, int yHotSpot, String cursorName) throws IOException {
      // The resource is looked up through the trusted security context.
      URL resource = SecurityContext.trusted().getResource(clazz, name);
      return createCursor(resource,xHotSpot,yHotSpot,cursorName);
    }

    /**
     * Reads the contents of a URL.
     * 
     * @param url
     * @return the read contents as a string or null, if the URL is null
     * @throws IOException
     */
    public static final String readText(URL url, String charsetName) throws IOException {
        return (url != null ? DocumentDecoder2.newSourceDecoder().withDeclaredEncoding(charsetName).fromConnection(url.openConnection()).getText() : null);
    }

    /**
     * Reads the contents of a reader. The reader after reading is closed.
     * 
     * @param in
     * @return the read contents as a string
     * @throws IOException
     */
    public static String readText(Reader in) throws IOException {
        // Each line is followed by the platform line separator, including the last one, so "a"
        // reads back as "a" plus the separator, and CRLF input is normalised.
        StringBuffer buffer = new StringBuffer(8192);

        if (in != null) {
            BufferedReader reader = new BufferedReader(in, 8192);
            String line = null;

            while ((line = reader.readLine()) != null) {
            	buffer.append(line);
            	buffer.append(lineSeparator);
            }

            reader.close();
        }

        return buffer.toString();
    }
    
    /**
     * Reads the contents of a reader. Without detection it is read line by line,
     * otherwise IoUtil is tried first before the raw characters are read.
     */
    public static String readText(Reader in, boolean detect) throws IOException {
    	if (!detect) {
    		return readText(in);
    	}

    	// If IoUtil gives back null, the raw characters are read instead; in that case the reader
    	// is not closed here.
    	String content = IoUtil.extractString(in);

    	if (content != null) {
    		return content;
    	}
    	
    	StringBuffer buffer = new StringBuffer(8192);

    	if (in != null) {
    		char[] buf = new char[8192];
    		int read;
    		
			while ((read = in.read(buf)) > -1) {
				buffer.append(buf, 0, read);
			}
    	}

    	return buffer.toString();
	}
   

    /**
     * Reads all bytes from the stream and closes it.
     * @return The read contents, or an empty array if the stream is null.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);

        if (in != null) {
            byte[] buffer = new byte[8192];
            int nBytesRead = 0;

            try (InputStream _in = in) {
            	while (((nBytesRead = _in.read(buffer)) > -1)) {
            		out.write(buffer, 0, nBytesRead);
            	}
            }
        }

        return out.toByteArray();
    }

    /**
     * Reads all bytes from stream. A max of length bytes will be read.
     * The stream will be be closed.
     * Note: If length is negativ or larger than 2^30 the whole stream is read.
     * @param in 
     * @param length a max of length bytes will be read. If length is negativ or larger than 2^30 the whole stream is read.
     * @return The read contents as an array of bytes.
     * @throws IOException error occures during read process.
     */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
    	// A negative length, such as -1 from an unknown content length, and lengths above 2^30
    	// fall back to reading the whole stream without a limit.
    	if ( length < 0 || length > 1073741824) { // 2^30
    		return readBytes(in);
    	}
    	
    	byte[] buffer = new byte[length];
    	int pos = 0;
    	int nBytesRead = 0;

    	try (InputStream _in = in) {
    		// A read may return fewer bytes than asked for, so the loop goes on until the buffer
    		// is full or the stream ends.
    		while ((pos < length) && ((nBytesRead = _in.read(buffer,pos,length-pos)) > -1)) {
    			pos = pos + nBytesRead;
    		}
    	}
    	
    	// At an early end the array is cut down to the bytes actually read; a buffer of 100 with
    	// 60 bytes read gives a 60-byte array.
    	if ( pos != length ) {
    		byte[] newBuffer = new byte[pos];
    		System.arraycopy(buffer, 0, newBuffer, 0, pos);
    		buffer = newBuffer;
    	}
   
    	return buffer;
    }

    /**
     * Reads all bytes from file.
     * @param file
     * @return The read contents as an array of bytes or an empty array, if the file is not a file.
     * @throws IOException error occures during read process.
     */
	public static byte[] readBytes(File file) throws IOException {
    	if ( file == null || !file.isFile() ) {
    		return new byte[0];
    	}
    	// A file longer than Integer.MAX_VALUE wraps to a negative int when cast, and then falls
    	// back to reading the whole stream.
    	return readBytes(new FileInputStream(file),(int)file.length());
	}

	/**
	 * Reads all bytes from connection.
	 * Note: Content length will be used to initalize the internal buffer.
	 * @param connection
	 * @return The read contents as an array of bytes.
	 * @throws IOException error occures during read process.
	 */
	public static byte[] readBytes(URLConnection connection) throws IOException {
    	if ( connection == null ) {
    		return new byte[0];
    	}
    	return readBytes(connection.getInputStream(),connection.getContentLength());
    }

    /**
     * Reads all bytes from url.
     * @param url
     * @return The read contents as an array of bytes or an empty array, if the url is null.
     * @throws IOException error occures during read process.
     */
    public static byte[] readBytes(URL url) throws IOException {
    	if ( url == null ) {
    		return new byte[0];
    	}
    	return readBytes(url.openConnection());
    }
    
    /**
	 * Opens the file stream and create parent dirs if needed
	 * 
	 * @param file
	 *            the file to open
	 * @return The {@link FileOutputStream} for the file
	 * @throws FileNotFoundException
	 */
    public static FileOutputStream openOutput(final File file) throws FileNotFoundException {
    	// Parent directories are created only when the file does not exist yet; a failure of
    	// mkdirs is not checked and shows up as FileNotFoundException from the constructor.
    	if(!file.exists()) {
    		final File parentFile = file.getParentFile();
    		if(parentFile != null) {
    			parentFile.mkdirs();
    		}
    	}
	    return new FileOutputStream(file);
    }
    
    /**
     *  The null output stream.
     */
    public final static class NullOutputStream extends OutputStream {

      @Override
      public void write(int b) throws IOException {
        // do nothing
      }

        @Override
        public void write(byte[] b) throws IOException {
          // do nothing
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          // do nothing
        }

    }


}
