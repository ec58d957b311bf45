package com.dallator.css.dom;

import com.dallator.css.ROCSSProperties;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSValue;

/**
 * DOM-standard CSS style declaration (used for style rules). Assumes and requires the property implementation
 * <code>CSS2PropertiesImpl</code>.
 */
public class CSSStyleDeclarationImpl extends CSS2PropertiesImpl implements
                                                                        ROCSSProperties,
                                                                        Serializable {

	private static final long serialVersionUID5 = -3964133426737956413L;

	/**
	 * Maps property name to property. The LinkedHashMap from createPropertyMap keeps insertion
	 * order, which fixes the order of item, getProperty and the CSS text.
	 */
	HashMap properties;

	private AbstractCSSRule parentRule;

	/**
	 * Creates a default style declaration.
	 */
	public CSSStyleDeclarationImpl() {
		this( (AbstractCSSRule)null );
	}

	/**
	 * Creates a style declaration for a given parent rule.
	 */
	public CSSStyleDeclarationImpl( AbstractCSSRule parentRule ) {
		super();
		properties = createPropertyMap();
		this.parentRule = parentRule;
	}

	/**
	 * Copy constructor.
	 */
	public CSSStyleDeclarationImpl( CSSStyleDeclarationImpl declaration ) {
		super();
		if( declaration != null ) {
			// A shallow copy: both declarations share the same Property objects and the same
			// parent rule.
			properties = (HashMap)declaration.properties.clone();
			parentRule = (AbstractCSSRule)declaration.getParentRule();
		}
		else {
			properties = createPropertyMap();
			parentRule = null;
		}
	}

	HashMap createPropertyMap() {
		return new LinkedHashMap( 4 );
	}

	@Override
	protected void appendCssText( StringBuffer builder ) {
		Iterator iterator = properties.values().iterator();
		// Separators go only between entries, so three properties give two "; ". A null value is
		// skipped but still gets its separator.
		if( iterator.hasNext() ) {
			while( true ) {
				Object property = iterator.next();
				if( property != null ) {
					((AbstractCSSNode)property).appendCssText( builder );
				}
				if( iterator.hasNext() ) {
					builder.append( "; " );
				}
				else {
					break;
				}
			}
		}
	}
	public String getCssText() {
		if( properties.isEmpty() ) {
			return "";
		}
		else {
			StringBuffer buffer = new StringBuffer();
			appendCssText( buffer );
			return buffer.toString();
		}
	}
	protected CSSOMParser createParser() {
		// A declaration attached to a rule uses that rule's parser.
		return (parentRule != null) ? parentRule.getParser() : new CSSOMParser();
	}
	public void setCssText( String newText ) throws DOMException {
		// A read-only declaration silently ignores the new text.
		if( isReadOnly() ) {
			return;
		}
		else {
			try {
				InputSourceExt source = new InputSourceExt();
				source.setCharacterStream( newText );
				CSSOMParser parser = createParser();
				// Cleared before parsing, so a failed parse leaves the declaration empty or partly
				// filled. Any exception, including one from a listener, becomes SYNTAX_ERR.
				properties.clear();
				parser.parseStyleDeclaration( this, source );
				fireEvent( new StyleChangeEvent( this, (short)1, null ) );
			}
			catch( Exception e ) {
				throw new DOMExceptionImpl( DOMException.SYNTAX_ERR, 0, e.getMessage() );
			}
		}
	}
	public String getPropertyValue( String propertyName ) {
		CSSValue value = getPropertyCSSValue( propertyName );
		return (value != null) ? value.getCssText() : "";
	}
	/*
	 * Returns the property value for a canonical property name without lower-casing it.
	 */
	public String getPropertyValueSimple( String propertyName ) {
		CSSValue value = getPropertyCSSValueSimple( propertyName );
		return (value != null) ? value.getCssText() : "";
	}
	public CSSValue getPropertyCSSValue( String propertyName ) {
		PropertyInterface property = getPropertyDeclaration( propertyName );
		return (property != null) ? property.getValue() : null;
	}
	public CSSValue getPropertyCSSValueSimple( String propertyName ) {
		PropertyInterface property = getPropertyDeclarationSimple( propertyName );
		return (property != null) ? property.getValue() : null;
	}
	public String removeProperty( String propertyName ) throws DOMException {
		// Returns the removed value's CSS text, or "" when the name is absent or the declaration
		// is read-only.
		return removePropertySimple( propertyName.toLowerCase() );
	}
	/**
	 * This is a simplified function, only handling the canonical property name (lower case and not handling aliases)
	 */
	@HideFromJs
	public String removePropertySimple( String key ) throws DOMException {
		if( !isReadOnly() ) {
			Property property = (Property)properties.get( key );
			if( property != null ) {
				fireEvent( new StyleChangeEvent( property, (short)8, this ) );
				properties.remove( key );
				setPropertiesParent( property, null );
				fireEvent( new StyleChangeEvent( property, (short)9, this ) );
				return property.getValue().getCssText();
			}
		}
		return "";
	}
	public String getPropertyPriority( String propertyName ) {
		PropertyInterface property = getPropertyDeclaration( propertyName );
		// The result is "important" without the leading "!".
		return (property != null && property.isImportant()) ? "important" : "";
	}
	public void setProperty( String propertyName, String value, String priority ) throws DOMException {
		// Only the value is trimmed; the name and priority are passed on unchanged.
		addProperty( new Property( propertyName, value.trim(), priority ) );
	}
	public int getLength() {
		return properties.size();
	}
	public String item( int index ) {
		PropertyInterface property = getProperty( index );
		return property != null ? property.getName() : "";
	}
	public CSSRule getParentRule() {
		return parentRule;
	}
	/**
	 * Returns the property with the given index.
	 */
	public PropertyInterface getProperty( int index ) {
		// Walks the iterator, so the cost grows with index. An index out of range gives null, and
		// item then returns "".
		Iterator iterator = getPropertyIterator();
		int i = 0;
		PropertyInterface property = null;
		if( index >= 0 && index < getLength() ) {
			while( i <= index ) {
				property = (PropertyInterface)iterator.next();
				++i;
			}
		}
		return property;
	}
	public AbstractCSSNode getChild( int index ) {
		return (Property)getProperty( index );
	}
	int indexOfProperty( Property property ) {
		Iterator iterator = getPropertyIterator();
		int index = 0;
		while( iterator.hasNext() ) {
			Property property0 = (Property)iterator.next();
			if( property0.equals( property ) ) {
				return index;
			}
			++index;
		}
		return -1;
	}

	// Special Utility methods
	//
	@HideFromJs
	public void restrict( Set restrictingPropertyNames ) {
		if( !isReadOnly() && restrictingPropertyNames != null ) {
			if( restrictingPropertyNames.size() == 1 ) {
				PropertyInterface property = (PropertyInterface) properties.get( restrictingPropertyNames.iterator().next() );
				properties.clear();
				addProperty( property );
			}
			else {
				properties.keySet().retainAll( restrictingPropertyNames );
			}
		}
	}

	// PropertyAccess Interface
	//
	public PropertyInterface getPropertyDeclarationRaw( String propertyName ) {
		// Exact-key lookup: no lower-casing and no alias handling.
		return (PropertyInterface)properties.get( propertyName );
	}

	
	/**
	 * This is a simplified (fast) variant of getPropertyDeclaration 
	 * that does not lower-case the given name.
	 * 
	 * @param propertyName a canonical (e.g., lower, camel casing if needed etc.) property name.
	 */
	public PropertyInterface getPropertyDeclarationSimple( String propertyName ) {
		return (PropertyInterface)getPropertyDeclarationRaw( propertyName );
	}
	public PropertyInterface getPropertyDeclaration( String property_name ) {
		return getPropertyDeclarationSimple( property_name.toLowerCase() );
	}
	public Iterator getPropertyIterator() {
		return properties.values().iterator();
	}
	public Iterator getPropertyEntryIterator() {
		return properties.entrySet().iterator();
	}
	@HideFromJs
	public void addProperty( PropertyInterface property ) {
		if( property == null ) {
			return;
		}
		String propertyName = property.getName();
		// A property with an existing name replaces the old one and keeps its original position in
		// the LinkedHashMap.
		properties.put( propertyName, property );
		// Computed styles do not become the parent of their properties and fire no event.
		if( this instanceof ComputedCSSStyleDeclaration || this instanceof ComputedCSSMarginStyleImpl ) {
			return;
		}
	
		((Property)property).setParentDeclaration( this );
		fireEvent( new StyleChangeEvent( (Property)property, (short)4, this ) );
	}
	/**
	 * Removes each of the given properties.
	 * 
	 * @see com.dallator.css.dom.CSSStyleDeclarationImpl#removeProperty(String)
	 */
	protected void removeProperties( String properties[] ) {
		for( int i = 0; i < properties.length; ++i ) {
			removeProperty( properties[i] );
		}
	}
	@HideFromJs
	public boolean isReadOnly() {
		return false;
	}
	/**
	 * Returns the style priority, if defined, or 0 otherwise.
	 */
	public short getStylePriority() {
		PropertyInterface property = getPropertyDeclarationRaw( "-ro-priority" );
		// Only plain numbers count. The short cast truncates, so a priority of 2.7 becomes 2.
		if( property != null && property.getValue().getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER ) {
			return (short)property.getValue().getFloatValue( CSSPrimitiveValue.CSS_NUMBER );
		}
		return 0;
	}

	/**
	 * Clones this declaration.
	 */
	public Object clone() {
		return new CSSStyleDeclarationImpl( this );
	}
	public AbstractCSSNode getParent() {
		return (AbstractCSSNode)getParentRule();
	}
	void setParentRule( AbstractCSSRule parentRule ) {
		this.parentRule = parentRule;
	}
	
	
	// Internals: Utilities
	
	/*
	 * Sets the parent declaration of the given property, except for computed styles.
	 */
	@HideFromJs
	public boolean setPropertiesParent( Property property, CSSStyleDeclarationImpl styleDeclaration ) {
		// Only ComputedCSSStyleDeclaration is excluded here, while addProperty also excludes
		// ComputedCSSMarginStyleImpl.
		if( !(this instanceof ComputedCSSStyleDeclaration) ) {
			property.setParentDeclaration( styleDeclaration );
			return true;
		}
		else {
			return false;
		}
	}
	
	// Superclass Implementation
	
	/*
	 * CSSObject Interface
	 */ 
	/**
	 * Returns no previous sibling.
	 */
	public AbstractCSSNode getPreviousSibling() {
		return null;
	}
	/**
	 * Returns no next sibling.
	 */
	public AbstractCSSNode getNextSibling() {
		return null;
	}
	/**
	 * Returns the CSS OM node type.
	 */
	public int getCSSOMType() {
		return 4;
	}
	/**
	 * Fires a CSS change event.
	 */
	protected void fireEvent( StyleChangeEvent e ) {
		// When permitEvents is false, every event from this declaration is dropped, including
		// those from addProperty and removePropertySimple.
		if( permitEvents ) {
			super.fireEvent( e );
		}
	}
	/*
	 * Allow/disallow the firing of events.
	 */
	public boolean permitEvents = true;

	// Utility Methods (Internals)
	
	/**
	 * It adds (copies) the properties of the given style declaration to our own.
	 */
	@HideFromJs
	public void addStyle( CSSStyleDeclarationImpl nonInheritedStyle ) {
		if( isReadOnly() || nonInheritedStyle == null ) {
			return;
		}
		else {
			Iterator newStylesIterator = nonInheritedStyle.properties.values().iterator();
			while( newStylesIterator.hasNext() ) {
				Property property = (Property)newStylesIterator.next();
				// Each property is copied, so the source keeps ownership of its own objects.
				// Same-named entries here are overwritten.
				addProperty( new Property( property ) );
			}
		}
	}
	/**
	 * It adds all properties of the given style declaration to our own NOT yet specified (ONLY)
	 */
	@HideFromJs
	public void addMissingProperties( CSSStyleDeclarationImpl styleOfParentNode ) {
		// Passing this declaration as the source would add nothing, so it returns early.
		if( isReadOnly() || styleOfParentNode == null || styleOfParentNode == this ) {
			return;
		}
		else {
			int count = 0;
			for( Iterator propertyIterator = styleOfParentNode.getPropertyEntryIterator(); propertyIterator.hasNext(); ) {
				Map.Entry entry = (Map.Entry)propertyIterator.next();
					String propertyName = (String)entry.getKey();
					if( !properties.containsKey( propertyName ) ) {
						// The parent's Property object itself is inserted, not a copy, and
						// addProperty re-parents it to this declaration unless this is a computed
						// style.
						addProperty( (Property)entry.getValue() );
					}
					count++;
			}
		}
	}
	@HideFromJs
	public boolean hasPropertyIdentifierValue( String propertyName, short value ) {
		CSSValueImpl property = (CSSValueImpl)getPropertyCSSValueSimple( propertyName );
		return property != null && property.isNumericalStringValue( value ) && property.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
	}

	/*
	 * Determines if and only if this style declaration has any of the given properties.
	 */
	@HideFromJs
	final boolean hasAnyProperty( String propertyNames[] ) {
		if( propertyNames != null ) {			
			for( int i = 0; i < propertyNames.length; ++i ) {
				// Names are matched exactly, without lower-casing.
				if( properties.containsKey( propertyNames[ i ] ) ) {
					return true;
				}
			}
		}
		return false;
	}

}
