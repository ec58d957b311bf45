package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.StringUtils;
import com.dallator.util.styles.properties.DisplayProperty;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.css.tablelayout.BoxLinks;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * Support for CSS first-letter styling and the before/after pseudo elements.
 */
public final class FirstLetterStyles {
  /**
   * Kept as a compile-time constant so any debug-only code under it can be compiled out.
   */
  private static final boolean DEBUG = false;

  /** A container for pseudo rule settings. */
  public static class PseudoRule {
    private final PseudoClassCombination combination;

    PseudoRule(PseudoClassCombination combination) {
      this.combination = combination;
    }

    public final PseudoClassCombination getCombination() {
      return combination;
    }

    /** @return <code>true</code> unless the given property is <code>none</code>.
     *          Note that this method does not take the parent style into account.*/
    public boolean isNotNoneValue(ComputedCSSStyleDeclaration style, String property) {
      // Only the property's own computed value is read. An inherited value on the parent style
      // never switches a rule off here.
      return !style.getPropertyDeclarationSimple(property).getValue().isNumericalStringValue((short) 1);
    }

    public final String contentOf(ComputedCSSStyleDeclaration style, String property) {
      // Returns an empty string rather than null when the property is off, so callers can use the
      // result directly as text.
      return isNotNoneValue(style, property) ? contentText(style) : "";
    }

    public final boolean hasContentFor(ComputedCSSStyleDeclaration style, String property) {
      // The content value is only inspected when the property is on. Otherwise the rule never has
      // content.
      return isNotNoneValue(style, property) ? hasContent(style) : false;
    }

    public final ComputedCSSStyleDeclaration resolveStyle(ComputedStyleView tree, Node node) {
      return tree.getStyle(node, getCombination());
    }

    public final boolean matches(ComputedStyleView tree, Node node, String property) {
      return hasContentFor(resolveStyle(tree, node), property);
    }
  }

  /** A rule that depends on the float value of the parent style. */
  public static final class FloatParentRule extends PseudoRule {
    FloatParentRule(PseudoClassCombination combination) {
      super(combination);
    }

    /** @return Always <code>false</code> if there is no parent style or its float value does not match. */
    @Override
    public boolean isNotNoneValue(ComputedCSSStyleDeclaration style, String property) {
      // A style without a parent never matches, even if its own property and content would.
      ComputedCSSStyleDeclaration parent = style.getParentComputedStyle();
      if (parent != null) {
        // Only one specific float value on the parent lets the normal property check run.
        if (parent.getPropertyDeclarationSimple("float").getValue().isNumericalStringValue((short) 380)) {
          return super.isNotNoneValue(style, property);
        }
      }
      return false;
    }
  }

  /** Matches characters that Unicode classifies as punctuation. */
  static final class PunctuationClassifier implements StringUtils.CharPredicate {
    @Override
    public boolean matches(char c) {
      // Only the five punctuation categories match. Spaces, symbols and dashes do not, so they end
      // the punctuation run.
      switch (Character.getType(c)) {
        case Character.END_PUNCTUATION:
        case Character.FINAL_QUOTE_PUNCTUATION:
        case Character.INITIAL_QUOTE_PUNCTUATION:
        case Character.START_PUNCTUATION:
        case Character.OTHER_PUNCTUATION:
          return true;
      }

      return false;
    }
  }

