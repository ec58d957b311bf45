/*
 * Holds a fixed number of indexed style slots. Each slot has a foreground, background and accent
 * colour. A slot builds and caches a StyleApplier from its foreground and background only, and
 * rebuilds it after either colour actually changes. Indexed getters and setters quietly ignore
 * indices outside the current count. createStyles is the factory that turns colours and an
 * optional text attribute into appliers.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.AbstractStyle;
import com.dallator.xml.core.view.css.StyleApplier;
import com.dallator.xml.core.view.css.StyleComposite;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/**
 * CommentStyleTable
 *
 */
final class CommentStyleTable {

  //Attributes

  private int styleCount = 0;
  /**
   * Null while the count is zero; otherwise its length always equals styleCount, which getEntry
   * relies on for its bounds check.
   */
  private StyleEntry[] entries;


  //Constructor

  public CommentStyleTable( ) {
  }


  //Implementation

  public final void setCount( final int count ) {
    // Negative counts and the current count are ignored, so the slots and their caches survive a
    // repeated call.
    if ( count != styleCount && count >= 0 ) {
      styleCount = count;
      entries = createEntries( count );
    }
  }

  private StyleEntry[] createEntries( final int count ) {
    // A count of zero drops every slot.
    if ( count > 0 ) {
      final StyleEntry[] newEntries = new StyleEntry[ count ];
      for ( int i = 0; i < newEntries.length; i++ ) {
        newEntries[ i ] = new StyleEntry( );
      }
      if ( entries != null ) {
        // The old StyleEntry objects replace the fresh ones at the low indices, so their colours
        // and caches are kept. Going from 5 to 3 keeps old slots 0..2. Going from 2 to 4 keeps old
        // slots 0..1 and leaves fresh empty slots at 2..3.
        System.arraycopy( entries, 0, newEntries, 0, Math.min( count, entries.length ) );
      }
      return newEntries;
    } else {
      return null;
    }
  }

