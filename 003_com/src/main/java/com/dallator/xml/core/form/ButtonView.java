/*
 * Shows a form button in one of two modes, chosen by hasLayout when initComponents runs: as a real
 * Swing button, or as text drawn by a TextLabel. The button text comes from the "value" attribute.
 * applyStyle and layoutSize keep the min width and height in step with whichever mode is active.
 * In Swing mode, clicks reach onClick through ClickHandler. resetComponents drops the created
 * objects and uninstalls the listeners.
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

/**
 * This class is the view for a generic push button within an element of
 * the type "button".
 * 
 *
 */
public class ButtonView extends ControlBox
{
	/**
	 * Holds the "value" attribute, or an empty string when it is absent; resetComponents sets it
	 * to null.
	 */
	private String value = "";
	private ButtonWidget button;
	private ListenerInstaller attachment;
	/**
	 * Added to the button model only while the button is decorated, and removed otherwise, so at
	 * most one is ever registered.
	 */
	private ButtonBorderListener stateListener;
	private TextLabel borderPainter;

	/**
	 * Constructor
	 * @param element form element used for this view
	 */
	public ButtonView(FormElement element)
	{
		super(element);
	}

	/**
	 * Returns the value of the button.
	 * 
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}


	@Override
	public void initComponents()
	{
		super.initComponents();
		value = readValue();	
		// hasLayout selects a Swing button; otherwise the button is painted through a TextLabel.
		// applyStyle, layoutSize and paint rely on exactly one of the two being set.
		if (hasLayout()) {
			button = new ButtonWidget();
			button.setText(transformText(value));
			button.addActionListener(new ClickHandler());
			// Listeners are installed once per initComponents, and resetComponents uninstalls them.
			if (attachment == null) {
				attachment = new ListenerInstaller();
				attachment.install(button, getBoxStyle().getLayoutContext(), getElement());
			}
		} else {
			borderPainter = new TextLabel(context);
		}
	}

	@Override
	public void resetComponents()
	{
		value = null;
		button = null;
		borderPainter = null;
		if (attachment != null) {
			attachment.uninstall();
			attachment = null;
		}
		super.resetComponents();
	}

	public String readValue()
	{
		return getAttribute("value", "");
	}

	@Override
	public void applyStyle()
	{
		super.applyStyle();

		// The attribute is read again here so that changes to it show up on restyle, not just
		// after initComponents.
		value = readValue();
		if (hasLayout()) {
			button.setText(transformText(value));
			button.setFont(getBounds().getFont());
			button.setForeground(getForeground());
			button.setMargin(new Insets(1, 3, 1, 3));

			// When decorated, the Swing border and fill are turned off and applyBorder draws a
			// 2-wide silver outset border instead.
			if (isDecorated()) {
				button.setBorder(BorderFactory.createEmptyBorder());
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);
				if (stateListener == null) {
					stateListener = new ButtonBorderListener(this, button);
					button.getModel().addChangeListener(stateListener);
				}
				applyBorder(2, CssKeyword.OUTSET, context.getSilverColor());
			} else {
				// A new ButtonWidget is created only to borrow the look-and-feel's default border.
				button.setBorder(new CompoundBorder(new ButtonWidget().getBorder(), BorderFactory.createEmptyBorder()));
				button.setBorderPainted(true);
				button.setContentAreaFilled(true);
				if (stateListener != null) {
					button.getModel().removeChangeListener(stateListener);
					stateListener = null;
				}
			}
			// In Swing mode the minimum size always equals the button's preferred size.
			Dimension buttonSize = button.getPreferredSize();
			setMinWidth(buttonSize.width);
			setMinHeight(buttonSize.height);
		} else {
			applyBorder(2, CssKeyword.OUTSET, context.getSilverColor());
			borderPainter.setText(transformText(value));
			borderPainter.setFont(getBounds());
			borderPainter.setFontRenderContext(getFontRenderContext());
			borderPainter.setTextColor(getForeground());
			// The label is fixed to the current minimum size and laid out; its total size, margins
			// included, then becomes the new minimum.
			borderPainter.setFixedWidth(getMinWidth());
			borderPainter.setFixedHeight(getMinHeight());
			borderPainter.setTopMargin(1);
			borderPainter.setRightMargin(3);
			borderPainter.setBottomMargin(2);
			borderPainter.setLeftMargin(3);
			// The label gets a background colour only when hasBackground is false; otherwise it is
			// given null.
			if (hasBackground()) {
				borderPainter.setBackgroundColor(null);
			} else {
				borderPainter.setBackgroundColor(getBackground());
			}
			borderPainter.layout();
			setMinWidth(borderPainter.getTotalWidth());
			setMinHeight(borderPainter.getTotalHeight());
		}
	}

	@Override
	public void layoutSize(float minWidth, float minHeight)
	{
		// The minWidth and minHeight arguments are ignored; the size is recomputed the same way
		// applyStyle does it.
		if (hasLayout()) {
			Dimension buttonSize = button.getPreferredSize();
			setMinWidth(buttonSize.width);
			setMinHeight(buttonSize.height);
		} else {
			borderPainter.setFixedWidth(getMinWidth());
			borderPainter.setFixedHeight(getMinHeight());
			borderPainter.layout();
			setMinWidth(borderPainter.getTotalWidth());
			setMinHeight(borderPainter.getTotalHeight());
		}
	}

	@Override
	public void paint(Graphics2D graphics)
	{
		// The label exists only in label mode, so in Swing mode this method draws nothing.
		if (borderPainter != null) {
			borderPainter.paint(graphics);
		}
	}

	@Override
	public Color getBackground()
	{
		// Always silver, whatever the element's style says.
		return context.getSilverColor();
	}

	@Override
	public JComponent getComponent()
	{
		// Null in label mode and after resetComponents.
		return button;
	}

	@Override
	public void refreshContent()
	{
		// nothing to do
	}

	/**
	 * ClickHandler calls this on every action event; here it does nothing.
	 */
	public void onClick()
	{
	}

	final class ButtonWidget extends JButton
	{
		@Override
		public void updateUI()
		{
			super.updateUI();
			// This also runs when the look and feel changes, so the page is repainted to match.
			ButtonView.this.getContext().requestRepaint();
		}
	}

	final class ClickHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			ButtonView.this.onClick();
		}
	}
}
