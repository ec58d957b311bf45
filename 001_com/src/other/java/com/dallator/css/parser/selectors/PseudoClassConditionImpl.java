package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.v;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents a PseudoClassCondition, which may name either a pseudo-class or a
 * pseudo-element.
 * 
 * @see v
 */
public class PseudoClassConditionImpl extends ExtendedSelector implements v, Serializable {

  public static final String FIRST_LINE_PSEUDO_ELEMENT = "first-line";
  public static final String FIRST_LETTER_PSEUDO_ELEMENT = "first-letter";
  public static final String BEFORE_PSEUDO_ELEMENT = "before";
  public static final String AFTER_PSEUDO_ELEMENT = "after";
  public static final String FOOTNOTE_CALL_PSEUDO_ELEMENT = "footnote-call";
  public static final String FOOTNOTE_MARKER_PSEUDO_ELEMENT = "footnote-marker";

  public static final String[] PSEUDO_ELEMENTS = { FIRST_LINE_PSEUDO_ELEMENT,
          FIRST_LETTER_PSEUDO_ELEMENT, BEFORE_PSEUDO_ELEMENT, AFTER_PSEUDO_ELEMENT,
          FOOTNOTE_CALL_PSEUDO_ELEMENT, FOOTNOTE_MARKER_PSEUDO_ELEMENT };

  public static final String FIRST_CHILD_PSEUDO_CLASS = "first-child";
  public static final String LINK_PSEUDO_CLASS = "link";
  public static final String VISITED_PSEUDO_CLASS = "visited";
  public static final String HOVER_PSEUDO_CLASS = "hover";
  public static final String ACTIVE_PSEUDO_CLASS = "active";
  public static final String FOCUS_PSEUDO_CLASS = "focus";
  public static final String LAST_CHILD_PSEUDO_CLASS = "last-child";
  public static final String ONLY_CHILD_PSEUDO_CLASS = "only-child";
  public static final String NTH_CHILD_PSEUDO_CLASS = "nth-child";
  public static final String ROOT_PSEUDO_CLASS = "root";
  public static final String EMPTY_PSEUDO_CLASS = "empty";
  public static final String NOT_PSEUDO_CLASS = "not";
  public static final String RO_NO_CONTENT_PSEUDO_CLASS = "ro-no-content";

  public static final String[] PSEUDO_CLASSES = { FIRST_CHILD_PSEUDO_CLASS, LINK_PSEUDO_CLASS,
          VISITED_PSEUDO_CLASS, HOVER_PSEUDO_CLASS, ACTIVE_PSEUDO_CLASS, FOCUS_PSEUDO_CLASS,
          LAST_CHILD_PSEUDO_CLASS, ONLY_CHILD_PSEUDO_CLASS, NTH_CHILD_PSEUDO_CLASS,
          ROOT_PSEUDO_CLASS, EMPTY_PSEUDO_CLASS, NOT_PSEUDO_CLASS, RO_NO_CONTENT_PSEUDO_CLASS };

  /**
   * The EVEN/ODD values to match in " :nth-child() " argument.
   */
  private static final String EVEN_VALUE = "even", ODD_VALUE = "odd";

  /**
   * Evaluator used for pseudo-classes that always match.
   */
  static final TrueEvaluator TRUE_EVALUATOR = new TrueEvaluator();

  /**
   * Evaluator used for pseudo-classes that never match.
   */
  static final PseudoClassEvaluator FALSE_EVALUATOR = new FalseEvaluator();

  /**
   * The "first-child" pseudo-class evaluator.
   */
  static final FirstChildEvaluator FIRST_CHILD_EVALUATOR = new FirstChildEvaluator();

  /**
   * The "last-child" pseudo-class evaluator.
   */
  static final LastChildEvaluator LAST_CHILD_EVALUATOR = new LastChildEvaluator();

  /**
   * The "only-child" pseudo-class evaluator.
   */
  static final OnlyChildEvaluator ONLY_CHILD_EVALUATOR = new OnlyChildEvaluator();

  /**
   * The "nth-child(even)" pseudo-class evaluator.
   */
  static final NthChildEvenEvaluator NTH_CHILD_EVEN_EVALUATOR = new NthChildEvenEvaluator();

