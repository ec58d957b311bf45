/*
 * Scales lengths to pixels as value × 96 / dpi, e.g. 10 at 192 dpi gives 5; dpi 0 leaves them
 * unchanged.
 */
package com.dallator.css.style;

public class DpiScale {
		
	private int dpi = 0;
	
	public DpiScale(int dpi) {
		this.dpi = dpi;
	}
	
	public double toPixels(double value) {
		if (dpi == 0) {
			return value;
		} else if (value == 0){
			return 0.0;
		} else {
			return value * 96.0 / (double) dpi;
		}
	}
}
