/*
 * A strategy that builds the replaced element for a block box, or returns null when it does not
 * apply.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.replacedElements.ReplacedElement;

public interface ReplacedElementFactory {

	ReplacedElement createReplacedElement(BlockBox view);
}
