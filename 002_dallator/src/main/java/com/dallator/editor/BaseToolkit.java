package com.dallator.editor;

import com.dallator.edf.caret.Caret;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.xml.core.view.css.ViewRoot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class BaseToolkit extends BeanObject {
	
	public final static String COMPONENT_PROPERTY = "component"; //$NON-NLS-1$

	private final XMLEditorKit editorKit;
	
	private ComponentHost component;

	private Log log = new Log();
	
	/**
	 * Creates a new toolkit bound to the specified kit.
	 * 
	 * The kit may be <code>null</code>; in this case no logger binding and
	 * no component tracking is set up.
	 */
	public BaseToolkit(XMLEditorKit editorKit) {
		// A null kit is allowed, but then syncComponent must not be called: it dereferences
		// editorKit, and getViewRoot would fail on the null component.
		this.editorKit = editorKit;
		if (editorKit != null) {
			// Keeps this toolkit's log bound to the kit's log, so a logger set on the kit reaches
			// every toolkit.
			new PropertyBinding(log, "logger", editorKit.getLog(), "logger",
					2);
			// Copies the kit's current component before the listener is registered, so a toolkit
			// made after the component was set still starts in sync.
			syncComponent();
			editorKit.addPropertyChangeListener(COMPONENT_PROPERTY,
					new ComponentChangeListener());
		}
	}

	/**
	 * Returns the editor kit which is bound to the toolkit. 
	 */
	public final XMLEditorKit getEditorKit() {
		return editorKit;
	}
	
	public Log getLog(){
		return log;
	}
	
	final void syncComponent(){
		setComponent(editorKit.getComponent());
	}
	
	private final void setComponent(ComponentHost component){
		// Reference comparison; an event fires only when a different component instance is set,
		// and old and new values are passed as they were.
		if (component != this.component) {
			ComponentHost oldComponent = this.component;
			this.component = component;
			firePropertyChange(COMPONENT_PROPERTY, oldComponent, this.component);
		}
	}
	
	public final ComponentHost getComponent(){
		return component;
	}
	
	public final ViewRoot getViewRoot(){
		// Throws if no component has been set, for example when the kit was null.
		return component.getViewRoot();
	}
	public final Caret getCaret(){
		if (editorKit != null){
			return editorKit.getCaret();
		}
		return null;
	}

	final class ComponentChangeListener implements PropertyChangeListener {

		/**
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			syncComponent();
		}

	}

}
