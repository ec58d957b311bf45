/*
 * Keeps per-level rendering settings for tracked changes and turns them into cached text styles.
 * The outer class holds an array of StyleEntry objects indexed by level and sized by setSize.
 * Every per-level accessor goes through entryAt, so for a level out of range the setters do
 * nothing and the getters fall back to null, 0 or 1. Each StyleEntry stores foreground,
 * background, width, level and decoration values for four named change types, plus a default used
 * for any other type. From the foreground and background of one type it lazily builds an
 * underline, strikethrough or plain composite style. Setting a color clears only the cached styles
 * that color feeds, so the next getStyle rebuilds them.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.textstyle.AbstractTextStyle;
import com.dallator.xml.core.view.css.textstyle.CompositeTextStyle;
import com.dallator.xml.core.view.css.textstyle.ConditionalTextStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.ArrayList;

/**
 * Holds the colors, widths and levels used to render changes, one entry per change level, and builds the text styles
 * for insertions, deletions, inline formatting, block formatting and other changes from them.
 */
final class ChangeStyles {

  /**
   * Number of levels. entries has exactly this many elements when size is positive and is null
   * when size is 0, which is also the starting state.
   */
  private int size;
  private StyleEntry[] entries;

  public ChangeStyles() {
  }

  /**
   * Negative sizes are ignored, and so is the current size, so an unchanged size keeps the entries
   * and their cached styles. Example: going from 3 to 5 keeps entries 0 to 2 and adds two blank
   * ones at 3 and 4; going from 5 to 2 keeps only entries 0 and 1.
   */
  final void setSize(final int size) {
    if (size != this.size && size >= 0) {
      this.size = size;
      entries = allocateEntries(size);
    }
  }

  /**
   * Fills the new array with blank entries first, then overwrites the leading slots with the
   * existing entry objects themselves, not copies, so settings survive a resize. A size of 0
   * returns null.
   */
  private StyleEntry[] allocateEntries(final int size) {
    if (size > 0) {
      final StyleEntry[] entries = new StyleEntry[size];
      for (int index = 0; index < entries.length; index++) {
        entries[index] = new StyleEntry();
      }
      // entries is null on the first allocation, when there is nothing to carry over.
      if (this.entries != null) {
        System.arraycopy(this.entries, 0, entries, 0, Math.min(size, this.entries.length));
      }
      return entries;
    }
    return null;
  }

