/*
 * Answers assistive technology queries about the editor's text. Characters, words and sentences
 * come from the view character sequence, styles from its computed CSS, and geometry and selection
 * from the component and caret. Word and sentence lookups share two break iterators kept as fields
 * and use StringToolkit to find spans, which textAt and textInSpan then cut out of the sequence.
 * The constructor registers three listeners, on the component, the caret and the action pool.
 * These keep the last screen location and caret dot in fields and turn changes into accessible
 * property change events.
 */
package com.dallator.edf.accessibility;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.util.StringToolkit;
import com.dallator.util.action.ActionPoolEvent;
import com.dallator.util.action.ActionPoolListener;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.text.Span;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.ViewInfo;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.BreakIterator;
import java.util.ArrayList;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

public class AccessibleTextImpl extends AccessibleImpl {

    /**
     * Reused by every word lookup; a BreakIterator keeps its current text and position, so calls
     * on one instance must not overlap.
     */
    private BreakIterator wordIterator = BreakIteratorFactory.getWordInstance();

    private BreakIterator sentenceIterator = BreakIteratorFactory.getSentenceInstance();

    /**
     * The last location seen by componentMoved; it is null until the first move, so the first
     * event carries null as its old value.
     */
    Point screenLocation;

    /**
     * The caret dot from the previous caret update, starting at 0, and used as the old value of
     * the next caret event.
     */
    int lastCaretDot;

