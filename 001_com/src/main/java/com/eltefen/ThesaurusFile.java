package com.eltefen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

/**
	Class for reading &amp; writing Thesaurus files.
*/
public class ThesaurusFile extends PathStore
{
	public int lineNumber = 0;
	public boolean verbose = false;
	
	/**
		The name of the thesaurus file, or null if the thesaurus is not backed by a file
	*/
	protected String fileName = null;
	protected long lastModified = 0;
	
	// This is the unicode byte order mark, which many editors put at the start of text files.
	// It is removed from the start of the first line.
	private static final String byteOrderMark = "\uFEFF";
	
	/**
		The character used to indicate this is a category record
	*/
	protected static final char categoryMarker = ':';
	
	/**
		The character used to indicate this is a comment line
	*/
	protected static final char commentMarker = '#';
	
	/**
		The character used to escape the next character inside a token
	*/
	protected static final char escapeChar = '\\';	
	
	/**
		The character used to separate categories in a category path
	*/
	protected static final char separatorChar = '/';
	
	
	/**
		Loads a thesaurus from a file.
		@param fileName   The name of the Thesaurus file to access
		@throws  java.io.IOException   if there is any problem reading or writing the thesaurus file
	*/
	public ThesaurusFile(String fileName) throws IOException, ThesaurusParseException, StoreException
	{
		super();
		openFile(fileName);
	}
	
	/**
		Loads a thesaurus from a stream.
		@param inputStream   The stream to read the thesaurus from
		@throws  java.io.IOException   if there is any problem reading the thesaurus
	*/
	public ThesaurusFile(InputStream inputStream) throws IOException, ThesaurusParseException, StoreException
	{
		super();
		fileName = null;
		readThesaurus(inputStream);
	}

	/**
		Create a thesaurus without any data
	*/
	public ThesaurusFile()
	{
		super();
		fileName = null;
	}
	
	
	/**
		Indicates that a synonym is related to some word or words - throws a StoreException if there are many conflicting definitions for the keyword &amp; can't write to the file
	*/
	public void addSynonym( String path, String keyword ) throws StoreException
	{
		try
		{
			// The file is reread first so the edit applies to what is on disk now, not to a stale
			// copy that the save below would overwrite.
			reloadIfChanged();
		}
		catch (Exception ex)
		{
               throw new StoreException(fileName 
                       + ": " + ex);
		}
		super.addSynonym(path, keyword);
		try
		{
			saveFile();
		}
		catch (IOException ex)
		{
			// Rolls the in-memory change back so memory keeps matching the file; any failure of
			// the rollback is dropped so the original write error is the one reported.
			try {super.removeSynonym(path, keyword); }
			catch (Exception silentEx) {}
			throw new StoreException(fileName 
			        + ": " + ex);
		}
	}
	
	
	/**
		Removes a synonym for a word - if the file can't be written, the synonym is added back
	*/
	public void removeSynonym( String path, String keyword ) throws CategoryException, NotFoundException, StoreException
	{
		try
		{
			reloadIfChanged();
		}
		catch (Exception ex)
		{
                throw new StoreException(fileName 
                        + ": " + ex);
		}
		super.removeSynonym(path, keyword);
		try
		{
			saveFile();
		}
		catch (IOException ex)
		{
			// Puts the synonym back in memory after a failed write; any error there is swallowed.
			try {super.addSynonym(path, keyword); }
			catch (Exception silentEx) {}
			throw new StoreException(fileName 
			        + ": " + ex);
		}
	}
	
	
	
