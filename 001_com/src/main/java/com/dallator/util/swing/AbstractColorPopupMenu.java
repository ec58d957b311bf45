package com.dallator.util.swing;

import com.dallator.util.awt.Painter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * User interface component for color selection, similar to the look and
 * functionality of MS-Word.
 * 
 */
public abstract class AbstractColorPopupMenu extends JPopupMenu {

	// instance data

	/**
	 * The action listener for the color buttons.
	 */
	private ButtonListener buttonListener = new ButtonListener();
	/**
	 * The text field for an color description.
	 */
	private JTextField textField = new JTextField();

	// constructors

	/**
	 * Creates a new AbstractColorPopupMenu.
	 */
	public AbstractColorPopupMenu() {
		// performs layout
		create();
	}

	// public methods

	/**
	 * Performs the layout of the component.
	 */
	public void create() {
		// vertical box to hold the color buttons and text fields
		JPanel vBox = new JPanel();
		// set layout
		vBox.setLayout(new BorderLayout());
		// add an empty border
		vBox.setBorder(new EmptyBorder(2, 2, 2, 2));
		// add to the popup menu
		add(vBox);
		{
			// color area
			JToolBar colorBar = new JToolBar();
			// set misc. attributes
			colorBar.setFloatable(false);
			// Rollover must be on so the button models report isRollover, which ColorButton.paint
			// uses to draw its raised or sunken border.
			colorBar.setRollover(true);
			// Five rows of six give 30 cells, but 40 buttons are added below; GridLayout keeps the
			// row count fixed and adds columns, so the grid becomes 5 rows of 8.
			colorBar.setLayout(new GridLayout(5, 6));
			// Only a bottom gap of 2 pixels, separating the color grid from the text field below
			// it.
			colorBar.setBorder(new EmptyBorder(0, 0, 2, 0));
			colorBar.setOpaque(false);
			// add color bar to the vertical box
			vBox.add(colorBar, BorderLayout.NORTH);
			// add a listener to the text field
			textField.addActionListener(new TextFieldActionListener());
			// add the text field to the vertical box
			vBox.add(textField, BorderLayout.CENTER);
			// the default colors
			// add the color buttons to the color bar
			colorBar.add(new ColorButton(new Color(0x00, 0x00, 0x00)));
			// The 40 colors are laid out left to right in row order; inserting or removing one
			// shifts every later button into another cell.
			colorBar.add(new ColorButton(new Color(0x99, 0x33, 0x00)));
			colorBar.add(new ColorButton(new Color(0x33, 0x33, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0x33, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0x33, 0x66)));
			colorBar.add(new ColorButton(new Color(0x00, 0x00, 0x80)));
			colorBar.add(new ColorButton(new Color(0x33, 0x33, 0x99)));
			colorBar.add(new ColorButton(new Color(0x33, 0x33, 0x33)));
			colorBar.add(new ColorButton(new Color(0x80, 0x00, 0x00)));
			colorBar.add(new ColorButton(new Color(0xFF, 0x66, 0x00)));
			colorBar.add(new ColorButton(new Color(0x80, 0x80, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0x80, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0x80, 0x80)));
			colorBar.add(new ColorButton(new Color(0x00, 0x00, 0xFF)));
			colorBar.add(new ColorButton(new Color(0x66, 0x66, 0x99)));
			colorBar.add(new ColorButton(new Color(0x80, 0x80, 0x80)));
			colorBar.add(new ColorButton(new Color(0xFF, 0x00, 0x00)));
			colorBar.add(new ColorButton(new Color(0xFF, 0xA5, 0x00)));
			colorBar.add(new ColorButton(new Color(0x99, 0xCC, 0x00)));
			colorBar.add(new ColorButton(new Color(0x33, 0x99, 0x66)));
			colorBar.add(new ColorButton(new Color(0x33, 0xCC, 0xCC)));
			colorBar.add(new ColorButton(new Color(0x33, 0x66, 0xFF)));
			colorBar.add(new ColorButton(new Color(0x80, 0x00, 0x80)));
			colorBar.add(new ColorButton(new Color(0x99, 0x99, 0x99)));
			colorBar.add(new ColorButton(new Color(0xFF, 0x00, 0xFF)));
			colorBar.add(new ColorButton(new Color(0xFF, 0xCC, 0x00)));
			colorBar.add(new ColorButton(new Color(0xFF, 0xFF, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0xFF, 0x00)));
			colorBar.add(new ColorButton(new Color(0x00, 0xFF, 0xFF)));
			colorBar.add(new ColorButton(new Color(0x00, 0xCC, 0xFF)));
			colorBar.add(new ColorButton(new Color(0x99, 0x33, 0x66)));
			colorBar.add(new ColorButton(new Color(0xC0, 0xC0, 0xC0)));
			colorBar.add(new ColorButton(new Color(0xFF, 0x99, 0xCC)));
			colorBar.add(new ColorButton(new Color(0xFF, 0xCC, 0x99)));
			colorBar.add(new ColorButton(new Color(0xFF, 0xFF, 0x99)));
			colorBar.add(new ColorButton(new Color(0xCC, 0xFF, 0xCC)));
			colorBar.add(new ColorButton(new Color(0xCC, 0xFF, 0xFF)));
			colorBar.add(new ColorButton(new Color(0x99, 0xCC, 0xFF)));
			colorBar.add(new ColorButton(new Color(0xCC, 0x99, 0xFF)));
			// ColorButton's constructor calls the abstract getColorDescription, so that method
			// runs while this constructor is still executing, before any field initializers of a
			// subclass have been applied.
			colorBar.add(new ColorButton(new Color(0xFF, 0xFF, 0xFF)));
		}
		{
			// button area
			JToolBar buttonBar = new JToolBar();
			// set misc. attributes
			buttonBar.setFloatable(false);
			// Rollover is enabled here the same way as on the color bar.
			buttonBar.setRollover(true);
			// Zero gaps keep the single button centered with no padding beyond the 2 pixel top
			// border.
			buttonBar.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			buttonBar.setBorder(new EmptyBorder(2, 0, 0, 0));
			buttonBar.setOpaque(false);
			// add button bar to the vertical box
			vBox.add(buttonBar, BorderLayout.SOUTH);
			// more colors button
			JButton button = new JButton("More Colors...");
			// This listener hides the popup before calling moreColorsClicked, so any dialog opened
			// there is not shown under the popup.
			button.addActionListener(new MoreColorsListener());
			buttonBar.add(button);
		}
	}

