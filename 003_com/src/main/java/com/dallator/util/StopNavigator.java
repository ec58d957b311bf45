package com.dallator.util;

/**
 * Moves a position to the next or previous stop.
 */
public interface StopNavigator {

	int nextStop(int position);

	int previousStop(int position);
}
