/*
 * Models a CSS @supports block. It keeps the trimmed condition text, a flag saying whether that
 * condition was judged supported when the rule was built, and a list of nested rules whose parent
 * is set to this rule. Serialization writes "@supports", then the condition, then each nested rule
 * between braces. setCssText replaces all three fields with those of a freshly parsed rule and
 * fires a change event. insertRule and deleteRule edit the nested list only when the owning sheet
 * is not read-only, and they turn index and parse failures into DOM exceptions.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSSupportsRule;

import java.io.IOException;

import org.w3c.dom.DOMException;

public class SupportsRule extends AbstractCSSRule implements CSSObject, ProtoCSSSupportsRule {

  private CSSRuleListImpl rules = new CSSRuleListImpl();
  private boolean supported;
  private String condition;
  
  public SupportsRule(CSSStyleSheetImpl sheet, CSSRule parent, boolean supported, String condition) {
    super(sheet, parent);
    rules.setParent(this);
    this.supported = supported;
    // A null condition becomes the empty string, so getHead and appendCssText never print "null".
    this.condition = condition != null ? condition.trim() : "";
  }

  @HideFromJs
  public boolean isSupported() {
    return supported;
  }
  
  @Override
  public short getType() {
    return 9002;
  }

  @Override
  public void setCssText(String cssText) throws DOMException {
    AbstractCSSRule parsed = (AbstractCSSRule) parseRule(cssText, 7);
    // The text must parse to a SupportsRule, because this cast fails for any other kind of rule.
    SupportsRule supRule = (SupportsRule) parsed;
    // The nested rules, condition and supported flag are taken from the parsed text.
    rules = supRule.rules;
    // The adopted list still names the throwaway parsed rule as its parent, so it is pointed back
    // at this rule.
    rules.setParent(this);
    condition = supRule.condition;
    supported = supRule.supported;
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  @Override
  void  appendCssText(final StringBuilder out) {
    out.append("@supports ");
    out.append(condition);
    out.append(" { ");
    for (int i = 0; i < rules.getLength(); i++) {
      // Each nested rule is appended through its string form, with no separator between rules.
      out.append(rules.item(i));
    }
    out.append(" }");
  }

  @Override
  public AbstractCSSNode getFirstChild() {
    return rules;
  }

  @HideFromJs
  public String getHead() {
	return "@supports " + condition;
  }
  
  public CSSRuleList getCssRules() {
    return rules;
  }
  
  public int insertRule(String rule, int index)
      throws DOMException {
	if (parentSheet != null && parentSheet.isReadOnly()) {
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
	}
  	try {
      PositionedInputSource css = new PositionedInputSource();
      css.setText(rule);
      final CSSRule newRule = parse(css);
      // A null result from parse means the text held no rule, and it is reported as a syntax error
      // that quotes the text with its whitespace flattened to spaces.
      if (newRule == null) {
  	    throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, "The rule \"" + (rule + "").replaceAll("\\s", " ") + "\" is invalid.");
      }
      rules.insert(newRule, index);
      fireEvent(new StyleChangeEvent(rules, (short) 4,
          (AbstractCSSRule) newRule));
      // Returns the index the caller asked for. If insert throws ArrayIndexOutOfBoundsException,
      // it becomes INDEX_SIZE_ERR below.
      return index;
    }
    catch (final ArrayIndexOutOfBoundsException e) {
      throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
          1, e.getMessage());
    }
    catch (final CSSException e) {
    	throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    }
    catch (final IOException e) {
	    throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    }
  }

  public void deleteRule(int index) throws DOMException {
	if (parentSheet != null && parentSheet.isReadOnly()) {
		throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
	            2);
	}
	try {
	  ((CSSRuleListImpl) getCssRules()).delete(index);
	}
	catch (ArrayIndexOutOfBoundsException e) {
	  throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
		  1, e.getMessage());
	}
  }

}
