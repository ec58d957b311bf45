package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

/**
 * Strategy interface used for painting a box view in a background and a
 * foreground part.
 */
public interface BoxPainter2 {

    /**
     * ALL, BOOKMARKS_ENABLED or NONE, as returned by getBookmarkMode.
     */
    public enum BookmarkMode {ALL, BOOKMARKS_ENABLED, NONE};

    /**
     * Paint the background of a box.
     * @param box The box to paint. 
     * @param g The paint target.
     */
    void paintBackground(BoxView box, Graphics2D g);

    /**
     * Paints the foreground of a box.
     * @param box The box to paint. 
     * @param g The paint target.
     */
    void paintForeground(BoxView box, Graphics2D g);

    /**
     * Get bookmark generation mode
     * @return bookmark generation mode
     */
    BookmarkMode getBookmarkMode();
}
