/*
 * Status strip showing a message label in the centre and a row of extra components on the right,
 * each wrapped in a panel with a vertical separator on its left. Visibility is exposed both as the
 * bound property "visible" and as a toggle action kept in the bar's ActionPool under the same key.
 * setVisible fires the property change only when visibility really changes, and the action is
 * bound to that property by name.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import com.dallator.util.action.ActionPool;
import com.dallator.util.action.BooleanBeanAction;

/**
 * Shows some info to the user.
 *
 */
public class StatusBar extends JPanel {


  public static final String VISIBLE_PROPERTY = "visible";

  private JLabel messageLabel = null;

  private JPanel iconPanel = null;

  /**
   * Maps each added component to its wrapper panel so removeComponent can find the wrapper again.
   */
  private HashMap componentPanels = new HashMap();

  private ActionPool actions = new ActionPool();


  public StatusBar() {
    setLayout(new BorderLayout(2, 2));
    setBorder(new EmptyBorder(2, 3, 1, 3));
    setPreferredSize(new Dimension(18, 18));

    messageLabel = new JLabel("Hello ;o)");
    messageLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
    add(messageLabel, BorderLayout.CENTER);

    iconPanel = new JPanel();
    iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
    add(iconPanel, BorderLayout.EAST);

    actions.putAction(VISIBLE_PROPERTY, new VisibilityAction());
  }

  public ActionPool getActions() {
    return actions;
  }


  /**
   * Adds a component to the right side of the status bar.
   *
   * @param component
   */
  public void addComponent(JComponent component) {
    if (component != null) {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(component, BorderLayout.CENTER);
      panel.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.WEST);
      iconPanel.add(panel);
      // Adding the same component twice creates a second wrapper, and the map then holds only the
      // latest one.
      componentPanels.put(component, panel);
    }
  }


  /**
   * Removes a component added by {@link #addComponent(JComponent)}.
   *
   * @param component
   */
  public void removeComponent(JComponent component) {
    if (component != null) {
      // A component that was never added yields no wrapper, and the call does nothing.
      JPanel panel = (JPanel) componentPanels.remove(component);
      if (panel != null) {
        panel.remove(component);
      }
    }
  }


  /**
   * Sets the displayed message.
   *
   * @param message
   *            The message to be displayed in the status bar.
   */
  public void setMessage(String message) {
    messageLabel.setText(message);
    // repaint right away
    messageLabel.paintImmediately(messageLabel.getVisibleRect());
  }


  public void setVisible(boolean value) {
    // Visibility is read before and after the change so that an event fires only when it actually
    // flips.
    boolean old = isVisible();
    super.setVisible(value);
    boolean hot = isVisible();
    if (old != hot) {
      firePropertyChange(VISIBLE_PROPERTY, old, hot);
    }
  }


  private class VisibilityAction extends BooleanBeanAction {

    public VisibilityAction() {
      super("Status Bar");
      // Binds this toggle to the bar's own "visible" property, so the action and setVisible stay
      // in step.
      bindProperty(StatusBar.this, VISIBLE_PROPERTY);
    }

  }
}
