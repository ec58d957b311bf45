package com.dallator.edf.swing;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;
import com.dallator.util.ObjectUtils;
import com.dallator.util.swing.ruler.Ruler;
import com.dallator.util.swing.ruler.RulerExtension;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.UIManager;

/**
 * Ruler extension that shows the page box at the caret together with unit ticks and labels.
 */
public class PageExtension extends RulerExtension {

	/**
	 * Default size of one rulerUnit in pixels at scale 1.
	 */
	private static final float DEFAULT_UNIT_PIXELS = CSSUnitConversion.convertUnit(1, (short) 6, (short) 5, ObjectUtils.screenResolution);

	private Caret caret;

	private Color bgColor = (Color) UIManager.getDefaults().getColor("EditorPane.background");
	private Color marginBgColor = (Color) UIManager.getDefaults().getColor("EditorPane.background");
	private Color fontColor = (Color) UIManager.getDefaults().getColor("EditorPane.foreground");
	private Color borderColor = (Color) UIManager.getDefaults().getColor("EditorPane.foreground");

	private String numberFontName = "sans-serif";

	private boolean textAntialias = true;

	private float rulerUnitPixels = DEFAULT_UNIT_PIXELS;
	private short rulerUnit = (short) 6;

	private PageBox pageBox;
	private CaretChangeListener caretListener;

	private int labelFontSize;
	private int labelSpacing = 0;

	/**
	 * The actual tick interval. Positive values label every nth unit,
	 * negative ones label every unit and add medium (-2) and small (-3) ticks.
	 */
	private int tickInterval = 1;

	/**
	 * The number of small tick subdivisions per rulerUnit interval.
	 */
	int subdivisions = 4;

	public PageExtension(Caret caret) {
		setCaret(caret);
	}

	/**
	 * Sets the caret to observe for purposes of page setup changes.
	 *
	 * @param caret
	 */
	void setCaret(Caret caret) {
		if (caret != this.caret) {
			if (this.caret != null) {
				this.caret.removeCaretListener(caretListener);
				caretListener = null;
			}

			this.caret = caret;

			updatePageBox();
			if (this.caret != null) {
				caretListener = new PageExtension.CaretChangeListener();
				this.caret.addCaretListener(caretListener);
			}
		}
	}

	/**
	 * Identifies the current page box at the caret to report the current page setup to the ruler.
	 */
	void updatePageBox() {
		/*
		 * Retrieve the current page setup of the selected document.
		 */

		// -- get current text box for the caret
		if (caret != null && caret.getDotBoxView() != null) {
			// Without a dot box view the previous page box is kept.
			setPageBox(caret.getDotBoxView().getPageBox());
		}
	}

	/**
	 * Sets the paper (padding box) background color.
	 *
	 * @param bgColor
	 */
	public void setBgColor(Color bgColor) {
		if (!ObjectUtils.isEqual(this.bgColor, bgColor)) {
			Color old_bgColor = this.bgColor;
			this.bgColor = bgColor;
			firePropertyChange("bgColor", old_bgColor, this.bgColor);
		}
	}

	public Color getBgColor() {
		return bgColor;
	}

	/**
	 * Sets the page (margin rectangle) background color.
	 *
	 * @param marginBgColor
	 */
	public void setMarginBgColor(Color marginBgColor) {
		if (!ObjectUtils.isEqual(this.marginBgColor, marginBgColor)) {
			Color old_marginBgColor = this.marginBgColor;
			this.marginBgColor = marginBgColor;
			firePropertyChange("marginBgColor", old_marginBgColor, this.marginBgColor);
		}
	}

	public Color getMarginBgColor() {
		return marginBgColor;
	}

	/**
	 * Sets the page (margin rectangle) font color.
	 *
	 * @param fontColor
	 */
	public void setFontColor(Color fontColor) {
		// Compares against bgColor, not this.fontColor, so a font colour equal to the background
		// fires no change.
		if (!ObjectUtils.isEqual(bgColor, fontColor)) {
			Color old_fontColor = this.fontColor;
			this.fontColor = fontColor;
			firePropertyChange("fontColor", old_fontColor, this.fontColor);
		}
	}

