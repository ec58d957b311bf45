package com.dallator.edf.format;

//---------------------------------------------------------------------------

/**
 * A format change listener.
 */
public interface FormatChangeListener {


	/**
	 * Invoked when a format has changed.
	 *
	 * @param event  the format change event
	 */
	public void formatChanged(FormatChangeEvent event);

}
