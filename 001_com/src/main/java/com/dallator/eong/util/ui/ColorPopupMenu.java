/*
 * Provides a popup colour picker with a grid of 40 preset colour buttons, a text field for a typed
 * value, a "Default" button and a "More Colors..." button that opens a JColorChooser. Every choice
 * ends in fireColorEvent, which hands a string to the shared ActionListenerSupport. Preset and
 * chooser colours arrive as Color.getRGB() in decimal, the field's text arrives as typed, and
 * Default arrives as "[Default]". Selecting hides the popup, and arrow keys move focus between
 * preset buttons. The caller registers listeners or an Action to receive the string.
 */
package com.dallator.eong.util.ui;

import com.dallator.eong.Editor;
import com.dallator.util.awt.ActionListenerSupport;
import com.dallator.util.swing.ColorIcon;
import com.dallator.xml.core.util.CssColorConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class ColorPopupMenu extends JPopupMenu {

	/**
	 * Used only to parent the "More Colors" dialog; a null editor makes that button throw.
	 */
	private Editor editor = null;
	private ActionListenerSupport listenerSupport = new ActionListenerSupport();
	private CssColorConverter colorConverter = new CssColorConverter();
	/**
	 * One instance is shared by all preset buttons, and it reads the colour from the event's
	 * source.
	 */
	private ColorSelectListener buttonListener = new ColorSelectListener();


	private JTextField customField = new JTextField();
	private JToolBar colorToolBar;
	private JButton moreColorsButton;

	public ColorPopupMenu(Editor editor) {
		super();
		// Focus traversal stays inside the popup, so Tab and arrow moves do not leave it.
		setFocusCycleRoot(true);
		this.editor = editor;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(2,2,2,2));
		add(panel);

		colorToolBar=new JToolBar();
		colorToolBar.setFloatable(false);
		colorToolBar.setRollover(true);
		// Because the row count is non-zero, GridLayout derives the columns from the component
		// count: 40 buttons in 5 rows give 8 columns, the width the arrow-key navigation assumes.
		colorToolBar.setLayout(new GridLayout(5,6));
		colorToolBar.setBorder(new EmptyBorder(0,0,2,0));
		colorToolBar.setOpaque(false);
		panel.add(colorToolBar, BorderLayout.NORTH);
		customField.addActionListener(new CustomColorFieldListener());
		panel.add(customField,BorderLayout.CENTER);
		// Add order sets grid position, row by row with 8 per row, and the key listener depends on
		// this order and on the toolbar holding only these buttons.
		colorToolBar.add(new ColorButton(new Color(0,0,0)));
		colorToolBar.add(new ColorButton(new Color(153,51,0)));
		colorToolBar.add(new ColorButton(new Color(51,51,0)));
		colorToolBar.add(new ColorButton(new Color(0,51,0)));
		colorToolBar.add(new ColorButton(new Color(0,51,102)));
		colorToolBar.add(new ColorButton(new Color(0,0,128)));
		colorToolBar.add(new ColorButton(new Color(51,51,153)));
		colorToolBar.add(new ColorButton(new Color(51,51,51)));
		colorToolBar.add(new ColorButton(new Color(128,0,0)));
		colorToolBar.add(new ColorButton(new Color(255,102,0)));
		colorToolBar.add(new ColorButton(new Color(128,128,0)));
		colorToolBar.add(new ColorButton(new Color(0,128,0)));
		colorToolBar.add(new ColorButton(new Color(0,128,128)));
		colorToolBar.add(new ColorButton(new Color(0,0,255)));
		colorToolBar.add(new ColorButton(new Color(102,102,153)));
		colorToolBar.add(new ColorButton(new Color(128,128,128)));		
		colorToolBar.add(new ColorButton(new Color(255,0,0)));
		colorToolBar.add(new ColorButton(new Color(255,165,0)));
		colorToolBar.add(new ColorButton(new Color(153,204,0)));
		colorToolBar.add(new ColorButton(new Color(51,153,102)));
		colorToolBar.add(new ColorButton(new Color(51,204,204)));
		colorToolBar.add(new ColorButton(new Color(51,102,255)));
		colorToolBar.add(new ColorButton(new Color(128,0,128)));
		colorToolBar.add(new ColorButton(new Color(153,153,153)));		
		colorToolBar.add(new ColorButton(new Color(255,0,255)));
		colorToolBar.add(new ColorButton(new Color(255,204,0)));
		colorToolBar.add(new ColorButton(new Color(255,255,0)));
		colorToolBar.add(new ColorButton(new Color(0,255,0)));
		colorToolBar.add(new ColorButton(new Color(0,255,255)));
		colorToolBar.add(new ColorButton(new Color(0,204,255)));
		colorToolBar.add(new ColorButton(new Color(153,51,102)));
		colorToolBar.add(new ColorButton(new Color(192,192,192)));		
		colorToolBar.add(new ColorButton(new Color(255,153,204)));
		colorToolBar.add(new ColorButton(new Color(255,204,153)));
		colorToolBar.add(new ColorButton(new Color(255,255,153)));
		colorToolBar.add(new ColorButton(new Color(204,255,204)));
		colorToolBar.add(new ColorButton(new Color(204,255,255)));
		colorToolBar.add(new ColorButton(new Color(153,204,255)));
		colorToolBar.add(new ColorButton(new Color(204,153,255)));
		colorToolBar.add(new ColorButton(new Color(255,255,255)));

		JToolBar buttonToolBar=new JToolBar();
		buttonToolBar.setFloatable(false);
		buttonToolBar.setRollover(true);
		buttonToolBar.setLayout(new GridLayout(2,1));
		buttonToolBar.setBorder(new EmptyBorder(2,0,0,0));
		buttonToolBar.setOpaque(false);
		panel.add(buttonToolBar, BorderLayout.SOUTH);
		JButton defaultButton=new JButton("Default");
		defaultButton.addActionListener(new DefaultColorListener());
		buttonToolBar.add(defaultButton);
		moreColorsButton=new JButton("More Colors...");
		moreColorsButton.addActionListener(new MoreColorsListener());
		buttonToolBar.add(moreColorsButton);
	}

	public void setAction(Action action) {
		listenerSupport.setAction(action);
	}
	public Action getAction() {
		return listenerSupport.getAction();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerSupport.addActionListener(actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerSupport.removeActionListener(actionListener);
	}
	
	/**
	 * Sets only the field's text; no event fires until the user presses Enter in it.
	 */
	public void setText(String text) {
		customField.setText(text);
	}
	
	public String getText() {
		return customField.getText();
	}


	/**
	 * getRGB includes the alpha byte, so opaque colours give negative numbers; black becomes
	 * "-16777216".
	 */
	private void onColorSelected(Color color) {
		fireColorEvent(color.getRGB() + "");
	}
	
	private void onColorSelected(String rgb) {
		fireColorEvent(rgb);
	}



	private void showMoreColorsDialog() {
		// The chooser opens with no preset colour, and cancelling returns null, so nothing is
		// fired.
		Color result=JColorChooser.showDialog(editor.getMainPanel(),"More Colors",null);
		if (result!=null) {
			fireColorEvent(result.getRGB()+"");
		}
	}

	/**
	 * The tooltip text is "RGB: " followed by the converter's CSS form of the colour.
	 */
	private String getColorLabel(Color color) {
		return "RGB: "+colorConverter.toCssString(color);
	}

	private class ColorSelectListener implements ActionListener {
		public void actionPerformed(ActionEvent actionevent) {
			// The cast holds because buttonListener is added only to ColorButton instances in
			// their constructor.
			onColorSelected(((ColorButton)actionevent.getSource()).getColor());
			setVisible(false);
			}
	}

	private class DefaultColorListener implements ActionListener {
		public void actionPerformed(ActionEvent actionevent) {
			fireColorEvent("[Default]");
			setVisible(false);
		}		
	}

	private class MoreColorsListener implements ActionListener {
		public void actionPerformed(ActionEvent actionevent) {
			// The popup is hidden before the modal chooser opens, so it does not stay on screen
			// behind the dialog.
			setVisible(false);
			showMoreColorsDialog();
		}
	}
	
	private class CustomColorFieldListener implements ActionListener {
		public void actionPerformed(ActionEvent actionevent) {
			// The typed text is forwarded unchecked; listeners must handle text that is not a
			// valid colour.
			onColorSelected(customField.getText());
			setVisible(false);
		}
	}


	private class ColorButton  extends JButton {

		private ColorIcon icon = new ColorIcon();
		private Color color = null;

		public ColorButton(Color color) {
			super();
			this.color = color;
			this.addActionListener(buttonListener);
			setToolTipText(getColorLabel(color));
			setIcon(icon);
			// The icon shows the button's colour as its only face, since the button has no text.
			icon.setColorValue(color);
			addKeyListener(new ColorButtonKeyListener());
		}
		
		public Color getColor() {
			return color;
		}

		// Moves the focus through the 8-column color grid with the arrow keys, wrapping around
		private class ColorButtonKeyListener extends KeyAdapter {

			public void keyPressed(KeyEvent evt) {
				// -1 means the key is not an arrow or this button is not in the toolbar; the event
				// is then left alone for normal handling.
				int index=findAdjacentIndex(evt.getKeyCode());
				if (index!=-1) {
					colorToolBar.getComponent(index).requestFocus();
					// Consuming the event stops the toolbar or popup from also acting on the arrow
					// key.
					evt.consume();
				}
			}

			private int findAdjacentIndex(int keyCode) {
				// Up from index 3 gives 3-8 = -5, then -5+40 = 35, the same column in the bottom
				// row.
				if (keyCode==KeyEvent.VK_UP) {
					int index=colorToolBar.getComponentIndex(ColorButton.this);
					if (index!=-1) {
						index=index-8;
						if (index<0) {
							index=index+colorToolBar.getComponentCount();
						}						
						return index;
					}
				} else if (keyCode==KeyEvent.VK_DOWN) {
					int index=colorToolBar.getComponentIndex(ColorButton.this);
					if (index!=-1) {
						index=index+8;
						if (index>=colorToolBar.getComponentCount()) {
							index=index-colorToolBar.getComponentCount();
						}						
						return index;
					}
				} else if (keyCode==KeyEvent.VK_LEFT) {
					int index=colorToolBar.getComponentIndex(ColorButton.this);
					if (index!=-1) {
						index=index-1;
						if (index<0 || index%8==7) {
							index=index+8;
						}
						return index;
					}
				} else if (keyCode==KeyEvent.VK_RIGHT) {
					int index=colorToolBar.getComponentIndex(ColorButton.this);
					if (index!=-1) {
						index=index+1;
						if (index%8==0) {
							index=index-8;
						}
						return index;
					}
				}
				return -1;
			}
		}
	}

	/**
	 * Every selection path goes through here with the popup as the source, whatever form the
	 * string takes.
	 */
	private void fireColorEvent(String rgb) {
		listenerSupport.fireActionEvent(this,rgb);
	}
}
