package com.dallator.xml.core.view.css;

/**
 * Fragment listener.
 */
public interface FragmentListener {

	//------------------------------------------------------------------------| Methods

	void onEvent(BooleanHolder isFragment);

}
