/*
 * Contract for one laid-out piece of inline text: its size, offsets, text, bidi level, line
 * membership, edge flags and cached paint data. AbstractLayoutBox implements the geometry, links,
 * fragmenting and cache parts in terms of an owning InlineTextBox and its renderer; the width,
 * text and offset members are left to implementations.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.util.awt.Paintable;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;

public interface LayoutBox {
  enum BreakKind {

    DOCUMENT,

    FORCED

  }

  /**
   * AbstractLayoutBox passes these arguments in order to the owner's renderer and returns null
   * when no fragment remains.
   */
  LayoutBox createFragment(float limit, boolean first, int start, byte direction, float hyphenate);

  float getWidth();

  float getWidthWithHyphen();

  float getHeight();

  float getContentWidth2();

  void setTrailingSpace(float trailingSpace);

  float getTrailingSpace();

  void setHorizontalOffset(float x);

  float getHorizontalOffset();

  float getVerticalOffset();

  void setVerticalOffset(float y);

  boolean isLeftEdge();

  boolean isRightEdge();

  boolean isFragmentedStart();

  /**
   * Two successor chains are kept: the logical chain here and the inline chain set through
   * setNextInline.
   */
  void setNextLogicalBox(LayoutBox next);

  LayoutBox getNextLogicalBox();

  void setNextInline(LayoutBox next);

  LayoutBox getNextBox();

  LayoutBox getSubFragment();

  LineBox getLineBreakState();

  void setLine(LineBox line);

  float getBottom();

  String getText();

  void setText(int startOffset, String text);

  String getRawText();

  void setRawText(String text);

  void setTextLayout(int startOffset, String text, BreakKind breakOptions, boolean removeLastWs, boolean removeSoftHyphen, boolean addHyphen, byte bidiLevel);

  int getStartOffset();

  AttributedTextBuilder getOffsetMapping();

  InlineTextBox getOwner();

  /**
   * The text box this box belongs to: the box itself, or the owner of a fragment.
   */
  InlineTextBox asTextBox();

  /**
   * In AbstractLayoutBox this returns null when neither this box nor the next visible text box
   * yields a size.
   */
  FragmentBuilder.FragmentSize layoutNext(float width, float height);

  FragmentBuilder getRenderer();

  BreakKind getBreakOptions();

  boolean hasBreakOptions();

  boolean isRemoveLastWs();

  boolean isRemoveSoftHyphen();

  boolean isAddHyphen();

  boolean isEmptyBox();

  boolean hasBreakAfter3();

  boolean hasBreakBefore3();

  boolean startsAtWordBoundary();

  boolean isRenderable2();

  boolean hasPaintResult();

  void paintText(float baseX, float baseY, float width);

  FloatRect getPaddedRect();

  /**
   * In AbstractLayoutBox, the content and border rectangles come back as fresh copies.
   */
  FloatRect getContentRectCopy();

  FloatRect getBorderRectCopy();

  FloatRect getMarginRect();

  void setBidiLevel(byte bidiLevel);

  byte getBidiLevel();

  boolean isLtrDirection();

  RenderableFont getLocale();

  void setLocale(RenderableFont locale);

  void setOrderIndex(int index);

  int getFragmentIndex();

  /**
   * In AbstractLayoutBox these images are held softly, so a getter may return null after being
   * set.
   */
  void setCachedBitmap(Paintable image);

  Paintable getCachedImage();

  BoxShadow getSelectionLayer();

  void setCachedBitmapVariant(Paintable image, boolean main);

  Paintable getCachedImageFor(boolean main);

  BoxShadowEffect getPaintGroupLayer(boolean main);
}
