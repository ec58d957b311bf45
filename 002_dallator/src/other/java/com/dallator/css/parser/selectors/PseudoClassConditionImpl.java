/*
 * Matches CSS pseudo-class and pseudo-element conditions against DOM elements, and works out which
 * elements change match status after a DOM mutation. The constructor lower-cases and interns the
 * name, so every later name test is an identity comparison with the string constants. It then
 * classifies the name as pseudo-element or pseudo-class and picks one PseudoClassEvaluator.
 * coversNode and collectChanges both delegate to that evaluator. Its matches method tests one
 * element as seen through an optional MutationEvent, and its collectMatches method visits the
 * elements whose status the event can flip, sorting them into the matching and nonMatching sets.
 * Most evaluators are shared static instances; nth-style ones are built per argument.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.LocatorImpl;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSParseException;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLFrameElement;
import org.w3c.dom.html.HTMLHRElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLObjectElement;

/**
 * Implements the AttributeCondition interface for pseudo-classes and pseudo-elements.
 */
public class PseudoClassConditionImpl extends ExtendedSelector implements AttributeCondition, Serializable {

  public static final String FIRST_LINE_PSEUDO_ELEMENT = "first-line";

  public static final String FIRST_LETTER_PSEUDO_ELEMENT = "first-letter";

  public static final String BEFORE_PSEUDO_ELEMENT = "before";

  public static final String AFTER_PSEUDO_ELEMENT = "after";

  public static final String RO_BEFORE_PSEUDO_ELEMENT = "ro-before";

  public static final String RO_AFTER_PSEUDO_ELEMENT = "ro-after";

  public static final String FOOTNOTE_CALL_PSEUDO_ELEMENT = "footnote-call";

  public static final String FOOTNOTE_MARKER_PSEUDO_ELEMENT = "footnote-marker";

  public static final String REGION_PSEUDO_ELEMENT = "region";

  public static final String OUTSIDE_PSEUDO_ELEMENT = "ro-outside";

  /**
   * containsName tests membership with ==, which works because these literals are interned and
   * incoming names are interned in the constructor.
   */
  public static final String[] PSEUDO_ELEMENTS = {
          FIRST_LINE_PSEUDO_ELEMENT, FIRST_LETTER_PSEUDO_ELEMENT, BEFORE_PSEUDO_ELEMENT, AFTER_PSEUDO_ELEMENT, RO_BEFORE_PSEUDO_ELEMENT, RO_AFTER_PSEUDO_ELEMENT,
          FOOTNOTE_CALL_PSEUDO_ELEMENT, FOOTNOTE_MARKER_PSEUDO_ELEMENT, REGION_PSEUDO_ELEMENT, OUTSIDE_PSEUDO_ELEMENT
  };


  public static final String FIRST_CHILD_PSEUDO_CLASS = "first-child";

  public static final String LINK_PSEUDO_CLASS = "link";

  public static final String VISITED_PSEUDO_CLASS = "visited";

  public static final String HOVER_PSEUDO_CLASS = "hover";

  public static final String ACTIVE_PSEUDO_CLASS = "active";

  public static final String FOCUS_PSEUDO_CLASS = "focus";

  public static final String FIRST_OF_TYPE_PSEUDO_CLASS = "first-of-type";

  public static final String LAST_CHILD_PSEUDO_CLASS = "last-child";

  public static final String LAST_OF_TYPE_PSEUDO_CLASS = "last-of-type";

  public static final String ONLY_CHILD_PSEUDO_CLASS = "only-child";

  public static final String ONLY_OF_TYPE_PSEUDO_CLASS = "only-of-type";

  public static final String NTH_CHILD_PSEUDO_CLASS = "nth-child";

  public static final String NTH_LAST_CHILD_PSEUDO_CLASS = "nth-last-child";

  public static final String NTH_OF_TYPE_PSEUDO_CLASS = "nth-of-type";

  public static final String NTH_LAST_OF_TYPE_PSEUDO_CLASS = "nth-last-of-type";

  public static final String ROOT_PSEUDO_CLASS = "root";

  public static final String EMPTY_PSEUDO_CLASS = "empty";

  public static final String NOT_PSEUDO_CLASS = "not";

  public static final String RO_NO_CONTENT_PSEUDO_CLASS = "ro-no-content";

