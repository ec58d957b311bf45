/*
 * Ties the style-template machinery to the editor kit's current document. A listener on the kit's
 * "document" property activates it when a document appears: the provider reads the styled
 * document, its templates go into the container, and context tracking starts. Deactivation undoes
 * these steps in reverse when the document goes away. While active, templates can be reloaded from
 * the provider.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.model.style.StyleResolver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class StyleTemplateManager extends BaseToolkit {

	private boolean active;
	private StyleTemplateProvider provider;
	private StyleTemplateContainer container;
	private StyleTemplateTools tools;
	private ContextTrackerFactory contextTrackerFactory;
	private String defaultActionName = "Default";

	public StyleTemplateManager(XMLEditorKit editorKit) {
		super(editorKit);
		this.tools = new StyleTemplateTools(this);
		this.provider = new DynamicStyleTemplateProvider(this);
		this.container = new StyleTemplateContainer(this);
		this.contextTrackerFactory = new ContextTrackerFactory();
		active = false;
		// Only null to non-null and non-null to null transitions act; swapping one document for
		// another triggers neither activate nor deactivate.
		editorKit.addPropertyChangeListener("document", new DocumentListener());
	}

	private void activate() {
		XMLEditorKit editorKit = getEditorKit();
		provider.init(getStyleDocument(), tools, true);
		container.addTemplates(provider.getStyleTemplates());
		contextTrackerFactory.init(editorKit);
		// Set last, so reloadStyleTemplates is ignored until the templates and the context tracker
		// are in place.
		active = true;
	}

	private void deactivate() {
		// Runs the reverse of activate: the tracker is stopped first, then the provider and the
		// container are emptied.
		contextTrackerFactory.release();
		provider.release(true);
		container.clear();
		active = false;
	}

	public void reloadStyleTemplates(boolean updatePath) {
		if (active) {
			// The container is cleared before the provider is re-initialised, so templates from
			// the old sheets are not kept alongside the new ones.
			container.clear();
			provider.init(getStyleDocument(), tools, updatePath);
			container.addTemplates(provider.getStyleTemplates());
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(SystemToolkit.getSimpleClassName(getClass()));
		buf.append(" [");
		buf.append(hashCode());
		buf.append("]: ");
		List list = container.getStyleTemplates();
		for (int i = 0; i < list.size(); i++) {
			buf.append(list.get(i).toString());
			buf.append("\n");
		}
		return buf.toString();
	}

	public StyleTemplateProvider getProvider() {
		return provider;
	}

	public StyleTemplateContainer getContainer() {
		return container;
	}

	public StyleTemplateTools getTools() {
		return tools;
	}

	ContextTrackerFactory getContextTrackerFactory() {
		return contextTrackerFactory;
	}

	public String getDefaultActionName() {
		return defaultActionName;
	}

	public void setDefaultActionName(String name) {
		this.defaultActionName = name;
	}

	StyleResolver getStyleDocument() {
		return getEditorKit().getStyledDocument();
	}

	private class DocumentListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			Object oldValue = event.getOldValue();
			Object newValue = event.getNewValue();
			if (newValue == null && oldValue != null) {
				deactivate();
			}
			if (oldValue == null && newValue != null) {
				activate();
			}
		}
	}
}
