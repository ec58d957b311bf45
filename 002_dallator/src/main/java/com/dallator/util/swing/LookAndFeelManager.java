package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.ObjectNameMap;
import com.dallator.util.beans.ObjectNameRegistry;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * A central instance of the <code>LookAndFeelManager</code> should be created.
 * For every swing component, which is affected by a look and feel change,
 * addcomponent should be called.
 * <p/>
 * All swing components which were added to the lafManager by the
 * <code>addComponent</code> method will be updated after invoking the
 * <code>setLookAndFeel</code> or one of the other set... methods.
 */
public class LookAndFeelManager
        extends BeanObject {
  private UIManager.LookAndFeelInfo[] lookAndFeels;

  private String currentClassName;

  /**
   * Registered components stay referenced here until removeComponent is called.
   */
  private ArrayList components;

  private ObjectNameMap lafConverter;

  public LookAndFeelManager() {
    super();
    components = new ArrayList();
    // The installed look and feels are read once; any installed later are not listed.
    lookAndFeels = UIManager.getInstalledLookAndFeels();
    this.currentClassName = UIManager.getLookAndFeel().getClass()
            .getName();
    lafConverter = buildConverter();
  }

  /**
   * Add a new Component.
   *
   * @param c the new component.
   */

  public void addComponent(Component c) {
    if (c != null) {
      components.add(c);
    }
  }

  /**
   * Remove a component.
   *
   * @param c  the component.
   */

  public void removeComponent(Component c) {
    if (c != null) {
      components.remove(c);
    }
  }

  /**
   * @return number of installed look and feels.
   */

  public int getCount() {
    return lookAndFeels.length;
  }

  /**
   * @return name of index-th look and feel
   */

  public String getName(int index) {
    if ((index < 0) || (index >= lookAndFeels.length)) {
      return null;
    }
    else {
      return lookAndFeels[index].getName();
    }
  }

  /**
   * @return class name of the index-th look and feel.
   */

  public String getClassName(int index) {
    if ((index < 0) || (index >= lookAndFeels.length)) {
      return null;
    }
    else {
      return lookAndFeels[index].getClassName();
    }
  }

  /**
   * @return Class name for look and feel <code>name</code>.
   */

  public String getClassName(String name) {
    if (name != null) {
      for (int i = 0; i < lookAndFeels.length; i++) {
        if (lookAndFeels[i].getName().equals(name)) {
          return lookAndFeels[i].getClassName();
        }
      }
    }
    return null;
  }

  /**
   * @return Index of look and feel with class name <code>className</code>.
   */

  public int getIndex(String className) {
    if (className != null) {
      for (int i = 0; i < lookAndFeels.length; i++) {
        if (lookAndFeels[i].getClassName().equals(className)) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * @return Class name of system look and feel.
   */

  public String getSystemClassName() {
    return UIManager.getSystemLookAndFeelClassName();
  }

  /**
   * @return Name of system look and feel.
   */

  public String getSystemName() {
    // Returns null when the system look and feel is not among the installed ones.
    return getName(getIndex(UIManager.getSystemLookAndFeelClassName()));
  }

  /**
   * @return Class name of the current cross platform look and feel.
   */

  public String getCrossPlatformClassName() {
    return UIManager.getCrossPlatformLookAndFeelClassName();
  }

  /**
   * @return Name of cross platform look and feel.
   */

  public String getCrossPlatformName() {
    return getName(getIndex(UIManager
            .getCrossPlatformLookAndFeelClassName()));
  }

  public void setLookAndFeel(String className) {
    // Null, the current class, and class names missing from the installed list are ignored, and no
    // event fires for them.
    if (GeneralUtils.isEqual(className, this.currentClassName) || getIndex(className) == -1) {
      return;
    }
    String oldLookAndFeel = currentClassName;
    currentClassName = className;
    // Any failure here is caught and printed.
    try {
      UIManager.setLookAndFeel(className);

      int size = components.size();
      for (int i = 0; i < size; i++) {
        Component c = (Component) components.get(i);
        updateTree(c);
        // updateUI can change preferred sizes, so the layout is redone after each registered tree
        // is updated.
        c.invalidate();
        c.validate();
        c.repaint();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    firePropertyChange("lookAndFeel", oldLookAndFeel,
            this.currentClassName);
  }

  public String getLookAndFeel() {
    return this.currentClassName;
  }

  public void setLafByClassName(final String className)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, UnsupportedLookAndFeelException {
    setLookAndFeel(className);
  }

  public void setLafByName(final String name)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, UnsupportedLookAndFeelException {
    // An unknown name yields a null class name, which setLookAndFeel ignores.
    setLookAndFeel(getClassName(name));
  }

  public ObjectNameMap getLAFConverter() {
    return lafConverter;
  }

  /**
   * Maps each installed class name to its display name.
   */
  private ObjectNameRegistry buildConverter() {
    final ObjectNameRegistry converter = new ObjectNameRegistry();
    for (int i = 0, j = lookAndFeels.length; i < j; i++) {
      converter.register(lookAndFeels[i].getClassName(),
              lookAndFeels[i].getName());
    }
    return converter;
  }

  /**
   * Calls updateUI on c and on everything below it, parent before children.
   */
  private static void updateTree(Component c) {
    if (c instanceof JComponent) {
      ((JComponent) c).updateUI();
    }
    Component[] children = null;
    if (c instanceof JMenu) {
      // A menu's items sit in its popup, not in its own child list, so they are fetched with
      // getMenuComponents.
      children = ((JMenu) c).getMenuComponents();
    }
    else if (c instanceof Container) {
      children = ((Container) c).getComponents();
    }
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        updateTree(children[i]);
      }
    }

    // Items returned by getItem are not necessarily children in the component tree, so they are
    // updated separately.
    if (c instanceof ComponentProvider) {
      ComponentProvider cb = (ComponentProvider) c;
      for (int i = 0, count = cb.getCount(); i < count; i++) {
        updateTree(cb.getItem(i));
      }
    }

    // Switching rollover off and on makes the new UI delegate apply the rollover setting again.
    if (c instanceof JToolBar && ((JToolBar) c).isRollover()) {
      final JToolBar toolBar = (JToolBar) c;
      toolBar.setRollover(false);
      toolBar.setRollover(true);
    }

    if (c instanceof JTable) {
      // The table header is not a child of the table, so without this it would keep the old UI.
      updateTree(((JTable) c).getTableHeader());

    }

    if (c instanceof JProgressBar) {
      final JProgressBar bar = (JProgressBar) c;
      // Toggling restarts the indeterminate animation under the new UI delegate.
      if (bar.isIndeterminate()) {
        bar.setIndeterminate(false);
        bar.setIndeterminate(true);
      }
    }

  }
}