  /** All the pseudo combinations we support. */
  public static final String BEFORE = "before";
  public static final PseudoClassCombination BEFORE_COMBINATION = new PseudoClassCombination(BEFORE);
  public static final String AFTER = "after";
  public static final PseudoClassCombination AFTER_COMBINATION = new PseudoClassCombination(AFTER);
  public static final String FIRST_LETTER = "first-letter";
  public static final PseudoClassCombination FIRST_LETTER_COMBINATION = new PseudoClassCombination(FIRST_LETTER);
  public static final String FOOTNOTE_CALL = "footnote-call";
  public static final PseudoClassCombination FOOTNOTE_CALL_COMBINATION = new PseudoClassCombination(FOOTNOTE_CALL);
  public static final String FOOTNOTE_MARKER = "footnote-marker";
  public static final PseudoClassCombination FOOTNOTE_MARKER_COMBINATION = new PseudoClassCombination(FOOTNOTE_MARKER);
  public static final String RO_BEFORE = "ro-before";
  public static final PseudoClassCombination RO_BEFORE_COMBINATION = new PseudoClassCombination(RO_BEFORE);
  public static final String RO_AFTER = "ro-after";
  public static final PseudoClassCombination RO_AFTER_COMBINATION = new PseudoClassCombination(RO_AFTER);
  public static final String RO_OUTSIDE = "ro-outside";
  /**
   * Each ro-outside combination pairs ro-outside with one of the inner pseudo elements.
   * isRoOutside checks all five.
   */
  public static final PseudoClassCombination RO_OUTSIDE_BEFORE_COMBINATION = new PseudoClassCombination(RO_OUTSIDE, RO_BEFORE);
  public static final PseudoClassCombination RO_OUTSIDE_WITH_BEFORE_COMBINATION = new PseudoClassCombination(RO_OUTSIDE, BEFORE);
  public static final PseudoClassCombination RO_OUTSIDE_COMBINATION = new PseudoClassCombination(RO_OUTSIDE);
  public static final PseudoClassCombination RO_OUTSIDE_AFTER_COMBINATION = new PseudoClassCombination(RO_OUTSIDE, AFTER);
  public static final PseudoClassCombination RO_OUTSIDE_RO_AFTER_COMBINATION = new PseudoClassCombination(RO_OUTSIDE, RO_AFTER);
  /** All the rules we support. */
  public static final PseudoRule BEFORE_RULE = new PseudoRule(BEFORE_COMBINATION);
  public static final PseudoRule AFTER_RULE = new PseudoRule(AFTER_COMBINATION);
  public static final PseudoRule FIRST_LETTER_RULE = new PseudoRule(FIRST_LETTER_COMBINATION);
  /**
   * Footnote call and marker use FloatParentRule, so they match only when the parent style has the
   * required float value.
   */
  public static final PseudoRule FOOTNOTE_CALL_RULE = new FloatParentRule(FOOTNOTE_CALL_COMBINATION);
  public static final PseudoRule FOOTNOTE_MARKER_RULE = new FloatParentRule(FOOTNOTE_MARKER_COMBINATION);
  public static final PseudoRule RO_BEFORE_RULE = new PseudoRule(RO_BEFORE_COMBINATION);
  public static final PseudoRule RO_AFTER_RULE = new PseudoRule(RO_AFTER_COMBINATION);
  public static final PseudoRule RO_OUTSIDE_BEFORE_RULE = new PseudoRule(RO_OUTSIDE_BEFORE_COMBINATION);
  public static final PseudoRule RO_OUTSIDE_WITH_BEFORE_RULE = new PseudoRule(RO_OUTSIDE_WITH_BEFORE_COMBINATION);
  public static final PseudoRule RO_OUTSIDE_RULE = new PseudoRule(RO_OUTSIDE_COMBINATION);
  public static final PseudoRule RO_OUTSIDE_AFTER_RULE = new PseudoRule(RO_OUTSIDE_AFTER_COMBINATION);
  public static final PseudoRule RO_OUTSIDE_RO_AFTER_RULE = new PseudoRule(RO_OUTSIDE_RO_AFTER_COMBINATION);

  /** The before, after and marker rules that are not <i>ro-outside</i> rules. */
  public static final PseudoRule[] ANY_PSEUDO_RULES = new PseudoRule[] {
          RO_BEFORE_RULE, FOOTNOTE_MARKER_RULE, BEFORE_RULE, AFTER_RULE, RO_AFTER_RULE
          };

