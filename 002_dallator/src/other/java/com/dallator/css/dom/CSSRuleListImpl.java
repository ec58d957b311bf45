/*
 * Keeps CSS rules in an ordered list that is created lazily on first insertion, so an empty list
 * has no backing array and reports length 0. Each add, insert or delete sets or clears the rule's
 * parent list and fires a change event through fireEvent. fireEvent also drops the cached
 * namespace prefix map, which getNamespacePrefixMap rebuilds on demand from the namespace rules at
 * the head of the list. Text output joins the CSS text of every rule. setParent relinks the rules
 * to this list when the list is attached to a style sheet.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * DOM-standard CSS rule list implementation, allowing several rules to be stored.
 */
public class CSSRuleListImpl extends AbstractCSSObjectList implements CSSRuleList,
                                                                      Serializable {

	private static final long serialVersion = -7914087129417235852L;

	/**
	 * Stays null until the first rule is added or inserted; every reader checks for null before
	 * using it.
	 */
	private ArrayList rules = null;
	
	/**
	 * Prefix-to-href cache built by getNamespacePrefixMap; fireEvent resets it to null so that the
	 * next call rebuilds it.
	 */
	private Map namespacePrefixMap   = null;

	private AbstractCSSNode parent;

	/**
	 * Default constructor.
	 */
	public CSSRuleListImpl() {
		super();
	}

	/**
	 * Creates a rule list containing the given rule.
	 */
	public CSSRuleListImpl( CSSRule rule ) {
		this();
		add( rule );
	}

	/**
	 * Returns the length.
	 */
	public final int getLength() {
		return rules != null ? rules.size() : 0;
	}
	/**
	 * Returns the rule with the given index.
	 */
	public final CSSRule item( int i ) {
		// With no backing list, any index yields null; otherwise an index outside 0..size-1 throws
		// from ArrayList.get, which getChild avoids by checking the range first.
		return rules != null ? (CSSRule)rules.get( i ) : null;
	}
	public AbstractCSSNode getItem( int position ) {
		return (AbstractCSSNode)item( position );
	}
	/**
	 * Non-rule nodes and an empty list give -1 without searching.
	 */
	public int indexOf( AbstractCSSNode node ) {
		if( node instanceof CSSRule && rules != null ) {		
			return rules.indexOf( node );
		}
		else {
			return -1;
		}
	}
	public AbstractCSSNode getChild( int position ) {
		if( position < 0 || position >= getChildCount() )	{
			return null;
		}
		else {
			return (AbstractCSSNode)item( position );
		}
	}
	public int getChildCount() {
		return getLength();
	}

	/**
	 * Adds a rule to the rule list.
	 */
	public void add( CSSRule rule ) {
		if( rules == null ) {
			rules = new ArrayList( 2 );
		}
		// The rule is stored and its parent list set before the event is fired, so listeners see
		// it already linked.
		rules.add( rule );
		((AbstractCSSRule)rule).setParentList( this );
		fireEvent( new StyleChangeEvent( (AbstractCSSRule)rule,(short)4,this ) );
	}

	/**
	 * Appends another rule list to this rule list.
	 */
	public void add( CSSRuleListImpl ruleList ) {
		if( ruleList != null && ruleList.rules != null ) {
			ArrayList otherRules = ruleList.rules;
			int length = otherRules.size();
			// First set owner list of new rules.
			for( int i = 0; i < length; ++i ) {
				((AbstractCSSRule)otherRules.get( i )).setParentList( this );
			}
			// The other list keeps its own entries, so both lists now reference the same rule
			// objects, whose parent list is this one.
			if( rules == null ) {
				rules = new ArrayList( ruleList.rules );
			}
			else {
				rules.addAll( ruleList.rules );
			}
			// A single event for the whole batch, with this list as its source, rather than one
			// event per rule.
			fireEvent( new StyleChangeEvent( this,(short)1,null ) );
		}
	}
	public void insert( CSSRule rule, int position ) {
		if( rules == null ) {
			rules = new ArrayList( 2 );
		}
		rules.add( position, rule );
		((AbstractCSSRule)rule).setParentList( this );
		fireEvent( new StyleChangeEvent( (AbstractCSSRule)rule,(short)4,this ) );
	}
	public void delete( int position ) {
		if( rules != null ) {
			// An out-of-range position throws here, before any event is fired.
			AbstractCSSRule rule = (AbstractCSSRule)rules.get( position );
			if( rule != null ) {
				// The first event goes out while the rule is still held and linked; the second
				// goes out after it has been removed and unlinked.
				fireEvent( new StyleChangeEvent( rule,(short)8,this ) );
				rules.remove( position );
				rule.setParentList( null );
				fireEvent( new StyleChangeEvent( rule, (short)9,this ) );
			}
		}
	}
	public void delete( CSSRule rule ) {
		// A rule not held in this list is ignored, and no event is fired.
		if( rules != null && rule != null && rules.contains( rule ) ) {
			fireEvent( new StyleChangeEvent( (AbstractCSSRule)rule,(short)8,this ) );
			rules.remove( rule );
			((AbstractCSSRule)rule).setParentList( null );
			fireEvent( new StyleChangeEvent( (AbstractCSSRule)rule,(short)9,this ) );
		}
	}

	public Map getNamespacePrefixMap() {
		if( namespacePrefixMap == null ) {
			namespacePrefixMap = new HashMap( 4 );
			int count = getLength();
			// Example: charset, namespace "svg", style rule, namespace "x" gives {svg to its
			// href}; the style rule sets index to count, which ends the loop before "x" is
			// reached. If two namespace rules share a prefix, the later one overwrites the
			// earlier.
			for( int index = 0; index < count; ++index ) {
				CSSRule rule = item( index );
				switch( rule.getType() ) {
					case CSSRule.UNKNOWN_RULE:
						break;
					case CSSRule.CHARSET_RULE:
						break;
					case CSSRule.IMPORT_RULE:
						break;
					case 107: // namespace rule
						CSSNamespaceRuleImpl namespaceRule = (CSSNamespaceRuleImpl) rule;
						namespacePrefixMap.put( namespaceRule.getPrefix(), namespaceRule.getHref() );
						break;
					default:
						index = count;
						break;
				}
			}
		}
		// An empty map stays cached, so a list without leading namespace rules is not rescanned,
		// yet callers receive null.
		return !namespacePrefixMap.isEmpty() ? namespacePrefixMap : null;
	}
	public void fireEvent( StyleChangeEvent e ) {
		// Events whose source is this list or a rule reset the namespace cache.
		if( e.getSource() == this || e.getSource() instanceof CSSRule ) {
			namespacePrefixMap = null;
		}
		super.fireEvent( e );
	}
	@Override
	void appendCssText( StringBuffer builder ) {
		int length = getLength();
		// Every rule, the last included, is followed by CRLF; for example, two rules give "a { …
		// }\r\nb { … }\r\n".
		for( int i = 0; i < length; ++i ) {
			((AbstractCSSNode)item( i )).appendCssText( builder );
			builder.append( "\r\n" );
		}
	}
	
	public AbstractCSSNode getParent() {
		return parent;
	}
	void setParent( AbstractCSSNode parent ) {
		this.parent = parent;
		// The held rules are pointed back at this list only when the new parent is a style sheet.
		if( parent instanceof CSSStyleSheet ) {
			int length = getLength();
			for( int i = 0; i < length; ++i ) {
				((AbstractCSSRule)item( i )).setParentList( this );
			}
		}
	}

	/**
	 * Returns the CSS OM type.
	 */
	public int getCSSOMType() { return 2; }
}
