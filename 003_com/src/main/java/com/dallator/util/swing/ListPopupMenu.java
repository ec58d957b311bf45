/*
 * Shows a list of strings in a popup where the selection always runs from the first row down to
 * one chosen row, with a status label below the list that reports how many rows are covered.
 * Moving the mouse over a row extends the selection to that row. Clicking, or pressing Space or
 * Enter in the list, hides the popup and fires the ActionDispatcher with the list as source.
 * setItems fills the list, and the selection handler keeps selectedIndex and the label current for
 * callers to read.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.ActionDispatcher;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListPopupMenu
		extends JPopupMenu
{
	/**
	 * Receives the single action and the listeners registered below, and fires to them when the
	 * user confirms a selection.
	 */
	private ActionDispatcher actionSupport = new ActionDispatcher();
	private JList list = null;
	private JLabel statusLabel = null;
	private int itemCount = 0;
	/**
	 * One-based position of the last selected row, which equals the number of selected rows
	 * because the selection always starts at row 0.
	 */
	private int selectedIndex = 0;
	private String prefix = null;
	private String singularUnit = null;
	private String pluralUnit = null;

	public ListPopupMenu(String prefix, String singularUnit, String pluralUnit)
	{
		// Keeps focus traversal cycling inside the popup rather than moving on to the owner
		// window.
		setFocusCycleRoot(true);

		this.prefix = prefix;
		this.singularUnit = singularUnit;
		this.pluralUnit = pluralUnit;

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(2, 2, 2, 2));
		this.add(panel);

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
		panel.add(statusPanel, BorderLayout.SOUTH);

		JButton button = new JButton("Cancel");
		button.addActionListener(new CancelListener());
		statusPanel.add(button, BorderLayout.WEST);

		statusLabel = new JLabel();
		statusLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		// itemCount is still 0 here, so the label starts as "List is empty.".
		updateLabel();

		list = new JList();
		list.addKeyListener(new ListKeyAdapter());
		list.addMouseListener(new ListMouseAdapter());
		list.addMouseMotionListener(new ListMotionAdapter());
		list.addListSelectionListener(new ListSelectionHandler());

		list.setVisibleRowCount(8);

		JScrollPane scrollPane = new JScrollPane(list);
		// Simple scroll mode repaints the whole visible view on each scroll instead of copying
		// pixels.
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		panel.add(scrollPane, BorderLayout.CENTER);
	}

	public void addAction(Action action)
	{
		actionSupport.setAction(action);
	}

	public Action getAction()
	{
		return actionSupport.getAction();
	}

	public void addActionListener(ActionListener actionListener)
	{
		actionSupport.addActionListener(actionListener);
	}

	public void removeActionListener(ActionListener actionListener)
	{
		actionSupport.removeActionListener(actionListener);
	}

	public void setItems(String[] items)
	{
		if (items != null)
		{
			// The count and label are reset only for a non-null array, while a null array still
			// empties the list below.
			itemCount = items.length;
			selectedIndex = 1;
			updateLabel();
		}

		list.setListData(items != null ? items : new String[0]);
		// Selecting the first row runs ListSelectionHandler, which sets selectedIndex to 1 again.
		list.setSelectionInterval(0, 0);

		Rectangle bound = list.getCellBounds(0, 0);
		if (bound != null)
		{
			list.scrollRectToVisible(bound);
		}
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	private void updateLabel()
	{
		if (itemCount > 1)
		{
			statusLabel.setText(prefix + " " + selectedIndex + " of " + itemCount + " " + pluralUnit);
		}
		else if (itemCount == 1)
		{
			statusLabel.setText(prefix + " 1 " + singularUnit);
		}
		else
		{
			statusLabel.setText("List is empty.");
		}
	}

	private class CancelListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			setVisible(false);
		}
	}

	private class ListKeyAdapter extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER)
			{
				setVisible(false);
				actionSupport.fireSource(list);
			}
		}
	}

	private class ListMouseAdapter extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent event)
		{
			setVisible(false);
			actionSupport.fireSource(list);
		}
	}

	private class ListMotionAdapter extends MouseMotionAdapter
	{
		@Override
		public void mouseMoved(MouseEvent event)
		{
			if (isVisible())
			{
				int row = list.locationToIndex(event.getPoint());
				if (row != -1)
				{
					// Selecting 0..row rather than the single row keeps the selection starting at
					// row 0. With 5 items and the pointer on row 2, rows 0 to 2 are selected and
					// the label reads prefix, 3 of 5, then the plural unit.
					list.getSelectionModel().setSelectionInterval(0, row);
				}
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent event)
		{
			int minRow = list.getSelectionModel().getMinSelectionIndex();
			int maxRow = list.getSelectionModel().getMaxSelectionIndex();
			// A selection that does not start at row 0, such as one made with the keyboard or a
			// modifier click, is widened back to 0..maxRow. That call re-enters this method, which
			// then sees minRow 0.
			if (minRow != 0)
			{
				list.setSelectionInterval(0, maxRow);
			}
			// For example, rows 0 to 3 selected gives maxRow 3 and selectedIndex 4.
			selectedIndex = maxRow + 1;
			updateLabel();
		}
	}
}