  /**
   * The "nth-child(odd)" pseudo-class evaluator.
   */
  static final NthChildOddEvaluator NTH_CHILD_ODD_EVALUATOR = new NthChildOddEvaluator();

  /**
   * Evaluator used for the "root" element.
   */
  static final RootEvaluator ROOT_EVALUATOR = new RootEvaluator();

  /**
   * Evaluator used for the "empty" pseudo-class.
   */
  static final EmptyEvaluator EMPTY_EVALUATOR = new EmptyEvaluator();

  /**
   * Evaluator used for the "ro-no-content" pseudo-class.
   */
  static final RONoContentEvaluator RO_NO_CONTENT_EVALUATOR = new RONoContentEvaluator();

  /**
   * The original value before lowercase canonicalization.
   */
  private final String originalValue;

  /**
   * The lowercase value after case canonicalization.
   */
  private final String value;

  /**
   * The original argument string, if any, before lowercase canonicalization.
   */
  private final String originalArgument;

  /**
   * The lowercase argument string, if any, after case canonicalization.
   */
  private final String argument;

  private final boolean pseudoElement;

  /**
   * Instance field used to evaluate the pseudo-class. This field is
   * calculated upon construction.
   */
  private final PseudoClassEvaluator evaluator;

  /**
   * Create a PseudoClassCondition.
   * 
   * @param value
   *          the pseudo name, or <code>null</code>
   * @param argument
   *          the argument string, if any, that appears in parentheses after the
   *          pseudo-class name; or <code>null</code>
   */
  public PseudoClassConditionImpl(final String value, final String argument) {
    if (argument != null) {
      this.originalArgument = argument;
      // The interned lowercase form lets selectEvaluator and the name checks compare with ==
      // against the string constants.
      this.argument = argument.toLowerCase().intern();
    } else {
      this.originalArgument = null;
      this.argument = null;
    }
    if (value != null) {
      this.originalValue = value;
      // Interning is required before isPseudoElement and selectEvaluator run, since both compare
      // names by reference.
      this.value = value.toLowerCase().intern();
      // Any pseudo name that is not a known pseudo-class is treated as a
      // pseudo-element.
      this.pseudoElement = isPseudoElement();
      this.evaluator = selectEvaluator();
    } else {
      this.originalValue = null;
      this.value = null;
      // A null name is treated as a pseudo-element that always matches.
      this.pseudoElement = true;
      this.evaluator = TRUE_EVALUATOR;
    }
  }

  /**
   * Create a PseudoClassCondition with no argument.
   * 
   * @param value
   *          the pseudo name, or <code>null</code>
   */
  public PseudoClassConditionImpl(final String value) {
    this(value, null);
  }

  /*
   * Identification methods
   */

