package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Graphics2D;

/**
 * <p>Painter for the content of a paint group's box.</p>
 */
public interface PaintGroupPainter {

  /**
   * Selects which bookmarks the painter renders, as returned by getBookmarkMode.
   */
  enum BookmarkMode {
    ALL,
    BOOKMARKS_ENABLED,
    NONE;
  }

  void paintForeground(BlockBox group, Graphics2D g);

  void paintBackground(BlockBox group, Graphics2D g);

  /**
   * Indicates which bookmarks this painter renders.
   */
  BookmarkMode getBookmarkMode();

}
