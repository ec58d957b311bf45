/*
 * Shows two EditPanels, the first built with false and the second with true, either one at a time
 * or side by side in a horizontal split pane, chosen by an integer view mode. The constructor
 * builds both panels and registers the mode, menu and page-box actions in a pool. create() sets
 * the action icons, creates the panels, binds the marker and locale properties to their view
 * panels and installs focus tracking. Nothing is rendered until init() sets the initialized flag
 * and attaches a DOM click listener; release() undoes this. Every mode change goes through
 * setViewMode, which moves components and re-renders; currentViewPanel records which view panel
 * clicks are resolved against.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.action.ActionPool;
import com.dallator.util.action.ActionProperties;
import com.dallator.util.action.BooleanBeanAction;
import com.dallator.util.action.IntBeanAction;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.beans.ArrayFormat;
import com.dallator.util.swing.ComponentProvider;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class MultiView extends JPanel implements ComponentProvider, JavaBean {
  /**
   * Keys under which the actions are stored in the pool returned by getActions().
   */
  private static final String PRIMARY_VIEW_KEY = "view-mode-primary";
  private static final String SECONDARY_VIEW_KEY = "view-mode-secondary";
  private static final String BOTH_VIEW_KEY = "view-mode-both";
  private static final String MENU_KEY = "view-mode-menu";
  private static final String PAGE_BOXES_KEY = "show-pdf-page-boxes";

  /**
   * Mode values; setViewMode clamps any input into the range 0 to 2.
   */
  public static final int PRIMARY_MODE = 0;
  public static final int SECONDARY_MODE = 1;
  public static final int BOTH_MODE = 2;

  /**
   * Names are indexed by mode value, so index 0 is the PDF preview and index 2 is both views.
   */
  public static final ArrayFormat VIEW_MODE_NAMES = new ArrayFormat(new String[]{"PDF Preview", "Browser View", "Both"});


  private Application application = null;
  /**
   * Set by init() and cleared by release(); refreshRender does nothing while it is false.
   */
  private boolean initialized;
  private ActionPool actions = new ActionPool();
  private ViewModeAction primaryAction;
  private ViewModeAction secondaryAction;
  private ViewModeAction bothAction;
  private Action menuAction;
  private Action pageBoxesAction;
  private ProcessingResult xmlContainer = null;
  private JPanel container = null;
  private JSplitPane splitPane = null;
  /**
   * Starts as the first panel's view; single modes and focus changes update it, while Both mode
   * leaves it to focus alone.
   */
  private ViewPanel currentViewPanel = null;
  private EditPanel editPanel1 = null;
  private EditPanel editPanel2 = null;
  private ClickListener clickListener;
  private boolean elementMarkerEnabled = true;
  private boolean elementMarkerAutoUpdate = true;
  private boolean elementMarkerBlinkEnabled;

  private boolean contextMenuEnabled;
  private boolean hyperlinksEnabled;
  /**
   * Starts as PRIMARY_MODE to match the constructor, which adds only editPanel1 to the container.
   */
  private int viewMode = PRIMARY_MODE;
  private boolean continuousLayout = true;
  private boolean showPDFPageBoxes;

  public MultiView(Application application) {
    this.application = application;

    // Each view-mode action binds itself to this bean's viewMode property when it is constructed.
    primaryAction = new PdfPreviewAction();
    actions.putAction(PRIMARY_VIEW_KEY, primaryAction);
    secondaryAction = new BrowserViewAction();
    actions.putAction(SECONDARY_VIEW_KEY, secondaryAction);
    bothAction = new BothViewAction();
    actions.putAction(BOTH_VIEW_KEY, bothAction);
    menuAction = new ViewMenuAction();
    actions.putAction(MENU_KEY, menuAction);
    pageBoxesAction = new PdfPageBoxesAction();
    actions.putAction(PAGE_BOXES_KEY, pageBoxesAction);

    setLayout(new BorderLayout());
    container = new JPanel();
    container.setLayout(new BorderLayout());
    // A zero minimum size lets the enclosing layout shrink the container completely.
    container.setMinimumSize(new Dimension(0, 0));
    add(container, BorderLayout.CENTER);

    // Only editPanel1 is added here; editPanel2 stays detached until the mode leaves PRIMARY_MODE.
    editPanel1 = new EditPanel(application, false);
    editPanel1.setCaption("PDF Preview");
    container.add(editPanel1, BorderLayout.CENTER);
    editPanel2 = new EditPanel(application, true);
    editPanel2.setCaption("Browser View");

    currentViewPanel = editPanel1.getViewPanel();
  }

  public ActionPool getActions() {
    return actions;
  }

  // Element-Marker

  public void setElementMarkerEnabled(boolean elementMarkerEnabled) {
    // Fires only on a real change, so the old value is always the negation of the new one.
    if (elementMarkerEnabled != this.elementMarkerEnabled) {
      this.elementMarkerEnabled = elementMarkerEnabled;
      firePropertyChange("elementMarkerEnabled", !elementMarkerEnabled, elementMarkerEnabled);
    }
  }

  public boolean getElementMarkerEnabled() {
    return elementMarkerEnabled;
  }

  public void setElementMarkerAutoUpdate(boolean elementMarkerAutoUpdate) {
    if (elementMarkerAutoUpdate != this.elementMarkerAutoUpdate) {
      this.elementMarkerAutoUpdate = elementMarkerAutoUpdate;
      firePropertyChange("elementMarkerAutoUpdate", !elementMarkerAutoUpdate, elementMarkerAutoUpdate);
    }
  }

  public boolean getElementMarkerAutoUpdate() {
    return elementMarkerAutoUpdate;
  }

  public void setElementMarkerBlinkEnabled(boolean elementMarkerBlinkEnabled) {
    if (elementMarkerBlinkEnabled != this.elementMarkerBlinkEnabled) {
      this.elementMarkerBlinkEnabled = elementMarkerBlinkEnabled;
      firePropertyChange("elementMarkerBlinkEnabled", !elementMarkerBlinkEnabled, elementMarkerBlinkEnabled);
    }
  }

  public boolean getElementMarkerBlinkEnabled() {
    return elementMarkerBlinkEnabled;
  }


  // View-Modes

  public void setViewMode(int viewMode) {
    // Out-of-range values are pinned to the nearest mode, for example -3 becomes 0 and 7 becomes
    // 2.
    viewMode = Math.min(Math.max(viewMode, PRIMARY_MODE), BOTH_MODE);
    if (viewMode != this.viewMode) {
      int oldViewMode = this.viewMode;
      this.viewMode = viewMode;
      // Failures while rearranging are only printed, and viewMode has already been updated, so the
      // change event below still fires.
      try {
        updateModeIcon();
        // Closes the view that is about to be hidden; entering Both mode closes neither view.
        if (viewMode == SECONDARY_MODE) {
          editPanel1.getViewPanel().close();
        }
        else if (viewMode == PRIMARY_MODE) {
          editPanel2.getViewPanel().close();
        }
        // Removes whatever the old mode showed; leaving Both mode also discards the split pane, so
        // a fresh one is built on each entry.
        if (oldViewMode == PRIMARY_MODE) {
          container.remove(editPanel1);
        }
        else if (oldViewMode == BOTH_MODE) {
          splitPane.remove(editPanel1);
          splitPane.remove(editPanel2);
          container.remove(splitPane);
          splitPane = null;
        }
        else if (oldViewMode == SECONDARY_MODE) {
          container.remove(editPanel2);
        }

        if (viewMode == PRIMARY_MODE) {
          container.add(editPanel1, BorderLayout.CENTER);
        }
        else if (viewMode == BOTH_MODE) {
          // editPanel2 goes on the left and editPanel1 on the right, with the divider starting at
          // 500 pixels.
          splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
          splitPane.addPropertyChangeListener(new DividerLocationListener());
          splitPane.setRightComponent(editPanel1);
          splitPane.setLeftComponent(editPanel2);
          splitPane.setContinuousLayout(continuousLayout);
          splitPane.setDividerLocation(500);
          splitPane.setFocusable(false);
          splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
          container.add(splitPane, BorderLayout.CENTER);
        }
        else if (viewMode == SECONDARY_MODE) {
          container.add(editPanel2, BorderLayout.CENTER);
        }

        // In Both mode this keeps whichever view panel was current before.
        syncCurrentViewPanel();
        container.revalidate();
        container.repaint();
        // Leaving Both mode needs no render because the remaining view was already initialized
        // there; every other change, for example PRIMARY to SECONDARY, has to render the newly
        // shown view.
        if (oldViewMode != BOTH_MODE) {
          refreshRender();
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      // Fired outside the try, so bound actions and listeners see the new mode even if the layout
      // change failed.
      firePropertyChange("viewMode", oldViewMode, viewMode);
    }
  }

  public int getViewMode() {
    return viewMode;
  }

  private void updateModeIcon() {
    // The menu action's icon always shows the current mode, using the same images that create()
    // gives the three mode actions.
    if (viewMode == PRIMARY_MODE) {
      ActionProperties.setSmallIcon(menuAction, application.getIconPool().getIcon("primaryView.gif"));
    }
    else if (viewMode == SECONDARY_MODE) {
      ActionProperties.setSmallIcon(menuAction, application.getIconPool().getIcon("secondaryView.gif"));
    }
    else if (viewMode == BOTH_MODE) {
      ActionProperties.setSmallIcon(menuAction, application.getIconPool().getIcon("bothView.gif"));
    }
  }

  public void create() {
    // Icons are set here rather than in the constructor, since they come from the application's
    // icon pool.
    ActionProperties.setSmallIcon(actions.getAction(PRIMARY_VIEW_KEY), application.getIconPool().getIcon("primaryView.gif"));
    ActionProperties.setSmallIcon(actions.getAction(SECONDARY_VIEW_KEY), application.getIconPool().getIcon("secondaryView.gif"));
    ActionProperties.setSmallIcon(actions.getAction(BOTH_VIEW_KEY), application.getIconPool().getIcon("bothView.gif"));
    updateModeIcon();

    editPanel1.create();
    editPanel2.create();

    // These bindings push the marker flags from this bean to both views' element markers, so one
    // setter call here affects both panels.
    new PropertyBinding(this, "elementMarkerEnabled", editPanel1.getViewPanel().getElementMarker(), "enabled", 3);
    new PropertyBinding(this, "elementMarkerEnabled", editPanel2.getViewPanel().getElementMarker(), "enabled", 3);
    new PropertyBinding(this, "elementMarkerBlinkEnabled", editPanel1.getViewPanel().getElementMarker(), "blinkEnabled", 3);
    new PropertyBinding(this, "elementMarkerBlinkEnabled", editPanel2.getViewPanel().getElementMarker(), "blinkEnabled", 3);

    // Both view panels follow the locale of the application's language manager.
    new PropertyBinding(application.getLanguageManager(), "locale", editPanel1.getViewPanel(), "locale", 3);
    new PropertyBinding(application.getLanguageManager(), "locale", editPanel2.getViewPanel(), "locale", 3);

    // Focus makes the clicked-into view current, which is the only way the current view changes
    // while both views are visible.
    editPanel1.getViewPanel().addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        currentViewPanel = editPanel1.getViewPanel();
      }

      public void focusLost(FocusEvent e) {
      }
    });
    editPanel2.getViewPanel().addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        currentViewPanel = editPanel2.getViewPanel();
      }

      public void focusLost(FocusEvent e) {
      }
    });
  }

  public void setContextMenuEnabled(boolean contextMenuEnabled) {
    if (contextMenuEnabled != this.contextMenuEnabled) {
      this.contextMenuEnabled = contextMenuEnabled;
      // The old value is taken from the field after assignment, which is still the negation of the
      // new value.
      firePropertyChange("contextMenuEnabled", !this.contextMenuEnabled, this.contextMenuEnabled);
    }
  }

  public boolean getContextMenuEnabled() {
    return contextMenuEnabled;
  }

  public void setHyperlinksEnabled(boolean hyperlinksEnabled) {
    if (hyperlinksEnabled != this.hyperlinksEnabled) {
      this.hyperlinksEnabled = hyperlinksEnabled;
      firePropertyChange("hyperlinksEnabled", !this.hyperlinksEnabled, this.hyperlinksEnabled);
    }
  }

  public boolean getHyperlinksEnabled() {
    return hyperlinksEnabled;
  }

  public void setContinuousLayout(boolean continuousLayout) {
    if (continuousLayout != this.continuousLayout) {
      this.continuousLayout = continuousLayout;
      try {
        // If no split pane exists, the stored flag is applied when Both mode next builds one.
        if (splitPane != null) {
          splitPane.setContinuousLayout(this.continuousLayout);
        }
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
      firePropertyChange("continuousLayout", !continuousLayout, continuousLayout);
    }
  }

  public boolean getContinuousLayout() {
    return continuousLayout;
  }

  public void setShowPDFPageBoxes(boolean showPDFPageBoxes) {
    if (showPDFPageBoxes != this.showPDFPageBoxes) {
      this.showPDFPageBoxes = showPDFPageBoxes;
      try {
        // Applied to both view roots whatever the mode, so a view that becomes visible later
        // already has the setting.
        editPanel1.getViewPanel().getViewRoot().setShowPDFPageBoxes(this.showPDFPageBoxes);
        editPanel2.getViewPanel().getViewRoot().setShowPDFPageBoxes(this.showPDFPageBoxes);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      firePropertyChange("showPDFPageBoxes", !showPDFPageBoxes, showPDFPageBoxes);
    }
  }

  public boolean getShowPDFPageBoxes() {
    return showPDFPageBoxes;
  }

  /**
   * Returns the same object as getEditPanel1; getViewPanel2 likewise matches getEditPanel2.
   */
  public EditPanel getViewPanel1() {
    return editPanel1;
  }

  public EditPanel getViewPanel2() {
    return editPanel2;
  }

  private void syncCurrentViewPanel() {
    // Both mode is not handled, so the focus-tracked panel stays current there.
    if (viewMode == PRIMARY_MODE) {
      currentViewPanel = editPanel1.getViewPanel();
    }
    else if (viewMode == SECONDARY_MODE) {
      currentViewPanel = editPanel2.getViewPanel();
    }
  }

  public void init() {
    // Repeated calls do nothing until release(); the flag is set before rendering because
    // refreshRender checks it.
    if (!initialized) {
      try {
        initialized = true;
        xmlContainer = application.getXMLContainerManager().getXMLContainer();
        // Clicks in the loaded document reach ClickListener during the bubbling phase, since
        // useCapture is false.
        EventTarget eventTarget = application.getXMLContainerManager().getXMLContainer().getDocument();
        clickListener = new ClickListener();
        eventTarget.addEventListener("click", clickListener, false);
        refreshRender();

        // Init JavaScript:
        application.initJavaScript();
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  public void release() {
    // Does the reverse of init(): stops JavaScript, detaches the click listener from the
    // container's document, then closes both views and clears their element markers.
    if (initialized) {
      initialized = false;
      application.releaseJavaScript();
      xmlContainer = null;
      application.getXMLContainerManager().getXMLContainer().getDocument().removeEventListener("click", clickListener, false);
      clickListener = null;
      editPanel1.getViewPanel().close();
      editPanel1.getViewPanel().getElementMarker().clear();
      editPanel2.getViewPanel().close();
      editPanel2.getViewPanel().getElementMarker().clear();
    }
  }

  public void refresh() {
    // Refreshes both panels with argument 0 whatever the current mode.
    editPanel1.getViewPanel().refresh(0);
    editPanel2.getViewPanel().refresh(0);
  }

  // --> implement ComponentProvider

  public int getCount() {
    // The two panels are always offered as items 0 and 1; getItem returns null for any other
    // index.
    return 2;
  }

  public Component getItem(int itemIndex) {
    switch (itemIndex) {
      case 0:
        return editPanel1;
      case 1:
        return editPanel2;
      default:
        return null;
    }
  }

  //

  public ViewPanel getCurrentViewPanel() {
    return currentViewPanel;
  }

  public EditPanel getEditPanel1() {
    return editPanel1;
  }

  public EditPanel getEditPanel2() {
    return editPanel2;
  }

  /**
   * Renders only the visible views: PRIMARY initializes editPanel1, SECONDARY initializes
   * editPanel2, and Both initializes editPanel2 and then editPanel1.
   */
  private void refreshRender() {
    if (initialized) {
      long ms = System.currentTimeMillis();

      // Fetches the container from the manager each time, so a newly loaded document is picked up.
      xmlContainer = application.getXMLContainerManager().getXMLContainer();

      if (viewMode != PRIMARY_MODE) {
        editPanel2.getViewPanel().init(xmlContainer);
      }
      if (viewMode != SECONDARY_MODE) {
        editPanel1.getViewPanel().init(xmlContainer);
      }

      // Reports the elapsed wall time, for example a start at 1000 ms and an end at 1250 ms shows
      // Render Time: 250 ms.
      application.getMainFrame().getStatusBar().setMessage("Render Time: " + (System.currentTimeMillis() - ms) + " ms");
      syncCurrentViewPanel();
    }
  }

  // View-Mode-Actions //////////////////////////////////////////////////////////

  private class ViewModeAction extends IntBeanAction {
    public ViewModeAction(String name, int viewMode) {
      super(name);
      setNewValue(viewMode);
      bindProperty(MultiView.this, "viewMode");
    }
  }

  private class PdfPreviewAction extends ViewModeAction {
    public PdfPreviewAction() {
      super("PDF Preview", PRIMARY_MODE);
    }
  }

  private class BrowserViewAction extends ViewModeAction {
    public BrowserViewAction() {
      super("Browser View", SECONDARY_MODE);
    }
  }

  private class BothViewAction extends ViewModeAction {
    public BothViewAction() {
      super("Both", BOTH_MODE);
    }
  }

  /**
   * Builds a new popup on every call, listing the Browser View, Both and PDF Preview check boxes,
   * each tied to its action's SelectedState.
   */
  private class ViewMenuAction extends StateAction {
    public ViewMenuAction() {
      super("View Mode");
      setLongDescription("Select the visible views");
    }

    public void actionPerformed(ActionEvent e) {
      JPopupMenu menu = new JPopupMenu();

      JCheckBoxMenuItem item = new JCheckBoxMenuItem(secondaryAction);
      ActionProperties.bindButton(secondaryAction, "SelectedState", item);
      menu.add(item);
      item = new JCheckBoxMenuItem(bothAction);
      ActionProperties.bindButton(bothAction, "SelectedState", item);
      menu.add(item);
      item = new JCheckBoxMenuItem(primaryAction);
      ActionProperties.bindButton(primaryAction, "SelectedState", item);
      menu.add(item);

      // The event source must be a JComponent, since it is cast so the menu can be placed just
      // below it.
      JComponent comp = (JComponent) e.getSource();
      menu.show(comp, 0, comp.getHeight());
    }
  }

  // PDF-Page-Boxes-Action //////////////////////////////////////////////////////

  private class PdfPageBoxesAction extends BooleanBeanAction {
    public PdfPageBoxesAction() {
      super("Show PDF Page Boxes");
      setSmallIcon(application.getIconPool().getIcon("pdfPageBoxes.gif"));
      setLongDescription("Toggles display of Media-, Crop-, Bleed-, Trim- and Art-Box.");
      bindProperty(MultiView.this, "showPDFPageBoxes");
    }
  }

  // DividerLocationListener ////////////////////////////////////////////////////

  private class DividerLocationListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // The null check ignores events that arrive after Both mode has dropped its split pane.
      if (e.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY) && splitPane != null) {
        // Dragging the divider fully left hides editPanel2 and switches to the PDF-only mode;
        // dragging it fully right switches to the browser-only mode.
        if (splitPane.getDividerLocation() == splitPane.getMinimumDividerLocation()) {
          setViewMode(PRIMARY_MODE);
        }
        else if (splitPane.getDividerLocation() == splitPane.getMaximumDividerLocation()) {
          setViewMode(SECONDARY_MODE);
        }
      }
    }
  }

  // ClickListener //////////////////////////////////////////////////////////////

  private class ClickListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        // In DOM mouse events, button 0 is the primary button, so only primary clicks select a
        // box, and only while the document structure view is enabled.
        if (application.getWysiwygView().isDocumentStructureEnabled()
            && ((MouseEventImpl) event).getButton() == 0) {
          // The clicked node is looked up in the current view panel's box tree, so in Both mode
          // the view that last had focus decides.
          application.getWysiwygView().getDocumentStructure().selectViewBox(
              getCurrentViewPanel().getViewRoot().findBoxView((org.w3c.dom.Node) event.getTarget()));
        }
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }
}
