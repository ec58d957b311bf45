/*
 * Keeps one style entry per change id, and each entry holds foreground, background, weight, level
 * and decoration values for the insertion, deletion, inline-formatting and block-formatting types
 * plus a default set. The table is sized by resize, and every per-id setter and getter goes
 * through getStyleAt, so an id outside 0..size-1 is ignored on write and yields a fallback on
 * read. getStyle maps a type string to a StyleApplier that the entry builds lazily from its
 * current foreground and background colors. An entry keeps that applier cached until a setter
 * changes one of those two colors.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.textstyle.AbstractStyle;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.textstyle.StyleComposite;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.ArrayList;
import java.util.List;

/**
 * Changetracking: Table of styles for change marks. This class holds style
 * information for all the different types of change markings (insertions,
 * deletions, inline and block formatting changes and general changes), one
 * style entry per change id. Each entry holds foreground, background and
 * decoration colors, weight and level for every type of marking.
 * <p>
 * Styling is done by composing style appliers from the foreground and
 * background colors of a type. <strong>Underline styles</strong> are always
 * composed to represent insertions and <strong>strike through styles</strong>
 * are always used to represent deletions.
 * </p>
 */
final class ChangeStyleTable
{

  /** Standard constructor. */
  public ChangeStyleTable()
  {
    
  }
  
  /** Change the number of styles in this table */
  final void resize(int newSize)
  {
    // Nothing happens for a negative size or for the current size, so repeated calls with the same
    // value keep the existing entries untouched.
    if (newSize != size && newSize >= 0)
    {
      // size is assigned before createStyles runs, but createStyles copies from the styles field,
      // which still holds the old array until the assignment on the next line completes.
      size = newSize;
      styles = createStyles(newSize);
    }
  }
  
  /** Create a new style array with the given size while copying formerly existing
    * styles into the new array. */
  private ChangeStyle[] createStyles(int newSize)
  {
    // A size of zero leaves styles null, and getStyleAt then returns null for every id because
    // size is also zero.
    if (newSize > 0)
    {
      ChangeStyle array[] = new ChangeStyle[newSize];
      for (int i = 0; i < array.length; i++) 
      {
        // Every slot gets a fresh entry first, so slots past the old length start with null
        // colors, zero weight and zero level.
        array[i] = new ChangeStyle();  
      }
      if (styles != null)
      {
        // The copy moves references, so the old entry objects themselves carry over. For example,
        // growing from 3 to 5 keeps the three existing entries at ids 0 to 2 and adds fresh ones
        // at 3 and 4, while shrinking from 5 to 2 keeps only ids 0 and 1.
        System.arraycopy(styles, 0, array, 0, Math.min(newSize, styles.length));
      }
      return array;
    }
    else
    {
      return null;
    }
  }
  
  /** Set the specified entry for the given style */
	public void setForeground(String type, int changeId, Color c)
	{
    // An out-of-range id gives a null entry, so the call is silently dropped.
    ChangeStyle style = getStyleAt(changeId);
		if (style != null)
    {
			style.setForeground(type, c);
    }
	}

  /** Get the specified entry for the given style */
	public Color getForeground(String type, int changeId)
	{
    ChangeStyle style = getStyleAt(changeId);
		if (style != null)
    {
			return style.getForeground(type);
    }
		// null is returned for an out-of-range id as well as for an entry whose color was never
		// set.
		return null;
	}

  /** Set the specified entry for the given style */
	public void setBackground(String type, int changeId, Color c)
	{
    ChangeStyle style = getStyleAt(changeId);
		if (style != null)
    {
			style.setBackground(type, c);
    }
	}

  /** Get the specified entry for the given style */
	public Color getBackground(String type, int changeId)
	{
    ChangeStyle style = getStyleAt(changeId);
    if (style != null)
    {
			return style.getBackground(type);
    }
		return null;
	}
  
  /** Set the weight for the given type and change id. */
  public void setWeight(String type, int changeId, float weight)
  {
    ChangeStyle style = getStyleAt(changeId);
    if (style != null)
    {
      style.setWeight(type, weight);
    }
  }
  
  /** Get the weight of the given type and change id. */
  public float getWeight(String type, int changeId)
  {
    ChangeStyle style = getStyleAt(changeId);
    if (style != null)
    {
      return style.getWeight(type);
    }
    // Zero is the fallback for an id outside the table. A fresh entry also reports zero, since
    // float fields start at zero.
    return 0.0f;
  }
  
