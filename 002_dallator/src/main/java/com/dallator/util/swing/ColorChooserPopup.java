/*
 * Builds a popup menu with a grid of 40 preset color swatches, a text field for a typed color, and
 * a "More Colors..." button, leaving four abstract hooks to subclasses. Clicking a swatch passes
 * its color to onColorSelected and then hides the popup. Pressing Enter in the field passes the
 * raw field text to onTextSelected and then hides it. The bottom button hides the popup first and
 * then calls onMoreColors. colorToString supplies each swatch's tooltip and is called while this
 * constructor runs, before any subclass field initializers have executed.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.PaintUtil;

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

public abstract class ColorChooserPopup
	extends JPopupMenu
{
	/**
	 * One listener instance is shared by every swatch; it finds the clicked color from the event
	 * source.
	 */
	private SwatchSelectionListener	swatchListener	= new SwatchSelectionListener();
	/**
	 * Field initializers run after super() and before buildUi(), so this field is already set when
	 * buildUi() wires it in.
	 */
	private JTextField							customField			= new JTextField();
	
	
	public ColorChooserPopup()
	{
		super();
		// buildUi() is public and runs from the constructor, so an override would run before the
		// subclass's own fields are initialized.
		buildUi();
	}
	
	public void buildUi()
	{
		JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
			// The popup holds this single panel, with the swatches to the north, the text field in
			// the center and the button bar to the south.
			add(mainPanel);
		// swatches
		JToolBar swatches = new JToolBar();
			swatches.setFloatable(false);
			swatches.setRollover(true);
			// GridLayout ignores the column count when the row count is nonzero, so the 40
			// swatches fall into 5 rows of 8.
			swatches.setLayout(new GridLayout(5, 6));
			swatches.setBorder(new EmptyBorder(0, 0, 2, 0));
			swatches.setOpaque(false);
			mainPanel.add(swatches, BorderLayout.NORTH);
		// A JTextField fires its action listeners when Enter is pressed, so typing alone selects
		// nothing.
		customField.addActionListener(new CustomColorListener());
		mainPanel.add(customField, BorderLayout.CENTER);
		
		// Swatches fill the grid row by row, left to right, in the order they are added here.
		swatches.add(new ColorSwatch(new Color(0, 0, 0)));
		swatches.add(new ColorSwatch(new Color(153, 51, 0)));
		swatches.add(new ColorSwatch(new Color(51, 51, 0)));
		swatches.add(new ColorSwatch(new Color(0, 51, 0)));
		swatches.add(new ColorSwatch(new Color(0, 51, 102)));
		swatches.add(new ColorSwatch(new Color(0, 0, 128)));
		swatches.add(new ColorSwatch(new Color(51, 51, 153)));
		swatches.add(new ColorSwatch(new Color(51, 51, 51)));
		swatches.add(new ColorSwatch(new Color(128, 0, 0)));
		swatches.add(new ColorSwatch(new Color(255, 102, 0)));
		swatches.add(new ColorSwatch(new Color(128, 128, 0)));
		swatches.add(new ColorSwatch(new Color(0, 128, 0)));
		swatches.add(new ColorSwatch(new Color(0, 128, 128)));
		swatches.add(new ColorSwatch(new Color(0, 0, 255)));
		swatches.add(new ColorSwatch(new Color(102, 102, 153)));
		swatches.add(new ColorSwatch(new Color(128, 128, 128)));
		swatches.add(new ColorSwatch(new Color(255, 0, 0)));
		swatches.add(new ColorSwatch(new Color(255, 165, 0)));
		swatches.add(new ColorSwatch(new Color(153, 204, 0)));
		swatches.add(new ColorSwatch(new Color(51, 153, 102)));
		swatches.add(new ColorSwatch(new Color(51, 204, 204)));
		swatches.add(new ColorSwatch(new Color(51, 102, 255)));
		swatches.add(new ColorSwatch(new Color(128, 0, 128)));
		swatches.add(new ColorSwatch(new Color(153, 153, 153)));
		swatches.add(new ColorSwatch(new Color(255, 0, 255)));
		swatches.add(new ColorSwatch(new Color(255, 204, 0)));
		swatches.add(new ColorSwatch(new Color(255, 255, 0)));
		swatches.add(new ColorSwatch(new Color(0, 255, 0)));
		swatches.add(new ColorSwatch(new Color(0, 255, 255)));
		swatches.add(new ColorSwatch(new Color(0, 204, 255)));
		swatches.add(new ColorSwatch(new Color(153, 51, 102)));
		swatches.add(new ColorSwatch(new Color(192, 192, 192)));
		swatches.add(new ColorSwatch(new Color(255, 153, 204)));
		swatches.add(new ColorSwatch(new Color(255, 204, 153)));
		swatches.add(new ColorSwatch(new Color(255, 255, 153)));
		swatches.add(new ColorSwatch(new Color(204, 255, 204)));
		swatches.add(new ColorSwatch(new Color(204, 255, 255)));
		swatches.add(new ColorSwatch(new Color(153, 204, 255)));
		swatches.add(new ColorSwatch(new Color(204, 153, 255)));
		swatches.add(new ColorSwatch(new Color(255, 255, 255)));
		// custom panel
		JToolBar customBar = new JToolBar();
			customBar.setFloatable(false);
			customBar.setRollover(true);
			customBar.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
			customBar.setBorder(new EmptyBorder(2, 0, 0, 0));
			customBar.setOpaque(false);
			mainPanel.add(customBar, BorderLayout.SOUTH);
		JButton custom = new JButton("More Colors...");
			custom.addActionListener(new MoreColorsListener());
			customBar.add(custom);
	}
	
	public void setCustomText(String text)
	{
		customField.setText(text);
	}
	
	public String getCustomText()
	{
		return customField.getText();
	}
	
	
	public abstract void onColorSelected(Color color);
	public abstract void onTextSelected(String text);
	public abstract void onMoreColors();
	/**
	 * This is called from the ColorSwatch constructor during construction of the popup, so it
	 * cannot rely on subclass state.
	 */
	public abstract String colorToString(Color color);
	
	
	private class ColorSwatch
		extends JButton
	{
		private Color color = null;
		/**
		 * These colors are read from the current look and feel once, when each swatch is created.
		 */
		private Color highlightBorder = UIManager.getColor("controlLtHighlight");
		private Color shadowBorder = UIManager.getColor("controlDkShadow");
		private Color background = UIManager.getColor("control");
		private Color gridColor = UIManager.getColor("Table.gridColor");
		
		public ColorSwatch(Color color)
		{
			super();
			this.color = color;
			addActionListener(swatchListener);
			setToolTipText(colorToString(color));
		}
		
		public Color getColor()
		{
			return color;
		}
		
		/**
		 * GridLayout takes the largest preferred size of its children, so every cell prefers 20 by
		 * 20 pixels.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(20, 20);
		}
		
		/**
		 * This replaces all button painting, so no text or look-and-feel decoration appears. For
		 * example, a 20 by 20 swatch gets a 14 by 14 color square at (3,3), outlined in the grid
		 * color over the control background.
		 */
		public void paint(Graphics graphics)
		{
			PaintUtil loc = PaintUtil.getInstance();
			int width = getWidth(), height = getHeight();
			ButtonModel model = getModel();
			
			loc.fillRect(graphics, 0, 0, width, height, background);
			loc.fillRect(graphics, 3, 3, width - 6, height - 6, color);
			loc.drawRect(graphics, 3, 3, width - 6, height - 6, 1, gridColor);
			
			// A border appears only on hover or press. When armed, the dark top and left edges
			// with light bottom and right edges give a sunken look; otherwise the colors are
			// reversed for a raised look.
			if (model.isRollover() || model.isPressed())
			{
			  if (model.isArmed())
			  {
				  loc.fillRect(graphics, 0, 0, width, 1, shadowBorder);
			  	loc.fillRect(graphics, 0, 0, 1, height, shadowBorder);
			  	loc.fillRect(graphics, 0, height - 1, width, 1, highlightBorder);
			  	loc.fillRect(graphics, width - 1, 0, 1, height, highlightBorder);
			  }
			  else
			  {
			  	loc.fillRect(graphics, 0, 0, width, 1, highlightBorder);
			  	loc.fillRect(graphics, 0, 0, 1, height, highlightBorder);
			  	loc.fillRect(graphics, 0, height - 1, width, 1, shadowBorder);
			  	loc.fillRect(graphics, width - 1, 0, 1, height, shadowBorder);
			  }
			}
		}
	}
	
	private class SwatchSelectionListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// The cast holds because this listener is added only in the ColorSwatch constructor.
			onColorSelected(((ColorSwatch)event.getSource()).getColor());
			setVisible(false);
		}
 	}
	
	private class MoreColorsListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// Unlike the swatch and text listeners, this hides the popup before the callback runs
			// rather than after.
			setVisible(false);
			onMoreColors();
		}
 	}
	
	private class CustomColorListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// The text is passed as typed, possibly empty; parsing it is left to the subclass.
			onTextSelected(customField.getText());
			setVisible(false);
		}
	}

}
