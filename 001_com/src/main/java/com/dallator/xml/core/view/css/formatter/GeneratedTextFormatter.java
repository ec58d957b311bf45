/*
 * Builds the text of generated-content boxes from their CSS content value. computeContent walks
 * that value through appendContent and appendContentItem, which dispatch by primitive type to
 * append strings, quotes, counters and the leader, target-counter, target-counters, target-text
 * and string functions into one StringBuffer. The buffer is created only when something is
 * appended. While building, it records on the view's GeneratedTextData whether target references
 * were seen and which leader string applies. updateTextValue precomputes the text into
 * pendingResult and invalidates the view when the text changed, and takeContent hands that pending
 * text out once before computing afresh. setGeneratedLeaderFragmentWidth later fills a laid-out
 * fragment with repeated leader text up to a given width.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.GeneratedTextData;
import com.dallator.xml.core.view.css.crossreferences.CrossReferencesToolkit;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;

import com.dallator.w3c.css.sac.LexicalUnit;

public class GeneratedTextFormatter extends TextFormatter {
    /**
     * Fallback for target-text failures when the view has no root. When a root exists, its own
     * error string is used instead.
     */
    public static final String TARGET_TEXT_DEFAULT_RETURN_VALUE = "";
    /**
     * Text precomputed by updateTextValue and waiting for takeContent. It is null when nothing is
     * pending, and takeContent then computes the content itself.
     */
    private String pendingResult = null;

    public GeneratedTextFormatter(BoxView view) {
        super(view);
    }

    public boolean hasTargetCounterReference() {
        return ((GeneratedTextData) getView().getGeneratedTextData()).isHasTargetCounterReference();
    }
    public boolean hasTargetTextReference() {
        return ((GeneratedTextData) getView().getGeneratedTextData()).isHasTargetTextReference();
    }

    /**
     * Width of one copy of the leader in the view's font, or 0 when the last computation stored no
     * leader.
     */
    public double getLeaderStringWidth() {
        String leaderString = ((GeneratedTextData) getView().getGeneratedTextData()).getLeaderString();
        return leaderString != null ? ((BoxView) getView()).getFontData().getStringWidthDouble(leaderString) : 0;
    }

    public String getLeaderString() {
        return ((GeneratedTextData) getView().getGeneratedTextData()).getLeaderString();
    }

    /**
     * After the style update, the view's text content is recomputed and then the formatter's text
     * data is cleared.
     */
    public void updateFormatterStyle() {
        super.updateFormatterStyle();
        ViewTextHelper.computeViewTextContent((BoxView) getView());
        clearTextData();
    }

    /**
     * Reads the parameter at the index as a short through its numerical string value, and returns
     * 0 when the parameter is absent.
     */
    private final short getNumericParameter(CSSValueImpl value, int parameterIndex) {
        LexicalUnitImpl parameter = (LexicalUnitImpl) value.getParameter(parameterIndex);
        return parameter != null ? parameter.getStringNumericalValue() : (short) 0;
    }

    /**
     * Buffers are created lazily. Helpers that append nothing return the buffer they were given,
     * which may still be null.
     */
    private static final StringBuffer ensureBuffer(StringBuffer buffer) {
        return buffer != null ? buffer : new StringBuffer();
    }

    private StringBuffer appendStringValue(CSSValueImpl value, StringBuffer buffer) {
        buffer = ensureBuffer(buffer);
        buffer.append(value.getStringValue());
        return buffer;
    }

    /**
     * Numerical string values 183 and 184 both append a double quote, and 185 and 186 append
     * nothing. Any other value appends its string unless it is numerical string value 4.
     */
    private StringBuffer appendStringContent(CSSValueImpl value, StringBuffer buffer) {
        switch (value.getNumericalStringValue()) {
        case 183:
        case 184:
            buffer = ensureBuffer(buffer);
            buffer.append('"'); //todo: select proper quote char
            break;
        case 185:
        case 186:
            //don't output anything
            break;
        default:
            if (!value.isNumericalStringValue((short) 4)) {
                buffer = ensureBuffer(buffer);
                buffer = appendStringValue(value, buffer);
            }
        }
        return buffer;
    }

    /**
     * The target-counter flag is set first, so it stays set even when no counter manager or target
     * is found. Parameters are the target, counter name, separator and style. The counter manager
     * returns the styled values for the anchor box, which are appended as one string.
     */
    private StringBuffer appendTargetCounters(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        GeneratedTextData textData = (GeneratedTextData) getView().getGeneratedTextData();
        textData.setHasTargetCounterReference(true);
        BoxView view = getView();
        CounterManager counterManager = view.getViewRoot().getCounterManager();
        if (counterManager == null) {
            return buffer;
        }
        String targetReference = CrossReferencesToolkit.getCleanTargetReference(view, CrossReferencesToolkit.getParameter(value.getParameter(0), thisBoxView));
        if (targetReference == null || targetReference.length() <= 0) {
            return buffer;
        }

        String counterName = CrossReferencesToolkit.getParameter(value.getParameter(1), thisBoxView);
        String separator = CrossReferencesToolkit.getParameter(value.getParameter(2), thisBoxView);
        short styleIdentifier = (short) getNumericParameter(value, 3);

        String str = counterManager.getValuesStyled(CrossReferencesToolkit.getAnchorBoxForName(view.getViewRoot(), targetReference), counterName, separator, styleIdentifier);
        buffer = ensureBuffer(buffer);
        buffer.append(str);
        return buffer;
    }

    /**
     * Once a counter manager exists, something is always appended. An empty target keeps value 0
     * with style 260, and a target with no anchor box keeps value 0 with the style given in
     * parameter 2.
     */
    private StringBuffer appendTargetCounter(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        GeneratedTextData textData = (GeneratedTextData) getView().getGeneratedTextData();
        textData.setHasTargetCounterReference(true);
        BoxView view = getView();
        CounterManager counterManager = view.getViewRoot().getCounterManager();
        if (counterManager == null) {
            return buffer;
        }

        int counterValue = 0;
        short listStyleType = 260;
        String targetReference = CrossReferencesToolkit.getCleanTargetReference(view, CrossReferencesToolkit.getParameter(value.getParameter(0), thisBoxView));
        if (targetReference != null && targetReference.length() > 0) {
            String counterName = CrossReferencesToolkit.getParameter(value.getParameter(1), thisBoxView);
            listStyleType = (short) getNumericParameter(value, 2);
            BoxView anchorBox = CrossReferencesToolkit.getAnchorBoxForName(getView().getViewRoot(), targetReference);
            if (anchorBox != null) {
                counterValue = counterManager.getValueRaw(anchorBox, counterName);
            }
        }

        buffer = ensureBuffer(buffer);
        buffer.append(counterManager.styleCounter(counterValue, listStyleType));
        return buffer;
    }

    /**
     * The counter name is resolved through ScopeToolkit against the invoking box. A null name or a
     * missing counter manager appends nothing.
     */
    private StringBuffer appendCounter(BoxView invokingObject, CSSValueImpl value, StringBuffer buffer) {
        CounterImpl counter = (CounterImpl) value.getCounterValue();

        String counterName = ScopeToolkit.resolveAttrParameter(counter.getIdentifier(), counter, invokingObject);
        String separator = counter.getSeparator();
        short listStyleType = counter.getListStyleType();

        if (counterName == null) {
            return buffer;
        }

        int counterValue = 0;
        CounterManager counterManager = getView().getViewRoot().getCounterManager();
        if (counterManager == null) {
            return buffer;
        }
        buffer = ensureBuffer(buffer);
        // Without a separator a single value is styled: "pages" takes the total page count,
        // footnote markers take the value at their note call, and other boxes take their own
        // value. With a separator, "pages" appends nothing and other names go through
        // getValuesStyled.
        if (separator == null || separator.length() == 0) {
            if (counterName.equals("pages")) {
                counterValue = counterManager.getTotalPagesCounter();
            } else {
                // footnote markers take the counter value of the note call of their floated box
                if (invokingObject.isDOMGeneratedFootnoteMarkerPseudoElement()) {
                    // Climbs from the marker's parent to the nearest floated box. Reaching a page
                    // note box on the way sets the cursor to null, which ends the walk with no
                    // floated box, so the value stays 0.
                    BoxViewNode currentBoxView = (BoxViewNode) invokingObject.getParent();
                    while (currentBoxView != null && !currentBoxView.isFloatedBoxView()) {
                        currentBoxView = currentBoxView.getParent();
                        if (currentBoxView != null && currentBoxView.isPageNoteBox()) {
                            currentBoxView = null;
                        }
                    }
                    FloatedBoxView floatedBoxView = (FloatedBoxView) currentBoxView;
                    if (floatedBoxView != null) {
                        BoxViewNode noteCall = floatedBoxView.getNoteCall();
                        if (noteCall != null) {
                            counterValue = counterManager.getValueRaw(noteCall, counterName);
                        }
                    }
                } else {
                    counterValue = counterManager.getValueRaw(invokingObject, counterName);
                }
            }
            buffer.append(counterManager.styleCounter(counterValue, listStyleType));
        } else {
            if (!counterName.equals("pages")) {
                buffer.append(counterManager.getValuesStyled(invokingObject, counterName, separator, listStyleType));
            }
        }
        return buffer;
    }

    /**
     * Sets the target-text flag, then appends the anchor's text for the pseudo-element named in
     * parameter 1. An empty target appends nothing, while a missing anchor appends the error
     * string from getTargetText.
     */
    private StringBuffer appendTargetText(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        GeneratedTextData textData = (GeneratedTextData) getView().getGeneratedTextData();
        textData.setHasTargetTextReference(true);
        String targetReference = CrossReferencesToolkit.getCleanTargetReference(getView(), CrossReferencesToolkit.getParameter(value.getParameter(0), thisBoxView));
        if (targetReference == null || targetReference.length() <= 0) {
            return buffer;
        }

        String pseudoElement = CrossReferencesToolkit.getParameter(value.getParameter(1), thisBoxView);

        String str = getTargetText(CrossReferencesToolkit.getAnchorBoxForName(getView().getViewRoot(), targetReference), targetReference, pseudoElement);
        if (str != null) {
            buffer = ensureBuffer(buffer);
            buffer.append(str);
        }
        return buffer;
    }

    /**
     * Parameter 0 names the string and the optional parameter 1 an enabling pseudo-class. The
     * value is looked up relative to thisBoxView, which is the page box for margin and note boxes.
     */
    private StringBuffer appendNamedString(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        String namedString = value.getParameter(0).getStringValue();
        NamedStringManager namedStringManager = getView().getViewRoot().getNamedStringManager();
        if (namedStringManager == null) {
            return buffer;
        }
        LexicalUnit parameter = value.getParameter(1);
        String enablingPseudoClass = null;
        if (parameter != null) {
            enablingPseudoClass = parameter.getStringValue();
        }
        buffer = ensureBuffer(buffer);
        buffer.append(namedStringManager.getValue(thisBoxView, namedString, enablingPseudoClass));
        return buffer;
    }

    /**
     * Primitive type 19 appends the raw string, 21 goes through appendStringContent, and 23 is a
     * counter. For 32767, the function name, matched case-insensitively, selects the helper.
     * Unknown types and function names append nothing.
     */
    private StringBuffer appendContentItem(BoxView invokingObject, CSSValueImpl value, StringBuffer buffer) {
        switch (value.getPrimitiveType()) {
        case 19:
            buffer = appendStringValue(value, buffer);
            break;
        case 21:
            buffer = appendStringContent(value, buffer);
            break;
        case 23:
            buffer = appendCounter(invokingObject, value, buffer);
            break;
        case 32767:
            String function = value.getStringValue();
            if ("leader".equalsIgnoreCase(function)) {
                buffer = appendLeader(invokingObject, value, buffer);
            } else if ("target-counters".equalsIgnoreCase(function)) {
                buffer = appendTargetCounters(invokingObject, value, buffer);
            } else if ("target-counter".equalsIgnoreCase(function)) {
                buffer = appendTargetCounter(invokingObject, value, buffer);
            } else if ("target-text".equalsIgnoreCase(function)) {
                buffer = appendTargetText(invokingObject, value, buffer);
            } else if ("string".equalsIgnoreCase(function)) {
                buffer = appendNamedString(invokingObject, value, buffer);
            }
        }
        return buffer;
    }

    /**
     * The keywords dotted, solid and space become ".", "_" and " ", and any other value is used as
     * it is. An empty leader appends nothing and stores null, so getLeaderStringWidth returns 0.
     * Each call overwrites the stored leader, so the last leader in the content wins.
     */
    private StringBuffer appendLeader(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        String leaderString = CrossReferencesToolkit.getParameter(value.getParameter(0), thisBoxView);
        if (leaderString.equals("dotted")) {
            leaderString = ".";
        } else if (leaderString.equals("solid")) {
            leaderString = "_";
        } else if (leaderString.equals("space")) {
            leaderString = " ";
        }
        if (leaderString.length() != 0) {
            buffer = ensureBuffer(buffer);
            buffer.append(leaderString);
        } else {
            leaderString = null;
        }
        ((GeneratedTextData) getView().getGeneratedTextData()).setLeaderString(leaderString);
        return buffer;
    }

    /**
     * Rebuilds the fragment text as leader copies that fill fragmentWidth, aligned to a grid of
     * leader widths counted from x = 0. A partial head, cut from the end of the leader, reaches
     * the next grid line; whole copies follow; then a partial tail, cut from the start of the
     * leader, fills what is left.
     */
    public void setGeneratedLeaderFragmentWidth(LineFragment fragment, int xOffset, int fragmentWidth) {
        StringBuffer buffer = new StringBuffer();
        String leaderString = ((GeneratedTextData) getView().getGeneratedTextData()).getLeaderString();
        double leaderStringWidth = getView().getFontData().getStringWidthDouble(leaderString);
        // Distance from xOffset to the next multiple of the leader width. For example, width 4 and
        // xOffset 10 give 4 - 2 = 2. When xOffset is already on a multiple, this is one full
        // leader width.
        double firstLeaderStringWidth = leaderStringWidth - xOffset % leaderStringWidth;
        double remainingWidth = fragmentWidth - firstLeaderStringWidth;
        int index = 0;
        String stringToFindOutWidth = "";
        String firstLeaderString = "";
        String tempString = "";

        double widthOfFirstLeaderString = 0;
        double tempWidth = 0;

        // Grows a suffix of the leader one character at a time until it is wider than the gap,
        // while tempString keeps the previous suffix and tempWidth its width. For the leader ". "
        // with 2 per character and a gap of 2, " " (2) fits and ". " (4) does not, so the head is
        // " ".
        for (int i = leaderString.length(); i > 0; i--) {
            tempString = stringToFindOutWidth;
            index = i - 1;
            stringToFindOutWidth = leaderString.substring(index);
            tempWidth = widthOfFirstLeaderString;
            widthOfFirstLeaderString = getView().getFontData().getStringWidthDouble(stringToFindOutWidth);
            if (widthOfFirstLeaderString > firstLeaderStringWidth) {
                break;
            }
        }

        if (tempString.length() > 0) {
            firstLeaderString = tempString;
            // The head's width is subtracted, and what is left of the gap becomes the fragment's x
            // offset. With no head, the whole gap is used as the offset.
            firstLeaderStringWidth -= tempWidth;
            buffer.append(firstLeaderString);
        }
        fragment.setXOffset((float) firstLeaderStringWidth);

        //add some Sth on leaderString to fill out the rest available space
        do {
            buffer.append(leaderString);
            remainingWidth -= leaderStringWidth;
        } while (remainingWidth >= leaderStringWidth);

        int endIndex = 0;
        tempString = "";
        stringToFindOutWidth = "";
        String lastLeaderString = "";

        // Grows a prefix of the leader until it is wider than the remaining width, and the
        // previous prefix becomes the tail. For ". " with 3 remaining, "." (2) fits and ". " (4)
        // does not, so "." is appended.
        for (int i = 0; i < leaderString.length(); i++) {
            tempString = stringToFindOutWidth;
            endIndex = i + 1;
            stringToFindOutWidth = leaderString.substring(0, endIndex);
            double widthOfLastLeaderString = getView().getFontData().getStringWidthDouble(stringToFindOutWidth);
            if (widthOfLastLeaderString > remainingWidth) {
                break;
            }
        }
        if (tempString.length() > 0) {
            lastLeaderString = tempString;
            buffer.append(lastLeaderString);
        }

        // Replaces the fragment's text, keeping its existing text offset, with the assembled
        // leader text.
        fragment.setFragmentText(fragment.getFragmentTextOffset(), buffer.toString());
    }

    /**
     * Failures return the root's target-text error string, or the default constant when there is
     * no root. For first-letter, before and after, that string is also returned when no text is
     * found. Any other pseudo-element returns the element's text content as it is.
     */
    private String getTargetText(BoxView targetBox, String targetName, String pseudoElement) {
        String error = TARGET_TEXT_DEFAULT_RETURN_VALUE;
        ViewRoot root = getView().getViewRoot();
        if (root != null) {
            error = root.getTargetTextErrorString();
        }
        if (targetBox == null || targetBox.getNodeOrAnonymousNode() == null) {
            return error;
        }
        final String result;
        if (pseudoElement.equals("first-letter")) {
            // returns the first character of the element's own text, without regard to before/after pseudo-elements
            result = targetBox.getTextContent();
            return (StringToolkit.isEmpty(result) ? error : StringToolkit.createString(result.charAt(0)));
        } else if (pseudoElement.equals("before")) {
            result = targetBox.getTextContentDOMGeneratedBeforeElement();
            return (result != null ? result : error);
        } else if (pseudoElement.equals("after")) {
            result = targetBox.getTextContentDOMGeneratedAfterElement();
            return (result != null ? result : error);
        } else {
            String text = targetBox.getTextContent();
            return text;
        }
    }

    /**
     * A primitive value is one item. A value list is walked in order, and the recursion flattens
     * nested lists into the same buffer. Other value types append nothing.
     */
    private StringBuffer appendContent(BoxView thisBoxView, CSSValueImpl value, StringBuffer buffer) {
        if (value.getCssValueType() == CSSValueImpl.CSS_PRIMITIVE_VALUE) {
            buffer = appendContentItem(thisBoxView, value, buffer);
        } else if (value.getCssValueType() == CSSValueImpl.CSS_VALUE_LIST) {
            int length = value.getLength();
            for (int i = 0; i < length; i++) {
                CSSValueImpl item = (CSSValueImpl) value.item(i);
                buffer = appendContent(thisBoxView, item, buffer);
            }
        }
        return buffer;
    }


    /*
     *  Returns the result prepared by updateTextValue() if there is one and
     *  clears it, otherwise computes the content. The returned text is stored
     *  as the previous result.
     */
    String takeContent() {
        String retValue;
        if (pendingResult == null) {
            retValue = computeContent();
        } else {
            retValue = pendingResult;
            pendingResult = null;
        }
        ((GeneratedTextData) getView().getGeneratedTextData()).setPreviousResult(retValue);
        return retValue;
    }

    /*
     *  Computes the text from the CSS content property of the view. In update
     *  mode, use updateTextValue(), which stores the result as "pendingResult".
     */
    String computeContent() {
        InlineBoxView representedBox = (InlineBoxView) getView();
        assert representedBox.isGeneratedContent();

        // Content functions are evaluated against the nearest non-anonymous box. The content falls
        // back to that box's own content property when the represented box carries none.
        BoxView thisBoxView = (BoxView) representedBox.getNonAnonymousBox();
        CSSValueImpl value = representedBox.getCSSContent();
        if (value == null)
            value = (CSSValueImpl) thisBoxView.getCSSValue("content");
        GeneratedTextData generatedTextData = (GeneratedTextData) getView().getGeneratedTextData();

        // Both reference flags are cleared first, so afterwards they reflect only the functions
        // seen in this computation.
        generatedTextData.setHasTargetCounterReference(false);
        generatedTextData.setHasTargetTextReference(false);
        // reset leader string as appendContent (appendLeader) sets it
        generatedTextData.setLeaderString(null);

        // Page margin and page note boxes are evaluated relative to their page box, and without
        // one the content is empty.
        if (thisBoxView.isPageMarginBox() || thisBoxView.isPageNoteBox()) {
            thisBoxView = thisBoxView.getPageBox();
            if (thisBoxView == null) {
                return "";
            }
        }

        StringBuffer buffer = appendContent(thisBoxView, value, null);

        // A null buffer means that no item appended anything.
        return buffer == null ? "" : buffer.toString();
    }

    /**
     * Creates a new formatter for the given view and installs it there. No pending result or other
     * state is carried over.
     */
    public Formatter cloneFormatter(BoxView view) {
        Formatter result = new GeneratedTextFormatter(view);
        view.setFormatter(result);
        return result;
    }

    public boolean isGeneratedTextFormatter() {
        return true;
    }

    /**
     * Footnote call pseudo-elements are always invalidated without recomputing. For other views
     * the text is computed now and kept as pendingResult for the next takeContent, and the view is
     * invalidated only when that text differs from the previous result.
     */
    public void updateTextValue() {
        if (getView().isDOMGeneratedFootnoteCallPseudoElement()) {
            getView().invalidate((short) 1);
        } else {
            GeneratedTextData textData = (GeneratedTextData) getView().getGeneratedTextData();
            pendingResult = computeContent();
            if (!SystemToolkit.objectEquals(pendingResult, textData.getPreviousResult())) {
                getView().invalidate((short) 1);
            }
        }

    }

}