  /** Set the level for the given type and change id. */
  public void setLevel(String type, int changeId, short level)
  {
    ChangeStyle style = getStyleAt(changeId);
    if (style != null)
    {
      style.setLevel(type, level);
    }
  }
  
  /** Get the level of the given type and change id. */
  public short getLevel(String type, int changeId)
  {
    ChangeStyle style = getStyleAt(changeId);
    if (style != null)
    {
      return style.getLevel(type);
    }
    // The fallback for a missing id is 1, while an existing entry whose level was never set
    // reports 0, because short fields start at zero.
    return 1;
  }

  /** Set the specified entry for the given style */
	public void setDecoration(String type, int changeId, Color c)
	{
    ChangeStyle style = getStyleAt(changeId);
		if (style != null)
    {
      style.setDecoration(type, c);
    }
	}

  /** Get the specified entry for the given style */
	public Color getDecoration(String type, int changeId)
	{
    ChangeStyle style = getStyleAt(changeId);
		if (style != null)
    {
      return style.getDecoration(type);
    }
		return null;
	}

  /**
   * Sets the foreground for all five type names on one id. "ro-edf-change" matches no specific
   * branch and only writes the entry's default foreground, which each of the other four calls
   * writes as well.
   */
  public void setAllForegrounds(int changeId, Color c)
  {
    setForeground("ro-edf-insertion", changeId, c);
    setForeground("ro-edf-deletion", changeId, c);
    setForeground("ro-edf-inline-formatting", changeId, c);
    setForeground("ro-edf-block-formatting", changeId, c);
    setForeground("ro-edf-change", changeId, c);
  }

  /**
   * Sets the background for each of the five type names on one id, so the four specific
   * backgrounds and the default all end up as c.
   */
  public void setAllBackgrounds(int changeId, Color c)
  {
    setBackground("ro-edf-insertion", changeId, c);
    setBackground("ro-edf-deletion", changeId, c);
    setBackground("ro-edf-inline-formatting", changeId, c);
    setBackground("ro-edf-block-formatting", changeId, c);
    setBackground("ro-edf-change", changeId, c);
  }

  /**
   * Sets the decoration for each of the five type names on one id. No cached applier is reset,
   * because decorations are not part of the built styles.
   */
  public void setAllDecorations(int changeId, Color c)
  {
    setDecoration("ro-edf-insertion", changeId, c);
    setDecoration("ro-edf-deletion", changeId, c);
    setDecoration("ro-edf-inline-formatting", changeId, c);
    setDecoration("ro-edf-block-formatting", changeId, c);
    setDecoration("ro-edf-change", changeId, c);
  }


	/**
	 * Applies one type's foreground to every id from 0 to size-1. On an empty table the loop does
	 * nothing.
	 */
	public void setForegroundForAll(String type, Color c)
	{
		for (int i = 0 ; i < size ; i++)
    {
			setForeground(type, i, c);
    }
	}

	/**
	 * Applies one type's background to every id currently in the table.
	 */
	public void setBackgroundForAll(String type, Color c)
	{
		for (int i = 0 ; i < size ; i++)
    {
			setBackground(type, i, c);
    }
	}

	/**
	 * Applies one type's decoration to every id currently in the table.
	 */
	public void setDecorationForAll(String type, Color c)
	{
		for (int i = 0 ; i < size ; i++)
    {
			setDecoration(type, i, c);
    }
	}

  /**
   * Applies one type's weight to every id currently in the table.
   */
  public void setWeightForAll(String type, float weight)
  {
    for (int i = 0; i < size; i++)
    {
      setWeight(type, i, weight);
    }
  }

  /**
   * Applies one type's level to every id currently in the table.
   */
  public void setLevelForAll(String type, short level)
  {
    for (int i = 0; i < size; i++)
    {
      setLevel(type, i, level);
    }
  }
  
	/**
	 * Copies values entry by entry through ChangeStyle.copyFrom rather than sharing entries. Only
	 * the first min(length, other length) ids are touched, and nothing is copied when either table
	 * is empty.
	 */
	public void copyFrom(ChangeStyleTable s)
	{
		if (s != null && s.styles != null && styles != null)
		{
      final ChangeStyle[] tarr = s.styles;
      final ChangeStyle[] arr = styles;
      
      // Copying 5 source entries into a 3-entry table updates ids 0 to 2. Copying 3 into 5 leaves
      // ids 3 and 4 as they were.
      for (int i = 0, max = Math.min(arr.length, tarr.length); i < max; i++)
      {
				arr[i].copyFrom(tarr[i]);
      }
		}
	}
	
