/*
 * Draws a console progress bar from font events: style 1 prints a scale line, any other style sets
 * the total, an embedded event starts a labeled bar, and weights that are multiples of the mark
 * spacing add marks.
 */
package com.dallator.pdfreactor.render;

/**
 * Prints the progress as a text bar to the console.
 */
public class ConsoleProgressListener implements Listener {

	public static final int BAR_WIDTH = 50;
	
	private int dotInterval = -1;
	private int total = 0;
	
	@Override
	public void handleEvent(FontInfo event) {
		if (event.getStyle() == 1) {
			System.out.println("|0%=100%|");
		} else {
			total = event.getStyle();
			if (event.isEmbedded()) {
				// Mark spacing is total/50, but at least 1. For total 200 it is 4, so weight 52
				// prints 25%.
				dotInterval = total / BAR_WIDTH;
				// if total < 50 
				dotInterval = dotInterval == 0 ? 1 : dotInterval;
				System.out.print(event.getFamily()+": |0%");
			}
			
			if (event.getWeight() % dotInterval == 0) {
				if (event.getWeight() >= total*0.25 && event.getWeight() < total*0.25+dotInterval) {
					System.out.print("25%");
				} else if (event.getWeight() >= total*0.5 && event.getWeight() < total*0.5+dotInterval) {
					System.out.print("50%");
				} else if (event.getWeight() >= total*0.75 && event.getWeight() < total*0.75+dotInterval) {
					System.out.print("75%");
				} else {
					System.out.print("=");
				}
			}
			
			// Weight total-1 closes the bar and ends the line.
			if(event.getWeight() == total-1) {
				System.out.println("100%|");
			}
		}
	}

}
