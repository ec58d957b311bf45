package com.dallator.util;

import com.dallator.css.parser.CssParser;
import com.dallator.util.text.TextLoader;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.swing.ImageIcon;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSStyleSheet;

/**
 * Little toolkit that specializes to the resource handling of URLs.
 */

public class ResourceToolkit {
    
    private final static String
        lineSeparator = System.getProperty("line.separator");
	
	
	/**
	 * Returns an ImageIcon from a url, if the url was not null, containing the image.
	 * Note: if the supplied URL is null, the function also returns null.
	 * 
	 * @return ImageIcon from the supplied URL
	 * @param imageURL
	 * @throws IOException
	 */
	public final static ImageIcon getImage(final URL imageURL) throws IOException {
		if (imageURL != null)
			return new ImageIcon(imageURL);
		else
			return null;
	}


	
	/**
	 * Returns a Cursor object from a url, if the url was not null, containing the cursor image.
	 * @param cursorURL a URL to the image to be used in the cursor
	 * @param hotX the x-coordinate of the cursor "hot spot" that represents the cursor's perceived location
	 * @param hotY the y-coordinate of the cursor "hot spot" that represents the cursor's perceived location
	 * @param name the name of the cursor
	 * @return a custom Cursor object from the image at the specified URL
	 * @throws IOException
	 */
	public final static Cursor getCustomCursor(final URL cursorURL, final int hotX, final int hotY, final String name) throws IOException {
		if (cursorURL != null) {
			final ImageIcon imageIcon = new ImageIcon(cursorURL);
			final Point hotspot = new Point(hotX, hotY);
			return Toolkit.getDefaultToolkit().createCustomCursor(imageIcon.getImage(), hotspot, name);
		} else
			return null;
	}
	
	
    public final static CSSStyleSheet getCSSStyleSheet(URL url) throws IOException {
        if (url != null) {
            final CssParser parser = new CssParser(); 
            // The parser loads the style sheet from the url string itself.
            return parser.parseStyleSheet(new InputSource(url.toString()));
        } else
            return null;
    }
    
    
	/**
     * Load the content of a Text File in a URL.
     * @param url the file to read in
     * @return null if the url was null. Otherwise a filled String object
	 * @param encoding the encoding to read the file with
     * @throws IOException
     */
    public final static String getTextFile(final URL url, String encoding) throws IOException {
        if (url != null)
            return new TextLoader().load(url.toString(), url.openStream(), null, encoding).getDocument();
        else
            return null;
	}
    
    /**
     * This method reads the whole reader and returns its content. After return, the reader is closed and thus cannot be read again.
     * @throws IOException 
     * 
     * @param reader a reader to read the content from
     * @return the content as a string
     */
    public static String getContent(final Reader reader) throws IOException  {
    	// Every line, including the last one, ends with the platform line separator, so "a\r\nb"
    	// becomes "a" + sep + "b" + sep. A null reader yields "".
    	StringBuffer buffer = new StringBuffer(8192);
    	if (reader != null) {
    		BufferedReader bufferedReader = new BufferedReader(reader, 8192);
    	    String line=null;
    	    while ((line = bufferedReader.readLine()) != null) {
    	    	buffer.append(line);
    	    	buffer.append(lineSeparator);
    	    }
    		// Not reached when readLine() throws, so the reader then stays open.
    		bufferedReader.close();
    	}
		return buffer.toString();
	}
    
    /**
     * This method returns the content of an InputStream in a byte[] array. After return of this method, the InputStream is closed and can not be used anymore.
     * @throws IOException 
     * @param stream	the stream to read from. If <b>null</b>, an empty array is returned.
     * @return the content of the stream.
     */
    public static byte[] getContent(final InputStream stream) throws IOException {
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream(8192);
    	if (stream != null) {
    		int bytesCopied = 0;
    		byte[] buffer = new byte[8192];
    		
    		// Reads until end of stream; a null stream yields an empty array.
    		while ((bytesCopied = stream.read(buffer)) != -1) { 
    			outStream.write(buffer, 0, bytesCopied);
        	}
    		
    	    stream.close();
    	}
		return outStream.toByteArray();
	}
    
    
    /**
     * This method copies the data of a file into an byte[] array.
     * Returns an empty byte[] array when the file is null or not an existing file.
     * 
     * @param inputFile
     * @return the content of the file
     * @throws IOException
     */
    public static byte[] getContent(final File inputFile) throws IOException {
        if ((inputFile != null) && inputFile.isFile()) {
            // The cast truncates sizes over Integer.MAX_VALUE.
            final int fileSize = (int)inputFile.length();
        	final byte[] contents = new byte[fileSize];
            final InputStream inStream = new FileInputStream(inputFile);
            int bytesRead = 0;
            int offset = 0;
            // Stops at the size recorded before reading; if the file shrinks, the trailing bytes
            // stay zero.
            while (offset < fileSize && (bytesRead=inStream.read(contents, offset, fileSize-offset)) != -1) {
                offset += bytesRead;
            }
            inStream.close();
        	return contents;
        } else 
            return new byte[0];
    } 

}
