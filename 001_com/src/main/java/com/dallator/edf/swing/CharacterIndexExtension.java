/*
 * Paints hexadecimal labels along a ruler that sits beside a JCharacterPanel. A horizontal ruler
 * shows column indices, and a vertical ruler shows the character code of each row's first cell.
 * When the extension's "ruler" property changes, attachRuler runs; it watches that ruler's
 * "viewportView" and attaches the JCharacterPanel shown there. Changes to the panel's layout
 * properties call invalidateRuler, which clears laidOut and asks the ruler to revalidate and
 * repaint. paintExtension then rebuilds the StringListLayout lazily and paints it, while
 * cachedRulerSize keeps the measured ruler thickness until setFont resets it.
 */
package com.dallator.edf.swing;

import com.dallator.util.awt.StringListLayout;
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
	 * Registered on ruler2 for "viewportView". A new one is made for each attached ruler, so the
	 * old ruler's listener can be removed by reference.
	 */
	private ViewportViewListener viewportListener;
	/**
	 * Shared by the five panel properties registered in attachCharacterPanel; it is null while no
	 * panel is attached.
	 */
	private PanelLayoutListener panelListener;
	/**
	 * -1 means not yet measured; getPreferredRulerSize fills it in and setFont resets it.
	 */
	private int cachedRulerSize = -1;
	Ruler ruler2;
	JCharacterPanel characterPanel;
	final StringListLayout layout = new StringListLayout();
	/**
	 * True while the layout matches the current panel and font; rebuildLayout sets it and
	 * invalidateRuler clears it.
	 */
	boolean laidOut;
	Font font;

	/**
	 * Identity transform, antialiased text and integer metrics. It is shared by the layout and by
	 * the size measurement, so both see the same text bounds.
	 */
	private static final FontRenderContext fontRenderContext = new FontRenderContext(null, true, false);
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	public CharacterIndexExtension () {
		layout.setFontRenderContext(fontRenderContext);
		// Fires when the ruler owning this extension changes, so the viewport and panel listeners
		// move to the new ruler.
		addPropertyChangeListener("ruler", new RulerListener());
		setFont(new Font("Monospaced", Font.PLAIN, 12));
	}

	public void setFont(Font font) {
		// Fonts are compared by reference, so an equal but distinct Font still resets the cached
		// size.
		if (font != this.font) {
			this.font = font;
			cachedRulerSize = -1;
			invalidateRuler();
		}
	}

	public Font getFont() {
		return font;
	}

	public int getPreferredRulerSize() {
		// The value stays -1 until both a font and a ruler exist. For a vertical ruler, a quarter
		// of the 16-digit string's width is about four hex digits wide; for example, 115.2 px
		// gives ceil(28.8) = 29.
		if (cachedRulerSize == -1 && font != null && ruler2 != null) {
			Rectangle2D b = font.getStringBounds(HEX_DIGITS, fontRenderContext);
			// orientation 1 is a vertical ruler
			if (ruler2.getOrientation() == 1) {
			  cachedRulerSize = Math.max(0, (int) Math.ceil(b.getWidth() / 4.0));
			}
			else {
			  cachedRulerSize = Math.max(0, (int) Math.ceil(b.getHeight()));
			}
		}
		return cachedRulerSize;
	}

	public void paintExtension(Graphics2D g) {
		// The layout is rebuilt only when laidOut is false, so ordinary repaints reuse the same
		// strings.
		rebuildLayout();
		layout.paint(g);
	}

	void invalidateRuler() {
		// Acts only when a layout exists. Otherwise laidOut is already false and the next paint
		// rebuilds it anyway.
		if (laidOut) {
			laidOut = false;
		  if (ruler2 != null) {
			  ruler2.invalidate();
			  ruler2.revalidate();
			  ruler2.repaint();
			}
		}
	}

	void rebuildLayout() {
	  // The panel must be valid because its columns, rows and sizes are read here. Until then
	  // laidOut stays false and the previous strings keep being painted.
	  if (!laidOut && ruler2 != null && characterPanel != null && characterPanel.isValid()) {
			final Insets in = ruler2.getInsets();
			final int charsWide = characterPanel.getColumns();
			final int charsHigh = characterPanel.getRows();
			final int cellSize = characterPanel.getCellSize();
			final int gridSize = characterPanel.getGridSize();
			layout.clear();
			layout.setFont(font);
			layout.setForeground(ruler2.getForeground());
			if (ruler2.getOrientation() == 1) {
			  // Each row is labelled with the hex code of its first character, with a pitch of
			  // cellSize + gridSize. For example, cell 20 and grid 1 put row 3 at y = 63, and code
			  // 65 reads "41".
			  for (int row = 0; row < charsHigh; row ++) {
					final int x = in.left;
					final int y = row * (cellSize + gridSize);
					final int w = ruler2.getWidth() - in.left - in.right;
					final int h = cellSize;
					final int c = characterPanel.getCharacter(characterPanel.getCharIndex(row, 0));
					final String text = Integer.toHexString(c).toUpperCase();
					layout.append(x, y, w, h, text, 5, 1);
				}
			}
			else {
			  // Columns are labelled with their index in hex, so column 10 reads "A", at x = col ×
			  // (cellSize + gridSize) with no left inset added.
			  for (int col = 0; col < charsWide; col ++) {
					final int x = col * (cellSize + gridSize);
					final int y = in.top;
					final int w = cellSize;
					final int h = ruler2.getHeight() - in.top - in.bottom;
					final String text = Integer.toHexString(col).toUpperCase();
					layout.append(x, y, w, h, text, 1, 1);
				}
			}
			laidOut = true;
		}
	}

  final void attachRuler(Ruler nextRuler) {

    if ( nextRuler != this.ruler2 ) {

      // The listener is removed from the old ruler before the field changes, so that ruler stops
      // calling back here.
      if ( this.ruler2 != null ) {
        this.ruler2.removePropertyChangeListener("viewportView", viewportListener);
        viewportListener = null;
      }

      this.ruler2 = nextRuler;

      if ( this.ruler2 != null ) {
        viewportListener = new ViewportViewListener();
        this.ruler2.addPropertyChangeListener("viewportView", viewportListener);
        // Picks up a panel that is already the viewport view; any other kind of view attaches
        // null.
        final Component view = this.ruler2.getViewportView();
        attachCharacterPanel((view instanceof JCharacterPanel) ? (JCharacterPanel) view : null);
      }
    }
  }

  final void attachCharacterPanel(JCharacterPanel panel) {

    if ( panel != characterPanel ) {

      // The same listener instance was registered for all five properties, so each registration is
      // removed before the field changes.
      if ( this.characterPanel != null ) {
        this.characterPanel.removePropertyChangeListener("cellSize", panelListener);
        this.characterPanel.removePropertyChangeListener("gridSize", panelListener);
        this.characterPanel.removePropertyChangeListener("font", panelListener);
        this.characterPanel.removePropertyChangeListener("characters", panelListener);
        this.characterPanel.removePropertyChangeListener("tableSize", panelListener);
        panelListener = null;
      }

      this.characterPanel = panel;

      if ( characterPanel != null ) {
        panelListener = new PanelLayoutListener();
        characterPanel.addPropertyChangeListener("cellSize", panelListener);
        characterPanel.addPropertyChangeListener("gridSize", panelListener);
        characterPanel.addPropertyChangeListener("font", panelListener);
        characterPanel.addPropertyChangeListener("characters", panelListener);
        characterPanel.addPropertyChangeListener("tableSize", panelListener);
      }
      // Runs only when the panel actually changes, so the labels are rebuilt for the new panel.
      invalidateRuler();
    }
  }

  final class RulerListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {
			// Re-reads the owning ruler whenever the "ruler" property fires; attachRuler ignores a
			// ruler that is already attached.
			attachRuler(getRuler());
		}
	}

	final class ViewportViewListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent pce) {
			// Only ever registered on the current ruler2, because attachRuler removes it before
			// switching rulers.
			final Component nextViewport = ruler2.getViewportView();
			attachCharacterPanel((nextViewport instanceof JCharacterPanel) ? (JCharacterPanel) nextViewport : null);
		}
	}

	final class PanelLayoutListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent pce) {
			// Any change to cell size, grid size, font, characters or table size makes the labels
			// stale.
			invalidateRuler();
		}
	}

}
