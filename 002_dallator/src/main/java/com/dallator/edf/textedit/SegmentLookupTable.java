package com.dallator.edf.textedit;

import javax.swing.text.Segment;

/**
 * Hash table mapping keywords to byte values. Keywords are hashed by
 * their first and last characters and can be looked up directly
 * from a Segment.
 *
 */
class SegmentLookupTable {


	/**
	 * @param ignoreCase if <code>true</code> then the table is
	 * 		case-insensitive, otherwise case-sensitive
	 * @see #isIgnoreCase()
	 */
	public SegmentLookupTable(boolean ignoreCase) {
		this(ignoreCase, 52);
		// Redundant: the delegated constructor already sets this field.
		this.ignoreCase = ignoreCase;
	}


	public SegmentLookupTable(boolean ignoreCase, int hashSize) {
		this.tableSize = hashSize;
		this.ignoreCase = ignoreCase;

		table = new Entry[tableSize];
	}

	public byte lookup(Segment keyword, int starti, int len) {
		// An empty segment returns 0 before hashing, because hashSegment would read outside the
		// keyword.
		if( len == 0 )
			return 0;

		int hash = hashSegment(keyword, starti, len);
		for( Entry e = table[hash]; e!= null; e = e.next ) {
			// The length check is cheap and runs before the character comparison, since the hash
			// only looks at the end characters.
			if( len != e.chars.length )
				continue;

			if( SegmentUtils.regionMatches(ignoreCase,
							keyword,starti,e.chars) )
				return e.value;
		}

		return 0;
	}


	public void put( String keyword, byte value ) {
		int hash = hashOf(keyword);


		// New entries are added at the head of the chain, so if a keyword is added twice, the
		// later value wins.
		Entry n = new Entry(keyword.toCharArray(),value,table[hash]);

		table[hash] = n;
	}

	/**
	 * Returns true if lookups ignore case.
	 */
	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * @param newValue if <code>true</code>, lookups ignore case
	 */
	public void setIgnoreCase(boolean newValue) {
		if( newValue!=this.ignoreCase ) {
			this.ignoreCase = newValue;
		}
	}


	/**
		* Hashes a keyword by its first and last characters, ignoring case.
		*/
	protected int hashOf(String s) {
		// Both end characters are upper-cased, so the bucket is the same in either case mode, e.g.
		// "if" and "IF" share one. An empty keyword throws here.
		return (Character.toUpperCase(s.charAt(0))+Character.toUpperCase(s.charAt(s.length()-1))) % tableSize;
	}


	protected int hashSegment(Segment s,int starti,int len) {
		// Must stay consistent with hashOf for every case mode, or put and lookup will disagree on
		// the bucket.
		return ( Character.toUpperCase(s.array[starti])+Character.toUpperCase(s.array[starti+len-1])) % tableSize;
	}

	/**
	 * A chained table entry holding a keyword (char array) and its value (byte).
	 */
	class Entry {
		public char[]	chars;
		public byte	value;
		public Entry	next;
		
		public Entry( char[] keyword, byte value, Entry next ) {
			this.chars = keyword;
			this.value = value;
			this.next = next;
		}
	}

	private Entry[]	table;
	protected int tableSize;
	private boolean ignoreCase;
}
