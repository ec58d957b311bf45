/*
 * Decides where a block's first-letter styling applies and inserts that letter as generated text,
 * and tests whether pseudo-elements such as before, after and the -ro- variants produce generated
 * content. applyFirstLetter climbs from a block to the nearest box with a first-letter style,
 * descends to the first text box in normal flow, and cuts its leading letter with wordBreakFilter.
 * The formatting box, text box, label and inserted node are kept in one InlineState stored on the
 * owner, which deriveFirstLetterStyle later reads back through the inline formatting context. The
 * static PseudoElementRule objects pair a pseudo-class combination with a content check, and the
 * matches and has...Value helpers resolve a node's style through a StyleResolver and run one rule
 * or a set of rules.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorConstants;
import com.dallator.util.StringUtils;
import com.dallator.util.StringUtils.CharPredicate;
import com.dallator.util.stylesheet.property.DisplayProperty;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.layout.TextStyle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * FirstLetterSupport
 * Helper to format the first letter.
 *
 */
public final class FirstLetterSupport implements SelectorConstants {
  // ---------------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------------

  public final static PseudoClassCombination beforeCombination = PseudoClassCombination.BEFORE;
  public final static PseudoClassCombination afterCombination = PseudoClassCombination.AFTER;
  public final static PseudoClassCombination firstLetterCombination = PseudoClassCombination.FIRST_LETTER;
  public final static PseudoClassCombination footnoteCallCombination = PseudoClassCombination.FOOTNOTE_CALL;
  public final static PseudoClassCombination footnoteMarkerCombination = PseudoClassCombination.FOOTNOTE_MARKER;

  public final static PseudoClassCombination roBeforeCombination = PseudoClassCombination.RO_BEFORE;
  public final static PseudoClassCombination roAfterCombination = PseudoClassCombination.RO_AFTER;
  public final static PseudoClassCombination roAfterBreakCombination = PseudoClassCombination.RO_AFTER_BREAK;
  public final static PseudoClassCombination roBeforeBreakCombination = PseudoClassCombination.RO_BEFORE_BREAK;

  /**
   * Two-part combinations are built here with create; the rules further down wrap these same
   * instances.
   */
  public final static PseudoClassCombination roOutsideRoBeforeCombination = PseudoClassCombination.create("-ro-outside", "-ro-before");
  public final static PseudoClassCombination roOutsideBeforeCombination = PseudoClassCombination.create("-ro-outside", "before");
  public final static PseudoClassCombination roOutsideCombination = PseudoClassCombination.RO_OUTSIDE;
  /**
   * The pseudo-element that marks a change start or end node (BoxKind keeps its box even without
   * generated content): the project's own -ro-before, so that an author's ::before on the same
   * node is left as it is.
   */
  public final static PseudoClassCombination CHANGE_MARKER = FirstLetterSupport.roBeforeCombination;
  public final static PseudoClassCombination roOutsideAfterCombination = PseudoClassCombination.create("-ro-outside", "after");
  public final static PseudoClassCombination roOutsideRoAfterCombination = PseudoClassCombination.create("-ro-outside", "-ro-after");
  public final static PseudoClassCombination roStaticFormBeforeCombination = PseudoClassCombination.create("-ro-static-form", "-ro-before");
  public final static PseudoClassCombination roStaticFormAfterCombination = PseudoClassCombination.create("-ro-static-form", "-ro-after");

  /**
   * Each rule checks content through PseudoElementRule.isNotNone, except the footnote call and
   * footnote marker rules, which are FloatedParentRule instances and also look at the parent's
   * float value.
   */
  public final static PseudoElementRule beforeRule = new PseudoElementRule(FirstLetterSupport.beforeCombination);
  public final static PseudoElementRule afterRule = new PseudoElementRule(FirstLetterSupport.afterCombination);
  public final static PseudoElementRule firstLetterRule = new PseudoElementRule(FirstLetterSupport.firstLetterCombination);
  public final static PseudoElementRule footnoteCallRule = new FloatedParentRule(FirstLetterSupport.footnoteCallCombination);
  public final static PseudoElementRule footnoteMarkerRule = new FloatedParentRule(FirstLetterSupport.footnoteMarkerCombination);
  public final static PseudoElementRule markerRule = new PseudoElementRule(PseudoClassCombination.MARKER);