	/**
	 * Sets the text of the text field.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		// The text is not passed to textEntered; that only happens when the user presses Enter in
		// the field.
		textField.setText(text);
	}

	/**
	 * Returns the text of the text field.
	 * 
	 * @return the text of the text field.
	 */
	public String getText() {
		// This returns the current field content, which may be text the user typed but has not yet
		// committed with Enter.
		return textField.getText();
	}

	/**
	 * Action triggered when a color has been chosen.
	 * @param color the chosen color.
	 */
	public abstract void colorChoosed(Color color);

	/**
	 * Action triggered when text has been entered.
	 * @param text the text entered.
	 */
	public abstract void textEntered(String text);

	/**
	 * Action triggered when the "More Colors..." button has been clicked.
	 */
	public abstract void moreColorsClicked();

	/**
	 * Return a color description for the given color.
	 * @param m_color the color to describe.
	 * @return the describing string.
	 */
	public abstract String getColorDescription(Color m_color);

	// private classes

	/**
	 * The action listener of the color buttons.
	 * 
	 */
	private class ButtonListener implements ActionListener {

		// public methods

		/**
		 * Handles the performed action.
		 * 
		 * @param e
		 *            the action event.
		 */
		public void actionPerformed(final ActionEvent e) {
			// wrap the action, because a color has been chosed
			colorChoosed(((ColorButton) e.getSource()).getColor());
			// hide popup menu
			setVisible(false);
		}
	}

	/**
	 * The action listener for the text field.
	 * 
	 */
	private class TextFieldActionListener implements ActionListener {

		// public methods

