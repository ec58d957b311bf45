package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

import org.w3c.dom.NodeList;

/**
 * The Interface HTMLDocumentProto.
 */
@ProtoInterface("HTMLDocument")
public interface HTMLDocumentProto extends ProtoDocument{

	/**
	 * open
	 */
	@IdlParams(nonIdl = true)
	public void open();

	/**
	 * close
	 * 
	 */
	@IdlParams(nonIdl = true)
	public void close();

	/**
	 * Writes html to the document.
	 * 
	 * @param html
	 *            the plain html
	 */
	@IdlParams(nonIdl = true)
	public void write(String html);

	/**
	 * @see #write(String)
	 */
	@IdlParams(nonIdl = true)
	public void writeln(String html);

	/**
	 * Get elements by name.
	 * 
	 * @param name
	 *            the name
	 * @return the nodelist
	 */
	@IdlParams(nonIdl = true)
	public NodeList getElementsByName(String name);

}
