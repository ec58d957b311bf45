package com.dallator.css.rule;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.serializer.StyleSerializer;
import com.dallator.css.parser2.CssParserFactory;
import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.cssom.util.CssObjectUtils;
import com.dallator.cssom.writer.CssSerializable;
import com.dallator.cssom.writer.CssWriter;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.DOMException;

/**
 * Declaration block whose properties are keyed by name in insertion order. With resolveShorthands
 * on, a shorthand is stored next to the longhands derived from it. shorthandMap links each
 * longhand to its shorthand, and importantFlags holds one entry per shorthand, which countActive
 * subtracts from the entry count.
 */
public class StyleDeclarationImpl extends StyleNode implements StyleContainer, CSSStyleDeclaration, CssSerializable, Serializable {

  private static final long SERIAL_ID = -2373755821317100189L;

  private static final String IMPORTANT_KEYWORD = "important";

  private static final boolean FLAG_DEFAULT = false;

  /**
   * Indicator that shorthand parts should be added and modeled separately
   */
  private boolean resolveShorthands = false;

  /**
   * The parentRule if assigned
   */
  private AbstractRule parentRule;

  /**
   * The properties set for this style declaration.
   */
  @HideFromJs
  public HashMap<String, PropertyImpl> properties;

  /**
   * Flags kept for resolved shorthand properties.
   *
   * <p>
   * Will be initialized lazily, thus is null by default.
   *
   */
  @HideFromJs
  public EnumMap<CssProperty, Boolean> importantFlags = null;

  /**
   * Maps resolved longhand properties to the shorthand property they were resolved from.
   *
   * <p>
   * Will be initialized lazily, thus is null by default.
   */
  @HideFromJs
  public EnumMap<CssProperty, CssProperty> shorthandMap = null;

  /**
   * Indicator whether notifications are enabled. If false, no notification to the parentSheet will be sent.
   */
  public boolean notifyEnabled = true;

  /**
   * Access to the serializer for encoding the css.
   */
  private StyleSerializer serializer;

  public StyleDeclarationImpl( AbstractRule parent ) {
    setParentRule( parent );
    properties = createMap();
  }

  /**
   * Clone Constructor,
   *
   * constructs cloned StyleDeclaration.
   *
   */
  public StyleDeclarationImpl( StyleDeclarationImpl aStyleDeclaration ) {
    super();
    if ( null != aStyleDeclaration ) {
      // The copy keeps the source's map being null or not. The property objects are put in as they
      // are, so both declarations share them. The shorthandMap is not copied.
      properties = ( aStyleDeclaration.properties != null ) ? createMap() : null;

      Iterator<PropertyImpl> props = aStyleDeclaration.shorthandFreeIterator();
      while ( props.hasNext() ) {
        PropertyImpl nextProperty = props.next();
        final String nextName = nextProperty.getName();
        putProperty( nextName, nextProperty );
      }

      if ( aStyleDeclaration.importantFlags != null ) {
        importantFlags = new EnumMap<CssProperty, Boolean>( aStyleDeclaration.importantFlags );
      }

      setResolveShorthands( aStyleDeclaration.resolveShorthands );
      // The parent is assigned directly, without going through setParentRule.
      parentRule = (AbstractRule) aStyleDeclaration.getParentRule();
    } else {
      properties = createMap();
      parentRule = null;
    }
  }

  /**
   * Creates a StyleDeclaration initialized with a null parent rule.
   */
  public StyleDeclarationImpl() {
    this( (AbstractRule) null );
  }

  /**
   * Set this style declaration's parent style rule.
   *
   * @param parentRule
   */
  public void setParentRule( AbstractRule parentRule ) {
    assignParentRule( parentRule );
  }

  @Override
  public void setCssText( String cssText ) throws DOMException {
    // This is always false here; subclasses may override isReadOnly to make setters silent no-ops.
    if ( isReadOnly() ) {
      return;
    }

    try {
      // Null or empty text clears the block without firing a change event.
      if ( ( cssText == null ) || ( cssText.isEmpty() ) ) {
        clearAll();
      } else {
        PositionedInputSource source = new PositionedInputSource();
        source.setText( cssText );

        CssParserFactory parser = getStyleParser();
        // The block is cleared before parsing, so a parse failure leaves it already emptied. The
        // parser then fills this instance in place.
        clearAll();
        parser.parseStyleDeclaration( this, source );
        if ( notifyEnabled ) {
          // One event is fired for the whole text.
          fireChange( new StyleChangeEvent( this, (short) 1, null ) );
        }
      }
    } catch ( Exception e ) {
      // Every exception, runtime ones included, is turned into a DOM syntax error.
      throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
    }
  }