  /**
   * Besides drawing the pseudo-class boundary, this list shields names that have no evaluator
   * branch, such as hover or not, from the strict-mode exception; they get the false evaluator
   * instead.
   */
  public static final String[] PSEUDO_CLASSES = {
                                                 FIRST_CHILD_PSEUDO_CLASS,
                                                 LINK_PSEUDO_CLASS,
                                                 VISITED_PSEUDO_CLASS,
                                                 HOVER_PSEUDO_CLASS,
                                                 ACTIVE_PSEUDO_CLASS,
                                                 FOCUS_PSEUDO_CLASS,
                                                 FIRST_OF_TYPE_PSEUDO_CLASS,
                                                 LAST_CHILD_PSEUDO_CLASS,
                                                 LAST_OF_TYPE_PSEUDO_CLASS,
                                                 ONLY_CHILD_PSEUDO_CLASS,
                                                 ONLY_OF_TYPE_PSEUDO_CLASS,
                                                 NTH_CHILD_PSEUDO_CLASS,
                                                 NTH_LAST_CHILD_PSEUDO_CLASS,
                                                 NTH_OF_TYPE_PSEUDO_CLASS,
                                                 NTH_LAST_OF_TYPE_PSEUDO_CLASS,
                                                 ROOT_PSEUDO_CLASS,
                                                 EMPTY_PSEUDO_CLASS,
                                                 NOT_PSEUDO_CLASS,
                                                 RO_NO_CONTENT_PSEUDO_CLASS
  };

  /**
   * Compared against the nth argument after it has been trimmed and lower-cased.
   */
  private static final String evenKeyword = "even", oddKeyword = "odd";

  /**
   * Shared evaluator instances handed out by createEvaluator and by the shortcut branches of
   * createNthChildEvaluator.
   */
  static final TrueEvaluator trueEvaluator = new TrueEvaluator();
  static final PseudoClassEvaluator falseEvaluator = new FalseEvaluator();
  static final FirstChildEvaluator firstChildEvaluator = new FirstChildEvaluator();
  /**
   * Runs during static initialization while nthChildEvenEvaluator and the evaluators after it are
   * still null; ofType true skips every shortcut that reads them, so this builds a plain
   * NthChildEvaluator with step 0 and offset 1.
   */
  static final PseudoClassEvaluator firstOfTypeEvaluator = NthChildEvaluator.createNthChildEvaluator(0, 1, false, true);
  static final LastChildEvaluator lastChildEvaluator = new LastChildEvaluator();
  /**
   * Same as first-of-type but counting from the end, so the element matches when no later sibling
   * shares its node name.
   */
  static final PseudoClassEvaluator lastOfTypeEvaluator = NthChildEvaluator.createNthChildEvaluator(0, 1, true, true);
  static final OnlyChildEvaluator onlyChildEvaluator = new OnlyChildEvaluator();
  static final OnlyOfTypeEvaluator onlyOfTypeEvaluator = new OnlyOfTypeEvaluator();
  static final NthChildEvenEvaluator nthChildEvenEvaluator = new NthChildEvenEvaluator();
  static final NthChildOddEvaluator nthChildOddEvaluator = new NthChildOddEvaluator();
  static final RootEvaluator rootEvaluator = new RootEvaluator();
  static final EmptyEvaluator emptyEvaluator = new EmptyEvaluator();
  static final RONoContentEvaluator roNoContentEvaluator = new RONoContentEvaluator();


  /**
   * Kept with its original case only for appendSelectorText.
   */
  private final String rawValue;
  /**
   * Lower-cased and interned, which every == comparison against the constants relies on.
   */
  private final String normalizedValue;
  private final String argument;
  /**
   * Lower-cased form that the nth evaluators parse; the raw argument is kept for the selector
   * text.
   */
  private final String normalizedArgument;
  private final boolean pseudoElement;
  /**
   * Chosen once in the constructor and never replaced.
   */
  private final PseudoClassEvaluator evaluator;
  private boolean strict = false;

  public PseudoClassConditionImpl(String value, String argument, boolean strict) {
    // Must be set before createEvaluator runs, because that method throws for unknown names only
    // when strict is true.
    this.strict = strict;
    if (argument != null) {
      this.argument = argument;
      // Assigned before createEvaluator, which passes it to the nth-child parser.
      normalizedArgument = argument.toLowerCase().intern();
    } else {
      this.argument = null;
      normalizedArgument = null;
    }
    if (value != null) {
      this.rawValue = value;
      this.normalizedValue = value.toLowerCase().intern();
      // For example "Before" becomes "before", which is in PSEUDO_ELEMENTS, so pseudoElement is
      // true.
      this.pseudoElement = isPseudoElement();
      evaluator = createEvaluator();
    } else {
      this.rawValue = null;
      normalizedValue = null;
      // A null name is treated as a pseudo-element that matches every element.
      pseudoElement = true;
      evaluator = trueEvaluator;
    }

  }

