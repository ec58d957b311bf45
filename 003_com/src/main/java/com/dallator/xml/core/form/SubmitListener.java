package com.dallator.xml.core.form;

/**
 * A <code>SubmitListener</code> is notified, when a form was submitted, i.e. the server responded.
 * 
 */
public interface SubmitListener
{
	/**
	 * Will be called when the response for a submitting form is ready.
	 * 
	 * @param response  the response of the submission
	 */
	public void onSubmit(SubmitResponse response);
}
