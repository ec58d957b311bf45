/*
 * Builds the text shown by boxes for CSS generated content by walking the view's content value and
 * appending each item to a StringBuffer that is only created once something is appended.
 * computeContent clears the reference flags and the leader string in GeneratedTextData, then
 * appendValues recurses through value lists and appendValue hands each item to a helper for
 * strings, quote codes, counters, leaders, target-counter(s), target-text or named strings.
 * updateTextValue computes ahead and caches the result, and readTextNodeData hands out that cached
 * result once and records it as the previous result. The next updateTextValue compares against
 * that previous result to decide whether to invalidate the view. fillLeader later repeats the
 * recorded leader string across a line fragment's width.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.boxData.GeneratedTextData;
import com.dallator.xml.core.view.css.crossreferences.CrossReferencesToolkit;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.CharacterData;

/**
 * This class handles formatting for boxes
 * created for generated text, such as auto-generated list items numerals.
 *
 */
public class GeneratedTextFormatter extends TextFormatter {

    /**
     * Result computed by updateTextValue and held for the next readTextNodeData, which returns it
     * and resets it to null so that later reads compute the content again.
     */
    private String cachedResult = null;

    /**
     * Returned by computeContent when a page margin or note box has no page box, or when no
     * content item appended anything.
     */
    static final String EMPTY = "";

    /**
     * Construct a formatter for the specified view.
     *
     * @param view the view
     */
    public GeneratedTextFormatter(BoxView view) {
        super(view);
    }

    /**
     * Whether the generated text references a target counter.
     *
     * @return boolean
     */
    public boolean hasTargetCounterReference() {
        // Set by appendTargetCounter and appendTargetCounters during the last computeContent, and
        // cleared at the start of each computeContent.
        return getView().getGeneratedTextData().isHasTargetCounterReference();
    }

    // target-counter(url string ident list-style-type)

    /**
     * Whether the generated text references a target text.
     *
     * @return boolean
     */
    public boolean hasTargetTextReference() {
        return getView().getGeneratedTextData().isHasTargetTextReference();
    }

    // target-text(url ident)

    /**
     * Get the width of the leader string, or 0 if there is none.
     *
     * @return double
     */
    public double getLeaderStringWidth() {
        String s = getView().getGeneratedTextData().getLeaderString();
        // The leader string is null when the content had no leader() item or when the leader
        // resolved to an empty string.
        return (s != null) ? getStringWidthDouble(s) : 0;
    }

    /**
     * Get the leader string.
     *
     * @return String
     */
    public String getLeaderString() {
        return getView().getGeneratedTextData().getLeaderString();
    }

    // leader(string)

    void updateListItemMarker() {
        super.updateListItemMarker();
        ensureTextPrepared();
        resetTextState();
    }

    /**
     * Calculate the text node for the current view.
     *
     * @return the text node
     * @see Formatter#computeTextNode()
     */
    public CharacterData computeTextNode() {
        // Generated text has no DOM character data behind it; its text is built by computeContent
        // from the CSS content value.
        return null;
    }

    /**
     * Get the text node for the current view.
     *
     * @return the text node
     * @see Formatter#getTextNode()
     */
    public CharacterData getTextNode() {
        return null;
    }

    private final short getNumericParameter(CSSValueImpl css, int index) {
        LexicalUnitImpl unit = (LexicalUnitImpl) css.getParameter(index);
        // A missing parameter yields 0 rather than failing.
        return (unit != null) ? unit.getStringNumericalValue() : 0;
    }

    private static final StringBuffer ensureBuffer(StringBuffer buffer) {
        // Creating the buffer only on demand lets appendValues return null when nothing was
        // appended, which computeContent turns into EMPTY.
        return (buffer != null) ? buffer : new StringBuffer();
    }

    private StringBuffer appendStringValue(CSSValueImpl css,
                                           StringBuffer buffer) {
        buffer = ensureBuffer(buffer);
        buffer.append(css.getStringValue());
        return buffer;
    }

