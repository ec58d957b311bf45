/*
 * Mutable holder of an offset, a size and an inset flag, all in public fields.
 */
package com.dallator.xml.core.view.css.decoration;

final class OffsetSpec {
	public int offset;
	public int size;
	public boolean inset;

	public OffsetSpec(final int offset, final int size, final boolean inset) {
		super();
		this.offset = offset;
		this.size = size;
		this.inset = inset;
	}
}
