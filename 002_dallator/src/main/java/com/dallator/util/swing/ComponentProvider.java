package com.dallator.util.swing;

import java.awt.Component;

/**
 * A component that holds further components which are not necessarily children in its component
 * tree (popup menus, panels of other views), so that tree-wide updates such as a look and feel
 * change can reach them.
 */
public interface ComponentProvider {

  /**
   * @return the number of items
   */
  int getCount();

  /**
   * @param index the index, 0 to getCount() - 1
   * @return the item at the index, or null if there is none
   */
  Component getItem(int index);
}
