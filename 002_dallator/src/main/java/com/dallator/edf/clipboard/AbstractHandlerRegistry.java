package com.dallator.edf.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Provides default implementations for shared operations across different
 * implemetations of {@link FlavorHandlerRegistry}.
 */
abstract public class AbstractHandlerRegistry implements FlavorHandlerRegistry {

	/**
	 * Returns the first handler whose identifier equals <code>id</code>, or null.
	 */
	public FlavorHandler findHandler(String id) {
		// Exact, case-sensitive match; a null id finds nothing.
		if (id != null) {
			int count = getHandlerCount();
			for (int i = 0; i < count; i++) {
				FlavorHandler handler = getHandler(i);
				if ((handler!= null) && (id.equals(handler.getId()))) {
					return handler;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the handler with the given identifier, if present.
	 */
	public boolean removeHandlerByName(String id) {
		FlavorHandler handler = findHandler(id);
		if (handler!= null) {
			removeHandler(handler);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Removes all handlers.
	 */
	public void clear() {
		int count = getHandlerCount();
		// Iterates backwards so removing entries does not shift indices that are still to be
		// visited.
		for (int i = count - 1; i >= 0; i--) {
			FlavorHandler handler = getHandler(i);
			if (handler != null) {
				removeHandler(handler);
			}
		}
	}

	/**
	 * @see FlavorHandlerRegistry#supportsFlavor(java.awt.datatransfer.DataFlavor)
	 */
	@Override
	public boolean supportsFlavor(DataFlavor flavor) {
		if (flavor != null) {
			int handlerCount = getHandlerCount();
			for (int i = 0; i < handlerCount; i++) {
				FlavorHandler handler = getHandler(i);
				if ((handler != null) && handler.supportsFlavor(flavor)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Answers whether any handler supports the given transferable.
	 */
	public boolean supports(Transferable transferable) {
		if (transferable != null) {
			int handlerCount = getHandlerCount();
			for (int i = 0; i < handlerCount; i++) {
				FlavorHandler handler = getHandler(i);
				// Unlike supportsFlavor, this does not skip null handlers and would throw on one.
				if (handler.supports(transferable)) {
					return true;
				}
			}
		}
		return false;
	}
}