  /**
   * Return the condition type code of a pseudo-class condition.
   * 
   * @return the condition type code of a pseudo-class condition
   */
  public short getConditionType() {
    return 10;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.b.b.v#getNamespaceURI()
   */
  public String getNamespaceURI() {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.w3c.b.b.v#getLocalName()
   */
  public String getLocalName() {
    return null;
  }

  /*
   * Property methods
   */

  /**
   * Return <code>true</code> always.
   * 
   * @return <code>true</code>
   */
  public boolean getSpecified() {
    return true;
  }

  /**
   * Return the pseudo-class name or the pseudo-element name.
   * 
   * @return the pseudo-class name or the pseudo-element name.
   */
  public String getValue() {
    return this.value;

  }

  /**
   * Return <code>true</code> if a built-in pseudo-element name is in use, or if
   * the name is not a known pseudo-class name.
   * 
   * @return <code>true</code> for a pseudo-element
   */
  private final boolean isPseudoElement() {
    // Names in neither list fall through to true, so an unknown name becomes a pseudo-element with
    // specificity 1.
    final String value = getValue();
    if (isPseudoElementName(value)) {
      return true;
    } else if (isPseudoClassName(value)) {
      return false;
    } else {
      return true;
    }
  }

  public final boolean isPseudoClass() {
    return !this.pseudoElement;
  }

  private static final boolean isPseudoElementName(final String value) {
    return containsInterned(PSEUDO_ELEMENTS, value);
  }

  private static final boolean isPseudoClassName(final String value) {
    return containsInterned(PSEUDO_CLASSES, value);
  }

  /**
   * Compares by identity, so the candidate must be interned; a null candidate matches nothing.
   */
  private static final boolean containsInterned(final String[] names, final String candidate) {
    for (int i = names.length - 1; i >= 0; --i) {
      if (candidate == names[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return the specificity of this pseudo-class.
   * 
   * @return a specificity of 256 for a pseudo-class; 1 for a pseudo-element
   *         name.
   */
  public final SpecificityImpl getSpecificity() {
    // For example, :hover gives 256 and ::before gives 1; an unknown name also gives 1.
    return new SpecificityImpl(this.pseudoElement ? 1
            : 256);
  }

  public final boolean isContextDependentSelector() {
    // NOTE: { first-child, last-child, only-child, nth-child } and the
    // character-data-dependent pseudo-classes are context-dependent
    return this.value == FIRST_CHILD_PSEUDO_CLASS || this.value == LAST_CHILD_PSEUDO_CLASS
            || this.value == ONLY_CHILD_PSEUDO_CLASS || this.value == NTH_CHILD_PSEUDO_CLASS
            || isCharacterDataDependentSelector();
  }

  public final boolean isCharacterDataDependentSelector() {
    return this.value == EMPTY_PSEUDO_CLASS || this.value == RO_NO_CONTENT_PSEUDO_CLASS;
  }

  public final PseudoClassCombination pseudoClass() {
    // These pseudo-classes return null here because their evaluators compute the match from
    // document structure instead.
    if (this.value == FIRST_CHILD_PSEUDO_CLASS || this.value == LAST_CHILD_PSEUDO_CLASS
            || this.value == ONLY_CHILD_PSEUDO_CLASS || this.value == NTH_CHILD_PSEUDO_CLASS
            || this.value == ROOT_PSEUDO_CLASS || this.value == EMPTY_PSEUDO_CLASS
            || this.value == RO_NO_CONTENT_PSEUDO_CLASS) {
      return null;
    } else {
      return new PseudoClassCombination(getValue());
    }
  }

  /*
   * CollectChangedStyles() support
   */

  /**
   * Create a strategy object to evaluate this pseudo-class when this object is
   * constructed.
   * 
   * @return the evaluator that will be used to match the pseudo-class
   */
  private final PseudoClassEvaluator selectEvaluator() {
    final String value = getValue();
    if (value == FIRST_CHILD_PSEUDO_CLASS) {
      return FIRST_CHILD_EVALUATOR;
    } else if (value == LAST_CHILD_PSEUDO_CLASS) {
      return LAST_CHILD_EVALUATOR;
    } else if (value == ONLY_CHILD_PSEUDO_CLASS) {
      return ONLY_CHILD_EVALUATOR;
    } else if (value == NTH_CHILD_PSEUDO_CLASS) {
      // An nth-child argument other than "even" or "odd" (such as "2n+1") gets no evaluator of its
      // own and always matches.
      if (this.argument != null) {
        // The argument is interned and lowercase, so "EVEN" also matches here.
        if (this.argument == EVEN_VALUE) {
          return NTH_CHILD_EVEN_EVALUATOR;
        } else if (this.argument == ODD_VALUE) {
          return NTH_CHILD_ODD_EVALUATOR;
        }
      }
      return TRUE_EVALUATOR;
    } else if (value == ROOT_PSEUDO_CLASS) {
      return ROOT_EVALUATOR;
    } else if (value == EMPTY_PSEUDO_CLASS) {
      return EMPTY_EVALUATOR;
    } else if (value == RO_NO_CONTENT_PSEUDO_CLASS) {
      return RO_NO_CONTENT_EVALUATOR;
    } else if (value == LINK_PSEUDO_CLASS) {
      return TRUE_EVALUATOR;
    } else if (isPseudoElementName(value)) {
      return TRUE_EVALUATOR;
    } else {
      // A known pseudo-class with no evaluator of its own, such as hover or visited, never
      // matches.
      return FALSE_EVALUATOR;
    }
  }

  /**
   * Determine whether this selector covers the given element.
   * 
   * @param element
   *          an element node in a document
   * @param change
   *          a change to take into account, or <code>null</code> for the
   *          current state
   * @param configuration
   *          the CSS configuration
   * @param currentAttributeValues
   *          attribute value information
   * @param signature
   *          the key used with <code>currentAttributeValues</code>
   * @return <code>true</code> if this selector matches <code>element</code>
   *         with respect to <code>change</code>
   */
  public boolean coversNode(final Element element, final MutationEvent change,
          final CSSConfiguration configuration, final Map currentAttributeValues,
          final String signature) {
    return this.evaluator.matches(element, change);
  }

  /**
   * Collect the elements whose match state for this pseudo-class changes
   * because of the given change.
   */
  void collectChangedStyles(final MutationEvent change, final CSSConfiguration configuration,
          final Map currentAttributeValues, final String signature, final Set allMatched,
          final Set allUnmatched) {
    this.evaluator.updateSets(change, configuration, currentAttributeValues, signature,
            allMatched, allUnmatched);
  }

  /*
   * Pseudo-class evaluation
   */

  /**
   * Return <code>true</code> if the given node has no value or an empty value.
   * 
   * @param node
   *          an arbitrary Node (expected to be a CharacterData)
   * @return <code>true</code> if the node value is <code>null</code> or empty;
   *         <code>false</code> otherwise.
   */
  public static boolean isEmptyWhiteSpace(final Node node) {
    final String value = node.getNodeValue();
    return value == null || value.length() == 0;
  }

  /**
   * Classify the content of the given text.
   * <p>
   * Whitespace characters are those recognized by
   * {@link Character#isWhitespace}, as well as NO-BREAK SPACE (U+00A0), FIGURE
   * SPACE (U+2007) and NARROW NO-BREAK SPACE (U+202F).
   * 
   * @param token
   *          an arbitrary String, possibly null
   * @return <code>-1</code> for a null or zero-length string, <code>0</code>
   *         for text that contains only whitespace characters, <code>1</code>
   *         otherwise.
   */
  public static int pseudoClassContentState(final String token) {
    if (token == null || token.length() == 0) {
      return -1;
    }
    final int len = token.length();
    for (int i = len - 1; i >= 0; --i) {
      final char ch = token.charAt(i);
      if (!Character.isWhitespace(ch) && ch != '\u00a0' && ch != '\u2007' && ch != '\u202F') {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Append the text of this simple selector to the given StringBuffer.
   * 
   * @param buffer
   *          an arbitrary, non-null StringBuffer
   */
  void appendSelectorText(final StringBuffer buffer) {
    // Pseudo-elements get a second colon, for example "::before" but ":first-child".
    if (isPseudoElement()) {
      buffer.append(':');
    }
    // The original spelling is written, so the output keeps the author's case.
    buffer.append(':').append(this.originalValue);
    if (this.argument != null) {
      buffer.append('(').append(this.originalArgument).append(')');
    }
  }

  /*
   * Evaluator types
   */

  private static abstract class PseudoClassEvaluator {

    /**
     * Return <code>true</code> if the given <code>nodeElement</code> is
     * subject to the pseudo-class or pseudo-element.
     * 
     * @param nodeElement
     *          an {@link Element} node anywhere in the document
     * @param node
     *          a mutation that might affect the result, or <code>null</code>
     *          for the current state
     * @return <code>true</code> if the given <code>nodeElement</code> is
     *         subject to the pseudo-class or pseudo-element
     */
    abstract boolean matches(Element nodeElement, MutationEvent node);

    /**
     * Compare matching the given <code>nodeElement</code> with the mutation
     * <code>node</code> applied and in its current state.
     * 
     * @param node
     *          a mutation that might affect the result
     * @param nodeElement
     *          an {@link Element} node anywhere in the document
     * @return <code>0</code> if there is no state change to consider;
     *         otherwise the comparison of both states
     */
    int compareState(final MutationEvent node, final Element nodeElement) {
      // Only siblings of the mutated node can change child position, so elements under other
      // parents are reported as unchanged.
      if (ModificationData.getMutatedParent(node) != nodeElement.getParentNode()) {
        return 0;
      }
      // The state with the mutation applied is compared with the current state; 1 means the
      // element starts to match and -1 means it stops.
      return compareBooleans(matches(nodeElement, node), matches(nodeElement, null));
    }

    /**
     * Add the given {@link Element} node to the given set of selected elements
     * or to the given set of non-selected elements, based on
     * {@link #compareState(MutationEvent, Element)}.
     * 
     * @param value
     *          the mutation under consideration
     * @param element
     *          an {@link Element} node anywhere in the document
     * @param target
     *          a non-null Set that expects {@link Element} objects
     * @param nonTarget
     *          a non-null Set that expects {@link Element} objects
     * @return <code>false</code> if the state of <code>element</code> does not
     *         change, <code>true</code> otherwise
     */
    boolean classify(final MutationEvent value, final Element element, final Set target,
            final Set nonTarget) {
      // The switch has no default branch; any other result falls through and returns true without
      // adding the element.
      switch (compareState(value, element)) {
        case -1:
          nonTarget.add(element);
          break;
        case 0:
          return false;
        case 1:
          target.add(element);
      }
      return true;
    }

    /**
     * Add the {@link Element} nodes whose state can be affected by the
     * mutation <code>value</code> to the appropriate set.
     * 
     * @param value
     *          the mutation under consideration
     * @param target
     *          a non-null Set that expects {@link Element} objects
     * @param nonTarget
     *          a non-null Set that expects {@link Element} objects
     */
    abstract void updateSets(MutationEvent value, CSSConfiguration configuration, Map values,
            String signature, Set target, Set nonTarget);
  }

  private static final class TrueEvaluator extends PseudoClassEvaluator {

    private TrueEvaluator() {
    }

    final boolean matches(final Element nodeElement, final MutationEvent node) {
      return true;
    }

    /**
     * The match never changes, so no mutation can alter the state.
     */
    final int compareState(final MutationEvent node, final Element nodeElement) {
      return 0;
    }

    void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
    }
  }

  private static final class FalseEvaluator extends PseudoClassEvaluator {

    private FalseEvaluator() {
    }

    final boolean matches(final Element nodeElement, final MutationEvent node) {
      return false;
    }

    void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
    }
  }

  private static class FirstChildEvaluator extends PseudoClassEvaluator {

    private FirstChildEvaluator() {
    }

    /**
     * Return the previous {@link Element} sibling node of the given element.
     * 
     * @param element
     *          an {@link Element} node anywhere in the document
     * @param node
     *          a mutation to take into account, or <code>null</code>
     * @return the previous <code>Element</code> sibling node before
     *         <code>element</code>
     */
    Element previousElementSibling(final Element element, final MutationEvent node) {
      Node prev = element;
      do {
        // Element siblings are found through ModificationData so that a pending insertion or
        // removal in the change is taken into account.
        prev = ModificationData.getPreviousSibling(node, prev);
      } while (prev != null && prev.getNodeType() != Node.ELEMENT_NODE);
      return (Element) prev;
    }

    /**
     * Return the next {@link Element} sibling node of the given element.
     * 
     * @param element
     *          an {@link Element} node anywhere in the document
     * @param node
     *          a mutation to take into account, or <code>null</code>
     * @return the next <code>Element</code> sibling node after
     *         <code>element</code>
     */
    Element nextElementSibling(final Element element, final MutationEvent node) {
      Node next = element;
      do {
        next = ModificationData.getNextSibling(node, next);
      } while (next != null && next.getNodeType() != Node.ELEMENT_NODE);
      return (Element) next;
    }

    @Override
    boolean matches(final Element element, final MutationEvent node) {
      return previousElementSibling(element, node) == null;
    }

    void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
      final Node node = ModificationData.getMutatedNode(value);
      // Only an element insertion or removal can shift first-child status; text nodes are skipped
      // by the sibling walks.
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        // Update the state of the next element sibling after the removed or
        // inserted node:
        Element next = nextElementSibling((Element) node, value);
        if (next != null) {
          // Only the next element sibling can gain or lose first place when a node before it is
          // inserted or removed.
          classify(value, next, target, nonTarget);
        }
      }
    }
  }

  /**
   * Evaluator for the :last-child pseudo-class.
   */
  private static final class LastChildEvaluator extends FirstChildEvaluator {

    private LastChildEvaluator() {
    }

    /**
     * The two directions are swapped, so the inherited matches and updateSets test for no
     * following element sibling.
     */
    final Element previousElementSibling(final Element element, final MutationEvent node) {
      return super.nextElementSibling(element, node);
    }

    final Element nextElementSibling(final Element element, final MutationEvent node) {
      return super.previousElementSibling(element, node);
    }
  }

  /**
   * Evaluator for the :only-child pseudo-class.
   */
  private static final class OnlyChildEvaluator extends FirstChildEvaluator {

    private OnlyChildEvaluator() {
    }

    final boolean matches(final Element element, final MutationEvent node) {
      // The change is narrowed to this element's parent so that both sub-checks see the same
      // sibling list.
      final MutationEvent parentNode2 = ModificationData.filterByParent(node,
              ModificationData.getParentNode(node, element));
      return FIRST_CHILD_EVALUATOR.matches(element, parentNode2)
              && LAST_CHILD_EVALUATOR.matches(element, parentNode2);
    }

    final void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
      final Node node = ModificationData.getMutatedNode(value);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        final Element element = (Element) node;
        // The sibling before the mutated node may have become, or stopped being, last; failing
        // that, the next one may have become first.
        Element toModify = previousElementSibling(element, value);
        if (toModify == null) {
          toModify = nextElementSibling(element, value);
        }
        if (toModify != null) {
          classify(value, toModify, target, nonTarget);
        }
      }
    }
  }

  private static class NthChildEvenEvaluator extends FirstChildEvaluator {

    private NthChildEvenEvaluator() {
    }

    boolean matches(final Element element, final MutationEvent node) {
      // The position is 1-based; for example, the third element child counts 1, 2, 3 and is odd.
      int index = 0;
      Element parent = element;
      do {
        ++index;
      } while ((parent = previousElementSibling(parent, node)) != null);
      return index % 2 == 0;
    }

    void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
      final Node node = ModificationData.getMutatedNode(value);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        Element child = nextElementSibling((Element) node, value);
        if (child != null) {
          // The match state alternates for each following element sibling.
          boolean match = NTH_CHILD_EVEN_EVALUATOR.matches(child, null);
          do {
            assert NTH_CHILD_EVEN_EVALUATOR.compareState(value, child) == (match ? 1 : -1);
            if (match) {
              target.add(child);
            } else {
              nonTarget.add(child);
            }
            child = nextElementSibling(child, value);
            match = !match;
          } while (child != null);
        }
      }
    }
  }

  private static final class NthChildOddEvaluator extends NthChildEvenEvaluator {

    private NthChildOddEvaluator() {
    }

    final boolean matches(final Element element, final MutationEvent node) {
      return !super.matches(element, node);
    }

    final void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
      // The target and non-target sets are swapped because odd is the negation of even.
      super
              .updateSets(value, configuration, values, signature, nonTarget, target);
    }
  }

