package com.dallator.util;

/**
 * Maps positions to another space and back.
 */
public interface PositionMapper {

	int map(int position);

	int unmap(int position);
}
