package com.dallator.util.swing;

import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

/**
 * {@link AccessibilityInspector} is a simple top-level window with a {@link AccessibilityTestPanel} inside.
 * The panel shows the inspected component only while the window is showing.
 */
public class AccessibilityInspector extends JFrame {

  private AccessibilityTestPanel treePanel = new AccessibilityTestPanel( );
  /**
   * Kept even while the window is hidden. It is only handed to the panel while the window is
   * showing.
   */
  private Component inspected = null;

  //
  //
  // Constructors
  //
  //


  /**
   * Creates new accessibility inspector window hard-coded to a reasonable size.
   */
  public AccessibilityInspector( ) {
    super( );

    setTitle( "Accessibility Inspector" );

    // The frame's own "component" property change, fired by setInspected, triggers the rebuild.
    addPropertyChangeListener( "component", new ComponentPropertyListener( ) );
    addComponentListener( new ComponentVisibilityListener( ) );

    getContentPane( ).add( treePanel );

    // This sets the window to 900 by 600, centred on its owner.
    AwtUtils.centerWindowOnOwner( this, 900, 600 );

  }


  //
  //
  // Accessing methods
  //
  //


  /**
   * @param component new component being inspected.
   */
  public void setInspected( Component component ) {
    // Only a real change fires the event, so setting the same component again does not rebuild the
    // tree.
    if( !SystemUtils.areEqual( component, inspected ) ) {
      Component oldValue = inspected;
      inspected = component;
      firePropertyChange( "component", oldValue, component );
    }
  }


  /**
   * @return currently-inspected component (null if none)
   */
  public Component getInspected( ) {
    return inspected;
  }


  //
  //
  // Private Methods
  //
  //


  /**
   * Rebuild the Accessibility tree.
   */
  private void refreshTree( ) {
    Component component = visibleComponent( );
    // Null is passed while the window is hidden, so the panel lets go of the inspected component.
    treePanel.setComponent( component );
  }


  /**
   * @return the currently inspected component. When the inspector window is not showing,
   *         returns null.
   */
  private Component visibleComponent( ) {
    Component component = null;
    if( isShowing( ) && inspected != null ) {
      component = inspected;
    }
    return component;
  }


  //
  //
  // Inner Classes
  //
  //


  /**
   * Listener used to rebuild the accessibility tree when the component property changes.
   */
  private class ComponentPropertyListener implements PropertyChangeListener {
    public void propertyChange( PropertyChangeEvent evt ) {
      refreshTree( );
    }
  }

  /**
   * Listener used to rebuild the accessibility tree when the window is shown or hidden.
   */
  private class ComponentVisibilityListener implements ComponentListener {

    public void componentHidden( ComponentEvent e ) {
      // Hiding and showing the window trigger a rebuild, so the panel only holds a component while
      // it is visible.
      refreshTree( );
    }


    public void componentMoved( ComponentEvent e ) {
    }


    public void componentResized( ComponentEvent e ) {
    }


    public void componentShown( ComponentEvent e ) {
      refreshTree( );
    }

  }
}
