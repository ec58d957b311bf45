package com.dallator.xml.core.view.css.boxes;

/**
 * The purpose of a DebugColumnBalancer is not to find the potentially
 * most helpful heights in view of available space and column count,
 * but rather to try to check various steps of iteration, in order
 * to compare the performance or layout results.
 */
public class DebugColumnBalancer extends BinaryColumnBalancer {

	public DebugColumnBalancer(MultiColumnFormatter formatter) {
		super(formatter);
	}
	
	@Override
	protected float searchBalancedHeight() {
		System.out.println("==================================");
		System.out.println("Debug Balancing Results:");
		
		float targetHeight = getTargetHeight();
		float maxHeight = getMaxColumnHeight();
		float columnHeight = getGapHeight();
		
		float[] balancingSteps = {-70.0f, -69.0f};
		float actualBalMod = -123;
		logBalancingSteps(balancingSteps, actualBalMod, targetHeight, columnHeight, maxHeight);

		float[] columnHeights = collectHeights(formatter.countSpannedSiblings(columnBox));
		float maxColumnHeight2 = findMax(columnHeights);
		
		System.out.println("==================================");
		
		return(maxColumnHeight2);
	}

	private void logBalancingSteps(float[] balancingSteps, float actualBalMod, float targetHeight, float columnHeight, float maxHeight) {
		for (int i = 0; i < balancingSteps.length; i++) {
			// Each offset is the step value plus -123, added to the tallest column height and
			// passed to the formatter as extra height.
			float balanceMod = balancingSteps[i] + actualBalMod;
			System.out.println("----------------------------------");
			System.out.println("Step " + i + ":");
			System.out.println("\tcolumn count: " + formatter.countSpannedSiblings(columnBox));
			System.out.println("\tbalancing mod: " + (maxHeight + balanceMod));
			float relayoutHeight = maxHeight + balanceMod;
			formatter.setExtraHeight(relayoutHeight);
			relayoutColumns(targetHeight, columnHeight);
		}
	}

}
