/*
 * A non-anonymous block box for the footnote area of a page. Its style comes from the page
 * container's footnote margin rule when that rule has a computed style, or else from the
 * container's page style. Otherwise the inherited style resolution applies. Removing it from a
 * page container first clears the footnote calls that container tracks and resets the footnote
 * offset.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public class FootnoteAreaBox extends BlockBox
{

  public FootnoteAreaBox(ViewRoot viewRoot)
  {
    super(null, viewRoot, PseudoClassCombination.RO_FOOTNOTE_AREA);
  }

  @Override
  public BlockBox.BoxType getBoxViewType()
  {
    return BlockBox.BoxType.FOOTNOTE_AREA;
  }

  @Override
  public boolean isAnonymous()
  {
    return false;
  }

  @Override
  protected ComputedCSSStyleDeclaration resolveStyle()
  {
    final BlockBox parent = getParent();
    // The cast below relies on an undividable container parent being a PageContainerBox.
    if (parent != null && parent.isUndividableContainerBox())
    {
      final CSSStyleDeclaration parentStyle = ((PageContainerBox) parent).getPageStyle();
      if (parentStyle instanceof ComputedCSSMarginOrDeclarationImpl)
      {
        final ComputedCSSMarginOrDeclarationImpl marginRule = (ComputedCSSMarginOrDeclarationImpl) parentStyle;
        final ComputedCSSMarginRuleImpl ruleByType = (ComputedCSSMarginRuleImpl) marginRule.getMarginRule("footnote");
        // A missing footnote rule, or one without a computed style, falls through to the inherited
        // resolution.
        if (ruleByType != null)
        {
          final ComputedCSSStyleDeclaration computedStyle = ruleByType.getComputedStyle();
          if (computedStyle != null)
          {
            return computedStyle;
          }
        }
      }
      else if (parentStyle instanceof ComputedCSSStyleDeclaration)
      {
        return (ComputedCSSStyleDeclaration)parentStyle;
      }
    }
    return super.resolveStyle();
  }

  @Override
  public void remove(boolean removeChildren)
  {
    // A detached area returns at once, so super.remove is not called either.
    if (getParent() == null)
      return;

    if (getParent().isUndividableContainerBox())
    {
      final PageContainerBox pContainer = (PageContainerBox) getParent();

      // Reset the footnote calls registered in this area.
      pContainer.getLineBoxInfo().forEachFootnoteCall(box -> {
        // Here we reset the keeped area-footnotecall-reference to null.
        box.getFootnoteCall().setRelatedFootnote(null);
        // Here we also reset the representative footnote-call.
        box.setFootnoteCall(null);
      });
      // With the area gone, the footnote offset goes back to 0.
      pContainer.setFootnoteOffset(0f);
    }

    super.remove(removeChildren);
  }

}
