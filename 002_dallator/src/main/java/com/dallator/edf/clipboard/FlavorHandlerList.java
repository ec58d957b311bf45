package com.dallator.edf.clipboard;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Map;

/**
 * <p>FlavorHandlerList</p>
 * <p>Contains an ordered list of FlavorHandler objects used to import
 * transferred data.</p>
 */
public class FlavorHandlerList extends AbstractHandlerRegistry {

	/**
	 * Key in the request environment holding a handler identifier.
	 * If present, dispatching will prefer the matching handler.
	 */
	public static final String FLAVOR_ID_KEY = "com.dallator.edf.xml.flavor-id";

	/**
	 * <p><code>handlers</code> is a list of FlavorHandlers</p>
	 */
	private ArrayList handlers = new ArrayList();


	/**
	 * <p>Adds a FlavorHandler to the back of the queue.</p>
	 * @param h a non-null FlavorHandler
	 */
	@Override
	public void addHandler(FlavorHandler h) {
		// Null is ignored, but duplicates are not checked here, unlike insertBefore and
		// insertAfter.
		if (h != null) {
			handlers.add(h);
		}
	}

	/**
	 * <p>Removes a FlavorHandler from the FlavorHandlerList.</p>
	 * @param h a FlavorHandler
	 */
	@Override
	public void removeHandler(FlavorHandler h) {
		if (h != null) {
			// Removes only the first occurrence if the handler was added more than once.
			handlers.remove(h);
		}
	}

	/**
	 * <p>Insert the <code>handler</code> into the chain before the given
	 * <code>existing</code> handler.</p>
	 * @param handler a non null <code>FlavorHandler</code>
	 * @param existing an existing <code>FlavorHandler</code>
	 * @return <code>true</code> if the given <code>handler</code>
	 * was successfully inserted into the list, otherwise
	 * <code>false</code> if <code>handler</code> or <code>existing</code>
	 * was null, <code>existing</code> is not in the list of handlers
	 * or if <code>handler</code> itself already exists in the list.
	 */
	public boolean insertBefore(FlavorHandler handler, FlavorHandler existing) {
		if ((handler != null) && (existing != null)) {
			int index = handlers.indexOf(existing);
			if (index != -1) {
				if (!handlers.contains(handler)) {
					// Placing at the index of existing moves existing and those after it back by
					// one.
					handlers.add(index, handler);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * <p>Insert the <code>handler</code> into the chain after the given
	 * <code>existing</code> handler.</p>
	 * @param handler a non null <code>FlavorHandler</code>
	 * @param existing an existing <code>FlavorHandler</code>
	 * @return <code>true</code> if the given <code>handler</code>
	 * was successfully inserted into the list, otherwise
	 * <code>false</code> if <code>handler</code> or <code>existing</code>
	 * was null, <code>existing</code> is not in the list of handlers
	 * or if <code>handler</code> itself already exists in the list.
	 */
	public boolean insertAfter(FlavorHandler handler, FlavorHandler existing) {
		if ((handler != null) && (existing != null)) {
			int index = handlers.indexOf(existing);
			if (index != -1) {
				if (!handlers.contains(handler)) {
					// index+1 can equal the size when existing is last, which appends.
					handlers.add(index+1, handler);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int getHandlerCount() {
		return handlers.size();
	}

	@Override
	public FlavorHandler getHandler(int index) {
		// Throws for an index outside 0 to getHandlerCount()-1.
		return (FlavorHandler)handlers.get(index);
	}

	/**
	 * <p>A flavor aware dispatch.</p>
	 * @see FlavorHandler
	 * @param request an ImportRequest
	 */
	@Override
	public PasteContext dispatch(ImportRequest request) {
		PasteContext context = null;
		if (request != null) {
			Transferable t = request.getTransferable();
			Map env = request.getEnvironment();
			if (t != null) {
				// first check if the env map contains a handler identifier;
				// if so, use the matching handler if we have it available
				FlavorHandler h = findByFlavorId(env);
				// If the id names a handler that cannot take the transferable, the result is null
				// and no other handler is tried.
				if (h != null) {
					if (h.supports(t)) {
						return h.importData(request);
					}
				} else {
					// we either didnt have a key, or we could not
					// identify a matching handler
					// so now we are forced to search through all
					// of the flavor handlers to find one that is
					// capable of processing the incoming payload.
					int size = handlers.size();
					// List order is priority: the first handler that supports the payload wins.
					for (int i = 0; i < size; i++) {
						h = (FlavorHandler)handlers.get(i);
						if (h.supports(t)) {
							return h.importData(request);
						}
					}
				}
			}
		}
		// Null when there is no request or transferable, or no handler accepts it.
		return context;
	}

	public void onRegister(FlavorHandler h) {
	}

	private FlavorHandler findByFlavorId(Map m) {
		FlavorHandler h = null;
		if (m != null) {
			Object o = m.get(FLAVOR_ID_KEY);
			if (o instanceof String) {
				// got an identifier, so search for a match
				String key = (String)o;
				// An empty id is treated as no id, so the full search runs instead.
				if (key.length() > 0) {
					int size = handlers.size();
					for (int i = 0; i < size; i++) {
						h = (FlavorHandler)handlers.get(i);
						// Unlike findHandler, matching here ignores case; a handler with a null id
						// throws here.
						if (h.getId().equalsIgnoreCase(key)) {
							return h;
						}
					}
				}
			}
		}
		return null;
	}

}
