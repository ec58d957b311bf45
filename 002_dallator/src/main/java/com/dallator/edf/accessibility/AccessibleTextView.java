/*
 * Answers accessible text queries for a ComponentHost: text at, before and after an offset by
 * character, word or sentence, caret and selection offsets, character bounds and style attributes.
 * It reads the editor's view character sequence, caret and layout to do so. The constructor
 * attaches listeners to the editor, its caret and its kit's action pool. These turn moves, caret
 * changes and pool changes into accessible property changes through the inherited
 * firePropertyChange overloads. Two fields keep the last reported caret dot and screen location,
 * so each event can carry an old and a new value.
 */
package com.dallator.edf.accessibility;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.action.ActionPoolChange;
import com.dallator.util.action.ActionPoolListener;
import com.dallator.util.Strings;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.util.TextLayoutKey;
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

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Supplies the text, caret, selection, character bounds and character
 * attributes of a ComponentHost for accessibility clients, and reports caret,
 * location and action changes as accessible property changes.
 * 
 */
public class AccessibleTextView extends AccessibleEditorBase {
	/**
	 * One word and one sentence iterator per view, reused by every boundary lookup below.
	 */
	private BreakIterator wordBreaker = BreakIteratorFactory.getWordIterator();
	private BreakIterator sentenceBreaker = BreakIteratorFactory.getSentenceIterator();

	/**
	 * Last screen location reported; it starts null and is passed as the old value on the first
	 * move.
	 */
	Point lastLocation;
	/**
	 * Last caret dot reported; it starts at 0, so a first caret change that leaves the dot at 0
	 * fires nothing, because the int overload skips equal values.
	 */
	int lastCaretDot;
	

	public AccessibleTextView(ComponentHost editor) {
		super(editor);

		// Each listener is attached to the editor, caret and action pool present at construction
		// and is never removed here.
		if (editor != null) {
			editor.addComponentListener(new LocationListener());
		}

		Caret caret = getCaret();
		if (caret != null) {
			caret.addCaretListener(new CaretChangeListener());
		}

		XMLEditorKit editorKit = getEditorKit();

		if (editorKit != null) {
			editorKit.getActionPool().addActionPoolListener(new ActionEventListener());
		}
	}

	public String getTextAtOffset(int part, int index) {
		return getTextAtBoundary(part, index);
	}

	public String getTextAfterOffset(int part, int index) {
		String result = null;

		ViewCharSequence root = getViewSequence();
		// The index must lie in [0, length); otherwise, and for parts other than character, word
		// and sentence, result stays null.
		if ((root != null) && isValidIndex(index, root)) {
			TextRange range;
			switch (part) {
			case AccessibleText.CHARACTER:
				// For text "abc" and index 2 this asks for offset 3, which fails the index check
				// in getTextAtBoundary and yields null.
				return getTextAtBoundary(part, index + 1);

			case AccessibleText.WORD:
				range = Strings.findWordAt(root, index, wordBreaker);
				if (range != null) {
					// Finds the word holding index, then the next word break after that word's
					// last character, and returns the word at that break.
					return getTextAtBoundary(part, Strings.findNextBreak(root, range.getLast(), wordBreaker));
				}
				break;

			case AccessibleText.SENTENCE:
				// The sentence unit is found with findWordInLineBackward driven by the sentence
				// iterator; then the next boundary after its last character is looked up.
				range = Strings.findWordInLineBackward(root, index, sentenceBreaker);
				if (range != null) {
					return getTextAtBoundary(part, Strings.findNextWordBoundary(root, range.getLast(), sentenceBreaker));
				}
				break;
			}
		}
		return result;
	}

	public String getTextBeforeOffset(int part, int index) {
		String result = null;

		ViewCharSequence root = getViewSequence();
		if ((root != null) && isValidIndex(index, root)) {
			TextRange range;
			switch (part) {
			case AccessibleText.CHARACTER:
				// At index 0 this asks for offset -1, which yields null.
				return getTextAtBoundary(part, index - 1);

			case AccessibleText.WORD:
				range = Strings.findWordAt(root, index, wordBreaker);
				if (range != null) {
					// Looks up the break before the start (range.index) of the word holding index,
					// and returns the word there.
					return getTextAtBoundary(part, Strings.findPreviousBreak(root, range.index, wordBreaker));
				}
				break;

			case AccessibleText.SENTENCE:
				range = Strings.findWordInLineBackward(root, index, sentenceBreaker);
				if (range != null) {
					return getTextAtBoundary(part, Strings.findPreviousWordBoundary(root, range.index, sentenceBreaker));
				}
				break;
			}
		}
		return result;
	}

	public int getCaretOffset() {
		// Defaults to 0 when there is no caret.
		int result = 0;
		Caret caret = getCaret();
		if (caret != null) {
			result = caret.getDotIndex();
		}
		return result;
	}

