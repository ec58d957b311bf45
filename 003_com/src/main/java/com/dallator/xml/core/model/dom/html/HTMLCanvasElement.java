package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLElement;

/**
 * The HTMLCanvasElement interface provides properties and methods for manipulating the layout and presentation of &lt;canvas&gt; elements. The HTMLCanvasElement interface also inherits the properties and methods of the HTMLElement interface.
 * <p/>
 * The HTMLCanvasElement interface includes the getContext method, which returns a drawing context on the canvas, and specifies the width and height of the &lt;canvas&gt; element.
 */
public interface HTMLCanvasElement extends HTMLElement {

	/**
	 * Implementations store this as the "width" attribute.
	 */
	public void setWidth(int width);

	public int getWidth();

	public void setHeight(int height);

	public int getHeight();

	/**
	 * The quality varargs are passed on uninterpreted.
	 */
	public String toDataURL(String type, Object... quality);

	/**
	 * Takes no callback and returns nothing.
	 */
	public void toBlob();

	public Object getContext(String contextId, Object... attributes);

}