  /** Return the styleapplier at the given entry (in order to be used in the formatter).
    * <code>null</code> is returned if the type is <code>null</code> or the
    * specified change id does not exist. */
	public StyleApplier getStyle(String type, int changeId)
	{
		// A null type returns null before the id is checked.
		if (type != null)
    {
      ChangeStyle style = getStyleAt(changeId);
      if (style != null)
      {
        // Any type string other than the four listed, including "ro-edf-change" or an unknown
        // name, falls through to the entry's default change style.
        if (type.equals("ro-edf-insertion"))
          return style.getInsertionStyle();
        else if (type.equals("ro-edf-deletion"))
          return style.getDeletionStyle();
        else if (type.equals("ro-edf-inline-formatting"))
          return style.getInlineStyle();
        else if (type.equals("ro-edf-block-formatting"))
          return style.getBlockStyle();
        else 
          return style.getChangeStyle();
      }
			
		}
		return null;
	}
  
  /** Return the style at the given id if it exists. */
  private ChangeStyle getStyleAt(int id)
  {
    // resize keeps size and styles in step, so styles is non-null whenever this bound check
    // passes.
    if (id >= 0 && id < size)
    {
      return styles[id];
    } 
    return null;
  }

  /** Create a new array and fill it with the given style elements (in case they
    * were not <code>null</code>). */
  static StyleApplier[] createStyleArray(
    Color fore, Color back,
    TextAttribute attribute, Object value)
  {
    // The appliers are added in the order foreground, background, then the extra attribute, and
    // each null argument is skipped. For example, a null foreground, a yellow background and
    // UNDERLINE give a two-element array. The attribute is added even when its value is null.
    final List<StyleApplier> l = new ArrayList<StyleApplier>();
    if (fore != null)
      l.add(new ColorAttributeStyle(TextAttribute.FOREGROUND, fore));
    if (back != null)
      l.add(new ColorAttributeStyle(TextAttribute.BACKGROUND, back));
    if (attribute != null)
      l.add(new AttributeValueStyle(attribute, value));
    return l.toArray(new StyleApplier[0]);
  }

  /** Number of styles in this table. */
  private int size;
  /** Style entries, one per change id. */
	private ChangeStyleTable.ChangeStyle styles[];

  /** Implements a set of style entries (i.e. styles for insertions,
    * deletions, formatting etc.) held together as one package.
    */
  static final class ChangeStyle
  {
    ChangeStyle()
    {
      
    }
    
    /**
     * A recognised type updates its own color and resets that type's cached applier, but only when
     * the color actually differs as judged by GeneralUtils.isEqual.
     */
    public void setForeground(String type, Color c)
    {
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          if (!GeneralUtils.isEqual(c, insertForeground))
          {
            insertForeground = c;
            insertionStyle = null;
          }
        }
        else if (type.equals("ro-edf-deletion"))
        {
          if (!GeneralUtils.isEqual(c, deleteForeground))
          {
            deleteForeground = c;
            deletionStyle = null;
          }
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          if (!GeneralUtils.isEqual(c, inlineForeground))
          {
            inlineForeground = c;
            inlineStyle = null;
          }
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          if (!GeneralUtils.isEqual(c, blockForeground))
          {
            blockForeground = c;
            blockStyle = null;
          }
        }
      }

