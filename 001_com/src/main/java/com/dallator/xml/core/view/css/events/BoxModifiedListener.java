package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxViewNode;

/**
 * Receives box changes as a batch: modificationStart, then added, changed and removed boxes, then
 * modificationEnd.
 */
public interface BoxModifiedListener {

	public void modificationStart();

	public void boxAdded(final BoxViewNode viewNode);

	public void boxChanged(final BoxViewNode viewNode);

	public void boxRemoved(final BoxViewNode viewNode);

	public void modificationEnd();

}