	public int getCharacterCount() {
		int result = 0;
		ViewCharSequence root = getViewSequence();
		if (root != null) {
			result = root.length();
		}
		return result;
	}

	public AttributeSet getCharacterAttributes(int index) {
		// Starts from an empty set, so an invalid index or a missing style still yields a non-null
		// result with no attributes.
		SimpleAttributeSet result = new SimpleAttributeSet();
		ViewCharSequence root = getViewSequence();
		if ((root != null) && isValidIndex(index, root)) {
			// Each apply step below reads one property of this style and catches and logs its own
			// failure, so a bad property leaves the others in place.
			CSSStyleDeclaration style = root.styleAt(index);
			if (style != null) {
				// TODO Optimize with only read CSS property once!
				applyFontWeight(result, style);
				applyFontFamily(result, style);
				applyFontStyle(result, style);
				applyFontSize(result, style);
				applyUnderline(result, style);
				applyStrikeThrough(result, style);
				applySubscript(result, style);
				applySuperscript(result, style);
				applyUnderline(result, style);
			}
		}
		return result;
	}

	public Rectangle getCharacterBounds(int index) {
		Rectangle result = null;
		ComponentHost editor = getEditor();
		ViewCharSequence root = getViewSequence();
		if ((editor != null) && (root != null) && isValidIndex(index, root)) {
			// These are the layout pieces covering the one-character range [index, index + 1). A
			// character split across pieces gets the union of their padding boxes; for example,
			// (0,0,5,10) and (5,0,3,10) give (0,0,8,10).
			ArrayList textPositions = editor.getViewInfoForText(index, index + 1);
			if (textPositions != null) {
				for (int i = 0, size = textPositions.size(); i < size; i++) {
					Rectangle test = ((TextLayoutKey)textPositions.get(i)).getPaddingBox();
					if (test != null) {
						if (result == null) {
							// Copies the first box, so the union below changes only this new
							// rectangle and not the one returned by getPaddingBox.
							result = new Rectangle(test);
						} else {
							result.union(test);
						}
					}
				}
			}
		}
		// Never returns null; an empty Rectangle is returned when no bounds were found.
		return ((result != null) ? result : new Rectangle());
	}

	public int getOffsetAtPoint(Point point) {
		Caret caret = getCaret();
		if (caret != null) {
			return caret.getIndexAtPoint(point);
		}
		return -1;
	}

	public int getSelectionStart() {
		Caret caret = getCaret();
		if (caret != null) {
			int index = caret.getSelectionStartIndex();
			// A -1 from the caret, like a missing caret, maps to 0.
			if (index != -1) {
				return index;
			}
		}
		return 0;
	}

	public int getSelectionEnd() {
		Caret caret = getCaret();
		if (caret != null) {
			int index = caret.getSelectionEndIndex();
			if (index != -1) {
				return index;
			}
		}
		return 0;
	}

	public String getSelectedText() {
		Caret caret = getCaret();
		if ((caret != null) && caret.hasSelection()) {
			return caret.getSelectedText();
		}
		// Returns an empty string, never null, when there is no caret or no selection.
		return "";
	}

	// ---------------------------------------------------------------------------
	// P R I V A T E
	// ---------------------------------------------------------------------------

	private String getTextAtBoundary(int part, int index) {
		// Shared by the three public text lookups: it picks a range by part around index and turns
		// it into a string, or returns null for an invalid index or an unknown part.
		String result = null;

		ViewCharSequence root = getViewSequence();
		if ((root != null) && isValidIndex(index, root)) {
			switch (part) {
			case AccessibleText.CHARACTER:
				return extractBoundaryText(root, new TextRange(index, 1));

			case AccessibleText.WORD:
				return extractBoundaryText(root, Strings.findWordAt(root, index, wordBreaker));

			case AccessibleText.SENTENCE:
				return extractBoundaryText(root, Strings.findWordInLineBackward(root, index, sentenceBreaker));
			}
		}
		return result;
	}

	private String extractBoundaryText(CharSequence root, TextRange range) {
		// Both range.index and range.getLast() must be valid indices, so a null range or one
		// running past the text yields null; the text taken runs from range.index to
		// range.getEnd().
		if ((root != null) && (range != null) && isValidIndex(range.index, root) && isValidIndex(range.getLast(), root)) {
			CharSequence subSequence = root.subSequence(range.index, range.getEnd());
			if (subSequence != null) {
				return subSequence.toString();
			}
		}
		return null;
	}

