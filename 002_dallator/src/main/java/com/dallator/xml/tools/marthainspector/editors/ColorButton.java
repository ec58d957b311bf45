/*
 * Edits a Color bean property as a button showing a color swatch; clicking opens a color chooser,
 * and the chosen color stays only in the icon until saveValue writes it to the property.
 */
package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.swing.ColorSwatchIcon;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import org.w3c.dom.Node;

public class ColorButton extends JButton implements ValueEditor
{
	private ColorSwatchIcon colorIcon = new ColorSwatchIcon(32, 16,
		Color.BLACK);

	private BeanProperty property;

	public ColorButton(BeanProperty property, Node componentNode)
	{
		this.property = property;
		setIcon(colorIcon);
		colorIcon.setColor(property.getColorValue());
		addActionListener(new ColorChooserListener());
	}

	@Override
	public void saveValue()
	{
		property.setColorValue(colorIcon.getColor());
	}

	private class ColorChooserListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			// Seeds the chooser from the property, not the swatch, so an unsaved pick is not shown
			// again; a cancelled dialog returns null.
			Color newColor = JColorChooser.showDialog(ColorButton.this, "Color",
				property.getColorValue());
			if (newColor != null)
			{
				colorIcon.setColor(newColor);
				repaint();
			}
		}
	}
}
