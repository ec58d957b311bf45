package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.dom.css.CSSMediaRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoCSSMediaRule;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * An &#64;media rule: a media query list and the rules that apply under it.
 */
public class CSSMediaRuleImpl extends AbstractEmbeddedCSSRule implements CSSMediaRule, Serializable, ProtoCSSMediaRule {

  private static final long serialVersionUID = 1L;

  private CSSRuleListImpl rules = new CSSRuleListImpl();

  public CSSMediaRuleImpl(CSSStyleSheetImpl sheet, CSSRule parent, MediaListImpl media) {
    super(sheet, parent, media);
    rules.setParent(this);
  }

  @Override
  public short getType() {
    return CSSRule.MEDIA_RULE;
  }

  /**
   * The nested rules are what the media list guards.
   */
  @Override
  public CSSObject getCSSObject() {
    return rules;
  }

  @Override
  public void setCssText(String cssText) throws DOMException {
    CSSMediaRuleImpl parsed = (CSSMediaRuleImpl) parseRule(cssText, CSSRule.MEDIA_RULE);
    rules = parsed.rules;
    rules.setParent(this);
    fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }

  @Override
  void appendCssText(final StringBuilder out) {
    out.append(getHead());
    out.append(" {");
    for (int i = 0; i < rules.getLength(); i++) {
      out.append(' ').append(rules.item(i).getCssText());
    }
    out.append(" }");
  }

  @Override
  public AbstractCSSNode getFirstChild() {
    return rules;
  }

  @HideFromJs
  public String getHead() {
    return "@media " + getMedia().getMediaText();
  }

  @Override
  public CSSRuleList getCssRules() {
    return rules;
  }

  @Override
  public int insertRule(String rule, int index) throws DOMException {
    if (parentSheet != null && parentSheet.isReadOnly()) {
      throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
    }
    try {
      PositionedInputSource css = new PositionedInputSource();
      css.setText(rule);
      final CSSRule newRule = parse(css);
      if (newRule == null) {
        throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, "The rule \"" + (rule + "").replaceAll("\\s", " ") + "\" is invalid.");
      }
      rules.insert(newRule, index);
      fireEvent(new StyleChangeEvent(rules, (short) 4, (AbstractCSSRule) newRule));
      return index;
    } catch (final ArrayIndexOutOfBoundsException e) {
      throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, 1, e.getMessage());
    } catch (final CSSException | IOException e) {
      throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
    }
  }

  @Override
  public void deleteRule(int index) throws DOMException {
    if (parentSheet != null && parentSheet.isReadOnly()) {
      throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
    }
    try {
      rules.delete(index);
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR, 1, e.getMessage());
    }
  }
}