  @Override
  public String getPropertyValue( String propertyName ) {
    return serializeProperty( propertyName, false );
  }

  @Override
  public CSSValue getPropertyCSSValue( String propertyName ) {
    PropertyImpl valObj = getPropertyObject( propertyName );
    return ( valObj != null ) ? valObj.getValue() : null;
  }

  /**
   * Returns the value set for the given property key.
   *
   * @param key
   * @return the css value or null if unset
   */
  public CssValue getValueOf( CssProperty key ) {
    return getValueByKey( key );
  }

  @Override
  public String removeProperty( String propertyName ) throws DOMException {
    return removePropertyValue( normalizeName( propertyName ) );
  }

  @Override
  public String getPropertyPriority( String propertyName ) {
    PropertyImpl obj = getPropertyObject( propertyName );
    return CssValueUtils.importantKeyword( ( obj != null ) && obj.isImportant() );
  }

  @Override
  public void setProperty( String propertyName, String value, String priority ) throws DOMException {
    try {
      CssValue cssValue = null;
      // Value must not be null. An empty value stores the property with a null value instead of
      // removing it.
      if ( !value.isEmpty() ) {
        CssParserFactory parser = new CssParserFactory();
        cssValue = parser.parsePropertyValue( new InputSource( new StringReader( value ) ) );
      }
      // An existing property is updated in place and keeps its position in the order.
      PropertyImpl property = getPropertyObject( propertyName );
      // Any priority other than "important", compared ignoring case, makes the property
      // non-important.
      boolean important = IMPORTANT_KEYWORD.equalsIgnoreCase( priority );
      if ( property == null ) {
        property = new PropertyImpl( propertyName, cssValue, important );
        putProperty( property );
      } else {
        property.setValue( cssValue );
        property.setImportant( important );
      }
    } catch ( Exception e ) {
      throw new CssDomException( DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage() );
    }
  }

  @Override
  public int getLength() {
    return countActive();
  }

  @Override
  public String item( int index ) {
    PropertyImpl obj = getPropertyAt( index );
    // An out-of-range index yields an empty string, never null.
    return ( obj != null ) ? obj.getName() : "";
  }

  @Override
  public CSSRule getParentRule() {
    return parentRule;
  }

  /**
   * Puts the property into this structure.
   *
   * <p>
   * In case that resolving shorthands is active ({@link #resolveShorthands} is true) and the new property is a shorthand property, its
   * resolved longhand properties are inserted as well and mapped to the shorthand in {@link #shorthandMap}.
   *
   * @param newProperty
   */
  @HideFromJs
  public void putProperty( PropertyImpl newProperty ) {
    if ( newProperty == null ) {
      return;
    }

    if ( resolveShorthands ) {// Only do this if Shorthand resolving is active
      final CssProperty prop = newProperty.getProperty();
      ResolvedShorthand resolvedShorthand = resolveShorthand( prop, newProperty, null );
      if ( resolvedShorthand != null ) {
        if ( resolvedShorthand.skip  ) {
          return;
        }
        for ( PropertyImpl longhand : resolvedShorthand.longhands ) {
          if ( longhand == null ) {
            // skip null properties
            continue;
          }

          String name = longhand.getName( );
          PropertyImpl prevProp = this.properties.get( name );
          // A longhand replaces an existing one unless the existing one is important and the new
          // property is not. For example, an important longhand survives a later non-important
          // shorthand.
          if ( prevProp==null || prevProp.isImportant( ) == newProperty.isImportant( ) || !prevProp.isImportant( ) ) {
            if ( prevProp != null ) {
              // Removing before inserting moves the longhand to the end of the insertion order.
              this.properties.remove( name );
            }
            insertProperty( longhand );
            // Put the property into the shorthandMap
            putShorthand( longhand.getProperty( ), prop );
          }
        }

        // Finally set important flag for property itself:
        setImportant( prop, newProperty, resolvedShorthand.emptyValue );
      } else if ( ( shorthandMap != null ) && ( prop != null ) && ( shorthandMap.remove( prop ) != null ) ) {
        this.properties.remove( prop.toString() );
      }
    }
    // The property itself is always stored under its own name, shorthands included. Re-putting an
    // existing name keeps that name's original position.
    insertProperty( newProperty );
  }

