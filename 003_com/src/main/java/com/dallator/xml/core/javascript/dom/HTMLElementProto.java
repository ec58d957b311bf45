package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * The Interface HTMLElementProto.
 */
@ProtoInterface("HTMLElement")
public interface HTMLElementProto extends ProtoElement {

    /**
     * Click.
     */
    @IdlParams(validCounts = 0)
    public void click();

    /**
     * Focus.
     */
    @IdlParams(nonIdl = true)
    public void focus();

    /**
     * Blur.
     */
    @IdlParams(nonIdl = true)
    public void blur();

}
