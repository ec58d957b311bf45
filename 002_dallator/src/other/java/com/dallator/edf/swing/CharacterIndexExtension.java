/*
 * Labels the rows or columns of a character grid shown in a ruler. On a vertical ruler
 * (orientation 1) each row is labelled with the hex code of its first character; otherwise each
 * column is labelled with its index in hex. Listeners form a chain: a ruler change rebinds to the
 * ruler's viewport, a viewport change rebinds to the CharacterGrid it shows, and grid property
 * changes mark the labels stale. Stale labels are rebuilt lazily into the TextLayer at the next
 * paint, and the preferred size is cached until the font changes.
 */
package com.dallator.edf.swing;

import com.dallator.util.awt.TextLayer;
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

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Passes a null transform with antialiasing on and fractional metrics off; the same context is
	 * used for measuring and painting.
	 */
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, false);
	Font font;

	/**
	 * Kept equal to getRuler() by RulerChangeListener, and holds the viewport listener.
	 */
	Ruler ruler2; //same as getRuler()
	CharacterGrid grid;

	final TextLayer painter = new TextLayer();

	/**
	 * Whether the label text is up to date.
	 */
	boolean upToDate;
	/**
	 * -1 means the size has not been computed yet.
	 */
	private int cachedSize = -1;

	private GridListener gridListener;
	private ViewportListener viewportListener;

	/**
	 * The font is set last; because upToDate starts false, that first setFont does not revalidate
	 * anything.
	 */
	public CharacterIndexExtension() {
		painter.setRenderContext(FONT_RENDER_CONTEXT);
		addPropertyChangeListener("ruler", new RulerChangeListener());
		setFont(new Font("Monospaced", Font.PLAIN, 12));
	}

	public void setFont(Font font) {
		if (font != this.font) {
			this.font = font;
			cachedSize = -1;
			invalidateLabels();
		}
	}

	public Font getFont() {
		return font;
	}

	/**
	 * A vertical ruler takes a quarter of the width of the 16 hex digits, which is room for about
	 * four digits; a width of 115.2 gives ceil(28.8) = 29. Otherwise it takes the text height. It
	 * stays -1 while the font or ruler is missing.
	 */
	public int getPreferredRulerSize() {
		if (cachedSize == -1 && font != null && ruler2 != null) {
			Rectangle2D bounds = font.getStringBounds(HEX_DIGITS, FONT_RENDER_CONTEXT);
			if (ruler2.getOrientation() == 1) {
				cachedSize = Math.max(0, (int) Math.ceil(bounds.getWidth() / 4));
			} else {
				cachedSize = Math.max(0, (int) Math.ceil(bounds.getHeight()));
			}
		}
		return cachedSize;
	}

	public void paintExtension(Graphics2D g2d) {
		rebuildLabels();
		painter.paint(g2d);
	}

	/**
	 * Acts only on the first call after a rebuild, so a burst of grid events causes one revalidate
	 * and repaint. Revalidating lets the ruler ask for its preferred size again.
	 */
	void invalidateLabels() {
		if (upToDate) {
			upToDate = false;

			if (ruler2 != null) {
				ruler2.invalidate();
				ruler2.revalidate();
				ruler2.repaint();
			}
		}

	}

	/**
	 * Leaves upToDate false when the ruler or grid is missing or the grid is not valid, so the
	 * next paint tries again.
	 */
	void rebuildLabels() {
		if (!upToDate && ruler2 != null && grid != null && grid.isValid()) {
			//get required data
			Insets innerInsets = ruler2.getInsets();
			int columnCount = grid.getColumnCount();
			int rowCount = grid.getRowCount();
			int cellSize = grid.getCellSize();
			int gridSize = grid.getGridSize();

			//setup painter.
			painter.clearRuns();
			painter.setFont2(font);
			painter.setColor(ruler2.getForeground());

			//paint labels
			if (ruler2.getOrientation() == 1) {
				for (int row = 0; row < rowCount; row++) {
					int cellX = innerInsets.left;
					// Rows are spaced by cell plus grid line: with cellSize 20 and gridSize 1, row
					// 3 starts at y=63.
					int cellY = row * (cellSize + gridSize);

					int width = ruler2.getWidth() - innerInsets.left - innerInsets.right;
					int height = cellSize;

					int pos = grid.cellIndex(row, 0);
					// The label is the character in column 0 of the row, in uppercase hex; code 65
					// gives "41".
					int baseIndex = grid.charAt(pos);
					String text = Integer.toHexString(baseIndex).toUpperCase();

					painter.addText(cellX, cellY, width, height, text, 5, 1);
				}
			} else {
				for (int column = 0; column < columnCount; column++) {
					int cellX = column * (cellSize + gridSize);
					int cellY = innerInsets.top;
					int width = cellSize;
					int height = ruler2.getHeight() - innerInsets.top - innerInsets.bottom;
					// Column labels are the column index itself, so column 10 gives "A".
					String text = Integer.toHexString(column).toUpperCase();

					painter.addText(cellX, cellY, width, height, text, 1, 1);
				}
			}

			upToDate = true;
		}
	}

	/**
	 * Moves the viewportView listener from the old ruler to the new one, so only the current
	 * ruler's viewport drives setGrid.
	 */
	final void setRuler(Ruler ruler) {
		if (ruler != this.ruler2) {
			if (this.ruler2 != null) {
				this.ruler2.removePropertyChangeListener("viewportView", viewportListener);
				viewportListener = null;
			}

			this.ruler2 = ruler;

			if (this.ruler2 != null) {
				viewportListener = new ViewportListener();
				this.ruler2.addPropertyChangeListener("viewportView", viewportListener);
			}
		}
	}

	/**
	 * Detaches from all five watched properties of the old grid, then clears the old runs and
	 * marks the labels stale before it attaches to the new grid.
	 */
	final void setGrid(CharacterGrid grid) {
		if (grid != this.grid) {
			if (this.grid != null) {
				this.grid.removePropertyChangeListener("cellSize", gridListener);
				this.grid.removePropertyChangeListener("gridSize", gridListener);
				this.grid.removePropertyChangeListener("font", gridListener);
				this.grid.removePropertyChangeListener("characters", gridListener);
				this.grid.removePropertyChangeListener("tableSize", gridListener);
				gridListener = null;
			}

			this.grid = grid;
			painter.clearRuns();
			invalidateLabels();

			if (this.grid != null) {
				gridListener = new GridListener();
				this.grid.addPropertyChangeListener("cellSize", gridListener);
				this.grid.addPropertyChangeListener("gridSize", gridListener);
				this.grid.addPropertyChangeListener("font", gridListener);
				this.grid.addPropertyChangeListener("characters", gridListener);
				this.grid.addPropertyChangeListener("tableSize", gridListener);
			}
		}
	}

	final class RulerChangeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			setRuler(getRuler());
		}

	}

	final class ViewportListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			Component component = ruler2.getViewportComponent();
			// A viewport view that is not a CharacterGrid sets the grid to null, which detaches
			// the listeners and leaves no labels.
			setGrid(component instanceof CharacterGrid ? (CharacterGrid) component : null);
		}

	}

	final class GridListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			invalidateLabels();
		}

	}

}
