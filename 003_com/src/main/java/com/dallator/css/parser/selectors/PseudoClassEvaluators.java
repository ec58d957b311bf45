package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;
import com.dallator.css.dom2.Parameterized;
import com.dallator.css.dom2.RoleProvider;
import com.dallator.css.parser.DocumentLocator;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.dom.html.HTMLButtonElement;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFrameElement;
import com.dallator.w3c.dom.html.HTMLHRElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.w3c.dom.html.HTMLInputElement;
import com.dallator.w3c.dom.html.HTMLObjectElement;
import com.dallator.w3c.dom.html.HTMLOptGroupElement;
import com.dallator.w3c.dom.html.HTMLOptionElement;
import com.dallator.w3c.dom.html.HTMLSelectElement;
import com.dallator.w3c.dom.html.HTMLTextAreaElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.MutationEvent;

/**
 * A collection of pseudo class implementations. This collection class
 * encapsulates the various implementations, their initialization, and relations
 * between them. Callers obtain these implementations via
 * {@link #determineEvaluator(String, String, Element, boolean)}.
 *
 */
public class PseudoClassEvaluators implements SelectorConstants {

  public static final TrueEvaluator TRUE_EVALUATOR = new TrueEvaluator();
  static final PseudoClassEvaluator FALSE_EVALUATOR = new FalseEvaluator();

  static final FirstChildEvaluator FIRST_CHILD_EVALUATOR = new FirstChildEvaluator();
  /**
   * With a=0 and b=1, only position 1 matches. ofType=true makes the factory build a general
   * NthChildEvaluator that counts only same-named siblings.
   */
  static final PseudoClassEvaluator FIRST_OF_TYPE_EVALUATOR = NthChildEvaluator.createNthChildEvaluator(0, 1,
          false, true);
  static final LastChildEvaluator LAST_CHILD_EVALUATOR = new LastChildEvaluator();
  /**
   * The same as first-of-type, but positions are counted from the last sibling.
   */
  static final PseudoClassEvaluator LAST_OF_TYPE_EVALUATOR = NthChildEvaluator.createNthChildEvaluator(0, 1,
          true, true);
  static final OnlyChildEvaluator ONLY_CHILD_EVALUATOR = new OnlyChildEvaluator();
  static final OnlyOfTypeEvaluator ONLY_OF_TYPE_EVALUATOR = new OnlyOfTypeEvaluator();
  static final NthChildEvenEvaluator NTH_CHILD_EVEN_EVALUATOR = new NthChildEvenEvaluator();
  static final NthChildOddEvaluator NTH_CHILD_ODD_EVALUATOR = new NthChildOddEvaluator();
  static final RootEvaluator ROOT_EVALUATOR = new RootEvaluator();
  static final EmptyEvaluator EMPTY_EVALUATOR = new EmptyEvaluator();
  static final RONoContentEvaluator RO_NO_CONTENT_EVALUATOR = new RONoContentEvaluator();
  static final CheckedEvaluator CHECKED_EVALUATOR = new CheckedEvaluator();
  static final DisabledEvaluator DISABLED_EVALUATOR = new DisabledEvaluator();
  static final EnabledEvaluator ENABLED_EVALUATOR = new EnabledEvaluator();

  /**
   * Retrieves a pseudoclass implementation instance for a given pseudoclass
   * name. This method serves as a factory for the various pseudoclass
   * implementations.
   *
   * @param name
   *          the pseudoclass name to retrieve. The name must be an interned
   *          string because this method compares the names with the
   *          {@code ==} (instance equality) operator.
   * @param param
   *          an optional parameter. This is used for pseudoclasses that take
   *          parameters. Examples are <code>nth-child(xxx)</code>,
   *          <code>:-ro-nth(xxx)</code> or <code>:-ro-state(xxx)</code>.
   *          Passing {@code null} is ok for all pseudoclasses that don't require
   *          parameters.
   * @param ctx
   *          used for the <code>:scope</code> pseudoclass.
   * @param strict
   *          if {@code true}, an unknown pseudoclass name causes a
   *          {@link CSSParseException}.
   * @return the instance of the appropriate {@link PseudoClassEvaluator} class
   */
  public static final PseudoClassEvaluator determineEvaluator(String name, String param, Element ctx, boolean strict) {
    // Every branch compares references. A name that is equal but not interned falls through all of
    // them to the pseudo-element test and then to FALSE_EVALUATOR, or to the exception when
    // strict.
    if (name == "first-child") {
      return FIRST_CHILD_EVALUATOR;
    }
    if (name == "first-of-type") {
      return FIRST_OF_TYPE_EVALUATOR;
    }
    if (name == "last-child") {
      return LAST_CHILD_EVALUATOR;
    }
    if (name == "last-of-type") {
      return LAST_OF_TYPE_EVALUATOR;
    }
    if (name == "only-child") {
      return ONLY_CHILD_EVALUATOR;
    }
    if (name == "only-of-type") {
      return ONLY_OF_TYPE_EVALUATOR;
    }
    if (name == "nth-child") {
      // The param string must be non-null: parseNthFunction calls trim() on it first. The same
      // holds for the three branches below.
      return NthChildEvaluator.createNthChildEvaluator(param, false, false);
    }
    if (name == "nth-last-child") {
      return NthChildEvaluator.createNthChildEvaluator(param, true, false);
    }
    if (name == "nth-of-type") {
      return NthChildEvaluator.createNthChildEvaluator(param, false, true);
    }
    if (name == "nth-last-of-type") {
      return NthChildEvaluator.createNthChildEvaluator(param, true, true);
    }
    if (name == "root") {
      return ROOT_EVALUATOR;
    }
    if (name == "empty") {
      return EMPTY_EVALUATOR;
    }
    if (name == "-ro-no-content") {
      return RO_NO_CONTENT_EVALUATOR;
    }
    if (name == "-ro-nth") {
      return RoNthEvaluator.createNthEvaluator(param);
    }
    // all links match
    if (name == "link") {
      return TRUE_EVALUATOR;
    }
    if (name == "checked") {
      return CHECKED_EVALUATOR;
    }
    if (name == "disabled") {
      return DISABLED_EVALUATOR;
    }
    if (name == "enabled") {
      return ENABLED_EVALUATOR;
    }
    if (name == "scope") {
      // A new instance is created on every call because it keeps ctx. Every other evaluator
      // without a parameter is a shared singleton.
      return new ScopeEvaluator(ctx);
    }
    if (name == "-ro-state") {
      // The switch on a String throws NullPointerException for a null param, so ":-ro-state" needs
      // its parameter.
      return RoStateEvaluator.createEvaluator(param);
    }
    if (name == "-ro-static-form") {
      return TRUE_EVALUATOR;
    }
    if (name == "-ro-auto-height") {
      return TRUE_EVALUATOR;
    }
    if (name == "-ro-auto-width") {
      return TRUE_EVALUATOR;
    }
    if (name == "-ro-aria-role") {
      // The constructor calls contains() on the parameter, so it must not be null.
      return RoRoleEvaluator.createEvaluator(param);
    }
    // This test comes after every known pseudoclass name and before the strict test, so a
    // pseudo-element name never throws, even in strict mode.
    if (PseudoClassConditionImpl.isPseudoElementName(name)) {
      return TRUE_EVALUATOR; // pseudo-elements always match
    }
    // A name that isPseudoClassName accepts but that has no branch above does not throw. It gets
    // FALSE_EVALUATOR.
    if (strict && !PseudoClassConditionImpl.isPseudoClassName(name)) {
      throw new CSSParseException( "selector \":" + name + "\" could not be parsed",
          new DocumentLocator(null, 0, 0));
    }
    // the default implementation when no pseudoclass with the given name is found
    // just return false.
    return FALSE_EVALUATOR;
  }

