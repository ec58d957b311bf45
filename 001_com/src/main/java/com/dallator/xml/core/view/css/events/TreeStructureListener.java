/*
 * Declares two callbacks, each taking the BoxView that was added or removed.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxView;

public interface TreeStructureListener {

	public void boxAdded(final BoxView box);

	public void boxRemoved(final BoxView box);

}
