package com.dallator.pdfreactor.conversion;

/**
 * Represents a position (token)
 */
public class TokenSpan {
	/**
	 * Indices are stored exactly as given, and nothing checks that start is not after end. Name
	 * and value stay null, and primary stays false, unless a constructor sets them.
	 */
	private int startIndex;
	private int endIndex;
	private String name = null;
	private String value = null;
	private boolean primary = false;

	/**
	 * Create a new position
	 *
	 * @param startIndex	[int] The start index of the token
	 * @param endIndex		[int] The end index of the token
	 */
	public TokenSpan(int startIndex, int endIndex) {
		// A span built this way has no name or value, so getName and getValue return null.
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Create a new position
	 *
	 * @param startIndex	[int] The start index of the token
	 * @param endIndex		[int] The end index of the token
	 * @param name			[String] The name of the token
	 */
	public TokenSpan(int startIndex, int endIndex, String name) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.name = name;
	}

	/**
	 * Create a new position
	 *
	 * @param startIndex	[int] The start index of the token
	 * @param endIndex		[int] The end index of the token
	 * @param name			[String] The name of the token
	 * @param value			[String] The value of the token
	 */
	public TokenSpan(int startIndex, int endIndex, String name, String value) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.name = name;
		this.value = value;
	}

	/**
	 * Create a new position
	 *
	 * @param startIndex	[int] The start index of the token
	 * @param endIndex		[int] The end index of the token
	 * @param name			[String] The name of the token
	 * @param value			[String] The value of the token
	 * @param primary		[Boolean] If name is a primary name
	 */
	public TokenSpan(int startIndex, int endIndex, String name, String value, boolean primary) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.name = name;
		this.value = value;
		// primary describes the name. The shorter constructors always leave it false.
		this.primary = primary;
	}

	/**
	 * Get the start index
	 *
	 * @return	[int] The start index
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Get the end index
	 *
	 * @return	[int] The end index
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Get the token name
	 *
	 * @return	[String] The token name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the token value
	 *
	 * @return	[String] The token value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return	[Boolean] If name is a primary name
	 */
	public boolean isPrimary() {
		return primary;
	}
}