  /**
   * This helper method tests a string if it is empty or ignorable whitespace
   * only. The result is used to categorize text nodes for use with the
   * <code>:-ro-no-content</code> and <code>:empty</code> pseudoclasses.
   * <p>
   * The method checks characters for this type: SPACE_SEPARATOR,
   * FORMAT,CONTROL, LINE_SEPARATOR, or PARAGRAPH_SEPARATOR.
   * </p>
   *
   * @return {@code -1} if the text is {@code null} or has zero length, {@code 0} if
   *         the String contains only characters of the types listed above, and
   *         the value {@code 1} if the string contains any other character.
   */
  static int classifyText(String text) {
    // Keeping -1 apart from 0 is what separates the two callers. ":empty" treats whitespace-only
    // text (0) as content, and ":-ro-no-content" does not.
    if (text == null || text.length() == 0) {
      return -1;
    }
    final int len = text.length();
    for (int i = len - 1; i >= 0; --i) {
      final char ch = text.charAt(i);
      int cat = Character.getType(ch);
      // Character types 12 to 16 are SPACE_SEPARATOR, LINE_SEPARATOR, PARAGRAPH_SEPARATOR, CONTROL
      // and FORMAT. So " \n\t" gives 0, while "a" (LOWERCASE_LETTER, type 2) gives 1 on the first
      // character scanned.
      if (cat < Character.SPACE_SEPARATOR || cat > Character.FORMAT) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * This class and all of its subclasses are for internal use only.<br>
   * It handles locating and collecting DOM elements that could be affected by a
   * DOM mutation event.
   * <p>
   * The methods of this class expect elements as parameters. Even if the actual
   * location in the DOM tree for some pseudoclass is in a text node, comment,
   * or an attribute node, the caller must pass in the encompassing parent
   * element.
   * </p>
   *
   *
   */
  public abstract static class PseudoClassEvaluator {

    /**
     * With a null event the current tree is read directly. With an event, the ModificationData
     * lookups show the tree on the other side of that change, and evaluateChange compares the two.
     */
    abstract boolean matches(Element el, MutationEvent mut);

    abstract boolean watchesChange(int type);

    int evaluateChange(MutationEvent mut, Element el) {
      // default: match the element before and after the change
      // if both expressions differ, return -1 or +1 depending on the result
      if (ModificationData.affectedParent(mut) != el.getParentNode()) {
        return 0;
      }
      return DomChangeProcessor.compareFlags(matches(el, mut), matches(el, null));
    }

    /**
     * The element lands in changedFalse on -1 and in changedTrue on +1. The method returns false
     * only for 0.
     */
    boolean routeChange(MutationEvent mut, Element el, Set<Element> changedTrue, Set<Element> changedFalse) {
      switch (evaluateChange(mut, el)) {
        case -1:
          changedFalse.add(el);
          break;
        case 0:
          return false;
        case +1:
          changedTrue.add(el);
      }
      return true;
    }

    abstract void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff);

    // may return a static object
    public final SpecificityImpl getSpecificity() {
      // A ":-ro-nth" with a non-empty group weighs A+B. Every other evaluator weighs B, and so
      // does a group that is null or empty.
      if (this instanceof RoNthEvaluator) {
        String grp = ((RoNthEvaluator) this).group;
        if (grp != null && grp.length() > 0) {
          return SpecificityImpl.add(SpecificityImpl.SPECIFICITY_A, SpecificityImpl.SPECIFICITY_B);
        }
      }
      return SpecificityImpl.SPECIFICITY_B;
    }

    /**
     * Only RoNthEvaluator answers here. TrueEvaluator and FalseEvaluator also implement
     * NthPseudoClassInterface, but they still yield false, because the test is on RoNthEvaluator
     * and not on the interface.
     */
    public final boolean coversPage(int pageNo, Parameterized values) {
      if (this instanceof RoNthEvaluator) {
        return ((NthPseudoClassInterface) this).coversPseudoClass(pageNo, values);
      }
      return false;
    }

  }

  public interface NthPseudoClassInterface {

    /**
     * This is a convenience method intended for use with the paged media
     * extension pseudoclass <code>:-ro-nth(<i>number</i>)</code>.<br>
     * It returns true iff
     * <em>param</em> matches the parameter to the pseudoclass.
     *
     * @param param
     *          the position to test
     * @param values
     *          provides the group values that a dynamic expression
     *          depends on, if any.
     * @return whether the position matches
     */
    boolean coversPseudoClass(int param, Parameterized values);

  }

  /**
   * An evaluator that always matches.
   */
  public static final class TrueEvaluator extends PseudoClassEvaluator implements NthPseudoClassInterface {

    /**
     * The private constructor keeps TRUE_EVALUATOR the only instance.
     */
    private TrueEvaluator() {
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      return true;
    }

    @Override
    boolean watchesChange(int type) {
      return false;
    }

    @Override
    public boolean coversPseudoClass(final int param, Parameterized values) {
      return true;
    }

    /**
     * The match never changes, so routeChange never records an element for this evaluator.
     */
    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      return 0;
    }

    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }
  }

  /**
   * An evaluator that never matches. This class is used as the default when an
   * unknown pseudoclass or an invalid parameter is encountered.
   */
  private static final class FalseEvaluator extends PseudoClassEvaluator implements NthPseudoClassInterface {

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      return false;
    }

    @Override
    boolean watchesChange(int type) {
      return false;
    }

    @Override
    public boolean coversPseudoClass(final int param, Parameterized values) {
      return false;
    }

    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }
  }

  /**
   * The implementation of the <code>:empty</code> pseudoclass and the base
   * class of the <code>:-ro-no-content</code> implementation.
   */
  private static class EmptyEvaluator extends PseudoClassEvaluator {

    @Override
    boolean watchesChange(int type) {
      return true;
    }

    boolean isStrict() {
      return false;
    }

    /**
     * This method's implementation distinguishes between the <code>:empty</code>
     * and <code>:-ro-no-content</code> pseudoclasses.
     *
     * @param classify
     *          an integer indicating the class of string for which this method is
     *          called. A class value below 0 means that the string is empty or
     *          {@code null}. An integer value of 0 indicates that the
     *          string is not empty, but consists of ignorable whitespace
     *          characters only. An integer value above 0 indicates any other
     *          string.
     */
    boolean countsAsContent(final int classify) {
      // For ":empty", whitespace-only text counts as content. Only null or zero-length text is
      // ignored, so "<p> </p>" does not match.
      return classify >= 0;
    }

    /**
     * Returns whether the given child node counts as content of its parent.
     */
    private final boolean isEmptyNode(MutationEvent mut, Node n) {
      switch (n.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          // The text is read through ModificationData so that character data changed by the event
          // is seen in the state being evaluated.
          return countsAsContent(classifyText(ModificationData.dataOf(mut, (CharacterData) n)));
        case Node.ENTITY_NODE:
          return true;
        case Node.ELEMENT_NODE: {
          // In strict mode a child element counts as content only if it does not match itself,
          // checked recursively at the depth of the nesting. A childless image, object, hr, input
          // or frame always counts. In non-strict mode any child element counts.
          if (isStrict()) {
            if (n.hasChildNodes() || !isVoidElement(n)) {
              return !matches((Element) n, mut);

            }
          }
          return true;
        }
        default:
          // comments and other node types never count as content
          return false;
      }
    }

    /**
     * Returns whether the node is one of the HTML elements that are allowed to
     * be empty (images, objects, horizontal rules, inputs and frames).
     */
    private boolean isVoidElement(Node n) {
      if (n instanceof HTMLImageElement || n instanceof HTMLObjectElement || n instanceof HTMLHRElement
          || n instanceof HTMLInputElement || n instanceof HTMLFrameElement) {
        return true;
      }
      return false;
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      Node sib = ModificationData.removedChildNode(mut);
      for (Node n = ModificationData.getFirstChild(mut, el); n != null; n = ModificationData.getNextSibling(mut, n,
          sib)) {
        if (isEmptyNode(mut, n)) {
          return false;
        }
      }
      return true;
    }

    private final boolean isAncestorOrSelf(Element el, MutationEvent mut) {
      if (mut == null) {
        return false;
      }
      Node n = ModificationData.affectedParent(mut);
      if (n == null) {
        return false;
      }
      // The non-strict check reacts only to changes directly under el. The strict check also
      // reacts when el is any ancestor of the related node, because content deeper down changes
      // its result.
      if (!isStrict()) {
        return n == el;
      }
      do {
        if (n == el) {
          return true;
        }
        n = n.getParentNode();
      } while (n != null);
      return false;
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      if (!isAncestorOrSelf(el, mut) || ModificationData.affectedNode(mut) == null) {
        return 0;
      }

      final boolean m1 = matches(el, mut), m2 = matches(el, null);
      return DomChangeProcessor.compareFlags(m1, m2);
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      collectNodeChanges(ModificationData.affectedParent(mut), mut, extent, altColors, backgroundColor, changedOn,
          changedOff);
    }

    private final boolean collectNodeChanges(Node ancestor, MutationEvent mut, DomStyleHelper extent,
        Map<String, String> altColors, String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      // A related node that is null or not an element, such as the document, ends the walk.
      if (ancestor == null || ancestor.getNodeType() != Node.ELEMENT_NODE) {
        return false;
      }
      // The recursion runs before routing this element, so ancestors are routed outermost first.
      // The parent's boolean result is deliberately ignored.
      if (isStrict()) {
        final Node parent = ancestor.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE
            && collectNodeChanges(parent, mut, extent, altColors, backgroundColor, changedOn, changedOff)) {
          // the result for the parent is not used
        }
      }
      return routeChange(mut, (Element) ancestor, changedOn, changedOff);
    }

  }

  /**
   * The empty pseudoclass implementation for the pseudoclass
   * <code>:-ro-no-content</code>.
   */
  private static final class RONoContentEvaluator extends EmptyEvaluator {
    @Override
    final boolean isStrict() {
      return true;
    }

    /**
     * The implementations of this method returns {@code true} when the string is
     * neither empty nor entirely whitespace.
     */
    @Override
    final boolean countsAsContent(final int classify) {
      // A text of "  \n" gives 0 and is not content, so "<p> </p>" matches ":-ro-no-content". Text
      // counts only if it holds some other character.
      return classify > 0;
    }
  }

  /**
   * Implements ":-ro-nth(An+B [of group])". Instances are used only for page coverage and
   * specificity.
   */
  private static class RoNthEvaluator extends AbstractNthPseudoClass {
    private final String group;

    private RoNthEvaluator(int a, int b, String group) {
      super(a, b);
      this.group = group;
    }

    public static PseudoClassEvaluator createNthEvaluator(String param) {
      NthFunctionParams args = parseNthFunction(param, true);
      if (args == null) {
        return FALSE_EVALUATOR;
      }
      return createNthEvaluator(args.getA(), args.getB(), args.getGroup());
    }

    public static PseudoClassEvaluator createNthEvaluator(int a, int b, String grp) {
      return new RoNthEvaluator(a, b, grp);
    }

    /**
     * ":-ro-nth" applies to page numbers through coversPage and never to elements.
     */
    @Override
    boolean matches(Element el, MutationEvent mut) {
      // never matches elements
      return false;
    }

    @Override
    public boolean coversPseudoClass(final int pageNo, Parameterized values) {
      int param = pageNo;
      // With a group, the position comes from the group's Integer entry in values, and pageNo is
      // ignored. values must then be non-null. A missing map or entry never matches.
      if (this.group != null) {
        Map grp = values.getParameters();
        if (grp == null) {
          return false;
        }
        final Integer i = (Integer) grp.get(this.group);
        if (i == null) {
          return false;
        }
        param = i;
      }
      return super.coversPseudoClass(param, values);
    }

    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  /**
   * A base class for the implementation of the CSS pseudoclasses
   * <code>:nth-child(<i>``n''</i>)</code>, <code>:nth-last-child(<i>``n''</i>)</code>,
   * <code>:nth-of-type(<i>``n''</i>)</code>,
   * <code>:nth-last-of-type(<i>``n''</i>)</code> and the
   * paged media extension pseudoclass
   * <code>:-ro-nth(<i>``n''</i> [of <i>group</i>]?)</code>.
   */
  abstract static class AbstractNthPseudoClass extends FirstChildEvaluator implements NthPseudoClassInterface {
    final int a, b;

    private AbstractNthPseudoClass(int a, int b) {
      this.a = a;
      this.b = b;
    }

    /**
     * Splits up the {@code <AnB> [ of <group> ]} argument string of the
     * pseudoclasses and returns the resulting parameters.
     *
     * @param expression
     *          an expression as described by the Selectors grammar productions.
     *          Must not be {@code null}.
     * @param allowSelector
     *          indicates that the string may contain an {@code of} clause
     *          followed by a group name.
     * @return the "a" and "b" values of the {@code a*n+b} expression and the
     *         group name, if any, or {@code null} if the expression is invalid
     *         or the group name after {@code of} is empty.
     */
    public static NthFunctionParams parseNthFunction(String expression, boolean allowSelector) {
      int a, b;
      // will contain either null or the group name
      String group = null;

      // " of " is looked for in a lower-cased copy. The group keeps its case from the original,
      // while the An+B part is taken lower-cased. For example, "2N+1 of Chapter" gives a=2, b=1,
      // group "Chapter".
      String expr = expression.trim();
      int split_idx = -1;
      if (allowSelector) {
        String copy = expr.toLowerCase();
        // An index above 0 requires text before " of ". Without allowSelector nothing is
        // lower-cased, so "EVEN" is parsed as a number and fails with null.
        if ((split_idx = copy.indexOf(" of ")) > 0) {
          group = expr.substring(split_idx + 4).trim();
          expr = copy.substring(0, split_idx).trim();
        }
      }
      if (expr.equals("even")) {
        a = 2;
        b = 0;
      } else if (expr.equals("odd")) {
        a = 2;
        b = 1;
      } else {
        // A sign separated from its number by a space at the start, as in "+ 3", is rejected.
        if (expr.startsWith("+ ") || expr.startsWith("- ")) {
          return null;
        }
        a = 0;
        b = 0;
        // The loop splits at every '+' or '-' after the first character. For "-2n+3" the terms are
        // "-2n" (a=-2) and "+3" (b=3). For "3n - 1" they are "3n" and "-1". A later term of the
        // same kind overwrites an earlier one, so "n+1+2" gives b=2.
        do {
          // extract a term
          int e = expr.length();

          int idx = expr.indexOf('+', 1);
          if (idx > -1 && idx < e) {
            e = idx;
          }
          idx = expr.indexOf('-', 1);
          if (idx > -1 && idx < e) {
            e = idx;
          }
          // The '+' signs are dropped, and a '-' followed by spaces is joined to its number.
          String term = expr.substring(0, e).replaceAll("\\+", "").replaceAll("\\-[\\ ]*", "-").trim();

          // transform one term into an "a" value for "a*n" or a "b" value for
          // constant.
          if (term.endsWith("n")) {
            // coefficient of n
            String astr = term.substring(0, term.length() - 1);
            // "n" and "+n" give a=1, "-n" gives a=-1, and any other coefficient must parse as an
            // int or the whole expression is null.
            if (astr.length() == 0) {
              a = 1;
            } else if (astr.equals("-")) {
              a = -1;
            } else {
              try {
                a = Integer.parseInt(astr);
              } catch (NumberFormatException oe) {
                return null;
              }
            }
          } else {
            // constant term
            try {
              b = Integer.parseInt(term);
            } catch (NumberFormatException oe) {
              return null;
            }
          }
          // The rest starts at the sign that ended this term, which the next term keeps.
          expr = expr.substring(e);
        } while (expr.length() > 0);
      }
      if (split_idx >= 0 && group != null) {
        if (group.length() > 0) {
          return new NthFunctionParams(a, b, group);
        } else {
          return null;
        }
      } else {
        return new NthFunctionParams(a, b);
      }
    }

    @Override
    public boolean coversPseudoClass(final int param, Parameterized values) {
      // With a=0 only the exact position b matches. Otherwise the position must be b plus a
      // non-negative multiple of a. For 2n+1, position 5 gives d=4 and n=2, so it matches. For
      // -n+3, position 4 gives n=-1, so it does not.
      if (a == 0) {
        return param == b;
      }
      int d = param - b;
      if (d % a != 0) {
        return false;
      }
      d /= a;
      return d >= 0;
    }

    public static class NthFunctionParams {
      public NthFunctionParams(int a, int b) {
        this(a, b, null);
      }

      public NthFunctionParams(int a, int b, String group) {
        this.a = a;
        this.b = b;
        this.group = group;
      }

      private final int a;
      private final int b;
      private final String group;

      public int getA() {
        return a;
      }

      public int getB() {
        return b;
      }

      public String getGroup() {
        return group;
      }
    }
  }

  /**
   * A general nth-child evaluator. The factories below return shared shortcuts when the parameters
   * allow it.
   */
  private static class NthChildEvaluator extends AbstractNthPseudoClass {
    protected enum SiblingType {
      FIRST,
      LAST,
      ONLY
    }

    final SiblingType siblingType;
    final boolean ofType;

    public static PseudoClassEvaluator createNthChildEvaluator(String param, boolean last, boolean ofType) {
      NthFunctionParams args = parseNthFunction(param, false);
      if (args == null) {
        return FALSE_EVALUATOR;
      }
      return createNthChildEvaluator(args.getA(), args.getB(), last, ofType);
    }

    public static PseudoClassEvaluator createNthChildEvaluator(int a, int b, boolean last, boolean ofType) {
      // of-type variants and b of 2 or more always get the general evaluator. The shared even/odd
      // and first-child evaluators count every element sibling regardless of name and cannot start
      // past position 1.
      if (ofType || b >= 2) {
        // handled by the general implementation below
      } else if (!last && a == 2) {
        // match elems at position a and b (odd: b=1, even: b=0)
        if (b % 2 == 0) {
          return NTH_CHILD_EVEN_EVALUATOR;
        } else {
          return NTH_CHILD_ODD_EVALUATOR;
        }
      } else if (a == 0 && b == 1) {
        if (!last) {
          return FIRST_CHILD_EVALUATOR;
        } else {
          return LAST_CHILD_EVALUATOR;
        }
      } else if (a == 1) {
        // n+b with b < 2 matches every position.
        return TRUE_EVALUATOR;
      }
      return new NthChildEvaluator(a, b, last ? SiblingType.LAST : SiblingType.FIRST, ofType);
    }

    private NthChildEvaluator(int a, int b, SiblingType last, boolean ofType) {
      super(a, b);
      this.siblingType = last;
      this.ofType = ofType;
    }

    /**
     * Counts the position of the element among its siblings (of the same name
     * if {@code ofType} is set) and tests it against the expression. For
     * {@link SiblingType#ONLY} all such siblings are counted.
     */
    @Override
    boolean matches(Element el, MutationEvent mut) {
      Element e = el;
      // ONLY starts at the parent's first element child and counts forward over all qualifying
      // siblings. With a=0 and b=1 it matches when exactly one sibling has that name.
      final boolean reverse = siblingType == SiblingType.ONLY;
      if (reverse && el.getParentNode() != null) {
        Node n = el.getParentNode().getFirstChild();
        while (n != null) {
          if (n.getNodeType() == Node.ELEMENT_NODE) {
            e = (Element) n;
            break;
          }
          n = n.getNextSibling();
        }
      }
      int pos = 0;
      Node sib = ModificationData.removedChildNode(mut);
      do {
        if (!ofType || e.getNodeName().equals(el.getNodeName())) {
          ++pos;
        }
        // FIRST counts el and the siblings before it, so the first element is position 1. LAST and
        // ONLY count el and the siblings after it.
        if (siblingType != SiblingType.FIRST) {
          e = walkNext(e, mut, sib);
        } else {
          e = walkPrevious(e, mut, sib);
        }
      } while (e != null);
      // Passing null values is fine here, because the position test ignores them.
      return coversPseudoClass(pos, null);
    }

    /**
     * Routes every sibling whose position may be affected by the changed node.
     */
    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      final Node changed = ModificationData.affectedNode(mut);
      if (changed == null || changed.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      final Element chg = (Element) changed;
      Element e = null;
      switch (siblingType) {
        // An insertion or removal shifts the positions of the siblings after it for FIRST, before
        // it for LAST, and of all siblings for ONLY. The changed element itself is skipped.
        case FIRST: {
          e = findNextElement(chg, mut);
          break;
        }
        case LAST: {
          e = findPreviousElement(chg, mut);
          break;
        }
        case ONLY: {
          e = null;
          final Node parent = chg.getParentNode();
          if (parent != null) {
            Node n = parent.getFirstChild();
            while (n != null) {
              if (n.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) n;
                break;
              }
              n = n.getNextSibling();
            }
          }
        }
      }
      final Node sib = ModificationData.removedChildNode(mut);
      while (e != null) {
        if (e != chg) {
          routeChange(mut, e, changedOn, changedOff);
        }
        if (siblingType != SiblingType.LAST) {
          e = walkNext(e, mut, sib);
        } else {
          e = walkPrevious(e, mut, sib);
        }
      }
    }
  }

  private static class OnlyOfTypeEvaluator extends NthChildEvaluator {
    @Override
    boolean watchesChange(int type) {
      // A rename changes which siblings share a name, so it is watched in addition to insertions
      // and removals.
      return type == ModificationData.INSERTED || type == ModificationData.REMOVED
          || type == ModificationData.RENAME_ELEMENT;
    }

    public OnlyOfTypeEvaluator() {
      super(0, 1, SiblingType.ONLY, true);
    }
  }

  /**
   * Matches an element that has no preceding element sibling. It is also the base class for the
   * sibling walks that go through ModificationData.
   */
  private static class FirstChildEvaluator extends PseudoClassEvaluator {

    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.INSERTED || type == ModificationData.REMOVED;
    }

    /**
     * @param el
     * @return the previous element sibling of the element or {@code null}
     */
    Element findPreviousElement(Element el, MutationEvent mut) {
      return walkPrevious(el, mut, ModificationData.removedChildNode(mut));
    }

    Element walkPrevious(Element el, MutationEvent mut, Node sib) {
      Node n = el;
      do {
        n = ModificationData.getPreviousSibling(mut, n, sib);
      } while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
      return (Element) n;
    }

    Element findNextElement(Element el, MutationEvent mut) {
      return walkNext(el, mut, ModificationData.removedChildNode(mut));
    }

    Element walkNext(Element el, MutationEvent mut, Node sib) {
      Node n = el;
      do {
        n = ModificationData.getNextSibling(mut, n, sib);
      } while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
      return (Element) n;
    }

    @Override
    boolean matches(Element el, MutationEvent mut) {
      return findPreviousElement(el, mut) == null;
    }

    // the element following the changed node may start or stop matching
    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      final Node prev_anchor = ModificationData.affectedNode(mut);
      if (prev_anchor == null || prev_anchor.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      Element next = findNextElement((Element) prev_anchor, mut);
      if (next != null) {
        routeChange(mut, next, changedOn, changedOff);
      }
    }
  }

  private static final class LastChildEvaluator extends FirstChildEvaluator {
    @Override
    final Element findPreviousElement(Element el, MutationEvent mut) {
      // The two lookups are swapped, so the inherited matches() means "no following element
      // sibling" and collectChanges routes the preceding element.
      return super.findNextElement(el, mut);
    }

    @Override
    final Element findNextElement(Element el, MutationEvent mut) {
      return super.findPreviousElement(el, mut);
    }
  }

  private static final class OnlyChildEvaluator extends FirstChildEvaluator {
    @Override
    final boolean matches(Element el, MutationEvent mut) {
      // Both checks use the same event, derived for el's parent, so they judge one tree state.
      MutationEvent x = ModificationData.eventForParent(mut, ModificationData.getParentNode(mut, el));
      return FIRST_CHILD_EVALUATOR.matches(el, x) && LAST_CHILD_EVALUATOR.matches(el, x);
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      final Node changed = ModificationData.affectedNode(mut);
      if (changed == null || changed.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      Element chg = (Element) changed;

      // At most one neighbour can start or stop being an only child: the element before the
      // change, or failing that, the one after it.
      Element e = findPreviousElement(chg, mut);
      if (e == null) {
        e = findNextElement(chg, mut);
      }
      if (e != null) {
        routeChange(mut, e, changedOn, changedOff);
      }
    }

  }

  /**
   * Matches elements at an even position among their element siblings.
   */
  private static class NthChildEvenEvaluator extends FirstChildEvaluator {

    @Override
    boolean matches(Element el, MutationEvent mut) {
      Node sib = ModificationData.removedChildNode(mut);
      Element e = el;
      int pos = 0;
      // The position counts all element siblings up to and including el, regardless of name. The
      // third element gives pos 3 and is odd.
      do {
        ++pos;
        e = walkPrevious(e, mut, sib);
      } while (e != null);
      return pos % 2 == 0;
    }

    // all following siblings alternate between matching and not matching
    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      final Node changed = ModificationData.affectedNode(mut);
      if (changed == null || changed.getNodeType() != Node.ELEMENT_NODE) {
        return;
      }
      final Node sib = ModificationData.removedChildNode(mut);
      Element e = walkNext((Element) changed, mut, sib);
      if (e != null) {
        // Every following sibling is added to exactly one set. Only the first one is evaluated, on
        // the current tree and as even also for odd, which swaps the sets. The rest alternate from
        // it, because positions shift by one.
        boolean on = NTH_CHILD_EVEN_EVALUATOR.matches(e, null);
        do {
          if (on) {
            changedOn.add(e);
          } else {
            changedOff.add(e);
          }
          e = walkNext(e, mut, sib);
          on = !on;
        } while (e != null);
      }
    }
  }

  /**
   * Matches elements at an odd position among their element siblings.
   */
  private static final class NthChildOddEvaluator extends NthChildEvenEvaluator {

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      return !super.matches(el, mut);
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
      // Odd is the negation of even, so the same walk with the two sets swapped sorts each sibling
      // correctly.
      super.collectChanges(mut, extent, altColors, backgroundColor, changedOff, changedOn);
    }
  }

  private static class CheckedEvaluator extends PseudoClassEvaluator {

    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.ATTRIBUTE_CHANGED;
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (el instanceof HTMLInputElement) {
        return ((HTMLInputElement) el).getChecked();
      }
      if (el instanceof HTMLOptionElement) {
        return ((HTMLOptionElement) el).getSelected();
      }
      return false;
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      if ("checked".equals(mut.getAttrName())) {
        // The DOM MutationEvent attrChange values are 1 for modification, 2 for addition and 3 for
        // removal. Adding "checked" turns the match on, removing it turns it off, and changing its
        // value does nothing.
        if (mut.getAttrChange() == 2) {
          return +1;
        }
        if (mut.getAttrChange() == 3) {
          return -1;
        }
      }
      return 0;
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  private static class EnabledEvaluator extends PseudoClassEvaluator {
    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.ATTRIBUTE_CHANGED;
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (el instanceof HTMLInputElement) {
        return !((HTMLInputElement) el).getDisabled();
      }
      if (el instanceof HTMLTextAreaElement) {
        return !((HTMLTextAreaElement) el).getDisabled();
      }
      if (el instanceof HTMLSelectElement) {
        return !((HTMLSelectElement) el).getDisabled();
      }
      if (el instanceof HTMLButtonElement) {
        return !((HTMLButtonElement) el).getDisabled();
      }
      return false;
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      if ("disabled".equals(mut.getAttrName())) {
        // Adding "disabled" turns ":enabled" off, and removing it turns ":enabled" on.
        if (mut.getAttrChange() == 2) {
          return -1;
        }
        if (mut.getAttrChange() == 3) {
          return +1;
        }
      }
      return 0;
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  private static class DisabledEvaluator extends PseudoClassEvaluator {
    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.ATTRIBUTE_CHANGED;
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (el instanceof HTMLInputElement) {
        return ((HTMLInputElement) el).getDisabled();
      }
      if (el instanceof HTMLTextAreaElement) {
        return ((HTMLTextAreaElement) el).getDisabled();
      }
      if (el instanceof HTMLSelectElement) {
        return ((HTMLSelectElement) el).getDisabled();
      }
      if (el instanceof HTMLButtonElement) {
        return ((HTMLButtonElement) el).getDisabled();
      }
      return false;
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      if ("disabled".equals(mut.getAttrName())) {
        // Adding "disabled" turns ":disabled" on, and removing it turns ":disabled" off.
        if (mut.getAttrChange() == 2) {
          return +1;
        }
        if (mut.getAttrChange() == 3) {
          return -1;
        }
      }
      return 0;
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  /**
   * Base for ":-ro-state". Unknown states never match.
   */
  private static class RoStateEvaluator extends PseudoClassEvaluator {
    protected static final String OPTIMAL = "optimal";
    protected static final String SUBOPTIMAL = "suboptimal";
    protected static final String WORSE = "worse";
    protected static final String SELECTED = "selected";

    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.ATTRIBUTE_CHANGED;
    }

    protected final String state;

    private RoStateEvaluator(String state) {
      this.state = state;
    }

    public static PseudoClassEvaluator createEvaluator(String state) {
      // Any state other than the four names gets the base class, which never matches.
      switch (state) {
        case OPTIMAL:
        case SUBOPTIMAL:
        case WORSE:
          return new RoMeterStateEvaluator(state);
        case SELECTED:
          return new RoSelectedEvaluator(state);
        default:
          return new RoStateEvaluator(state);
      }
    }

    @Override
    boolean matches(Element el, MutationEvent mut) {
      return false;
    }

    @Override
    void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  private static class RoSelectedEvaluator extends RoStateEvaluator {
    public RoSelectedEvaluator(String state) {
      super(state);
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (el instanceof HTMLOptionElement) {
        Element parent = (Element) el.getParentNode();
        if (parent instanceof HTMLOptGroupElement) {
          parent = (Element) parent.getParentNode();
        }
        if (parent instanceof HTMLSelectElement) {
          NodeList nodes = parent.getChildNodes();
          Node dflt = null;
          boolean multi_valued = ((HTMLSelectElement) parent).getMultiple();
          if (nodes != null) {
            // The scan runs from last to first, one optgroup level deep. In a single select the
            // first selected option met is the last one in document order. dflt ends as the first
            // option, and it wins only when none is selected.
            for (int i = nodes.getLength() - 1; i >= 0; --i) {
              Node child = nodes.item(i);
              if (child instanceof HTMLOptionElement) {
                if (!multi_valued) {
                  dflt = child;
                }
                if (((HTMLOptionElement) child).getSelected()) {
                  if (child == el) {
                    return true;
                  }
                  if (!multi_valued) {
                    return false;
                  }
                }
              } else if (child instanceof HTMLOptGroupElement) {
                NodeList subnodes = child.getChildNodes();
                if (subnodes != null) {
                  for (int o = subnodes.getLength() - 1; o >= 0; --o) {
                    Node subnode = subnodes.item(o);
                    if (subnode instanceof HTMLOptionElement) {
                      if (!multi_valued) {
                        dflt = subnode;
                      }
                      if (((HTMLOptionElement) subnode).getSelected()) {
                        if (subnode == el) {
                          return true;
                        }
                        if (!multi_valued) {
                          return false;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          // In a multiple select dflt stays null, so an option matches only when it is itself
          // selected.
          return dflt == el;
        }
      } else if (el instanceof HTMLInputElement) {
        return ((HTMLInputElement) el).getChecked();
      }
      return false;
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      if ("selected".equals(mut.getAttrName())
          || "checked".equals(mut.getAttrName())) {
        if (mut.getAttrChange() == 2) {
          return +1;
        }
        if (mut.getAttrChange() == 3) {
          return -1;
        }
      }
      return 0;
    }

  }

  /**
   * Matches a "meter" element whose value falls in the region the state names, relative to low,
   * high and optimum.
   */
  private static class RoMeterStateEvaluator extends RoStateEvaluator {
    private static final String METER_TAG = "meter";
    private static final String VALUE_ATTR = "value";
    private static final String OPTIMUM_ATTR = "optimum";
    private static final String HIGH_ATTR = "high";
    private static final String LOW_ATTR = "low";
    private static final String MAX_ATTR = "max";
    private static final String MIN_ATTR = "min";

    private RoMeterStateEvaluator(String state) {
      super(state);
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (el instanceof HTMLElement && (el.getTagName().equalsIgnoreCase(METER_TAG))) {
        // Defaults: min is 0, max is 1, low is min, high is max, optimum is the midpoint and value
        // is 0. low and high take their defaults from min and max before clamping.
        float min = readFloatAttribute(el, MIN_ATTR, 0f);
        float max = readFloatAttribute(el, MAX_ATTR, 1.0f);
        float low = readFloatAttribute(el, LOW_ATTR, min);
        float high = readFloatAttribute(el, HIGH_ATTR, max);
        float optimum = readFloatAttribute(el, OPTIMUM_ATTR, midpointOf(el, min, max));
        float value = readFloatAttribute(el, VALUE_ATTR, 0f);
        // An empty or inverted range matches no state.
        if (max <= min) {
          return false;
        }
        if (high > max) {
          high = max;
        }
        if (low < min) {
          low = min;
        }
        if (optimum < min) {
          optimum = min;
        }
        if (optimum > max) {
          optimum = max;
        }
        if (value < min) {
          value = min;
        }
        if (value > max) {
          value = max;
        }
        // With min 0, max 100, low 30, high 70 and optimum 50: value 50 is optimal and value 80 is
        // suboptimal. With optimum 90 instead, value 20 is worse.
        switch (state) {
          case SUBOPTIMAL: {
            return (optimum >= low && optimum <= high && (value < low || value > high))
                || (optimum < low && value > low && value <= high) || (optimum > high && value < high && value >= low);
          }
          case WORSE: {
            return (optimum < low && value > high) || (optimum > high && value < low);
          }
          case OPTIMAL: {
            return (optimum >= low && optimum <= high && value >= low && value <= high)
                || (optimum < low && value <= low) || (optimum > high && value >= high);
          }
          default:
            return false;
        }
      }
      return false;
    }

    private float midpointOf(Element el, float min, float max) {
      // With max 1 and min 0 the midpoint is 0.5. An empty or inverted range gives min.
      return (max > min) ? (min + max) / 2f : min;
    }

    private float readFloatAttribute(Element el, String name, float dflt) {
      final String attr = el.getAttribute(name);
      // A null result and any parse failure both give dflt. Float.parseFloat ignores surrounding
      // whitespace and accepts forms such as "1e2".
      if (attr != null) {
        try {
          return Float.parseFloat(attr);
        } catch (Exception any) {
          // unparsable values fall back to the default
        }
      }
      return dflt;
    }
  }

  /**
   * Matches elements whose computed role is one of a comma-separated list.
   */
  private static class RoRoleEvaluator extends PseudoClassEvaluator {
    private final Collection<String> roles;

    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.ATTRIBUTE_CHANGED;
    }

    private RoRoleEvaluator(String rolestring) {
      // Without a comma the single trimmed string is kept even if blank. With commas, blank items
      // are dropped, so " button , , link" becomes [button, link]. Roles compare exactly,
      // including case.
      if (!rolestring.contains(",")) {
        this.roles = Collections.singleton(rolestring.trim());
      } else {
        String[] items = rolestring.split(",");
        this.roles = new ArrayList<>(items.length);
        for (String s : items) {
          String role = s.trim();
          if (!role.isEmpty()) {
            this.roles.add(role);
          }
        }
      }
    }

    public static PseudoClassEvaluator createEvaluator(String rolestring) {
      return new RoRoleEvaluator(rolestring);
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      if (!(el instanceof RoleProvider)) {
        return false;
      }
      final String role = ((RoleProvider) el).computeRole();
      // An element without a computed role never matches.
      return role != null && roles.contains(role);
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

  private static final class ScopeEvaluator extends RootEvaluator {
    /**
     * The scoping element, or {@code null} to use the document element.
     */
    private final Element scopeElement;

    /**
     * Unlike RootEvaluator, every change type is watched.
     */
    @Override
    boolean watchesChange(int type) {
      return true;
    }

    public ScopeEvaluator(Element scopeCtx) {
      this.scopeElement = scopeCtx;
    }

    /**
     * Returns the scoping element if one was given, otherwise the document
     * element.
     */
    @Override
    protected Element rootElement(Element el) {
      // A null scope element falls back to the document element, so ":scope" then behaves like
      // ":root".
      return scopeElement != null ? scopeElement : super.rootElement(el);
    }

  }

  private static class RootEvaluator extends PseudoClassEvaluator {

    @Override
    boolean watchesChange(int type) {
      return type == ModificationData.INSERTED || type == ModificationData.REMOVED;
    }

    @Override
    final boolean matches(Element el, MutationEvent mut) {
      final Element root = rootElement(el);
      // The && terms bind tighter than ||, so el == root alone is enough. Otherwise a mutation is
      // needed: a removal whose event type hashes to ModificationData.REMOVED, whose removed node
      // is el, and which removes it from the root's own parent.
      return mut != null && (mut.getType().hashCode() == ModificationData.REMOVED)
              && root.getParentNode() == ModificationData.removedParent(mut)
              && el == ModificationData.removedNode(mut) || el == root;
    }

    protected Element rootElement(Element el) {
      // This requires el to have an owner document.
      return el.getOwnerDocument().getDocumentElement();
    }

    @Override
    final int evaluateChange(MutationEvent mut, Element el) {
      // This reacts only when el is itself the changed node and the mutation's related node is
      // el's owner document. That means el was inserted or removed as a direct child of the
      // document.
      if (el != ModificationData.affectedNode(mut) || el.getOwnerDocument() != ModificationData.affectedParent(mut)) {
        return 0;
      }
      int type = mut.getType().hashCode();
      if (type == ModificationData.REMOVED) {
        return -1;
      }
      if (type == ModificationData.INSERTED) {
        return +1;
      }
      return 0;
    }

    @Override
    final void collectChanges(MutationEvent mut, DomStyleHelper extent, Map<String, String> altColors,
        String backgroundColor, Set<Element> changedOn, Set<Element> changedOff) {
    }

  }

}
