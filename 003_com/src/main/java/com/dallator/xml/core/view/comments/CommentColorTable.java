package com.dallator.xml.core.view.comments;

import com.dallator.util.ObjectUtil;
import com.dallator.xml.core.view.css.textstyle.AbstractTextStyle;
import com.dallator.xml.core.view.css.textstyle.CompositeTextStyle;
import com.dallator.xml.core.view.css.textstyle.ConditionalTextStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/**
 * A simple helper class to hold the colors and annotators of each
 * user group.
 */

final class CommentColorTable {


  /** The actual number of groups. */
  private int groupCount;
  /** The array holding the colors of each group. */
  private GroupColors[] entries;

  /**
   * Constructs a new color table.
   */
  public CommentColorTable() {
    super();
  }

  /**
   * Sets the new number of colors used in the user group table.
   *
   * @param  groupCount  the number of user group colors to set
   */
  public final void setGroupCount(int groupCount) {
    // Negative counts are ignored, and so is a repeat of the current count, which keeps the
    // entries and their colors.
    if (groupCount != this.groupCount && groupCount >= 0) {
      this.groupCount = groupCount;
      entries = createEntries(groupCount);
    }
  }

  /**
   * Creates the entry array which holds the group colors and annotators.
   * If {@link #entries} is not {@code null}, values from there are copied to
   * the result.
   *
   * @return  a new array with length {@code groupCount} if {@code groupCount > 0},
   * {@code null} otherwise
   */
  private GroupColors[] createEntries(int groupCount) {
    if (groupCount > 0) {
      GroupColors[] result;
      // Every slot is filled first so that indexes beyond the old length still hold an entry.
      result = new GroupColors[groupCount];
      for (int i = 0; i < result.length; i++) {
        result[i] = new GroupColors();
      }
      if (entries != null) {
        // Existing entries are shared rather than copied, so growing from 3 to 8 groups keeps
        // entries 0 to 2 and adds 5 new ones.
        System.arraycopy(entries, 0, result, 0,
                         Math.min(groupCount, entries.length));
      }
      return result;
    } else {
      // A count of 0 leaves entries null; getGroupColors checks groupCount first, so it never
      // reads the null array.
      return null;
    }
  }

