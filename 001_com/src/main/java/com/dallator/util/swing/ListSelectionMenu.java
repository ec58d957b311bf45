/*
 * Offers a list in which the user picks how many leading rows to take: the selection always starts
 * at row 0, so picking a row picks a count. Moving the mouse over the list extends the selection
 * to the row under the pointer, and the selection listener pulls it back to start at 0, stores the
 * count in rows and rewrites the status label. Clicking the list or pressing Enter or Space hides
 * the popup, then calls fireActionEvent with the list, while Cancel only hides it. setListData
 * fills the list, sets maxRows and resets the selection to the first row.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.ActionListenerSupport;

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

/**
 * Popup menu showing a list in which always a range starting at the first
 * row is selected, together with a cancel button and a status label.
 */
public class ListSelectionMenu extends JPopupMenu {

    private ActionListenerSupport actionListenerSupport = new ActionListenerSupport() ;
    private JList list = null ;
    private JLabel statusLabel = null ;
    /**
     * maxRows is the length of the last non-null array passed to setListData; rows is the number
     * of selected leading rows, that is the highest selected index plus one.
     */
    private int maxRows = 0 ;
    private int rows = 0 ;
    private String title = null ;
    private String singularItemName = null ;
    private String pluralItemName = null ;


    // BASIC CLASS FUNCTIONALITY


    public ListSelectionMenu(String title, String singularItemName, String pluralItemName) {
        super() ;

        // Makes the popup a focus cycle root, so focus traversal cycles among its own components.
        setFocusCycleRoot(true) ;

        this.title = title ;
        this.singularItemName = singularItemName ;
        this.pluralItemName = pluralItemName ;

        JPanel contentPanel = new JPanel() ;
        contentPanel.setLayout(new BorderLayout()) ;
        contentPanel.setBorder(new EmptyBorder(2, 2, 2, 2)) ;
        add(contentPanel) ;

        JPanel controlPane = new JPanel() ;
        controlPane.setLayout(new BorderLayout()) ;
        controlPane.setBorder(new EmptyBorder(2, 0, 0, 0)) ;
        contentPanel.add(controlPane, BorderLayout.SOUTH) ;

        JButton controlButton = new JButton("Cancel") ;
        controlButton.addActionListener(new CloseListener()) ;
        controlPane.add(controlButton, BorderLayout.WEST) ;

        statusLabel = new JLabel() ;
        statusLabel.setBorder(new EmptyBorder(0, 5, 0, 0)) ;
        controlPane.add(statusLabel, BorderLayout.CENTER) ;
        // Must follow the creation of statusLabel; with maxRows still 0 the label starts as "List
        // is empty."
        updateStatus() ;

        list = new JList() ;
        list.addKeyListener(new ListKeyListener()) ;
        list.addMouseListener(new DialogMouseListener()) ;
        list.addMouseMotionListener(new DialogMouseMotionListener()) ;
        list.addListSelectionListener(new ListListener()) ;
        // Eight visible rows set the preferred height of the scroll pane wrapped around the list
        // below.
        list.setVisibleRowCount(8) ;

        JScrollPane scrollPane = new JScrollPane(list) ;
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE) ;
        contentPanel.add(scrollPane, BorderLayout.CENTER) ;
    }


    // NON PUBLIC AND PRIVATE BASIC CLASS FUNCTIONALITY


    /**
     * Keeps the selection starting at the first row and updates the status.
     */
    private class ListListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent event) {
            // Example: if the user selects rows 3 to 5, minIndex is 3, so the selection is reset
            // to 0 to 5 and rows becomes 6. The reset fires this listener again, which then finds
            // minIndex 0 and only recomputes the same count.
            int minIndex = list.getSelectionModel().getMinSelectionIndex();
            int maxIndex = list.getSelectionModel().getMaxSelectionIndex();
            if(minIndex != 0)
                list.setSelectionInterval(0, maxIndex);
            rows = maxIndex + 1;
            updateStatus();
        }

    }

    private class CloseListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // Cancel hides the popup without firing an action event.
            setVisible(false) ;
        }
    }

    private class ListKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent event) {
            int keyCode = event.getKeyCode() ;
            if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE) {
                setVisible(false) ;
                // The popup is hidden before the event is fired; listeners can read the chosen
                // count from getRows().
                actionListenerSupport.fireActionEvent(list) ;
            }
        }
    }

    private class DialogMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
            // Any click on the list confirms the selection that mouse motion has already set.
            setVisible(false) ;
            actionListenerSupport.fireActionEvent(list) ;
        }
    }

    private class DialogMouseMotionListener extends MouseMotionAdapter {
        public void mouseMoved(MouseEvent event) {
            if (isVisible()) {
                // locationToIndex returns the nearest cell, so a point below the last row selects
                // all rows; it returns -1 only when there is no cell, and then the selection is
                // left alone.
                int index = list.locationToIndex(event.getPoint());
                if(index != -1)
                  list.getSelectionModel().setSelectionInterval(0, index);
            }
        }
    }


    // INTERFACE


    /**
     * @see "javax.swing.AbstractButton#setAction"
     */
    public void setAction(Action action) {
        actionListenerSupport.setAction(action) ;
    }

    /**
     * @see "javax.swing.AbstractButton#getAction"
     */
    public Action getAction() {
        return actionListenerSupport.getAction() ;
    }

    /**
     * @see "javax.swing.AbstractButton#addActionListener"
     */
    public void addActionListener(ActionListener listener) {
        actionListenerSupport.addActionListener(listener) ;
    }

    /**
     * @see "javax.swing.AbstractButton#removeActionListener"
     */
    public void removeActionListener(ActionListener listener) {
        actionListenerSupport.removeActionListener(listener) ;
    }

    /**
     * @see "javax.swing.JList"
     */
    public void setListData(String[] data) {
        if (data != null) {
            maxRows = data.length ;
            // rows is reset to 1 to match the selection of row 0 made below; a null array leaves
            // maxRows, rows and the label as they were.
            rows = 1;
            updateStatus() ;
        }

        list.setListData(data) ;
        // Selecting row 0 runs ListListener, which sets rows to 1 again and refreshes the status.
        list.setSelectionInterval(0, 0);

        // getCellBounds returns null when the list has no rows, so scrolling back to the top is
        // skipped for empty data.
        Rectangle cellBounds = list.getCellBounds(0, 0) ;
        if (cellBounds != null) {
            list.scrollRectToVisible(cellBounds) ;
        }
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getRows() {
        return rows;
    }

    private void updateStatus() {
        // Example: with title "Copy", rows 3 and maxRows 10 the label reads "Copy 3 of 10"
        // followed by the plural name; with maxRows 1 it always reads "Copy 1" and the singular
        // name, whatever rows holds.
        if (maxRows > 1) {
          statusLabel.setText(title + " " + rows + " of " + maxRows + " " + pluralItemName) ;
        }
        else if (maxRows == 1) {
          statusLabel.setText(title + " 1 " + singularItemName) ;
        }
        else {
          statusLabel.setText("List is empty.") ;
        }
    }

}
