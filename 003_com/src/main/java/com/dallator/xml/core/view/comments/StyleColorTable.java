/*
 * Holds colors per user group as an array of entries indexed by group ID and sized by setCount
 * from the group count. Each entry stores a foreground, background and border color plus a lazily
 * built text style made from the foreground and background. Setting either of those two colors
 * drops the cached style, so the next getAnnotator call rebuilds it. Every accessor goes through
 * getEntry, so IDs outside 0..count-1 are ignored on set and give null on get.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.css.textstyle.AbstractTextStyle;
import com.dallator.xml.core.view.css.textstyle.CompositeTextStyle;
import com.dallator.xml.core.view.css.textstyle.ConditionalTextStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;

/** Table of color styles, one entry per user group. */
final class StyleColorTable
{
  /**
   * Number of usable entries; getEntry and the all-groups loops are bounded by this value, not by
   * the array length.
   */
  private int styleCount;
  private ColorStyleEntry[] entries;
  
  public StyleColorTable()
  {
  }
  
  public final void setCount( int groupCount )
  {
    // A negative count or an unchanged count is ignored, so entries built for the same count keep
    // their colors and cached styles.
    if( (groupCount != this.styleCount) && (groupCount >= 0) )
    {
      this.styleCount = groupCount;
      this.entries = createEntries( groupCount );
    }
  } // setCount()

  private ColorStyleEntry[] createEntries( int size )
  {
    // A size of zero yields a null array. Because entries is then null, a later resize starts from
    // fresh entries and the earlier colors are lost.
    if( size > 0 )
    {
      ColorStyleEntry[] newEntries = new ColorStyleEntry[ size ];
      for( int i = 0; i < newEntries.length; i++ )
      {
        newEntries[i] = new ColorStyleEntry();
      }
      if( this.entries != null )
      {
        // The old entry objects are carried over by reference, so colors survive a resize.
        // Shrinking 8 groups to 5 keeps entries 0-4; growing 5 to 8 keeps those 5 and leaves fresh
        // entries at 5-7. The fresh entries created above at the copied slots are discarded.
        System.arraycopy( this.entries, 0, newEntries, 0, Math.min( size, this.entries.length ) );
      }
      return newEntries;
    }
    else
    {
      return null;
    }
  } // createEntries()
  
  public void setColor( int groupID, Color color )
  {
    ColorStyleEntry entry = getEntry( groupID );
    if( entry != null )
    {
      entry.setForeground( color );
    } // if entry != null
  } // setColor()
  
  public Color getColor( int groupID )
  {
    ColorStyleEntry entry = getEntry( groupID );
    return (entry != null) ? entry.getForeground() : null;
  } // getColor()

  public void setBackgroundColor( int groupID, Color color )
  {
    ColorStyleEntry entry = getEntry( groupID );
    if( entry != null )
    {
      entry.setBackground( color );
    } // if entry != null
  } // setBackgroundColor()
  
  public Color getBackgroundColor( int groupID )
  {
    ColorStyleEntry entry = getEntry( groupID );
    return (entry != null) ? entry.getBackground() : null;
  } // getBackgroundColor()

  public void setBorderColor( int groupID, Color color )
  {
    ColorStyleEntry entry = getEntry( groupID );
    if( entry != null )
    {
      entry.setBorder( color );
    } // if entry != null
  } // setBorderColor()
  
  public Color getBorderColor( int groupID )
  {
    ColorStyleEntry entry = getEntry( groupID );
    return (entry != null) ? entry.getBorder() : null;
  } // getBorderColor()

  public void setColorForAllGroups( Color color )
  {
    // Only groups below the current count are changed. With a count of 0 nothing happens, and
    // groups added by a later setCount start without this color.
    for( int i = 0; i < this.styleCount; i++ )
    {
      setColor( i, color );
    } // for
  } // setColorForAllGroups()

  public void setBackgroundColorForAllGroups( Color color )
  {
    for( int i = 0; i < this.styleCount; i++ )
    {
      setBackgroundColor( i, color );
    } // for
  } // setBackgroundColorForAllGroups()

  public void setBorderColorForAllGroups( Color color )
  {
    for( int i = 0; i < this.styleCount; i++ )
    {
      setBorderColor( i, color );
    } // for
  } // setBorderColorForAllGroups()

  public void copyFrom( StyleColorTable other )
  {
    // Copies colors only for the overlapping prefix. With 8 local and 5 source entries, entries
    // 0-4 take the source colors and entries 5-7 keep their own.
    if( (other != null) && (this.entries != null) && (other.entries != null) )
    {
      ColorStyleEntry[] sourceEntries = other.entries;
      int length = Math.min( this.entries.length, sourceEntries.length );
      for( int i = 0; i < length; i++ )
      {
        this.entries[i].copyFrom( sourceEntries[i] );
      }
    }
  } // copyFrom()

  public TextStyle getAnnotator( int groupID )
  {
    ColorStyleEntry entry = getEntry( groupID );
    return (entry != null) ? entry.getAnnotator() : null;
  } // getAnnotator()

  /** Returns the styles stored for an entry.
    * For indexes outside the table's range, null is returned.
    */
  private ColorStyleEntry getEntry( int colorStyleIndex )
  {
    // Also guards against a null array, since styleCount is 0 exactly when entries is null.
    if( (colorStyleIndex >= 0) && (colorStyleIndex < this.styleCount) )
    {
      return this.entries[ colorStyleIndex ];
    }
    return null;
  } // getEntry()