    private StringBuffer appendContent(CSSValueImpl css,
                                       StringBuffer buffer) {
        // Codes 180 and 181 append a double quote, and 182 and 183 append nothing. Any other code
        // appends the string value, except code 4, which appends nothing and leaves the buffer
        // untouched.
        switch (css.getNumericalStringValue()) {
            case 180:
            case 181:
                buffer = ensureBuffer(buffer);
                buffer.append('\"');
                break;
            case 182:
            case 183:
                break;
            default:
                if (!css.isNumericalStringValue((short) 4)) {
                    buffer = ensureBuffer(buffer);
                    appendStringValue(css, buffer);
                }
        }
        return buffer;
    }

    // content : normal | none
    // | contentTypes+[string | uri | counter | attr | open-quote |
    // close-quote | no-open-quote | no-close-quote]*
    // contentTypes : string uri counter attr open-quote close-quote
    // no-open-quote no-close-quote

    private StringBuffer appendLeader(BoxView boxView, CSSValueImpl css,
                                      StringBuffer buffer) {
        // The keywords dotted, solid and space become ".", "_" and " ", and any other string is
        // used literally. An empty result appends nothing and is stored as null, so
        // getLeaderStringWidth then reports 0.
        String s = CrossReferencesToolkit.getParameter(
                css.getParameter(0), boxView);
        if (s.equals("dotted"))
            s = ".";
        else if (s.equals("solid"))
            s = "_";
        else if (s.equals("space"))
            s = " ";
        if (s.length() != 0) {
            buffer = ensureBuffer(buffer);
            buffer.append(s);
        } else
            s = null;
        // The stored leader string is what fillLeader later repeats across the fragment.
        getView().getGeneratedTextData().setLeaderString(s);
        return buffer;
    }

    // leader(string) where string is dotted | solid | space | <string>

    private StringBuffer appendTargetCounters(BoxView boxView,
                                              CSSValueImpl css,
                                              StringBuffer buffer) {
        // The flag is set before the counter manager is checked, so the dependency is reported
        // even when nothing can be resolved.
        getView().getGeneratedTextData().setHasTargetCounterReference(true);
        BoxView view = getView();
        CounterManager cm = view.viewRoot.getCounterManager();
        if (cm != null) {
            String s = CrossReferencesToolkit.getParameter(
                    css.getParameter(0), boxView);
            s = CrossReferencesToolkit.getCleanTargetReference(view, s);
            if (s != null && s.length() > 0) {
                String s1 = CrossReferencesToolkit.getParameter(
                        css.getParameter(1), boxView);
                String s2 = CrossReferencesToolkit.getParameter(
                        css.getParameter(2), boxView);
                // Parameter 0 is the target reference, 1 the counter name, 2 the separator and 3
                // the list style. An unknown anchor passes a null target view to getValuesStyled.
                short style = getNumericParameter(css, 3);
                BoxView targetView =
                        CrossReferencesToolkit.getAnchorBoxForName(
                                view.viewRoot, s);
                String result = cm.getValuesStyled(targetView, s1, s2, style);
                buffer = ensureBuffer(buffer);
                buffer.append(result);
            }
        }
        return buffer;
    }

    private StringBuffer appendTargetCounter(BoxView boxView,
                                             CSSValueImpl css,
                                             StringBuffer buffer) {
        getView().getGeneratedTextData().setHasTargetCounterReference(true);
        BoxView view = getView();
        CounterManager cm = view.viewRoot.getCounterManager();
        if (cm != null) {
            int result = 0;
            // These defaults mean that an empty reference, or one with no anchor box, still
            // appends the styled value 0 using style 257.
            short style = 257;
            String s = CrossReferencesToolkit.getParameter(
                    css.getParameter(0), boxView);
            s = CrossReferencesToolkit.getCleanTargetReference(view, s);
            if (s != null && s.length() > 0) {
                String s1 = CrossReferencesToolkit.getParameter(
                        css.getParameter(1), boxView);
                style = getNumericParameter(css, 2);
                BoxView targetView =
                        CrossReferencesToolkit.getAnchorBoxForName(
                                getView().viewRoot, s);
                if (targetView != null)
                    result = cm.getValueRaw(targetView, s1);
            }
            buffer = ensureBuffer(buffer);
            buffer.append(cm.styleCounter(result, style));
        }
        return buffer;
    }

