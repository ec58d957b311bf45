/*
 * A narrow arrow button that opens a popup menu below a companion component and keeps its own
 * enabled state equal to that component's. The constructor registers a property listener on the
 * component, so later "enabled" changes flow through updateEnabled. It also adds an action
 * listener that shows the popup. The final updateEnabled call copies the state the component
 * already had.
 */
package com.dallator.eong.util.ui;

import com.dallator.eong.Editor;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.url.URLToolkit;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This is a JButton with an arrow used in the ToolBar for additional menu
 * options
 */
public class ToolBarButton extends JButton {

    /**
     * The component to listen to enabled state on
     */
    private JComponent component   = null;
    private JPopupMenu popupMenu   = null;
    
    public ToolBarButton(Editor editor, JComponent comp, JPopupMenu popup) {
        ImageIcon downarrow = new ImageIcon(URLToolkit.getResource(DiffStyles.class,"arrow-down.png"));
        component = comp;
        popupMenu = popup;
        this.setIcon(downarrow);
        this.setPreferredSize(new Dimension(16,22));
        comp.addPropertyChangeListener(new EnabledChangeListener());
        this.addActionListener(new PopupShowListener());
        updateEnabled();
    }
    
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    private void updateEnabled() {
        this.setEnabled(component.isEnabled());
    }
    
    private class PopupShowListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Reapplies the current look and feel to the popup and all its items before each show,
            // so a menu built earlier is not drawn with stale UI delegates.
            SwingUtilities.updateComponentTreeUI(popupMenu);
            // Anchored to the companion component at its left edge and just below its bottom, not
            // to this button, so the menu drops under the paired field.
            popupMenu.show(component,0,component.getHeight());
        }
    }
    
    private class EnabledChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // The name is matched case-insensitively, and every other property change is ignored.
            if (evt.getPropertyName().equalsIgnoreCase("enabled")) {
                updateEnabled();
            }
        }
    }
}
