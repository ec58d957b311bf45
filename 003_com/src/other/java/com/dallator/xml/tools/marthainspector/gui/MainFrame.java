package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.JavaBean;
import com.dallator.util.StringUtil;
import com.dallator.util.awt.WindowUtil;
import com.dallator.util.swing.ExceptionDialog;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.DocumentListener;
import com.dallator.xml.tools.marthainspector.StateEvent;
import com.dallator.xml.tools.marthainspector.WindowProperties;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;

/**
 * The main frame of the martha inspector application.
 */
public class MainFrame
  extends JFrame
  implements JavaBean {

  /***************************************************************************
   * Static constants
   **************************************************************************/

  /** Empty String. */
  public static final String EMPTY = "";
  /** Application name used in inspector. */
  public static final String APP_TITLE = "Martha Inspector";

  /***************************************************************************
   * Fields
   **************************************************************************/  

  /** Application instance. */
  private Application application;
  /** Window properties controller. */
  private WindowProperties windowProperties = new WindowProperties(this);
  /** Title prefix string. */
  private String titlePrefix;
  /** Title suffix string. */
  private String titleSuffix;
  /** Content panel added to the content pane. */
  private JPanel contentPanel;
  /** Toolbars added in a vertical box layout. */
  private JPanel toolBar;
  /** Inspect panel with all views. */
  private InspectPanel inspectPanel;
  /** Status bar at the bottom. */
  private StatusBar statusBar;
  /** Status line showing editor state. */
  private EditorInfo editorInfo;
  /** Status line showing doctype. */
  private DoctypeInfo doctypeInfo;
  /** Status line showing cleanup state. */
  private CleanupInfo cleanupInfo;
  /** Status line showing processing time. */
  private TimerInfo timerInfo;
  /** Progress bar for progress line. */
  private ProgressInfo progressInfo;
  /** Status line showing memory state. */
  private MemoryInfo memoryInfo;

  /***************************************************************************
   * Constructor
   **************************************************************************/

  /** 
   * Constructor.
   */
  public MainFrame(Application app) {
    application = app;
    // default frame bounds
    setBounds(WindowUtil.getDefaultBounds());
    // content panel
    contentPanel = new JPanel(new BorderLayout());
    getContentPane().add(contentPanel);
    // toolbar
    toolBar = new JPanel();
    toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.Y_AXIS));
    // view panel
    inspectPanel = new InspectPanel(this.application);
    // create status bar and infos
    statusBar = new StatusBar();
    // editor info
    editorInfo = new EditorInfo();
    statusBar.addItem(editorInfo);
    // doctype info
    doctypeInfo = new DoctypeInfo();
    statusBar.addItem(doctypeInfo);
    // cleanup info
    cleanupInfo = new CleanupInfo();
    statusBar.addItem(cleanupInfo);
    // timer info
    timerInfo = new TimerInfo();
    statusBar.addItem(timerInfo);
    // progress info
    progressInfo = new ProgressInfo();
    statusBar.addItem(progressInfo);
    // memory info
    memoryInfo = new MemoryInfo();
    statusBar.addItem(memoryInfo);
    // init title
    updateTitle();
  }

  /***************************************************************************
   * Methods
   **************************************************************************/  

  /** Window properties controller. */
  public WindowProperties getWindowProperties() {
    return windowProperties;
  }

  /**
   * Set the prefix that is prepend to the frame title.
   * @param prefix Prefix string.
   */
  public void setTitlePrefix(String prefix) {
    // This compares references rather than string contents, so an equal but different string still
    // triggers a title update and an event.
    if (prefix != titlePrefix) {
      String oldPrefix = titlePrefix;
      titlePrefix = prefix;
      updateTitle();
      firePropertyChange("titlePrefix", oldPrefix, prefix);
    }
  }

  /** Prefix string showm in the frame title. */
  public String getTitlePrefix() {
    return titlePrefix;
  }

  /**
   * Set the suffix that is append to the frame title.
   * @param suffix Suffix string.
   */
  public void setTitleSuffix(String suffix) {
    if (suffix != titleSuffix) {
      String oldSuffix = titleSuffix;
      titleSuffix = suffix;
      updateTitle();
      firePropertyChange("titleSuffix", oldSuffix, suffix);
    }
  }

  /** Suffix string showm in the frame title. */
  public String getTitleSuffix() {
    return titleSuffix;
  }

  /** Bean creation method. */
  public void create() {
    // icon
    setIconImage(application.getMainIcon().getImage());
    // init content pane
    contentPanel.add(toolBar, BorderLayout.NORTH);
    contentPanel.add(inspectPanel, BorderLayout.CENTER);
    contentPanel.add(statusBar, BorderLayout.SOUTH);
    // add window listener
    addWindowListener(new WindowCloseListener());
    // document source listener to update loading status
    application.getXMLSourceManager().addDocumentListener(new DocumentLoadListener());
    // document parse listener to update parsing status
    application.getXMLContainerManager().addDocumentListener(new DocumentParseListener());
    // set border
    inspectPanel.setBorder(createStatusBorder());
    statusBar.addPropertyChangeListener(new BorderRefreshListener());
    // init inspect panel
    inspectPanel.initialize();
    // set icons
    doctypeInfo.setXmlIcon(application.getIconPool().getIcon("xml.png"));
    doctypeInfo.setXhtmlIcon(application.getIconPool().getIcon("xhtml.png"));
    doctypeInfo.setHtml5Icon(application.getIconPool().getIcon("html5.png"));
    cleanupInfo.setOnIcon(application.getIconPool().getIcon("cleanupOn.gif"));
    cleanupInfo.setOffIcon(application.getIconPool().getIcon("cleanupOff.gif"));
    // start memory info
    memoryInfo.start();
  }

  /**
   * Update the frame title.
   * The following strings are included in the title:<br>
   * "Prefix" + " - "+ "Martha Inspector"<br>
   * where the prefix is optional and delimited by "-".
   */
  private void updateTitle() {
    StringBuffer t = new StringBuffer();
    // add prefix
    String prefix = determineTitlePrefix();
    // An empty or null prefix leaves out the " - " separator, giving just the suffix, e.g. "Martha
    // Inspector". With a prefix, it becomes "Doc - Martha Inspector".
    if (StringUtil.isNotEmpty((CharSequence)prefix)) {
      t.append(prefix);
      t.append(" - ");
    }
    // add suffix
    t.append(determineTitleSuffix());
    // set title
    super.setTitle(t.toString());
  }

  /** Title prefix for display. */
  public String determineTitlePrefix() {
    String str;
    // title prefix
    if (StringUtil.isNotEmpty((CharSequence)titlePrefix)) {
      str = titlePrefix;
    } else {
      str = EMPTY;
    }
    return str;
  }

  /** Title suffix for display. */
  public String determineTitleSuffix() {
    String str;
    // title suffix
    if (StringUtil.isNotEmpty((CharSequence)titleSuffix)) {
      str = titleSuffix;
    } else {
      // When no suffix is set, the application name is the default title.
      str = APP_TITLE;
    }
    return str;
  }

  /**
   * Add a toolbar to the vertical toolbar panel.
   * @param toolBar Toolbar.
   */
  public void addToolBar(JComponent toolBar) {
    if (toolBar != null) {
      this.toolBar.add(toolBar);
    }
  }

  /** Panel containing the views. */
  public InspectPanel getInspectPanel() {
    return inspectPanel;
  }

  /** Status bar. */
  public StatusBar getStatusBar() {
    return statusBar;
  }

  /** Editor info item. */
  public EditorInfo getEditorInfo() {
    return editorInfo;
  }

  /** Document type info item. */
  public DoctypeInfo getDoctypeInfo() {
    return doctypeInfo;
  }

  /** Cleanup info item. */
  public CleanupInfo getCleanupInfo() {
    return cleanupInfo;
  }

  /** Timer info item. */
  public TimerInfo getTimerInfo() {
    return timerInfo;
  }

  /** Progress info item. */
  public ProgressInfo getProgressInfo() {
    return progressInfo;
  }

  /** Memory info item. */
  public MemoryInfo getMemoryInfo() {
    return memoryInfo;
  }

  /**
   * Create the panel border depending on the status bar viewing state. 
   * Used for adding/removing the bottom inset.
   */
  private Border createStatusBorder() {
    // The bottom inset is 2 only while the status bar is hidden. When it is visible, the bar
    // itself separates the panel from the frame edge.
    int bottomBorder = statusBar.isVisible() ? 0 : 2;
    return new CompoundBorder(
      new CompoundBorder(new EmptyBorder(0, 2, bottomBorder, 2), 
        new BevelBorder(BevelBorder.LOWERED)),new EmptyBorder(0, 0, 1, 0));
  }

  /**
   * Show a exception dialog with the passed message and exception.
   * @param exe Exception thrown.
   * @param message Message to display initially.
   */
  public void showExceptionDialog(Throwable exe, String message) {
    ExceptionDialog dialog = new ExceptionDialog(this, exe, message);
    dialog.setTitle(determineTitleSuffix());
    dialog.setVisible(true);
  }

  /** 
   * Show an error dialog with an error icon and an error text.
   * @param message Error message.
   */
  public void showErrorDialog(String message) {
    JOptionPane.showMessageDialog(this, 
      "<html><div width=\"250px\">" + message + "</div></html>", 
      "Error", 
      JOptionPane.ERROR_MESSAGE, 
      application.getIconPool().getIcon("errorBig.gif"));
  }

  /***************************************************************************
   * Inner classes
   **************************************************************************/

  /** Handler for closing a window. */
  final class WindowCloseListener
    extends WindowAdapter {

    /** Quit the application. */
    public void windowClosing(WindowEvent e) {
      application.quit();
    }
  }

  /** Listener for document loading. */
  final class DocumentLoadListener
    implements DocumentListener {

    /** 
     * Pass loading document events to the application status bar.
     */
    @Override
    public void stateChanged(StateEvent event) {
      switch (event.getState()) {
        // The numeric states here are the state codes carried by the StateEvent; the case comments
        // give their meaning for loading.
        case 0: // loading started
          statusBar.setMessage("Loading...");
          progressInfo.enable();
          break;
        case 1: // loading finished
          progressInfo.disable();
          break;
        case 2: // document released
          statusBar.setMessage(EMPTY);
          progressInfo.disable();
          break;
        case 3: // loading failed
          statusBar.setErrorMessage("The document could not be loaded.");
          progressInfo.disable();
          break;
      }
    }

  } /* ENDCLASS */

  /**
   * Listener for document parsing. Set the parsing state in the status bar and
   * update the title.
   */
  final class DocumentParseListener
    implements DocumentListener {

    /** 
     * Pass parsing document events to the application status bar.
     */
    @Override
    public void stateChanged(StateEvent event) {
      switch (event.getState()) {
        case 0: // parsing started
          statusBar.setMessage("Parsing...");
          break;
        case 1: // parsing finished
          // set title, doctype and cleanup info
          com.dallator.xml.document.XMLContainer container = application.getXMLContainerManager().getXMLContainer();
          if (container != null) {
            // This goes through the application's main frame rather than this instance; the two
            // are the same only if this frame is the registered main frame.
            application.getMainFrame().setTitlePrefix(documentTitle(container.getDocument()));
            doctypeInfo.setDoctype(container.getDoctype());
            cleanupInfo.enable(container.isCleanupEnabled());
          }
          break;
        case 2: // document released
          statusBar.setMessage(EMPTY);
          break;
        case 3: // parsing failed
          // The error is cast to Exception, so an event carrying another kind of Throwable would
          // fail here with a ClassCastException.
          showExceptionDialog((Exception)event.getError(), "The document could not be parsed.");
          statusBar.setMessage(EMPTY);
          break;
        case 4: // reset title and infos
          setTitlePrefix(EMPTY);
          doctypeInfo.resetDoctype();
          cleanupInfo.disable();
          break;
      }
    }

    /**
     * Helper method to use the document title as frame title prefix.
     * @param doc Document.
     * @return Document title.
     */
     private String documentTitle(Document doc) {
      String title = com.dallator.xml.document.DocumentUtil.getTitle(doc);
      // A document without a title still gets a visible prefix, so the separator and the
      // placeholder text are shown.
      return (title != null) ? title : "[no title]";
     }

  } /* ENDCLASS */

  /** Border listener to refresh the border insets. */
  final class BorderRefreshListener
    implements PropertyChangeListener {

    /** On status bar property change refresh the border insets. */
    public void propertyChange(PropertyChangeEvent evt) {
      // The border is rebuilt on any status bar property change, not only on visibility changes,
      // so the bottom inset always matches the current state.
      inspectPanel.setBorder(createStatusBorder());
    }
  }
} /* ENDCLASS */