	private void applyFontWeight(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			// Maps CSS font-weight to the Swing Bold attribute through FontManager.isBold; no
			// attribute is added when the property is absent.
			CSSValueImpl weight = (CSSValueImpl) style.getPropertyCSSValue("font-weight");
			if (weight != null) {
				attributes.addAttribute(StyleConstants.Bold, FontManager.isBold(weight));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applyFontFamily(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl family = (CSSValueImpl) style.getPropertyCSSValue("font-family");
			if (family != null) {
				attributes.addAttribute(StyleConstants.FontFamily, family.getStringValue());
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applyFontStyle(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl fontStyle = (CSSValueImpl) style.getPropertyCSSValue("font-style");
			if (fontStyle != null) {
				attributes.addAttribute(StyleConstants.Italic, FontManager.isBoldNumeric(fontStyle));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applyFontSize(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl size = (CSSValueImpl) style.getPropertyCSSValue("font-size");
			// The size is rounded to the nearest whole number before being stored as FontSize; for
			// example, 10.5 becomes 11.
			if (size != null) {
				// Font size is read in pt
				attributes.addAttribute(StyleConstants.FontSize, new Integer(Math.round(size.getFloatValue((short) 9))));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applyStrikeThrough(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			// Strike-through, underline, subscript and superscript are each set by comparing the
			// value's numerical string value with one fixed constant. An absent property adds
			// nothing, while a present but different one adds false.
			CSSValueImpl textDeco = (CSSValueImpl) style.getPropertyCSSValue("text-decoration");
			if (textDeco != null) {
				attributes.addAttribute(StyleConstants.StrikeThrough, (textDeco.getNumericalStringValue() == 356));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applySubscript(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl verticalAlign = (CSSValueImpl) style.getPropertyCSSValue("vertical-align");
			if (verticalAlign != null) {
				attributes.addAttribute(StyleConstants.Subscript, (verticalAlign.getNumericalStringValue() == 364));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applySuperscript(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl verticalAlign = (CSSValueImpl) style.getPropertyCSSValue("vertical-align");
			if (verticalAlign != null) {
				attributes.addAttribute(StyleConstants.Superscript, (verticalAlign.getNumericalStringValue() == 365));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private void applyUnderline(SimpleAttributeSet attributes, CSSStyleDeclaration style) {
		try {
			CSSValueImpl textDeco = (CSSValueImpl) style.getPropertyCSSValue("text-decoration");
			if (textDeco != null) {
				attributes.addAttribute(StyleConstants.Underline, (textDeco.getNumericalStringValue() == 354));
			}
		} catch (Throwable thr) {
			getEditor().getLog().throwable(thr);
		}
	}

	private boolean isValidIndex(int index, CharSequence text) {
		// Valid offsets run from 0 to length - 1, so empty text accepts no index at all.
		return (index >= 0) && (index < text.length());
	}

	/**
	 * Updates lastCaretDot before firing, so the event carries the previous and the new dot; a
	 * move from 4 to 7 fires 4 to 7, and an unchanged dot fires nothing.
	 */
	final class CaretChangeListener implements CaretStateListener {
		@Override
		public void onCaretStateChanged(CaretState status) {
			try {
				int oldDot = lastCaretDot;
				lastCaretDot = status.getCaret().getDotIndex();
				firePropertyChange(AccessibleContext.ACCESSIBLE_CARET_PROPERTY, oldDot, lastCaretDot);
			} catch (Throwable t) {
				getEditor().getLog().throwable(t);
			}
		}
	}

	/**
	 * Reports the editor's new screen location as a visible-data change, paired with the location
	 * kept from the last move.
	 */
	final class LocationListener extends ComponentAdapter {
		@Override
		public void componentMoved(ComponentEvent event) {
			try {
				ComponentHost editor = getEditor();
				if (editor != null) {
					Point oldDot = lastLocation;
					lastLocation = editor.getLocationOnScreen();
					firePropertyChange(AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY, oldDot, lastLocation);
				}
			} catch (Throwable t) {
				getEditor().getLog().throwable(t);
			}
		}
	}

	/**
	 * Reports changes of the editor kit's action pool as accessible action
	 * property changes.
	 * 
	 */
	final class ActionEventListener implements ActionPoolListener {
		/**
		 * A replacement leaves the pool size as it is, so a synthetic change from count - 1 to
		 * count is fired; because the two values differ by one, it always passes the equality
		 * check in firePropertyChange.
		 */
		@Override
		public void actionReplaced(ActionPoolChange change) {
			try {
				int count = change.getPool().getActionCount();
				firePropertyChange(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, count - 1, count);
			} catch (Throwable t) {
				getEditor().getLog().throwable(t);
			}
		}

		@Override
		public void actionAdded(ActionPoolChange change) {
			try {
				int count = change.getPool().getActionCount();
				firePropertyChange(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, count, count - 1);
				firePropertyChange(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, count - 1, count);
			} catch (Throwable t) {
				getEditor().getLog().throwable(t);
			}
		}

		@Override
		public void actionRemoved(ActionPoolChange change) {
			try {
				int count = change.getPool().getActionCount();
				// The count is read after the removal, so count + 1 is the size before it; with 3
				// actions left, this fires 4 to 3.
				firePropertyChange(AccessibleContext.ACCESSIBLE_ACTION_PROPERTY, count + 1, count);
			} catch (Throwable t) {
				getEditor().getLog().throwable(t);
			}
		}
	}

}