		/**
		 * Handles the performed action.
		 * 
		 * @param e
		 *            the action event.
		 */
		public void actionPerformed(final ActionEvent e) {
			// wrap the action, because a text has been entered
			textEntered(textField.getText());
			// hide popup menu
			setVisible(false);
		}
	}

	/**
	 * The action listener for the more colors button.
	 * 
	 */
	private class MoreColorsListener implements ActionListener {

		// public methods

		/**
		 * Handles the performed action.
		 * 
		 * @param e
		 *            the action event.
		 */
		public void actionPerformed(final ActionEvent e) {
			// hide popup menu first
			setVisible(false);
			// wrap the action
			moreColorsClicked();
		}
	}

	/**
	 * Button with a colors.
	 * 
	 *
	 */
	private class ColorButton extends JButton {

		// instance data

		/**
		 * The color of the button.
		 */
		private Color color = null;
		/**
		 * The light highlight color.
		 */
		private Color highlightColor = UIManager.getColor("controlLtHighlight")	;
		/**
		 * The dark shadow color.
		 */
		private Color shadowColor = UIManager
				.getColor("controlDkShadow");
		/**
		 * The background color.
		 */
		private Color backgroundColor = UIManager.getColor("control");
		/**
		 * The grid/border color.
		 */
		private Color gridColor = UIManager.getColor("Table.gridColor");

		// constructors

		/**
		 * Creates a new ColorButton.
		 * 
		 * @param c
		 *            the color.
		 */
		public ColorButton(final Color c) {
			// store the color
			color = c;
			// add button listener
			addActionListener(buttonListener);
			// create description from the color
			setToolTipText(getColorDescription(c));
		}

		// public methods

		/**
		 * Returns the color of the button.
		 * 
		 * @return the color of the button.
		 */
		public Color getColor() {
			// Set once in the constructor; ButtonListener reads it to report the chosen color.
			return color;
		}

		/**
		 * Returns the preferred size of the button.
		 * 
		 * @return the preferred size of the button.
		 */
		public Dimension getPreferredSize() {
			// Fixed at 20 by 20 whatever the look and feel, so the 8 by 5 grid is always 160 by
			// 100 pixels plus borders.
			return new Dimension(20, 20);
		}

		/**
		 * Paints the component.
		 * 
		 * @param g
		 *            the graphics of the button.
		 */
		public void paint(final Graphics g) {
			// retrieve painter instance
			Painter painter = Painter.getPainter();
			// compute the width and height
			int myWidth = getWidth();
			// With the fixed 20 by 20 size, the swatch below is drawn at (3,3) and is 14 by 14,
			// leaving a 3 pixel margin for the 1 pixel rollover frame.
			int myHeight = getHeight();
			// get the model of the button
			ButtonModel model = getModel();
			// fill the background
			painter.fillRectangle(g, 0, 0, myWidth, myHeight,	backgroundColor);
			// fill the color area
			painter.fillRectangle(g, 3, 3, myWidth - 6,	myHeight - 6, color);
			// draw the border of the color area
			painter.drawRectangle(g, 3, 3, myWidth - 6,	myHeight - 6, 1, gridColor);
			// if the button is rolled over or pressed
			if (model.isRollover() || model.isPressed()) {
				// if the button is armed
				if (model.isArmed()) {
					// render with shadow and highlight color rollover border
					// top
					painter.fillRectangle(g, 0, 0, myWidth, 1, shadowColor);
					// left
					painter.fillRectangle(g, 0, 0, 1, myHeight, shadowColor);
					// bottom
					painter.fillRectangle(g, 0, myHeight - 1, myWidth, 1,	highlightColor);
					// right
					painter.fillRectangle(g, myWidth - 1, 0, 1, myHeight,	highlightColor);
				} else {
					// render with shadow and highlight color rollover border
					// top
					painter.fillRectangle(g, 0, 0, myWidth, 1, highlightColor);
					// left
					painter.fillRectangle(g, 0, 0, 1, myHeight, highlightColor);
					// bottom
					painter.fillRectangle(g, 0, myHeight - 1, myWidth, 1,	shadowColor);
					// right
					painter.fillRectangle(g, myWidth - 1, 0, 1, myHeight,	shadowColor);
				}
			}
		}
	}
}
