/*
 * Wraps a MultiView in a panel that can optionally split it with a document structure inspector
 * placed above it. The init/release pair, guarded by the initialized flag, loads and unloads the
 * MultiView and, when enabled, the inspector. Turning the structure on while initialized loads the
 * new inspector at once. The actions pool exposes a toggle bound to documentStructureEnabled and a
 * refresh action; dragging the split divider to its minimum position also turns the structure off.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.action.ActionPool;
import com.dallator.util.action.BooleanBeanAction;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.JavaBean;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

public class WysiwygView extends JPanel implements JavaBean {
	private static final String ACTION_DOCUMENT_STRUCTURE = "document-structure-enabled";
	private static final String ACTION_REFRESH = "refresh";

	private Application application = null;

	private boolean initialized = false;

	/**
	 * documentStructure and splitPane are non-null only while documentStructureEnabled is true;
	 * they are rebuilt each time the structure is turned on.
	 */
	private InspectorPanel documentStructure;
	private boolean documentStructureEnabled;
	private MultiView multiView = null;
	private JSplitPane splitPane = null;

	private ActionPool actions = new ActionPool();

	private class DividerLocationListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The null check matters because this listener stays attached to a split pane that has
			// already been dropped when the structure is turned off.
			if (event.getPropertyName().equals("dividerLocation") && splitPane != null) {
				if (splitPane.getDividerLocation() == splitPane
					.getMinimumDividerLocation()) {
					setDocumentStructureEnabled(false);
				}
			}
		}
	}

	private class DocumentStructureAction extends BooleanBeanAction {
		public DocumentStructureAction() {
			super("Document Structure");
			setSmallIcon(application.getIconPool().getIcon("documentStructure.gif"));
			// The bean action reads and writes the property through its name, so it depends on the
			// isDocumentStructureEnabled/setDocumentStructureEnabled pair keeping that name.
			bindProperty(WysiwygView.this, "documentStructureEnabled");
		}
	}

	private class RefreshAction extends StateAction {
		public RefreshAction() {
			super("Refresh");
			setSmallIcon(application.getIconPool().getIcon("refresh.gif"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			refresh();
		}
	}

	public WysiwygView(Application application) {
		super();

		this.application = application;

		actions.putAction(ACTION_DOCUMENT_STRUCTURE, new DocumentStructureAction());
		actions.putAction(ACTION_REFRESH, new RefreshAction());

		setLayout(new BorderLayout());

		multiView = new MultiView(this.application);
		add(multiView, BorderLayout.CENTER);
	}

	public ActionPool getActions() {
		return actions;
	}

	public void create() {
		multiView.create();
	}

	/**
	 * Repeated calls do nothing until release() resets the flag.
	 */
	public void init() {
		if (!initialized) {
			multiView.init();

			if (documentStructureEnabled) {
				documentStructure.load();
			}
			initialized = true;
		}
	}

	public void release() {
		if (initialized) {
			multiView.release();

			if (documentStructureEnabled) {
				documentStructure.unload();
			}
			initialized = false;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public InspectorPanel getDocumentStructure() {
		return documentStructure;
	}

	public MultiView getMultiView() {
		return multiView;
	}

	public void refresh() {
		if (documentStructureEnabled) {
			documentStructure.refresh();
		}
		multiView.refresh();
	}

	/**
	 * Turning the structure off unloads the inspector (only if initialized), dismantles the split
	 * pane and puts the MultiView back in the centre. Turning it on builds a new inspector and a
	 * vertical split pane with the inspector on top and the divider at 200 pixels. Errors are
	 * printed, but the flag is still set and the event still fired.
	 */
	public void setDocumentStructureEnabled(boolean b) {
		if (this.documentStructureEnabled != b) {
			try {
				if (this.documentStructureEnabled) {
					if (initialized) {
						documentStructure.unload();
					}
					splitPane.remove(documentStructure);
					splitPane.remove(multiView);
					remove(splitPane);

					splitPane = null;
					documentStructure = null;

					add(multiView, BorderLayout.CENTER);
					revalidate();
					repaint();
				}
				else {
					// A component can have only one parent, so the MultiView is removed here
					// before the split pane takes it.
					remove(multiView);

					documentStructure = new InspectorPanel(application);

					splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
						documentStructure , multiView);
					splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
					splitPane.addPropertyChangeListener(new DividerLocationListener());
					splitPane.setDividerLocation(200);
					add(splitPane, BorderLayout.CENTER);

					if (initialized) {
						documentStructure.load();
					}

					revalidate();
					repaint();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}

			this.documentStructureEnabled = b;
			// The old value is always the opposite of the new one, because the flag has just
			// changed.
			firePropertyChange("documentStructureEnabled", !documentStructureEnabled,
				documentStructureEnabled);
		}
	}

	public boolean isDocumentStructureEnabled() {
		return documentStructureEnabled;
	}
}