	/**
		Writes the file using a character set suitable for the contents.  If there are any characters >255 defined we use UnicodeBig, otherwise we use the default character set.
		@param outputStream the stream to write to
		@throws  java.io.IOException   if there is any problem writing the thesaurus
	*/
	public void writeThesaurus(OutputStream outputStream) throws IOException
	{
		String encoding = null;
		Enumeration nodeEnum = nodes.elements();
		// The scan stops at the first character above 255, because a single such character in any
		// name, value or child key forces UnicodeBig for the whole file.
		while (nodeEnum.hasMoreElements() && null == encoding)
		{
			Node2 node = (Node2)nodeEnum.nextElement();
			for (int ii = 0; ii < node.name.length(); ++ii)
			{
				if ((int)node.name.charAt(ii) > 255)
				{
					encoding = "UnicodeBig";
					break;
				}
			}
			// A category's value may be null, so it is guarded; names and child keys are assumed
			// non-null.
			for (int ii = 0; null != node.value && ii < node.value.length(); ++ii)
			{
				if ((int)node.value.charAt(ii) > 255)
				{
					encoding = "UnicodeBig";
					break;
				}
			}
			Enumeration enum2 = node.children.keys();
			while (enum2.hasMoreElements() && null == encoding)
			{
				String key = (String)enum2.nextElement();
				for (int ii = 0; ii < key.length(); ++ii)
				{
					if ((int)key.charAt(ii) > 255)
					{
						encoding = "UnicodeBig";
						break;
					}
				}
			}
		}
		
		PrintWriter out;
		if (null == encoding)
			out = new PrintWriter(new OutputStreamWriter(outputStream), true);
		else
			out = new PrintWriter(new OutputStreamWriter(outputStream, encoding), true);
		StringBuffer line = new StringBuffer();
		nodeEnum = nodes.elements();
		while (nodeEnum.hasMoreElements())
		{
			Node2 node = (Node2)nodeEnum.nextElement();
			if (null != node.value)
				out.println(categoryMarker + quoteIfNeeded(node.name, ' ') + " " + quoteIfNeeded(node.value, ' '));
			else
				out.println(categoryMarker + quoteIfNeeded(node.name, ' '));
			int width = 80;
			Enumeration enum2 = node.children.keys();
			while (enum2.hasMoreElements())
			{
				String child = (String)enum2.nextElement();
				// Starts a new line before a child would reach 80 columns; the 2 allows for the ",
				// " separator. A single child longer than the width still goes on a line of its
				// own.
				if (line.length() + child.length() + 2 >= width)
				{
					out.println(line.toString());
					line.setLength(0);
				}
				// Synonyms are comma separated, so only names that contain a comma are quoted;
				// category names and values are quoted on a space instead.
				line.append(quoteIfNeeded(child, ','));
				if (enum2.hasMoreElements())
					line.append(", ");
			}
			if (line.length() > 0)
			{
				out.println(line.toString());
				line.setLength(0);
			}
		}
		out.close();
		// The modification time of the freshly written file is recorded so the next
		// reloadIfChanged does not read back our own write.
		if (null != fileName)
			lastModified = (new java.io.File(fileName)).lastModified();
	}


	
	/**
		Adds an antonym category to a word category 
	*/
	public void addAntonym( String path, String antonym ) throws CategoryException, StoreException
	{
		try
		{
			reloadIfChanged();
		}
		catch (Exception ex)
		{
                throw new StoreException(fileName 
                        + ": " + ex);
		}
		super.addAntonym(path, antonym);
		try
		{
			// Unlike the synonym methods, a failed save here is not rolled back, so the antonym
			// stays in memory but not in the file.
			saveFile();
		}
		catch (IOException ex)
		{
			throw new StoreException(fileName 
			        + ": " + ex);
		}
	}
	
	
	/**
	* reads a thesaurus from a stream
	*/
	protected void readThesaurus(InputStream inputStream) throws IOException, ThesaurusParseException
	{
		// The store is emptied first, so a reload replaces the contents instead of merging into
		// them.
		nodes.clear();
		
		//
		// This bit here reads the whole input stream into a byte array.
		//
		byte[] allBytes = {};
		boolean finished = false;
		while (!finished)
		{
			try
			{
				int available = inputStream.available();
				// available() may be 0 even when data remains, so a 1024-byte buffer is used
				// instead. Only the end of the stream ends the loop, so a short read is not taken
				// as the end.
				if (0 == available)
					available = 1024;
				byte[] buffer = new byte[available];
				int bytesGot = inputStream.read(buffer);
				if (bytesGot < 0)
					finished = true;
				if (bytesGot > 0)
				{	
					if (null != allBytes)
					{
						byte[] temp = new byte[allBytes.length + bytesGot];
						System.arraycopy(allBytes, 0, temp, 0, allBytes.length);
						System.arraycopy(buffer, 0, temp, allBytes.length, bytesGot);
						allBytes = temp;
					}
					else
					{
						allBytes = new byte[bytesGot];
						System.arraycopy(buffer, 0, allBytes, 0, bytesGot);
					}
				}
			}
			catch(Exception ex)
			{
				finished = true;
			}
		}
		
		//
		// Now, deal with the character encoding.  For dealing with character sets all of which are <255 or UnicodeBig
		//
		String encoding = null;
		// Detection covers only a FE FF mark or a leading zero byte, as when ASCII text is stored
		// UTF-16BE; anything else is decoded with the platform default charset.
		if (allBytes.length > 1
			&& ((allBytes[0] == (byte)0xFE && allBytes[1] == (byte)0xFF) || allBytes[0] == (byte)0))
		{
			// looks like Unicode Big Endian
			encoding = "UnicodeBig";
		}
		ByteArrayInputStream newStream = new ByteArrayInputStream(allBytes);
		
		BufferedReader in;
		if (null == encoding)
			in = new BufferedReader(new InputStreamReader(newStream));
		else
			in = new BufferedReader(new InputStreamReader(newStream, encoding));
        lineNumber = 0;
		String line;
		Category category = null;
		// the category we are making synonyms for
		
		String categoryPrefix = null;
		// the prefix to add for all the categories we are making synonyms for
		
		// read in and parse thesaurus
		while (null != (line = in.readLine()))
		{
			// This is for the byte order mark stuff
			if (lineNumber == 0)
			{
				// A mark that survives decoding shows up as U+FEFF and would break the marker
				// check on the first line.
				if (line.startsWith(byteOrderMark))
					line = line.substring(byteOrderMark.length());
			}
			
			++lineNumber;
			// for each line in the thesaurus file
			if (line.length() == 0
					|| line.charAt(0) == commentMarker)
				continue;
			
			if (line.charAt(0) == categoryMarker)
			{	// new category
				Category newCategory;
				try
				{
					newCategory = new Category(line, categoryPrefix);
				}
				catch(ThesaurusParseException ex)
				{
					throw new ThesaurusParseException(fileName 
					        + "(" + lineNumber 
					        + "): " + ex.getMessage());
				}
				// The previous category is complete only when the next header arrives, so it is
				// merged then; the last one is merged after the loop.
				if (null != category)
				{
					mergeNode(category);
				}
				category = newCategory;
				// Calculate the prefix for categories that are being defined
				// A category name starting with the separator sets the prefix for the categories that follow
				String fullCategoryPath = category.parseName(line);
				// A name such as "/a/b/c" sets the prefix to "/a/b/", which later "./" and "../"
				// names are resolved against. An empty category name is rejected by the Category
				// constructor before this point.
				if (fullCategoryPath.charAt(0) == separatorChar)
					categoryPrefix = fullCategoryPath.substring(0, fullCategoryPath.lastIndexOf(separatorChar) + 1);
				continue;
			}
			else // equivalent words
			{
				if (null != category)
				{
					try
					{
						category.addSynonyms(line);
					}
					catch(ThesaurusParseException ex)
					{
						throw new ThesaurusParseException(fileName 
						        + "(" + lineNumber 
						        + "): " + ex.getMessage());
					}
					continue;
				}
				else
					throw new ThesaurusParseException(fileName 
					        + "(" + lineNumber 
					        + "): Synonyms must be defined within a category");
			}
			
		}
		
		in.close();
		if (null != category)
			mergeNode(category);

		if (null != fileName)
			lastModified = (new java.io.File(fileName)).lastModified();
	}
	
	
	/**
	* opens a thesaurus file, creating an empty one if it can't be read
	*/
	protected void openFile(String fileName) throws IOException, ThesaurusParseException
	{
		this.fileName = fileName;
		InputStream inputStream = null;
		try
		{
			// A missing or unreadable file is not an error: an empty thesaurus is written at that
			// path instead.
			inputStream = new FileInputStream(fileName);
		}
		catch(IOException ex)
		{}
		if (null != inputStream)
		{
			readThesaurus(inputStream);
			inputStream.close();
		}
		else
		{
			OutputStream thisStream = new FileOutputStream(fileName);

			writeThesaurus(thisStream);
			
			thisStream.close();
		}
	}
	
