/*
 * Region pseudo-element condition that keeps its selector and uses the selector's text as its
 * value.
 */
package com.dallator.css.parser.selectors;

public class RegionPseudoElement extends PseudoClassConditionImpl {
	private ExtendedSelector selector;
	
	
	public RegionPseudoElement(ExtendedSelector selector) {
		super("region", selector.toString());
		
		this.selector = selector;
	}


	public ExtendedSelector getSelector() {
		return selector;
	}
}
