/*
 * Models a CSS style rule, which pairs a selector list with a StyleDeclarationImpl holding its
 * declarations. setCssText parses a full rule text and replaces both parts together, while
 * setSelectorText parses and replaces the selectors alone. setSelectorText is the only method here
 * that fires a change event. Serialization writes the selector list and then the declarations
 * between braces. Child access is delegated to the declaration block, and equality combines the
 * selector text with the block's own comparison.
 */
package com.dallator.css.rule;

import com.dallator.css.parser2.CssParserFactory;
import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.cssom.util.CssObjectUtils;
import com.dallator.cssom.writer.CssSerializable;
import com.dallator.cssom.writer.CssWriter;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.w3c.dom.DOMException;

public class StyleRuleImpl extends AbstractRule implements CSSStyleRule {

	public SelectorList getSelectorList() {
		return selectorList;
	}

	/**
	 * Replaces the selectors directly, without parsing, without the read-only check and without a
	 * change event, unlike setSelectorText.
	 */
	public void setSelectorList(SelectorList selectorList) {
		this.selectorList = selectorList;
	}

	private static final String SELECTOR_TEXT_NAME = "selectorText";
	private static final long SERIAL_ID = -697009251364657426L;

	private SelectorList selectorList;
	private StyleDeclarationImpl style;

	public StyleRuleImpl( StyleSheetImpl parentSs, CSSRule parentRule, SelectorList selectors ) {
		super( parentSs, parentRule );
		selectorList = selectors;
	}

	public StyleRuleImpl() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSRule#getType()
	 */
	@Override
	public short getType() {
		return CSSRule.STYLE_RULE;
	}

	@Override
	public void setCssText( String cssText ) throws DOMException {

		StyleSheetImpl parentSS = getStyleSheetImpl();
		if ( parentSS != null ) {
			if ( parentSS.isReadOnly() ) {
				throw new CssDomException( DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET );
			}
		}

		// Both the selectors and the declaration block are taken from the parsed rule object, so
		// this rule then shares that block instance, and no change event is fired. Text that
		// parses to a non-style rule is rejected and leaves this rule unchanged.
		try {
			InputSource source = new InputSource( new StringReader( cssText ) );
			CSSRule result = new CssParserFactory().parseRule( source );
			if ( result.getType() == CSSRule.STYLE_RULE ) {
				this.selectorList = ( (StyleRuleImpl) result ).selectorList;
				this.style = ( (StyleRuleImpl) result ).style;
			} else {
				throw new CssDomException( DOMException.INVALID_MODIFICATION_ERR, CssErrorCode.EXPECTING_STYLE_RULE );
			}
		} catch ( CSSException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
		} catch ( IOException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSStyleRule#getSelectorText()
	 */
	@Override
	public String getSelectorText() {
		// Assumes a selector list is present. The text comes from the list's toString, not from
		// the toCssText used in serialization.
		return selectorList.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSStyleRule#setSelectorText(java.lang.String)
	 */
	@Override
	public void setSelectorText( String selectorText ) throws DOMException {

		StyleSheetImpl parentSS = getStyleSheetImpl();
		if ( parentSS != null ) {
			if ( parentSS.isReadOnly() ) {
				throw new CssDomException( DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET );
			}
		}

		try {
			// The old text is captured before parsing so that the event can report both values. If
			// parsing throws, the selector list stays as it was and no event is fired. Unlike
			// setCssText, this uses the inherited getParser rather than a fresh factory.
			String oldText = selectorList.toString();
			InputSource source = new InputSource( new StringReader( selectorText ) );
			this.selectorList = getParser().parseSelectors( source );
			fireChange( new StyleChangeEvent( this, SELECTOR_TEXT_NAME, oldText, selectorList.toString() ) );
		} catch ( CSSException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
		} catch ( IOException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSStyleRule#getStyle()
	 */
	@Override
	public CSSStyleDeclaration getStyle() {
		return style;
	}

	public void setStyle( StyleDeclarationImpl styleBlock ) {
		this.style = styleBlock;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( !( obj instanceof CSSStyleRule ) ) {
			return false;
		}
		CSSStyleRule that = (CSSStyleRule) obj;
		// Selectors are compared by their text and declarations by the block's equals. For
		// StyleDeclarationImpl, that compares each property's serialized value and priority.
		return super.equals( obj ) &&
			CssObjectUtils.equal( this.getSelectorText(), that.getSelectorText() ) &&
			CssObjectUtils.equal( this.getStyle(), that.getStyle() );
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = CssObjectUtils.hash( result, selectorList );
		result = CssObjectUtils.hash( result, style );
		return result;
	}

	@Override
	public void appendCssText( StringBuilder sb, CssWriter format ) {
		// Without a declaration block nothing is written, not even the selectors.
		if ( style == null ) {
			return;
		}
		sb.append( ( (CssSerializable) selectorList ).toCssText( format ) );
		boolean newlineSerialization = ( format != null ) && ( format.isPrettyPrint() );
		if ( newlineSerialization ) {
			sb.append( " {" );
		} else {
			sb.append( " { " );
		}
		// Records the length after the opening brace. If the block adds nothing the rule closes at
		// once, so both modes give sel { } for an empty block.
		int methlen = sb.length();
		style.appendCssText( sb, format );
		if ( methlen == sb.length() ) {
			if ( newlineSerialization ) {
				sb.append( " }" );
			} else {
				sb.append( "}" );
			}
			return;
		}
		// For a non-empty block, compact output gives sel { D; } because the block drops its own
		// trailing space. Pretty output puts each declaration on its own indented line and the
		// closing brace on a new line.
		if ( newlineSerialization ) {
			sb.append( format.getLineSeparator() );
			sb.append( "}" );
		} else {
			sb.append( " }" );
		}
	}

	/**
	 * Children are the declaration block's properties; without a block there are none.
	 */
	@Override
	public StyleNode getRuleAt( int i ) {
		return ( style != null ) ? style.getRuleAt( i ) : null;
	}

	@Override
	public int getRuleCount() {
		return ( style != null ) ? style.getRuleCount() : 0;
	}

	/**
	 * @return might return <code>null</code> if styleSheet can not be found.
	 */
	public final Map<String, String> getSheetMap() {
		// Assumes the parent sheet is a StyleSheetImpl, and returns null when the rule has no
		// parent sheet.
		CSSStyleSheet styleSheet = getParentStyleSheet();
		return ( styleSheet != null ) ? ( (StyleSheetImpl) styleSheet ).getSheetMap() : null;
	}
}
