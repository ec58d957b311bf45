package com.dallator.xml.core.bom.publicjsapi;

/**
 * List of BoxDescriptions associated with an HTMLELement.
 */
public class BoxDescriptionList
{
	private final BoxDescription[] boxes;

	/**
	 * Used to create an empty instance;
	 */
	public BoxDescriptionList()
	{
		boxes = new BoxDescription[0];
	}

	/**
	 * Note: No defensive copy is made of boxes.
	 * @param boxes description of boxes to use, not NULL.
	 */
	public BoxDescriptionList(final BoxDescription[] boxes)
	{
		// The caller must not change the array afterwards, since the list shares it.
		this.boxes = boxes;
	}

	public int getLength()
	{
		return boxes.length;
	}

	public BoxDescription item(final int index)
	{
		// An index outside 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
		return boxes[index];
	}

	@Override
	public String toString()
	{
		// The array is concatenated directly, so this prints its identity string rather than its
		// elements.
		return getClass().getSimpleName() + " length: " + getLength() + " " + boxes;
	}


}
