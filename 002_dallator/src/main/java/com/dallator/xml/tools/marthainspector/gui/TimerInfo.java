/*
 * The bar starts hidden and fills the panel's center. The preferred size does not depend on the
 * bar's visibility, so the panel reserves the same slot whether the bar is shown or not.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Panel holding an initially hidden progress bar.
 */
public class TimerInfo
extends JPanel
{
	/**
	 * The progress bar.
	 */
	private JProgressBar progressBar = null;
	
	
	/**
	 * Creates the TimerInfo.
	 */
	public TimerInfo()
	{ setLayout(new BorderLayout());
	  setBorder(new EmptyBorder(0, 2, 0, 2));
	  
	  progressBar = new JProgressBar();
	  progressBar.setVisible(false);
	  add(progressBar, BorderLayout.CENTER);
	}
	
	

	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	public Dimension getPreferredSize()
	{ Dimension size = new Dimension();
	  Insets insets = getInsets();
	  Dimension barSize = progressBar.getPreferredSize();
	  // With the 2-pixel left and right border this gives 30 + 4 + 2 + 2 = 38 pixels. The top and
	  // bottom insets are 0, so the height equals the bar's preferred height.
	  size.width  = 30 + 4 + insets.left + insets.right;
	  size.height = barSize.height + insets.top + insets.bottom;
	  return size;
	}
}
