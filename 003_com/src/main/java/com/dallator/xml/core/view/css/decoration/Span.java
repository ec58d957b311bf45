package com.dallator.xml.core.view.css.decoration;

/**
 * Holds the start and end positions of a segment and a flag.
 */
final class Span {

	public int start;
	public int end;
	/**
	 * Whether the segment is wrapped; start and end are not checked for order.
	 */
	public boolean wrapped;

	public Span(int start, int end, boolean wrapped) {
		this.start = start;
		this.end = end;
		this.wrapped = wrapped;
	}

}
