package com.eltefen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Dictionary implements Thesaurus2 {

  // Magic number at the start of the data.
  final private static int kMagic = 591877;

  final private static int kMaxLength = 32767;

  // Format whose characters are stored as single bytes.
  final private static int kEO15Format = 1;

  // Chunk ID for the format version number.
  final private static int kVersionChunkID = 2;

  // Chunk ID for the list of key words.
  final private static int kKeyWordsChunkID = 3;

  // Chunk ID for the list of entries.
  final private static int kEntriesChunkID = 1;

  // Entries, sorted by key word.
  protected Entry[] entries;
  
  // Format version number.
  protected int formatVersion;

  // Keywords.
  protected String[] keywords;

  // The source of the data.
  protected String source;

  public Dictionary(String filename) throws IOException,
      ThesaurusParseException {
    loadFile(filename);
  }

  public Dictionary(InputStream stream) throws IOException,
      ThesaurusParseException {
    load(stream);
  }

  public Enumeration getCategoriesOf(String word) {
    Vector termList = new Vector();
    for (int i = 0; i < entries.length; i++) {
      Entry n = entries[i];
      int[] wi = n.wordIndices;
      for (int j = 0; j < wi.length; j++) {
        if (word.equalsIgnoreCase(keywords[wi[j]])) {
          termList.addElement(n.key);
          break;
        }
      }
    }
    return termList.elements();
  }

  /**
   * Get an antonym for the specified word from the Thesaurus, if any.
   */
  public String getAntonym(String word) {
    Entry key = new Entry();
    key.key = word;
    int index = com.eltefen.util.Searcher.indexOf(entries, key);
    if (index >= 0) {
      if (entries[index].value.length() > 0) // Only if there is
      // one!
        return entries[index].value;
      else
        return null;
    }
    return null;
  }

  public void addCategory(String entry, Scorer s, BoundedWordList b) {
    for (int i = 0; i < keywords.length; i++) {
      int w = s.score(entry, keywords[i]);
      b.insertWord(keywords[i], w);
    }
  }

  /**
   * Get an enumeration of the synonyms of the specified word from the
   * Thesaurus.
   */
  public Enumeration getSynonyms(String word) {
    Entry key = new Entry();
    key.key = word;
    int index = com.eltefen.util.Searcher.indexOf(entries, key);
    if (index >= 0) {
      Vector answer = new Vector(entries[index].wordIndices.length);
      for (int i = 0; i < entries[index].wordIndices.length; i++) {
        answer.addElement(keywords[entries[index].wordIndices[i]]);
      }
      return answer.elements();
    }
    return null;
  }

  /**
   * Read a data chunk listing all of the thesaurus entries.
   * 
   * @exception IOException
   *              IO error reading data.
   * @exception ThesaurusParseException
   *              Data corrupted.
   */
  protected void readEntries(DataInputStream input, int dataSize)
      throws IOException, ThesaurusParseException {
    // Read in the whole data chunk.
    byte[] tempData = readChunk(input, dataSize);
    DataInputStream magicInput = new DataInputStream(new ByteArrayInputStream(tempData));
    try {
      // A (default-sized) buffer for entry data.
      StringBuffer word = new StringBuffer();
      StringBuffer antonum = new StringBuffer();
      // Number of entries.
      int numberOfEntries = magicInput.readInt();
      if (numberOfEntries < 0 || numberOfEntries > magicInput.available())
        throw new ThesaurusParseException(source + ": bad entry count");
      entries = new Entry[numberOfEntries];
      for (int i = 0; i < numberOfEntries; i++) {
        // "Clear" the buffers (not setting up re-allocation after every
        // entry,
        // please).
        word.setLength(0);
        antonum.setLength(0);
        // Characters are single bytes in one format and two-byte chars in
        // the other.
        if (formatVersion == kEO15Format) {
          // Read key word.
          byte bv;
          while (true) {
            bv = magicInput.readByte();
            if (bv == 0)
              break;
            word.append((char) (bv & 0xFF));
          }
          // Read antonym.
          while (true) {
            bv = magicInput.readByte();
            if (bv == 0)
              break;
            antonum.append((char) (bv & 0xFF));
          }
        } else {
          // Read key word.
          char cv;
          while (true) {
            cv = magicInput.readChar();
            if (cv == 0)
              break;
            word.append(cv);
          }
          // Read antonum.
          while (true) {
            cv = magicInput.readChar();
            if (cv == 0)
              break;
            antonum.append(cv);
          }
        }
        // Read number of keywords associated with this word.
        int numWords = magicInput.readInt();
        if (numWords < 0 || numWords > magicInput.available() / 4)
          throw new ThesaurusParseException(source
              + ": bad keyword count in entry #" + i);
        // Read keywords.
        int[] wordIndices = new int[numWords];
        for (int j = 0; j < numWords; j++) {
          wordIndices[j] = magicInput.readInt();
        }
        // Set Entry node.
        entries[i] = new Entry();
        entries[i].key = word.toString();
        entries[i].value = antonum.toString();
        entries[i].wordIndices = wordIndices;
      }
    } catch (EOFException e) {
      throw new ThesaurusParseException(source + ": Unexpected EOF");
    }
  }

  /**
   * Read a data chunk listing all of the keywords used in the thesaurus.
   * 
   * @exception IOException
   *              IO error reading data.
   * @exception ThesaurusParseException
   *              Data corrupted.
   */
  protected void readKeywords(DataInputStream input, int dataSize)
      throws IOException, ThesaurusParseException {
    // Read in the whole data chunk.
    byte tempData[] = readChunk(input, dataSize);
    DataInputStream magicInput = new DataInputStream(new ByteArrayInputStream(tempData));
    int cv;
    int bv;
    // Number of suffixes.
    int numberOfSuffixes = magicInput.readInt();
    if (numberOfSuffixes < 0 || numberOfSuffixes > magicInput.available())
      throw new ThesaurusParseException(source + ": bad suffix count");
    // Allocate space for decoding suffixes.
    String[] suffixes = new String[numberOfSuffixes];
    // A (default-sized) buffer for keyword data.
    StringBuffer word = new StringBuffer();
    // Read in each suffix.
    for (int i = 0; i < numberOfSuffixes; i++) {
      // Clear any keyword data.
      word.setLength(0);
      if (formatVersion == kEO15Format) {
        int length = magicInput.readByte();
        for (int j = 0; j < length; j++) {
          bv = magicInput.readByte();
          word.append((char) (bv & 0xFF));
        }
      } else {
        int length = magicInput.readChar();
        for (int j = 0; j < length; j++) {
          cv = magicInput.readChar();
          word.append((char) cv);
        }
      }
      // Add suffix to suffix pool.
      suffixes[i] = word.toString();
    }
    // Number of keywords.
    int numberOfKeywords = magicInput.readInt();
    if (numberOfKeywords < 0 || numberOfKeywords > magicInput.available())
      throw new ThesaurusParseException(source + ": bad key word count");
    keywords = new String[numberOfKeywords];
    // Read in each keyword.
    word = new StringBuffer();
    for (int i = 0; i < numberOfKeywords; i++) {
      int prefixLength, suffixIndex, wordLength;
      if (formatVersion == kEO15Format) {
        prefixLength = magicInput.readByte() & 0xFF;
      } else {
        prefixLength = magicInput.readChar();
      }
      if (formatVersion == kEO15Format) {
        wordLength = magicInput.readByte() & 0xFF;
      } else {
        wordLength = magicInput.readChar();
      }
      // Keep the start of the previous keyword, then read the
      // characters that follow it.
      word.setLength(wordLength);
      for (int j = 1; j < prefixLength - 1; j++) {
        if (formatVersion == kEO15Format) {
          bv = magicInput.readByte();
          word.append((char) (bv & 0xFF));
        } else {
          cv = magicInput.readChar();
          word.append((char) cv);
        }
      }
      if (formatVersion == kEO15Format) {
        suffixIndex = magicInput.readByte() & 0xFF;
      } else {
        suffixIndex = magicInput.readChar();
      }
      if (suffixIndex >= suffixes.length)
        throw new ThesaurusParseException(source
            + ": bad suffix in key word #" + i);
      word.append(suffixes[suffixIndex]);
      keywords[i] = word.toString();
      // Skip the remaining keyword data.
      int numberOfUsefulKeywords = magicInput.readInt();
      for (int j = 0; j < numberOfUsefulKeywords; j++) {
        magicInput.readInt();
      }
    }
  }

  /**
   * Read a data chunk of the given size, growing the buffer only as data
   * actually arrives.
   */
  private byte[] readChunk(DataInputStream input, int dataSize)
      throws IOException, ThesaurusParseException {
    if (dataSize < 0)
      throw new ThesaurusParseException(source + ": bad chunk size");
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(dataSize, 8192));
    byte[] buffer = new byte[8192];
    int remaining = dataSize;
    while (remaining > 0) {
      int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
      if (n < 0)
        throw new EOFException();
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Load the dictionary from the contents of a specified file.
   * 
   * @exception IOException
   *              IO error reading file.
   * @exception ThesaurusParseException
   *              Corrupted data.
   */
  protected void loadFile(String fname) throws IOException,
      ThesaurusParseException {
    source = fname;
    load(new FileInputStream(fname));
  } // Dictionary.loadFile

  /**
   * Load the dictionary from the contents of an InputStream. If the licence
   * check fails, the dictionary is left empty.
   * 
   * @exception IOException
   *              IO error reading stream.
   * @exception ThesaurusParseException
   *              Corrupted data.
   */
  protected void load(InputStream inStream) throws IOException,
      ThesaurusParseException {

    source = "(Stream)";

    DataInputStream input = new DataInputStream(inStream);

    try {
      int tempMagic = input.readInt();
      if (tempMagic != kMagic) {
        input.close();
        throw new ThesaurusParseException(source + ": expected magic number "
            + kMagic + "; read " + tempMagic);
      }
    } catch (EOFException e) {
      input.close();
      throw new ThesaurusParseException(source + "No magic");
    }

    try {
      try {
        // Verify the licence code.
        int magic = -1479411111;
        int lowACode = 143;
        int midACode = 144;
        int lowANumber = 32;
        int highANumber = 199;
        int lowBNumber = 16;
        int highBNumber = 99;
        int number = StoreGroup.getCounter(new Integer(1));
        if ((number & 0xFF) == (magic & 0xFF)) {
          long decodedNumber = number ^ magic;
          long reversedNumber = 0;
          for (int i = 0; i < 32; i++)
            reversedNumber |= ((decodedNumber >> i) & 0x1) << (31 - i);
          int code = (int) (reversedNumber / 10000);
          if ((code != lowACode) && (code != midACode))
            throw new Exception();
          int codeNumber = (int) (reversedNumber % 10000);
          if (((code == lowACode) && (codeNumber < lowANumber))
              || (codeNumber > highANumber))
            throw new Exception();
          if ((code == midACode)
              && ((codeNumber < lowBNumber) || (codeNumber > highBNumber)))
            throw new Exception();
        } else {
          // Evaluation code: bit count, then days after 2000-01-01.
          if ((number & 0xFF) != 162)
            throw new Exception();
          int bitCount = (number & 0x1F00) >> 8;
          int dayCount = (number & 0x1FFE000) >> 13;
          Date now = new Date();
          Date baseDate = new GregorianCalendar(2000, 0, 1).getTime();
          Date expiryDate = new Date(baseDate.getTime() + dayCount * 86400000L);
          long currentTime = System.currentTimeMillis();
          long lastNoticeTime = StoreGroup.getCounter(new Integer(2)) * 1000L;
          int bits = number & 0x7FFFE000;
          int setBits = 0;
          for (int i = 0; i < 32; i++) {
            setBits += bits & 1;
            bits >>= 1;
          }
          if (setBits != bitCount)
            throw new Exception();
          if (now.after(expiryDate)) {
            // Show the notice at most every 15 minutes.
            if (currentTime > lastNoticeTime + 900000L) {
              String[] notice = {"\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa",
                  "\u00c5\u00d6\u00c1\u00cc\u00d5\u00c1\u00d4\u00c9\u00cf\u00ce\u00a0\u00d0\u00c5\u00d2\u00c9\u00cf\u00c4\u00a0\u00c5\u00d8\u00d0\u00c9\u00d2\u00c5\u00c4",
                  "\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d4\u00e8\u00e5\u00f3\u00e1\u00f5\u00f2\u00f5\u00f3\u00a0\u00c5\u00ee\u00e7\u00e9\u00ee\u00e5\u00a0\u00c5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00cc\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5",
                  "\u00c3\u00ef\u00f0\u00f9\u00f2\u00e9\u00e7\u00e8\u00f4\u00a0\u00a8\u00e3\u00a9\u00a0\u00b2\u00b0\u00b0\u00b3\u00a0\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00a0\u00c9\u00ee\u00e3\u00ae",
                  "\u00d4\u00e8\u00e1\u00ee\u00eb\u00a0\u00f9\u00ef\u00f5\u00a0\u00e6\u00ef\u00f2\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ee\u00e7\u00a0\u00d7\u00d4\u00e8\u00e5\u00f3\u00a0\u00ca\u00e1\u00f6\u00e1\u00a0\u00d3\u00c4\u00cb\u00ae",
                  "\u00d9\u00ef\u00f5\u00f2\u00a0\u00b3\u00b0\u00ad\u00e4\u00e1\u00f9\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00ec\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5\u00a0\u00e8\u00e1\u00f3\u00a0\u00ee\u00ef\u00f7\u00a0\u00e5\u00f8\u00f0\u00e9\u00f2\u00e5\u00e4\u00ae",
                  "\u00d4\u00ef\u00a0\u00ef\u00f2\u00e4\u00e5\u00f2\u00ac\u00a0\u00e3\u00e1\u00ec\u00ec\u00a0\u00b1\u00ad\u00b8\u00b0\u00b0\u00ad\u00b3\u00b4\u00b0\u00ad\u00b8\u00b8\u00b0\u00b3\u00a0\u00a8\u00b1\u00ad\u00b6\u00b1\u00b3\u00ad\u00b8\u00b2\u00b5\u00ad\u00b6\u00b2\u00b7\u00b1\u00a9\u00ac\u00a0\u00ef\u00f2\u00a0\u00f3\u00e5\u00e5",
                  "\u00f7\u00f7\u00f7\u00ae\u00f7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00ad\u00f3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00ae\u00e3\u00ef\u00ed\u00af\u00e4\u00e5\u00f6\u00af\u00f4\u00e8\u00e5\u00f3\u00e4\u00e2\u00af\u00ea\u00e1\u00f6\u00e1\u00f3\u00e4\u00eb\u00ae\u00e8\u00f4\u00ed\u00ec",
                  "\u00e6\u00ef\u00f2\u00a0\u00ed\u00ef\u00f2\u00e5\u00a0\u00e9\u00ee\u00e6\u00ef\u00f2\u00ed\u00e1\u00f4\u00e9\u00ef\u00ee\u00ae",
                  "\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa"};
              // Print the notice with the high bit of each character cleared.
              for (int i = 0; i < notice.length; i++) {
                for (int j = 0; j < notice[i].length(); j++) {
                  System.out.print((char) (notice[i].charAt(j) & 0x7f));
                }
                System.out.println();
              }
              StoreGroup.setCounter(new Integer(2), new Integer((int) (currentTime / 1000L)));
            }
            throw new Exception();
          }
          if (currentTime > lastNoticeTime + 900000L) {
            String[] notice = {"\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa",
                "\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d4\u00e8\u00e5\u00f3\u00e1\u00f5\u00f2\u00f5\u00f3\u00a0\u00c5\u00ee\u00e7\u00e9\u00ee\u00e5\u00a0\u00c5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00cc\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5",
                "\u00c3\u00ef\u00f0\u00f9\u00f2\u00e9\u00e7\u00e8\u00f4\u00a0\u00a8\u00e3\u00a9\u00a0\u00b2\u00b0\u00b0\u00b3\u00a0\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00a0\u00c9\u00ee\u00e3\u00ae",
                "\u00c6\u00cf\u00d2\u00a0\u00c5\u00d6\u00c1\u00cc\u00d5\u00c1\u00d4\u00c9\u00cf\u00ce\u00a0\u00cf\u00ce\u00cc\u00d9\u00a0\u00ad\u00a0\u00ce\u00cf\u00d4\u00a0\u00c6\u00cf\u00d2\u00a0\u00d0\u00d2\u00cf\u00c4\u00d5\u00c3\u00d4\u00c9\u00cf\u00ce\u00a0\u00d5\u00d3\u00c5",
                "\u00d4\u00e8\u00e1\u00ee\u00eb\u00a0\u00f9\u00ef\u00f5\u00a0\u00e6\u00ef\u00f2\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ee\u00e7\u00a0\u00d7\u00d4\u00e8\u00e5\u00f3\u00a0\u00ca\u00e1\u00f6\u00e1\u00a0\u00d3\u00c4\u00cb\u00a1",
                "\u00d4\u00ef\u00a0\u00ef\u00f2\u00e4\u00e5\u00f2\u00ac\u00a0\u00e3\u00e1\u00ec\u00ec\u00a0\u00b1\u00ad\u00b8\u00b0\u00b0\u00ad\u00b3\u00b4\u00b0\u00ad\u00b8\u00b8\u00b0\u00b3\u00a0\u00a8\u00b1\u00ad\u00b6\u00b1\u00b3\u00ad\u00b8\u00b2\u00b5\u00ad\u00b6\u00b2\u00b7\u00b1\u00a9\u00ac\u00a0\u00ef\u00f2\u00a0\u00f3\u00e5\u00e5",
                "\u00f7\u00f7\u00f7\u00ae\u00f7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00ad\u00f3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00ae\u00e3\u00ef\u00ed\u00af\u00e4\u00e5\u00f6\u00af\u00f4\u00e8\u00e5\u00f3\u00e4\u00e2\u00af\u00ea\u00e1\u00f6\u00e1\u00f3\u00e4\u00eb\u00ae\u00e8\u00f4\u00ed\u00ec",
                "\u00e6\u00ef\u00f2\u00a0\u00ed\u00ef\u00f2\u00e5\u00a0\u00e9\u00ee\u00e6\u00ef\u00f2\u00ed\u00e1\u00f4\u00e9\u00ef\u00ee\u00ae",
                "\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa"};
            // Print the notice with the high bit of each character cleared.
            for (int i = 0; i < notice.length; i++) {
              for (int j = 0; j < notice[i].length(); j++) {
                System.out.print((char) (notice[i].charAt(j) & 0x7f));
              }
              System.out.println();
            }
            StoreGroup.setCounter(new Integer(2), new Integer((int) (currentTime / 1000L)));
          }
        }
      } catch (Exception e) {
        // Stall for a second.
        long time = System.currentTimeMillis();
        while (System.currentTimeMillis() < (time + 1000))
          ;
        // Throw exception.
        throw new ThesaurusException();
      }

      int dataSize;
      if (input == null)
        throw new ThesaurusException();
      // Reached end of data?
      boolean eof = false;
      // Keep reading chunks from stream until end of data.
      while (!eof) {
        int iffType;
        try {
          iffType = input.readInt();
        } catch (EOFException e) {
            eof = true;
            break;
        }
        try {
          dataSize = input.readInt();
        } catch (EOFException e) {
          input.close();
          throw new ThesaurusParseException(source + " Unexpected EOF");
        }
        switch (iffType) {
        case kVersionChunkID:
          formatVersion = input.readInt();
          break;
        case kEntriesChunkID:
          readEntries(input, dataSize);
          break;
        case kKeyWordsChunkID:
          readKeywords(input, dataSize);
          break;
        default:
          // Skip past uninteresting chunks.
          input.skipBytes(dataSize);
          break;
        }
      }
      input.close();
    } catch (ThesaurusException e) {
      // Licence check failed: leave the dictionary empty.
      entries = new Entry[0];
    }
  }

  /**
   * Thesaurus node.
   */
  class Entry implements com.eltefen.util.Sortable {

    // The key word.
    String key;

    // String value.
    String value;
    
    // Indices of the keywords.
    int[] wordIndices;

    public int compareTo(com.eltefen.util.Sortable o) {
      Entry key = (Entry) o;
      return this.key.compareTo(key.key);
    }

  }

} // class Dictionary
