package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.xml.core.view.css.ViewRoot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The <code>BaseToolkit</code> class provides the fundamental features
 * needed for toolkit operations in conjunction with EDF, especially the
 * references to editor-kit and caret. Further, it provides support for
 * changes on certain properties.
 */
public class BaseToolkit extends BeanObject {
  //-------------------------------------------------------------------
  // Constants

  public static final String COMPONENT_PROPERTY_NAME = "component";

  //////////////////////////////////////////////////////////////////////////////
  // Fields

  private final XMLEditorKit editorKit;

  /**
   * Mirrors the editor kit's component and stays null when there is no editor kit.
   */
  private EditorComponent component;

  private Log log = new Log();


  //-------------------------------------------------------------------
  // Constructors

  /**
   * Creates a new instance of BaseToolkit. If the constructor is provided with
   * a non-null editor-kit instance, the logger of this toolkit is synchronized
   * with the logger of the editor-kit.
   */
  public BaseToolkit(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
    if (editorKit != null) {
      // Keeps this toolkit's logger in step with the editor kit's logger.
      new BeanPropertySynchronizer(log, "logger", editorKit.getLog(), "logger", 2);
      // The component is copied before the listener is added, so the toolkit starts with the kit's
      // current component and then follows later changes.
      syncComponent();
      editorKit.addPropertyChangeListener(COMPONENT_PROPERTY_NAME, new ComponentListener());
    }
  }



  //-------------------------------------------------------------------
  // Methods

  /**
   * Gets the editor-kit instance that has been provided as argument for
   * constructing this instance.
   */
  public final XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Gets the log instance of this toolkit.
   */
  public Log getLog() {
    return log;
  }

  /**
   * Requires a non-null editor kit; it is only called when one was given.
   */
  final void syncComponent() {
    setComponent(editorKit.getComponent());
  }

  /**
   * Fires a change only when the reference actually differs, so listeners are not notified again
   * for the same component.
   */
  private final void setComponent(final EditorComponent component) {
    if (component != this.component) {
      final EditorComponent oldTable = this.component;
      this.component = component;
      firePropertyChange(COMPONENT_PROPERTY_NAME, oldTable, this.component);
    }
  }

  /**
   * Gets the working component used by this toolkit. The component
   * reference is provided by the associated editor-kit instance.
   */
  public final EditorComponent getComponent() {
    return component;
  }

  /**
   * Provides direct access to the underlying view root.
   */
  public final ViewRoot getViewRoot() {
    // Throws NullPointerException while no component is set.
    return component.getViewRoot();
  }

  /**
   * Gets the caret instance currently in use. This is the caret of this toolkit
   * object's associated editor-kit instance. 
   */
  public final Caret getCaret() {
    return (editorKit != null) ? editorKit.getCaret() : null;
  }


  //-------------------------------------------------------------------
  // Classes

  final class ComponentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      syncComponent();
    }
  }


}