  public PseudoClassConditionImpl(String value, String argument) {
    this(value, argument, false);
  }

  public PseudoClassConditionImpl(String value, boolean strict) {
    this(value, null, strict);
  }

  public PseudoClassConditionImpl(String value) {
    this(value, null, false);
  }

  @Override
  public short getConditionType() {
    return SAC_PSEUDO_CLASS_CONDITION;
  }

  @Override
  public String getNamespaceURI() {
    // namespace not supported for pseudo-classes
    return null;
  }

  @Override
  public String getLocalName() {
    return null;
  }

  @Override
  public boolean getSpecified() {
    return true;
  }


  @Override
  public String getValue() {
    // Returns the interned lower-case name, not the raw one, so callers can compare it with the
    // constants by identity.
    return normalizedValue;
  }


  /**
   * Tells whether the value names a pseudo-element; names that are neither a known
   * pseudo-element nor a known pseudo-class are treated as pseudo-elements.
   */
  private final boolean isPseudoElement() {
    final String value = getValue();
    final boolean ret;
    if (isPseudoElementName(value)) {
      ret = true;
    } else if (isPseudoClassName(value)) {
      ret = false;
    } else {
      ret = true;
    }
    return ret;
  }

  public final boolean isPseudoClass() {
    return !pseudoElement;
  }


  private static final boolean isPseudoElementName(String pseudo) {
    return containsName(PSEUDO_ELEMENTS, pseudo);
  }

  private static final boolean isPseudoClassName(String pseudo) {
    return containsName(PSEUDO_CLASSES, pseudo);
  }

  /**
   * A name that was not interned is not found here even if it is equal by content.
   */
  private static final boolean containsName(String[] names, String name) {
    for (int i = names.length - 1; i >= 0; i--) {
      if (name == names[i]) {
        return true;
      }
    }
    return false;

  }

  @Override
  public final SpecificityImpl getSpecificity() {
    // SpecificityImpl receives 1 for a pseudo-element and 256 for a pseudo-class.
    return new SpecificityImpl(pseudoElement ? 1 : 256);
  }

  @Override
  public final boolean isContextDependentSelector() {
    // True for names whose result depends on the element's position among its siblings, and for
    // the content-dependent names; root is not in this list.
    return normalizedValue == FIRST_CHILD_PSEUDO_CLASS ||

    normalizedValue == FIRST_OF_TYPE_PSEUDO_CLASS ||

    normalizedValue == LAST_CHILD_PSEUDO_CLASS ||

    normalizedValue == LAST_OF_TYPE_PSEUDO_CLASS ||

    normalizedValue == ONLY_CHILD_PSEUDO_CLASS ||

    normalizedValue == ONLY_OF_TYPE_PSEUDO_CLASS ||

    normalizedValue == NTH_CHILD_PSEUDO_CLASS ||

    normalizedValue == NTH_LAST_CHILD_PSEUDO_CLASS ||

    normalizedValue == NTH_OF_TYPE_PSEUDO_CLASS ||

    normalizedValue == NTH_LAST_OF_TYPE_PSEUDO_CLASS ||

    isCharacterDataDependentSelector();
  }

  @Override
  public final boolean isCharacterDataDependentSelector() {
    // :empty and :ro-no-content read the element's children, including text data.
    return normalizedValue == EMPTY_PSEUDO_CLASS || normalizedValue == RO_NO_CONTENT_PSEUDO_CLASS;
  }

  public final PseudoClassCombination pseudoClass() {
    // Returns null for the structural and content names, whose matching the evaluators perform.
    // Any other name is wrapped, for example "hover" or "before".
    return normalizedValue == FIRST_CHILD_PSEUDO_CLASS || normalizedValue == FIRST_OF_TYPE_PSEUDO_CLASS || normalizedValue == LAST_CHILD_PSEUDO_CLASS
            || normalizedValue == LAST_OF_TYPE_PSEUDO_CLASS || normalizedValue == ONLY_CHILD_PSEUDO_CLASS || normalizedValue == ONLY_OF_TYPE_PSEUDO_CLASS
            || normalizedValue == NTH_CHILD_PSEUDO_CLASS || normalizedValue == NTH_LAST_CHILD_PSEUDO_CLASS || normalizedValue == NTH_OF_TYPE_PSEUDO_CLASS
            || normalizedValue == NTH_LAST_OF_TYPE_PSEUDO_CLASS ||

            normalizedValue == ROOT_PSEUDO_CLASS || normalizedValue == EMPTY_PSEUDO_CLASS

            || normalizedValue == RO_NO_CONTENT_PSEUDO_CLASS ? null : new PseudoClassCombination(getValue());
  }