  public final static PseudoElementRule roBeforeRule = new PseudoElementRule(FirstLetterSupport.roBeforeCombination);
  public final static PseudoElementRule roAfterRule = new PseudoElementRule(FirstLetterSupport.roAfterCombination);
  public final static PseudoElementRule roAfterBreakRule = new PseudoElementRule(FirstLetterSupport.roAfterBreakCombination);
  public final static PseudoElementRule roBeforeBreakRule = new PseudoElementRule(FirstLetterSupport.roBeforeBreakCombination);

  public final static PseudoElementRule roOutsideRoBeforeRule = new PseudoElementRule(FirstLetterSupport.roOutsideRoBeforeCombination);
  public final static PseudoElementRule roOutsideBeforeRule = new PseudoElementRule(FirstLetterSupport.roOutsideBeforeCombination);
  public final static PseudoElementRule roOutsideRule = new PseudoElementRule(FirstLetterSupport.roOutsideCombination);
  public final static PseudoElementRule roOutsideAfterRule = new PseudoElementRule(FirstLetterSupport.roOutsideAfterCombination);
  public final static PseudoElementRule roOutsideRoAfterRule = new PseudoElementRule(FirstLetterSupport.roOutsideRoAfterCombination);

  public final static PseudoElementRule roStaticFormBeforeRule = new PseudoElementRule(FirstLetterSupport.roStaticFormBeforeCombination);
  public final static PseudoElementRule roStaticFormAfterRule = new PseudoElementRule(FirstLetterSupport.roStaticFormAfterCombination);

  /**
   * matchesAnyRule tries generalRules in this order and stops at the first rule with content, so
   * the order changes only how many styles are resolved, not the result.
   */
  public final static PseudoElementRule[] generalRules = {FirstLetterSupport.roBeforeRule, FirstLetterSupport.footnoteMarkerRule, FirstLetterSupport.beforeRule, FirstLetterSupport.afterRule, FirstLetterSupport.roAfterRule};
  public final static PseudoElementRule[] roOutsideBeforeRules = {FirstLetterSupport.roOutsideRoBeforeRule, FirstLetterSupport.roOutsideBeforeRule};
  public final static PseudoElementRule[] roOutsideAfterRules = {FirstLetterSupport.roOutsideAfterRule, FirstLetterSupport.roOutsideRoAfterRule};
  /**
   * Holds the same five combinations that isRoOutside tests with hasVisibleStyle.
   */
  public final static PseudoElementRule[] roOutsideRules = {FirstLetterSupport.roOutsideRoBeforeRule, FirstLetterSupport.roOutsideBeforeRule, FirstLetterSupport.roOutsideRule, FirstLetterSupport.roOutsideAfterRule, FirstLetterSupport.roOutsideRoAfterRule};


  /**
   * Beyond leadingRules this set also holds the -ro-static-form before rule and a rule for the
   * link/before combination, the latter created here and not kept in its own field.
   */
  public static PseudoElementRule[] beforeRulesWithLink = new PseudoElementRule[]{FirstLetterSupport.roBeforeRule, FirstLetterSupport.footnoteMarkerRule, FirstLetterSupport.beforeRule, FirstLetterSupport.roStaticFormBeforeRule, new PseudoElementRule(PseudoClassCombination.create("link", "before"))};
  /**
   * The generated content before an element's own content, in the order in which
   * CssWhitespaceCursor visits it (its states CHILD_NEXT to PARENT_PREV), ...
   */
  public final static PseudoElementRule[] leadingRules = {FirstLetterSupport.roBeforeRule, FirstLetterSupport.footnoteMarkerRule, FirstLetterSupport.beforeRule};
  /** ... the generated content after it (states SIBLING_PREV and TEXT), ... */
  public final static PseudoElementRule[] trailingRules = {FirstLetterSupport.afterRule, FirstLetterSupport.roAfterRule};
  /** ... and the footnote call that stands for a moved element, visited by backward scans (state PREV). */
  public final static PseudoElementRule endRule = FirstLetterSupport.footnoteCallRule;
  /**
   * Adds the -ro-static-form after rule to the two rules of trailingRules.
   */
  public static PseudoElementRule[] afterRules = new PseudoElementRule[]{FirstLetterSupport.afterRule, FirstLetterSupport.roAfterRule, FirstLetterSupport.roStaticFormAfterRule};
  public static PseudoElementRule[] roBeforeAfterRules = new PseudoElementRule[]{FirstLetterSupport.roBeforeRule, FirstLetterSupport.roAfterRule};
  public static PseudoElementRule[] roStaticRules = new PseudoElementRule[]{FirstLetterSupport.roBeforeRule, FirstLetterSupport.roAfterRule, FirstLetterSupport.roStaticFormBeforeRule, FirstLetterSupport.roStaticFormAfterRule};
  /**
   * Covers only the -ro-before-break and -ro-after-break combinations.
   */
  public static PseudoElementRule[] breakRules = new PseudoElementRule[]{FirstLetterSupport.roBeforeBreakRule, FirstLetterSupport.roAfterBreakRule};

