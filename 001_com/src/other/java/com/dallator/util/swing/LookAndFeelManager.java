/*
 * Tracks the installed look-and-feels and switches between them for a registered set of component
 * trees. The installed list and the current class name are read once at construction. The lookup
 * methods, the converter and the switch all work on that snapshot. setLookAndFeel installs a class
 * through UIManager, then walks each registered root with updateUiRecursively so that nested parts
 * take the new look as well. These parts include menus, table headers, toolbars and progress bars.
 * Finally it fires a lookAndFeel property change.
 */
package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.ObjectConverter;
import com.dallator.util.beans.ObjectListConverter;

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

public class LookAndFeelManager extends BeanObject {
  //--------------------------------------------------------------------------
  // attributes
  //--------------------------------------------------------------------------

  private UIManager.LookAndFeelInfo[] lookAndFeelInfos;
  private String lookAndFeelClassName;

  /**
   * Root components refreshed on a switch; duplicates are kept, and removeComponent takes out only
   * the first match.
   */
  private ArrayList components = new ArrayList();

  private ObjectConverter lafConverter;
  

  //--------------------------------------------------------------------------
  // constructors
  //--------------------------------------------------------------------------

  public LookAndFeelManager() {
    lookAndFeelInfos = UIManager.getInstalledLookAndFeels();
    lookAndFeelClassName = UIManager.getLookAndFeel().getClass().getName();
    lafConverter=createLafConverter();
  }

  //--------------------------------------------------------------------------
  // component registration
  //--------------------------------------------------------------------------

  public void addComponent(Component component) {
    if (component!=null) {
      components.add(component);
    }
  }

  public void removeComponent(Component component) {
    if (component!=null) {
      components.remove(component);
    }
  }

  //--------------------------------------------------------------------------
  // methods
  //--------------------------------------------------------------------------

  public int getCount() {
    return lookAndFeelInfos.length;
  }

  public String getName(int index) {
    // An index out of range, including -1 from getIndex, gives null.
    if ((index>=0) && (index<lookAndFeelInfos.length)) {
      return lookAndFeelInfos[index].getName();
    }
    else {
      return null;
    }
  }

  public String getClassName(int index) {
    if ((index>=0) && (index<lookAndFeelInfos.length)) {
      return lookAndFeelInfos[index].getClassName();
    }
    else {
      return null;
    }
  }

  public String getClassName(String name) {
    if (name!=null) {
      for (int i=0; i<lookAndFeelInfos.length; i++) {
        // Matches the display name exactly; an unknown or null name gives null.
        if (lookAndFeelInfos[i].getName().equals(name)) {
          return lookAndFeelInfos[i].getClassName();
        }
      }
    }

    return null;
  }

  public int getIndex(String className) {
    if (className!=null) {
      for (int i=0; i<lookAndFeelInfos.length; i++) {
        if (lookAndFeelInfos[i].getClassName().equals(className)) {
          return i;
        }
      }
    }

    return -1;
  }

  public String getSystemClassName() {
    return UIManager.getSystemLookAndFeelClassName();
  }

  public String getSystemName() {
    // Null if the system look-and-feel is not among the installed ones.
    return getName(getIndex(UIManager.getSystemLookAndFeelClassName()));
  }

  public String getCrossPlatformClassName() {
    return UIManager.getCrossPlatformLookAndFeelClassName();
  }

  public String getCrossPlatformName() {
    return getName(getIndex(UIManager.getCrossPlatformLookAndFeelClassName()));
  }

  public void setLookAndFeel(String className) {
    // Null, unknown and current class names are ignored without firing an event.
    if (SystemToolkit.objectEquals(className,lookAndFeelClassName) || (getIndex(className)==-1)) {
      return;
    }

    Component component;
    String oldClassName = lookAndFeelClassName;
    // Set before UIManager is asked, so after a failed switch the field and the event below still
    // carry the new name.
    lookAndFeelClassName = className;
    try {
      UIManager.setLookAndFeel(className);
      int size = components.size();
      for (int i=0; i<size; i++) {
        component = (Component)components.get(i);
        // Each root is refreshed, then revalidated and repainted so sizes from the new look take
        // effect.
        updateUiRecursively(component);
        component.invalidate();
        component.validate();
        component.repaint();
      }
    }
    catch (Throwable e) {
      // Failures are printed, not thrown.
      e.printStackTrace();
    }

    firePropertyChange("lookAndFeel", oldClassName, lookAndFeelClassName);
  }

  public String getLookAndFeel() {
    return lookAndFeelClassName;
  }

  public void setLafByClassName(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    setLookAndFeel(className);
  }

  public void setLafByName(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    // An unknown name maps to null, which setLookAndFeel ignores.
    setLookAndFeel(getClassName(name));
  }

  public ObjectConverter getLAFConverter() {
    return lafConverter;
  }

  private ObjectListConverter createLafConverter() {
    // Pairs each installed class name with its display name, in installed order.
    ObjectListConverter converter=new ObjectListConverter();
    int length=lookAndFeelInfos.length;
    for (int i=0; i<length; i++) {
      converter.add(lookAndFeelInfos[i].getClassName(),lookAndFeelInfos[i].getName());
    }
    return converter;
  }

  //--------------------------------------------------------------------------
  // static methods
  //--------------------------------------------------------------------------

  private static void updateUiRecursively(Component component) {
    // The component's own UI delegate is refreshed before its children.
    if (component instanceof JComponent) {
      ((JComponent)component).updateUI();
    }

    Component[] components = null;

    if (component instanceof JMenu) {
      // Menu items live in the popup, so a JMenu is walked through its menu components rather than
      // its children.
      components = ((JMenu)component).getMenuComponents();
    }
    else
    if (component instanceof Container) {
      components = ((Container)component).getComponents();
    }

    if (components!=null) {
      for (int i=0; i<components.length; i++) {
        updateUiRecursively(components[i]);
      }
    }

    // update subcomponents of ComponentLists
    if (component instanceof ComponentList) {
      ComponentList list = (ComponentList)component;
      int count = list.getCount();
      for (int i=0; i<count; i++) {
        updateUiRecursively(list.getItem(i));
      }
    }

    // toolbar: switch rollover off and on again to refresh the rollover buttons
    if (component instanceof JToolBar) {
      JToolBar bar = (JToolBar)component;
      if (bar.isRollover()) {
        bar.setRollover(false);
        bar.setRollover(true);
      }
    }

    if (component instanceof JTable) {
      // The table header is not a child of the table, so it is refreshed explicitly.
      updateUiRecursively(((JTable)component).getTableHeader());
    }

    if (component instanceof JProgressBar) {
      JProgressBar bar = (JProgressBar)component;
      // Turning indeterminate mode off and on again applies it under the new UI.
      if (bar.isIndeterminate()) {
        bar.setIndeterminate(false);
        bar.setIndeterminate(true);
      }
    }
  }
}