      // This block runs for every call whatever the type, so setting the insertion foreground to
      // red also makes the default foreground red. A null or unrecognised type updates only the
      // default.
      if (!GeneralUtils.isEqual(c, defaultForeground))
      {
        defaultForeground = c;
        changeStyle = null;
      }
    }

    /**
     * A null type, "ro-edf-change" or any unknown name returns the default foreground.
     */
    public Color getForeground(String type)
    {
      Color c;
      
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          c = insertForeground;
        }
        else if (type.equals("ro-edf-deletion"))
        {
          c = deleteForeground;
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          c = inlineForeground;
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          c = blockForeground;
        }
        else
        {
          c = defaultForeground;
        }
      }
      else
      {
        c = defaultForeground;
      }
      
      return c;
    }

    /**
     * The background follows the same pattern as the foreground: the type's color and cached
     * applier are updated when the color differs, and the default background is then overwritten
     * for every call.
     */
    public void setBackground(String type, Color c)
    {
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          if (!GeneralUtils.isEqual(c, insertBackground))
          {
            insertBackground = c;
            insertionStyle = null;
          }
        }
        else if (type.equals("ro-edf-deletion"))
        {
          if (!GeneralUtils.isEqual(c, deleteBackground))
          {
            deleteBackground = c;
            deletionStyle = null;
          }
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          if (!GeneralUtils.isEqual(c, inlineBackground))
          {
            inlineBackground = c;
            inlineStyle = null;
          }
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          if (!GeneralUtils.isEqual(c, blockBackground))
          {
            blockBackground = c;
            blockStyle = null;
          }
        }
      }

      if (!GeneralUtils.isEqual(c, defaultBackground))
      {
        defaultBackground = c;
        changeStyle = null;
      }
    }

    /**
     * A null or unrecognised type returns the default background.
     */
    public Color getBackground(String type)
    {
      Color c;
      
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          c = insertBackground;
        }
        else if (type.equals("ro-edf-deletion"))
        {
          c = deleteBackground;
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          c = inlineBackground;
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          c = blockBackground;
        }
        else
        {
          c = defaultBackground;
        }
      }
      else
      {
        c = defaultBackground;
      }
      
      return c;
    }

    /**
     * Weights are stored without resetting any cached applier, because the built styles use only
     * the foreground and background colors. As with colors, every call also overwrites the default
     * weight.
     */
    public void setWeight(String type, float f)
    {
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          if (f != insertWeight)
          {
            insertWeight = f;
          }
        }
        else if (type.equals("ro-edf-deletion"))
        {
          if (f != deleteWeight)
          {
            deleteWeight = f;
          }
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          if (f != inlineWeight)
          {
            inlineWeight = f;
          }
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          if (f != blockWeight)
          {
            blockWeight = f;
          }
        }
      }
      if (f != defaultWeight)
      {
        defaultWeight = f;
      }
    }
    
    /**
     * A null or unrecognised type returns the default weight.
     */
    public float getWeight(String type)
    {
      float f;
      
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          f = insertWeight;
        }
        else if (type.equals("ro-edf-deletion"))
        {
          f = deleteWeight;
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          f = inlineWeight;
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          f = blockWeight;
        }
        else
        {
          f = defaultWeight;
        }
      }
      else
      {
        f = defaultWeight;
      }
      
      return f;
    }
    
    /**
     * Levels are stored without resetting cached appliers, and each call also overwrites the
     * default level.
     */
    public void setLevel(String type, short s)
    {
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          if (s != insertLevel)
          {
            insertLevel = s;
          }
        }
        else if (type.equals("ro-edf-deletion"))
        {
          if (s != deleteLevel)
          {
            deleteLevel = s;
          }
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          if (s != inlineLevel)
          {
            inlineLevel = s;
          }
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          if (s != blockLevel)
          {
            blockLevel = s;
          }
        }
      }
      
      if (s != defaultLevel)
      {
        defaultLevel = s;
      }
    }
    
    /**
     * A null or unrecognised type returns the default level.
     */
    public short getLevel(String type)
    {
      short s;
      
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          s = insertLevel;
        }
        else if (type.equals("ro-edf-deletion"))
        {
          s = deleteLevel;
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          s = inlineLevel;
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          s = blockLevel;
        }
        else
        {
          s = defaultLevel;
        }
      }
      else
      {
        s = defaultLevel;
      }
      
      return s;
    }
    
    /**
     * Decorations are stored without resetting cached appliers, and each call also overwrites the
     * default decoration.
     */
    public void setDecoration(String type, Color c)
    {
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          if (!GeneralUtils.isEqual(c, insertDecoration))
          {
            insertDecoration = c;
          }
        }
        else if (type.equals("ro-edf-deletion"))
        {
          if (!GeneralUtils.isEqual(c, deleteDecoration))
          {
            deleteDecoration = c;
          }
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          if (!GeneralUtils.isEqual(c, inlineDecoration))
          {
            inlineDecoration = c;
          }
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          if (!GeneralUtils.isEqual(c, blockDecoration))
          {
            blockDecoration = c;
          }
        }
      }

      if (!GeneralUtils.isEqual(c, defaultDecoration))
      {
        defaultDecoration = c;
      }
    }

    /**
     * A null or unrecognised type returns the default decoration.
     */
    public Color getDecoration(String type)
    {
      Color c;
      
      if (type != null)
      {
        if (type.equals("ro-edf-insertion"))
        {
          c = insertDecoration;
        }
        else if (type.equals("ro-edf-deletion"))
        {
          c = deleteDecoration;
        }
        else if (type.equals("ro-edf-inline-formatting"))
        {
          c = inlineDecoration;
        }
        else if (type.equals("ro-edf-block-formatting"))
        {
          c = blockDecoration;
        }
        else
        {
          c = defaultDecoration;
        }
      }
      else
      {
        c = defaultDecoration;
      }
      
      return c;
    }

    
    /**
     * Within each group the null-type call comes last on purpose, because every type-specific
     * setter also overwrites the default. For example, with a source whose insertion foreground is
     * red and whose default is blue, the target default is red after the first call and is only
     * restored to blue by the final null-type call.
     */
    public void copyFrom(ChangeStyleTable.ChangeStyle s)
    {
      if (s != null)
      {
        setForeground("ro-edf-insertion", s.getForeground("ro-edf-insertion"));
        setForeground("ro-edf-deletion", s.getForeground("ro-edf-deletion"));
        setForeground("ro-edf-inline-formatting", s.getForeground("ro-edf-inline-formatting"));
        setForeground("ro-edf-block-formatting", s.getForeground("ro-edf-block-formatting"));
        setForeground(null, s.getForeground(null));

        setBackground("ro-edf-insertion", s.getBackground("ro-edf-insertion"));
        setBackground("ro-edf-deletion", s.getBackground("ro-edf-deletion"));
        setBackground("ro-edf-inline-formatting", s.getBackground("ro-edf-inline-formatting"));
        setBackground("ro-edf-block-formatting", s.getBackground("ro-edf-block-formatting"));
        setBackground(null, s.getBackground(null));

        setWeight("ro-edf-insertion", s.getWeight("ro-edf-insertion"));
        setWeight("ro-edf-deletion", s.getWeight("ro-edf-deletion"));
        setWeight("ro-edf-inline-formatting", s.getWeight("ro-edf-inline-formatting"));
        setWeight("ro-edf-block-formatting", s.getWeight("ro-edf-block-formatting"));
        setWeight(null, s.getWeight(null));

        setLevel("ro-edf-insertion", s.getLevel("ro-edf-insertion"));
        setLevel("ro-edf-deletion", s.getLevel("ro-edf-deletion"));
        setLevel("ro-edf-inline-formatting", s.getLevel("ro-edf-inline-formatting"));
        setLevel("ro-edf-block-formatting", s.getLevel("ro-edf-block-formatting"));
        setLevel(null, s.getLevel(null));

        setDecoration("ro-edf-insertion", s.getDecoration("ro-edf-insertion"));
        setDecoration("ro-edf-deletion", s.getDecoration("ro-edf-deletion"));
        setDecoration("ro-edf-inline-formatting", s.getDecoration("ro-edf-inline-formatting"));
        setDecoration("ro-edf-block-formatting", s.getDecoration("ro-edf-block-formatting"));
        setDecoration(null, s.getDecoration(null));
      }
    }

    /**
     * Fields start as null or zero for a fresh entry, and the built styles then add no color
     * appliers for the null colors.
     */
    private Color insertForeground;
    private Color insertBackground;
    private float insertWeight;
    private short insertLevel;
    private Color insertDecoration;
    private Color deleteForeground;
    private Color deleteBackground;
    private float deleteWeight;
    private short deleteLevel;
    private Color deleteDecoration;
    private Color inlineForeground;
    private Color inlineBackground;
    private float inlineWeight;
    private short inlineLevel;
    private Color inlineDecoration;
    private Color blockForeground;
    private Color blockBackground;
    private float blockWeight;
    private short blockLevel;
    private Color blockDecoration;
    
    /**
     * The default values back the generic change style and answer any getter called with a null or
     * unknown type.
     */
    private Color defaultForeground;
    private Color defaultBackground;
    private float defaultWeight;
    private short defaultLevel;
    private Color defaultDecoration;
    
    /**
     * These cached appliers are built on first request and reset to null by the color setters when
     * a color they depend on changes.
     */
    private UnderlineStyle insertionStyle;
    private StrikethroughStyle deletionStyle;
    private FormattingStyle inlineStyle;
    private FormattingStyle blockStyle;
    private ChangeMarkStyle changeStyle;

    /**
     * Built from the current insertion colors plus an underline, then reused until an insertion
     * foreground or background change clears it.
     */
    public StyleApplier getInsertionStyle()
    {
      if (insertionStyle == null)
      {
        insertionStyle = new UnderlineStyle(insertForeground, insertBackground);
      }
      return insertionStyle;
    }
    
    /**
     * Built from the current deletion colors plus a strikethrough, then reused until a deletion
     * color change clears it.
     */
    public StyleApplier getDeletionStyle()
    {
      if (deletionStyle == null)
      {
        deletionStyle = new StrikethroughStyle(deleteForeground, deleteBackground);
      }
      return deletionStyle;
    }
    
    /**
     * Built from the inline-formatting colors only, and rebuilt after an inline color change.
     */
    public StyleApplier getInlineStyle()
    {
      if (inlineStyle == null)
      {
        inlineStyle = new FormattingStyle(inlineForeground, inlineBackground);
      }
      return inlineStyle;
    }
    
    /**
     * Built from the block-formatting colors only, and rebuilt after a block color change.
     */
    public StyleApplier getBlockStyle()
    {
      if (blockStyle == null)
      {
        blockStyle = new FormattingStyle(blockForeground, blockBackground);
      }
      return blockStyle;
    }
    
    /**
     * Built from the default colors, and rebuilt after any foreground or background setter call
     * that changes a default color.
     */
    public StyleApplier getChangeStyle()
    {
      if (changeStyle == null)
      {
        changeStyle = new ChangeMarkStyle(defaultForeground, defaultBackground);
      }
      return changeStyle;
    }
  }

  /** Style applier for color attributes (foreground, background). */
  static final class ColorAttributeStyle extends AbstractStyle
  {
    /** Standard constructor. */
    public ColorAttributeStyle(
      Attribute attribute,
      Color color)
    {
      // createStyleArray only constructs this class with a non-null color, which isEnabled relies
      // on.
      this.attribute = attribute;
      this.color = color;
    }

    /** Enabled only if the color is not fully transparent. */
    @Override
    protected boolean isEnabled()
    {
      // A color with alpha 0 disables the applier, so a fully transparent color leaves the text
      // attribute unset instead of painting it invisible.
      return color.getAlpha() > 0;
    }
    
    /** Return the internal attribute. */
    @Override
    protected final Attribute getKey()
    {
      return attribute;
    }

    /** Return the held color. */
    @Override
    protected Object getValue()
    {
      return color;
    }

    /** The attribute key. */
    private final Attribute attribute;
    /** The style color. */
    private final Color color;                                 
  }

  /** Style applier for non-color text attributes. */
  static final class AttributeValueStyle extends AbstractStyle
  {
    /** Standard constructor. */
    public AttributeValueStyle(
      Attribute attribute,
      Object value)
    {
      // The value is stored as given and may be null, since createStyleArray checks only the
      // attribute.
      this.attribute = attribute;
      this.value = value;
    }

    /** Return the internal attribute. */
    @Override
    protected final Attribute getKey()
    {
      return attribute;
    }

    /** Return the held value. */
    @Override
    protected Object getValue()
    {
      return value;
    }

    /** The attribute key. */
    private final Attribute attribute;
    /** The style value. */
    private final Object value;                                 
  }
  
  /** Insertion style: colors plus underline. */
  static final class UnderlineStyle extends StyleComposite
  {
    public UnderlineStyle(Color foreground, Color background)
    {
      // Adds TextAttribute.UNDERLINE with UNDERLINE_ON after the color appliers, so insertions
      // stay underlined even when both colors are null.
      super(createStyleArray(
        foreground, 
        background,
        TextAttribute.UNDERLINE,
        TextAttribute.UNDERLINE_ON));
    }
  }
  
  /** Deletion style: colors plus strikethrough. */
  static final class StrikethroughStyle extends StyleComposite
  {
    public StrikethroughStyle(Color foreground, Color background)
    {
      // Adds TextAttribute.STRIKETHROUGH set to Boolean.TRUE after the color appliers, so
      // deletions stay struck through even without colors.
      super(createStyleArray(
        foreground, 
        background,
        TextAttribute.STRIKETHROUGH,
        Boolean.TRUE));
    }
  }

  /** Formatting change style: colors only. */
  static final class FormattingStyle extends StyleComposite
  {
    public FormattingStyle(Color foreground, Color background)
    {
      // Passes no extra attribute, so with both colors null the composite holds an empty applier
      // array.
      super(createStyleArray(foreground, background, null, null));
    }
  }

  /** Generic change style: colors only. */
  static final class ChangeMarkStyle extends StyleComposite
  {
    public ChangeMarkStyle(Color foreground, Color background)
    {
      // Built the same way as the formatting style, from the entry's default colors only.
      super(createStyleArray(foreground, background, null, null));
    }
  }

}
