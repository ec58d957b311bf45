package com.dallator.css.dom;

import com.dallator.w3c.dom.css.Rect;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public interface RectExt extends Rect {

	@Override
	public CssValueExt getTop();

	@Override
	public CssValueExt getRight();

	@Override
	public CssValueExt getBottom();

	@Override
	public CssValueExt getLeft();

	/**
	 * @return true if all values are either "auto" or valid lengths, false otherwise.
	 */
	@HideFromJs
	public boolean isValid();

}
