/*
 * The constructor checks through reflection that NamespaceContext has declarePrefix(String,
 * String) and throws InstantiationException when it is absent. So this bridge exists only where
 * that method does, and it forwards prefix declarations directly.
 */
package com.dallator.cyberneko.html.xercesbridge;

import com.dallator.apache.xerces.xni.NamespaceContext;

public class XercesBridge_2_3 extends XercesBridge_2_2 {

	//
	// Constructors
	//

	/** Constructor. */
	public XercesBridge_2_3() throws InstantiationException {
		super();
		Class[] args = new Class[] { String.class, String.class };
		try {
			// Only the lookup matters here, and the returned Method is discarded.
			NamespaceContext.class.getMethod("declarePrefix", args);
		} catch (NoSuchMethodException e) {
			throw new InstantiationException(e.getMessage());
		}
	}

	//
	// XercesBridge methods
	//

	// NamespaceSupport

	/** Xerces 2.3 NamespaceContext implementation. */
	@Override
	public void NamespaceContext_declarePrefix(
			NamespaceContext namespaceContext, String prefix, String uri) {
		namespaceContext.declarePrefix(prefix, uri);
	}

} // class XercesBridge_2_3
