/*
 * Hosts four views in a tabbed pane with tabs at the bottom (WYSIWYG, Document, Style Sheets,
 * Advanced) and keeps them in step with the application's XML source manager and XML container
 * manager. The constructor only builds the tabs and the file drop target; init() must be called
 * afterwards to register the tab and document listeners and to create the views. Each refresh
 * method reloads its view only while that view is the selected tab, and the tab change listener
 * catches up a view when the user switches to it. Switching back to WYSIWYG hands edited Document
 * text to the source manager for reloading.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.Strings;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.DocumentEvent2;
import com.dallator.xml.tools.marthainspector.DocumentListener2;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Containing all editor tabs.
 */
public class EditorTabsView extends JPanel {
  /** The current instance of {@link Application}. */
  Application application;
  /** The tabs. */
  JTabbedPane tabs;

  /** The WYSIWYG view. */
  WysiwygView wysiwygView;
  /** The document view. */
  XMLSourceView xmlSourceView;
  /** The style sheet view. */
  CSSSourceView cssSourceView;
  /** The advanced document info view. */
  DocumentInfoPanel advancedView;


  /**
   * Constructor.
   */
  public EditorTabsView(Application application) {
    this.application = application;

    setLayout( new BorderLayout() );

    tabs = new JTabbedPane();
    tabs.setTabPlacement(JTabbedPane.BOTTOM);
    add(tabs, BorderLayout.CENTER);

    // WYSIWYG first, then Document and Style Sheet.
    wysiwygView = new WysiwygView(application);
    tabs.add(wysiwygView, "WYSIWYG");
    xmlSourceView = new XMLSourceView();
    tabs.add(xmlSourceView, "Document");
    cssSourceView = new CSSSourceView(application);
    tabs.add(cssSourceView, "Style Sheets");
    advancedView = new DocumentInfoPanel(application);
    tabs.add(advancedView, "Advanced");

    // Constructing the DropTarget with the tabs component attaches it to that component, so no
    // field needs to keep the instance.
    new DropTarget(tabs, new FileDropListener());
  }


  /**
   * Add listener, documents, etc.
   */
  public void init() {
    // Listeners are registered here rather than in the constructor, so tab switches and document
    // events before init() trigger no refresh.
    tabs.addChangeListener(new TabChangeListener());

    // Listen XML Source changes like new file loaded..
    application.getXMLSourceManager().addDocumentListener(new SourceChangeListener());
    application.getXMLContainerManager().addDocumentListener(new ContainerChangeListener());

    wysiwygView.create();
    xmlSourceView.setIconPool(application.getIconPool().getIcons());
    cssSourceView.create();

    advancedView.init();
  }


  /**
   * Refresh current.
   */
  public void refresh() {
    // The indices follow the order in which the constructor adds the tabs; the title setters and
    // TabChangeListener use the same numbering, so reordering tabs means changing all of them
    // together.
    switch (tabs.getSelectedIndex()) {
    case 0:
      wysiwygView.refresh();
      break;
    case 1:
      xmlSourceView.refresh();
      break;
    case 2:
      cssSourceView.refresh();
      break;
    case 3:
      advancedView.refresh();
      break;
    default:
      break;
    }
  }


  /**
   * @return the wysiwygView
   */
  public WysiwygView getWysiwygView() {
    return wysiwygView;
  }

  public void setWysiwygTitle(String title) {
    tabs.setTitleAt(0, title);
  }

  /**
   * @return the xmlSourceView
   */
  public XMLSourceView getXmlSourceView() {
    return xmlSourceView;
  }

  public void setXmlSourceTitle(String title) {
    tabs.setTitleAt(1, title);
  }

  /**
   * @return the cssSourceView
   */
  public CSSSourceView getCssSourceView() {
    return cssSourceView;
  }

  public void setCssSourceTitle(String title) {
    tabs.setTitleAt(2, title);
  }

  /**
   * @return the advancedView
   */
  public DocumentInfoPanel getAdvancedView() {
    return advancedView;
  }

  public void setAdvancedTitle(String title) {
    tabs.setTitleAt(3, title);
  }

  final void refreshWysiwyg() {
    // do only if selected
    if (tabs.getSelectedComponent() == wysiwygView) {
      // The WYSIWYG view is only initialised once a processed container exists; with no document
      // loaded, selecting the tab leaves it as it was.
      if (application.getXMLContainerManager().getXMLContainer() != null) {
        wysiwygView.init();
      }
    }
  }


  final void refreshXmlSource() {
    if (tabs.getSelectedComponent() == xmlSourceView) {
      XMLSource xmlSource = application.getXMLSourceManager().getXMLSource();
      if (xmlSource != null) {
        // Line breaks are converted to Strings.NEWLINE before the text reaches the source view.
        String document = Strings.replaceLineBreaks(xmlSource
            .getDocument(), Strings.NEWLINE);
        xmlSourceView.init(document);
      }
    }
  }


