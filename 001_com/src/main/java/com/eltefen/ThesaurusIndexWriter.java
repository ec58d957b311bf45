package com.eltefen;

import com.eltefen.util.Searcher;
import com.eltefen.util.Sorter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
	Class for writing Thesaurus index files.  The file starts with a header of four ints:
	MAGIC_NUMBER, FORMAT_REVISION, HEADER_SIZE and HEADER_FLAGS.
	This is followed by sections, each starting with an int section marker, an int of flags
	and an int holding the length of the section in bytes.
	The CATEGORIES_SECTION holds the category count, then for each category its path and
	antonym as 0-terminated chars, the number of synonyms and the keyword index of each synonym.
	The SUFFIXES_SECTION holds the suffix table followed by the compressed keyword table.
*/
public class ThesaurusIndexWriter
{
	/**
		marker for section containing list of categories
		*/
	public static final int CATEGORIES_SECTION = 1;
	/**
		revision for writing out index files
		*/
	public static final int FORMAT_REVISION = 2;
	/**
		marker for a section containing a list of suffixes used in synonym reconstruction
		*/
	public static final int SUFFIXES_SECTION = 3;
	/**
		magic number used to indicate what type of file this is
		*/
	public static final int MAGIC_NUMBER = 591877;
	/**
		format version
		*/
	public static final int FORMAT_VERSION = 1;
	/**
		header flags
		*/
	static final int HEADER_FLAGS = 2;
	/**
		size of header
		*/
	static final int HEADER_SIZE = 4;
	
	// list of keywords
	private Vector keywords;
	// hierarchical thesaurus
	private PathStore thesaurus;
	// table of word endings
	private String[] suffixes;
	
	
	private String fileName;
	private RandomAccessFile indexFile;
	
	public boolean verbose = false;
	
	/**
	Create a thesaurus index which we will build from thesaurus files
	@param fileName  The name of the index file to be created
	*/
	public ThesaurusIndexWriter(String fileName) throws IOException
	{
		this.fileName = new String(fileName);
		// The header is written at once, so the file holds only a header until writeIndex runs.
		// "rw" does not truncate an existing file, so old bytes beyond what is written remain.
		indexFile = new RandomAccessFile(fileName, "rw");
		
		indexFile.writeInt(MAGIC_NUMBER);
		indexFile.writeInt(FORMAT_REVISION);

		// write header size
		indexFile.writeInt(HEADER_SIZE);
		// write header flags
		indexFile.writeInt(HEADER_FLAGS);
		
		thesaurus = new PathStore();
		keywords = new Vector();
	}
	
	/**
		Loads the next file in the thesaurus, parsing it and adding its contents.
		@param fileName  The file containing a Thesaurus
	*/
	public void loadThesaurus(String fileName) throws IOException, NotFoundException, ThesaurusParseException
	{
		if (!(new File(fileName)).canRead())
			throw new IOException(fileName + " does not exist");
			
		PathStore thesaurusFile = null;
		try
		{
			// Each input file is merged into one combined store. Synonym conflicts are only
			// printed, but a bad antonym aborts the load.
			thesaurusFile = new ThesaurusFile(fileName);
		}
		catch(Exception ex)
		{
          throw new ThesaurusParseException(fileName 
                  + ": " + ex);
		}
		Enumeration catEnum = thesaurusFile.getCategories();
		while (catEnum.hasMoreElements())
		{
			String cat = (String)catEnum.nextElement();
			Enumeration enum2 = thesaurusFile.getSynonyms(cat);
			while (enum2.hasMoreElements())
			{
				String sy = (String)enum2.nextElement();
				try
				{
					thesaurus.addSynonym(cat, sy);
				}
				catch(StoreException ex)
				{
		              System.err.println(fileName + ": " + ex);
				}
			}
			String at = thesaurusFile.getAntonym(cat);
			if (null != at)
			{
				try
				{
					thesaurus.addAntonym(cat, at);
				}
				catch(Exception ex)
				{
					throw new ThesaurusParseException("Can't set antonym category (" 
					        + at + ") for category " 
					        + cat + ": " + ex.getMessage());
				}
			}
		}
	}
	
