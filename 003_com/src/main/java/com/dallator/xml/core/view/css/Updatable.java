package com.dallator.xml.core.view.css;

/**
 * onStart is called before an update and onEnd after it.
 */
public interface Updatable {
	/** 
	 * Will be called before update starts
	 */
	void onStart();
	/**
	 * Will be called after update at the end
	 */
	void onEnd();

}