    private StringBuffer appendCounter(BoxView boxView, CSSValueImpl css,
                                       StringBuffer buffer) {
        CounterImpl counter = (CounterImpl) css.getCounterValue();
        String s = counter.getIdentifier();
        s = ScopeToolkit.resolveAttrParameter(s, counter, boxView);
        String s1 = counter.getSeparator();
        short style = counter.getListStyleType();
        int result;
        // Everything is appended only when the counter name resolves and a counter manager exists.
        if (s != null) {
            CounterManager cm = getView().getViewRoot().getCounterManager();
            if (cm != null) {
                buffer = ensureBuffer(buffer);
                // A non-empty separator selects the nested form through getValuesStyled, except
                // for "pages", which appends nothing. The buffer has already been created at that
                // point, so the result becomes an empty string rather than null.
                if (s1 != null && s1.length() != 0) {
                    if (!s.equals("pages"))
                        buffer.append(cm.getValuesStyled(boxView, s, s1, style));
                } else {
                    result = 0;
                    if (s.equals("pages")) {
                        // "pages" takes the document's total page count instead of a scoped
                        // counter value.
                        result = cm.getTotalPagesCounter();
                    } else {
                        // A footnote marker takes its counter from the matching note call. The
                        // loop climbs to the nearest floated box, and reaching a page note box on
                        // the way ends the search with null, so the result stays 0.
                        if (boxView.isDOMGeneratedFootnoteMarkerPseudoElement()) {
                            // first find the footnote call's counter
                            BoxViewNode vn = boxView.getParent();
                            while (vn != null && !vn.isFloatedBoxView()) {
                                vn = vn.getParent();
                                if (vn != null && vn.isPageNoteBox())
                                    vn = null;
                            }
                            FloatedBoxView fbv = (FloatedBoxView) vn;
                            // next see if we have an actual call, too !
                            if (fbv != null) {
                                BoxViewNode cn = fbv.getNoteCall();
                                if (cn != null) {
                                    result = cm.getValueRaw(cn, s);
                                }
                            }
                        } else
                            result = cm.getValueRaw(boxView, s);
                    }
                    // Formatted with the list-style-type taken from the counter() value.
                    buffer.append(cm.styleCounter(result, style));
                }
            }
        }
        return buffer;
    }

    private StringBuffer appendTargetText(BoxView boxView,
                                          CSSValueImpl css,
                                          StringBuffer buffer) {
        // The flag is set even if the reference turns out empty or unresolved.
        getView().getGeneratedTextData().setHasTargetTextReference(true);
        String s = CrossReferencesToolkit.getParameter(
                css.getParameter(0), boxView);
        s = CrossReferencesToolkit.getCleanTargetReference(getView(), s);
        if (s != null && s.length() > 0) {
            String s1 = CrossReferencesToolkit.getParameter(
                    css.getParameter(1), boxView);
            BoxView targetView = CrossReferencesToolkit.getAnchorBoxForName(
                    getView().getViewRoot(), s);
            // Parameter 1 selects which text to take. A null result, which can come from the plain
            // text-content case, appends nothing.
            String result = getTargetText(targetView, s, s1);
            if (result != null) {
                buffer = ensureBuffer(buffer);
                buffer.append(result);
            }
        }
        return buffer;
    }

    private StringBuffer appendNamedString(BoxView boxView,
                                           CSSValueImpl css,
                                           StringBuffer buffer) {
        // Parameter 0 names the string, and the optional parameter 1 selects the position variant,
        // passed as null when absent.
        String s = css.getParameter(0).getStringValue();
        NamedStringManager nsm =
                getView().getViewRoot().getNamedStringManager();
        if (nsm != null) {
            LexicalUnit unit = css.getParameter(1);
            String s1 = (unit != null) ? unit.getStringValue() : null;
            buffer = ensureBuffer(buffer);
            buffer.append(nsm.getValue(boxView, s, s1));
        }
        return buffer;
    }
    // string(string [string | first | start | last])