  /**
   * Checks run in this order: structural and content names first, then link and known
   * pseudo-elements, which match everything, then the strict-mode exception for unknown names, and
   * finally the false evaluator. For example, ":foo" outside strict mode matches nothing even
   * though isPseudoElement classed it as a pseudo-element.
   */
  private final PseudoClassEvaluator createEvaluator() {
    final String value = getValue();

    // Evaluators for context-dependent selectors
    if (value == FIRST_CHILD_PSEUDO_CLASS) {
      return firstChildEvaluator;
    } else if (value == FIRST_OF_TYPE_PSEUDO_CLASS) {
      return firstOfTypeEvaluator;
    } else if (value == LAST_CHILD_PSEUDO_CLASS) {
      return lastChildEvaluator;
    } else if (value == LAST_OF_TYPE_PSEUDO_CLASS) {
      return lastOfTypeEvaluator;
    } else if (value == ONLY_CHILD_PSEUDO_CLASS) {
      return onlyChildEvaluator;
    } else if (value == ONLY_OF_TYPE_PSEUDO_CLASS) {
      return onlyOfTypeEvaluator;
    } else if (value == NTH_CHILD_PSEUDO_CLASS) {
      return NthChildEvaluator.createNthChildEvaluator(normalizedArgument, false, false);
    } else if (value == NTH_LAST_CHILD_PSEUDO_CLASS) {
      return NthChildEvaluator.createNthChildEvaluator(normalizedArgument, true, false);
    } else if (value == NTH_OF_TYPE_PSEUDO_CLASS) {
      return NthChildEvaluator.createNthChildEvaluator(normalizedArgument, false, true);
    } else if (value == NTH_LAST_OF_TYPE_PSEUDO_CLASS) {
      return NthChildEvaluator.createNthChildEvaluator(normalizedArgument, true, true);
    } else if (value == ROOT_PSEUDO_CLASS) {
      return rootEvaluator;
    } else if (value == EMPTY_PSEUDO_CLASS) {
      return emptyEvaluator;
    } else if (value == RO_NO_CONTENT_PSEUDO_CLASS) {
      return roNoContentEvaluator;
    }
    // Constant evaluators
    else if (value == LINK_PSEUDO_CLASS) {
      return trueEvaluator;
    } else if (isPseudoElementName(value)) {
      return trueEvaluator;
    }
    // Strict mode
    else if (strict && !isPseudoClassName(value)) {
      // Thrown from the constructor, so no condition object is made. The locator carries no
      // position.
      throw new CSSParseException("selector \":" + value + "\" could not be parsed", new LocatorImpl(null, 0, 0));
    } else {
      return falseEvaluator;
    }
  }


  @Override
  public boolean coversNode(Element element, MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit) {
    // conf, varValues and inherit are not read by any evaluator here.
    return evaluator.matches(element, diff);
  }


  @Override
  void collectChanges(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
    evaluator.collectMatches(diff, conf, varValues, inherit, matching, nonMatching);
  }


  /**
   * Strategy for one pseudo-class. matches tests an element, and collectMatches reports the
   * elements whose result a mutation changes.
   */
  private static abstract class PseudoClassEvaluator {

    abstract boolean matches(Element element, MutationEvent diff);


    /**
     * Only elements whose parent is the mutated parent are candidates; all others yield 0. For the
     * rest, compareBooleans compares the match under the diff view with the match under a null
     * diff.
     */
    int evaluateChange(MutationEvent diff, Element element) {
      if (ModificationData.affectedParent(diff) != element.getParentNode()) {
        return 0;
      }
      return compareBooleans(matches(element, diff), matches(element, null));
    }


    /**
     * A result of -1 adds the element to nonMatching and 1 adds it to matching. A result of 0 adds
     * nothing and returns false, so true means the element was added somewhere.
     */
    boolean collect(MutationEvent diff, Element element, Set matching, Set nonMatching) {
      switch (evaluateChange(diff, element)) {
        case -1:
          nonMatching.add(element);
          break;

        case 0:
          return false;

        case 1:
          matching.add(element);
          break;
        default:
      }
      return true;
    }


