package com.dallator.xml.sourceloader;

/**
 * Message represents a message posted during loading.
 */

public class Message
{
	/**
	 * A message of this type is a summary message.
	 */
	public final static int TYPE_SUMMARY = 0;
	
	/**
	 * A message of this type is an info message.
	 */
	public final static int TYPE_INFO = 1;

	/**
	 * A message of this type is a warning message.
	 */
	public final static int TYPE_WARNING = 2;

	/**
	 * A message of this type is an error message.
	 */
	public final static int TYPE_ERROR = 3;

	
	/**
	 * Defaults describe a summary message with no position: line and column 0 mean "not known",
	 * and the strings start empty rather than null.
	 */
	private int type = TYPE_SUMMARY;
	private int line = 0;
	private int column = 0;
	private String reference = "";
	private String origin = "";
	private String description = "";


	/**
	 * Sets the type of this message.
	 * @param type The new type of this message.
	 * @see getType
	 */
	public void setType(int type)
	{
		// The value is stored as given; it is never checked against the TYPE_ constants, so
		// callers must keep it in the range 0 to 3 themselves.
		this.type = type;
	}


	/**
	 * Returns the type of this message.
	 * The type can be one of the following:
	 * <ul>
	 * <li>TYPE_SUMMARY: this message is a summary message</li>
	 * <li>TYPE_INFO: this message is an info message</li>
	 * <li>TYPE_WARNING: this message is a warning</li>
	 * <li>TYPE_ERROR: this message is an error message</li>
	 * </ul>
	 */
	public int getType()
	{
		return this.type;
	}


	/**
	 * Sets the line of this message.
	 * @param line The new line of this message.
	 * @see getLine
	 */
	public void setLine(int line)
	{
		this.line = line;
	}


	/**
	 * Returns the line of this message.
	 */
	public int getLine()
	{
		return this.line;
	}


	/**
	 * Sets the column of this message.
	 * @param column The new column of this message.
	 * @see getColumn
	 */
	public void setColumn(int column)
	{
		this.column = column;
	}


	/**
	 * Returns the column of this message.
	 */
	public int getColumn()
	{
		return this.column;
	}


	/**
	 * Sets the reference of this message.
	 * @param reference The new reference of this message.
	 * @see getReference
	 */
	public void setReference(String reference)
	{
		// A null passed here replaces the empty default, so getReference can return null after
		// this call.
		this.reference = reference;
	}


	/**
	 * Returns the reference of this message.
	 */
	public String getReference()
	{
		return this.reference;
	}


	/**
	 * Sets the origin of this message.
	 * @param origin The new origin of this message.
	 * @see getOrigin
	 */
	public void setOrigin(String origin)
	{
		this.origin = origin;
	}


	/**
	 * Returns the origin of this message.
	 */
	public String getOrigin()
	{
		return this.origin;
	}


	/**
	 * Sets the description of this message.
	 * @param description The new description of this message.
	 * @see getDescription
	 */
	public void setDescription(String description)
	{
		// As with reference and origin, null is stored as given and breaks the non-null default.
		this.description = description;
	}


	/**
	 * Returns the description of this message.
	 */
	public String getDescription()
	{
		return this.description;
	}
}
