/*
 * Holds the comma-separated selectors of one style rule as a SAC SelectorList and writes them back
 * as CSS text. Selectors enter through addSelector, which walks each selector tree (conditional,
 * sibling and descendant parts, and nested and-conditions) to detect pseudo-elements. Such
 * selectors are dropped when the group was built without keepPseudoElements. A flag for the last
 * accepted selector is shared between calls, so the result depends on the order of additions.
 */
package com.dallator.css.parser2;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.SelectorConstants;
import com.dallator.selector.impl.AndCondition;
import com.dallator.selector.impl.PseudoClassCondition;
import com.dallator.selector.impl.SimpleConditionalSelector;
import com.dallator.css.writer.CssSerializable;
import com.dallator.css.writer.CssWriter;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SiblingSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of selectors that apply to a style rule.
 *
 */
public class SelectorGroup extends AbstractSelectorList implements SelectorList,CssSerializable,Serializable {

  private static final long serialVersionUID = 7313376916207026333L;
  
  /**
   * Owning rule, held only through setStyleRule and null until that is called.
   */
  private CSSStyleRuleImpl styleRule;
  
  /**
   * When false, addSelector discards every selector it flags as containing a pseudo-element.
   */
  protected final boolean keepPseudoElements; 
  
  /**
   * Whether the most recently accepted selector was flagged; a new selector is only flagged while
   * this is false.
   */
  private boolean lastAddedPseudoElement = false;

  private final List<Selector> selectors;


    public SelectorGroup() {
      // Default capacity of one, with pseudo-elements kept.
      this(1, true);
    }

    public SelectorGroup(boolean keepPseudoElements) {
      this(1, keepPseudoElements);
    }


    protected SelectorGroup(int size) {
      this(size, true);
    }
    
    protected SelectorGroup(int size, boolean keepPseudoElements) {
      this.selectors = new ArrayList<Selector>(size);
      this.keepPseudoElements = keepPseudoElements;
    }

    
    
    /**
     * Returns the live list, so selectors added through it skip the pseudo-element check in
     * addSelector.
     */
    public List<Selector> getSelectors() {
    	return this.selectors;
    }
    


    /**
     * @return the number of selectors
     * @see com.dallator.w3c.css.sac.SelectorList#getLength()
     */
    @Override
    public int getLength() {
  
      return this.selectors.size();
  
    }
  
  /**
   * @param index position of the selector
   * @return the selector at the given position
   * @see com.dallator.w3c.css.sac.SelectorList#item(int)
   */
  @Override
  public Selector item(int index) {
  
    return this.selectors.get(index);
  
  }
  
  
  
  public void addSelector(Selector sel) {
	  
	  // With keepPseudoElements false and the flag false, adding a selector with a pseudo-element
	  // flags it and it is dropped. With keepPseudoElements true, two such selectors in a row are
	  // flagged true then false, because the second sees the first one's flag.
	  boolean isPseudo = (!this.isLastPseudoElement() && this.containsPseudoElement(sel));
	  
	  if (this.keepPseudoElements || !isPseudo) {
	    // A rejected selector leaves the flag unchanged.
	    this.lastAddedPseudoElement = isPseudo;
	    this.selectors.add(sel);
	  }
	  
  }
  
  
  /**
   * Print the CSS-text of the selector.
   *
   * @return the CSS-text
   */
  @Override
  public String getCssText(CssWriter writer) {
     
    StringBuilder buf = new StringBuilder();
    this.appendCssText(buf, writer);
    return buf.toString();
  
  }
  
  @Override
  public String toString() {
    return this.getCssText(null);
  }
  
  
  /**
   * Appends the CSS-text of all selectors, separated by commas.
   *
   * @param buf target buffer
   */
  @Override
  public void appendCssText(StringBuilder buf, CssWriter writer) {
  
    int length = this.getLength();
    for (int i = 0; i < length; i++) {
      ((CssSerializable)this.item(i)).appendCssText(buf, writer);
      if (i < (length - 1)) {
        buf.append(", ");
      }
    }
  
  }
  
  
    
  private boolean isLastPseudoElement() {
      return this.lastAddedPseudoElement;
  }


  
  
	public CSSStyleRuleImpl getStyleRule() {
		return styleRule;
	}

  
  /**
   * Set style rule. Not available in SAC or DOM.
   * 
   * @param styleRule
   */
	public void setStyleRule(CSSStyleRuleImpl styleRule) {
		this.styleRule = styleRule;
	}


	
	/**
	 * Recurses into the parts of conditional, sibling and descendant selectors; any other selector
	 * that is not of type 9 counts as having no pseudo-element.
	 */
	private boolean containsPseudoElement(Selector sel) {
		
		// Selector type 9 is a pseudo-element selector
		if (sel.getSelectorType() == 9) {

			return true;

		}

		if (sel instanceof SimpleConditionalSelector) {

			if (this.containsPseudoElement(((SimpleConditionalSelector)sel).getSimpleSelector()) ||
			    this.containsPseudoCondition(((SimpleConditionalSelector)sel).getCondition())) {
				return true;
			}

		} else if (sel instanceof SiblingSelector) {

			if (this.containsPseudoElement(((SiblingSelector)sel).getSelector()) ||
			    this.containsPseudoElement(((SiblingSelector)sel).getSiblingSelector())) {
				return true;
			}
			
		} else if (sel instanceof DescendantSelector) {

			if (this.containsPseudoElement(((DescendantSelector)sel).getSimpleSelector()) ||
			    this.containsPseudoElement(((DescendantSelector)sel).getAncestorSelector())) {
				return true;
			}

		}

		
		return false;

	}

	
	
	/**
	 * True for a pseudo-class condition whose local name matches an entry of PSEUDO_ELEMENTS,
	 * ignoring case; and-conditions are searched on both sides, while other conditions or a null
	 * name give false.
	 */
	private boolean containsPseudoCondition(Condition cond) {
		
		if (cond instanceof PseudoClassCondition) {
			
			String name = ((PseudoClassCondition)cond).getLocalName();
			if (name == null) {
				return false;
			}

			for (String element : SelectorConstants.PSEUDO_ELEMENTS) {
				if (name.equalsIgnoreCase(element)) {
					return true;
				}
			}


		} else if (cond instanceof AndCondition) {

			if (this.containsPseudoCondition(((AndCondition)cond).getFirstCondition()) || this.containsPseudoCondition(((AndCondition)cond).getSecondCondition())) {
				return true;
			}
			
		}

		

		return false;
		
	}
  
  
}