  /** The <i>ro-outside</i> rules. */
  public static final PseudoRule[] RO_OUTSIDE_RULES = new PseudoRule[] {
    RO_OUTSIDE_BEFORE_RULE, RO_OUTSIDE_WITH_BEFORE_RULE, RO_OUTSIDE_RULE, RO_OUTSIDE_AFTER_RULE, RO_OUTSIDE_RO_AFTER_RULE
    };

  /** The before rules. */
  public static PseudoRule[] INLINE_BEFORE_RULES = new PseudoRule[] {
          RO_BEFORE_RULE, FOOTNOTE_MARKER_RULE, BEFORE_RULE
          };

  /** The after rules. */
  public static PseudoRule[] AFTER_RULES = new PseudoRule[] {
          AFTER_RULE, RO_AFTER_RULE
          };

  /** The <tt>ro-</tt> before and after rules. */
  public static PseudoRule[] RO_RULES = new PseudoRule[] {
          RO_BEFORE_RULE, RO_AFTER_RULE
          };

  /** The UNICODE punctuation predicate. */
  public static final StringUtils.CharPredicate PUNCTUATION = new PunctuationClassifier();

//
// Fields
//
  private final ViewRoot viewRoot;

//
// Ctors/Inits
//
  public FirstLetterStyles(ViewRoot viewRoot) {
    super();
    this.viewRoot = viewRoot;
  }

//
// Methods
//
  public void applyFirstLetter(BoxView inlineBox) {
    BoxView owner = findFirstLetterContainer(inlineBox);
    // Only the container itself or its first normal-flow child gets first-letter styling. Every
    // other inline box is ignored.
    if ((owner != null) && ((inlineBox == owner) || (inlineBox.isFirstNormalFlowChild()))) {
      BoxLinks context = owner.getFirstLetterContext();
      // The context is created lazily and kept on the owner, so repeated passes reuse the same
      // cached label and marker box.
      if (context == null) {
        context = new BoxLinks(owner);
        owner.setFirstLetterContext(context);
      }

      BoxView oldParent = context.getInlineBox();
      // A different inline box invalidates the cached state, because the marker box was inserted
      // for the previous one.
      if ((oldParent != null) && (inlineBox != oldParent)) {
        // the inline box changed: reset the cache
        context.clear();
      }

      BoxView textBox = findFirstLetterTextBox(inlineBox);
      BoxView oldBox = context.getTextBox();
      // Likewise, a different text box means the cached label no longer describes the text being
      // shown.
      if ((oldBox != null) && (textBox != oldBox)) {
        // the text box changed: reset the cache
        context.clear();
      }

      // if we have some starting text, add the first letter pseudo box
      String firstLetterText = firstLetterText(textBox, context.getLabel());
      // The marker box is only created when none exists yet. This keeps repeated calls from
      // inserting a second first-letter box.
      if ((textBox != null) && (firstLetterText != null) && (context.getMarkerBox() == null)) {
        // initialize the cache
        context.setInlineBox(inlineBox);
        // The inline data gets the context too, so deriveFirstLetterStyle can find it through the
        // inline formatting context.
        inlineBox.getInlineData().setFirstLetterContext(context);
        context.setTextBox(textBox);
        context.setLabel(firstLetterText);
        // create the first-letter box
        context.setMarkerBox(createFirstLetterBox(owner, inlineBox, textBox, firstLetterText));
      }
    }
  }

