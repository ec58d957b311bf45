/*
 * Decides whether an element's pseudo-elements produce generated content, and builds the box for a
 * formatted first letter. Each GeneratedRule wraps one pseudo-element combination, fetches the
 * element's computed style for it and tests its content value; subclasses add list-item, footnote
 * or sidenote conditions. The static rule arrays and has/matches helpers run these tests over
 * groups of pseudo-elements. attachGeneratedContent finds the nearest ancestor with a first-letter
 * style and descends to the first text box. It then cuts the leading letter with its punctuation,
 * records everything in a BoxLinkage kept on that ancestor, and asks the box tree builder for the
 * first-letter box. computeFootnoteStyle later reads that linkage back through a box's strut.
 */
package com.dallator.xml.core.view.layout;


import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorConstants;
import com.dallator.util.TextUtils;
import com.dallator.util.TextUtils.CharPredicate;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.CascadeResolver;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.BoxLinkage;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.liststyle.ListItemLayout;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * Support for before/after content generation and formatted first-letters
 */
public final class GeneratedContent extends BoxContextHolder implements SelectorConstants {
    public static final PseudoClassCombination BEFORE = PseudoClassCombination.BEFORE;
    public static final PseudoClassCombination AFTER = PseudoClassCombination.AFTER;
    public static final PseudoClassCombination MARKER = PseudoClassCombination.MARKER;
    public static final PseudoClassCombination FIRST_LETTER = PseudoClassCombination.FIRST_LETTER;
    public static final PseudoClassCombination FOOTNOTE_CALL = PseudoClassCombination.FOOTNOTE_CALL;
    public static final PseudoClassCombination FOOTNOTE_MARKER = PseudoClassCombination.FOOTNOTE_MARKER;
    public static final PseudoClassCombination FIRST_LINE = PseudoClassCombination.create("first-line");
    /*
     * Line-number and open/close marker pseudo-elements have no name in the style parser, so no box
     * is created for them. These are the empty combination, which no box carries: hasPseudo is
     * only ever compared against them, and those branches stay inert.
     */
    public static final PseudoClassCombination LINE_NUMBER = PseudoClassCombination.create();
    public static final PseudoClassCombination OPEN = LINE_NUMBER;
    public static final PseudoClassCombination CLOSE = LINE_NUMBER;
    public static final PseudoClassCombination RO_PAGE_FLOAT_ANCHOR_PSEUDO = PseudoClassCombination.RO_PAGE_FLOAT_ANCHOR;
    public static final PseudoClassCombination RO_BEFORE_PSEUDO = PseudoClassCombination.RO_BEFORE;
    public static final PseudoClassCombination RO_AFTER_PSEUDO = PseudoClassCombination.RO_AFTER;
    public static final PseudoClassCombination RO_AFTER_BREAK_PSEUDO = PseudoClassCombination.RO_AFTER_BREAK;
    public static final PseudoClassCombination RO_BEFORE_BREAK_PSEUDO = PseudoClassCombination.RO_BEFORE_BREAK;
    public static final PseudoClassCombination RO_SIDENOTE_CALL_PSEUDO = PseudoClassCombination.RO_SIDENOTE_CALL;
    public static final PseudoClassCombination RO_SIDENOTE_MARKER_PSEUDO = PseudoClassCombination.RO_SIDENOTE_MARKER;

    /**
     * The outside pseudo-elements come in pairs, one ending in the -ro- name and one in the plain
     * name, and each has its own rule below. hasOutsidePseudo and OUTSIDE_RULES cover all five
     * outside combinations.
     */
    public static final PseudoClassCombination OUTSIDE_BEFORE_PSEUDO =
        PseudoClassCombination.create("-ro-outside", "-ro-before");
    public static final PseudoClassCombination OUTSIDE_BEFORE_PLAIN_PSEUDO =
        PseudoClassCombination.create("-ro-outside", "before");
    public static final PseudoClassCombination OUTSIDE_PSEUDO =
        PseudoClassCombination.RO_OUTSIDE;
    /** The ::-ro-outside box, which wraps the element's box and its outside pseudo boxes. */
    public static final PseudoClassCombination WRAPPER = OUTSIDE_PSEUDO;
    public static final PseudoClassCombination OUTSIDE_AFTER_PSEUDO =
        PseudoClassCombination.create("-ro-outside", "after");
    public static final PseudoClassCombination OUTSIDE_AFTER_STATIC_PSEUDO =
        PseudoClassCombination.create("-ro-outside", "-ro-after");
    public static final PseudoClassCombination STATIC_BEFORE_FORM_PSEUDO =
        PseudoClassCombination.create("-ro-static-form", "-ro-before");
    public static final PseudoClassCombination STATIC_AFTER_FORM_PSEUDO =
        PseudoClassCombination.create("-ro-static-form", "-ro-after");

