package com.dallator.css.rule;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.parser2.CssParserFactory;
import com.dallator.css.serialize.CssSerializable;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.IOException;

import org.w3c.dom.DOMException;

/**
 * Base for CSS rules that sit under a style sheet, a parent rule, or both. Locking, the parser
 * factory and the read-only check are all taken from these parents.
 */
public abstract class AbstractRule extends AbstractCssObject implements CSSRule,
		CssSerializable {
	// ---------------------------------------------------------------------------
	// Constants.
	// ---------------------------------------------------------------------------

	/** Rule kind constant. */
	@HideFromJs
	public static final int KIND_ONE = 9001;

	/** Rule kind constant. */
	public static final int KIND_TWO = 9002;

	/** Rule kind constant. */
	public static final int KIND_THREE = 9003;


	// ---------------------------------------------------------------------------
	// Constants.
	// ---------------------------------------------------------------------------

	/**
	 * Java serial version.
	 */
	private static final long SERIAL_VERSION = 7829784704712797815L;


	// ---------------------------------------------------------------------------
	// Members.
	// ---------------------------------------------------------------------------

	/** The parent style sheet. */
	private StyleSheetImpl parentStyleSheet;

	/** The parent rule. */
	private CSSRule parentRule;

	/**
	 * The index within the parent style sheet/rule, -1 by default.
	 */
	private int index = -1;

	/** The rule origin. */
	private RuleOrigin origin = null;

	// ---------------------------------------------------------------------------
	// Constructors.
	// ---------------------------------------------------------------------------

	/**
	 * Creates a new <code>AbstractRule</code>.
	 * @param parentStyleSheet
	 *            The parent style sheet.
	 * @param parentRule
	 *            The parent rule.
	 */
	public AbstractRule(final StyleSheetImpl parentStyleSheet,
			final CSSRule parentRule) {
		// Either parent may be null. The no-argument constructor leaves both unset until the
		// setters are called.
		this.parentStyleSheet = parentStyleSheet;
		this.parentRule = parentRule;
	}

	/**
	 * Creates a new <code>AbstractRule</code>.
	 */
	public AbstractRule() {
	}

	// ---------------------------------------------------------------------------
	// Public methods.
	// ---------------------------------------------------------------------------

	/**
	 * Returns the style sheet.
	 * @return the style sheet.
	 */
	protected StyleSheetImpl styleSheet() {
		return parentStyleSheet;
	}

	/**
	 * Sets the parent style sheet.
	 * @param parentStyleSheet
	 *            The new value for the parent style sheet.
	 */
	public void setParentStyleSheet(final StyleSheetImpl parentStyleSheet) {
		this.parentStyleSheet = parentStyleSheet;
	}

	/**
	 * Sets the parent rule.
	 * @param parentRule
	 *            The new value for the parent rule.
	 */
	public void setParentRule(final CSSRule parentRule) {
		this.parentRule = parentRule;
	}

	/** see method in interface */
	@Override
	public CSSStyleSheet getParentStyleSheet() {
		return parentStyleSheet;
	}

	/** see method in interface */
	@Override
	public CSSRule getParentRule() {
		return parentRule;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		// Anything that is not a CSSRule is never equal. Otherwise the superclass decides, and
		// hashCode delegates the same way so the two stay consistent.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CSSRule)) {
			return false;
		}
		final CSSRule rule = (CSSRule) obj;
		return super.equals(rule);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Sets the index within the parent style sheet/rule.
	 * @param index
	 *            The index within the parent style sheet/rule.
	 */
	public void setIndex(final int index) {
		// There is no range check here. -1 is the initial value, held until the rule is given a
		// position.
		this.index = index;
	}

	/**
	 * Returns the index within the parent style sheet/rule.
	 * @return Returns the index within the parent style sheet/rule.
	 */
	public int getIndex() {
		return index;
	}

	/** {@inheritDoc} */
	@Override
	@HideFromJs
	public boolean isLocked() {
		// The style sheet takes precedence over the parent rule. Nested rules recurse upward until
		// one has a sheet. A rule with neither, or with a parent rule that is not an AbstractRule,
		// is never locked.
		if (this.parentStyleSheet != null) {
			return this.parentStyleSheet.isLocked();
		} else if (this.parentRule instanceof AbstractRule) {
			return ((AbstractRule) this.parentRule).isLocked();
		} else {
			return false;
		}
	}

	/**
	 * Sets the rule origin.
	 * @param origin
	 *            The rule origin.
	 */
	public void setOrigin(final RuleOrigin origin) {
		this.origin = origin;
	}

	/** {@inheritDoc} */
	@Override
	public RuleOrigin getOrigin() {
		return this.origin;
	}

	// ---------------------------------------------------------------------------
	// Protected methods.
	// ---------------------------------------------------------------------------

	/**
	 * Returns the parser factory to use.
	 * @return The parser factory to use.
	 */
	CssParserFactory getParserFactory() {
		// Without a style sheet, a new default factory is built on every call, so settings made on
		// it do not carry over to later calls.
		return this.parentStyleSheet != null ? this.parentStyleSheet.getParserFactory()
				: new CssParserFactory();
	}

	/**
	 * Parses a rule from the given source with this rule as context.
	 * @param source2
	 *            The source to parse.
	 * @return The parsed rule.
	 * @throws IOException
	 *             If the source could not be read.
	 */
	CSSRule parse(final InputSource source2) throws IOException {
		// The parent style sheet (which may be null) and this rule are passed to the factory as
		// parsing context.
		final CssParserFactory factory = getParserFactory();
		final CSSRule result = factory.parseRule(source2, this.parentStyleSheet,
				this);
		return result;
	}

	/**
	 * Parses a string representation that must be convertable to a rule of this type.
	 * @param text
	 *            The rule text to parse.
	 * @param errorCode
	 *            The error code to use if the rule is of a wrong type.
	 * @return The parsed rule.
	 * @throws DOMException
	 *             If the rule could not successfully be parsed from the text or the parsed rule is of a wrong type.
	 */
	CSSRule parseRuleText(final String text, final CssErrorCode errorCode)
			throws DOMException {
		CSSRule result = null;
		// The read-only check runs before any parsing, so text for a read-only sheet is never
		// parsed. A rule without a parent sheet skips this check.
		if (this.parentStyleSheet != null && this.parentStyleSheet.isReadOnly()) {
			throw new CssDomException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					CssErrorCode.READ_ONLY_STYLE_SHEET);
		} else {
			// Parser errors and read errors are both turned into SYNTAX_ERR, so callers only ever
			// see a DOMException.
			try {
				final PositionedInputSource source = new PositionedInputSource();
				source.setText(text);
				// The cast requires the factory to return an AbstractCSSRule.
				result = (AbstractCSSRule) parse(source);
				if (result == null) {
					throw new CssDomException(DOMException.SYNTAX_ERR,
							CssErrorCode.SYNTAX_ERROR, "The rule \""
									+ ("" + result).replaceAll("\\s", " ")
											.toString() + "\" is invalid.");
				} else if (result.getType() != this.getType()) {
					// The new text must produce a rule of the same type as this one. For example,
					// giving a style rule the text of a media rule fails with
					// INVALID_MODIFICATION_ERR and the caller's error code.
					throw new CssDomException(
							DOMException.INVALID_MODIFICATION_ERR,
							errorCode);
				}
			} catch (final CSSException cssException) {
				// Convert to DOM exception.
				throw new CssDomException(DOMException.SYNTAX_ERR,
						CssErrorCode.SYNTAX_ERROR, cssException.getMessage());
			} catch (final IOException e) {
				// Convert to DOM exception.
				throw new CssDomException(DOMException.SYNTAX_ERR,
						CssErrorCode.SYNTAX_ERROR, e.getMessage());
			}
		}
		return result;
	}

}
