package com.dallator.util.text;

import com.dallator.util.ResourceType;

/**
 * A text loader for documents.
 */
public class DocumentSource
extends TextLoader
{

	//
	////////////////////////////////////////////////////////////////////////////
	//                        Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the resource type.
	 * @return The resource type
	 * @see com.dallator.util.ResourceType
	 */
	protected ResourceType getResourceType() {
		// Only the resource type differs from the base loader, so the decoder treats input read
		// through the first load method as a document.
		return ResourceType.DOCUMENT;
	}
}
