/*
 * Maps character offsets between a source string and a target string in both directions. setText
 * only stores the two strings and marks the mapping dirty. The next map call builds forward and
 * backward int tables once, then drops both strings and keeps only their lengths. sourceToTarget
 * and targetToSource call TextContent.updateText for the box before mapping.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.floating.TextContent;

public class OffsetMapper
{

	public static final boolean DEBUG_ENABLED = false;

	private static final short MATCH = 1;

	private static final short MISMATCH = 0;

	private int[] forwardMap;

	private int[] backwardMap;

	private String source;

	private String target;

	private int sourceLength;

	private int targetLength;

	private boolean dirty;

	private BoxView box;

	public OffsetMapper(BoxView box)
	{
		this(box, null, null);
	}

	public OffsetMapper(BoxView box, String source, String target)
	{
		this.box = box;
		setText(source, target);
	}

	void computeMapping()
	{
		if (dirty)
		{
			sourceLength = source != null ? source.length() : 0;
			targetLength = target != null ? target.length() : 0;
			// Equal lengths give an identity mapping, recorded by setting both tables to null.
			if (sourceLength == targetLength)
			{
				forwardMap = null;
				backwardMap = null;
			} else
			{
				// Tables are allocated with five spare slots and reused while they remain long
				// enough.
				if (forwardMap == null || forwardMap.length < sourceLength)
					forwardMap = new int[sourceLength + 5];
				if (backwardMap == null || backwardMap.length < targetLength)
					backwardMap = new int[targetLength + 5];
				// Only a source at least as long as the target is walked. Each source index maps
				// to the current target index, which advances only on a match. Source "a  b" (two
				// spaces) against target "a b" gives forward 0,1,2,2 and backward 0,1,3.
				if (sourceLength >= targetLength)
				{
					int sl = sourceLength, tl = targetLength;
					int i1 = 0, i2 = 0;

					while ((i1 < sl) && (i2 < tl))
					{
						forwardMap[i1] = i2;
						backwardMap[i2] = i1;

						i1++;

						// the target offset only advances on matching characters
						if (charsMatch(source.charAt(i1 - 1), target.charAt(i2)) >= 1)
							i2++;
					}
					// Source characters left over after the target runs out all map to the target
					// length.
					while (i1 < sl)
						forwardMap[i1++] = tl;
				}
			}
			// dirty is cleared and the strings dropped, so a remap needs a new setText call.
			source = null;
			target = null;
			dirty = false;
		}
	}

	public int mapTargetToSource(int targetOffset)
	{
		if (dirty)
			computeMapping();

		// Negative offsets give 0, and offsets at or past the target length give the source
		// length.
		if (targetOffset < 0)
			return 0;
		else if (targetOffset >= targetLength)
			return sourceLength;

		return (backwardMap != null) ? backwardMap[targetOffset] : targetOffset;
	}

	public int mapSourceToTarget(int sourceOffset)
	{
		if (dirty)
			computeMapping();

		// Same clamping in the other direction: negative gives 0, and at or past the source length
		// gives the target length.
		if (sourceOffset < 0)
			return 0;
		else if (sourceOffset >= sourceLength)
			return targetLength;

		return (forwardMap != null) ? forwardMap[sourceOffset] : sourceOffset;
	}

	public void setText(String source, String target)
	{
		this.source = source;
		this.target = target;
		dirty = true;
	}

	/**
	 * Equal characters match, and so do two whitespace characters. A letter or digit in the source
	 * matches any target character.
	 */
	private static final short charsMatch(char c1, char c2)
	{
		if (c1 == c2)
			return MATCH;
		if (WhiteSpaceProcessor.isWhitespaceChar(c1) && WhiteSpaceProcessor.isWhitespaceChar(c2))
			return MATCH;
		if (Character.isLetterOrDigit(c1))
			return MATCH;
		return MISMATCH;
	}

	public final int sourceToTarget(int sourceOffset)
	{
		TextContent.updateText(box);
		return mapSourceToTarget(sourceOffset);
	}

	public final int targetToSource(int targetOffset)
	{
		TextContent.updateText(box);
		return mapTargetToSource(targetOffset);
	}

}