    abstract void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching);
  }

  /**
   * Matches every element and never reports a change, because evaluateChange is fixed at 0.
   */
  private static final class TrueEvaluator extends PseudoClassEvaluator {

    @Override
    final boolean matches(Element element, MutationEvent diff) {
      return true;
    }


    @Override
    final int evaluateChange(MutationEvent diff, Element element) {
      return 0;
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // nothing to do
    }
  }

  /**
   * Matches no element; collectMatches adds nothing, so the inherited evaluateChange is never
   * reached through it.
   */
  private static final class FalseEvaluator extends PseudoClassEvaluator {

    @Override
    final boolean matches(Element element, MutationEvent diff) {
      return false;
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // nothing to do
    }
  }

  /**
   * :first-child holds when no element sibling precedes the element in the diff view. Subclasses
   * reuse the two sibling walks.
   */
  private static class FirstChildEvaluator extends PseudoClassEvaluator {

    /**
     * Steps past text, comment and other non-element nodes, using ModificationData so siblings are
     * seen as the diff presents them.
     */
    Element previousElementSibling(Element element, MutationEvent diff) {
      Node node = element;
      do {
        node = ModificationData.getPreviousSibling(diff, node);
      } while (node != null && node.getNodeType() != Node.ELEMENT_NODE);
      return (Element) node;
    }

    Element nextElementSibling(Element element, MutationEvent diff) {
      Node node = element;
      do {
        node = ModificationData.getNextSibling(diff, node);
      } while (node != null && node.getNodeType() != Node.ELEMENT_NODE);
      return (Element) node;
    }

    @Override
    boolean matches(Element element, MutationEvent diff) {
      return previousElementSibling(element, diff) == null;
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // Only the element right after the affected node can gain or lose first-child status, so at
      // most one candidate is passed to collect.
      Node node = ModificationData.affectedNode(diff);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        Element sib = nextElementSibling((Element) node, diff);
        if (sib != null) {
          collect(diff, sib, matching, nonMatching);
        }
      }
    }
  }

  /**
   * Swaps the two sibling walks, so the inherited matches tests for no following element sibling
   * and collectMatches checks the element just before the affected node.
   */
  private static final class LastChildEvaluator extends FirstChildEvaluator {

    @Override
    final Element previousElementSibling(Element element, MutationEvent diff) {
      return super.nextElementSibling(element, diff);
    }

    @Override
    final Element nextElementSibling(Element element, MutationEvent diff) {
      return super.previousElementSibling(element, diff);
    }
  }

  private static final class OnlyChildEvaluator extends FirstChildEvaluator {

    @Override
    final boolean matches(Element element, MutationEvent diff) {
      // Both checks use the event that eventAffectingParent returns for the element's parent, not
      // necessarily diff itself.
      final Node parent = ModificationData.getParentNode(diff, element);
      final MutationEvent previousDiff = ModificationData.eventAffectingParent(diff, parent);
      return firstChildEvaluator.matches(element, previousDiff) && lastChildEvaluator.matches(element, previousDiff);
    }


    @Override
    final void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      Node node = ModificationData.affectedNode(diff);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        final Element affected = (Element) node;
        // The neighbour before the affected node is tried first, and the one after only when there
        // is none, so at most one element is collected.
        Element sib = previousElementSibling(affected, diff);
        if (sib == null) {
          sib = nextElementSibling(affected, diff);
        }
        if (sib != null) {
          collect(diff, sib, matching, nonMatching);
        }
      }
    }
  }

  /**
   * Implements an+b position matching: step is a and offset is b. fromEnd counts from the last
   * sibling, and ofType counts only siblings with the same node name.
   */
  private static class NthChildEvaluator extends FirstChildEvaluator {

    int step = 0;

    int offset = 0;

    boolean fromEnd = false;

    boolean ofType = false;


    /**
     * Parses arguments such as "2n+1" token by token. Trace: the first pass ends at '+', giving
     * token "2n" and step 2. The remaining text is "+1", which becomes offset 1. With fromEnd and
     * ofType false, the shortcut then returns nthChildOddEvaluator. Parse errors yield the false
     * evaluator rather than an exception.
     */
    public static PseudoClassEvaluator createNthChildEvaluator(String allArg, boolean fromEnd, boolean ofType) {
      int step = 0;
      int offset = 0;
      String arg = allArg.trim().toLowerCase();
      FIND_STEP_AND_OFFSET: {
        if (arg.equals(evenKeyword)) {
          step = 2;
          offset = 0;
          break FIND_STEP_AND_OFFSET;
        } else if (arg.equals(oddKeyword)) {
          step = 2;
          offset = 1;
          break FIND_STEP_AND_OFFSET;
        } else if (arg.startsWith("+ ") || arg.startsWith("- ")) {
          return falseEvaluator;
        }
        do {
          int len = arg.length();
          // The search starts at index 1 so a leading sign stays part of the first token; each
          // pass cuts the text before the next + or -.
          int pos = arg.indexOf('+', 1);
          if (pos > -1 && pos < len) {
            len = pos;
          }
          pos = arg.indexOf('-', 1);
          if (pos > -1 && pos < len) {
            len = pos;
          }
          // Plus signs are dropped and spaces after a minus are removed, so "- 1" becomes "-1" and
          // "+3" becomes "3".
          String token = arg.substring(0, len).replaceAll("\\+", "").replaceAll("\\-[\\ ]*", "-").trim();
          if (token.endsWith("n")) {
            String stepStr = token.substring(0, token.length() - 1);
            // "n" alone means step 1, and "-n" means step -1.
            if (stepStr.length() == 0) {
              step = 1;
            } else if (stepStr.equals("-")) {
              step = -1;
            } else {
              try {
                step = Integer.parseInt(stepStr);
              } catch (NumberFormatException e) {
                return falseEvaluator;
              }
            }
          } else {
            try {
              // A token without n sets the offset; if several appear, the last one wins.
              offset = Integer.parseInt(token);
            } catch (NumberFormatException e) {
              return falseEvaluator;
            }
          }
          arg = arg.substring(len);
        } while (arg.length() > 0);
      } /* end of search for values for step and offset */
      return createNthChildEvaluator(step, offset, fromEnd, ofType);
    }


    public static PseudoClassEvaluator createNthChildEvaluator(int step, int offset, boolean fromEnd, boolean ofType) {
      // Shortcuts apply only to plain child counting with offset below 2. For example, (2, 0)
      // gives the even evaluator, (0, 1) gives first-child or last-child, and (1, 0) gives the
      // true evaluator.
      if (!ofType && offset < 2) {
        if (!fromEnd && step == 2) {
          // For "2n-1" the offset is -1, and -1 % 2 is -1, so it correctly goes to the odd
          // evaluator.
          return offset % 2 == 0 ? (PseudoClassEvaluator) nthChildEvenEvaluator : nthChildOddEvaluator;
        }
        if (step == 0 && offset == 1) {
          return !fromEnd ? (PseudoClassEvaluator) firstChildEvaluator : lastChildEvaluator;
        }
        // With step 1 and offset at most 1, every 1-based position satisfies n+b, so nothing needs
        // counting.
        if (step == 1) {
          return trueEvaluator;
        }
      }
      return new NthChildEvaluator(step, offset, fromEnd, ofType);
    }


    private NthChildEvaluator(int step, int offset, boolean fromEnd, boolean ofType) {
      this.step = step;
      this.offset = offset;
      this.fromEnd = fromEnd;
      this.ofType = ofType;
    }

    @Override
    boolean matches(Element element, MutationEvent diff) {
      Element current = element;
      final String type = element.getNodeName();
      // After the loop, pos is the element's 1-based position, counting the element itself and
      // each sibling passed on the way.
      int pos = 0;
      do {
        if (!ofType || type.equals(current.getNodeName())) {
          pos++;
        }
        if (fromEnd) {
          current = nextElementSibling(current, diff);
        } else {
          current = previousElementSibling(current, diff);
        }
      } while (current != null);
      if (step == 0) {
        return pos == offset;
      } else {
        // Example: step 3 and offset 1 at position 7 give d 6, and 6 % 3 is 0 with 2 ≥ 0, so it
        // matches; position 2 gives d 1, which fails. With step -1 and offset 3, positions 1 to 3
        // match.
        final int d = pos - offset;
        return d % step == 0 && d / step >= 0;
      }
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      Node node = ModificationData.affectedNode(diff);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        // Every element after the affected node (or before it when counting from the end) shifts
        // by one position, so each one is passed to collect.
        Element current = !fromEnd ? nextElementSibling((Element) node, diff) : previousElementSibling((Element) node, diff);
        while (current != null) {
          collect(diff, current, matching, nonMatching);
          if (!fromEnd) {
            current = nextElementSibling(current, diff);
          } else {
            current = previousElementSibling(current, diff);
          }
        }
      }
    }
  }

  /**
   * :only-of-type runs the step 0, offset 1, of-type check in both directions, meaning no earlier
   * and no later sibling shares the element's node name.
   */
  private static class OnlyOfTypeEvaluator extends NthChildEvaluator {


    public OnlyOfTypeEvaluator() {
      super(0, 1, true, true);
    }

    @Override
    boolean matches(Element element, MutationEvent diff) {
      // fromEnd on this shared instance is flipped for the first check and restored before the
      // second, so it is true again on return.
      fromEnd = !fromEnd;
      boolean ret = super.matches(element, diff);
      fromEnd = !fromEnd;
      ret &= super.matches(element, diff);
      return ret;
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // Same flip and restore: the first call walks toward the start and the second toward the
      // end, covering both sides of the affected node.
      fromEnd = !fromEnd;
      super.collectMatches(diff, conf, varValues, inherit, matching, nonMatching);
      fromEnd = !fromEnd;
      super.collectMatches(diff, conf, varValues, inherit, matching, nonMatching);
    }
  }

  /**
   * nth-child(even) as a direct parity count, avoiding the general step and offset arithmetic.
   */
  private static class NthChildEvenEvaluator extends FirstChildEvaluator {

    @Override
    boolean matches(Element element, MutationEvent diff) {
      Element current = element;
      int i = 0;
      do {
        i++;
        current = previousElementSibling(current, diff);
      } while (current != null);
      // i is the 1-based position: the element at position 2 has i equal to 2 and matches, while
      // position 3 does not.
      return i % 2 == 0;
    }

    @Override
    void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      Node node = ModificationData.affectedNode(diff);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        Element current = nextElementSibling((Element) node, diff);
        if (current != null) {
          // Parity is computed once with a null diff and then alternated, because neighbouring
          // siblings differ by one position. The assert states that every visited sibling counts
          // as changed.
          boolean even = matches(current, null);
          do {
            assert evaluateChange(diff, current) == (even ? 1 : -1);
            if (even) {
              matching.add(current);
            } else {
              nonMatching.add(current);
            }
            current = nextElementSibling(current, diff);
            even = !even;
          } while (current != null);
        }
      }
    }
  }

  /**
   * nth-child(odd) as the negation of the even check.
   */
  private static final class NthChildOddEvaluator extends NthChildEvenEvaluator {

    @Override
    final boolean matches(Element element, MutationEvent diff) {
      return !super.matches(element, diff);
    }


    @Override
    final void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // The inherited walk already uses the inverted matches, so the result sets stay in place.
      super.collectMatches(diff, conf, varValues, inherit, matching, nonMatching);
    }
  }

  private static final class RootEvaluator extends PseudoClassEvaluator {

    @Override
    final boolean matches(Element element, MutationEvent diff) {
      final Document document = element.getOwnerDocument();
      // Matches the document element, or, under a removal event, the removed element whose parent
      // was the document.
      return diff != null && diff.getType().hashCode() == ModificationData.REMOVED && document == ModificationData.removedParent(diff)
              && element == ModificationData.removedNode(diff) || element == document.getDocumentElement();
    }


    @Override
    final int evaluateChange(MutationEvent diff, Element element) {
      // Reports a change only when the element is the affected node directly under its own
      // document: -1 for removal, 1 for insertion, 0 otherwise.
      if (element == ModificationData.affectedNode(diff) && element.getOwnerDocument() == ModificationData.affectedParent(diff)) {
        final int hash = diff.getType().hashCode();
        if (hash == ModificationData.REMOVED) {
          return -1;
        } else if (hash == ModificationData.INSERTED) {
          return 1;
        }
      }
      return 0;
    }


    @Override
    final void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      // nothing to do
    }
  }

  /**
   * Implements :empty. RONoContentEvaluator reuses it with a stricter element rule and a looser
   * text rule through the two hooks below.
   */
  private static class EmptyEvaluator extends PseudoClassEvaluator {

    boolean isStrictEmpty() {
      return false;
    }


    boolean acceptsState(int state) {
      // state comes from pseudoClassContentState; accepting 0 means whitespace-only text breaks
      // :empty, while empty text does not.
      return state >= 0;
    }


    private final boolean breaksEmpty(MutationEvent diff, Node child) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (isStrictEmpty()) {
            // In strict mode, a childless image, object, hr, input or frame element counts as
            // content. Any other child element breaks emptiness only when it fails this same test
            // itself, recursively.
            if (child.hasChildNodes() == false && isReplacedElement(child)) {
              return true;
            }
            return matches((Element) child, diff) == false;
          }
          return true;

        case Node.CDATA_SECTION_NODE:
        case Node.TEXT_NODE:
          // The text is judged as dataBefore returns it for the diff, not necessarily its current
          // value.
          return acceptsState(pseudoClassContentState(ModificationData.dataBefore(diff, (CharacterData) child)));
        case Node.ENTITY_NODE:
          // Entity nodes count as content, while comments, processing instructions and other node
          // types are ignored.
          return true;

        // scrap everything else
        default:
          return false;
      }
    }

    private boolean isReplacedElement(Node child) {
      if (child instanceof HTMLImageElement || child instanceof HTMLObjectElement || child instanceof HTMLHRElement || child instanceof HTMLInputElement
              || child instanceof HTMLFrameElement) {
        return true;
      } else {
        return false;
      }
    }


    @Override
    final boolean matches(Element element, MutationEvent diff) {
      // Children are listed through the diff view, and the first child that breaks emptiness
      // decides; an element without children matches.
      for (Node child = ModificationData.getFirstChild(diff, element); child != null; child = ModificationData.getNextSibling(diff, child)) {
        if (breaksEmpty(diff, child)) {
          return false;
        }
      }
      return true;
    }


    /**
     * Outside strict mode, only a change to the element's direct children matters. In strict mode,
     * a change anywhere below it matters, since nested elements feed into its result.
     */
    private final boolean isChangedWithin(Element element, MutationEvent diff) {
      if (diff != null) {
        Node parent = ModificationData.affectedParent(diff);
        if (parent != null) {
          if (!isStrictEmpty()) {
            return parent == element;
          } else {
            do {
              if (parent == element) {
                return true;
              }
              parent = parent.getParentNode();
            } while (parent != null);
          }
        }
      }
      return false;
    }


    @Override
    final int evaluateChange(MutationEvent diff, Element element) {
      // An event without an affected node reports no change.
      if (!isChangedWithin(element, diff) || ModificationData.affectedNode(diff) == null) {
        return 0;
      }
      return compareBooleans(matches(element, diff), matches(element, null));
    }


    @Override
    final void collectMatches(MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      collectFromNode(ModificationData.affectedParent(diff), diff, conf, varValues, inherit, matching, nonMatching);
    }


    /**
     * In strict mode, recursion first climbs to the topmost element ancestor, so ancestors are
     * collected top-down before this node, since their result depends on their descendants. The
     * ancestors' return values are ignored.
     */
    private final boolean collectFromNode(Node node, MutationEvent diff, CSSConfiguration conf, Map varValues, String inherit, Set matching, Set nonMatching) {
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        if (isStrictEmpty()) {
          Node parent = node.getParentNode();
          if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            if (collectFromNode(parent, diff, conf, varValues, inherit, matching, nonMatching)) {
              // NOOP
            }
          }
        }
        return collect(diff, (Element) node, matching, nonMatching);
      }
      return false;
    }
  }


  private static final class RONoContentEvaluator extends EmptyEvaluator {

    @Override
    final boolean isStrictEmpty() {
      return true;
    }


    @Override
    final boolean acceptsState(int state) {
      // Only non-blank text breaks :ro-no-content; whitespace-only text (state 0) does not.
      return state > 0;
    }
  }


  /**
   * True for a null or zero-length node value; a whitespace-only value counts as non-empty here.
   */
  public static boolean isEmptyWhiteSpace(Node node) {
    final String data = node.getNodeValue();
    return data == null || data.length() == 0;
  }


  /**
   * Returns -1 for missing or empty data, 0 for whitespace only and 1 for any other content.
   */
  public static int pseudoClassContentState(String data) {
    // Examples: "" gives -1, " \t" gives 0, and " a" gives 1, found at the first non-blank
    // character while scanning from the end.
    final int len = data == null ? 0 : data.length();
    if (data == null || len == 0) {
      return -1;
    } else {
      for (int i = len - 1; i >= 0; i--) {
        final char ch = data.charAt(i);
        // Besides Java whitespace, no-break space U+00A0, figure space U+2007 and narrow no-break
        // space U+202F also count as blank.
        if (!(Character.isWhitespace(ch) || ch == 0xa0 || ch == 0x2007 || ch == 0x202f)) {
          return 1;
        }
      }
      return 0;
    }
  }


  @Override
  void appendSelectorText(StringBuffer buf) {
    // Pseudo-elements are written with two colons and pseudo-classes with one, for example
    // "::before" or ":nth-child(2n+1)", using the raw name and argument.
    if (isPseudoElement()) {
      buf.append(':');
    }
    buf.append(':').append(rawValue);
    if (normalizedArgument != null) {
      buf.append('(').append(argument).append(')');
    }
  }
}