	public void writeIndex() throws IOException
	{
		// Keywords must all be collected and sorted before categories are written, since each
		// synonym is stored as its index in that list.
		Enumeration catEnum = thesaurus.getCategories();
		while (catEnum.hasMoreElements())
		{
			// for each category of keyword, index the keywords
			String cat = (String)catEnum.nextElement();
			Enumeration enum2 = thesaurus.getSynonyms(cat);
			while (enum2.hasMoreElements())
			{
				addKeyword((String)enum2.nextElement());
			}
		}
		
		// write the categories section marker
		indexFile.writeInt(CATEGORIES_SECTION);
		// No flags for categories yet
		indexFile.writeInt(0);
		
		// The section length is written into the int just before this position once the payload is
		// done; until then that slot holds the flag 0. Because the section has no length
		// placeholder, the count int starts where the length is later written over it.
		long payloadPosition = indexFile.getFilePointer();

		// Write out the categories count first as 0, then correct it later when we're done.
		long catCountOffset = indexFile.getFilePointer();
		int catCount = 0;
		indexFile.writeInt(catCount);

		// Sort all the categories
		catEnum = thesaurus.getCategories();
		while (catEnum.hasMoreElements())
		{
			++catCount;
			catEnum.nextElement();
		}
		String[] cats = new String[catCount];
		int ii = 0;
		Enumeration nextCatEnum = thesaurus.getCategories();
		while (nextCatEnum.hasMoreElements())
		{
			String nextCat = (String)nextCatEnum.nextElement();
			cats[ii++] = nextCat;
		}
		
		Sorter.sort(cats);
		
		
		// writing the categories
		if (verbose)
			System.out.println("Writing categories");
		for (int oo = 0; oo < cats.length; ++oo)
		{
			String catt = cats[oo];
			indexFile.writeChars(catt);
			indexFile.writeChar(0);
			String antonym = thesaurus.getAntonym(catt);
			if (null == antonym)
				antonym = "";
			indexFile.writeChars(antonym);
			indexFile.writeChar(0);
			int count = 0;
			Enumeration countSynonyms = thesaurus.getSynonyms(catt);
			while (countSynonyms.hasMoreElements())
			{
				++count;
				countSynonyms.nextElement();
			}
			indexFile.writeInt(count);
			for (Enumeration synonyms = thesaurus.getSynonyms(catt); synonyms.hasMoreElements(); )
			{
				String syno = (String)synonyms.nextElement();
				// A synonym missing from the keyword list is written as index 0 instead of
				// failing.
				int kindex = Searcher.indexOf(keywords, syno);
				if (kindex < 0)
				{
					System.err.println(syno + " not found!");
					kindex = 0;
				}
				indexFile.writeInt(kindex);
			}	
		}
		if (verbose)
			System.out.println(catCount + " categories");

		long paloadEndPosition = indexFile.getFilePointer();
		// seek to the previous spot, and write out the correct number of categories
		indexFile.seek(catCountOffset);
		indexFile.writeInt(catCount);
		indexFile.seek(paloadEndPosition);

		// ok, flesh out the header
		indexFile.seek(payloadPosition - 4);
		// Overwrites the 4 bytes just before the payload with its length. Because no placeholder
		// was reserved, this replaces the flags int, and the category count then sits right after
		// the marker.
		indexFile.writeInt((int)(paloadEndPosition - payloadPosition));
		indexFile.seek(paloadEndPosition);
		
		// Keywords are compressed only after their indexes are written, so the indexes refer to
		// the uncompressed sorted order.
		compressKeywords();
		writeSuffixes();
		indexFile.close();
	}
	

	
	/**
		Adds a keyword to the list of keywords, if it doesn't already appear there
	*/
	protected void addKeyword( String keyword )
	{
		// adds a keyword to the sorted list of keywords
		if (Searcher.indexOf(keywords, keyword) >= 0)
			return;
		int ii = 0;
		// A linear insert keeps the list sorted, which Searcher.indexOf relies on.
		while (ii < keywords.size() && keyword.compareTo((String)keywords.elementAt(ii)) >= 0)
			++ii;
		keywords.insertElementAt(keyword, ii);
	}
	