    /**
     * Each rule tests one combination. FootnoteRule, SidenoteRule and ListItemRule put a condition
     * on the parent style in front of the shared content test.
     */
    public static final GeneratedRule BEFORE_GENERATED_RULE = new GeneratedRule(BEFORE);
    public static final GeneratedRule AFTER_GENERATED_RULE = new GeneratedRule(AFTER);
    public static final GeneratedRule LIST_ITEM_RULE = new ListItemRule(MARKER);
    public static final GeneratedRule FIRST_LETTER_GENERATED_RULE = new GeneratedRule(FIRST_LETTER);
    public static final GeneratedRule FOOTNOTE_CALL_GENERATED_RULE = new FootnoteRule(FOOTNOTE_CALL);
    public static final GeneratedRule FOOTNOTE_MARKER_GENERATED_RULE = new FootnoteRule(FOOTNOTE_MARKER);
    public static final GeneratedRule SIDENOTE_CALL_RULE = new SidenoteRule(RO_SIDENOTE_CALL_PSEUDO);
    public static final GeneratedRule SIDENOTE_MARKER_RULE = new SidenoteRule(RO_SIDENOTE_MARKER_PSEUDO);
    public static final GeneratedRule RO_BEFORE_RULE = new GeneratedRule(RO_BEFORE_PSEUDO);
    public static final GeneratedRule RO_AFTER_RULE = new GeneratedRule(RO_AFTER_PSEUDO);
    public static final GeneratedRule RO_AFTER_BREAK_RULE = new GeneratedRule(RO_AFTER_BREAK_PSEUDO);
    public static final GeneratedRule RO_BEFORE_BREAK_RULE = new GeneratedRule(RO_BEFORE_BREAK_PSEUDO);
    public static final GeneratedRule OUTSIDE_BEFORE_RULE = new GeneratedRule(OUTSIDE_BEFORE_PSEUDO);
    public static final GeneratedRule OUTSIDE_BEFORE_GENERATED_RULE = new GeneratedRule(OUTSIDE_BEFORE_PLAIN_PSEUDO);
    public static final GeneratedRule OUTSIDE_RULE = new GeneratedRule(OUTSIDE_PSEUDO);
    public static final GeneratedRule OUTSIDE_AFTER_RULE = new GeneratedRule(OUTSIDE_AFTER_PSEUDO);
    public static final GeneratedRule OUTSIDE_AFTER_GENERATED_RULE = new GeneratedRule(OUTSIDE_AFTER_STATIC_PSEUDO);

    public static final GeneratedRule STATIC_BEFORE_RULE = new GeneratedRule(STATIC_BEFORE_FORM_PSEUDO);
    public static final GeneratedRule STATIC_AFTER_RULE = new GeneratedRule(STATIC_AFTER_FORM_PSEUDO);



    /**
     * Tested by hasListMarker, which stops at the first matching rule, so the order only decides
     * which style is looked up first. Unlike LEADING_RULES, this set also takes in the after
     * rules.
     */
    public static final GeneratedRule[] LIST_MARKER_RULES = new GeneratedRule[] {
        LIST_ITEM_RULE,
            FOOTNOTE_MARKER_GENERATED_RULE,
            SIDENOTE_MARKER_RULE,
            RO_BEFORE_RULE,
            BEFORE_GENERATED_RULE,
            AFTER_GENERATED_RULE,
            RO_AFTER_RULE
    };

    /**
     * The rules of the generated content before an element's own content, in the order in which
     * InlineWhiteSpaceCollapser's traversal visits them (marker, -ro-before, footnote marker,
     * sidenote marker, before).
     */
    public static final GeneratedRule[] LEADING_RULES = new GeneratedRule[] {
        LIST_ITEM_RULE,
        RO_BEFORE_RULE,
        FOOTNOTE_MARKER_GENERATED_RULE,
        SIDENOTE_MARKER_RULE,
        BEFORE_GENERATED_RULE
    };

