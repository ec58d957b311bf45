package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.xml.core.view.css.LayoutBox;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * Returns null when the box's class is not handled, so the next factory can try.
 */
public interface ReplacedElementFactory {

	ReplacedElement createReplacedElement(LayoutBox view);
}