	/**
	Reloads the thesaurus if the file holding it has changed
	*/
	protected void reloadIfChanged() throws IOException, ThesaurusParseException
	{
		if (null == fileName)
			return;
		long lMod = (new java.io.File(fileName)).lastModified();
		// Reloads only when the file on disk is newer than the last read or write made here.
		if (lMod > lastModified)
		{
			readThesaurus(new FileInputStream(fileName));
			lastModified = lMod;
		}
	}
	
		
	/**
	* writes a thesaurus to its file
	*/
	protected void saveFile() throws IOException
	{
		if (null == fileName)
			return;
		FileOutputStream thisStream = new FileOutputStream(fileName);
		
		if (null == thisStream)
			throw new IOException("Can't open " + fileName + " for writing");
		
		writeThesaurus(thisStream);
		
		thisStream.close();
	}
	
	/**
	Returns a string containing the input string, surrounded in quotes if it contains the indicated separator, and with quotes escaped inside the string
	@param str  The string to process
	@param separator  The separator character used for other parsing
	@return  The resulting string
	*/
	protected static String quoteIfNeeded(String str, char separator)
	{
		StringBuffer result = new StringBuffer();
		// A quote inside the string is escaped whether or not the whole string is wrapped in
		// quotes, so readToken can read either form back.
		boolean needQuote = (str.indexOf(separator) >= 0);
		if (needQuote)
			result.append('"');
		for (int ii = 0; ii < str.length(); ++ii)
		{
			if (str.charAt(ii) == '"' || str.charAt(ii) == escapeChar)
				result.append(escapeChar);
			result.append(str.charAt(ii));
		}
		if (needQuote)
			result.append('"');
		return result.toString();
	}
	