	/**
		Removes common beginnings from all the keywords.  Also removes common word endings.
	*/
	protected void compressKeywords()
	{
		// shorten all the longer words
		if (verbose)
			System.out.println("compressing keywords 1");
		String last4 = null;
		for (int ii = 0; ii < keywords.size(); ++ii)
		{
			String next = (String)keywords.elementAt(ii);
			// Shared-prefix count with the previous word, stored as a char but appended as a
			// decimal number: after "apple", "apply" becomes "4y". A count of 10 or more is
			// indistinguishable from a count followed by digits.
			char sameLetters = 0;
			if (null == last4)
				last4 = next;
			else
			{
				for (int oo = 0; oo < last4.length() && oo < next.length(); ++oo)
				{
					if (last4.charAt(oo) != next.charAt(oo))
						break;
					++sameLetters;
				}
				last4 = next;

			}
			// we will replace the next word with a count of same letters,
			// then the rest of the word
			keywords.setElementAt(sameLetters + next.substring(sameLetters), ii);
		}
		
		// find common suffixes
		if (verbose)
			System.out.println("suffix frequencies 1");
		Hashtable commonOccurances = new Hashtable(keywords.size());
		int maxLengthForSuffix = 6;
		int minLengthForSuffix = 2;
		for (int ii = 0; ii < keywords.size(); ++ii)
		{
			String word = (String)keywords.elementAt(ii);
			for (int ll = maxLengthForSuffix; ll >= minLengthForSuffix; --ll)
			{
				// Only suffixes that leave at least one character before them are counted.
				int firsty = word.length() - ll;
				if (firsty < 1)	continue;
				
				String suffix = word.substring(firsty);
				Integer freq = (Integer)commonOccurances.get(suffix);
				if (null == freq) freq = new Integer(0);
				commonOccurances.put(suffix, new Integer(freq.intValue() + 1));
			}
		}
		if (verbose)
			System.out.println("suffix frequencies 2");

		// Figure out compression potential for each common suffix
		for (Enumeration keyEnum = commonOccurances.keys(); keyEnum.hasMoreElements(); )
		{
			String key = (String)keyEnum.nextElement();
			Integer value = (Integer)commonOccurances.get(key);
			// compression potential is (number of words * length of suffix) - (the size of suffix in the suffix table)
			Integer compressionPotential = new Integer(value.intValue() * key.length() - (key.length() + 1));
			if (compressionPotential.intValue() > 0)
				commonOccurances.put(key, compressionPotential);
			else
				commonOccurances.remove(key);
		}
		if (verbose)
			System.out.println("suffix frequencies 3");
		
		// Now, get rid of the ones with the lowest potential compressions until we get down to 65534 of them
		while (commonOccurances.size() > 65534)
		{
			int lowestFreq = Integer.MAX_VALUE;
			String lowestKey = null;
			for (Enumeration keyEnum = commonOccurances.keys(); keyEnum.hasMoreElements(); )
			{
				String key = (String)keyEnum.nextElement();
				Integer freq = (Integer)commonOccurances.get(key);
				if (freq.intValue() < lowestFreq)
				{
					lowestFreq = freq.intValue();
					lowestKey = key;
				}
			}
			commonOccurances.remove(lowestKey);
		}
		
		// now, go through and remove those common suffixes from the words
		suffixes = new String[commonOccurances.size() + 1];
		int suffixIndex = 0;
		// The empty suffix is added before sorting, so it sorts first and stays at index 0; an
		// index of 0 from the search therefore means no suffix was used.
		suffixes[suffixIndex++] = "";
		for (Enumeration keyEnum = commonOccurances.keys(); keyEnum.hasMoreElements(); )
		{
			String key = (String)keyEnum.nextElement();
			suffixes[suffixIndex++] = key;
		}
		Sorter.sort(suffixes);
	
		if (verbose)
			System.out.println("compressing keywords 2");
	
		for (int ii = 0; ii < keywords.size(); ++ii)
		{
			String word = (String)keywords.elementAt(ii);
			boolean madeCompression = false;
			for (int ll = maxLengthForSuffix; ll >= minLengthForSuffix; --ll)
			{
				if (word.length() - ll <= 0) continue;
				// substring(ll) takes the text from position ll, not the last ll characters, so
				// the lookup does not use the suffixes counted above.
				String suffix = word.substring(ll);
				int suffixIndex2 = Searcher.indexOf(suffixes, suffix);
				if (suffixIndex2 > 0)
				{
					keywords.setElementAt(word.substring(0,ll) + (char)suffixIndex2, ii);
					madeCompression = true;
					break;
				}
			}
			if (!madeCompression)
				keywords.setElementAt(word + '\0', ii);
		}
	}
	
	
	/**
		Writes the suffix table and the compressed keywords
		@see compressKeywords
	*/
	protected void writeSuffixes() throws IOException
	{
		indexFile.writeInt(SUFFIXES_SECTION);
		indexFile.writeInt(0);
		long sectionStart = indexFile.getFilePointer();
		
		if (verbose)
			System.out.println(suffixes.length + " suffixes");
		indexFile.writeInt(suffixes.length);
		for (int ii = 0; ii < suffixes.length; ++ii)
		{
			// Each string is written as a char-length prefix followed by UTF-16 chars.
			indexFile.writeChar(suffixes[ii].length());
			indexFile.writeChars(suffixes[ii]);
		}

		if (verbose)
			System.out.println(keywords.size() + " key words");
		indexFile.writeInt(keywords.size());
		for (int ii = 0; ii < keywords.size(); ++ii)
		{
			String word = (String)keywords.elementAt(ii);
			indexFile.writeChar(word.length());
			indexFile.writeChars(word);
			// A zero int is written after each keyword.
			indexFile.writeInt(0);
		}
		
		long sectionEnd = indexFile.getFilePointer();
		indexFile.seek(sectionStart - 4);
		indexFile.writeInt((int)(sectionEnd - sectionStart));
		indexFile.seek(sectionEnd);
	}
}
