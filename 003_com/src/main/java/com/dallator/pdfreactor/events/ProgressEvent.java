/*
 * Progress report for a conversion: current and end values, a description, and a terminate call.
 */
package com.dallator.pdfreactor.events;

public interface ProgressEvent {

	public int getProgressValue();
	
	public int getProgressEndValue();
	
	public String getDescription();	
	
	public void terminateConversion(  String message);
}