  /**
   * Supplies the styled document for pseudo styles and the view factory that inserts the
   * first-letter text.
   */
  private final ViewRoot viewContext;

  public FirstLetterSupport(ViewRoot viewContext) {
    this.viewContext = viewContext;
  }

  /**
   * Called per block box; each call either returns without change or records box, target and label
   * in the owner's InlineState and inserts the letter as a generated text node beside the target.
   */
  public void applyFirstLetter(BlockBox box) {
    // First letter is styled inside the inline formatting context.
    BlockBox owner = findFirstLetterOwner(box);
    if (owner == null)
      // No owner (a.o. inline blocks or table cells)
      return;
    // A box below the owner counts only when it is the first normal-flow block container of its
    // parent, so later sibling blocks return here and cannot take the first letter.
    if (box != owner && !isFirstBlockChild(box))
      return;
    // The state is created on first use and kept on the owner, so every box that reaches this
    // point under the same owner shares one state.
    InlineState firstLetterContext = owner.getFirstLetterContext();
    if (firstLetterContext == null) {
      firstLetterContext = new InlineState(owner);
      owner.setFirstLetterContext(firstLetterContext);
    }
    // A different box than the one that formatted the letter last time means the stored letter no
    // longer belongs here.
    BlockBox oldTarget = firstLetterContext.getFormatting();
    if (oldTarget != null && box != oldTarget)
      // The formatting first letter is not the current first letter.
      firstLetterContext.reset();

    BlockBox target = findFirstLetterTarget(box);
    BlockBox currentTarget = firstLetterContext.getText();
    // Likewise, a different text box than the recorded one means the stored letter came from other
    // text.
    if (currentTarget != null && target != currentTarget)
      // The text first letter is not the current first letter.
      firstLetterContext.reset();

    // The current label is passed on, so a target whose text is already split keeps the letter
    // chosen before the split.
    String text = extractFirstLetter(target, firstLetterContext.getLabel());
    // A node still set in the state after the checks above means the letter is already inserted,
    // so it is not inserted a second time.
    if (target == null || text == null || firstLetterContext.getNode() != null)
      // No change.
      return;
    // Now we know, box is the first letter context.
    firstLetterContext.setFormatting(box);
    // This line layout is what deriveFirstLetterStyle finds again through the box's inline
    // formatting context.
    box.getInlineFormattingData().setLineLayout(firstLetterContext);
    firstLetterContext.setText(target);
    firstLetterContext.setLabel(text);
    // The float value of the owner's first-letter style decides whether the generated text is
    // inserted as floated.
    boolean floated = owner.getFirstLetterStyle().getPropertyDeclarationSimple(CssProperty.FLOAT).getValue().isFloated();
    firstLetterContext.setNode(viewContext.getViewFactory().insertGeneratedText(target.getParent(), text, floated));
  }

