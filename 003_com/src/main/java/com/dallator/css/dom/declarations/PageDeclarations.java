/*
 * Builds the cascaded declarations of a page for one page side, combining the page's own
 * declarations with named margin rules and two sidenote rules. Margin rules come either from a
 * parsed page rule (applyMarginRules) or from another PageDeclarations (applyPageRules). Each is
 * stored under its margin name, and later rules cascade into the stored one with the page
 * specificity added. Sidenote rules go through applySidenote, which uses PageSideData to resolve
 * side pseudo-classes into the left rule, the right rule or both. In applyDeclarations and
 * mergeFrom the margin rules are applied before the page's own declarations.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * The declarations of a <code>@page</code> rule for one page side,
 * including its margin rules and its left and right sidenotes.
 */
public class PageDeclarations extends NestedAtRule
  {
  
  /**
   * Storage keys for the two sidenote rules, formed from the sidenote margin type name plus a side
   * suffix so they differ from the plain margin type name.
   */
  public static final String leftSidenoteKey = CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE.toString() + ":left";
  public static final String rightSidenoteKey = CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE.toString() + ":right";

  /**
   * LEFT, RIGHT and BOTH say which sidenote rules a margin rule feeds. NONE means its sides
   * conflict and it feeds neither.
   */
  public enum PageSide { NONE, LEFT, RIGHT, BOTH }

  private final PageSideData sideData;

  public PageDeclarations(SpecificityImpl specificity, boolean isLeft, boolean isVerso, ValueFactoryImpl context)
    {
    super(context, specificity);
    sideData = new PageSideData(isLeft, isVerso);
    }

  public PageDeclarations(
    CSSMarginOrDeclarationImpl pseudo,
    boolean isLeft,
    boolean isVerso,
    ValueFactoryImpl context)
    {
    this(pseudo.getSpecificity(), isLeft, isVerso, context);
    // The href comes from the style sheet that owns the pseudo's parent rule and may be null.
    applyDeclarations(pseudo, pseudo.getSpecificity(), getStyleSheetHref(pseudo));
    }

  public PageDeclarations(PageDeclarations other)
    {
    super(other);
    // The side data is shared with the source; its fields are final.
    this.sideData = other.sideData;
    }

  @Override
  public PageDeclarations clone()
    {
    return new PageDeclarations(this);
    }

  @HideFromJs
  public PageSideData getSideData()
    {
    return sideData;
    }

  @Override
  public boolean isPseudoRoot()
    {
    return true;
    }

  public void applyMarginRules(CSSMarginOrDeclarationImpl pseudo, SpecificityImpl pageStylesheetSpecificity, String cascadedStylesheetHref, PageSideData sideData)
    {
    Iterator<CSSMarginRuleImpl> mrIter = pseudo.getMarginIterator();
    if (mrIter.hasNext())
      {
      // A null page specificity is replaced by the null specificity so it can be added to each
      // rule's own specificity.
      if (pageStylesheetSpecificity == null)
        pageStylesheetSpecificity = SpecificityImpl.SPECIFICITY_NULL;
      do
        {
        CSSMarginRuleImpl mr = mrIter.next();
        MarginRule mrr = new MarginRule(mr, getValueFactory());

        // Sidenote margins are not stored under their margin name; they are routed to the left and
        // right sidenote keys instead.
        if (mr.getMargin().equals(CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE.toString()))
          applySidenote(mrr, sideData, pageStylesheetSpecificity, cascadedStylesheetHref);
        else
          {
          SpecificityImpl s = SpecificityImpl.add(pageStylesheetSpecificity, mrr.getSpecificity());
          MarginRule original = getRule(mr.getMargin());
          // The first rule for a margin name creates an empty holder carrying the combined
          // specificity and the rule's pseudo-classes. The rule then cascades into it just like
          // any later rule for that name.
          if (original == null)
            {
            original = new MarginRule(getValueFactory(), s, MarginRule.extractPseudoClasses(mr));
            putRule(mr.getMargin(), original);
            }
          original.cascadeFromStyle(mrr, s, cascadedStylesheetHref, null);
          }
        }
      while (mrIter.hasNext());
      }
    }

  public void applyPageRules(PageDeclarations pdr, SpecificityImpl pageStylesheetSpecificity, String cascadedStylesheetHref, PageSideData sideData)
    {
    Iterator<Map.Entry<String, MarginRule>> riter = pdr.ruleEntries();
    if (riter.hasNext())
      {
      if (pageStylesheetSpecificity == null)
        pageStylesheetSpecificity = SpecificityImpl.SPECIFICITY_NULL;
      do
        {
        Map.Entry<String, MarginRule> entry = riter.next();
        // Works on a copy, so the rule stored or cascaded here is not the other object's instance.
        MarginRule rule = new MarginRule(entry.getValue());

        if (entry.getKey().equals(CSSMarginRuleImpl.PageMarginType.RO_AT_SIDENOTE.toString()))
          applySidenote(rule, sideData, pageStylesheetSpecificity, cascadedStylesheetHref);
        else
          {
          MarginRule original = getRule(entry.getKey());
          // An existing rule receives the incoming one with the page specificity added, while a
          // missing one is stored as the copy and keeps only its own specificity.
          if (original != null)
            {
            SpecificityImpl s = SpecificityImpl.add(pageStylesheetSpecificity, rule.getSpecificity());
            original.cascadeFromStyle(rule, s, cascadedStylesheetHref, null);
            }
          else
            putRule(entry.getKey(), rule);
          }
        }
      while (riter.hasNext());
      }
    }

  private void applySidenote(MarginRule mr, PageSideData sideData, SpecificityImpl pageStylesheetSpecificity, String cascadedStylesheetHref)
    {
    // With no side data, or with a side name that sideOf does not recognise, the sidenote is
    // ignored.
    if (sideData == null)
      return;
    PageSide ps = sideOf(mr.getSides(), sideData);
    if (ps == null)
      return;
    MarginRule mrr = mr;

    MarginRule left = getRule(leftSidenoteKey);
    MarginRule right = getRule(rightSidenoteKey);

    boolean doLeft = false, doRight = false;
    switch (ps)
      {
      case LEFT:
        doLeft = true;
        break;
      case RIGHT:
        doRight = true;
        break;
      case BOTH:
        doLeft = true;
        doRight = true;
        break;
      default:
      case NONE:
        return;
      }

    if (doLeft)
      {
      if (left == null)
        {
        // A missing holder is created with a single side name, which gives it SPECIFICITY_B
        // through the MarginRule constructor.
        left = new MarginRule(new String[] { "left" }, getValueFactory());
        putRule(leftSidenoteKey, left);
        }
      left.cascadeFromStyle(mrr, SpecificityImpl.add(pageStylesheetSpecificity, mr.getSpecificity()), cascadedStylesheetHref, null);
      // After cascading, the left sidenote's direction is set to ltr whatever the cascaded rules
      // declared; the right one below is likewise set to rtl.
      if (!left.getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.LTR))
        {
        left.putDeclaration(CssProperty.DIRECTION, getValueFactory().createIdent(CssKeyword.LTR));
        }
      }

    if (doRight)
      {
      if (right == null)
        {
        right = new MarginRule(new String[] { "right" }, getValueFactory());
        putRule(rightSidenoteKey, right);
        }
      right.cascadeFromStyle(mrr, SpecificityImpl.add(pageStylesheetSpecificity, mr.getSpecificity()), cascadedStylesheetHref, null);
      if (!right.getValue(CssProperty.DIRECTION).isIdentValue(CssKeyword.RTL))
        {
        right.putDeclaration(CssProperty.DIRECTION, getValueFactory().createIdent(CssKeyword.RTL));
        }
      }
    }

  private PageSide sideOf(String[] sides, PageSideData sideData)
    {
    // With no sides or no side data, the sidenote feeds both sides.
    if (sides == null || sides.length == 0)
      return PageSide.BOTH;
    if (sideData == null)
      return PageSide.BOTH;
    // pseudo sides are resolved against the page side; conflicting sides yield NONE
    boolean doLeft = false, doRight = false;

    for (String s : sides)
      {
      switch (s)
        {
        case "left":
          doLeft = true;
          break;
        case "right":
          doRight = true;
          break;
        case "verso":
          // Verso maps to left when left and verso agree, for example on a left verso page or on a
          // right recto page, and to right otherwise. Recto below is the mirror case.
          if (sideData.left == sideData.verso)
            doLeft = true;
          else
            doRight = true;
          break;
        case "recto":
          if (sideData.left == sideData.verso)
            doRight = true;
          else
            doLeft = true;
          break;
        case "inside":
          // Inside means the right sidenote on a left page and the left one on a right page;
          // outside is the reverse.
          if (sideData.left)
            doRight = true;
          else
            doLeft = true;
          break;
        case "outside":
          if (sideData.left)
            doLeft = true;
          else
            doRight = true;
          break;
        default:
          // Any other name yields null, which applySidenote treats as no match.
          return null;
        }
      // Example: sides {"left", "recto"} on a left verso page first set left, then recto sets
      // right, so the result is NONE.
      if (doLeft && doRight)
        return PageSide.NONE;
      }
    // Each recognised name sets one flag, so reaching here with a non-empty list means exactly one
    // flag is set.
    return doLeft ? PageSide.LEFT : PageSide.RIGHT;
    }

  private String getStyleSheetHref(CSSMarginOrDeclarationImpl pseudo)
    {
    // A null parent or a null parent style sheet yields a null href.
    AbstractCSSRule rule = (AbstractCSSRule)pseudo.getParent();
    if (rule != null)
      {
      final CSSStyleSheet parentStyleSheet = rule.getParentStyleSheet();
      if (parentStyleSheet != null)
        return parentStyleSheet.getHref();
      }
    return null;
    }

  public void applyDeclarations(CSSMarginOrDeclarationImpl pseudo, SpecificityImpl pageStylesheetSpecificity, String cascadedStylesheetHref)
    {
    if (pseudo != null)
      {
      applyMarginRules(pseudo, pageStylesheetSpecificity, cascadedStylesheetHref, sideData);
      cascadeFromWithSelector(pseudo, pageStylesheetSpecificity, cascadedStylesheetHref, null);
      }
    }

  public void mergeFrom(PageDeclarations pdr)
    {
    if (pdr != null && pdr != this)
      {
      // Order: custom values, then margin and sidenote rules, then the page declarations, and
      // finally the rule ids, all with a null href. A null argument or this same object does
      // nothing.
      copyCustomValues(pdr);
      applyPageRules(pdr, pdr.getSpecificity(), null, sideData);
      cascadeFromStyle(pdr, pdr.getSpecificity(), null, null);
      getRuleIds().addAll(pdr.getRuleIds());
      }
    }

  /**
   * Records whether the page is a left page and whether it is verso, which sideOf needs to resolve
   * verso, recto, inside and outside.
   */
  public static class PageSideData
    {
    public final boolean left;
    public final boolean verso;

    public PageSideData(boolean left, boolean verso)
      {
      this.left = left;
      this.verso = verso;
      }

    @Override
    public String toString()
      {
      // Example: left true and verso false give "[PageSideData: Left recto page]".
      StringBuilder sb = new StringBuilder();
      sb.append("[PageSideData: ");
      if (left)
        sb.append("Left ");
      else
        sb.append("Right ");
      if (verso)
        sb.append("verso ");
      else
        sb.append("recto ");
      sb.append("page]");
      return sb.toString();
      }

    @Override
    public int hashCode()
      {
      return Objects.hash(left, verso);
      }

    @Override
    public boolean equals(Object o)
      {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      PageSideData that = (PageSideData)o;
      return left == that.left && verso == that.verso;
      }

    }
  }