  /**
   * Looks up a property by its normalized name.
   *
   * @param propertyName
   * @return the property or null
   */
  public PropertyImpl getPropertyObject( String propertyName ) {
    // Names are lowercased except custom properties; see normalizeName.
    return findProperty( normalizeName( propertyName ) );
  }

  @Override
  public boolean equals( Object obj ) {
    if ( this == obj ) {
      return true;
    }
    if ( !( obj instanceof CSSStyleDeclaration ) ) {
      return false;
    }
    CSSStyleDeclaration that = (CSSStyleDeclaration) obj;
    return equalsDeclaration( that );
  }

  /**
   * Compare two css style declarations.
   * <p>
   * Uses the serialized values and priorities of the properties to compare.
   */
  private boolean equalsDeclaration( CSSStyleDeclaration that ) {
    // Walks this declaration's items in order and looks each name up in the other one. Order
    // therefore does not matter: "a: 1; b: 2" equals "b: 2; a: 1". Values and priorities are
    // compared in their serialized form.
    boolean result = ( that != null );
    if ( result ) {
      int size = getLength();
      result = ( size == that.getLength() );
      if ( result ) {
        for ( int i = 0; i < size; i++ ) {
          String name = this.item( i );
          String thisValue = this.getPropertyValue( name );
          String thatValue = that.getPropertyValue( name );
          result = CssObjectUtils.equal( thisValue, thatValue );
          if ( !result ) {
            break;
          }
          thisValue = this.getPropertyPriority( name );
          thatValue = that.getPropertyPriority( name );
          result = CssObjectUtils.equal( thisValue, thatValue );
          if ( !result ) {
            break;
          }
        }
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    return CssObjectUtils.hash( 17, properties );
  }

  @Override
  public void appendCssText( StringBuilder sb, CssWriter format ) {
    // Longhands listed in shorthandMap are skipped, so only their shorthand is written.
    if ( countActive() == 0 ) {
      return;
    }
    final boolean newlineSerialization = ( format != null ) && ( format.isPrettyPrint() );
    Iterator<PropertyImpl> properties = createIterator( IterationFilter.ALL );
    // In compact mode each property is followed by a single space.
    final String lineEnd = newlineSerialization ? format.getLineSeparator() : " ";
    if ( properties.hasNext() ) {
      PropertyImpl property;
      for ( ; properties.hasNext(); ) {
        property = properties.next();
        if ( ( property.getProperty() != null ) && ( shorthandMap != null ) && ( shorthandMap.containsKey( property.getProperty() ) ) ) {
          continue;
        }
        if ( newlineSerialization ) {
          sb.append( format.getLineSeparator() );
          sb.append( format.getIndent() );
        }
        property.appendCssText( sb, format );
        sb.append( ";" );
        if ( !newlineSerialization ) {
          sb.append( lineEnd );
        }
      }
      // remove the trailing separator
      if ( ( !newlineSerialization ) && ( sb.length() > 0 ) ) {
        // Drops the last space, e.g. "color: red; margin: 0; " becomes "color: red; margin: 0;".
        sb.setLength( sb.length() - lineEnd.length() );
      }
    }
  }

  @Override
  public int getRuleCount() {
    // Counts every stored entry, resolved shorthands and longhands included, whereas getLength
    // uses countActive.
    return properties.size();
  }

  /**
   * Creates the internal property map, which keeps the insertion order.
   *
   * @return the new map
   */
  HashMap<String, PropertyImpl> createMap() {
    // A LinkedHashMap keeps insertion order, which item(), getPropertyAt and serialization depend
    // on.
    return new LinkedHashMap<String, PropertyImpl>( 4 );
  }

  @HideFromJs
  public void setResolveShorthands( boolean resolveShorthands ) {
    this.resolveShorthands = resolveShorthands;
  }

  private StyleSerializer getSerializer() {
    if ( serializer == null ) {
      serializer = new StyleSerializer();
    }
    return serializer;
  }

  protected CssParserFactory getStyleParser() {
    // An attached declaration uses its rule's parser; a detached one gets a new default factory.
    return ( parentRule != null ) ? parentRule.getParser() : new CssParserFactory();
  }

  /**
   * Returns the serialized property similar to getPropertyValue version but with automatic alias resolution.
   *
   * @param propertyName
   * @return the serialized value or an empty string
   */
  public String getPropertyValueCss( String propertyName ) {
    return serializeProperty( propertyName, true );
  }

  private String serializeProperty( String propertyName, boolean resolveAlias ) {
    if ( propertyName == null ) {
      return "";
    }
    final CssProperty property = PropertyAliases.findProperty( propertyName, resolveAlias );
    // Unknown names, non-shorthands and shorthands whose flag is TRUE serialize their own stored
    // value. All other shorthands are rebuilt from their longhands by ShorthandRegistry.
    if ( ( property == null ) || !CssPropertyValidator.isShorthand( property ) ||
        ( ( importantFlags != null ) && ( importantFlags.get( property ) == Boolean.TRUE ) ) ) {

      // With alias resolution the raw name is looked up without normalization; otherwise the name
      // is lowercased first.
      CSSValue value = resolveAlias ? getPropertyValueByName( propertyName ) : getPropertyCSSValue( propertyName );
      return ( value != null ) ? getSerializer().serializeValue( (CssValueExt) value, null, property ).toString() : "";
    } else {
      String shorthandValue = ShorthandRegistry.shorthandValue( property, this );
      return ( shorthandValue != null ) ? shorthandValue : "";
    }
  }

  /**
   * Returns the {@link CSSValue} of a given property name, as used internally.
   *
   * @param name
   *          the name of the property
   * @return The {@link CSSValue} assigned to the property, or <code>null</code> if no property is set.
   */
  public CSSValue getPropertyValueByName( String name ) {
    PropertyImpl prop = findProperty(name);
    return ( prop != null ) ? prop.getValue() : null;
  }

  @HideFromJs
  public CssValue getValueByKey( CssProperty key ) {
    PropertyImpl prop = findPropertyByKey( key );
    return ( prop != null ) ? prop.getValue() : null;
  }

  /**
   * Removes a property and also the long hand properties connected to this property with a
   * fail silent policy, that means if the property is not set no error is thrown.
   *
   * @return the removed value
   */
  @HideFromJs
  public String removePropertyValue( String propertyName ) throws DOMException {

    if ( !isReadOnly() ) {
      final PropertyImpl property = getPropertyRaw( propertyName );
      if ( property != null ) {
        // Change events are fired before and after removal, and the property is detached from this
        // declaration in between.
        if ( notifyEnabled )
          fireChange( new StyleChangeEvent( property, (short) 8, this ) );
        // Also removes longhands resolved from this property; see removePropertyByName.
        removePropertyByName( propertyName );
        attachProperty( property, null );
        if ( notifyEnabled )
          fireChange( new StyleChangeEvent( property, (short) 9, this ) );
        CssValue css = property.getValue();
        return ( css != null ) ? css.getCssText() : "";
      }
    }
    return "";
  }

  /**
   * Iteration Methods
   */
  public PropertyImpl getPropertyAt( int index ) {
    // Linear walk over longhands only. The index must lie in [0, countActive()); otherwise the
    // result is null.
    Iterator<PropertyImpl> iter = iterator2( true );
    if ( ( index >= 0 ) && ( index < countActive() ) ) {
      while ( iter.hasNext() ) {
        if ( index == 0 ) {
          return iter.next();
        }
        index--;
        iter.next();
      }
    }
    return null;
  }

  @Override
  public StyleNode getFirstChild() {
    return getRuleAt( 0 );
  }

  @Override
  public StyleNode getRuleAt( int i ) {
    return getPropertyAt( i );
  }

  /**
   * Matches by equals, not identity, and returns -1 when nothing matches.
   */
  int indexOfProperty( PropertyImpl propertyObj ) {
    Iterator<PropertyImpl> iter = iterator2( true );
    int cnt = 0;
    while ( iter.hasNext() ) {
      PropertyImpl p2 = iter.next();
      if ( p2.equals( propertyObj ) ) {
        return cnt;
      }
      cnt++;
    }
    return -1;
  }

  /**
   * The method to retrieve a property with a name from this structure.
   *
   * @param propertyName
   * @return a PropertyImpl or null (!) if the property is not set in this instance.
   */
  public PropertyImpl getPropertyByName( String propertyName ) {
    return getPropertyRaw( propertyName );
  }


  /**
   * The method to retrieve a property with a given key from this structure.
   *
   * @param key
   * @return the PropertyImpl or null if not set
   */
  @HideFromJs
  public PropertyImpl getPropertyByKey( CssProperty key ) {
    // Relies on key.toString() equalling the stored name.
    return getPropertyByName( key.toString() );
  }

  /**
   * Looks up a property by its name.
   *
   * @param propertyName
   * @return the property or null if not set
   */
  public PropertyImpl findProperty( String propertyName ) {
    return getPropertyByName( propertyName );
  }

  /**
   * Looks up a property by its key.
   *
   * @param property
   * @return the property or null if not set
   */
  @HideFromJs
  public PropertyImpl findPropertyByKey( CssProperty property ) {
    return getPropertyByKey( property );
  }

  /**
   * Inserts a Property and attaches it to this declaration.
   *
   * @param property
   *          the property to insert
   */
  private void insertProperty( PropertyImpl property ) {
    if ( property == null ) {
      return;
    }

    putProperty( property.getName(), property );
    // The property is re-parented to this declaration after it is put into the map.
    property.setParentDeclaration( this ); // Change of the parent...
    if ( notifyEnabled )
      fireChange( new StyleChangeEvent( property, (short) 4, this ) );
  }

  /**
   * Remove properties(at once)
   *
   * @param keyArray
   *          CssProperty array
   */
  @HideFromJs
  public void removeProperties( CssProperty[] keyArray ) {
    for ( int i = 0; i < keyArray.length; i++ ) {
      removeProperty( keyArray[i].toString() );
    }
  }

  /**
   * Query a readonly State.
   *
   * @return indicator whether setters should be inactive; always <code>false</code> here
   */
  @HideFromJs
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Returns the numeric value of the {@link CssProperty#RO_PRIORITY} property, or 0.
   *
   * @return the priority value
   */
  public short getPriorityValue() {
    PropertyImpl obj = getPropertyByKey( CssProperty.RO_PRIORITY );
    // Requires a non-null value once the property is set. Non-numbers give 0, and the float is
    // truncated to a short, e.g. 2.7 becomes 2.
    return ( obj != null ) && obj.getValue().isNumber() ? (short) obj.getValue().getFloatValue( CssUnit.NUMBER ) : 0;
  }

  @Override
  public Object clone() {
    // The clone shares the property objects; see the copy constructor.
    return new StyleDeclarationImpl( this );
  }

  @Override
  public StyleNode getParentNode() {
    return (StyleNode) getParentRule();
  }

  /**
   * Assigning the parent rule. (mostly) internal use only.
   *
   * @param parentRule
   */
  void assignParentRule( AbstractRule parentRule ) {
    this.parentRule = parentRule;
  }

  /**
   * Attach a property to a given style declaration.
   *
   * @param property
   * @param rule
   * @return always true
   */
  @HideFromJs
  public boolean attachProperty( PropertyImpl property, StyleDeclarationImpl rule ) {
    property.setParentDeclaration( rule );
    return true;
  }

  @Override
  public int getRuleType() {
    return 4;
  }

  /**
   * Notify for events mainly for sheetmap updates.
   * <p>
   * No event is fired while <code>notifyEnabled</code> is false.
   * </p>
   *
   * @param event
   */
  @Override
  protected void fireChange( StyleChangeEvent event ) {
    if ( notifyEnabled ) {
      super.fireChange( event );
    }
  }

  /**
   * Normalize a property name.
   *
   * @param name
   *          CSS Property name
   * @return Normalized (Lower Case) CSS Property name; custom property names are kept as they are
   */
  protected static final String normalizeName( String name ) {
    // Null passes through. Custom property names stay case-sensitive: "COLOR" becomes "color",
    // while a custom name keeps its case.
    if ( ( name == null ) || CssPropertyValidator.isCustomProperty( name ) ) {
      return name;
    }
    return name.toLowerCase();
  }
  
  /**
   * Merges copies of the properties from the given declaration into this. If the properties already exist in this declaration they will be
   * replaced by the other declaration.
   *
   * @param other
   *          the declaration to merge into this one
   */
  @HideFromJs
  public void mergeFrom( StyleDeclarationImpl other ) {
    if ( isReadOnly() || ( other == null ) ) {
      return;
    }
    // Iterate over PropertyObject instances without resolved shorthands
    Iterator<PropertyImpl> otherProps = other.shorthandFreeIterator();
    while ( otherProps.hasNext() ) {
      // Properties can only be attached to a single style declaration
      PropertyImpl otherProp = otherProps.next();
      // Copies are put in, so the other declaration's properties keep their parent. A name that is
      // already present is replaced.
      putProperty( new PropertyImpl( otherProp ) );
    }
  }

  /**
   * Merges properties from the given declaration into this. Properties already set in this declaration are kept.
   * <p>
   * Note: This method does not make any copies but uses properties directly, i.e. while the declarations remain independent the property
   * objects will be shared.
   * </p>
   *
   * @param other the declaration to merge into this one
   */
  @HideFromJs
  public void mergeWithPriority( StyleDeclarationImpl other  ) {
    // Merging a declaration into itself does nothing.
    if ( isReadOnly() || ( other == null ) || ( other == this ) ) {
      return;
    }
    
    // Iterate over PropertyObject instances and collect only the relevant ones
    Iterator<PropertyImpl> otherProps = other.shorthandFreeIterator();
    while ( otherProps.hasNext() ) {
      PropertyImpl otherProp = otherProps.next();
      String nextName = otherProp.getName();
      if ( resolveShorthands ) {// Only do this if Shorthand resolving is active
        final CssProperty prop = otherProp.getProperty();
        if ( ( prop != null ) && CssPropertyValidator.isShorthand( prop ) ) {
          // Resolve shorthand
          ResolvedShorthand resolve = resolveShorthand( prop, otherProp, null );
          if ( resolve != null ) {

            if ( ! resolve.skip ) {

              PropertyImpl[] resolveShorthand = resolve.longhands;
              // Longhands are added from last to first, and only when absent, so values already in
              // this declaration win.
              for ( int j = resolveShorthand.length-1; j >= 0; j-- ) {
                PropertyImpl longhand = resolveShorthand[j];
                if ( longhand == null ) {
                  // skip null properties
                  continue;
                }
                nextName = longhand.getName( );
                // Check if property is already set
                if ( ! hasProperty( nextName ) ) {
                  // Put the property into the propertyMap
                  putProperty( nextName, longhand );
                  // Put the property into the shorthandMap
                  putShorthand( longhand.getProperty( ), prop );
                }
              }

            }
            // Finally set important flag for property itself:
            setImportant( prop, otherProp, resolve.emptyValue );
          }
        } else if ( ( shorthandMap != null ) && ( prop != null ) ) {
          // Not a shorthand: drop its entry from the shorthand map
          shorthandMap.remove( prop );
        }
      }
      // Only absent names are added. The shared object is re-parented to this declaration by
      // insertProperty.
      if ( !hasProperty( nextName ) ) {
        // Do not create copies
        putProperty( otherProp );
      }
    }
  }

  /**
   * 
   * Internal method that is used for a shorthand property to resolve it into an array of long hand properties.
   * 
   * @param prop - the shorthand property
   * @param property - the property object
   * @param specifity - the specifity
   * @return the resolved shorthand object
   */
  private ResolvedShorthand resolveShorthand( final CssProperty prop, PropertyImpl property, SpecificityImpl specifity ) {
    // Returns null for null or non-shorthand properties, and callers then treat the property as
    // plain.
    if ( ( prop != null ) && CssPropertyValidator.isShorthand( prop ) ) {
      // Resolve shorthand
      ResolvedShorthand result = new ResolvedShorthand(  );
      
      result.skip = (result.longhands == null);
      if ( result.longhands != null ) {
        for ( PropertyImpl longhand : result.longhands  ) {
          if ( longhand == null ) {
            result = null;
            break;
          } else if ( longhand.getValue().isEmpty() ) {
            result.emptyValue = true;
            break;
          }
        }
      }
      return result;
      
    }
    return null;
  }

  @HideFromJs
  public boolean isIdentProperty( CssProperty key, CssKeyword ident ) {
    CssValue value = getValueByKey( key );
    // Requires the property to be set; an unset key gives a null value here.
    return value.isIdentValue( ident );
  }

  /**
   * Checks if one of the given properties is set.
   *
   * @param names
   * @return true if at least one of them is set
   */
  @HideFromJs
  public final boolean hasAnyProperty( CssProperty[] names ) {
    if ( names != null ) {
      for ( int i = 0; i < names.length; i++ ) {
        // Names are matched via toString() without normalization.
        if ( hasProperty( names[i].toString() ) ) {
          return true;
        }
      }
    }
    return false;
  }

  @HideFromJs
  public Iterator<PropertyImpl> shorthandFreeIterator() {
    return createIterator( IterationFilter.EXCLUDE_RESOLVED_SHORTHANDS );
  }

  @HideFromJs
  public Iterator<PropertyImpl> iterator2( boolean skipShorthandPlaceholders ) {
    return createIterator( skipShorthandPlaceholders ? IterationFilter.LONGHANDS_ONLY : IterationFilter.ALL );
  }

  @HideFromJs
  public Iterator<PropertyImpl> createIterator( IterationFilter filter ) {
    return new PropertyIterator( filter );
  }

  /**
   * Helper class to group the shorthand longhands together.
   *
   */
  private static class ResolvedShorthand {
    /**
     * When skip is true there is nothing to insert. Null entries in longhands are ignored by
     * callers.
     */
    PropertyImpl[] longhands = null;
    boolean emptyValue = false;
    boolean skip = false;
  }

  /**
   * Helper class to pass which properties are to be iterated over from this declaration.
   *
   * @see StyleDeclarationImpl#createIterator(IterationFilter)
   */
  public static enum IterationFilter {

    /**
     * Iterate over all properties including longhands and shorthands if present.
     */
    ALL( false, false, false ),
    /**
     * Only the longhand properties.
     */
    LONGHANDS_ONLY( false, true, true ),

    EXCLUDE_UNRESOLVED_SHORTHANDS( false, true, false ),

    EXCLUDE_RESOLVED_SHORTHANDS( false, false, true ),

    EXCLUDE_RESOLVED_LONGHANDS( true, false, false )
    ;

    /**
     * A property is omitted when its importantFlags entry matches a skip flag, or when it is a
     * shorthandMap key and skipShorthandAliases is set.
     */
    IterationFilter( boolean skipShorthandAliases, boolean skipImportantProps, boolean skipNonImportantProps ) {
      this.skipShorthandAliases = skipShorthandAliases;
      this.skipImportant = skipImportantProps;
      this.skipNonImportant = skipNonImportantProps;
    }
    /**
     * Properties contained in the shorthand map will be skipped in iteration
     */
    private final boolean skipShorthandAliases;

    /**
     * Properties with important flag value will be skipped.
     */
    private final boolean skipImportant;

    /**
     * Properties with non-important flag value will be skipped.
     */
    private final boolean skipNonImportant;


  }

  private class PropertyIterator implements Iterator<PropertyImpl> {

    private int remaining;
    private Iterator<PropertyImpl> valueIterator = properties.values().iterator();
    private final IterationFilter filter;

    public PropertyIterator( IterationFilter filter ) {
      this.filter = filter;
      // The count of returned elements is computed up front so hasNext needs no look-ahead. It is
      // correct only while the subtracted counts match what isFiltered skips, and the map must not
      // change during iteration.
      remaining = properties.size();
      if ( ( importantFlags != null )
          && ( filter.skipImportant || filter.skipNonImportant ) ) {
        Collection<Boolean> flagValues = importantFlags.values();
        for ( Boolean isImportant : flagValues ) {
          if ( isImportant ) {
            if ( filter.skipImportant ) {
              remaining--;
            }
          } else {
            if ( filter.skipNonImportant ) {
              remaining--;
            }
          }
        }
      }
      // Aliases are subtracted only when importantFlags exists, matching the guard in isFiltered.
      if ( ( importantFlags != null )
          && filter.skipShorthandAliases ) {
        if ( shorthandMap != null ) {
          remaining -= shorthandMap.size();
        }
      }

    }

    @Override
    public boolean hasNext() {
      return ( remaining > 0 );
    }

    @Override
    public PropertyImpl next() {
      // Walks past filtered entries. Calling beyond the count throws NoSuchElementException from
      // the map iterator.
      remaining--;
      PropertyImpl prop = valueIterator.next();
      if ( filter != IterationFilter.ALL ) {
        while ( isFiltered( prop.getProperty() ) ) {
          prop = valueIterator.next();
        }
      }
      return prop;
    }

    private boolean isFiltered( final CssProperty property ) {
      // Entries without a CssProperty are never filtered.
      if ( property == null ) {
        return false;
      }

      if ( importantFlags != null ) {
        Boolean isImportant = importantFlags.get( property );
        if ( isImportant != null ) {
          if ( filter.skipNonImportant && !isImportant ) {
            return true;
          }
          if ( filter.skipImportant && isImportant ) {
            return true;
          }
        }
        if ( filter.skipShorthandAliases && ( shorthandMap != null ) && shorthandMap.containsKey( property ) ) {
          return true;
        }
      }

      return false;
    }
  }


  /**
   * Methods dealing with content of structure
   */

  /**
   * Puts the property into the internal map under the given name.
   *
   * @param name
   * @param property
   */
  @HideFromJs
  protected void putProperty( String name, PropertyImpl property ) {
    // Raw put: no re-parenting, no events and no shorthand handling. An existing key keeps its
    // position.
    properties.put( name, property );
  }

  /**
   * The method to retrieve a property with a name from this structure.
   * <p/>
   * Note: Return null if this is no entry matching.
   *
   * @param name
   * @return the property or null
   */
  @HideFromJs
  protected PropertyImpl getPropertyRaw( String name ) {
    // Exact lookup, with no name normalization.
    return properties.get( name );
  }

  @HideFromJs
  protected boolean hasProperty( String name ) {
    return properties.containsKey( name );
  }

  /**
   * Returns the number of actual (nonresolved) properties.
   *
   * @return the number of properties without flagged shorthands
   */
  @HideFromJs
  protected int countActive() {
    // Flagged shorthands are not counted, e.g. five stored entries with one flag give 4.
    return properties.size() - ( ( importantFlags != null ) ? importantFlags.size() : 0 );
  }

  /**
   * Removes a Property; nothing happens if there is no property with propertyName.
   *
   * @param propertyName
   */
  @HideFromJs
  protected void removePropertyByName( String propertyName ) {
    // Removing a flagged shorthand recursively removes the longhands mapped to it, and each
    // longhand's own mapping is dropped in its own call.
    PropertyImpl prop = properties.remove( propertyName );
    if ( prop != null ) {
      // Remove important flags (and the longhands resolved from this property):
        CssProperty property = prop.getProperty();

        // Remove the important flag
        if ( ( importantFlags != null ) && ( importantFlags.remove( property ) != null ) ) {
          // Remove the part in the shorthand map
          if ( shorthandMap != null ) {
            CssProperty[] valueSet = CssPropertyValidator.getShorthandLonghands( property );
            for ( CssProperty prop2 : valueSet ) {
              if ( shorthandMap.get( prop2 ) == property ) {
                // Remove the affected long hand properties
                removePropertyByName( prop2.toString() );
              }
            }
          }
        }
        if ( shorthandMap != null ) {
          shorthandMap.remove( property );
        }
    }
  }

  /**
   * clear properties (required for reparsing)
   */
  @HideFromJs
  protected void clearAll() {
    properties.clear();
    // The maps are set to null rather than cleared, so they are created lazily again.
    importantFlags = null;
    shorthandMap = null;
  }

  /**
   * Sets the flag for a given property.
   * <p>Flags are only kept while {@link #resolveShorthands} is true.</p>
   *
   * @see StyleDeclarationImpl#resolveShorthands
   * @param key
   * @param property
   * @param isImportant
   */
  @HideFromJs
  protected void setImportant( CssProperty key, PropertyImpl property, boolean isImportant )  {
    if ( ( key == null ) || (property == null)) {
      return;
    }
    
    // Flags are only kept while resolveShorthands is on; otherwise the call has no effect.
    if ( resolveShorthands ) {

        // Insert the important flags
        if ( importantFlags == null ) {
          importantFlags = new EnumMap<CssProperty, Boolean>( CssProperty.class );
        }
        importantFlags.put( key, isImportant  );
      }
    }

  /**
   * Maps a longhand property to the shorthand property it was resolved from.
   *
   * @param longHand
   * @param shorthandProperty
   */
  @HideFromJs
  protected void putShorthand( CssProperty longHand, CssProperty shorthandProperty ) {
    if ( shorthandMap == null ) {
      shorthandMap = new EnumMap<CssProperty, CssProperty>( CssProperty.class );
    }
    shorthandMap.put( longHand, shorthandProperty );
  }

}
