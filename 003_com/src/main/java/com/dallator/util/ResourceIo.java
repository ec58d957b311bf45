package com.dallator.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.text.decode.TextDecoder;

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
import java.util.Arrays;

import javax.swing.ImageIcon;

public class ResourceIo {

    /**
     * readAll appends this after every line, so its output uses the platform separator whatever
     * the input used.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    public static final ImageIcon loadIcon(URL resource) throws IOException {
        if (resource != null) {
            return new ImageIcon(resource);
        } else {
            return null;
        }
    }

    /**
     * Returns null when resource is null or ClassNames.isHeadless() reports true.
     */
    public static final Cursor loadCursor(URL resource, int hotspotX, int hotspotY, String name) throws IOException {
        if (resource != null && !ClassNames.isHeadless()) {
            return Toolkit.getDefaultToolkit().createCustomCursor(new ImageIcon(resource).getImage(), new Point(hotspotX, hotspotY), name);
        } else {
            return null;
        }
    }

    public static final Cursor loadResourceCursor(Class<?> context, String resourceName, int hotspotX, int hotspotY, String name) throws IOException {
        return loadCursor(SecurityContext.trusted().getResource(context, resourceName), hotspotX, hotspotY, name);
    }

    /**
     * Reads text from a URL, using the given encoding as fallback.
     *
     * @param resource  url
     * @param encoding  fallback encoding
     * @throws IOException if reading fails
     */
    public static final String readUrlText(final URL resource, String encoding) throws IOException {
        // A null URL yields null, not an empty string.
        if (resource != null) {
            URLConnection con = resource.openConnection();
            return TextDecoder.newDecoder().withFallbackEncoding(encoding).fromConnection(con).getText();
        } else {
            return null;
        }
    }

    /**
     * Returns the remaining contents of this reader as a string and closes the reader.
     * <br>
     * This only decodes the chars as is, it does not decode e.g. HTML or XML entities!
     *
     * @throws IOException if reading fails
     */
    public static String readAll(final Reader reader) throws IOException {
        StringBuffer b = new StringBuffer(8192);
        if (reader != null) {
            try (BufferedReader r = new BufferedReader(reader, 8192)) {
                // readLine strips "\n", "\r\n" or "\r", and every line gets lineSeparator, so
                // "a\r\nb" becomes "a" + sep + "b" + sep even without a final line break.
                for (String line = null; (line = r.readLine()) != null;) {
                    b.append(line).append(lineSeparator);
                }
            }
        }
        return b.toString();
    }
	
	    /**
     * Returns the remaining contents of this reader as a string and closes the reader.
     * <br>
     * This only decodes the chars as is, it does not decode html or xml entities!
     *
     * @throws IOException if reading fails
     */
    public static String readText(final Reader reader, boolean nonBlocking) throws IOException {
        if (!nonBlocking) {
            return readAll(reader);
        } else {
            // A non-null result from StreamUtils.extractString is returned as is; the fallback
            // copies raw chars and keeps the original line breaks, unlike readAll.
            String readString = StreamUtils.extractString(reader);

            if (readString != null) {
                return readString;
            }

            // Fallback
            StringBuffer b = new StringBuffer(8192);
            if (reader != null) {
                char[] chunk = new char[8192];
                try (Reader r = reader) {
                    for (int n = 0; (n = r.read(chunk)) > -1;) {
                        b.append(chunk, 0, n);
                    }
                }
            }
            return b.toString();
        }
    }


    ///////////////////////////////////////////////
  //incl.closing
  public static byte[] readBytes(final InputStream in) throws IOException {
    // A null stream gives an empty array, never null.
    ByteArrayOutputStream b = new ByteArrayOutputStream(8*1024);
    if (in!=null) {
      byte[] chunk=new byte[8*1024];
      try(InputStream src=in){
        for (int n=0; (n=src.read(chunk))>-1; ) {
          b.write(chunk, 0, n);
        }
      }
    }
    return b.toByteArray();
  }

  ///////////////////////////////////////////////
  //incl.closing
  public static byte[] readBytesLimited(final InputStream in, final int size) throws IOException {
    // A negative size, such as the -1 that getContentLength reports when the length is unknown, or
    // a size above 1 GiB is not preallocated and goes through the growing buffer instead.
    if (size<0||size>1024*1024*1024) {
      return readBytes(in);

    }
    // Reads at most size bytes and closes the stream, leaving anything past size unread; a short
    // stream yields a trimmed copy, and size 0 returns an empty array without reading.
    byte[] chunk=new byte[size];
    try (InputStream src=in){
      int cursor=0;
      for (int n=0; cursor<size && (n=src.read(chunk,cursor,size-cursor))>-1; ) {
        cursor+=n;
      }
      if (cursor==size) {
        return chunk;

      } else {
        return Arrays.copyOf(chunk, cursor);
      }
    }
  }


  public static byte[] readFileBytes(final File f) throws IOException {
    // A null File, a directory or a missing file gives an empty array, not null.
    if (f!=null&&f.isFile()) {
      return readBytesLimited(new FileInputStream(f), (int)f.length());

    } else {
      return new byte[0];
    }
  }

  public static byte[] readConnectionBytes(final URLConnection con) throws IOException {
    if (con!=null) {
      // The read stops at the declared content length.
      return readBytesLimited(con.getInputStream(), con.getContentLength());

    } else {
      return new byte[0];
    }
  }

  public static byte[] readUrlBytes(final URL url) throws IOException {
    if (url!=null) {
      return readConnectionBytes(url.openConnection());

    } else {
      return new byte[0];
    }
  }

    /**
     * Tries to ensure that the output stream can be created when desired, otherwise a FileNotFoundException
     * is thrown on first access. This might be thrown if a parent folder does not exist.
     *
     * @param file the file to write to
     *
     * @return an OutputStream for the given File
     * @throws FileNotFoundException if the file cannot be opened for writing
     * @see FileOutputStream
     */
    public static FileOutputStream openOutput(File file) throws FileNotFoundException {
        // Parents are created only for a file that does not exist yet; the result of mkdirs is
        // ignored, so a failure surfaces as FileNotFoundException from the constructor.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        return new FileOutputStream(file);
    }

    /**
     * Every write is accepted and discarded, without checking its arguments.
     */
    public static final class NullOutputStream extends OutputStream {

        @Override
        public void write(int i) throws IOException {
        }

        @Override
        public void write(byte[] b) throws IOException {
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
        }

    }

}