  /** Find the text for the first-letter box.
   * @return the current label if the text data already has a length, else the leading
   *  punctuation, the first letter and the punctuation following it; <tt>null</tt> if there is no text
   */
  private String firstLetterText(BoxView firstTextBox, String curText) {
    if (firstTextBox != null) {
      final TextStyle data = firstTextBox.getTextData();
      // Text data that already has a length means the text was processed before. The cached label
      // is returned unchanged and may be null.
      if (data.getLength() > 0) {
        // keep the current label
        return curText;
      }

      // we need to parse the content
      final String content = data.getTextForDisplay();
      if ((content != null) && (content.length() > 0)) {
        // skip the leading punctuation
        int first = StringUtils.skipMatchesForward(content, 0, PUNCTUATION);
        int length = content.length();
        // Example: for `...` every character is punctuation, so the whole string is returned.
        if (first == length) {
          // all punctuation: take everything
          return content.substring(0, first);
        } else {
          // Exactly one character is taken after the punctuation, whatever its type. It need not
          // be a letter.
          ++first;
          // Example: for `"A` the letter is the last character, so the result is `"A` with no
          // trailing scan.
          if (first == length) {
            // all punctuation plus one letter
            return content.substring(0, first);
          } else {
            // also take the punctuation following the letter
            int last = StringUtils.skipMatchesForward(content, first, PUNCTUATION);
            return content.substring(0, last);
          }
        }
      }
    }

    return null;
  }

  /** Create the <i>BoxView</i> for <tt>first-letter</tt> styling.
   * @return The <i>FloatBox</i> containing the text box or,
   *  if not floating, the text box itself.
   */
  private BoxView createFirstLetterBox(BoxView owner, BoxView inlineBox, BoxView firstTextBox, String text) {
    BoxView label;
    BoxView parent;

    // The float value of the owner's first-letter style decides whether the label is wrapped in a
    // FloatBox or inserted directly.
    if (owner.getFirstLetterStyle().getPropertyDeclarationSimple("float").getValue().isFloated()) {
      // float container
      FloatBox box = new FloatBox(null, this.viewRoot, FIRST_LETTER_COMBINATION);
      // The new box becomes the first child of the text box's parent, so it is laid out ahead of
      // the remaining text. Style and formatter are applied only after it is in the tree.
      firstTextBox.getParent().insertBefore(box, firstTextBox.getParent().getFirstChild());
      box.applyComputedStyle();
      box.createFormatter();
      parent = box;

      // The label is attached to the float box before its style is applied, in the same order as
      // the inline case below.
      label = createTextBox(text);
      box.appendChild(label);
      label.applyComputedStyle();
      label.createFormatter();
    } else {
      label = createTextBox(text);
      firstTextBox.getParent().insertBefore(label, firstTextBox.getParent().getFirstChild());
      label.applyComputedStyle();
      label.createFormatter();
      parent = label;
    }

    return parent;
  }

  private BoxView createTextBox(final String label) {
    // add the marker text
    if ((label != null ) && (! label.isEmpty())) {
      InlineBoxView box = new InlineBoxView(null, this.viewRoot, FIRST_LETTER_COMBINATION);
      box.setContent(new CSSValueImpl(LexicalUnitImpl.createString(null, label)));

      return box;
    }

    return null;
  }

  ComputedCSSStyleDeclaration findFirstLetterStyle(BoxView firstLetterContainer) {
    ComputedCSSStyleDeclaration result;

    // Only block containers backed by an element, and having a first-letter pseudo style, qualify.
    // Every other case yields null.
    if (((firstLetterContainer != null) && firstLetterContainer.isBlockContainerBox() && ((firstLetterContainer.getNode() instanceof Element)) &&
        ((result = this.viewRoot.getCSSStyledDocument().getPseudoStyle(firstLetterContainer.getNode(), FIRST_LETTER)) != null))) {
      // A pseudo style that is not flagged as a first-letter style is discarded, so a non-null
      // result is always a genuine first-letter style.
      if (! result.isFirstLetterStyle()) {
        result = null;
      }
    } else {
      result = null;
    }

    return result;
  }

  ComputedCSSStyleDeclaration deriveFirstLetterStyle(BoxView box) {
    if (box != null) {
      BoxView lineBox = box.getInlineFormattingContext();
      if (lineBox != null) {
        BoxLinks context = lineBox.getInlineData().getFirstLetterContext();
        if (context != null) {
          // derive this from the matching but unrestricted text box
          // however we need to filter out those few properties which can't appear
          // for this styling
          BoxView textBox = context.getTextBox();
          // The style is derived from the text box's full style and restricted to
          // FIRST_LETTER_PROPERTIES. Properties outside that set cannot leak into the first
          // letter.
          return textBox.getComputedStyle().deriveStyle(textBox.getNode(), context.getOwner().getFirstLetterStyle(), ComputedCSSStyleDeclarationStatics.FIRST_LETTER_PROPERTIES);
        }
      }
    }

    return null;
  }

