package com.dallator.xml.core.view.css.replaced;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.ReplacedElement;

interface ReplacedElementFactory {
    /**
     * Creates an appropriate {@link ReplacedElement} object for the specified
     * {@link BoxView}.
     *
     * <p> This method may return <code>null</code>, in which case the next
     * <code>ReplacedElementFactory</code> in the chain will be consulted.</p>
     */
	public abstract ReplacedElement createReplacedElement(BoxView box);

}
