package com.dallator.edf.comments;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.annotate.AbstractAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.annotate.MultiAnnotator;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;

/**
 * Factory for <code>Annotator</code> instances to highlight the text of a user
 * group in comment color. Annotators of a certain user group can be
 * get passing the user group's ordinal value.
 */
final class AnnotatorFactory {

  /**
   * UserGroupData for each user group
   */
  private UserGroupData[] userGroups = new UserGroupData[8];

  /**
   * Create new AnnotatorFactory instance
   */
  public AnnotatorFactory() {
    // Every slot is filled up front, so findUserGroup never returns a null entry for an index
    // inside the array.
    for (int i=0; i<userGroups.length; i++) {
      userGroups[i] = new UserGroupData();
    }
  }

  /**
   * Set color of the user group with the given value of the
   * <code>UserGroup</code>
   * -class.
   * 
   * @param ordinal The ordinal value of the user group
   * @param color New comment text color of the user group, may be {@code null}
   * @see #getColor
   */
  public void setColor(int ordinal, Color color) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    if (userGroupData != null) {
      userGroupData.setColor(color);
    }
  }

  /**
   * Get color of the user group with the given value of the <code>UserGroup</code>
   * -class. May be {@code null}.
   * 
   * @param ordinal The ordinal value of the user group
   * @see #setColor
   */
  public Color getColor(int ordinal) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    return (userGroupData != null) ? userGroupData.getColor() : null;
  }

  /**
   * Set background color of the user group with the given value of the
   * <code>UserGroup</code>
   * -class.
   * 
   * @param ordinal The ordinal value of the user group
   * @param color New comment background color of the user group, may be
   * {@code null}
   * @see #getBackgroundColor
   */
  public void setBackgroundColor(int ordinal, Color color) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    if (userGroupData != null) {
      userGroupData.setBackgroundColor(color);
    }
  }

  /**
   * Get background color of the user group with the given value of the
   * <code>UserGroup</code>
   * -class. May be {@code null}.
   * 
   * @param ordinal The ordinal value of the user group
   * @see #setBackgroundColor
   */
  public Color getBackgroundColor(int ordinal) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    return (userGroupData != null) ? userGroupData.getBackgroundColor() : null;
  }

  /**
   * Set border color of the user group with the given value of the
   * <code>UserGroup</code>
   * -class.
   * 
   * @param ordinal The ordinal value of the user group
   * @param color The color of the comment border
   * @see #getBorderColor
   */
  public void setBorderColor(int ordinal, Color color) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    if (userGroupData != null) {
      userGroupData.setBorderColor(color);
    }
  }

  /**
   * Get border color of the user group with the given value of the
   * <code>UserGroup</code>
   * -class. May be {@code null}.
   * 
   * @param ordinal The ordinal value of the user group
   * @see #setBorderColor
   */
  public Color getBorderColor(int ordinal) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    return (userGroupData != null) ? userGroupData.getBorderColor() : null;
  }

  /**
   * @see #setColor
   */
  public void setColorForAllUserGroups(Color color) {
    // The loop runs over every slot of the array, currently eight user groups.
    for (int i=0; i<userGroups.length; i++) {
      setColor(i, color);
    }
  }

  /**
   * @see #setBackgroundColor
   */
  public void setBackgroundColorForAllUserGroups(Color color) {
    for (int i=0; i<userGroups.length; i++) {
      setBackgroundColor(i, color);
    }
  }

  /**
   * @see #setBorderColor
   */
  public void setBorderColorForAllUserGroups(Color color) {
    for (int i=0; i<userGroups.length; i++) {
      setBorderColor(i, color);
    }
  }

  /**
   * Get the comment annotator of the user group with the given ordinal value.
   * 
   * @param ordinal The ordinal value of the user group
   * @return the annotator, or {@code null} if the ordinal is out of range
   */
  public Annotator getAnnotator(int ordinal) {
    UserGroupData userGroupData = findUserGroup(ordinal);
    return (userGroupData != null) ? userGroupData.getCommentAnnotator() : null;
  }

  /**
   * Get the UserGroupData for the specified value of the <code>UserGroup</code>
   * -class.
   * 
   * @param index The ordinal value of the user group
   * @return the UserGroupData, or {@code null} if the index is out of range
   */
  private UserGroupData findUserGroup(int index) {
    // Indices outside 0 to 7 yield null, and callers then ignore the set or return null, so bad
    // ordinals are silently dropped.
    if ((index >= 0) && (index < userGroups.length)) {
      return userGroups[index];
    }
    return null;
  }

  /**
   * Create combined annotator comprising all the given attributes with not-null
   * values. If none of the specified values is not-null, then an empty array is
   * returned.
   * 
   * @param commentText Comment text color, may be {@code null}
   * @param background Background color, may be {@code null}
   * @return the array of annotators or an empty array if none was created
   */
  static Annotator[] createAnnotators(Color commentText, Color background, TextAttribute attCommentBorder, Object valueCommentBorder) {
    // The order of the annotators is foreground, then background, then border; each one is present
    // only if its value is non-null.
    ArrayList annotators = new ArrayList();
    if (commentText != null) {
      annotators.add(new ColorAnnotator(TextAttribute.FOREGROUND, commentText));
    }
    if (background != null) {
      annotators.add(new ColorAnnotator(TextAttribute.BACKGROUND, background));
    }
    // The border annotator depends on the attribute being present, not on the value, so a null
    // value is still added as an annotation.
    if (attCommentBorder != null) {
      annotators.add(new DefaultAnnotator(attCommentBorder, valueCommentBorder));
    }
    // When all inputs are null, an empty array is returned, never null.
    return (Annotator[]) annotators.toArray(new Annotator[]{ });
  }

  /**
   * Combines the color and border color with a comment annotator
   */
  static final class UserGroupData {

    /**
     * The comment text color
     */
    private Color color;

    /**
     * Background color of the comment text
     */
    private Color backgroundColor;

    /**
     * Color of the comment border, may be <code>null</code>
     */
    private Color borderColor;

    /**
     * Comment text annotator. This field may be <code>null</code>.
     */
    private CommentAnnotator commentAnnotator;

    /**
     * @param color The color to set
     * @see #color
     */
    public void setColor(Color color) {
      if (!SystemToolkit.objectEquals(color, this.color)) {
        this.color = color;
        // Dropping the cached annotator forces getCommentAnnotator to rebuild it with the new
        // color on the next call.
        this.commentAnnotator = null;
      }
    }

    /**
     * @return Returns the color.
     * @see #color
     */
    public Color getColor() {
      return this.color;
    }

    /**
     * @param backgroundColor The backgroundColor to set.
     * @see #backgroundColor
     */
    public void setBackgroundColor(Color backgroundColor) {
      if (!SystemToolkit.objectEquals(backgroundColor, this.backgroundColor)) {
        this.backgroundColor = backgroundColor;
        this.commentAnnotator = null;
      }
    }

    /**
     * @return Returns the backgroundColor.
     * @see #backgroundColor
     */
    public Color getBackgroundColor() {
      return this.backgroundColor;
    }

    /**
     * @param borderColor The border color to set
     * @see #borderColor
     */
    public void setBorderColor(Color borderColor) {
      // The border color is not part of the cached annotator, so changing it leaves the cache in
      // place.
      if (!SystemToolkit.objectEquals(borderColor, this.borderColor)) {
        this.borderColor = borderColor;
      }
    }

    /**
     * @return Returns the borderColor.
     * @see #borderColor
     */
    public Color getBorderColor() {
      return this.borderColor;
    }

    /**
     * Return the <code>Annotator</code> for comments of this user. This method
     * first will create the annotator, if not already created.
     * 
     * @return The Annotator instance
     */
    public Annotator getCommentAnnotator() {
      if (this.commentAnnotator == null) {
        // The annotator is built lazily from the current colors and cached until the text or
        // background color changes.
        this.commentAnnotator = new CommentAnnotator(this.color, this.backgroundColor);
      }
      return this.commentAnnotator;
    }
  }

  /**
   * <code>Annotator</code> for a single attribute with a color value.
   */
  static final class ColorAnnotator extends AbstractAnnotator {

    /**
     * The attribute to annotate
     */
    private final AttributedCharacterIterator.Attribute attribute;

    /**
     * The color value of the attribute
     */
    private final Color color;

    public ColorAnnotator(AttributedCharacterIterator.Attribute attribute, Color color) {
      this.attribute = attribute;
      this.color = color;
    }

    protected boolean permitAnnotation() {
      // A fully transparent color (alpha 0) suppresses the annotation, so only colors with some
      // opacity are applied.
      return (color.getAlpha() > 0);
    }

    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
      return attribute;
    }

    protected Object getAnnotationValue() {
      return color;
    }
  }

  /**
   * Annotator that sets an arbitrary attribute to a fixed value for a range of
   * characters.
   */
  static final class DefaultAnnotator extends AbstractAnnotator {

    /**
     * Attribute to annotate
     */
    private final AttributedCharacterIterator.Attribute attribute;

    /**
     * Value of the attribute
     */
    private final Object value;

    public DefaultAnnotator(AttributedCharacterIterator.Attribute attribute, Object value) {
      this.attribute = attribute;
      this.value = value;
    }

    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
      return attribute;
    }

    protected Object getAnnotationValue() {
      return value;
    }
  }

  /**
   * Annotator for a comment. This complex annotator allows to highlight a comment
   * with it's own text color and background color.
   */
  static final class CommentAnnotator extends MultiAnnotator {

    public CommentAnnotator(Color commentText, Color background) {
      // No border is passed, so a comment annotator only ever carries the text and background
      // colors.
      super(AnnotatorFactory.createAnnotators(commentText, background, null, null));
    }
  }
}