  private BoxView findFirstLetterContainer(BoxView let) {
    // walk up to the first box with a first-letter style
    for (BoxView owner = let; owner != null; owner =  (BoxView) owner.getParent()) {
      ComputedCSSStyleDeclaration letterStyle = owner.getFirstLetterStyle();
      if (letterStyle != null) {
        return owner;
      } else if ((owner.isInlineBlock() || owner.isTableCell()) || owner.isTableCaption()) {
        return null;
      }
    }

    return null;
  }

  /**
   * @return The text view for <tt>first-letter</tt> styling if any.
   */
  private BoxView findFirstLetterTextBox(BoxView block) {
    if (block != null) {
      // find the first normal flow child that is not a first letter
      BoxView startWord = findFirstNormalChild(block);
      if (startWord != null) {
        // descend to the innermost first normal flow child
    	BoxView nextWord = findFirstNormalChild(startWord);
        while (nextWord != null) {
          startWord = nextWord;
          nextWord = findFirstNormalChild(startWord);
        }
      }

      // If the innermost box is not content text, for example an image, no first letter is
      // applied.
      if ((startWord != null) && (startWord.isContentText())) {
        // make sure it's a text box, otherwise we can't apply first-letter
        return startWord;
      }
    }

    return null;
  }

  private BoxView findFirstNormalChild(BoxView parent) {
	// skip children out of the normal flow and first-letter pseudo elements
	BoxView firstChild = (BoxView) parent.getFirstChild();
	// Out-of-flow children and existing first-letter boxes are skipped. Otherwise an inserted
	// first-letter box would be picked as the text source on the next pass.
	while ((firstChild != null)  && ((! firstChild.isNormalFlow()) || (firstChild.isFirstLetterPseudoElement()))) {
      firstChild = (BoxView) firstChild.getNextSibling();
    }

	return firstChild;
  }
  //
// Accessing
//

  public static boolean hasContent(ComputedCSSStyleDeclaration style) {
    // Any content item counts, even an empty string. For content "" the value is an empty string,
    // not null, so this returns true.
    CharSequence value = appendContentValue(style.getPropertyDeclarationSimple("content").getValue(), null);

    return value != null;
  }

  public static String contentText(ComputedCSSStyleDeclaration style) {
    CharSequence value = appendContentValue(style.getPropertyDeclarationSimple("content").getValue(), null);

    return value != null ? value.toString() : "";
  }


//
// Auxiliary
//

  private static CharSequence appendContentValue(CSSValueImpl contentValue, CharSequence contentText) {
    String v = null;

    switch (contentValue.getPrimitiveType()) {
      case CSSPrimitiveValue.CSS_IDENT:
        // An identifier with numerical string value 1 contributes nothing. Any other identifier
        // contributes its string value.
        if (contentValue.isNumericalStringValue((short) 1)) {
          break;
        }
        // otherwise fall through and use the string value

      case CSSPrimitiveValue.CSS_STRING:
        v = contentValue.getStringValue();
        break;

      default:
        // check for list
        if (contentValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
          // List items are appended in order, so "a" "b" yields "ab".
          for (int i = 0, size = contentValue.getLength(); i < size; i++) {
            contentText = appendContentValue((CSSValueImpl) contentValue.item(i), contentText);
          }
        } else {
          // any other content counts as one placeholder character
          v = "X";
        }
    }

    if (v != null) {
      if (contentText == null) {
        contentText = v;
      } else {
        // append, converting to a buffer if necessary
        StringBuffer buf = contentText instanceof StringBuffer ? (StringBuffer) contentText : new StringBuffer(contentText.toString());
        contentText = buf;

        buf.append(v);
      }
    }

    return contentText;
  }