  /**
   * Builds the list of text styles from whichever inputs are non-null. A foreground color gives
   * one foreground style plus conditional styles that reuse it for the underline, strikethrough
   * and overline decoration colors. A background color gives one background style, and styleAttr
   * gives an attribute style carrying styleValue. With both colors and styleAttr null, the array
   * is empty.
   */
  static TextStyle[] createAnnotators( Color fgColor, Color bgColor, TextAttribute styleAttr, Object styleValue )
  {
    java.util.ArrayList styles = new java.util.ArrayList();
    if( fgColor != null )
    {
      ColorAttribute fgAttr = new ColorAttribute( TextAttribute.FOREGROUND, fgColor );
      styles.add( fgAttr );
      // also change the decoration colors
      styles.add( new ConditionalTextStyle( DecoratedTextLayout.underlineColor, fgAttr ) );
      styles.add( new ConditionalTextStyle( DecoratedTextLayout.strikethroughColor, fgAttr ) );
      styles.add( new ConditionalTextStyle( DecoratedTextLayout.overlineColor, fgAttr ) );
    } // if fgColor != null
    if( bgColor != null )
    {
      styles.add( new ColorAttribute( TextAttribute.BACKGROUND, bgColor ) );
    } // if bgColor != null
    if( styleAttr != null )
    {
      styles.add( new ObjectAttribute( styleAttr, styleValue ) );
    }
    return (TextStyle[])styles.toArray( new TextStyle[ styles.size() ] );
  } // createAnnotators()
  
  // INNER CLASS: ColorStyleEntry ////////////////////////////////////////////////////////
  
  /** Combines the styles for a single user group: foreground color,
    * background color, border color, and annotator. An annotator gives
    * a user group style a certain color.
    */
  static final class ColorStyleEntry
  {
    private Color foreground;
    private Color background;
    private Color border;
    
    /**
     * Cached composite style built from the foreground and background colors; null means it is
     * rebuilt on the next getAnnotator call.
     */
    private ColorStyleAnnotator annotator;
    
    public void setForeground( Color color )
    {
      if( !ClassNames.isEqual( color, this.foreground ) )
      {
        this.foreground = color;
        this.annotator = null;
      }
    } // setForeground()
    
    public Color getForeground()
    {
      return this.foreground;
    } // getForeground()
    
    public void setBackground( Color color )
    {
      if( !ClassNames.isEqual( color, this.background ) )
      {
        this.background = color;
        this.annotator = null;
      }
    } // setBackground()
    
    public Color getBackground()
    {
      return this.background;
    } // getBackground()
    
    public void setBorder( Color color )
    {
      if( !ClassNames.isEqual( color, this.border ) )
      {
        // The border color is not part of the annotator, so changing it leaves the cached style in
        // place.
        this.border = color;
      }
    } // setBorder()
    
    public Color getBorder()
    {
      return this.border;
    } // getBorder()
    
    public void copyFrom( ColorStyleEntry entry )
    {
      if( entry != null )
      {
        // Goes through the setters, so the cached annotator is dropped only when the copied
        // foreground or background actually differs.
        setForeground( entry.getForeground() );
        setBackground( entry.getBackground() );
        setBorder( entry.getBorder() );
      }
    } // copyFrom()
    
    public TextStyle getAnnotator()
    {
      if( this.annotator == null )
      {
        // Built from the colors current at this moment and reused until one of the color setters
        // clears it.
        this.annotator = new ColorStyleAnnotator( this.foreground, this.background );
      } // if annotator == null
      return this.annotator;
    } // getAnnotator()
  } // inner class ColorStyleEntry

  final static class ColorAttribute extends AbstractTextStyle
  {
    private final AttributedCharacterIterator.Attribute attribute;
    private final Color color;
    public ColorAttribute( AttributedCharacterIterator.Attribute attribute, Color color )
    {
      this.attribute = attribute;
      this.color = color;
    }
    @Override
    protected boolean isEnabled()
    {
      // A fully transparent color (alpha 0) reports this style as disabled.
      return this.color.getAlpha() > 0;
    }
    @Override
    protected final AttributedCharacterIterator.Attribute getAttribute()
    {
      return this.attribute;
    }
    @Override
    protected Object getValue()
    {
      return this.color;
    }
  } // inner class ColorAttribute
  
  final static class ObjectAttribute extends AbstractTextStyle
  {
    private final AttributedCharacterIterator.Attribute attribute;
    private final Object value;
    public ObjectAttribute( AttributedCharacterIterator.Attribute attribute, Object value )
    {
      this.attribute = attribute;
      this.value = value;
    }
    @Override
    protected final AttributedCharacterIterator.Attribute getAttribute()
    {
      return this.attribute;
    }
    @Override
    protected Object getValue()
    {
      return this.value;
    }
  } // inner class ObjectAttribute
  
  final static class ColorStyleAnnotator extends CompositeTextStyle
  {
    public ColorStyleAnnotator( Color fgColor, Color bgColor )
    {
      // Passes no extra attribute, so the composite holds only color styles. With both colors set
      // that is five styles; with only a background color it is one.
      super( createAnnotators( fgColor, bgColor, null, null ) );
    }
  } // inner class ColorStyleAnnotator
} // StyleColorTable