    /** Creates a new instance of AccessibleTextImpl */
    public AccessibleTextImpl(EditorComponent component) {
        super(component);
        // Caret and kit are both reached through the component, so with a null component none of
        // the three listeners is attached.
        if (component != null) {
            component.addComponentListener(new AccessibleComponentListener());
        }
        Caret caret = getCaret();
        if (caret != null) {
            caret.addCaretListener(new AccessibleCaretListener());
        }
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            kit.getActionPool().addActionPoolListener(new AccessibleActionCountListener());
        }
    }

    public String getAtIndex(int part, int index) {
        // Returns null for a part other than character, word or sentence, and for an index outside
        // 0 to length minus 1.
        return textAt(part, index);
    }

    public String getAfterIndex(int part, int index) {
        ViewCharSequence charSequence = getViewCharSequence();
        // The start index itself must be valid, even though the answer lies after it.
        if ((charSequence != null) && isValidIndex(index, charSequence)) {
            switch (part) {
                case javax.accessibility.AccessibleText.CHARACTER:
                    // index + 1 must be valid as well: for a 5-character text and index 4, textAt
                    // gets 5 and returns null.
                    return textAt(part, index + 1);
                case javax.accessibility.AccessibleText.WORD: {
                    Span word = StringToolkit.getCurrentWord(charSequence, index, wordIterator);
                    if (word != null) {
                        // The search for the next word starts at the end of the current one, and
                        // the whole word containing the position found is returned.
                        return textAt(part, StringToolkit.getNextWord(charSequence, word.getEndIndex(), wordIterator));
                    }
                    break;
                }
                case javax.accessibility.AccessibleText.SENTENCE: {
                    Span sentence = StringToolkit.getCurrentSentence(charSequence, index, sentenceIterator);
                    if (sentence != null) {
                        return textAt(part, StringToolkit.getNextSentence(charSequence, sentence.getEndIndex(), sentenceIterator));
                    }
                    break;
                }
            }
        }
        return null;
    }

    public String getBeforeIndex(int part, int index) {
        ViewCharSequence charSequence = getViewCharSequence();
        if ((charSequence != null) && isValidIndex(index, charSequence)) {
            switch (part) {
                case javax.accessibility.AccessibleText.CHARACTER:
                    // At index 0 this asks for -1, which textAt rejects, so the answer is null.
                    return textAt(part, index - 1);
                case javax.accessibility.AccessibleText.WORD: {
                    Span word = StringToolkit.getCurrentWord(charSequence, index, wordIterator);
                    if (word != null) {
                        // The backward search starts at the start index of the current word, so it
                        // begins before the word that contains index.
                        return textAt(part, StringToolkit.getPreviousWord(charSequence, word.index, wordIterator));
                    }
                    break;
                }
                case javax.accessibility.AccessibleText.SENTENCE: {
                    Span sentence = StringToolkit.getCurrentSentence(charSequence, index, sentenceIterator);
                    if (sentence != null) {
                        return textAt(part, StringToolkit.getPreviousSentence(charSequence, sentence.index, sentenceIterator));
                    }
                    break;
                }
            }
        }
        return null;
    }

    public int getCaretPosition() {
        Caret caret = getCaret();
        if (caret != null) {
            return caret.getDotIndex();
        } else {
            // Without a caret the position is reported as 0, not -1.
            return 0;
        }
    }

    public int getCharCount() {
        ViewCharSequence charSequence = getViewCharSequence();
        if (charSequence != null) {
            return charSequence.length();
        } else {
            return 0;
        }
    }

    public AttributeSet getCharacterAttribute(int index) {
        // A set is returned in every case, empty when the index is invalid or no computed style
        // exists. Each apply method adds one StyleConstants key only when its CSS property has a
        // value.
        SimpleAttributeSet result = new SimpleAttributeSet();
        ViewCharSequence charSequence = getViewCharSequence();
        if ((charSequence != null) && isValidIndex(index, charSequence)) {
            // The style comes from the computed CSS of that single character, so the attributes
            // can differ from one index to the next.
            CSSStyleDeclaration computedStyle = charSequence.getComputedStyle(index);
            if (computedStyle != null) {
                applyBoldAttribute(result, computedStyle);
                applyFontFamilyAttribute(result, computedStyle);
                applyItalicAttribute(result, computedStyle);
                applyFontSizeAttribute(result, computedStyle);
                applyUnderlineAttribute(result, computedStyle);
                applyStrikeThroughAttribute(result, computedStyle);
                applySubscriptAttribute(result, computedStyle);
                applySuperscriptAttribute(result, computedStyle);
                applyUnderlineAttribute(result, computedStyle);
            }
        }
        return result;
    }

    public Rectangle getCharacterBounds(int index) {
        Rectangle result = null;
        EditorComponent component = getComponent();
        ViewCharSequence charSequence = getViewCharSequence();
        if ((component != null) && (charSequence != null) && isValidIndex(index, charSequence)) {
            // Asks the component for the views covering the range index to index + 1 and builds
            // the bounds from their content rectangles.
            ArrayList viewInfos = component.getViewInfoForText(index, index + 1);
            if (viewInfos != null) {
                int count = viewInfos.size();
                for (int i = 0; i < count; i++) {
                    ViewInfo info = (ViewInfo) viewInfos.get(i);
                    Rectangle rectangle = info.getContent();
                    if (rectangle != null) {
                        if (result == null) {
                            result = new Rectangle(rectangle);
                        } else {
                            result.union(rectangle);
                        }
                    }
                }
            }
        }
        if (result != null) {
            return result;
        } else {
            // When nothing was found an empty Rectangle is returned rather than null.
            return new Rectangle();
        }
    }

    public int getIndexAtPoint(Point point) {
        Caret caret = getCaret();
        if (caret != null) {
            return caret.getIndexAtPoint(point);
        }
        // -1 means there is no caret to map the point to an index.
        return -1;
    }

    public int getSelectionStart() {
        Caret caret = getCaret();
        if (caret != null) {
            // With a selection the range bounds are returned. With only a dot, start and end both
            // equal the dot index, so a caret at 7 gives 7 and 7.
            if (caret.hasSelection()) {
                return caret.getSelectionStartIndex();
            } else if (caret.hasDot()) {
                return caret.getDotIndex();
            }
        }
        return 0;
    }

    public int getSelectionEnd() {
        Caret caret = getCaret();
        if (caret != null) {
            if (caret.hasSelection()) {
                return caret.getSelectionEndIndex();
            } else if (caret.hasDot()) {
                return caret.getDotIndex();
            }
        }
        return 0;
    }

    public String getSelectedText() {
        Caret caret = getCaret();
        if ((caret != null) && caret.hasSelection()) {
            return caret.getSelectedText();
        } else {
            // An empty string, not null, stands for no selection or no caret.
            return "";
        }
    }

    /**
     * Central lookup for the three text parts: a character is the one-character span at index, and
     * a word or sentence is the span StringToolkit finds around index. Any other part, or an index
     * out of range, gives null.
     */
    private String textAt(int part, int index) {
        ViewCharSequence charSequence = getViewCharSequence();
        if ((charSequence != null) && isValidIndex(index, charSequence)) {
            switch (part) {
                case AccessibleText.CHARACTER:
                    return textInSpan(charSequence, new Span(index, 1));
                case AccessibleText.WORD:
                    return textInSpan(charSequence, StringToolkit.getCurrentWord(charSequence, index, wordIterator));
                case AccessibleText.SENTENCE:
                    return textInSpan(charSequence, StringToolkit.getCurrentSentence(charSequence, index, sentenceIterator));
            }
        }
        return null;
    }

    private String textInSpan(CharSequence charSequence, Span span) {
        // Both span.index and span.getEndIndex() must lie within 0 to length minus 1; otherwise,
        // or when the span is null, the result is null.
        if ((charSequence != null) && (span != null) && isValidIndex(span.index, charSequence) && isValidIndex(span.getEndIndex(), charSequence)) {
            CharSequence subSequence = charSequence.subSequence(span.index, span.getEnd());
            if (subSequence != null) {
                return subSequence.toString();
            }
        }
        return null;
    }

    private void applyBoldAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        // Each apply method catches everything and logs it through the component's log, so one bad
        // style value leaves the other attributes untouched.
        try {
            CSSValueImpl value = (CSSValueImpl) computedStyle.getPropertyCSSValue("font-weight");
            if (value != null) {
                attributeSet.addAttribute(StyleConstants.Bold, FontMatcher.isBold(value));
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applyFontFamilyAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl value = (CSSValueImpl) computedStyle.getPropertyCSSValue("font-family");
            if (value != null) {
                attributeSet.addAttribute(StyleConstants.FontFamily, value.getStringValue());
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applyItalicAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl value = (CSSValueImpl) computedStyle.getPropertyCSSValue("font-style");
            if (value != null) {
                attributeSet.addAttribute(StyleConstants.Italic, FontMatcher.isItalic(value));
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applyFontSizeAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl value = (CSSValueImpl) computedStyle.getPropertyCSSValue("font-size");
            if (value != null) {
                // unit 9 is points
                attributeSet.addAttribute(StyleConstants.FontSize, new Integer(Math.round(value.getFloatValue((short) 9))));
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applyStrikeThroughAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl decorationValue = (CSSValueImpl) computedStyle.getPropertyCSSValue("text-decoration");
            if (decorationValue != null) {
                int textDecoration = decorationValue.getNumericalStringValue();
                // 345 is the numerical value of line-through
                attributeSet.addAttribute(StyleConstants.StrikeThrough, textDecoration == 385);
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applySubscriptAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl verticalAlignValue = (CSSValueImpl) computedStyle.getPropertyCSSValue("vertical-align");
            if (verticalAlignValue != null) {
                int verticalAlign = verticalAlignValue.getNumericalStringValue();
                // 353 is the numerical value of sub
                attributeSet.addAttribute(StyleConstants.Subscript, verticalAlign == 396);
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applySuperscriptAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl verticalAlignValue = (CSSValueImpl) computedStyle.getPropertyCSSValue("vertical-align");
            if (verticalAlignValue != null) {
                int verticalAlign = verticalAlignValue.getNumericalStringValue();
                // 354 is the numerical value of super
                attributeSet.addAttribute(StyleConstants.Superscript, verticalAlign == 397);
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private void applyUnderlineAttribute(SimpleAttributeSet attributeSet, CSSStyleDeclaration computedStyle) {
        try {
            CSSValueImpl decorationValue = (CSSValueImpl) computedStyle.getPropertyCSSValue("text-decoration");
            if (decorationValue != null) {
                int textDecoration = decorationValue.getNumericalStringValue();
                // 343 is the numerical value of underline
                attributeSet.addAttribute(StyleConstants.Underline, textDecoration == 383);
            }
        } catch (Throwable th) {
            getComponent().getLog().throwable(th);
        }
    }

    private boolean isValidIndex(int index, CharSequence charSequence) {
        // A valid index lies between 0 and length minus 1. For a 5-character sequence only 0 to 4
        // pass, and an empty sequence accepts no index at all.
        return (index >= 0) && (index < charSequence.length());
    }

    final class AccessibleComponentListener extends ComponentAdapter {
        public void componentMoved(ComponentEvent event) {
            // Failures such as getLocationOnScreen throwing for a component that is not showing
            // are caught and logged.
            try {
                EditorComponent component = getComponent();
                if (component != null) {
                    Point oldScreenLocation = screenLocation;
                    // The new location is stored before firing so that the next move compares
                    // against it; an unchanged location produces no event.
                    screenLocation = component.getLocationOnScreen();
                    fireAccessibleEvent(AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY, oldScreenLocation, screenLocation);
                }
            } catch (Throwable th) {
                getComponent().getLog().throwable(th);
            }
        }
    }

    final class AccessibleCaretListener implements CaretListener {
        public void caretUpdate(CaretEvent event) {
            try {
                int oldCaretDot = lastCaretDot;
                // The dot is read from the event's caret, then the event fires from the old dot to
                // the new one, so a move from 4 to 9 sends 4 and 9.
                lastCaretDot = event.getCaret().getDotIndex();
                fireAccessibleEvent(AccessibleContext.ACCESSIBLE_CARET_PROPERTY, oldCaretDot, lastCaretDot);
            } catch (Throwable th) {
                getComponent().getLog().throwable(th);
            }
        }

    }

    final class AccessibleActionCountListener implements ActionPoolListener {
        public void actionAdded(ActionPoolEvent event) {
            try {
                int actionCount = event.getActionPool().getActionCount();
                // The old count is taken as one less than the current count, so with 6 actions now
                // the event goes from 5 to 6.
                fireAccessibleEvent(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, actionCount - 1, actionCount);
            } catch (Throwable th) {
                getComponent().getLog().throwable(th);
            }
        }

        public void actionReplaced(ActionPoolEvent event) {
            try {
                int actionCount = event.getActionPool().getActionCount();
                // A replacement leaves the count unchanged, so two events fire, one down by one
                // and one back up, which makes the change visible despite equal counts.
                fireAccessibleEvent(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, actionCount, actionCount - 1);
                fireAccessibleEvent(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, actionCount - 1, actionCount);
            } catch (Throwable th) {
                getComponent().getLog().throwable(th);
            }
        }

        public void actionRemoved(ActionPoolEvent event) {
            try {
                int actionCount = event.getActionPool().getActionCount();
                // The old count is taken as one more than the current count, so with 4 actions
                // left the event goes from 5 to 4.
                fireAccessibleEvent(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, actionCount + 1, actionCount);
            } catch (Throwable th) {
                getComponent().getLog().throwable(th);
            }
        }
    }

}