    /**
     * The rules of the generated content after an element's own content, in traversal order
     * (after, -ro-after).
     */
    public static final GeneratedRule[] TRAILING_RULES = new GeneratedRule[] {
        AFTER_GENERATED_RULE,
        RO_AFTER_RULE
    };

    /**
     * Alias of FOOTNOTE_CALL_GENERATED_RULE; both names refer to the same rule object.
     */
    public static final GeneratedRule FOOTNOTE_CALL_RULE = FOOTNOTE_CALL_GENERATED_RULE;

    public static final GeneratedRule[] OUTSIDE_BEFORE_RULES = new GeneratedRule[] {
        OUTSIDE_BEFORE_RULE,
        OUTSIDE_BEFORE_GENERATED_RULE
    };

    public static final GeneratedRule[] OUTSIDE_AFTER_RULES = new GeneratedRule[] {
        OUTSIDE_AFTER_RULE,
        OUTSIDE_AFTER_GENERATED_RULE
    };

    public static final GeneratedRule[] OUTSIDE_RULES = new GeneratedRule[] {
        OUTSIDE_BEFORE_RULE,
        OUTSIDE_BEFORE_GENERATED_RULE,
        OUTSIDE_RULE,
        OUTSIDE_AFTER_RULE,
        OUTSIDE_AFTER_GENERATED_RULE
    };

    /**
     * The last rule has no named constant, so it is reachable only through this array.
     */
    public static GeneratedRule[] LINK_BEFORE_RULES = new GeneratedRule[] {
        LIST_ITEM_RULE,
        FOOTNOTE_MARKER_GENERATED_RULE,
        SIDENOTE_MARKER_RULE,
        RO_BEFORE_RULE,
        BEFORE_GENERATED_RULE,
        STATIC_BEFORE_RULE,
        new GeneratedRule(PseudoClassCombination.create("link", "before")),
    };
    
    public static GeneratedRule[] AFTER_RULES = new GeneratedRule[] {
        AFTER_GENERATED_RULE,
        RO_AFTER_RULE,
        STATIC_AFTER_RULE,
    };

    public static GeneratedRule[] BEFORE_AFTER_RULES = new GeneratedRule[] {
        RO_BEFORE_RULE,
        RO_AFTER_RULE,
    };

    public static GeneratedRule[] BEFORE_AFTER_STATIC_RULES = new GeneratedRule[] {
        RO_BEFORE_RULE,
        RO_AFTER_RULE,
        STATIC_BEFORE_RULE,
        STATIC_AFTER_RULE,
    };

    public static GeneratedRule[] BREAK_RULES = new GeneratedRule[] {
        RO_AFTER_BREAK_RULE,
        RO_BEFORE_BREAK_RULE,
    };

    /**
     * Shared by firstWordOf. It matches punctuation only, so a letter, digit or space ends a skip.
     */
    public static final CharPredicate WORD_BREAK_FILTER = new CharTypeFilter();

    /**
     * Construct layout manager for the given box graph
     *
     * @param rc rendering context
     */
    public GeneratedContent(ViewRoot rc) {
        super(rc);
    }