  /** Check if any of {@link #ANY_PSEUDO_RULES} apply to the given <i>node</i>. */
  public static boolean matchesAnyPseudoRule(ComputedStyleView view, Node node, String property) {
    return matchesAnyOf(ANY_PSEUDO_RULES, view, node, property);
  }

  public static boolean matchesAnyOf(PseudoRule[] rules, ComputedStyleView view, Node node, String property) {
    for (PseudoRule rule : rules) {
      if (rule.matches(view, node, property)) {
        return true;
      }
    }

    return false;
  }

  public static boolean matchesBeforeRule(ComputedStyleView view, Node node, String property) {
    return BEFORE_RULE.matches(view, node, property);
  }

  public static boolean matchesAfterRule(ComputedStyleView view, Node node, String property) {
    return AFTER_RULE.matches(view, node, property);
  }

  public static boolean matchesRoBeforeRule(ComputedStyleView view, Node node, String property) {
    return RO_BEFORE_RULE.matches(view, node, property);
  }

  public static boolean matchesRoAfterRule(ComputedStyleView view, Node node, String property) {
    return RO_AFTER_RULE.matches(view, node, property);
  }

  public static boolean matchesBeforeInline(ComputedStyleView view, Node node, String property) {
    return matchesInlineProperty(BEFORE_RULE, view, node, property);
  }

  public static boolean matchesAfterInline(ComputedStyleView view, Node node, String property) {
    return matchesInlineProperty(AFTER_RULE, view, node, property);
  }

  public static boolean matchesRoBeforeInline(ComputedStyleView view, Node node, String property) {
    return matchesInlineProperty(RO_BEFORE_RULE, view, node, property);
  }

  public static boolean matchesRoAfterInline(ComputedStyleView view, Node node, String property) {
    return matchesInlineProperty(RO_AFTER_RULE, view, node, property);
  }

  private static boolean matchesInlineProperty(PseudoRule rule, ComputedStyleView view, Node node, String property) {
    ComputedCSSStyleDeclaration style = rule.resolveStyle(view, node);
    // The display value is read from the given property. Both an inline-level display and
    // non-empty content are required.
    return DisplayProperty.isInlineLevelDisplay(style.getPropertyDeclarationSimple(property).getNumericalStringValue()) && rule.hasContentFor(style, property);
  }

  public final static boolean matchesRoOutsideBeforeRule(ComputedStyleView view, Node enclosing, String property) {
    return RO_OUTSIDE_BEFORE_RULE.matches(view, enclosing, property);
  }

  public final static boolean matchesRoOutsideWithBeforeRule(ComputedStyleView view, Node enclosing, String property) {
    return RO_OUTSIDE_WITH_BEFORE_RULE.matches(view, enclosing, property);
  }

  public final static boolean matchesRoOutsideAfterRule(ComputedStyleView view, Node enclosing, String property) {
    return RO_OUTSIDE_AFTER_RULE.matches(view, enclosing, property);
  }

  public final static boolean matchesRoOutsideRoAfterRule(ComputedStyleView view, Node enclosing, String property) {
    return RO_OUTSIDE_RO_AFTER_RULE.matches(view, enclosing, property);
  }

  public static boolean isRoOutside(ComputedStyleView view, Node node) {
    // A node is ro-outside if any of the five ro-outside combinations is present, whichever inner
    // pseudo element it carries.
    return view.hasCombination(node, RO_OUTSIDE_BEFORE_COMBINATION) ||
      view.hasCombination(node, RO_OUTSIDE_WITH_BEFORE_COMBINATION) ||
      view.hasCombination(node, RO_OUTSIDE_COMBINATION) ||
      view.hasCombination(node, RO_OUTSIDE_AFTER_COMBINATION) ||
      view.hasCombination(node, RO_OUTSIDE_RO_AFTER_COMBINATION);
  }
}