  private boolean isFirstBlockChild(BlockBox box) {
    if (box == null)
      return false;
    BlockBox parent = box.getParent();
    if (parent == null)
      return false;
    // The loop returns at the first normal-flow block container, whether or not it is box, and
    // gives false when the parent has none.
    for (BlockBox child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isBlockContainer() && child.isNormalFlow()) {
        // We found a normal flow block container as first child.
        return box == child;
      }
    }
    return false;
  }

  private String extractFirstLetter(BlockBox box, String text) {
    if (box == null)
      return null;
    TextStyle textData = box.getTextData();
    // Once the target's text has been split, the letter is not cut again and the label passed in
    // is kept.
    if (textData.getSplitOffset() > 0)
      return text;
    String textValue = textData.getLayoutText();
    if (textValue == null || textValue.length() <= 0)
      return null;

    // The letter is the text up to the first skip, then one more character, then up to a second
    // skip; for example a text of length 5 whose first skip returns 0 gives index 1 and the result
    // ends where the skip from 1 stops.
    int index = StringUtils.skipForward(textValue, 0, FirstLetterSupport.wordBreakFilter);
    int length = textValue.length();
    // The skip reached the end, so the whole text becomes the letter.
    if (index == length)
      return textValue.substring(0, index);
    index++;
    if (index == length)
      return textValue.substring(0, index);
    int end = StringUtils.skipForward(textValue, index, FirstLetterSupport.wordBreakFilter);
    return textValue.substring(0, end);
  }

  ComputedCSSStyleDeclaration firstLetterStyleOf(BlockBox box) {
    // Only block containers whose node is an Element can carry a first-letter pseudo style;
    // anything else gives null.
    if (box == null || !box.isBlockContainer())
      return null;
    Node node = box.getNode();
    if (!(node instanceof Element))
      return null;

    ComputedCSSStyleDeclaration firstLetterStyle = viewContext.getCSSStyledDocument().getPseudoStyle(node, "first-letter");
    // A pseudo style that does not report itself as a first-letter style is dropped, so callers
    // see null.
    if (firstLetterStyle != null && !firstLetterStyle.isFirstLetterStyle())
      firstLetterStyle = null;
    return firstLetterStyle;

  }

  ComputedCSSStyleDeclaration deriveFirstLetterStyle(BlockBox box) {
    if (box == null)
      return null;

    // Reads back the InlineState that applyFirstLetter stored as line layout; null when no first
    // letter was applied in this formatting context.
    BlockBox inlineFormattingContext = box.getInlineFormattingContext();
    if (inlineFormattingContext == null)
      return null;
    InlineState state = inlineFormattingContext.getInlineFormattingData().getLineLayout();
    if (state == null)
      return null;


    BlockBox text = state.getText();
    StyleDependencyManager styleDependencyManager = null;
    StyleResolver styleResolver = viewContext.getCSSStyledDocument();
    if (styleResolver != null)
      styleDependencyManager = styleResolver.getStyleDependencyManager();
    // The text box's computed style is combined with the state element's first-letter style,
    // limited to FIRST_LETTER_PROPERTIES; the dependency manager is passed only when a styled
    // document exists, otherwise null.
    return text.getComputedStyle().deriveStyle(text.getNode(), state.getElement().getFirstLetterStyle(), ComputedCSSStyleDeclarationStatics.FIRST_LETTER_PROPERTIES, styleDependencyManager);
  }

  private BlockBox findFirstLetterOwner(BlockBox box) {
    // Walks from the box up through its parents; the first box with a first-letter style wins, but
    // an inline block, table cell, table caption, flex or grid context found first ends the search
    // with null.
    for (BlockBox child = box; child != null; child = child.getParent()) {
      if (child.getFirstLetterStyle() != null)
        return child;
      if (child.isInlineBlock() || child.isTableCell() || child.isTableCaption() || child.isFlexFormattingContext() || child.isGridFormattingContext())
        return null;
    }
    return null;
  }
  private BlockBox findFirstLetterTarget(BlockBox box) {
    if (box == null)
      return null;
    BlockBox target = firstNormalFlowChild(box);
    if (target == null)
      return null;
    // Follows first normal-flow children down to the deepest one; only a text formatting context
    // at the bottom is a target.
    BlockBox next = firstNormalFlowChild(target);
    while (next != null) {
      target = next;
      next = firstNormalFlowChild(target);
    }

    if (target.isTextFormattingContext())
      return target;
    return null;
  }
  private BlockBox firstNormalFlowChild(BlockBox box) {
    BlockBox child = box.getFirstChild();
    while (child != null) {
      // Boxes outside normal flow and the first-letter pseudo-element box are skipped, so an
      // inserted letter never becomes the next target.
      if (child.isNormalFlow() && !child.isFirstLetterPseudoElement()) {
        // An atomic inline as the first normal-flow child stops the descent and yields no target.
        if (child.isAtomicInline())
          // No inline block
          return null;
        return child;
      }
      child = child.getNextSibling();
    }
    return null;
  }

  /**
   * The content value is flattened to text first; null text means no content, while an empty
   * string counts as content unless notEmpty is set.
   */
  public static boolean hasGeneratedContent(ComputedCSSStyleDeclaration pseudoStyle, boolean notEmpty) {
    CSSValueImpl contentValue = pseudoStyle.getPropertyDeclarationSimple(CssProperty.CONTENT).getValue();
    CharSequence text = appendContentValue(contentValue, null);
    if (text == null)
      return false;
    if (notEmpty)
      return text.length() > 0;
    return true;
  }

  /**
   * Returns the flattened content text, or an empty string when the content yields none.
   */
  public static String generatedContentText(ComputedCSSStyleDeclaration pseudoStyle) {
    CSSValueImpl contentValue = pseudoStyle.getPropertyDeclarationSimple(CssProperty.CONTENT).getValue();
    CharSequence text = appendContentValue(contentValue, null);
    return text != null ? text.toString() : "";
  }

  /**
   * Appends the text of one content value to the accumulated text and returns the new
   * accumulation; text stays null until some value contributes.
   */
  private static CharSequence appendContentValue(CSSValueImpl contentValue, CharSequence text) {
    String add = null;
    switch (contentValue.getPrimitiveType()) {
      case CSSPrimitiveValue.CSS_IDENT:
        // An ident that is the numerical string value 1 adds nothing; any other ident falls
        // through and adds its string value as a string does.
        if (contentValue.isNumericalStringValue((short) 1))
          break;
      case CSSPrimitiveValue.CSS_STRING: {
        add = contentValue.getStringValue();
      }
      break;
      default:
        // A list is flattened item by item with the same accumulator; any other single value adds
        // the one-character text "X", so it still counts as content.
        if (contentValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
          int length = contentValue.getLength();
          for (int i = 0; i < length; i++) {
            text = FirstLetterSupport.appendContentValue((CSSValueImpl) contentValue.item(i), text);
          }
        } else
          add = "X";
    }
    if (add != null) {
      if (text == null)
        text = add;
      else {
        // The first addition is kept as the String itself; the second turns it into a StringBuffer
        // that later additions append to, so for items "a", "b", "c" the result is a buffer
        // holding "abc".
        StringBuffer buffer;
        if (text instanceof StringBuffer)
          buffer = (StringBuffer) text;
        else {
          buffer = new StringBuffer(text.toString());
          text = buffer;
        }
        buffer.append(add);
      }
    }
    return text;
  }

  // ---------------------------------------------------------------------------
  // PseudoElementRule
  // ---------------------------------------------------------------------------

  public static class PseudoElementRule {
    /**
     * The combination whose pseudo style is resolved in getComputedStyle.
     */
    private final PseudoClassCombination combination;

    PseudoElementRule(PseudoClassCombination combination){
      this.combination = combination;
    }

    public final PseudoClassCombination getCombination() {
      return combination;
    }

    public boolean isNotNone(ComputedCSSStyleDeclaration computedStyle, CssProperty property){
      CSSValueImpl content = computedStyle.getPropertyDeclarationSimple(property).getValue();
      // The property's value counts as present unless it is the numerical string value 1;
      // subclasses may add further conditions.
      return !content.isNumericalStringValue((short) 1);
    }

    /**
     * Gives the flattened content text only when isNotNone holds for the given property; otherwise
     * an empty string.
     */
    public final String getContentText(ComputedCSSStyleDeclaration computedStyle, CssProperty property) {
      if (isNotNone(computedStyle, property))
        return FirstLetterSupport.generatedContentText(computedStyle);
      else
        return "";
    }
    /**
     * Returns, if the current combination has generated content.
     * @param computedStyle the style
     * @param property the property to check
     * @return true, if it will produce generated content.
     */
    public final boolean hasContent(ComputedCSSStyleDeclaration computedStyle, CssProperty property) {
      if (isNotNone(computedStyle, property))
        return FirstLetterSupport.hasGeneratedContent(computedStyle, false);
      return false;
    }

    public final ComputedCSSStyleDeclaration getComputedStyle(StyleResolver styleResolver, Node node){
      return styleResolver.getStyleFor(node, getCombination());
    }

    /**
     * Resolves the node's style for this rule's combination and checks it for content in one step.
     */
    public final boolean matches(StyleResolver styleResolver, Node node, CssProperty property) {
      return hasContent(getComputedStyle(styleResolver, node), property);
    }
  }

  public final static class FloatedParentRule extends PseudoElementRule {
    FloatedParentRule(PseudoClassCombination combination){
      super(combination);
    }

    @Override
    public boolean isNotNone(ComputedCSSStyleDeclaration computedStyle, CssProperty property) {
      // For footnote calls and markers the content counts only when the parent style's float value
      // is the numerical string value 412; without a parent style it never counts.
      ComputedCSSStyleDeclaration parentStyle = computedStyle.getParentComputedStyle();
      if (parentStyle != null && parentStyle.getPropertyDeclarationSimple(CssProperty.FLOAT).getValue().isNumericalStringValue((short) 412))
        return super.isNotNone(computedStyle, property);
      return false;
    }
  }

  public static boolean matchesAnyRule(StyleResolver styleResolver, Node node, CssProperty property) {
    return matchesAnyOfRules(FirstLetterSupport.generalRules, styleResolver, node, property);
  }
  /**
   * Returns true at the first rule that matches, so rules after it are not resolved.
   */
  public static boolean matchesAnyOfRules(PseudoElementRule[] rules, StyleResolver styleResolver, Node node, CssProperty property) {
    for (PseudoElementRule rule: rules) {
      if (rule.matches(styleResolver, node, property))
        return true;
    }
    return false;
  }

  public static boolean matchesBeforeRule(StyleResolver styleResolver, Node node, CssProperty property) {
    return beforeRule.matches(styleResolver, node, property);
  }
  public static boolean matchesAfterRule(StyleResolver styleResolver, Node node, CssProperty property) {
    return afterRule.matches(styleResolver, node, property);
  }
  public static boolean matchesRoBeforeRule(StyleResolver styleResolver, Node node, CssProperty property) {
    return roBeforeRule.matches(styleResolver, node, property);
  }
  public static boolean matchesRoAfterRule(StyleResolver styleResolver, Node node, CssProperty property) {
    return roAfterRule.matches(styleResolver, node, property);
  }
  public static boolean hasBeforeValue(StyleResolver styleResolver, Node node, CssProperty property){
    return hasNumericValue(beforeRule, styleResolver, node, property);
  }
  public static boolean hasAfterValue(StyleResolver styleResolver, Node node, CssProperty property){
    return hasNumericValue(afterRule, styleResolver, node, property);
  }
  public static boolean hasRoBeforeValue(StyleResolver styleResolver, Node node, CssProperty property){
    return hasNumericValue(roBeforeRule, styleResolver, node, property);
  }
  public static boolean hasRoAfterValue(StyleResolver styleResolver, Node node, CssProperty property){
    return hasNumericValue(roAfterRule, styleResolver, node, property);
  }

  /**
   * Requires both that the property's numerical string value is block-like for DisplayProperty and
   * that the rule has content; the same property is used for both tests.
   */
  private static boolean hasNumericValue(PseudoElementRule rule, StyleResolver styleResolver, Node node, CssProperty property) {
    ComputedCSSStyleDeclaration computedStyle = rule.getComputedStyle(styleResolver, node);
    return DisplayProperty.isBlockLike(computedStyle.getPropertyDeclarationSimple(property).getNumericalStringValue())
        && rule.hasContent(computedStyle, property);
  }

  /**
   * Tests the same five -ro-outside combinations as roOutsideRules, but with the resolver's
   * visible-style check instead of the content check.
   */
  public static final boolean isRoOutside(StyleResolver styleResolver, Node node) {
    return styleResolver.hasVisibleStyle(node, roOutsideRoBeforeCombination)
        || styleResolver.hasVisibleStyle(node, roOutsideBeforeCombination)
        || styleResolver.hasVisibleStyle(node, roOutsideCombination)
        || styleResolver.hasVisibleStyle(node, roOutsideAfterCombination)
        || styleResolver.hasVisibleStyle(node, roOutsideRoAfterCombination);
  }
  public final static boolean matchesRoOutsideRoBefore(StyleResolver styleResolver, Node node, CssProperty property) {
    return roOutsideRoBeforeRule.matches(styleResolver, node, property);
  }
  public final static boolean matchesRoOutsideBefore(StyleResolver styleResolver, Node node, CssProperty property) {
    return roOutsideBeforeRule.matches(styleResolver, node, property);
  }
  public final static boolean matchesRoOutsideAfter(StyleResolver styleResolver, Node node, CssProperty property) {
    return roOutsideAfterRule.matches(styleResolver, node, property);
  }
  public final static boolean matchesRoOutsideRoAfter(StyleResolver styleResolver, Node node, CssProperty property) {
    return roOutsideRoAfterRule.matches(styleResolver, node, property);
  }

  static final class FirstLetterCharFilter implements CharPredicate {
    @Override
    public boolean test(char character) {
      // The character's ICU general type decides; the five listed types return true and every
      // other type returns false.
      switch (UCharacter.getType(character)) {
        case 20:
        case 21:
        case 23:
        case 28:
        case 29:
          // Punctuation that belongs to the first letter.
          return true;
      }
      return false;
    }
  }
  /**
   * One shared instance serves every call of extractFirstLetter; the filter keeps no state.
   */
  public final static CharPredicate wordBreakFilter = new FirstLetterCharFilter();
}