    /**
     * Check for linkage to found generating ancestor, initialize or update linkage record,
     * {@link BoxLinkage}, with current information
     *
     * @param box the descendant of the potential generating ancestor
     */
    public void attachGeneratedContent(LayoutBox box) {
        // The ancestor is found first and then checked to be reachable only through first
        // content-bearing block containers. As a result, a box inside a later block never claims
        // the first letter.
        LayoutBox generating = findGeneratingAncestor(box);

        if (generating != null && isAncestorOf(box, generating)) {
            // an ancestor has generated content or an ::first-letter, check it out...
            BoxLinkage linkage = generating.getFirstLetterContext();

            // Created on first need and kept on the generating box, so every descendant that calls
            // here sees the same linkage.
            if (linkage == null) {
                // No linkage has been installed yet for generating box, install a new one
                linkage = new BoxLinkage(generating);
                generating.setFirstLetterContext(linkage);
            }

            LayoutBox linked = linkage.getLinkedBox();

            // When a different box asks, the record is reset and only the latest requester stays
            // linked. The same box calling again keeps its record.
            if (linked != null && box != linked) {
                // Linkage seems to have gone stale, a new box is
                // requesting linkage
                linkage.reset();
            }

            // This is the deepest first in-flow, non-generated box under box, and only if it is a
            // text box. It is null when that chain ends at a replaced box or a non-text box.
            InlineTextBox fragment = findFootnoteArea(box);
            InlineTextBox oldFragment = linkage.getFragment();

            // A changed text box makes the stored letter stale, so the record is reset before a
            // new cut is taken.
            if (oldFragment != null && fragment != oldFragment) {
                linkage.reset();
            }

            // The stored text is only a fallback, returned when the fragment's pseudo content does
            // not start at 0.
            String text = firstWordOf(fragment, linkage.getText());

            // With no text box or no text, no first-letter box is built, but the linkage stays
            // installed on the ancestor.
            if (fragment != null && text != null) {
                // An existing trailing box prevents a second first-letter box from being built for
                // the same linkage.
                if (linkage.getTrailingBox() == null) {
                    linkage.setLinkedBox(box);
                    // The strut ties the linked box back to this linkage. computeFootnoteStyle
                    // follows it from a box's body to reach the fragment and the owner's
                    // first-letter style.
                    box.getInlineFormattingData().setStrut(linkage);
                    linkage.setFragment(fragment);
                    linkage.setText(text);

                    // The first-letter style is non-null here, because findGeneratingAncestor
                    // returned this box for having one. Its float value decides the floated
                    // argument passed to the builder.
                    boolean floated = generating.getFirstLetterStyle().getValue(CssProperty.FLOAT).isFloated();

                    linkage.setTrailingBox(getBoxTreeBuilder().createFirstLetterBox(fragment, text, floated));
                }
            }
        }
    }

    private boolean isAncestorOf(LayoutBox descendant, LayoutBox generating) {
        if (descendant != null && generating != null) {
            if (descendant == generating) {
                return true;
            }

            LayoutBox parent = descendant;

            // Climbs only while the current box is the first content-bearing block container among
            // its siblings. So the result is true only when every box on the path up to generating
            // holds that place, and a box that is not a block container stops the climb at once.
            // For example, a paragraph after an empty div still counts as first, because the div
            // has no inline content and is passed over.
            while (parent != null && parent != generating && isPrecedingSibling(parent)) {
                parent = parent.getParent();
            }

            return parent == generating;
        }

        return false;
    }

    private boolean isPrecedingSibling(LayoutBox descendant) {
        LayoutBox parent = descendant.getParent();

        if (parent != null) {
            LayoutBox sibling = parent.getFirstChild();

            // Answers at the first in-flow block container whose findFirst finds an in-flow,
            // non-empty, non-block-level box. The answer is true only if that sibling is
            // descendant itself; if no sibling qualifies, the result is false.
            while (sibling != null) {
                if (sibling.isBlockContainer()) {
                    if (sibling.isInFlow()) {
                        LayoutBox found2 = sibling.findFirst((LayoutBox child)->child.isInFlow() && !child.isEmpty() && !child.isBlockLevel());

                        if (found2 != null) {
                            // no floats, non-empty, non-block peers...
                            return descendant == sibling;
                        }
                    }
                }

                sibling = sibling.getNextSibling();
            }
        }

        return false;
    }

    private String firstWordOf(LayoutBox box, String found) {
        if (box != null) {
            TextProperties tprops = box.getPseudoContent();
            // A fragment whose pseudo content starts past 0 is not at the start of its text, so
            // the letter cut earlier is kept.
            if (tprops.getStart() > 0) {
                return found;
            } else {
                String text = tprops.getLeadingTextWithLoad();

                // Null or empty text gives null, and attachGeneratedContent then builds no box.
                if (text != null && text.length() > 0) {
                    // find a word to use up to next word break or space

                    int token = TextUtils.skipMatching(text, 0, WORD_BREAK_FILTER);
                    int length = text.length();

                    // Leading punctuation is skipped; an index equal to the length means the text
                    // is punctuation only. Spaces are no punctuation here.
                    if (token == length) {
                        // The token is up to the entire length, use it all
                        return text.substring(0, token);
                    } else {
                        // The first letter is taken with the punctuation around it: for "\"A." the
                        // letter is at 1, token becomes 2 and the trailing "." is skipped, so
                        // "\"A." is returned; for "After" it is "A".
                        token++;  // don't want first character of next context

                        // For "A." the incremented token is 1, short of 2, so the next skip passes
                        // the "." and "A." is returned. For "A" alone the token reaches the length
                        // 1 and the whole text is returned.
                        if (token == length) {
                            // ignore trailing single space, use whole word
                            return text.substring(0, token);
                        } else {
                            // cut mid-token, second token of paragraph
                            token = TextUtils.skipMatching(text, token, WORD_BREAK_FILTER);
                            return text.substring(0, token);
                        }
                    }
                } // otherwise no text left
            }
        }

        return null;
    }

