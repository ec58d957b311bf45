package com.dallator.edf.inline;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * Converts the characters of a paragraph one index at a time; filterNode returning true leaves a
 * whole node untouched.
 */
interface CharConverter {
	public boolean filterNode(CharConverterContext context, Node node);

	/**
	 * When true, the context must hold the whole paragraph text, because the result depends on
	 * neighbouring characters.
	 */
	public boolean isContextSensitive();

	/**
	 * The index is into the context text, not into a single node value.
	 */
	public char convertChar(CharConverterContext context, int index);


	/**
	 * A converter that converts to upper case.
	 */
	static class UpperCaseConverter implements CharConverter {
		public boolean filterNode(CharConverterContext context, Node node) {
			return false;
		}

		public boolean isContextSensitive() {
			return false;
		}

		public char convertChar(CharConverterContext context, int index) {
			return Character.toUpperCase(context.charAt(index));
		}
	}


	/**
	 * A converter that converts to lower case.
	 */
	static class LowerCaseConverter implements CharConverter {
		public boolean filterNode(CharConverterContext context, Node node) {
			return false;
		}

		public boolean isContextSensitive() {
			return false;
		}

		public char convertChar(CharConverterContext context, int index) {
			return Character.toLowerCase(context.charAt(index));
		}
	}


	/**
	 * A converter that toggles lower case and upper case. Title case letters are left unchanged.
	 */
	static class ToggleCaseConverter implements CharConverter {
		public boolean filterNode(CharConverterContext context, Node node) {
			return false;
		}

		public boolean isContextSensitive() {
			return false;
		}

		public char convertChar(CharConverterContext context, int index) {
			char ch = context.charAt(index);
			// Only upper and lower case letters are swapped; title case and non-letters fall
			// through unchanged.
			switch (Character.getType(ch)) {
				case Character.UPPERCASE_LETTER:
					return Character.toLowerCase(ch);
				case Character.LOWERCASE_LETTER:
					return Character.toUpperCase(ch);
				default:
					return ch;
			}
		}
	}


	/**
	 * A converter that converts the first character of every word to title case,
	 * all other characters to lower case.
	 */
	static class TitleCaseConverter implements CharConverter {
		/**
		 * One iterator per converter instance, so an instance should not be shared between
		 * threads.
		 */
		private BreakIterator wordIterator = BreakIteratorFactory.getWordInstance();

		public boolean filterNode(CharConverterContext context, Node node) {
			return false;
		}

		public boolean isContextSensitive() {
			return true;
		}

		public char convertChar(CharConverterContext context, int index) {
			if (isWordStart(context, index)) {
				return Character.toTitleCase(context.charAt(index));
			}
			else {
				return Character.toLowerCase(context.charAt(index));
			}
		}

		/**
		 * Moves forward to the next word boundary and back again; the index is a word start only
		 * if that brings it back to itself.
		 */
		private boolean isWordStart(CharConverterContext context, int index) {
			int artificialEnd = StringToolkit.getNextWord(context, index,
					wordIterator);
			// Word starts come from the surrounding text, which is why isContextSensitive returns
			// true.
			int start = StringToolkit.getPreviousWord(context, artificialEnd,
					wordIterator);
			return index == start;
		}
	}


	/**
	 * A converter that converts the first character of every sentence to upper case,
	 * all other characters to lower case.
	 */
	static class SentenceCaseConverter implements CharConverter {
		private BreakIterator sentenceIterator = BreakIteratorFactory.getSentenceInstance();

		public boolean filterNode(CharConverterContext context, Node node) {
			return false;
		}

		public boolean isContextSensitive() {
			return true;
		}

		public char convertChar(CharConverterContext context, int index) {
			if (isSentenceStart(context, index)) {
				return Character.toUpperCase(context.charAt(index));
			}
			else {
				return Character.toLowerCase(context.charAt(index));
			}
		}

		/**
		 * Same forward-then-back test as for words, using sentence boundaries.
		 */
		private boolean isSentenceStart(CharConverterContext context, int index) {
			int artificialEnd = StringToolkit.getNextSentence(context, index,
					sentenceIterator);
			int start = StringToolkit.getPreviousSentence(context, artificialEnd,
					sentenceIterator);
			return index == start;
		}
	}


	/**
	 * A converter that shifts all characters in the range 32-255 into the private use
	 * area (61440-61695).
	 * Only elements whose "font-family" is one of "symbol", "wingdings",
	 * "wingdings 2", "wingdings 3" or "webdings" are affected; all other nodes
	 * are filtered.
	 * Non-affected characters:<BR>
	 * <UL>
	 * <LI>Characters already in the 61440-61695 range</LI>
	 * <LI>Characters in ranges 0-31 and 256-61439</LI>
	 * </UL>
	 */
	static class SymbolConverter implements CharConverter {
		/**
		 * Names are stored lower case and compared against the lower-cased font-family value.
		 */
		private static final Collection fontNames = createFontNames();

		private XMLEditorKit editorKit;

		public SymbolConverter(XMLEditorKit editorKit) {
			this.editorKit = editorKit;
		}

		/**
		 * Returns true, so the node is skipped, when the computed font-family is not a plain
		 * string or is not in the list.
		 */
		public boolean filterNode(CharConverterContext context, Node node) {
			CSSValueImpl fontFamily = (CSSValueImpl)editorKit.getStyledDocument()
					.getComputedStyle(node).getPropertyCSSValue("font-family");
			// A font-family list with several names is not a plain string and is therefore
			// filtered.
			return (! fontFamily.isString() || ! fontNames
					.contains(fontFamily.getStringValue().toLowerCase()));
		}

		public boolean isContextSensitive() {
			return false;
		}

		public char convertChar(CharConverterContext context, int index) {
			char ch = context.charAt(index);
			if (ch >= 32 && ch <= 255) {
				// Example: 'A' (65) becomes 65 + 0xF000 = 61505.
				return (char)(ch + 0xF000);
			}
			return ch;
		}

		private static Collection createFontNames() {
			ArrayList names = new ArrayList();
			names.add("symbol");
			names.add("wingdings");
			names.add("wingdings 2");
			names.add("wingdings 3");
			names.add("webdings");
			return names;
		}
	}
}
