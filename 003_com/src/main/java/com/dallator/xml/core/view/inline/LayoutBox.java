package com.dallator.xml.core.view.inline;

import com.dallator.util.awt.Paintable;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;

/**
 * A box placed on a line during inline layout, possibly one fragment of a split InlineTextBox. It
 * is linked to its previous and next boxes and to its LineBox.
 */
public interface LayoutBox {
  enum BreakKind {

    DOCUMENT,

    FORCED

  }

  /**
   * Returns the next fragment, or null when none remains. In AbstractLayoutBox, null marks the
   * owner as laid out.
   */
  LayoutBox createFragment(float limit, boolean first, int start, byte direction, float hyphenate);

  float getWidth();

  float getContentWidth();

  float getHeight();

  float getHeight4();

  void setHeight(float height);

  float getTrailing();

  void setX(float x);

  float getX();

  float getY();

  void setY(float y);

  boolean isLeftEdge();

  boolean isRightEdge();

  boolean isFragmentedStart();

  void setPreviousBox(LayoutBox previous);

  LayoutBox getPreviousBox();

  void setNextBox(LayoutBox next);

  LayoutBox getNextBox();

  LayoutBox getSubFragment();

  InlineTextBox getContainer();

  LineBox getLine();

  void setLine(LineBox line);

  float getBottom();

  String getLabel();

  void setProperty(int property, String text);

  String getText();

  void setText(String text);

  void setPropertyFlags(int extent, String label, BreakKind kind, boolean delimiter, boolean baseline, boolean modifier, byte direction);

  int getLevel();

  AttributedTextBuilder getOffsetMapping();

  InlineTextBox getOwner();

  FragmentBuilder.FragmentSize fragmentAt(float width, float height);

  FragmentBuilder getRenderer();

  BreakKind getFlags();

  boolean isFloat();

  boolean isEmpty();

  boolean isVisible();

  boolean isAbsolute();

  boolean isSplittable();

  boolean isFixed();

  boolean isBreakBefore();

  boolean isBreakAfter();

  boolean isOverflowing();

  boolean isHidden();

  void setEscapeFlags(float top, float left, float bottom);

  FloatRect getPaddedRect();

  FloatRect getContentRectCopy();

  FloatRect getBorderRectCopy();

  FloatRect getMarginRect();

  void setKind(byte kind);

  byte getKind();

  boolean isVertical();

  RenderableFont getColor();

  void setColor(RenderableFont color);

  void setFragmentIndex(int fragmentIndex);

  int getFragmentIndex();

  void setCachedImage(Paintable image);

  Paintable getCachedImage();

  BoxShadow getSelectionLayer();

  /**
   * main selects which of two cache slots is used; each slot also has its own paint group layer.
   */
  void setCachedImageFor(Paintable image, boolean main);

  Paintable getCachedImageFor(boolean main);

  BoxShadowEffect getPaintGroupLayer(boolean main);
}