    /**
     * Only an element's own block-container box, not a pseudo-element box, can carry
     * ::first-letter. A style without declarations of its own (the element's style handed on when no
     * ::first-letter rule with declarations matched; the matcher marks those as inherited) is
     * reported as null, so an empty rule yields no first-letter box.
     */
    CascadedStyle findFirstLetterStyle(LayoutBox context) {
        if (context != null && context.isBlockContainer()) {
            if (context.getPseudo() == null) {
                Element element = context.getElement();

                if (element != null) {
                    CascadedStyle style = getLayoutContext().getComputedStyleFor(element, PseudoClassCombination.FIRST_LETTER);

                    if (style != null && style.isInherited()) {
                        return style;
                    }
                }
            }
        }

        return null;
    }

    /** The style of a ::marker box: its list item's ::marker style, or null when the item shows none. */
    CascadedStyle resolveMmPseudo(LayoutBox marker, CascadeResolver resolver) {
        Element element = marker.getElement();
        // The full ListItemRule test on CONTENT decides. A marker gets null when its item is not
        // display list-item, when content is none, or when content is normal with neither an image
        // nor a list-style-type value.
        return element != null && LIST_ITEM_RULE.matches(getLayoutContext(), element, CssProperty.CONTENT)
            ? LIST_ITEM_RULE.getRuleStyle(getLayoutContext(), element) : null;
    }

    CascadedStyle computeFootnoteStyle(LayoutBox call, CascadeResolver resolver) {
        if (call != null) {
            // Follows call body, then strut linkage, then fragment. It copies every property in
            // InitialValues.allProperties from the linkage owner's first-letter style for that
            // fragment. A missing body or strut gives null.
            LayoutBox callBody = call.getBody();

            if (callBody != null) {
                BoxLinkage linked = callBody.getInlineFormattingData().getStrut();

                if (linked != null) {
                    LayoutBox marker = linked.getFragment();
                    NodeDependencyCache contextProvider = null;
                    CSSStyledDocument doc = getLayoutContext();

                    // Without a document the context provider stays null and is passed on as null.
                    if (doc != null) {
                        contextProvider = doc.getDomStyleContext();
                    }

                    return resolver.copyPropertiesFrom(marker.getBoxInfo(), marker.getElement(),
                         linked.getOwner().getFirstLetterStyle(), InitialValues.allProperties,
                         contextProvider);
                }
            }
        }

        return null;
    }

    private LayoutBox findGeneratingAncestor(LayoutBox box) {
        LayoutBox ancestor = box;

        while (ancestor != null) {
            // The box itself is tested first, so a float or table cell with its own first-letter
            // style is returned. Otherwise such a box ends the search, and first-letter styles
            // above it never reach its content.
            if (ancestor.getFirstLetterStyle() != null) {
                return ancestor;
            } else if (ancestor.isFloated() || ancestor.isAbsolutelyPositioned() || ancestor.isTableCell()
                || ancestor.isInlineBlock() || ancestor.isFlexOrGridItem()) {
                break;
            } else {
                ancestor = ancestor.getParent();
            }
        }

        return null;
    }

    private InlineTextBox findFootnoteArea(LayoutBox descendant) {
        if (descendant != null) {
            LayoutBox parent = findChildBlock(descendant);

            if (parent != null) {
                // Keeps taking the first qualifying child until none is left. The result is the
                // deepest box on that first-child chain, and it is returned only if it is a text
                // box.
                for(;;) {
                    LayoutBox child = findChildBlock(parent);

                    if (child != null) {
                        parent = child;
                    } else {
                        break;
                    }
                }

                if (parent.isTextBox()) {
                    return (InlineTextBox) parent;
                }
            }
        }

        return null;
    }

    private LayoutBox findChildBlock(LayoutBox parent) {
        LayoutBox child = parent.getFirstChild();

        while (child != null) {
            // Out-of-flow, positioned and generated children are passed over. The first child that
            // passes decides the result, and a replaced one ends the descent with null.
            if (child.isInFlow() && !child.isPositioned() && !child.isGenerated()) {
                if (child.isReplaced()) {
                    return null;
                }

                return child;
            }

            child = child.getNextSibling();
        }

        return null;
    }

