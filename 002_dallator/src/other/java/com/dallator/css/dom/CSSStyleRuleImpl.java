/*
 * Pairs a selector list with a property declaration and writes them out as "selectors {
 * declaration }". Node matching is delegated to the selector list, together with the namespace
 * prefix map of the parent style sheet. During cascading, getStyle tries each selector in turn. A
 * selector whose pseudo-class combination equals the requested one and that covers the element has
 * the rule's declaration merged into a computed style. The merge weight is the selector's
 * specificity raised by the declaration's style priority. Disabled rules contribute neither styles
 * nor entries in applying-rule lists.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Implementation of <code>org.w3c.dom.css.CSSStyleRule</code>.
 */
public class CSSStyleRuleImpl extends AbstractCSSRule implements CSSObject,
                                                                 CSSStyleRule,
                                                                 Serializable {

	private static final long serialVersion = 2401731674314771458L;

	private SelectorListImpl selectorList = null;

	private CSSStyleDeclarationImpl declaration = null;

	private static final String selectorTextName = "selectorText";

	public CSSStyleRuleImpl( CSSStyleSheetImpl stylesheet, CSSRule parent, SelectorList selectors ) {
		super( stylesheet, parent );
		// The new declaration names this rule as its parent, so its parser comes from this rule.
		declaration = new CSSStyleDeclarationImpl( this );
		// The selectors must be a SelectorListImpl; otherwise the cast throws.
		this.selectorList = (SelectorListImpl)selectors;
		((SelectorListImpl)selectors).setParentStyleRule( this );
	}
	public short getType() {
		return CSSRule.STYLE_RULE;
	}
	@Override
	void appendCssText( StringBuffer builder ) {
		builder.append( getSelectorText() ).append( " { " );
		declaration.appendCssText( builder );
		builder.append( " }" );
	}
	public void setCssText( String newText ) throws DOMException {
		// The parsed rule is only a carrier: its selector list and declaration are taken over, and
		// the declaration is re-parented to this rule.
		CSSStyleRuleImpl result = (CSSStyleRuleImpl)parseRule( newText, 4 );
		selectorList = result.selectorList;
		declaration = result.declaration;
		declaration.setParentRule( this );
		fireEvent( new StyleChangeEvent( this, (short)1, null ) );
	}
	public final String getSelectorText() {
		return selectorList.toString();
	}
	public final SelectorList getSelectorList() {
		return selectorList;
	}
	public final Map getNamespacePrefixMap() {
		CSSStyleSheet styleSheet = getParentStyleSheet();
		// Null when the rule is not attached to a style sheet; selector matching then runs with no
		// prefix map.
		return (styleSheet != null ? ((CSSStyleSheetImpl)styleSheet).getNamespacePrefixMap() : null);
	}
	public final boolean coversNode( Node node, CSSConfiguration configuration, String locationPath ) {
		// Only element nodes can match; any other node type returns false without consulting the
		// selectors.
		return node.getNodeType() == Node.ELEMENT_NODE && selectorList.coversNode( (Element)node, configuration, getNamespacePrefixMap(), locationPath );
	}
	public final boolean coversTree( Element node, CSSConfiguration configuration, String locationPath ) {
		return selectorList.coversTree( node, configuration, getNamespacePrefixMap(), locationPath );
	}
	public final Set selectNodes( Element node, CSSConfiguration configuration, String locationPath ) {
		return selectNodes( node, configuration, locationPath, false );
	}
	public final Set selectNodes( Element node, CSSConfiguration configuration, String locationPath, boolean addParent ) {
		return selectorList.selectNodes( node, configuration, getNamespacePrefixMap(), locationPath, addParent );
	}
	public final Set selectNodes( Document document, CSSConfiguration configuration, String locationPath ) {
		return selectNodes( document, configuration, locationPath, false );
	}
	public final Set selectNodes( Document document, CSSConfiguration configuration, String locationPath, boolean addParent ) {
		// Matching over a document starts at its root element.
		return selectNodes( document.getDocumentElement(), configuration, locationPath, addParent );
	}
	public void setSelectorText( String newText ) throws DOMException {
		// A read-only owning sheet rejects the change before any parsing takes place.
		if( styleSheet != null && styleSheet.isReadOnly() ) {
			throw new DOMExceptionImpl( DOMException.NO_MODIFICATION_ALLOWED_ERR, 2 );
		}
		try {
			// The old text is captured before parsing, so the event can carry both the old and the
			// new selector text.
			String oldText = selectorList.toString();
			InputSourceExt source = new InputSourceExt();
			source.setCharacterStream( newText );
			// The field is replaced only after parsing succeeds, so a syntax error leaves the
			// existing selectors unchanged.
			this.selectorList = (SelectorListImpl)getParser().parseSelectors( source );
			selectorList.setParentStyleRule( this );
			fireEvent( new StyleChangeEvent( this, selectorTextName, oldText, selectorList.toString() ) );
		}
		catch( CSSException e ) {
			throw new DOMExceptionImpl( DOMException.SYNTAX_ERR, 0, e.getMessage() );
		}
		catch( IOException e ) {
			throw new DOMExceptionImpl( DOMException.SYNTAX_ERR, 0, e.getMessage() );
		}
	}
	public CSSStyleDeclaration getStyle() {
		return declaration;
	}

	// Implementation of CSSObject (framework)

	/**
	 * Adds this rule to the given list of applying rules unless it is disabled.
	 * A new list is created if none is given.
	 */
	public CSSNonOMRuleListImpl getApplyingRules( CSSNonOMRuleListImpl list, CSSConfiguration configuration, MediaAcceptor media ) {
		// A disabled rule returns the given list unchanged, which may be null.
		if( getDisabled() ) {
			return list;
		}
		else {
			if( list == null ) {
				// The first applying rule starts a new list with this rule as its only entry.
				list = new CSSNonOMRuleListImpl( this );
			}
			else {
				list.add( this );
			}
			return list;
		}
	}
	public ComputedCSSStyleDeclaration getStyle( ComputedCSSStyleDeclaration orderableStyle, Element node, PseudoClassCombination pseudoClasses, CSSConfiguration configuration, MediaAcceptor media, String slaveComponentPath ) {
		if( !getDisabled() ) {
			// Each selector is tried independently, so a rule with several matching selectors is
			// merged once per selector, each time with that selector's specificity.
			for( int i = 0, length = selectorList.getLength(); i < length; i++ ) {
				ExtendedSimpleSelector selector = (ExtendedSimpleSelector)selectorList.item( i );
				orderableStyle = determineStyleFromStyleRule( orderableStyle, node, pseudoClasses, this, selector, configuration, slaveComponentPath );
			}
		}
		return orderableStyle;
	}
	public static ComputedCSSStyleDeclaration determineStyleFromStyleRule( ComputedCSSStyleDeclaration orderableStyle, Element node, PseudoClassCombination pseudoClasses, CSSStyleRuleImpl rule, ExtendedSimpleSelector selector, CSSConfiguration configuration, String slaveComponentPath ) {
		PseudoClassCombination selectorPseudoClasses = selector.getPseudoClass();
		// Callers must skip disabled rules first; getStyle does so before calling.
		assert !(rule.getDisabled());
		// Pseudo-class combinations match when both are null, are the same object, or are equal. A
		// plain element request (null) therefore never matches a selector that has a pseudo-class.
		if( pseudoClasses == selectorPseudoClasses || (pseudoClasses != null && pseudoClasses.equals( selectorPseudoClasses )) ) {
			if( selector.coversNode( node, configuration, rule.getNamespacePrefixMap(), slaveComponentPath ) ) {
				// The computed style is created only on the first match, so null comes back when
				// nothing matched and null was passed in.
				if( orderableStyle == null ) {
					orderableStyle = new ComputedCSSStyleDeclaration();
				}
				CSSStyleDeclarationImpl ruleStyle = (CSSStyleDeclarationImpl)rule.getStyle();
				// Reads "-ro-priority" when it is a plain number, otherwise 0. For example,
				// "-ro-priority: 2" yields 2, which is added to the selector's specificity. The
				// href of the parent style sheet is read, so the rule must belong to a sheet.
				short priority = ruleStyle.getStylePriority();
				orderableStyle.addStyleFromSpecificity( ruleStyle, selector.getSpecificity().addPriority( priority ), rule.getParentStyleSheet().getHref(), null );
				// The first-letter flag is set only for a first-letter selector whose declaration
				// holds at least one of the properties listed for first-letter styling.
				if( (selectorPseudoClasses != null) && selectorPseudoClasses.equals( PseudoClassCombination.FIRST_LETTER ) && ((CSSStyleDeclarationImpl)rule.getStyle()).hasAnyProperty( ComputedCSSStyleDeclarationStatics.FIRST_LETTER_PROPERTIES ) ) {
					orderableStyle.setFirstLetterStyle( true );
				}
			}
		}
		return orderableStyle;
	}
	public Map getPageStyles( Map pageStyles, CSSConfiguration configuration, MediaAcceptor media ) {
		// The map is returned untouched.
		return pageStyles; // Style rules are no page styles
	}
	public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles( Map<String, ComputedCSSStyleDeclaration> fontFaceStyles, CSSConfiguration configuration, MediaAcceptor media ) {
		// Style rules are no font face styles
		return fontFaceStyles;
	}

	// Implementation of CSSObject Interface Subclass

	public AbstractCSSNode getFirstChild() {
		// The declaration is the rule's only child, so the first child and the last child are the
		// same node.
		return (AbstractCSSNode)getStyle();
	}
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}
}
