/*
 * Renderer contract: matches tests an element and context, and draw paints the element.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

public interface FormElementRenderer {
	public boolean matches(FormElementFormatter formElement, Graphics2D context);

	public void draw(FormElementFormatter formElement, Graphics2D context);
}
