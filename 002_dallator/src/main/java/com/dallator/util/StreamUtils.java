package com.dallator.util;

import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.text.TextSourceLoader;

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
import java.io.Reader;
import java.net.URL;

import javax.swing.ImageIcon;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

public class StreamUtils
{

	/**
	 * Platform-dependent, so readAllLines output differs between systems.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");


	public static final ImageIcon loadImageIcon (URL url)
			throws IOException
	{
		return url != null ? new ImageIcon(url) : null;
	}

	public static final Cursor loadCursor(URL url, int hotspotX, int hotspotY, String name)
			throws IOException
	{
		// Null for a null url or when headless, since Toolkit cannot create cursors there.
		return (url != null && !GeneralUtils.isHeadless()) ? Toolkit.getDefaultToolkit()
				.createCustomCursor(new ImageIcon(url).getImage(), new Point(hotspotX, hotspotY), name) : null;
	}

	public static final Cursor loadCursorFromClass(Class<?> clazz, String resourceName, int hotspotX, int hotspotY, String name)
			throws IOException
	{
		return loadCursor(UrlUtil.findResource(clazz, resourceName), hotspotX, hotspotY, name);
	}

	public static final CSSStyleSheet parseStyleSheet5 (URL url)
			throws IOException
	{
		if (url != null)
		{
			return new CSSOMParser().parseStyleSheet(new InputSource(url.toString()));
		}
		else
		{
			return null;
		}
	}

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
	 * Line endings become LINE_SEPARATOR, and one follows the last line too. Closes the reader. A
	 * null reader gives an empty string.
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

	public static String readText (Reader reader, boolean raw)
			throws IOException
	{
		// Raw mode keeps characters unchanged and leaves the reader open.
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
	 * Closes the stream. A null stream gives an empty array.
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

	public static byte[] readFileBytes (File file)
			throws IOException
	{
		if(file != null && file.isFile()) {
			int size = (int)file.length();
			
			byte[] data = new byte[size];
			int offset = 0;
			InputStream in = new FileInputStream(file);
			int read = 0;
			// read may return fewer bytes than asked, hence the loop. If the file shrinks
			// meanwhile, the trailing bytes stay zero.
			while((offset < size) && ((read = in.read(data, offset, size - offset)) != -1)) {
					offset += read;
			}
			in.close();
	
			return data;
		} else {
			// Null, missing or a directory all give an empty array.
			return new byte[0];
		}
	}

	public static FileOutputStream openOutput(File file)
			throws FileNotFoundException
	{
		if (!file.exists())
		{
			File dir = file.getParentFile();
			if (dir != null)
			{
				// The mkdirs result is ignored; a failure shows up as FileNotFoundException from
				// the constructor.
				dir.mkdirs();
			}
		}

		return new FileOutputStream(file);
	}
}
