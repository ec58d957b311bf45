/*
 * Paints Swing buttons as rounded rectangles. Pressed or selected buttons get a
 * light-gray-to-white gradient with a black outline. Rollover gets a white fill with a light gray
 * outline, and focus painting is suppressed. createUI returns a new instance for each component.
 */
package com.dallator.eong.inplacetoolbar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class RoundButtonUI extends BasicButtonUI {

	private Stroke dashStroke;
	private GradientPaint fillPaint;
	private int arcSize;
	private int border;

	public static ComponentUI createUI(JComponent c) {
		return new RoundButtonUI();
	}

	public RoundButtonUI() {
		super();
		dashStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2 }, 0);
		// The gradient runs diagonally from (0,0) to (22,22) in button coordinates. Being acyclic,
		// it is solid white beyond that point on larger buttons.
		this.fillPaint = new GradientPaint(0, 0, Color.LIGHT_GRAY, 22, 22, Color.WHITE);
		this.arcSize = 6;
		this.border = 1;
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension s = b.getSize();
		// With the content area unfilled, the pressed state paints nothing here.
		if (b.isContentAreaFilled()) {
			g2.setPaint(fillPaint);
			// Width-1 and height-1 keep the outline's right and bottom edges inside the component.
			g2.fillRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
			g2.setColor(Color.BLACK);
			g2.drawRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
		}
	}

	@Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
	}

	@Override
	protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		AbstractButton b = (AbstractButton) c;
		Dimension s = b.getSize();
		ButtonModel model = b.getModel();
		Icon icon = b.getIcon();

		Icon tmpIcon = null;
		// Without an icon, no background is painted either, even for a selected button.
		if (icon == null) {
			return;
		}

		Icon tmpIcon2 = null;
		// The selected background is painted here, before the icon, so the icon lands on top of
		// it.
		if (model.isSelected()) {
			g2.setPaint(fillPaint);
			g2.fillRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
			g2.setColor(Color.BLACK);
			g2.drawRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
		}

		if (!model.isEnabled()) {
			// A disabled selected button prefers its disabled-selected icon, otherwise the plain
			// disabled icon.
			if (model.isSelected()) {
				tmpIcon = b.getDisabledSelectedIcon();
				if (tmpIcon == null) {
					tmpIcon = tmpIcon2;
				}
			}
			if (tmpIcon == null) {
				tmpIcon = b.getDisabledIcon();
			}
		} else if (model.isPressed() && model.isArmed()) {
			tmpIcon = b.getPressedIcon();
			if (tmpIcon != null) {
				// revert back to 0 offset
				clearTextShiftOffset();
			}
		} else if (b.isRolloverEnabled() && model.isRollover()) {
			g.setColor(Color.WHITE);
			g.fillRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
			g.setColor(Color.LIGHT_GRAY);
			g.drawRoundRect(0, 0, s.width - 1, s.height - 1, arcSize, arcSize);
		}

		if (tmpIcon != null) {
			icon = tmpIcon;
		}

		if (model.isPressed() && model.isArmed()) {
			// The pressed icon is drawn shifted by the text offset, which is zero when a pressed
			// icon cleared it above.
			icon.paintIcon(c, g, iconRect.x + getTextShiftOffset(), iconRect.y + getTextShiftOffset());
		} else {
			icon.paintIcon(c, g, iconRect.x, iconRect.y);
		}
	}
}