    /**
     * Return <code>true</code> if pseudo is ::marker and should be outside the list item
     */
    public static boolean isMarkerOutside(PseudoClassCombination pseudo, CascadedStyle s) {
        // Compared by reference, so only the MARKER constant itself qualifies.
        if (pseudo == MARKER) {
            CascadedStyle c = s.getParent();
            ComputedValue position = c.getValue(CssProperty.LIST_STYLE_POSITION);

            if (position.isIdentValue(CssKeyword.OUTSIDE)) {
                // The variable is reused: it now holds the float value of the parent style.
                position = c.getValue(CssProperty.FLOAT);

                // The marker counts as outside unless the parent floats as a footnote. In that
                // case only footnote-display block puts it outside; footnote-display inline, for
                // example, gives false.
                if (!position.isIdentValue(CssKeyword.FOOTNOTE)) {
                    return true;
                } else {
                    // is a footnote marker, may have a function value for the float property

                    ComputedValue display = c.getValue(CssProperty.FOOTNOTE_DISPLAY);

                    return display.isIdentValue(CssKeyword.BLOCK);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the content declaration of the style yields text;
     * with <code>nonEmpty</code> set, the text must not be empty
     */
    public static boolean hasNonEmptyContent(CascadedStyle s, boolean nonEmpty) {
        // Content none flattens to null and gives false. Content "" flattens to an empty string,
        // which gives true with nonEmpty false and false with nonEmpty true.
        CharSequence content = appendContentValue(s.getValue(CssProperty.CONTENT), null);

        if (content != null) {
            return nonEmpty ? content.length() > 0 : true;
        } else {
            return false;
        }
    }

    public static String generatedText(CascadedStyle generated) {
        CharSequence content = appendContentValue(generated.getValue(CssProperty.CONTENT), null);

        // Content that flattens to nothing yields the empty string, never null.
        return content != null ? content.toString() : "";
    }

    private static CharSequence appendContentValue(ComputedValue decl, CharSequence toAppend) {
        String text = null;

        // Flattens a content value into text, recursing into lists and appending to the
        // accumulator. None adds nothing, normal adds one space, other keywords and strings add
        // their string value, and any other kind of value adds "X". For example, a list of "Note "
        // and a value of another kind gives "Note X", while a list made only of none items leaves
        // the accumulator null.
        if (decl.isIdent()) {
            if (decl.isIdentValue(CssKeyword.NONE)) {
                return toAppend;
            } else if (decl.isIdentValue(CssKeyword.NORMAL)) {
                text = " ";
            } else {
                text = decl.getStringValue();
            }
        } else if (decl.isString()) {
            text = decl.getStringValue();
        } else if (decl.isValueList()) {
            for (int i = 0, n = decl.getItemCount(); i < n; i++) {
                toAppend = appendContentValue(decl.getItemAt(i), toAppend);
            }
        } else {
            text = "X";    // placeholder for any other construct
        }

        // The first piece is kept as the String itself. The second piece turns the accumulator
        // into a new StringBuilder that later pieces append to, so a String passed in is never
        // changed.
        if (text != null) {
            if (toAppend == null) {
                toAppend = text;
            } else {
                StringBuilder buffer;

                if (toAppend instanceof StringBuilder) {
                    buffer = (StringBuilder) toAppend;
                } else {
                    toAppend = buffer = new StringBuilder(toAppend.toString());
                }

                buffer.append(text);
            }
        }

        return toAppend;
    }

    public static boolean hasListMarker(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return matchesAnyRule(LIST_MARKER_RULES, doc, e, contentProperty);
    }

    public static boolean matchesAnyRule(GeneratedRule[] rules, CSSStyledDocument doc,
                                         Element e, CssProperty contentProperty) {
        // Stops at the first rule that matches; an empty array gives false.
        for (int i = 0; i < rules.length; i++) {
            if (rules[i].matches(doc, e, contentProperty)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasBeforeGenerated(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return BEFORE_GENERATED_RULE.matches(doc, e, contentProperty);
    }

    public static boolean hasAfterGenerated(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return AFTER_GENERATED_RULE.matches(doc, e, contentProperty);
    }

    public static boolean hasRoBefore(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return RO_BEFORE_RULE.matches(doc, e, contentProperty);
    }

    public static boolean hasRoAfter(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return RO_AFTER_RULE.matches(doc, e, contentProperty);
    }

    public static boolean matchesBeforeRule(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return matchesRule(BEFORE_GENERATED_RULE, doc, e, contentProperty);
    }

    public static boolean matchesAfterRule(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return matchesRule(AFTER_GENERATED_RULE, doc, e, contentProperty);
    }

    public static boolean matchesRoBefore(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return matchesRule(RO_BEFORE_RULE, doc, e, contentProperty);
    }

    public static boolean matchesRoAfter(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return matchesRule(RO_AFTER_RULE, doc, e, contentProperty);
    }

    private static boolean matchesRule(GeneratedRule rule, CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        // Unlike GeneratedRule.matches, this also requires BoxTreeBuilder.isInlineDisplay to
        // accept what getIdentValue(INLINE) returns for contentProperty's value, and only then
        // applies the content test.
        CascadedStyle ruleStyle = rule.getRuleStyle(doc, e);

        return BoxTreeBuilder.isInlineDisplay(
            ruleStyle.getValue(contentProperty).getIdentValue(CssKeyword.INLINE)) &&
                rule.hasContentMatch(ruleStyle, contentProperty);
    }

    public final static boolean hasOutsidePseudo(CSSStyledDocument doc, Element e) {
        // Asks the document directly through hasRenderableContent instead of a rule object, so no
        // content property is read here. Any one of the five outside combinations is enough.
        return doc.hasRenderableContent(e, OUTSIDE_BEFORE_PSEUDO) ||
            doc.hasRenderableContent(e, OUTSIDE_BEFORE_PLAIN_PSEUDO) ||
            doc.hasRenderableContent(e, OUTSIDE_PSEUDO) ||
            doc.hasRenderableContent(e, OUTSIDE_AFTER_PSEUDO) ||
            doc.hasRenderableContent(e, OUTSIDE_AFTER_STATIC_PSEUDO);
    }

    public final static boolean hasOutsideBeforeRule(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return OUTSIDE_BEFORE_RULE.matches(doc, e, contentProperty);
    }

    /**
     * Tests (-ro-outside, before); hasOutsideBeforeRule above tests (-ro-outside, -ro-before).
     */
    public final static boolean hasOutsideBeforeGenerated(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return OUTSIDE_BEFORE_GENERATED_RULE.matches(doc, e, contentProperty);
    }

    /**
     * Tests (-ro-outside, after); hasOutsideAfterRule below tests (-ro-outside, -ro-after).
     */
    public final static boolean hasOutsideAfterRuleFor(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return OUTSIDE_AFTER_RULE.matches(doc, e, contentProperty);
    }

    public final static boolean hasOutsideAfterRule(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
        return OUTSIDE_AFTER_GENERATED_RULE.matches(doc, e, contentProperty);
    }

    public static class GeneratedRule {
        private final PseudoClassCombination combination;

        GeneratedRule(PseudoClassCombination combination) {
            // A null combination fails here, at construction.
            this.combination = Objects.requireNonNull(combination);
        }

        public final PseudoClassCombination getCombination() {
            return combination;
        }

        /**
         * This is the only overridable step; matches and hasContentMatch reach it after
         * getRuleStyle. The base test rejects a missing style and content none, and subclasses run
         * their own condition in front of it.
         */
        public boolean matchesContent(CascadedStyle ruleStyle, CssProperty contentProperty) {
            return ruleStyle != null && !ruleStyle.getValue(contentProperty).isIdentValue(CssKeyword.NONE);
        }

        /**
         * Returns the empty string both when the rule does not match and when the content flattens
         * to nothing.
         */
        public final String contentText(CascadedStyle ruleStyle, CssProperty contentProperty) {
            return matchesContent(ruleStyle, contentProperty) ? generatedText(ruleStyle) : "";
        }

        public final boolean hasContentMatch(CascadedStyle ruleStyle, CssProperty contentProperty) {
            // After matchesContent, the content must also flatten to some text, possibly empty, so
            // a value list that flattens to nothing is rejected.
            return matchesContent(ruleStyle, contentProperty) ?
                hasNonEmptyContent(ruleStyle, false) : false;
        }

        public final CascadedStyle getRuleStyle(CSSStyledDocument doc, Element e) {
            return doc.getComputedStyleFor(e, getCombination());
        }

        public final boolean matches(CSSStyledDocument doc, Element e, CssProperty contentProperty) {
            return hasContentMatch(getRuleStyle(doc, e), contentProperty);
        }

        @Override
        public String toString() {
            return combination.toString();
        }
    }

    /**
     * Rule implementing special handling due to regular list items being handled
     * by generic list layout code, not generated-content
     */
    public static final class ListItemRule extends GeneratedRule {
        ListItemRule(PseudoClassCombination combination) {
            super(combination);
        }

        @Override
        public boolean matchesContent(CascadedStyle ruleStyle, CssProperty contentProperty) {
            // The parent of the pseudo style carries display and the list-style properties;
            // without a parent there is no marker.
            CascadedStyle s = ruleStyle != null ? ruleStyle.getParent() : null;

            if (s == null) {
                return false;
            }

            // confirm it is an li block...
            ComputedValue value = s.getValue(CssProperty.DISPLAY);

            if (!value.isIdentValue(CssKeyword.LIST_ITEM)) {
                return false;
            }

            if (!super.matchesContent(ruleStyle, contentProperty)) {
                return false;
            }

            // Read from CONTENT even when the caller passed another contentProperty. Any keyword
            // other than none and normal gives true.
            CssKeyword keyword = ruleStyle.getValue(CssProperty.CONTENT).getIdentValue();

            if (keyword == CssKeyword.NONE) {
                return false;
            }

            if (keyword != CssKeyword.NORMAL) {
                return true;
            }

            // With content normal, a marker is shown only through list-style-image or
            // list-style-type, as ListItemLayout judges them.
            if (ListItemLayout.isImageValue(s.getValue(CssProperty.LIST_STYLE_IMAGE))) {
                // graphic should be rendered
                return true;
            }

            value = s.getValue(CssProperty.LIST_STYLE_TYPE);

            return ListItemLayout.isTypeValue(value);
        }
    }

    /**
     * Rule for footnote markers
     */
    public static final class FootnoteRule extends GeneratedRule {
        FootnoteRule(PseudoClassCombination combination) {
            super(combination);
        }

        @Override
        public boolean matchesContent(CascadedStyle ruleStyle, CssProperty contentProperty) {
            CascadedStyle s = ruleStyle.getParent();

            if (s == null) {
                return false;
            }

            // confirm it is a footnote...
            ComputedValue value = s.getValue(CssProperty.FLOAT);
            // The parent's float must be the footnote keyword; after that, the base content test
            // applies.
            boolean isFootnote = value.isIdentValue(CssKeyword.FOOTNOTE);

            if (!isFootnote) {
                return false;
            }

            return super.matchesContent(ruleStyle, contentProperty);
        }
    }

    /**
     * Rule for sidenote calls/markers
     */
    public static final class SidenoteRule extends GeneratedRule {
        SidenoteRule(PseudoClassCombination combination) {
            super(combination);
        }

        @Override
        public boolean matchesContent(CascadedStyle ruleStyle, CssProperty contentProperty) {
            CascadedStyle s = ruleStyle.getParent();

            if (s == null) {
                return false;
            }

            // confirm it is a sidenote...
            ComputedValue value = s.getValue(CssProperty.FLOAT);
            // The parent's float must be the ro-sidenote function, so a footnote float does not
            // qualify here.
            boolean isFootnote = value.isFunction(CssFunction.RO_SIDENOTE);

            if (!isFootnote) {
                return false;
            }

            return super.matchesContent(ruleStyle, contentProperty);
        }
    }

    /**
     * Matches punctuation characters
     */
    static final class CharTypeFilter implements CharPredicate {
        @Override
        public boolean matches(char c) {
            // Uses ICU general categories. The five listed punctuation kinds match, but dash and
            // connector punctuation do not, so '-' and '_' end a skip. The char is widened to a
            // code point, so each half of a surrogate pair is typed as a surrogate and never
            // matches.
            switch (UCharacter.getType(c)) {
                case UCharacter.START_PUNCTUATION:
                case UCharacter.END_PUNCTUATION:
                case UCharacter.OTHER_PUNCTUATION:
                case UCharacter.INITIAL_PUNCTUATION:
                case UCharacter.FINAL_PUNCTUATION:
                    return true;
                default:
                    return false;
            }
        }
    }
}
