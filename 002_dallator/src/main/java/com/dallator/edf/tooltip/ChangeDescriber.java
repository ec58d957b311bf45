/*
 * Contract for one tooltip source; returning null contributes nothing to the tooltip.
 */
package com.dallator.edf.tooltip;

public interface ChangeDescriber
{
	ChangeDescription provideTooltip(ChangeDescribeRequest request);
}
