package com.dallator.xml.core.view.events2;

/**
 * Listener interface which must be implemented to be able to receive
 * marker info objects.
 */
public interface MarkerVisitor
{
	/**
	 * Receives the infos of every MarkerSource it was added to through addListener.
	 */
	void visit(MarkerInfo info);
}
