package com.dallator.css.parser.selectors;

/**
 * The region pseudo-element; the text of the given selector serves as its argument.
 */
public class RegionPseudoElement extends PseudoClassConditionImpl {
   private ExtendedSelector selector;

   public RegionPseudoElement(ExtendedSelector selector) {
      // The selector's toString output becomes the condition's argument text.
      super(REGION_PSEUDO_ELEMENT, selector.toString());
      this.selector = selector;
   }

   public ExtendedSelector getSelector() {
      return selector;
   }
}