  /**
   * Sets the {@code color} to use for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to set the color for
   * @param  color       the color to set at the specified position
   */
  public void setForeground(int groupIndex, Color color) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      groupColors.setForeground(color);
    }
  }

  /**
   * Returns the color used for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to get the color for
   *
   * @return  the color for the given group
   */
  public Color getForeground(int groupIndex) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      return groupColors.getForeground();
    }
    return null;
  }

  /**
   * Sets the background {@code color} to use for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to set the color for
   * @param  color       the color to set at the specified position
   */
  public void setBackground(int groupIndex, Color color) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      groupColors.setBackground(color);
    }
  }

  /**
   * Returns the background color used for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to get the color for
   *
   * @return  the color for the given group
   */
  public Color getBackground(int groupIndex) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      return groupColors.getBackground();
    }
    return null;
  }

  /**
   * Sets the border {@code color} to use for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to set the color for
   * @param  color       the color to set at the specified position
   */
  public void setBorder(int groupIndex, Color color) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      groupColors.setBorder(color);
    }
  }

  /**
   * Returns the border color used for the {@code groupIndex}th group.
   *
   * @param  groupIndex  the zero based group index to get the color for
   *
   * @return  the color for the given group
   */
  public Color getBorder(int groupIndex) {
    GroupColors groupColors = getGroupColors(groupIndex);
    if (groupColors != null) {
      return groupColors.getBorder();
    }
    return null;
  }

  /**
   * Sets the {@code color} to use for all groups.
   *
   * @param  color  the color to use for all groups
   */
  public void setForegroundForAllGroups(Color color) {
    // Only groups that exist get the color; groups added later start without one.
    for (int i = 0; i < groupCount; i++) {
      setForeground(i, color);
    }
  }

  /**
   * Sets the background {@code color} to use for all groups.
   *
   * @param  color  the color to use for all groups
   */
  public void setBackgroundForAllGroups(Color color) {
    for (int i = 0; i < groupCount; i++) {
      setBackground(i, color);
    }
  }

  /**
   * Sets the border {@code color} to use for all groups.
   *
   * @param  color  the color to use for all groups
   */
  public void setBorderForAllGroups(Color color) {
    for (int i = 0; i < groupCount; i++) {
      setBorder(i, color);
    }
  }

  public void copyFrom(CommentColorTable table) {
    // Copies only the groups both tables have, for example 8 and 5 groups copy groups 0 to 4.
    if (table != null && entries != null && table.entries != null) {
      GroupColors[] otherEntries = table.entries;
      int len = Math.min(entries.length, otherEntries.length);

      for (int i = 0; i < len; i++) {
        entries[i].copyFrom(otherEntries[i]);
      }
    }
  }

  public TextStyle getAnnotator(int index) {
    GroupColors groupColors = getGroupColors(index);
    if (groupColors != null) {
      return groupColors.getAnnotator();
    }
    return null;
  }

  private GroupColors getGroupColors(int index) {
    // Covers -1 from an unknown author and any index at or above the group count.
    if (index < 0 || index >= groupCount) {
      return null;
    }
    return entries[index];
  }

  /**
   * Creates the text styles for the given colors and custom attribute.
   * Styles for {@code null} parameters are omitted.
   *
   * @param  color            the foreground color to create the styles for
   * @param  backColor        the background color to create the style for
   * @param  customAttribute  a further attribute to create a style for
   * @param  customValue      the value of {@code customAttribute}
   *
   * @return  the created styles
   */
  static TextStyle[] createAttributes(Color color, Color backColor,
                                         TextAttribute customAttribute,
                                         Object customValue) {
    ArrayList attributes = new ArrayList();
    if (color != null) {
      // The foreground color also sets the underline, overline and line-through colors under
      // conditions.
      ColorAttribute foragroundAttribute =
          new ColorAttribute(TextAttribute.FOREGROUND, color);
      attributes.add(foragroundAttribute);
      attributes.add(new ConditionalTextStyle(
          CssTextKeys.UNDERLINE_COLOR,
          foragroundAttribute));
      attributes.add(new ConditionalTextStyle(
          CssTextKeys.OVERLINE_COLOR,
          foragroundAttribute));
      attributes.add(new ConditionalTextStyle(
          CssTextKeys.LINE_THROUGH_COLOR,
          foragroundAttribute));
    }
    if (backColor != null) {
      attributes.add(new ColorAttribute(TextAttribute.BACKGROUND, backColor));
    }
    if (customAttribute != null) {
      attributes.add(new ObjectAttribute(customAttribute, customValue));
    }

    // Null arguments add no style, so with all arguments null the array is empty.
    return (TextStyle[]) attributes.toArray(
        new TextStyle[attributes.size()]);
  }

  static final class GroupColors {

    private Color foreground;
    private Color background;
    private Color border;
    private ColorPairAnnotator annotator;

    public void setForeground(Color color) {
      if (!ObjectUtil.equal(color, foreground)) {
        foreground = color;
        // The cached annotator is built from the foreground and background, so it is dropped when
        // either changes.
        annotator = null;
      }
    }

    public Color getForeground() {
      return foreground;
    }

    public void setBackground(Color color) {
      if (!ObjectUtil.equal(color, background)) {
        background = color;
        annotator = null;
      }
    }

    public Color getBackground() {
      return background;
    }

    public void setBorder(Color color) {
      if (!ObjectUtil.equal(color, border)) {
        // The border is not part of the annotator, so the cache stays in place.
        border = color;
      }
    }

    public Color getBorder() {
      return border;
    }

    public void copyFrom(GroupColors other) {
      if (other != null) {
        setForeground(other.getForeground());
        setBackground(other.getBackground());
        setBorder(other.getBorder());
      }
    }

    public TextStyle getAnnotator() {
      if (annotator == null) {
        // Built on demand from the current colors and kept until one of them changes.
        annotator = new ColorPairAnnotator(foreground, background);
      }
      return annotator;
    }
  }

  static final class ColorAttribute extends AbstractTextStyle {

    private final AttributedCharacterIterator.Attribute attribute;
    private final Color color;

    public ColorAttribute(AttributedCharacterIterator.Attribute attribute, Color color) {
      super();
      this.attribute = attribute;
      this.color = color;
    }

    @Override
    protected boolean isEnabled() {
      // Fully transparent colors disable the style. The color must not be null, because
      // createAttributes only builds this style for non-null colors.
      return color.getAlpha() > 0;
    }

    @Override
    protected final AttributedCharacterIterator.Attribute getAttribute() {
      return attribute;
    }

    @Override
    protected Object getValue() {
      return color;
    }
  }

  static final class ObjectAttribute extends AbstractTextStyle {

    private final AttributedCharacterIterator.Attribute attribute;
    private final Object value;

    public ObjectAttribute(AttributedCharacterIterator.Attribute attribute, Object value) {
      super();
      this.attribute = attribute;
      this.value = value;
    }

    @Override
    protected final AttributedCharacterIterator.Attribute getAttribute() {
      return attribute;
    }

    @Override
    protected Object getValue() {
      return value;
    }
  }

  static final class ColorPairAnnotator extends CompositeTextStyle {

    public ColorPairAnnotator(Color color, Color background) {
      super(createAttributes(color, background, null, null));
    }
  }
}
