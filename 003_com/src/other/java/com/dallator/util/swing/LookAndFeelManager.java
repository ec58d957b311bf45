/*
 * Switches the Swing look and feel among those installed when the manager was created, and
 * refreshes every registered component tree afterwards. The constructor takes a snapshot of the
 * installed looks and feels, reads the current one's class name and builds a
 * class-name-to-display-name table from that snapshot. Index, name and class-name lookups all work
 * on the snapshot. setLafByName and setLafByClassName both go through applyLookAndFeel, which
 * ignores unknown or unchanged values and fires a "lookAndFeel" property change after the UI
 * update.
 */
package com.dallator.util.swing;

import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.NamedObjectList;
import com.dallator.util.beans.NamedObjectTable;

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

  private UIManager.LookAndFeelInfo[] installedInfos;
  private String currentClassName;
  private ArrayList components = new ArrayList();
  private NamedObjectList lafConverter;

  // constructors ---------------------------------------------------------------------------------

  public LookAndFeelManager() {
    // Looks and feels installed later are not seen, because every lookup uses this array.
    installedInfos = UIManager.getInstalledLookAndFeels();
    currentClassName = UIManager.getLookAndFeel().getClass().getName();
    lafConverter = buildLafConverter();
  }

  // methods --------------------------------------------------------------------------------------

  public void addComponent(Component comp) {
    // Null is ignored; a component added twice is stored twice and refreshed twice, and
    // removeComponent drops one occurrence per call.
    if (comp != null) {
      components.add(comp);
    }
  }

  public void removeComponent(Component comp) {
    if (comp != null) {
      components.remove(comp);
    }
  }

  public int getCount() {
    return installedInfos.length;
  }

  public String getName(int index) {
    // Out-of-range indices, including the -1 returned by getIndex, give null.
    if (index >= 0 && index < installedInfos.length) {
      return installedInfos[index].getName();
    }
    return null;
  }

  public String getClassName(int index) {
    if (index >= 0 && index < installedInfos.length) {
      return installedInfos[index].getClassName();
    }
    return null;
  }

  public String getClassName(String name) {
    if (name != null) {
      for (int i = 0; i < installedInfos.length; i++) {
        // Display names are compared exactly, and the first installed entry with that name wins.
        if (installedInfos[i].getName().equals(name)) {
          return installedInfos[i].getClassName();
        }
      }
    }
    return null;
  }

  public int getIndex(String className) {
    if (className != null) {
      for (int i = 0; i < installedInfos.length; i++) {
        if (installedInfos[i].getClassName().equals(className)) {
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
    // If the system look and feel is not among the installed ones, getIndex returns -1 and the
    // result is null.
    return getName(getIndex(UIManager.getSystemLookAndFeelClassName()));
  }

  public String getCrossPlatformClassName() {
    return UIManager.getCrossPlatformLookAndFeelClassName();
  }

  public String getCrossPlatformName() {
    return getName(getIndex(UIManager.getCrossPlatformLookAndFeelClassName()));
  }

  private void applyLookAndFeel(String lafClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    // A class name not in the snapshot, including the null returned for an unknown display name,
    // makes getIndex return -1, so nothing happens.
    if (!SystemUtils.areEqual(lafClassName, currentClassName) && getIndex(lafClassName) != -1) {
      String oldClassName = currentClassName;
      currentClassName = lafClassName;
      UIManager.setLookAndFeel(lafClassName);
      int max = components.size();
      Component comp;
      // Each registered component is refreshed as a whole tree and then laid out again and
      // repainted, so size changes from the new UI delegates take effect.
      for (int i = 0; i < max; i++) {
        comp = (Component)components.get(i);
        refreshComponentTree(comp);
        comp.invalidate();
        comp.validate();
        comp.repaint();
      }
      firePropertyChange("lookAndFeel", oldClassName, currentClassName);
    }
  }

  public String getLookAndFeel() {
    return currentClassName;
  }

  public void setLafByClassName(String lafClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    applyLookAndFeel(lafClassName);
  }

  public void setLafByName(String lafName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    applyLookAndFeel(getClassName(lafName));
  }

  public NamedObjectList getLAFConverter() {
    return lafConverter;
  }

  // private methods ------------------------------------------------------------------------------

  private NamedObjectTable buildLafConverter() {
    // Built once from the snapshot, pairing each class name with its display name in install
    // order.
    NamedObjectTable table = new NamedObjectTable();
    int max = installedInfos.length;
    for (int i = 0; i < max; i++) {
      table.add(installedInfos[i].getClassName(), installedInfos[i].getName());
    }
    return table;
  }

  private static void refreshComponentTree(Component comp) {
    // A component's own UI is updated before its children are visited, so the whole hierarchy is
    // walked recursively top-down.
    if (comp instanceof JComponent) {
      ((JComponent)comp).updateUI();
    }
    Component[] children = null;
    if (comp instanceof JMenu) {
      // A menu's items live in its popup menu rather than among its own components, so they are
      // fetched with getMenuComponents.
      children = ((JMenu)comp).getMenuComponents();
    }
    else if (comp instanceof Container) {
      children = ((Container)comp).getComponents();
    }
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        refreshComponentTree(children[i]);
      }
    }
    // Components implementing ItemListComponent also have each item returned by getItem refreshed.
    if (comp instanceof ItemListComponent) {
      ItemListComponent items = (ItemListComponent)comp;
      for (int i = 0, n = items.getCount(); i < n; i++) {
        refreshComponentTree(items.getItem(i));
      }
    }
    if (comp instanceof JToolBar) {
      JToolBar toolBar = (JToolBar)comp;
      if (toolBar.isRollover()) {
        // toggling the rollover property makes the tool bar update its buttons
        toolBar.setRollover(false);
        toolBar.setRollover(true);
      }
    }
    if (comp instanceof JTable) {
      // The table header is normally placed by a scroll pane outside the table, so it would not be
      // reached as a child.
      refreshComponentTree(((JTable)comp).getTableHeader());
    }
    if (comp instanceof JProgressBar) {
      // toggling the indeterminate property makes the progress bar update its graphics
      JProgressBar progressBar = (JProgressBar)comp;
      if (progressBar.isIndeterminate()) {
        progressBar.setIndeterminate(false);
        progressBar.setIndeterminate(true);
      }
    }
  }
}
