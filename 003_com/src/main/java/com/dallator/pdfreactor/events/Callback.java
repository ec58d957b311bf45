package com.dallator.pdfreactor.events;

import com.dallator.pdfreactor.OutputItem;

/**
 * Notified when an output item of a conversion has been written.
 */
@FunctionalInterface
public interface Callback {

	/**
	 * @param item the item that has been written
	 */
	void call(OutputItem item) throws Exception;
}
