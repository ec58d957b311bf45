package com.dallator.xml.replacedElements;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.text.XMLSource;

/**
 * Inner XHTML element that always loads its source with {@code useBaseUri} set.
 */
public class ForcedSourceReplacedElement extends InnerXhtmlElement {

    @Override
    protected XMLSource loadSource(ComputedValue source, boolean useBaseUri) {
        // The caller's useBaseUri is ignored; true is always passed on.
        return super.loadSource(source, true);
    }
}
