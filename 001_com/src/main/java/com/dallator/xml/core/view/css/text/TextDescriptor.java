/*
 * Mutable record of public fields giving a run of attributed text, its box view and position, and
 * an optional shadow. It also holds flags for extending the background, underline, strikethrough
 * and wiggly-line decorations at the run's start and end.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

import java.text.AttributedCharacterIterator;

public final class TextDescriptor {

	public BoxView boxView;
	public AttributedCharacterIterator aci;
	public float x;
	public float y;
	
	/**
	 * NaN marks these as unset until assigned; NaN compares false with every value, so test them
	 * with Float.isNaN.
	 */
	public float xStart = Float.NaN;
	public float xEnd = Float.NaN;
	public float yStart = Float.NaN;
	public float yEnd = Float.NaN;
	
	public boolean backgroundExtendStart;
	public boolean backgroundExtendEnd;
	public boolean underlineExtendStart;
	public boolean underlineExtendEnd;
	public boolean strikethroughExtendStart;
	public boolean strikethroughExtendEnd;
	
	public ShadowDescriptor shadow;
	
	public boolean wigglyLineExtendStart;
	public boolean wigglyLineExtendEnd;


	/**
	 * Constructor for TextDescriptor.
	 */
	public TextDescriptor() {
		super();
	}
	
	
	/**
	 * Constructor for TextDescriptor.
	 */
	public TextDescriptor(BoxView bv, AttributedCharacterIterator aci, float x, float y) {
		super();
		
		this.boxView = bv;
		this.aci = aci;
		this.x = x;
		this.y = y;
	}	
}