    private StringBuffer appendValue(BoxView boxView, CSSValueImpl css,
                                     StringBuffer buffer) {
        // Code 19 appends the raw string value, 21 goes through appendContent, 23 through
        // appendCounter, and 32767 dispatches on the function name regardless of case. Unknown
        // names and any other codes append nothing.
        switch (css.getPrimitiveType()) {
            case 19:
                buffer = appendStringValue(css, buffer);
                break;
            case 21:
                buffer = appendContent(css, buffer);
                break;
            case 23:
                buffer = appendCounter(boxView, css, buffer);
                break;
            case 32767:
                String s = css.getStringValue();
                if ("leader".equalsIgnoreCase(s))
                    buffer = appendLeader(boxView, css, buffer);
                else if ("target-counters".equalsIgnoreCase(s))
                    buffer = appendTargetCounters(boxView, css, buffer);
                else if ("target-counter".equalsIgnoreCase(s))
                    buffer = appendTargetCounter(boxView, css, buffer);
                else if ("target-text".equalsIgnoreCase(s))
                    buffer = appendTargetText(boxView, css, buffer);
                else if ("string".equalsIgnoreCase(s))
                    buffer = appendNamedString(boxView, css, buffer);
                break;
        }
        return buffer;
    }

    /**
     * Expects a leader string recorded by appendLeader. For example, with leader "abc" (each char
     * 2 wide, 6 total), negativeMargin 14 and width 20: xoffset = 6 - 14 % 6 = 4 and
     * widthRemaining = 16. The suffix "bc" (4) is the longest that fits within 4, so xoffset
     * becomes 0. Two whole copies bring widthRemaining down to 4, and the prefix "ab" fills the
     * rest, giving "bcabcabcab".
     */
    void fillLeader(LineFragment lineFragment, int negativeMargin, int width) {
        StringBuffer temp = new StringBuffer();
        String leaderString = getView().getGeneratedTextData().getLeaderString();
        double widthLeft = getStringWidthDouble(leaderString);
        double xoffset = widthLeft - (negativeMargin % widthLeft);
        double widthRemaining = width - xoffset;
        String lastSubstringLeader = "";
        String previousSubstringLeader = "";
        double lastFragmentWidth = 0;
        double substringLeaderWidth = 0;
        int len = leaderString.length();
        // Grows a suffix of the leader from its end until it is wider than xoffset;
        // previousSubstringLeader then holds the longest suffix that fits, and lastFragmentWidth
        // holds its width.
        while (len > 0) {
            len--;
            previousSubstringLeader = lastSubstringLeader;
            lastSubstringLeader = leaderString.substring(len);
            lastFragmentWidth = substringLeaderWidth;
            substringLeaderWidth = getStringWidthDouble(lastSubstringLeader);
            if (substringLeaderWidth > xoffset)
                break;
        }
        // The partial suffix is prepended so that the repeated pattern lines up with the margin
        // offset, and the fragment's x offset shrinks by the suffix width.
        if (previousSubstringLeader.length() > 0) {
            temp.append(previousSubstringLeader);
            xoffset -= lastFragmentWidth;
        }
        lineFragment.setXOffset((float) xoffset);

        // The do-while appends at least one whole copy, even when the width is smaller than one
        // leader.
        do {
            temp.append(leaderString);
            widthRemaining -= widthLeft;
        } while (widthRemaining >= widthLeft);
        // handle crop at end
        len = 0;
        lastSubstringLeader = "";
        previousSubstringLeader = "";
        // Grows a prefix until it is wider than the leftover width; lastSubstringLeader ends as
        // the longest prefix that fits, which crops the tail.
        while (len < leaderString.length()) {
            len++;
            lastSubstringLeader = previousSubstringLeader;
            previousSubstringLeader = leaderString.substring(0, len);
            if (getStringWidthDouble(previousSubstringLeader) > widthRemaining)
                break;
        }
        if (lastSubstringLeader.length() > 0)
            temp.append(lastSubstringLeader);
        lineFragment.setFragmentText(lineFragment.getFragmentTextOffset(), temp.toString());
    }

    // support target-text
    private String getTargetText(BoxView target, String anchorName,
                                 String whatTextIdentifier) {
        // The fallback is the view root's target-text error string, or "" when there is no view
        // root.
        String errorString = "";
        {
            ViewRoot viewRoot = getView().getViewRoot();
            if (viewRoot != null)
                errorString = viewRoot.getTargetTextErrorString();
        }
        if (target == null || target.getNodeOrAnonymousNode() == null)
            return errorString;
        // "first-letter" returns the first character of the target's text. An empty text falls
        // through to the error string at the end.
        if (whatTextIdentifier.equals("first-letter")) {
            // returns the text content of the first letter of the specified target's text
            // content.
            String s = target.getTextContent();
            if (!StringToolkit.isEmpty(s))
                return StringToolkit.createString(s.charAt(0));
        } else if (whatTextIdentifier.equals("before")) {
            // returns
            // the text content of :before box of the target.
            String s = target.getTextContentDOMGeneratedBeforeElement();
            return (s != null) ? s : errorString;
        } else if (whatTextIdentifier.equals("after")) {
            String s = target.getTextContentDOMGeneratedAfterElement();
            return (s != null) ? s : errorString;
        } else {
            // returns
            // the text content of the specified target element
            return target.getTextContent();
        }
        return errorString;
    }

