/*
 * Contract for objects that the hover manager tests boxes against and notifies.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.xml.core.view.layout.LayoutBox;

public interface HoverTarget {

	boolean matches(LayoutBox box);

	void enter(LayoutBox box);

	void leave(LayoutBox box);

	void reset();

}
