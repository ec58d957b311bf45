/*
 * Loads one XML document at a time on a background thread and reports each step to
 * DocumentListener2 listeners. load closes any loaded document, moves state from idle to loading,
 * and starts a LoadThread. That thread configures a DocumentLoader2 from this bean's settings,
 * processes the source, wires the document's undoable edits into the shared UndoManager, and ends
 * in loaded or idle. fireEvent delivers every event on the Swing event thread. The class also
 * builds the action pool, most of whose actions forward to the application's XML source manager,
 * plus popup menus for multi-step undo and redo.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.util.UndoManager;
import com.dallator.util.action.ActionPool;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.IndexedStrings;
import com.dallator.util.beans.ArrayFormat;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.ListenerList;
import com.dallator.util.swing.ListSelectionMenu;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.tools.marthainspector.gui.ViewPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class XMLContainerManager extends BeanObject {

  /**
   * load moves state from IDLE to LOADING. LoadThread.run ends it in LOADED, or back in IDLE on
   * cancel or failure. close moves LOADED to IDLE.
   */
  public static final int STATE_IDLE= 0;
  public static final int STATE_LOADING= 1;
  public static final int STATE_LOADED= 2;

  /**
   * Event codes carried in DocumentEvent2 to DocumentListener2; they are separate from the STATE_
   * constants.
   */
  public static final int EVENT_LOAD_STARTED= 0;
  public static final int EVENT_LOADED= 1;
  public static final int EVENT_LOAD_CANCELLED= 2;
  public static final int EVENT_LOAD_FAILED= 3;
  public static final int EVENT_CLOSED= 4;
  public static final int EVENT_DOCUMENT_CHANGED= 5;

  public static final int TIMEOUT_MILLIS= 1000;

  public static final String OPEN_ACTION= "open";
  public static final String OPEN_URL_ACTION= "open-url";
  public static final String OPEN_SAMPLE_ACTION= "open-sample";
  public static final String CANCEL_ACTION= "cancel";
  public static final String RELOAD_ACTION= "reload";
  public static final String SAVE_ACTION= "save";
  public static final String SAVE_AS_ACTION= "save-as";
  public static final String CLOSE_ACTION= "close";
  public static final String LOAD_URL_ACTION= "load-url";
  public static final String HOME_PAGE_ACTION= "home-page";
  public static final String BACK_ACTION= "back";
  public static final String FORWARD_ACTION= "forward";
  public static final String PRINT_ACTION= "print";
  public static final String UNDO_ACTION= "undo";
  public static final String REDO_ACTION= "redo";
  public static final String GRAMMAR_POOL_VIEWER_ACTION= "grammar-pool-viewer";


  private Application application= null;

  private ListenerList documentListeners= new ListenerList();

  /**
   * Written by load and close on the caller's thread and by LoadThread when a load finishes.
   */
  private int state= STATE_IDLE;
  /**
   * Non-null from the start of a load until run clears it as its last step.
   */
  private LoadThread loadThread= null;
  /**
   * Set only by a load that finished without being stopped; cleared by close.
   */
  private ProcessingResult xmlContainer= null;

  /**
   * One manager for the whole session. Each loaded document's edit manager reports to it, and
   * close discards all its edits.
   */
  private UndoManager undoManager= new UndoManager();

  /**
   * When true, createFeatures switches off external DTD loading in the parser.
   */
  private boolean disableDTDLoading= true;

  private boolean xslt= true;

  /**
   * Passed to the loader as its parse mode; documentTypeConverter holds the four labels offered
   * for it.
   */
  int documentType= 0;
  private ArrayFormat documentTypeConverter= new ArrayFormat(new String[] { "Auto", "XML", "XHTML", "HTML5" });

  int preferredHTML= 2;
  /**
   * The trailing 2 is passed to ArrayFormat along with the labels; preferredHTML itself
   * defaults to 2.
   */
  private ArrayFormat preferredHTMLConverter= new ArrayFormat(new String[] { "XHTML", "HTML5" }, 2);

  /**
   * Passed to the loader as its cleanup level; cleanupConverter holds the four labels offered for
   * it.
   */
  int cleanup= 2;
  private ArrayFormat cleanupConverter= new ArrayFormat(new String[] { "None", "JTidy", "Cyberneko", "Tagsoup" });

  /**
   * These modes are applied to a loaded document only when non-null; null leaves the document's
   * own setting in place.
   */
  private ValidationMode cssValidationMode= null;
  private ValidationMode cssSupportMode= null;

  private ActionPool actions= new ActionPool();
  private JPopupMenu undoGroupMenu;
  private JPopupMenu redoGroupMenu;

  /**
   * The application must already supply its icon pool, XML source manager and main logger, since
   * the constructor and the actions it builds use them.
   */
  public XMLContainerManager(Application application) {
    this.application= application;

    this.actions.putAction(OPEN_ACTION, new OpenAction());
    this.actions.putAction(OPEN_URL_ACTION, new OpenUrlAction());
    this.actions.putAction(CANCEL_ACTION, new CancelAction());
    this.actions.putAction(RELOAD_ACTION, new ReloadAction());
    this.actions.putAction(SAVE_ACTION, new SaveAction());
    this.actions.putAction(SAVE_AS_ACTION, new SaveAsAction());
    this.actions.putAction(CLOSE_ACTION, new CloseAction());
    this.actions.putAction(LOAD_URL_ACTION, new LoadUrlAction());
    this.actions.putAction(HOME_PAGE_ACTION, new HomePageAction());
    this.actions.putAction(BACK_ACTION, new BackAction());
    this.actions.putAction(FORWARD_ACTION, new ForwardAction());
    this.actions.putAction(PRINT_ACTION, new PrintAction());

    UndoManager.UndoAction undo_action= new UndoManager.UndoAction(this.undoManager);
    undo_action.setSmallIcon(this.application.getIconPool().getIcon("undo.gif"));
    this.actions.putAction(UNDO_ACTION, undo_action);
    UndoManager.RedoAction redo_action= new UndoManager.RedoAction(this.undoManager);
    redo_action.setSmallIcon(this.application.getIconPool().getIcon("redo.gif"));
    this.actions.putAction(REDO_ACTION, redo_action);
    this.actions.putAction(GRAMMAR_POOL_VIEWER_ACTION, new GrammarPoolViewerAction());

    // Keeps LoadUrlAction's "StringState" value in step with the source manager's last URL.
    this.application.getXMLSourceManager().addPropertyChangeListener("lastUrl", new LastUrlListener());
  }


  public ActionPool getActions() {
    return this.actions;
  }

  public JPopupMenu getUndoGroupMenu() {
    // Each popup is created on first request and the same instance is returned afterwards.
    if (this.undoGroupMenu == null) {
      this.undoGroupMenu= new UndoMenu();
    }
    return this.undoGroupMenu;
  }

  public JPopupMenu getRedoGroupMenu() {
    if (this.redoGroupMenu == null) {
      this.redoGroupMenu= new RedoMenu();
    }
    return this.redoGroupMenu;
  }


  public void setDisableDTDLoading(boolean disableDTDLoading) {
    if (disableDTDLoading != this.disableDTDLoading) {
      this.disableDTDLoading= disableDTDLoading;

      // The field is already updated, so the old value is its negation; this holds because a
      // boolean has only two values.
      firePropertyChange("disableDTDLoading", !this.disableDTDLoading, this.disableDTDLoading);
    }
  }


  public boolean getDisableDTDLoading() {
    return this.disableDTDLoading;
  }


  public void setXslt(boolean newValue) {
    if (newValue != this.xslt) {
      this.xslt= newValue;

      firePropertyChange("xslt", !this.xslt, this.xslt);
    }
  }

  public boolean getXslt() {
    return this.xslt;
  }


   /**
    * No range check is made here; the value reaches the loader unchanged on the next load.
    */
   public void setDocumentType(int documentType) {
    if (documentType != this.documentType) {
      int oldDocumentType= this.documentType;
      this.documentType= documentType;

      firePropertyChange("documentType", oldDocumentType, this.documentType);
    }
  }


  public int getDocumentType() {
    return this.documentType;
  }


  public IndexedStrings getDocumentTypeConverter() {
    return this.documentTypeConverter;
  }


  public void setPreferredHTML(int preferredHTML) {
    if (preferredHTML != this.preferredHTML) {
      int oldPreferredHTML= this.preferredHTML;
      this.preferredHTML= preferredHTML;

      firePropertyChange("preferredHTML", oldPreferredHTML, this.preferredHTML);
    }
  }


  public int getPreferredHTML() {
    return this.preferredHTML;
  }


  public IndexedStrings getPreferredHTMLConverter() {
    return this.preferredHTMLConverter;
  }


  public void setCleanup(int cleanup) {
    if (cleanup != this.cleanup) {
      int oldCleanup= this.cleanup;
      this.cleanup= cleanup;

      firePropertyChange("cleanup", oldCleanup, this.cleanup);
    }
  }


  public int getCleanup() {
    return this.cleanup;
  }



  public ValidationMode getCssValidationMode() {
    return this.cssValidationMode;
  }

  /**
   * No property change is fired, and the value takes effect only when the next load runs.
   */
  public void setCssValidationMode(ValidationMode cssValidationMode) {
    this.cssValidationMode= cssValidationMode;
  }

  public ValidationMode getCssSupportMode() {
    return this.cssSupportMode;
  }

  public void setCssSupportMode(ValidationMode cssSupporteMode) {
    this.cssSupportMode= cssSupporteMode;
  }


  public IndexedStrings getCleanupConverter() {
    return this.cleanupConverter;
  }


  public int getState() {
    return this.state;
  }


  /**
   * Null unless the state is LOADED.
   */
  public ProcessingResult getXMLContainer() {
    return this.xmlContainer;
  }


  public UndoManager getUndoManager() {
    return this.undoManager;
  }


  public void load(XMLSource source) {
    // close drops a loaded document first. If a load is running, state stays LOADING, close does
    // nothing, and the test below ignores this call.
    close();

    if (this.state == STATE_IDLE) {
      try {
        // State is set before the event so listeners that query getState see LOADING.
        this.state= STATE_LOADING;
        fireEvent(EVENT_LOAD_STARTED, null);

        this.loadThread= new LoadThread(source);
        this.loadThread.start();

      } catch (Exception e) {
        e.printStackTrace();
        fireEvent(EVENT_LOAD_FAILED,  e);
        this.state= STATE_IDLE;
      }
    }
  }

  public void close() {
    // EVENT_CLOSED fires before the container is cleared, so listeners can still read the closing
    // document.
    if (this.state == STATE_LOADED) {
      fireEvent(EVENT_CLOSED, null);
      this.xmlContainer= null;
      this.undoManager.discardAllEdits();
      this.state= STATE_IDLE;
    }
  }

  public void cancel() {
    // Read once into a local so run clearing the field cannot null it between the check and the
    // call. This only asks the parser to stop; run decides the outcome.
    LoadThread loadThread= this.loadThread;
    if (loadThread != null) {
      loadThread.cancelLoading();
    }
  }

  /**
   * Prints only when the first view panel exists and is initialized. Declining the print dialog
   * does nothing, and any throwable is shown in an error dialog.
   */
  public void printDocument() {
    try {
      ViewPanel viewPanel= this.application.getMultiView().getViewPanel1().getViewPanel();
      if (viewPanel != null && viewPanel.isInitialized()) {
        PrinterJob printJob= PrinterJob.getPrinterJob();
        printJob.setPageable(viewPanel.getPageable());
        if (printJob.printDialog()) {
          printJob.print();
        }
      }
    }
    catch (Throwable t) {
      this.application.getMainFrame().showExceptionDialog(t, "Could not print document");
    }
  }

  /**
   * Runs one load. Its parser is built on the calling thread, and the settings are read when run
   * starts, so later changes apply to the next load.
   */
  private class LoadThread extends Thread {

    private XMLSource source= null;
    private DocumentLoader2 parser= null;


    public LoadThread(XMLSource source) {
      setName("LoadThread");
      setPriority(Thread.MIN_PRIORITY); // act as a background task
      this.source= source;

      this.parser= new DocumentLoader2();
      // Parser messages go to the application's main logger.
      this.parser.getLog().setLogger(XMLContainerManager.this.application.getMainLogger().getLogger());
      // The document loads its linked sheets through the view's URL handler, as the converter hands
      // its loader the handler of its view root (without one, every connection is refused).
      this.parser.setUrlStreamHandler(XMLContainerManager.this.application.getMultiView().getViewPanel1().getViewPanel()
          .getViewRoot().getURLStreamHandler());
    }


    public void run() {
      try {
        this.parser.setCleanupLevel(XMLContainerManager.this.cleanup);
        this.parser.setParseMode(XMLContainerManager.this.documentType);
        this.parser.setHtmlHandling(XMLContainerManager.this.preferredHTML);
        this.parser.setFeatures(createFeatures());
        this.parser.setProperties(createProperties());
        this.parser.setXslEnabled(XMLContainerManager.this.xslt);

        ProcessingResult newContainer= this.parser.process(this.source);

        // CSS modes and undo wiring are applied to the processed document before deciding between
        // loaded and cancelled.
        PSVIDocumentImplExt m= newContainer.getDocument();
        if (XMLContainerManager.this.cssValidationMode != null) {
          m.setCssValidationMode(XMLContainerManager.this.cssValidationMode);
        }
        if (XMLContainerManager.this.cssSupportMode != null) {
          m.setCssSupportQueryMode(XMLContainerManager.this.cssSupportMode);
        }

        UndoableEditManager undoableEditManager= m.getUndoableEditManager();
        undoableEditManager.addEditListener(XMLContainerManager.this.undoManager);
        // Edit tracking is switched on only after the document is processed and configured.
        undoableEditManager.setEnabled(true);

        // process can return after a stop request, so isStopped picks the outcome. Example: cancel
        // during parsing gives EVENT_LOAD_CANCELLED and IDLE, and the result is not kept.
        if (this.parser.isStopped()) {
          fireEvent(EVENT_LOAD_CANCELLED, null);
          XMLContainerManager.this.state= STATE_IDLE;
        }
        else {
          // The container is stored before EVENT_LOADED so listeners can read it. fireEvent waits
          // for them, so the state becomes LOADED only after they return.
          XMLContainerManager.this.xmlContainer= newContainer;
          fireEvent(EVENT_LOADED, null);
          XMLContainerManager.this.state= STATE_LOADED;
        }

      } catch (Exception e) {
        e.printStackTrace();
        fireEvent(EVENT_LOAD_FAILED,  e);
        XMLContainerManager.this.state= STATE_IDLE;
      }
      // Cleared once the load has ended, so a later cancel has nothing to stop.
      XMLContainerManager.this.loadThread= null;
    }

    public void cancelLoading() {
      this.parser.stop();
    }


    private boolean isEnabled(String str) {
      return str.equalsIgnoreCase("Enabled");
    }


    private int toCleanupCode(String str) {
      if (str.equalsIgnoreCase("JTidy r8 snapshot")) {
        return 1;
      }
      else if (str.equalsIgnoreCase("Cyberneko 0.9.5")) {
        return 2;
      }
      else if (str.equalsIgnoreCase("Tagsoup")) {
        return 3;
      }
      else {
        return 0;
      }
    }


    /**
     * Holds an entry only when DTD loading is disabled; otherwise the map is empty and the parser
     * keeps its default.
     */
    private HashMap createFeatures() {
      HashMap features= new HashMap();

      // disable loading of external DTDs
      if (XMLContainerManager.this.disableDTDLoading) {
        features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
      }

      return features;
    }


    /**
     * Always returns an empty map.
     */
    private HashMap createProperties() {
      HashMap properties= new HashMap();

      return properties;
    }

  }


  public void addDocumentListener(DocumentListener2 l)  {
    this.documentListeners.add(l);
  }

  public void removeDocumentListener(DocumentListener2 l)  {
    this.documentListeners.remove(l);
  }

  /**
   * On the event thread listeners run directly. From LoadThread, invokeAndWait blocks until every
   * listener has run. Exceptions, including interruption, are printed and dropped.
   */
  private void fireEvent(int type, Object value)  {
    try {
      StateNotifier notifier= new StateNotifier(type, value);
      if (SwingUtilities.isEventDispatchThread()) {
        notifier.run();
      }
      else {
        SwingUtilities.invokeAndWait(notifier);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the listener list into an array before dispatch, so listeners may add or remove
   * themselves. Each call has its own try, so one failing listener does not stop the rest.
   */
  final class StateNotifier implements Runnable {

    private int eventType= 0;
    private Object eventValue= null;


    public StateNotifier(int eventType, Object eventValue) {
      this.eventType= eventType;
      this.eventValue= eventValue;
    }

    public void run() {
      if (!XMLContainerManager.this.documentListeners.isEmpty()) {
        DocumentEvent2 event= new DocumentEvent2(this.eventType, this.eventValue);
        Object[] notifiers= XMLContainerManager.this.documentListeners.toArray();
        for (int t= 0; t < notifiers.length; t++) {
          try {
            ((DocumentListener2)notifiers[t]).onDocumentEvent(event);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

  }


  /**
   * Like most actions below, this one sets its label, icon and tooltip and forwards the work to
   * the application's XML source manager.
   */
  public class OpenAction extends StateAction {
    public OpenAction() {
      super("Open");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("openDocument.gif"));
      setShortDescription("Open Document");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadFromDialog();
    }
  }


  public class OpenUrlAction extends StateAction {
    public OpenUrlAction() {
      super("Open URL...");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("openDocument.gif"));
      setShortDescription("Opens a document from an URL");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadFromURL();
    }
  }


  public class OpenSampleAction extends StateAction {
    public OpenSampleAction() {
      super("Open Sample");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("openDocument.gif"));
      setShortDescription("Open Sample Document");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadSampleFromDialog();
    }
  }


  public class CancelAction extends StateAction {
    public CancelAction() {
      super("Stop Loading");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("cancel.gif"));
      setShortDescription("Stop Loading");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().cancel();
    }
  }


  public class ReloadAction extends StateAction {
    public ReloadAction() {
      super("Reload Document");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("reload.gif"));
      setShortDescription("Reload Document");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().reload();
    }
  }


  public class SaveAction extends StateAction {
    public SaveAction() {
      super("Save");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("saveDocument.gif"));
      setShortDescription("Save Document");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().save();
    }
  }


  public class SaveAsAction extends StateAction {
    public SaveAsAction() {
      super("Save As");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("saveDocument.gif"));
      setShortDescription("Save Document As");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().saveAs();
    }
  }


  public class CloseAction extends StateAction {
    public CloseAction() {
      super("Close");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("closeDocument.gif"));
      setShortDescription("Close Document");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().close();
    }
  }


  public class LoadUrlAction extends StateAction {
    public LoadUrlAction() {
      super("Load URL");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("loadUrl.gif"));
      setShortDescription("Load URL");
    }

    public void actionPerformed(ActionEvent e) {
      // The event's action command is taken as the location string to load.
      XMLContainerManager.this.application.getXMLSourceManager().load(e.getActionCommand(), true);
    }
  }


  public class HomePageAction extends StateAction {
    public HomePageAction() {
      super("Go to Home Page");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("homePage.gif"));
      setShortDescription("Go to Home Page");
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadHomePage();
    }
  }


  public class BackAction extends StateAction {
    public BackAction() {
      super("Go Back");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("back.gif"));
      setShortDescription("Go Back");
      // Ties this action's enabled flag to the source manager's "hasPrevious" property;
      // ForwardAction does the same with "hasNext".
      new PropertyBinding(this, "enabled", XMLContainerManager.this.application.getXMLSourceManager(), "hasPrevious", 2);
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadPrevious();
    }
  }


  public class ForwardAction extends StateAction {
    public ForwardAction() {
      super("Go Forward");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("forward.gif"));
      setShortDescription("Go Forward");
      new PropertyBinding(this, "enabled", XMLContainerManager.this.application.getXMLSourceManager(), "hasNext", 2);
    }

    public void actionPerformed(ActionEvent e) {
      XMLContainerManager.this.application.getXMLSourceManager().loadNext();
    }
  }


  public class PrintAction extends StateAction {
    public PrintAction() {
      super("Print Document");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("print.gif"));
      setShortDescription("Print Document");
    }

    public void actionPerformed(ActionEvent e) {
      // Unlike the others, printing is handled here rather than by the source manager.
      printDocument();
    }
  }


  public class GrammarPoolViewerAction extends StateAction {
    public GrammarPoolViewerAction() {
      super("Grammar Pool Viewer");
      setSmallIcon(XMLContainerManager.this.application.getIconPool().getIcon("grammarPoolViewer.gif"));
    }

    public void actionPerformed(ActionEvent e) {
      // Only makes the application's grammar pool viewer visible.
      XMLContainerManager.this.application.getGrammarPoolViewer().setVisible(true);
    }
  }


  /**
   * Lists the undo manager's descriptions and undoes the chosen rows. The list is rebuilt on each
   * show, so it matches the current undo history.
   */
  final class UndoMenu extends ListSelectionMenu {

    public UndoMenu() {
      super("Undo", "Action", "Actions");
      addActionListener(new UndoActionListener());
    }


    public void show(Component invoker, int x, int y) {
      refreshUndoItems();
      super.show(invoker, x, y);
    }


    public void refreshUndoItems() {
      int count= XMLContainerManager.this.undoManager.getUndoCount();
      // One entry per pending undo; index t maps straight to getUndoDescription(t). With zero
      // pending edits the list is empty.
      String[] items= new String[count];
      for (int t= 0; t < items.length; t++) {
        items[t]= XMLContainerManager.this.undoManager.getUndoDescription(t);
      }
      setListData(items);
    }


    private class UndoActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // The menu's selected rows are passed unchanged to the undo manager.
        XMLContainerManager.this.undoManager.undo(UndoMenu.this.getRows());
      }
    }

  }


  /**
   * Mirror of UndoMenu using the redo count and redo descriptions.
   */
  final class RedoMenu extends ListSelectionMenu {

    public RedoMenu() {
      super("Redo", "Action", "Actions");
      addActionListener(new RedoActionListener());
    }


    public void show(Component invoker, int x, int y) {
      refreshRedoItems();
      super.show(invoker, x, y);
    }


    public void refreshRedoItems() {
      int count= XMLContainerManager.this.undoManager.getRedoCount();
      String[] items= new String[count];
      for (int t= 0; t < items.length; t++) {
        items[t]= XMLContainerManager.this.undoManager.getRedoDescription(t);
      }
      setListData(items);
    }


    private class RedoActionListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        // The menu's selected rows are passed unchanged to the undo manager's redo.
        XMLContainerManager.this.undoManager.redo(RedoMenu.this.getRows());
      }
    }

  }


  final class LastUrlListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
      // Copies the current last URL into LoadUrlAction's "StringState" value on every change.
      XMLContainerManager.this.actions.getAction(LOAD_URL_ACTION).putValue("StringState", XMLContainerManager.this.application.getXMLSourceManager().getLastUrl());
    }

  }

}