    /**
     * Value type 1 is a single item, and type 2 is a list whose items are processed recursively in
     * order, so nested lists are flattened. Any other type appends nothing.
     */
    private StringBuffer appendValues(BoxView boxView, CSSValueImpl css,
                                      StringBuffer buffer) {
        int valueType = css.getCssValueType();
        if (valueType == 1) {
            buffer = appendValue(boxView, css, buffer);
        } else if (valueType == 2) {
            int count = css.getLength();
            for (int i = 0; i < count; i++) {
                buffer = appendValues(boxView, (CSSValueImpl) css.item(i), buffer);
            }
        }
        return buffer;
    }

    /**
     * Read the text data for the current view.
     *
     * @return the text, represented as a String
     */
    String readTextNodeData() {
        String result;
        // A cached result is used once, so only the first read after updateTextValue skips
        // recomputation.
        if (cachedResult == null)
            result = computeContent();
        else {
            result = cachedResult;
            cachedResult = null;
        }
        // Recorded so that updateTextValue can tell whether the content changed since the last
        // read.
        getView().getGeneratedTextData().setPreviousResult(result);
        return result;
    }

    /**
     * Compute the generated text from the content value of the view.
     *
     * @return String
     */
    String computeContent() {
        // The view must be an InlineBoxView. The content comes from the view's own CSS content, or
        // else from the "content" property of its non-anonymous box.
        InlineBoxView inlineBoxView = (InlineBoxView) getView();
        assert inlineBoxView.isGeneratedContent();
        BoxView boxView = (BoxView) inlineBoxView.getNonAnonymousBox();
        CSSValueImpl value = inlineBoxView.getCSSContent();
        if (value == null) {
            value = boxView.getCSSValue("content");
        }
        GeneratedTextData generatedTextData = getView().getGeneratedTextData();
        // Clearing these before the walk means that only the items in the current content can set
        // them again.
        generatedTextData.setHasTargetCounterReference(false);
        generatedTextData.setHasTargetTextReference(false);
        generatedTextData.setLeaderString(null);
        // For page margin and note boxes, the whole content is evaluated against their page box,
        // and EMPTY is returned if there is none.
        if (boxView.isPageMarginBox() || boxView.isPageNoteBox()) {
            boxView = boxView.getPageBox();
            if (boxView == null)
                return EMPTY;
        }
        StringBuffer buffer = appendValues(boxView, value, null);
        return (buffer != null) ? buffer.toString() : EMPTY;
    }

    /**
     * Clone the formatter for another view.
     *
     * @param view the new view
     * @return the formatter
     */
    public Formatter cloneFormatter(BoxView view) {
        // The new formatter is attached to the given view and copies no state, so its cachedResult
        // starts as null.
        GeneratedTextFormatter formatter = new GeneratedTextFormatter(view);
        view.attachFormatter(formatter);
        return formatter;
    }

    /**
     * Returns true if this is a GeneratedTextFormatter.
     *
     * @return true
     */
    public boolean isGeneratedTextFormatter() {
        return true;
    }

    public void updateTextValue() {
        // Footnote call pseudo-elements are invalidated every time, without computing or caching
        // their content.
        if (getView().isDOMGeneratedFootnoteCallPseudoElement()) {
            getView().invalidate((short) 1);
            return;
        }
        GeneratedTextData generatedTextData = getView().getGeneratedTextData();
        // The content is computed now and kept for the next readTextNodeData. The view is
        // invalidated only when the text differs from the result that was last read.
        cachedResult = computeContent();
        if (!SystemToolkit.objectEquals(cachedResult, generatedTextData.getPreviousResult())) {
            getView().invalidate((short) 1);
        }
    }

}