	public Color getFontColor() {
		return fontColor;
	}

	/**
	 * Sets the paper border (padding box) color.
	 *
	 * @param borderColor
	 */
	public void setBorderColor(Color borderColor) {
		if (!ObjectUtils.isEqual(borderColor, this.borderColor)) {
			Color old_borderColor = this.borderColor;
			this.borderColor = borderColor;
			firePropertyChange("borderColor", old_borderColor, this.borderColor);
		}
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * Sets the ruler unit.
	 *
	 * @param rulerUnit
	 */
	public void setRulerUnit(short rulerUnit) {
		// Unit codes follow CSSUnitConversion. Units wider than 64 screen pixels get ten small
		// ticks, narrower ones four.
		this.rulerUnit = rulerUnit;
		this.rulerUnitPixels = CSSUnitConversion.convertUnit(1, rulerUnit, (short) 5, ObjectUtils.screenResolution);
		if (rulerUnitPixels > 64) {
			subdivisions = 10;
		} else {
			subdivisions = 4;
		}
	}

	public short getRulerUnit() {
		return rulerUnit;
	}

	public float getRulerUnitPixels() {
		return rulerUnitPixels;
	}

	public void setNumberFontName(String fontName) {
		if (!ObjectUtils.isEqual(numberFontName, fontName)) {
			numberFontName = fontName;
		}
	}

	public String getNumberFontName() {
		return numberFontName;
	}

	// Rendering
	public void paintExtension(Graphics2D g2d) {
		Ruler ruler = getRuler();

		Insets innerInsets = ruler.getInsets();
		Rectangle clientRect = new Rectangle(innerInsets.left, innerInsets.top, ruler.getWidth() - innerInsets.left - innerInsets.right,
		                                     ruler.getHeight() - innerInsets.top - innerInsets.bottom);

		if (pageBox != null) {
			Rectangle pageRect = pageBox.getMarginRectangle();
			Rectangle clipRect = pageBox.getContentRectangle();

			if (textAntialias) {
				g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
			} else {
				g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
			}

			drawPage(g2d, clientRect, pageRect, clipRect);
		}
	}

	/**
	 * Paint a page box to the specified g2d area.
	 *
	 * @param g2d
	 *            The Graphics2D painter.
	 * @param clientRect
	 *            Dimension of the clientRect on screen.
	 * @param pageRect
	 *            Size of the page that will get drawn.
	 * @param clipRect
	 *            Size of the content area that will be inside pageRect.
	 */
	private void drawPage(
	  Graphics2D g2d, Rectangle clientRect, Rectangle pageRect, Rectangle clipRect) {

		int x, y, width, height, screen_center, screen_end, border_left, border_start, model_border_left;
		// Orientation 1 is vertical: the page runs along y and the ruler width sets the label
		// size.
		boolean isVertical = (getRuler().getOrientation() == 1) ? true : false;

		if (isVertical) {
			x = clientRect.x;
			y = toPixels(pageRect.y);
			width = clientRect.width;
			height = toPixels(pageRect.height);
		} else {
			x = toPixels(pageRect.x);
			y = clientRect.y;
			width = toPixels(pageRect.width);
			height = clientRect.height;
		}

		//Paint margin box
		g2d.setColor(getMarginBgColor());
		g2d.fillRect(x, y, width, height);

		//Paint padding area.
		g2d.setColor(getBgColor());

		if (isVertical) {
			g2d.fillRect(x, toPixels(clipRect.y), width, toPixels(clipRect.height));
		} else {
			g2d.fillRect(toPixels(clipRect.x), y, toPixels(clipRect.width), height);
		}

		//Paint border rectangle
		g2d.setColor(borderColor);
		g2d.drawRect(x, y, width - 1, height - 1);

		if (isVertical) {
			screen_center = x + width / 2;
			screen_end = toPixels(pageRect.height + pageRect.y);
			border_left = clipRect.y;
			model_border_left = pageRect.y;
			border_start = toPixels(pageRect.y);
			// Label size is two thirds of the ruler thickness, e.g. a 24-pixel ruler gives 16.
			labelFontSize = Math.round(((float) clientRect.getWidth()) / 1.5f);
		} else {
			screen_center = y + height / 2;
			screen_end = toPixels(pageRect.width + pageRect.x);
			border_left = clipRect.x;
			model_border_left = pageRect.x;
			border_start = toPixels(pageRect.x);
			labelFontSize = Math.round(((float) clientRect.getHeight()) / 1.5f);
		}

		//Paint the labels and ticks
		g2d.setColor(fontColor);
		// labelSpacing starts at 4/3 of the font size and is then recomputed after each paint from
		// the last tick count.
		if (labelSpacing == 0) {
			labelSpacing =
			  (int) (1.3333334f * labelFontSize);
		}

		//choose tick interval
		chooseTickInterval(subdivisions, border_left);

		// Counts whole units from the content edge back to the page edge, so ticks before the
		// content start are negative and 0 falls on the content edge.
		int tickCount = (int) ((model_border_left - border_left) / rulerUnitPixels);

		int tickPos = toPixels(Math.round(tickCount * rulerUnitPixels + border_left));
		int longTickLength = 10;

		while (tickPos < screen_end) {
			// draw long ticks and labels
			if ((tickCount % getTickInterval() == 0 || getTickInterval() < 0) && ((tickPos + labelSpacing / 2) < screen_end) && ((tickPos - labelSpacing / 2) > border_start) && tickCount != 0) {
				drawLabel(g2d, tickPos, screen_center, formatNumber(tickCount));
			}
			// draw medium ticks?
			if (getTickInterval() < -1) {
				int helpTickPos;
				// The medium tick sits half a unit from the long tick, on the side away from 0, so
				// negative ticks count outwards too.
				int unitWidth = toPixels(Math.round(rulerUnitPixels / 2));

				if (tickCount > 0) {
					helpTickPos = tickPos + unitWidth;
				} else {
					// count negative ticks and labels backwards from 0 tick
					helpTickPos = tickPos - unitWidth;
					// At tick 0 both neighbouring half-unit ticks are drawn, because the negative
					// side was walked towards 0.
					if (tickCount == 0) {
						int startCenterTick = tickPos + unitWidth;
						drawTick(g2d, startCenterTick, screen_center, longTickLength);
					}
				}
				if ((helpTickPos < screen_end) && ((helpTickPos) > border_start)) {
					drawTick(g2d, helpTickPos, screen_center, longTickLength);
				}
			}
			//draw small ticks?
			if (getTickInterval() < -2) {
				// With four subdivisions, i = 2 is the medium tick and is skipped.
				for (int i = 1; i < subdivisions; i++) {
					int shortTickPos;
					if (tickCount < 0) {
						shortTickPos = tickPos - toPixels(Math.round(i * rulerUnitPixels / subdivisions));
					} else {
						shortTickPos = tickPos + toPixels(Math.round(i * rulerUnitPixels / subdivisions));
					}
					if (tickCount == 0) {
						int startModelTickPos = tickPos - toPixels(Math.round(i * rulerUnitPixels / subdivisions));
						// skip the middle position, which holds the medium tick
						if ((startModelTickPos < screen_end) && (startModelTickPos > border_start) && i != subdivisions / 2) {
							drawTick(g2d, startModelTickPos, screen_center, 4);
						}
					}

					// Stops the subdivisions at either page edge, so no ticks are drawn beyond the
					// page.
					if ((shortTickPos >= screen_end) || (shortTickPos <= border_start)) {
						break;
					}
					// skip the middle position, which holds the medium tick
					if (i != subdivisions / 2) {
						drawTick(g2d, shortTickPos, screen_center, 4);
					}
				}
			}
			tickCount++;
			tickPos = toPixels(Math.round(tickCount * rulerUnitPixels + border_left));
		}
		// Spacing is about the digit count of the last tick times half the font size, e.g. 25
		// ticks with a 16-point font gives 2 * 8 = 16. The log of 0 or a negative number gives a
		// non-finite value that the int cast turns into 0 or a large negative.
		labelSpacing = (int) Math.ceil(Math.log(tickCount) / Math.log(10)) * (int) ((float) labelFontSize / 2);
		return;
	}

	/**
	 * Measures in pixels the tick distance starting at the model position "from",
	 * used to choose the tick interval. If scale is set, a positive tick interval
	 * is taken into account.
	 *
	 * @return the measured tick width
	 */
	private int measureTick(int from, boolean scale) {
		int interval;
		if (getTickInterval() > 0 && scale) {
			interval = getTickInterval();
		} else {
			interval = 1;
		}

		// The width of one interval, measured between model positions rather than just scaled, so
		// zoom rounding is the same as in drawPage.
		return toPixels(Math.round((interval + 1) * rulerUnitPixels + from)) - toPixels(Math.round(rulerUnitPixels + from));
	}

	// tick, label dimensions
	private void drawTick(Graphics2D g2d, int pos, int middle, int length) {
		int left = length / 2;

		if (getRuler().getOrientation() == 1) {
			g2d.drawLine((middle - left), pos, (middle + left), pos);
		} else {
			g2d.drawLine(pos, (middle - left), pos, (middle + left));
		}
	}

	private void drawLabel(Graphics2D g2d, int pos, int middle, String s) {
		Font f = new Font(numberFontName, Font.PLAIN, labelFontSize);
		g2d.setFont(f);
		FontMetrics fm = g2d.getFontMetrics();
		int textLength = Math.round((float) fm.stringWidth(s) / 2);
		int fontLength = Math.round((float) fm.getHeight() / 4);

		if (getRuler().getOrientation() == 1) {
			AffineTransform affine = new AffineTransform();
			affine.rotate(-Math.PI / 2);
			g2d.setFont(f.deriveFont(affine));
			g2d.drawString(s, (middle + fontLength), (pos + textLength));
		} else {
			g2d.drawString(s, pos - textLength, middle + fontLength);
		}
		return;
	}

	private String formatNumber(int tickPosition) {
		// Negative ticks are labelled by their distance from 0, with no sign.
		return Integer.toString(Math.abs(tickPosition));
	}

	private int toPixels(int modelUnits) {
		// Model units become screen pixels through the component zoom; the caret must be set.
		return Math.round(modelUnits * caret.getComponent().getZoom());
	}

	private void setPageBox(PageBox pagebox) {
		if (!ObjectUtils.isEqual(pagebox, pageBox)) {
			pageBox = pagebox;
			getRuler().repaint();
		}
	}

	private int getTickInterval() {
		return tickInterval;
	}

	private void setTickInterval(int interval) {
		if (interval != tickInterval) {
			tickInterval = interval;
		}
	}

	/**
	 * Selects a tick interval that keeps the labels apart by the current label spacing.
	 */
	private void chooseTickInterval(int subdivisions, int from) {
		// Returns a positive interval when one unit is shorter than 1.5 labels; otherwise -1, -2
		// or -3 adds more tick detail as units get wider.
		int tickPixels = measureTick(from, false);

		/*
		 * We have too many numbers. The default interval of one ruler unit
		 * is displayed too narrow to read the numbers.
		 */
		if (tickPixels < 1.5 * labelSpacing) {
			/*
			 * Determine a suitable amount of
			 * rulerUnits to jump.
			 */
			setTickInterval(1);
			while (measureTick(from, true) < 1.5 * labelSpacing) {
				setTickInterval(getTickInterval() + 1);
			}
		}
		/*
		 * The intervals are too narrow for further ticks; label every unit.
		 */
		else if (tickPixels < 2 * labelSpacing) {
			setTickInterval(-1);
		}
		/*
		 * The ruler units are wide enough for medium ticks.
		 */
		else if (tickPixels < (2 + subdivisions / 4) * labelSpacing) {
			// With four subdivisions the threshold is three label spacings; with ten it is four.
			setTickInterval(-2);
		}
		/*
		 * We show the ruler units subdivided all the time.
		 */
		else {
			setTickInterval(-3);
		}
		return;
	}

	final class CaretChangeListener implements CaretStateListener {

		public void onCaretStateChanged(CaretState evt) {
			updatePageBox();
		}
	}
}
