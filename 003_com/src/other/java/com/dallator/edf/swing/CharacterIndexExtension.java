/*
 * Labels the rows or columns of a CharacterTable shown in the ruler's viewport with uppercase hex
 * text. A listener on the extension's ruler property binds the ruler view; that binding listens
 * for viewport view changes and binds the grid, and the grid's cell, size, font and character
 * changes mark the labels invalid. Labels are not built eagerly: invalidateView only requests
 * layout and repaint, and paintExtension rebuilds the TextPainter's labels, if they are invalid,
 * before painting. The shared valid flag lets repeated invalidations collapse into a single
 * repaint until the next paint sets it again.
 */
package com.dallator.edf.swing;

import com.dallator.util.awt.FontUtils;
import com.dallator.util.awt.TextPainter;
import com.dallator.util.swing.ruler.Ruler;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class CharacterIndexExtension extends RulerExtension {

   /**
    * Identity transform, antialiased, no fractional metrics; size measuring and the painter both
    * use it, so they measure text the same way.
    */
   private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, false);

   final TextPainter painter = new TextPainter();

   private static final String HEX_DIGITS = "0123456789ABCDEF";

   /**
    * -1 means not yet measured; it is reset whenever the font changes.
    */
   private int preferredSize = -1;

   Font font;

   CharacterTable grid;

   Ruler rulerView;

   /**
    * False until labels have been built for the current grid; it starts false so the first paint
    * builds them.
    */
   boolean valid;

   public void setFont(Font aFont) {
      // Reference comparison: an equal but distinct Font still resets the size and invalidates.
      if (aFont != font) {
         font = aFont;
         preferredSize = -1;
         invalidateView();
      }
   }

   public Font getFont() {
      return font;
   }

   public void paintExtension(Graphics2D g) {
      rebuildLabels();
      painter.paint(g);
   }

   /**
    * Override the default preferred ruler size to return the size the ruler
    * should be for the current font.
    *
    * @return the preferred ruler size for the current font
    */
   public int getPreferredRulerSize() {
      // Computed once and cached until setFont resets it; it stays -1 while the font or ruler view
      // is unknown. Orientation 1 is the side ruler whose labels stack down the rows, so its width
      // is a quarter of the sixteen hex digits' width, about four digits; a 112-pixel string gives
      // 28. Other orientations use the text height.
      if ((preferredSize == -1) && (font != null) && (rulerView != null)) {
         Rectangle2D hexBounds = FontUtils.getStringBounds(font, HEX_DIGITS, fontRenderContext);
         if (rulerView.getOrientation() == 1) {
            preferredSize = Math.max(0, (int)Math.ceil(hexBounds.getWidth() / 4.0));
         } else {
            preferredSize = Math.max(0, (int)Math.ceil(hexBounds.getHeight()));
         }
      }
      return preferredSize;
   }

   void invalidateView() {
      // Only a valid view triggers layout and repaint, so many changes before the next paint cause
      // one repaint.
      if (valid) {
         valid = false;
         if (rulerView != null) {
            rulerView.invalidate();
            rulerView.revalidate();
            rulerView.repaint();
         }
      }
   }

   void rebuildLabels() {
      // Leaves valid false when there is no ruler or grid, or when the grid reports itself
      // invalid, so the next paint tries again.
      if ((!valid) && (rulerView != null) && (grid != null) && (grid.isValid())) {
         Insets insets = rulerView.getInsets();
         // gridRows holds the column count and gridColumns the row count, which matches the loop
         // that uses each one below.
         int gridRows = grid.getColumnCount();
         int gridColumns = grid.getRowCount();
         int cellSize = grid.getCellSize();
         int gridGap = grid.getCellGap();

         // Old labels are dropped first so labels from a previous grid size do not remain.
         painter.clear();
         painter.setFont(font);
         painter.setColor(rulerView.getForeground());

         if (rulerView.getOrientation() == 1) {
            // One label per row, spaced by cell size plus gap and spanning the inner width; the
            // text is the hex code of the row's first character, so 65 gives "41".
            for (int index = 0; index < gridColumns; index++) {
               painter.addText(insets.left, index * (cellSize + gridGap),
                     rulerView.getWidth() - insets.left - insets.right, cellSize,
                     Integer.toHexString(grid.getCharacter(grid.getCellIndex(index, 0))).
                     toUpperCase(), 5, 1);
            }
         } else {
            // One label per column giving its index in hex, so column 10 reads "A".
            for (int i = 0; i < gridRows; i++) {
               painter.addText(i * (cellSize + gridGap), insets.top, cellSize,
                     rulerView.getHeight() - insets.top - insets.bottom,
                     Integer.toHexString(i).toUpperCase(), 1, 1);
            }
         }

         valid = true;
      }
   }

   /**
    * Here setFont only resets preferredSize, because valid is still false.
    */
   public CharacterIndexExtension() {
      super();
      painter.setFontRenderContext(fontRenderContext);

      addPropertyChangeListener("ruler", new RulerChangeListener());
      setFont(new Font("Monospaced", Font.PLAIN, 12));
   }

   final class RulerChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent e) {
         // Reads the ruler from the extension itself, not from the event.
         bindRulerView(getRuler());
      }
   }

   final void bindRulerView(Ruler newView) {
      // Moves the viewport listener from the old ruler to the new one, then binds whatever view
      // the new ruler already shows, so an existing table is picked up without waiting for a
      // change event; any other view binds null and detaches the grid listeners.
      if (newView != rulerView) {
         if (rulerView != null) {
            rulerView.removePropertyChangeListener("viewportView", viewportListener);
            viewportListener = null;
         }

         rulerView = newView;

         if (rulerView != null) {
            viewportListener = new ViewportChangeListener();
            rulerView.addPropertyChangeListener("viewportView", viewportListener);
            Component viewComponent = rulerView.getViewportView();
            bindGrid(viewComponent instanceof CharacterTable ? (CharacterTable)viewComponent : null);
         }
      }
   }

   final class ViewportChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent e) {
         // Any view that is not a CharacterTable, including none, unbinds the grid.
         Component viewComponent = rulerView.getViewportView();
         bindGrid(viewComponent instanceof CharacterTable ? (CharacterTable)viewComponent : null);
      }
   }

   private ViewportChangeListener viewportListener;

   final void bindGrid(CharacterTable newGrid) {
      // The same five properties are removed as were added, so the old table keeps no listener
      // pointing back here; invalidating between the two steps makes the next paint rebuild for
      // the new table.
      if (newGrid != grid) {
         if (grid != null) {
            grid.removePropertyChangeListener("cellSize", gridListener);
            grid.removePropertyChangeListener("gridSize", gridListener);
            grid.removePropertyChangeListener("font", gridListener);
            grid.removePropertyChangeListener("characters", gridListener);
            grid.removePropertyChangeListener("tableSize", gridListener);
            gridListener = null;
         }

         grid = newGrid;
         invalidateView();

         if (grid != null) {
            gridListener = new GridChangeListener();
            grid.addPropertyChangeListener("cellSize", gridListener);
            grid.addPropertyChangeListener("gridSize", gridListener);
            grid.addPropertyChangeListener("font", gridListener);
            grid.addPropertyChangeListener("characters", gridListener);
            grid.addPropertyChangeListener("tableSize", gridListener);
         }
      }
   }

   final class GridChangeListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
         invalidateView();
      }
   }

   private GridChangeListener gridListener;
}
