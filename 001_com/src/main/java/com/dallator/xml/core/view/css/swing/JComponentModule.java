package com.dallator.xml.core.view.css.swing;

import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * Globally attached module to coordinate all avaliable transparent JComponents
 * in a view.
 */
public abstract class JComponentModule {

  /**
   * Key under which the module is stored as a property of the view root; formatters find it only
   * through this key.
   */
  public final static String VIEWROOT_PROPERTY_NAME = "com.dallator.xml.core.view.css.swing.JComponentModule";
  
  /** The AWT component containing all JComponents. */
  private JComponent component = null;
  
  /** Set of all JComponent formatters. */
  private HashSet formatters = new HashSet();
  
  /**
   * Creates a <code>JComponentModule</code> for the given AWT component.
   */
  public JComponentModule(JComponent component) {
    this.component = component;
  }
  
  /**
   * Returns the AWT component containing all JComponents.
   */
  public JComponent getComponent() {
    return(component);
  }
  
  /**
   * Adds a container for an embedded JComponent (replaced element formatter) to <code>this</code>
   * module.
   */
  public void add(JComponentFormatter f) {
    // A module built with a null host ignores every add and remove, so its formatter set stays
    // empty.
    if(component != null) {
      formatters.add(f);
      // The formatter has to already hold its component here, because the component is fetched
      // from it.
      component.add(f.getComponent());
    }
  }

  /**
   * Removes a container for an embedded JComponent (replaced element formatter) from <code>this</code>
   * module.
   */
  public void remove(JComponentFormatter f) {
    if(component != null) {
      formatters.remove(f);
      component.remove(f.getComponent());
    }
  }
  
  /**
   * Updates the bounds of all JComponents registered with <code>this</code> module.
   */
  public void updateBounds() {
    // Formatters are kept in a hash set, so the order of the updates is not defined.
    Iterator it = formatters.iterator();
    while(it.hasNext()) {
      ((JComponentFormatter) it.next()).updateBounds();
    }
  }
  
  /**
   * Factor to multiply the embedding view location and dimension values of every
   * JComponent due to scaling operations.
   */
  public abstract float getBoundsFactor();
  
}
