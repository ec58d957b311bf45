/*
 * Models a CSS @charset rule that holds one encoding string and has no child rules. The encoding
 * comes from the constructor, from setEncoding, or from setCssText, which parses a whole rule text
 * and copies only the encoding out of the parsed result. appendCssText writes the rule back as
 * @charset with the encoding in double quotes, or in single quotes when the writer asks for them.
 */
package com.dallator.css.rule;

import com.dallator.css.parser2.CssParserFactory;
import com.dallator.cssom.util.CssObjectUtils;
import com.dallator.cssom.writer.CssWriter;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSCharsetRule;
import com.dallator.w3c.dom.css.CSSRule;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;

public class CharsetRuleImpl extends AbstractRule implements CSSCharsetRule {

	private static final long SERIAL_ID = -2472209213089007127L;
	private String encoding;

	public CharsetRuleImpl( StyleSheetImpl parentSs, CSSRule parentRule, String encoding ) {
		super( parentSs, parentRule );
		this.encoding = encoding;
	}

	public CharsetRuleImpl() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSRule#getType()
	 */
	@Override
	public short getType() {
		return CharsetRuleImpl.CHARSET_RULE;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSRule#setCssText(java.lang.String)
	 */
	@Override
	public void setCssText( String cssText ) throws DOMException {

		// The read-only check only applies when the rule belongs to a sheet, so a detached rule
		// can always be rewritten.
		StyleSheetImpl parentSS = getStyleSheetImpl( );
		if ( parentSS != null ) {
			if ( parentSS.isReadOnly( ) ) {
				throw new CssDomException( DOMException.NO_MODIFICATION_ALLOWED_ERR, CssErrorCode.READ_ONLY_STYLE_SHEET );
			}
		}

		try {
			InputSource source = new InputSource( new StringReader( cssText ) );
			CSSRule result = new CssParserFactory( ).parseRule( source );
			// The text must parse to a charset rule; any other rule type is rejected with
			// INVALID_MODIFICATION_ERR and the current encoding is kept. Parse and read failures
			// are both reported as SYNTAX_ERR carrying the underlying message.
			if ( result.getType( ) == CSSRule.CHARSET_RULE ) {
				this.encoding = ( (CharsetRuleImpl) result ).encoding;
			} else {
				throw new CssDomException( DOMException.INVALID_MODIFICATION_ERR, CssErrorCode.EXPECTING_CHARSET_RULE );
			}
		} catch ( CSSException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage( ) );
		} catch ( IOException e ) {
			throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage( ) );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSCharsetRule#getEncoding()
	 */
	@Override
	public String getEncoding( ) {
		return encoding;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.w3c.dom.css.CSSCharsetRule#setEncoding(java.lang.String)
	 */
	@Override
	public void setEncoding( String encoding ) throws DOMException {
		this.encoding = encoding;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj ) {
			return true;
		}
		// Any CSSCharsetRule implementation can compare equal, provided the inherited comparison
		// holds and the encodings match.
		if ( !( obj instanceof CSSCharsetRule ) ) {
			return false;
		}
		CSSCharsetRule that = (CSSCharsetRule) obj;
		return super.equals( obj ) &&
			CssObjectUtils.equal( getEncoding( ), that.getEncoding( ) );
	}

	@Override
	public int hashCode( ) {
		int result = super.hashCode( );
		result = CssObjectUtils.hash( result, encoding );
		return result;
	}

	@Override
	public void appendCssText( StringBuilder sb, CssWriter format ) {
		// For encoding UTF-8 this gives @charset "UTF-8"; by default and @charset 'UTF-8'; with
		// single quotes; a null format counts as double quotes.
		if ( ( format != null ) && ( format.useSingleQuotes( ) ) ) {
			sb.append( "@charset '" );
		} else {
			sb.append( "@charset \"" );
		}
		String encoding = getEncoding( );
		// A null encoding still writes both quotes, giving an empty string literal.
		if ( null != encoding ) {
			sb.append( encoding );
		}
		if ( ( format != null ) && ( format.useSingleQuotes( ) ) ) {
			sb.append( "';" );
		} else {
			sb.append( "\";" );
		}
	}

	/**
	 * A charset rule is a leaf: there is no child at any index and the count is zero.
	 */
	@Override
	public StyleNode getRuleAt( int i ) {
		return  null;
	}

	@Override
	public int getRuleCount( ) {
		return  0;
	}

}