  private static final class RootEvaluator extends PseudoClassEvaluator {

    private RootEvaluator() {
    }

    final boolean matches(final Element nodeElement, final MutationEvent node) {
      final Document doc = nodeElement.getOwnerDocument();
      // While a removal is pending, the element being removed from the document still counts as
      // root.
      return node != null
              && node.getType().hashCode() == ModificationData.REMOVED
              && doc == ModificationData.removedParent(node)
              && nodeElement == ModificationData.removedNode(node)
              || nodeElement == doc.getDocumentElement();
    }

    final int compareState(final MutationEvent node, final Element nodeElement) {
      if (nodeElement == ModificationData.getMutatedNode(node)
              && nodeElement.getOwnerDocument() == ModificationData.getMutatedParent(node)) {
        // The event type is compared through its hashCode against the ModificationData constants.
        final int type = node.getType().hashCode();
        if (type == ModificationData.REMOVED) {
          return -1;
        }
        if (type == ModificationData.INSERTED) {
          return 1;
        }
      }
      return 0;
    }

    final void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
    }
  }

  private static class EmptyEvaluator extends PseudoClassEvaluator {

    private EmptyEvaluator() {
    }

    boolean allowsWhitespace() {
      return false;
    }

    boolean acceptsContentState(final int state) {
      return state >= 0;
    }

    /**
     * Return <code>true</code> if the given child node counts as content that
     * prevents the pseudo-class from matching.
     * 
     * @param node
     *          an arbitrary, non-null <code>Node</code>
     * @return <code>true</code> if the node is not empty (except for whitespace
     *         if so allowed)
     * @throws NullPointerException
     *           if <code>node</code> is <code>null</code>
     */
    private final boolean checkNodeEmpty(final MutationEvent change, final Node node) {
      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          // For empty, any child element counts as content. For ro-no-content, a child element
          // counts only if it does not itself match, so nesting is recursive.
          return !allowsWhitespace() || !matches((Element) node, change);
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          String value = ModificationData.getCharacterData(change, (CharacterData) node);
          // For empty, whitespace text counts as content (state 0 or more). For ro-no-content,
          // only non-whitespace text counts (state above 0). Empty text never counts.
          return acceptsContentState(pseudoClassContentState(value));
        case Node.ENTITY_NODE:
          // Entity nodes always count as content; other node types such as comments are ignored.
          return true;
      }
      return false;
    }

    @Override
    final boolean matches(final Element nodeElement, final MutationEvent node) {
      Node child = ModificationData.getFirstChild(node, nodeElement);
      while (child != null) {
        if (checkNodeEmpty(node, child)) {
          return false;
        }
        child = ModificationData.getNextSibling(node, child);
      }
      return true;
    }

    private final boolean isWithinChanged(final Element element, final MutationEvent node) {
      if (node != null) {
        Node scan = ModificationData.getMutatedParent(node);
        if (scan != null) {
          // Empty depends only on direct children. Ro-no-content depends on every descendant, so
          // all ancestors of the mutated parent are affected.
          if (!allowsWhitespace()) {
            return scan == element;
          } else {
            do {
              if (scan == element) {
                return true;
              }
              scan = scan.getParentNode();
            } while (scan != null);
          }
        }
      }
      return false;
    }

    final int compareState(final MutationEvent node, final Element nodeElement) {
      return isWithinChanged(nodeElement, node) && ModificationData.getMutatedNode(node) != null ? compareBooleans(
              matches(nodeElement, node), matches(nodeElement, null))
              : 0;
    }

    /**
     * Add nodes to the set to which they belong when this state is satisfied.
     * 
     * @param value
     *          the event describing the document change
     * @param configuration
     *          the CSS configuration
     * @param values
     *          attribute value information
     * @param signature
     *          the key used with <code>values</code>
     * @param target
     *          the collection of matching elements to be updated
     * @param nonTarget
     *          the collection of non-matching elements to be updated
     */
    final void updateSets(final MutationEvent value, final CSSConfiguration configuration,
            final Map values, final String signature, final Set target, final Set nonTarget) {
      classifyNode(ModificationData.getMutatedParent(value), value, configuration, values,
              signature, target, nonTarget);
    }

    private final boolean classifyNode(final Node node, final MutationEvent value,
            final CSSConfiguration configuration, final Map values, final String signature,
            final Set target, final Set nonTarget) {
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        // Ancestors are classified first, recursing up to the root element, because nested content
        // changes their ro-no-content state too.
        if (allowsWhitespace()) {
          Node parent = node.getParentNode();
          if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE
                  && classifyNode(parent, value, configuration, values, signature, target,
                          nonTarget)) {
            // the parent has been classified; the child is classified below
          }
        }
        return classify(value, (Element) node, target, nonTarget);
      }
      return false;
    }
  }

  private static final class RONoContentEvaluator extends EmptyEvaluator {

    private RONoContentEvaluator() {
    }

    final boolean allowsWhitespace() {
      return true;
    }

    final boolean acceptsContentState(final int state) {
      return state > 0;
    }
  }
} // PseudoClassConditionImpl
