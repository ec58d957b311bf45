package com.dallator.xml.core.form;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Representation of the "hidden" input of HTML forms: it takes no room, paints nothing and has no
 * component; its value is only submitted with the form.
 */
public class HiddenControl extends ControlBox
{
	public HiddenControl(FormElement element)
	{
		super(element);
	}

	@Override
	public void layoutSize(float availWidth, float availHeight)
	{
		setMinWidth(0);
		setMinHeight(0);
	}

	@Override
	public void paint(Graphics2D g)
	{
		// nothing to show
	}

	@Override
	public JComponent getComponent()
	{
		return null;
	}

	@Override
	public void refreshContent()
	{
		// the value is not edited, so a reset leaves it unchanged
	}
}
