package com.dallator.util;

/**
 * Snaps a value up or down to a step.
 */
public interface Snapper {

	float snapUp(float x);

	float snapDown(float x);
}
