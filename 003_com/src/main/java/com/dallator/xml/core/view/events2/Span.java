/*
 * A span of text with start, end, level, type and visibility.
 */
package com.dallator.xml.core.view.events2;

public interface Span
{
	public int getStart();

	public int getEnd();

	public int getLevel();

	public int getType();

	public boolean isVisible();
}
