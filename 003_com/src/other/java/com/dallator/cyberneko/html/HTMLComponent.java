/*
 * Declares an XMLComponent that redeclares the methods giving default feature and property values.
 */
package com.dallator.cyberneko.html;

import com.dallator.apache.xerces.xni.parser.XMLComponent;

public interface HTMLComponent extends XMLComponent {

	//
	// XMLComponent methods
	//

	@Override
	public Boolean getFeatureDefault(String featureId);

	@Override
	public Object getPropertyDefault(String propertyId);

} // interface HTMLComponent