  public void setForeground( final int index, final Color foreground ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      entry.setForeground( foreground );
    }
  }

  public Color getForeground( final int index ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      return entry.getForeground( );
    } else {
      return null;
    }
  }

  public void setBackground( final int index, final Color background ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      entry.setBackground( background );
    }
  }

  public Color getBackground( final int index ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      return entry.getBackground( );
    } else {
      return null;
    }
  }

  public void setAccent( final int index, final Color accent ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      entry.setAccent( accent );
    }
  }

  public Color getAccent( final int index ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      return entry.getAccent( );
    } else {
      return null;
    }
  }



  /**
   * Goes through the indexed setter, so each slot drops its cache only if its colour really
   * changes.
   */
  public void setAllForeground( final Color foreground ) {
    for ( int i = 0; i < styleCount; i++ ) {
      setForeground( i, foreground );
    }
  }

  public void setAllBackground( final Color background ) {
    for ( int i = 0; i < styleCount; i++ ) {
      setBackground( i, background );
    }
  }

  public void setAllAccent( final Color accent ) {
    for ( int i = 0; i < styleCount; i++ ) {
      setAccent( i, accent );
    }
  }

  public void copyFrom( final CommentStyleTable commentStyleRenderer ) {
    // Copies slot by slot up to the shorter table. Extra slots on either side are left as they
    // are. Nothing happens if either table has no slots.
    if ( commentStyleRenderer != null && entries != null && commentStyleRenderer.entries != null ) {
      final StyleEntry[] otherEntries = commentStyleRenderer.entries;
      final int count = Math.min( entries.length, otherEntries.length );
      for ( int i = 0; i < count; i++ ) {
        entries[ i ].copyFrom( otherEntries[ i ] );
      }
    }
  }

  public StyleApplier getStyle( final int index ) {
    final StyleEntry entry = getEntry( index );
    if ( entry != null ) {
      return entry.getStyle( );
    } else {
      return null;
    }
  }

  private StyleEntry getEntry( final int index ) {
    // Checks against styleCount rather than the array, which is null when the count is zero.
    if ( index >= 0 && index < styleCount ) {
      return entries[ index ];
    } else {
      return null;
    }
  }

  //Factory

  static StyleApplier[] createStyles( final Color foreground, final Color background, final TextAttribute attr, final Object value ) {
    // The order is foreground, then background, then the extra attribute; null colours and a null
    // attr add nothing, so the array can be empty.
    final ArrayList list = new ArrayList( );
    if ( foreground != null ) {
      list.add( new ColorAttribute( TextAttribute.FOREGROUND, foreground ) );
    }
    if ( background != null ) {
      list.add( new ColorAttribute( TextAttribute.BACKGROUND, background ) );
    }
    if ( attr != null ) {
      list.add( new ObjectAttribute( attr, value ) );
    }
    return ( StyleApplier[] ) list.toArray( new StyleApplier[ 0 ] );
  }



  //Helper Class

  static final class StyleEntry {

    //Attributes

    private Color foreground;
    private Color background;
    private Color accent;

    /**
     * Built lazily by getStyle and cleared by the foreground and background setters.
     */
    private StyleGroup styleCache;


    //Constructor

    public StyleEntry( ) {
    }


    //Implementation

    public void setForeground( final Color foreground ) {
      if ( ! GeneralUtils.isEqual( foreground, this.foreground ) ) {
        // The cache is dropped only on a real change, which GeneralUtils.isEqual decides for null
        // and non-null values.
        styleCache = null;
        this.foreground = foreground;
      }
    }

    public Color getForeground( ) {
      return foreground;
    }

    public void setBackground( final Color background ) {
      if ( ! GeneralUtils.isEqual( background, this.background ) ) {
        styleCache = null;
        this.background = background;
      }
    }

    public Color getBackground( ) {
      return background;
    }

    // the accent color is not part of the cached style
    public void setAccent( final Color accent ) {
      if ( ! GeneralUtils.isEqual( accent, this.accent ) ) {
        this.accent = accent;
      }
    }

    public Color getAccent( ) {
      return accent;
    }

    public void copyFrom( final StyleEntry entry ) {
      if ( entry != null ) {
        setForeground( entry.getForeground( ) );
        setBackground( entry.getBackground( ) );
        setAccent( entry.getAccent( ) );
      }
    }

    public StyleApplier getStyle( ) {
      if ( styleCache == null ) {
        // Rebuilt from the current colours; a null colour is left out of the group.
        styleCache = new StyleGroup( foreground, background );
      }
      return styleCache;
    }
  }

  static final class ColorAttribute extends AbstractStyle {

    private final AttributedCharacterIterator.Attribute attribute;
    private final Color color;

    public ColorAttribute( final AttributedCharacterIterator.Attribute attribute, final Color color ) {
      this.attribute = attribute;
      this.color = color;
    }

    @Override
    protected boolean isEnabled( ) {
      // A fully transparent colour reports itself as disabled.
      return color.getAlpha( ) > 0;
    }

    @Override
    protected final AttributedCharacterIterator.Attribute getKey( ) {
      return attribute;
    }

    @Override
    protected Object getValue( ) {
      return color;
    }
  }

  static final class ObjectAttribute extends AbstractStyle {

    private final AttributedCharacterIterator.Attribute attribute;
    private final Object value;

    public ObjectAttribute( final AttributedCharacterIterator.Attribute attribute, final Object value ) {
      this.attribute = attribute;
      this.value = value;
    }

    @Override
    protected final AttributedCharacterIterator.Attribute getKey( ) {
      return attribute;
    }

    @Override
    protected Object getValue( ) {
      return value;
    }
  }

  static final class StyleGroup extends StyleComposite {

    public StyleGroup( final Color foreground, final Color background ) {
      // Builds the group from the foreground and background appliers only, with no extra
      // attribute.
      super( createStyles( foreground, background, null, null ) );
    }
  }
}