  final void refreshCssSource() {
    if (tabs.getSelectedComponent() == cssSourceView) {
      ProcessingResult xmlContainer = application.getXMLContainerManager().getXMLContainer();
      if (xmlContainer != null) {
        cssSourceView.init(xmlContainer);
      }
    }
  }


  final void refreshAdvanced() {
    if (tabs.getSelectedComponent() == advancedView) {
      XMLSource xmlSource = application.getXMLSourceManager().getXMLSource();
      ProcessingResult xmlContainer = application.getXMLContainerManager().getXMLContainer();
      // Both values are required because DocumentInfoPanel.load reads the source attributes and
      // the processing result; load builds its content only once until release() is called, so
      // reselecting the tab does not rebuild it.
      if (xmlSource != null && xmlContainer != null) {
        advancedView.load(xmlSource, xmlContainer);
      }
    }
  }


  final class TabChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent event) {
      switch (tabs.getSelectedIndex()) {
      case 0:
        // WYSIWYG viewed
        if (xmlSourceView.hasChanged()) {
          // Edited Document text is reloaded through the source manager instead of refreshing
          // WYSIWYG directly, and the view is then marked unchanged so the next switch does not
          // reload the same text again.
          application.getXMLSourceManager().reload(xmlSourceView.getText());
          xmlSourceView.markAsUnchanged();
        } else {
          refreshWysiwyg();
        }
        break;
      case 1:
        // Document viewed
        if (!xmlSourceView.hasChanged()) {
          refreshXmlSource();
        }
        // Focus is requested later on the event thread, after the tab switch has finished.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            xmlSourceView.getTextArea().requestFocus();
          }
        });
        break;
      case 2:
        // Style Sheets viewed
        refreshCssSource();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            cssSourceView.getTextArea().requestFocus();
          }
        });
        break;
      case 3:
        // Advanced viewed
        refreshAdvanced();
        break;
      default:
          break;
      }
    }
  }


  final class FileDropListener implements DropTargetListener {


    /**
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent event) {
      if (!isDragAcceptable(event)) {
        event.rejectDrag();
      }
    }


    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent event) {
    }


    /**
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent event) {
    }


    /**
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent event) {
      if (!isDragAcceptable(event)) {
        event.rejectDrag();
      }
    }


    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent event) {
      if (!isDropAcceptable(event)) {
        event.rejectDrop();
        return;
      }

      // The drop is accepted as a copy before the data is read, whichever of copy or move the user
      // chose.
      event.acceptDrop(DnDConstants.ACTION_COPY);

      Transferable transferable = event.getTransferable();

      // Only the file list flavor is handled; an exception while loading is printed and the loop
      // goes on, and dropComplete(true) is reported even when no file was loaded.
      DataFlavor[] flavors = transferable.getTransferDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        DataFlavor nextFlavor = flavors[i];
        try {
          if (nextFlavor.equals(DataFlavor.javaFileListFlavor)) {
            List<File> list = (List<File>) transferable
                .getTransferData(nextFlavor);
            Iterator<File> iterator = list.iterator();
            while (iterator.hasNext()) {
              File file = iterator.next();
              application.getXMLSourceManager().load(file.toURI().toURL(), true);
              // Only the first file of a multi-file drop is loaded.
              break; // only drop the first document.
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      event.dropComplete(true);
    }


    public boolean isDragAcceptable(DropTargetDragEvent event) {
      // A drag is accepted when its action includes copy or move, so a link-only drag is rejected.
      return ((event.getDropAction() & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE)) != 0);
    }


    public boolean isDropAcceptable(DropTargetDropEvent event) {
      return ((event.getDropAction() & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE)) != 0);
    }
  }


  final class SourceChangeListener implements DocumentListener2 {
    public void onDocumentEvent(DocumentEvent2 event) {
      // Type 1 is handled as a load and type 4 as an unload, as the case comments say; any other
      // type is ignored.
      switch (event.getType()) {
        case 1: {
          // document loaded
          refreshXmlSource();
        }
        break;
        case 4: {
          // document unloaded
          xmlSourceView.release();
        }
        break;
          default:
          break;
      }

    }
  }


  final class ContainerChangeListener implements DocumentListener2 {
    public void onDocumentEvent(DocumentEvent2 event) {
      switch (event.getType()) {
        case 1: {
          // document loaded
          refreshWysiwyg();
          // Each of these three refreshes acts only on the currently selected tab, so at most one
          // view reloads here.
          refreshCssSource();
          refreshAdvanced();
        }
        break;
        case 4: {
          // document unloaded
          wysiwygView.release();
          cssSourceView.release();
          // release() clears the panel's initialized flag, so the next load builds the Advanced
          // content again for the new document.
          advancedView.release();
        }
        break;
        default:
          break;
      }

    }
  }
}