  /**
   * All per-level accessors follow one pattern: entryAt rejects a level outside 0 to size-1, and
   * then the setter does nothing while the getter returns its fallback value.
   */
  public void setForeground(final String type, final int level, final Color color) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      entry.setForeground(type, color);
    }
  }

  public Color getForeground(final String type, final int level) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      return entry.getForeground(type);
    }
    return null;
  }

  public void setBackground(final String type, final int level, final Color color) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      entry.setBackground(type, color);
    }
  }

  public Color getBackground(final String type, final int level) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      return entry.getBackground(type);
    }
    return null;
  }

  public void setWidth(final String type, final int level, final float width) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      entry.setWidth(type, width);
    }
  }

  /**
   * A level out of range reads as width 0.
   */
  public float getWidth(final String type, final int level) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      return entry.getWidth(type);
    }
    return 0;
  }

  /**
   * level is the entry index and changeLevel is the short value stored for the type. The two
   * numbers are separate.
   */
  public void setLevel(final String type, final int level, final short changeLevel) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      entry.setLevel(type, changeLevel);
    }
  }

  /**
   * A level out of range reads as 1, while an entry whose level was never set holds 0.
   */
  public short getLevel(final String type, final int level) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      return entry.getLevel(type);
    }
    return 1;
  }

  /**
   * Decoration colors are stored and copied, but none of the styles built in this class reads
   * them.
   */
  public void setDecorationColor(final String type, final int level, final Color color) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      entry.setDecorationColor(type, color);
    }
  }

  public Color getDecorationColor(final String type, final int level) {
    final StyleEntry entry = entryAt(level);
    if (entry != null) {
      return entry.getDecorationColor(type);
    }
    return null;
  }

  /**
   * StyleEntry has no field for ro-edf-change, so the fifth call only sets the default. Every call
   * also sets the default, so all five calls leave the default holding this color anyway.
   */
  public void setAllForegrounds(final int level, final Color color) {
    setForeground("ro-edf-insertion", level, color);
    setForeground("ro-edf-deletion", level, color);
    setForeground("ro-edf-inline-formatting", level, color);
    setForeground("ro-edf-block-formatting", level, color);
    setForeground("ro-edf-change", level, color);
  }

  /**
   * Because the background feeds every cached style, a real color change here drops all five
   * cached styles of that level.
   */
  public void setAllBackgrounds(final int level, final Color color) {
    setBackground("ro-edf-insertion", level, color);
    setBackground("ro-edf-deletion", level, color);
    setBackground("ro-edf-inline-formatting", level, color);
    setBackground("ro-edf-block-formatting", level, color);
    setBackground("ro-edf-change", level, color);
  }

  public void setAllDecorationColors(final int level, final Color color) {
    setDecorationColor("ro-edf-insertion", level, color);
    setDecorationColor("ro-edf-deletion", level, color);
    setDecorationColor("ro-edf-inline-formatting", level, color);
    setDecorationColor("ro-edf-block-formatting", level, color);
    setDecorationColor("ro-edf-change", level, color);
  }

  /**
   * Walks levels 0 to size-1, so with size 0 nothing happens.
   */
  public void setForegroundForAllLevels(final String type, final Color color) {
    for (int index = 0; index < size; index++) {
      setForeground(type, index, color);
    }
  }

  public void setBackgroundForAllLevels(final String type, final Color color) {
    for (int index = 0; index < size; index++) {
      setBackground(type, index, color);
    }
  }

  public void setDecorationForAllLevels(final String type, final Color color) {
    for (int index = 0; index < size; index++) {
      setDecorationColor(type, index, color);
    }
  }

  public void setWidthForAllLevels(final String type, final float width) {
    for (int index = 0; index < size; index++) {
      setWidth(type, index, width);
    }
  }

  public void setLevelForAllLevels(final String type, final short level) {
    for (int index = 0; index < size; index++) {
      setLevel(type, index, level);
    }
  }

  /**
   * Pairs entries by index up to the shorter array and copies values into this object's own
   * entries, so the two instances keep separate StyleEntry objects. Example: if this object has 4
   * levels and styles has 2, levels 2 and 3 keep their current values.
   */
  public void copyFrom(final ChangeStyles styles) {
    if (styles != null) {
      final StyleEntry[] copyEntries = styles.entries;
      final int count = Math.min(entries.length, copyEntries.length);
      for (int index = 0; index < count; index++) {
        entries[index].copyFrom(copyEntries[index]);
      }
    }
  }

  /**
   * Insertion, deletion, inline and block each map to their own cached style. Any other type, such
   * as ro-edf-change, gets the default style. A null type or a level out of range gives null.
   */
  public TextStyle getStyle(final String type, final int level) {
    if (type != null) {
      final StyleEntry entry = entryAt(level);
      if (entry != null) {
        if (type.equals("ro-edf-insertion")) {
          return entry.getInsertionStyle();
        } else if (type.equals("ro-edf-deletion")) {
          return entry.getDeletionStyle();
        } else if (type.equals("ro-edf-inline-formatting")) {
          return entry.getInlineStyle();
        } else if (type.equals("ro-edf-block-formatting")) {
          return entry.getBlockStyle();
        } else {
          return entry.getDefaultStyle();
        }
      }
    }
    return null;
  }

  /**
   * setSize keeps size and entries in step, so any level below size indexes a real entry.
   */
  private StyleEntry entryAt(final int level) {
    if (level >= 0 && level < size) {
      return entries[level];
    }
    return null;
  }

  /**
   * Builds the layers of a composite style in a fixed order: the foreground; three conditional
   * styles that reuse that same foreground style under the underline, line-through and overline
   * color keys; the background; and then the extra attribute. Example: an insertion with both
   * colors gives six styles, while null colors with no attribute give an empty array.
   */
  static TextStyle[] buildStyleArray(final Color foreground, final Color background, final Attribute attribute,
          final Object value) {
    final ArrayList list = new ArrayList();
    if (foreground != null) {
      final ForegroundStyle style = new ForegroundStyle(TextAttribute.FOREGROUND, foreground);
      list.add(style);
      list.add(new ConditionalTextStyle(CssTextKeys.UNDERLINE_COLOR, style));
      list.add(new ConditionalTextStyle(CssTextKeys.LINE_THROUGH_COLOR, style));
      list.add(new ConditionalTextStyle(CssTextKeys.OVERLINE_COLOR, style));
    }
    if (background != null) {
      // The background also uses ForegroundStyle, only with the BACKGROUND attribute, so a fully
      // transparent background is disabled the same way as the foreground.
      list.add(new ForegroundStyle(TextAttribute.BACKGROUND, background));
    }
    if (attribute != null) {
      list.add(new AttributeStyle(attribute, value));
    }
    // The typed array is what CompositeTextStyle's constructor takes. The raw list holds only
    // TextStyle objects.
    return (TextStyle[]) list.toArray(new TextStyle[list.size()]);
  }

  /**
   * Holds the colors, widths and levels of one change level and caches the text styles built from them.
   */
  static final class StyleEntry {

    /**
     * Per-type values. The floats and shorts start at 0 and the colors start at null until they
     * are set.
     */
    private Color insertionForeground;
    private Color insertionBackground;
    private float insertionWidth;
    private short insertionLevel;
    private Color insertionDecoration;
    private Color deletionForeground;
    private Color deletionBackground;
    private float deletionWidth;
    private short deletionLevel;
    private Color deletionDecoration;
    private Color inlineForeground;
    private Color inlineBackground;
    private float inlineWidth;
    private short inlineLevel;
    private Color inlineDecoration;
    private Color blockForeground;
    private Color blockBackground;
    private float blockWidth;
    private short blockLevel;
    private Color blockDecoration;
    private Color defaultForeground;
    private Color defaultBackground;
    private float defaultWidth;
    private short defaultLevel;
    private Color defaultDecoration;

    /**
     * Cached styles built from each type's foreground and background. Null means the style is
     * rebuilt on the next access.
     */
    private UnderlineStyle insertionStyle;
    private StrikethroughStyle deletionStyle;
    private InlineStyle inlineStyle;
    private InlineStyle blockStyle;
    private DefaultStyle defaultStyle;

    /**
     * Updates the field of a named type, and drops that type's cached style only when the color
     * actually changes. A null color clears the field.
     */
    public void setForeground(final String type, final Color color) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            if (!SystemUtils.areEqual(color, insertionForeground)) {
              insertionForeground = color;
              insertionStyle = null;
            }
            break;
          case "ro-edf-deletion":
            if (!SystemUtils.areEqual(color, deletionForeground)) {
              deletionForeground = color;
              deletionStyle = null;
            }
            break;
          case "ro-edf-inline-formatting":
            if (!SystemUtils.areEqual(color, inlineForeground)) {
              inlineForeground = color;
              inlineStyle = null;
            }
            break;
          case "ro-edf-block-formatting":
            if (!SystemUtils.areEqual(color, blockForeground)) {
              blockForeground = color;
              blockStyle = null;
            }
            break;
          default:
            break;
        }
      }
      // This step runs for named types too, not only for null or unknown ones. The default
      // therefore holds whichever color was passed last, whatever its type.
      if (!SystemUtils.areEqual(color, defaultForeground)) {
        defaultForeground = color;
        defaultStyle = null;
      }
    }

    /**
     * A null type or any type not listed reads the default foreground.
     */
    public Color getForeground(final String type) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            return insertionForeground;
          case "ro-edf-deletion":
            return deletionForeground;
          case "ro-edf-inline-formatting":
            return inlineForeground;
          case "ro-edf-block-formatting":
            return blockForeground;
          default:
            break;
        }
      }
      return defaultForeground;
    }

    /**
     * Same rules as setForeground: on a real change, only the matching cached style and the
     * default style are dropped.
     */
    public void setBackground(final String type, final Color color) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            if (!SystemUtils.areEqual(color, insertionBackground)) {
              insertionBackground = color;
              insertionStyle = null;
            }
            break;
          case "ro-edf-deletion":
            if (!SystemUtils.areEqual(color, deletionBackground)) {
              deletionBackground = color;
              deletionStyle = null;
            }
            break;
          case "ro-edf-inline-formatting":
            if (!SystemUtils.areEqual(color, inlineBackground)) {
              inlineBackground = color;
              inlineStyle = null;
            }
            break;
          case "ro-edf-block-formatting":
            if (!SystemUtils.areEqual(color, blockBackground)) {
              blockBackground = color;
              blockStyle = null;
            }
            break;
          default:
            break;
        }
      }
      if (!SystemUtils.areEqual(color, defaultBackground)) {
        defaultBackground = color;
        defaultStyle = null;
      }
    }

    public Color getBackground(final String type) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            return insertionBackground;
          case "ro-edf-deletion":
            return deletionBackground;
          case "ro-edf-inline-formatting":
            return inlineBackground;
          case "ro-edf-block-formatting":
            return blockBackground;
          default:
            break;
        }
      }
      return defaultBackground;
    }

    /**
     * No cached style reads widths, levels or decoration colors, so this setter and the next two
     * leave the caches alone. Like the color setters, they overwrite the default value on every
     * call.
     */
    public void setWidth(final String type, final float width) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            if (width != insertionWidth) {
              insertionWidth = width;
            }
            break;
          case "ro-edf-deletion":
            if (width != deletionWidth) {
              deletionWidth = width;
            }
            break;
          case "ro-edf-inline-formatting":
            if (width != inlineWidth) {
              inlineWidth = width;
            }
            break;
          case "ro-edf-block-formatting":
            if (width != blockWidth) {
              blockWidth = width;
            }
            break;
          default:
            break;
        }
      }
      if (width != defaultWidth) {
        defaultWidth = width;
      }
    }

    public float getWidth(final String type) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            return insertionWidth;
          case "ro-edf-deletion":
            return deletionWidth;
          case "ro-edf-inline-formatting":
            return inlineWidth;
          case "ro-edf-block-formatting":
            return blockWidth;
          default:
            break;
        }
      }
      return defaultWidth;
    }

    public void setLevel(final String type, final short level) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            if (level != insertionLevel) {
              insertionLevel = level;
            }
            break;
          case "ro-edf-deletion":
            if (level != deletionLevel) {
              deletionLevel = level;
            }
            break;
          case "ro-edf-inline-formatting":
            if (level != inlineLevel) {
              inlineLevel = level;
            }
            break;
          case "ro-edf-block-formatting":
            if (level != blockLevel) {
              blockLevel = level;
            }
            break;
          default:
            break;
        }
      }
      if (level != defaultLevel) {
        defaultLevel = level;
      }
    }

    public short getLevel(final String type) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            return insertionLevel;
          case "ro-edf-deletion":
            return deletionLevel;
          case "ro-edf-inline-formatting":
            return inlineLevel;
          case "ro-edf-block-formatting":
            return blockLevel;
          default:
            break;
        }
      }
      return defaultLevel;
    }

    public void setDecorationColor(final String type, final Color color) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            if (!SystemUtils.areEqual(color, insertionDecoration)) {
              insertionDecoration = color;
            }
            break;
          case "ro-edf-deletion":
            if (!SystemUtils.areEqual(color, deletionDecoration)) {
              deletionDecoration = color;
            }
            break;
          case "ro-edf-inline-formatting":
            if (!SystemUtils.areEqual(color, inlineDecoration)) {
              inlineDecoration = color;
            }
            break;
          case "ro-edf-block-formatting":
            if (!SystemUtils.areEqual(color, blockDecoration)) {
              blockDecoration = color;
            }
            break;
          default:
            break;
        }
      }
      if (!SystemUtils.areEqual(color, defaultDecoration)) {
        defaultDecoration = color;
      }
    }

    public Color getDecorationColor(final String type) {
      if (type != null) {
        switch (type) {
          case "ro-edf-insertion":
            return insertionDecoration;
          case "ro-edf-deletion":
            return deletionDecoration;
          case "ro-edf-inline-formatting":
            return inlineDecoration;
          case "ro-edf-block-formatting":
            return blockDecoration;
          default:
            break;
        }
      }
      return defaultDecoration;
    }

    /**
     * Copies each named type first and the default last by passing null, because every setter also
     * overwrites the default. Copying the default first would leave it equal to the
     * block-formatting value. Cached styles are dropped only where a color differs.
     */
    public void copyFrom(final StyleEntry entry) {
      if (entry != null) {
        setForeground("ro-edf-insertion", entry.getForeground("ro-edf-insertion"));
        setForeground("ro-edf-deletion", entry.getForeground("ro-edf-deletion"));
        setForeground("ro-edf-inline-formatting", entry.getForeground("ro-edf-inline-formatting"));
        setForeground("ro-edf-block-formatting", entry.getForeground("ro-edf-block-formatting"));
        setForeground(null, entry.getForeground(null));

        setBackground("ro-edf-insertion", entry.getBackground("ro-edf-insertion"));
        setBackground("ro-edf-deletion", entry.getBackground("ro-edf-deletion"));
        setBackground("ro-edf-inline-formatting", entry.getBackground("ro-edf-inline-formatting"));
        setBackground("ro-edf-block-formatting", entry.getBackground("ro-edf-block-formatting"));
        setBackground(null, entry.getBackground(null));

        setWidth("ro-edf-insertion", entry.getWidth("ro-edf-insertion"));
        setWidth("ro-edf-deletion", entry.getWidth("ro-edf-deletion"));
        setWidth("ro-edf-inline-formatting", entry.getWidth("ro-edf-inline-formatting"));
        setWidth("ro-edf-block-formatting", entry.getWidth("ro-edf-block-formatting"));
        setWidth(null, entry.getWidth(null));

        setLevel("ro-edf-insertion", entry.getLevel("ro-edf-insertion"));
        setLevel("ro-edf-deletion", entry.getLevel("ro-edf-deletion"));
        setLevel("ro-edf-inline-formatting", entry.getLevel("ro-edf-inline-formatting"));
        setLevel("ro-edf-block-formatting", entry.getLevel("ro-edf-block-formatting"));
        setLevel(null, entry.getLevel(null));

        setDecorationColor("ro-edf-insertion", entry.getDecorationColor("ro-edf-insertion"));
        setDecorationColor("ro-edf-deletion", entry.getDecorationColor("ro-edf-deletion"));
        setDecorationColor("ro-edf-inline-formatting",
                entry.getDecorationColor("ro-edf-inline-formatting"));
        setDecorationColor("ro-edf-block-formatting",
                entry.getDecorationColor("ro-edf-block-formatting"));
        setDecorationColor(null, entry.getDecorationColor(null));
      }
    }

    /**
     * Built once and reused until a setter clears defaultStyle. Null colors produce a style with
     * no layers.
     */
    public TextStyle getDefaultStyle() {
      if (defaultStyle == null) {
        defaultStyle = new DefaultStyle(defaultForeground, defaultBackground);
      }
      return defaultStyle;
    }

    /**
     * Inline and block styles are both InlineStyle with no extra attribute. They differ only in
     * which colors feed them.
     */
    public TextStyle getInlineStyle() {
      if (inlineStyle == null) {
        inlineStyle = new InlineStyle(inlineForeground, inlineBackground);
      }
      return inlineStyle;
    }

    /**
     * Insertions add an underline layer on top of the colors.
     */
    public TextStyle getInsertionStyle() {
      if (insertionStyle == null) {
        insertionStyle = new UnderlineStyle(insertionForeground, insertionBackground);
      }
      return insertionStyle;
    }

    /**
     * Deletions add a strikethrough layer on top of the colors.
     */
    public TextStyle getDeletionStyle() {
      if (deletionStyle == null) {
        deletionStyle = new StrikethroughStyle(deletionForeground, deletionBackground);
      }
      return deletionStyle;
    }

    public TextStyle getBlockStyle() {
      if (blockStyle == null) {
        blockStyle = new InlineStyle(blockForeground, blockBackground);
      }
      return blockStyle;
    }

  }

  /**
   * Sets a single color attribute, foreground or background, as chosen by the constructor
   * argument.
   */
  static final class ForegroundStyle extends AbstractTextStyle {
    private final Attribute attribute;
    private final Color color;

    public ForegroundStyle(final Attribute attribute, final Color color) {
      this.attribute = attribute;
      this.color = color;
    }

    /**
     * A color with alpha 0 switches the style off. buildStyleArray creates this class only inside
     * its null checks, so color is non-null there.
     */
    @Override
    protected boolean isEnabled() {
      return color.getAlpha() > 0;
    }

    @Override
    protected final Attribute getAttribute() {
      return attribute;
    }

    @Override
    protected Object getValue() {
      return color;
    }
  }

  /**
   * Sets a fixed attribute and value and adds no enabled check of its own.
   */
  static final class AttributeStyle extends AbstractTextStyle {
    private final Attribute attribute;
    private final Object value;

    public AttributeStyle(final Attribute attribute, final Object value) {
      this.attribute = attribute;
      this.value = value;
    }

    @Override
    protected final Attribute getAttribute() {
      return attribute;
    }

    @Override
    protected Object getValue() {
      return value;
    }
  }

  /**
   * Passes TextAttribute.UNDERLINE_ON as the underline value.
   */
  static final class UnderlineStyle extends CompositeTextStyle {
    public UnderlineStyle(final Color foreground, final Color background) {
      super(buildStyleArray(foreground, background, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
    }
  }

  /**
   * Switches strikethrough on with Boolean.TRUE.
   */
  static final class StrikethroughStyle extends CompositeTextStyle {
    public StrikethroughStyle(final Color foreground, final Color background) {
      super(buildStyleArray(foreground, background, TextAttribute.STRIKETHROUGH, Boolean.TRUE));
    }
  }

  static final class InlineStyle extends CompositeTextStyle {
    public InlineStyle(final Color foreground, final Color background) {
      super(buildStyleArray(foreground, background, null, null));
    }
  }

  /**
   * Builds the same layers as InlineStyle. The default entry caches it under its own type.
   */
  static final class DefaultStyle extends CompositeTextStyle {
    public DefaultStyle(final Color foreground, final Color background) {
      super(buildStyleArray(foreground, background, null, null));
    }
  }

}
