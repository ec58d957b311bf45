/*
 * Hosts a MultiView, optionally with a DocumentStructureView above it in a vertical split pane.
 * Toggling documentStructureEnabled rebuilds the layout. Enabling moves the multi view into a new
 * split pane beside a fresh structure view, and disabling tears the split down and puts the multi
 * view back alone. init and release run once per state change through the initialized flag and
 * also cover the structure view when it exists. A toggle action bound to the property and a
 * refresh action are registered for the GUI.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.action.ActionRegistry;
import com.dallator.util.action.BasicAction;
import com.dallator.util.action.ToggleAction;
import com.dallator.util.beans.JavaBean;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * WysiwygView.
 *
 */
public class WysiwygView extends JPanel implements JavaBean {
  private final static String DOCUMENT_STRUCTURE_ENABLED_KEY = "document-structure-enabled";
  private final static String REFRESH_KEY = "refresh";

  private Application application = null;
  private boolean initialized = false;
  private DocumentStructureView documentStructure;
  /**
   * While this is false, documentStructure and splitPane are null. Enabling creates both and
   * disabling clears them.
   */
  private boolean documentStructureEnabled;
  private MultiView multiView = null;
  private JSplitPane splitPane = null;
  private ActionRegistry actions = new ActionRegistry();

  /**
   * Constructs a new <code>WysiwygView</code> instance
   * with the given <code>Application</code> as its main application object.
   *
   * @param application The main <code>Application</code>.
   */
  public WysiwygView(Application application) {
    this.application = application;
    actions.put(DOCUMENT_STRUCTURE_ENABLED_KEY, new DocumentStructureAction());
    actions.put(REFRESH_KEY, new RefreshAction());
    setLayout(new BorderLayout());
    multiView = new MultiView(this.application);
    add(multiView, BorderLayout.CENTER);
  }

  public ActionRegistry getActions() {
    return actions;
  }

  public void create() {
    multiView.create();
  }

  public void init() {
    // Repeated calls do nothing until release resets the flag, and the structure view is
    // initialized only if it currently exists.
    if (!initialized) {
      multiView.init();
      if (documentStructureEnabled) {
        documentStructure.init();
      }
      initialized = true;
    }
  }

  public void release() {
    if (initialized) {
      multiView.release();
      if (documentStructureEnabled) {
        documentStructure.release();
      }
      initialized = false;
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public DocumentStructureView getDocumentStructure() {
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

  public void setDocumentStructureEnabled(boolean documentStructureEnabled) {
    if (this.documentStructureEnabled != documentStructureEnabled) {
      try {
        if (this.documentStructureEnabled) {
          if (initialized) {
            // The structure view is released only if it was initialized, which matches enabling,
            // where it is initialized only while this view is initialized.
            documentStructure.release();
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
          remove(multiView);
          documentStructure = new DocumentStructureView(application);
          splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, documentStructure, multiView);
          splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
          // The listener turns the structure view off when the divider is dragged to its minimum.
          splitPane.addPropertyChangeListener(new DividerLocationListener());
          splitPane.setDividerLocation(200);
          add(splitPane, BorderLayout.CENTER);
          if (initialized) {
            documentStructure.init();
          }
          revalidate();
          repaint();
        }
      }
      catch (Throwable e) {
        // Any failure while rebuilding is only printed. The flag still flips and the event still
        // fires below.
        e.printStackTrace();
      }
      this.documentStructureEnabled = documentStructureEnabled;
      // The old value is the negation of the new one, since this runs only when the value actually
      // changes.
      firePropertyChange("documentStructureEnabled", !this.documentStructureEnabled, this.documentStructureEnabled);
    }
  }

  public boolean isDocumentStructureEnabled() {
    return documentStructureEnabled;
  }

  private class DividerLocationListener implements PropertyChangeListener {
    /*
     * @see PropertyChangeListener.propertyChange(PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      if (event.getPropertyName().equals("dividerLocation")) {
        // The null check covers events that arrive after disabling has set splitPane to null.
        if (splitPane != null) {
          if (splitPane.getDividerLocation() == splitPane.getMinimumDividerLocation()) {
            setDocumentStructureEnabled(false);
          }
        }
      }
    }
  }

  private class DocumentStructureAction extends ToggleAction {
    public DocumentStructureAction() {
      super("Document Structure");
      setIcon(application.getIconPool().getIcon("documentStructure.gif"));
      // Ties the toggle's selected state to this view's documentStructureEnabled property.
      bindProperty(WysiwygView.this, "documentStructureEnabled");
    }
  }

  private class RefreshAction extends BasicAction {
    public RefreshAction() {
      super("Refresh");
      setIcon(application.getIconPool().getIcon("refresh.gif"));
    }
    /*
     * @see ActionListener.actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      refresh();
    }
  }

}