	/**
	 * Reads one token into buf, skipping leading whitespace. A leading '"' makes the closing quote
	 * the delimiter, and the escape character makes the next character literal. Returns the index
	 * of the delimiter or end of string; the closing quote itself is not consumed.
	 */
	protected static int readToken(String str, int startFrom, char deliminator, StringBuffer buf)
	{
		char localDeliminator = deliminator;
		buf.setLength(0);
		int ii = startFrom;
		while (ii < str.length() && Character.isWhitespace(str.charAt(ii)))
			++ii;
		if (ii < str.length() && str.charAt(ii) == '"')
		{
			localDeliminator = '"';
			++ii;
		}
		while (ii < str.length() && str.charAt(ii) != localDeliminator)
		{
			if (str.charAt(ii) == escapeChar)
				++ii;
			buf.append(str.charAt(ii));
			++ii;
		}		
		return ii;
	}
	
	// reads a token from the start of the string
	protected static int readToken(String str, char deliminator, StringBuffer buf)
	{
		return readToken(str, 0, deliminator, buf);
	}

	// represents a category of related words
	class Category extends Node2
	{
		private static final String parentPrefix = "../";
		private static final String currentPrefix = "./";
		/**
				Creates a category out of a description
		*/
		public Category(String description, String categoryPrefix) throws ThesaurusParseException
		{
			super("");
			StringBuffer buf = new StringBuffer();
			// Starts at index 1 to skip the category marker. The name is the first space-delimited
			// token and the optional value is the next one.
			int ii = readToken(description, 1, ' ', buf);
			name = buf.toString();
			if (name.length() == 0)
			{
				throw new ThesaurusParseException("Missing category name");
			}
			++ii;
			if (ii < description.length())
			{
				readToken(description, ii, ' ', buf);
				if (buf.length() > 0)
					value = buf.toString();
			}
			// "./x" is resolved against the current prefix; if no prefix has been set, this
			// concatenates the string "null".
			if (name.startsWith(currentPrefix))
				name = categoryPrefix + name.substring(currentPrefix.length());
			
			int parentRefs = 0;
			int ppindex = 0;
			String tok = null;
			// Counts leading "../" segments, but only while more text follows them: "../../x"
			// gives 2, while a bare "../" is not counted.
			if (ppindex + parentPrefix.length() < name.length())
				tok = name.substring(ppindex, ppindex + parentPrefix.length());
			while (tok != null && tok.equals(parentPrefix))
			{
				++parentRefs;
				ppindex += parentPrefix.length();
				if (ppindex + parentPrefix.length() < name.length())
					tok = name.substring(ppindex, ppindex + parentPrefix.length());
				else
					tok = null;
			}
					
			if (0 < parentRefs)
			{
				String categoryRefPrefix = categoryPrefix;
				// Each "../" drops one trailing segment of the prefix. For prefix "/a/b/" and name
				// "../x", the trailing '/' is dropped, the prefix is cut at its last '/' to "/a",
				// and the name becomes "/a/x".
				if (categoryRefPrefix.endsWith("/"))
					categoryRefPrefix = categoryRefPrefix.substring(0, categoryRefPrefix.length() - 1);
				for (int ll = 0; ll < parentRefs; ++ll)
				{
					int sepPos = categoryRefPrefix.lastIndexOf('/');
					if (sepPos < 0)
						throw new ThesaurusParseException("Invalid parent category reference " + name + "(" + categoryPrefix + ")");
					categoryRefPrefix = categoryRefPrefix.substring(0, sepPos);
				}
				name = categoryRefPrefix + '/' + name.substring(parentPrefix.length() * parentRefs);
			}
		}
		
		/**
			Adds all the synonyms represented by an entry in the file
		@param description   The comma separated list of synonyms to process
		*/
		public void addSynonyms(String description) throws ThesaurusParseException
		{
			StringBuffer buf = new StringBuffer();
			for (int ii = 0; ii < description.length(); ++ii)
			{
				// readToken returns the comma's index, and the loop increment then steps past it.
				// Empty tokens, such as from ",,", are skipped.
				ii = readToken(description, ii, ',', buf);
				String sy = buf.toString();
				if (sy.length() > 0)
					addChild(sy);
			}
		}
		
		/**
		 * Returns the raw name token of a header line, before any "./" or "../" resolution.
		 */
		protected String parseName(String line)
		{
			StringBuffer buf = new StringBuffer();
			readToken(line, 1, ' ', buf);
			return buf.toString();
		}

	}
}
