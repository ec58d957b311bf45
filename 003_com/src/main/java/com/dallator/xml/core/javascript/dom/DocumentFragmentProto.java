package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Interface DocumentFragmentProto.
 */
@ProtoInterface("DocumentFragment")
public interface DocumentFragmentProto extends NodeProto {

	/**
	 * Gets the element by id.
	 *
	 * @param elementId the element id
	 * @return the element by id
	 */
	@IdlParams(validCounts = 1)
	public Element getElementById(String elementId);
	
	/**
	 * Takes any number of nodes, so there is no validCounts list.
	 */
	@IdlParams(nonIdl = true)
	public void prepend(Object ...newNodes);

	@IdlParams(nonIdl = true)
	public void append(Object ...newNodes);
	
    /**
     * Exactly one selector string is required.
     */
    @IdlParams(validCounts = 1)
    public Element querySelector(String selectors);

    @IdlParams(validCounts = 1)
    public NodeList querySelectorAll(String selectors);

}
