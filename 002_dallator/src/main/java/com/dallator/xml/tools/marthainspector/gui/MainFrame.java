/*
 * Builds the inspector's main window and keeps its title and status bar in step with document
 * loading. The constructor only creates the panels and status items and sets an initial title.
 * create() must be called afterwards to place them in the layout, register the window, source and
 * container listeners, and load the icons. The source and container listeners map each document
 * event type to status messages, progress indicator changes and title or doctype updates. The
 * inspect panel's border is rebuilt whenever the status bar fires a property change.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.util.Strings;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.swing.ExceptionDialog;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.DocumentEvent2;
import com.dallator.xml.tools.marthainspector.DocumentListener2;
import com.dallator.xml.tools.marthainspector.WindowProperties;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;

/**
 * Default main frame of Martha Inspector.
 */
@SuppressWarnings("serial")
public class MainFrame extends JFrame implements JavaBean {

    public static final String EMPTY_STRING = "";

    /**
     * Used as the window title whenever no suffix is set, and as the title of every exception
     * dialog shown while that holds.
     */
    public static final String DEFAULT_TITLE = "Martha Inspector";

    private Application application;

    /**
     * Receives this frame during field initialisation, before the constructor body runs, so fields
     * assigned there are still null at that point.
     */
    private WindowProperties windowProperties = new WindowProperties(this);

    // /////////////////////////////////////////////////////////////////////////

    private String titlePrefix;

    /**
     * A null or empty suffix makes determineTitleSuffix fall back to DEFAULT_TITLE.
     */
    private String titleSuffix;

    private JPanel mainPanel;

    private JPanel toolBarPanel;

    /**
     * Its border is replaced by BorderRefresher each time the status bar reports a property
     * change.
     */
    private EditorTabsView inspectPanel;

    private StatusBar statusBar;

    private EditorInfo editorInfo;

    private DoctypeInfo doctypeInfo;

    private CleanupIndicator cleanupInfo;

    private TimerInfo timerInfo;

    private ProgressPanel progressInfo;

    private MemoryLabel memoryInfo;

    // //////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public MainFrame(Application application) {
        this.application = application;

        // Starts from the default window bounds; WindowProperties may change them later.
        setBounds(AwtUtils.getDefaultWindowBounds());

        mainPanel = new JPanel(new BorderLayout());
        getContentPane().add(mainPanel);

        toolBarPanel = new JPanel();
        // Toolbars given to addToolBar stack vertically in this panel, one below the other.
        toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.Y_AXIS));

        inspectPanel = new EditorTabsView(this.application);

        // The status items below are added in this order and also kept in fields, so callers can
        // reach them through the getters.
        statusBar = new StatusBar();
        editorInfo = new EditorInfo();
        statusBar.addComponent(editorInfo);
        doctypeInfo = new DoctypeInfo();
        statusBar.addComponent(doctypeInfo);
        cleanupInfo = new CleanupIndicator();
        statusBar.addComponent(cleanupInfo);
        timerInfo = new TimerInfo();
        statusBar.addComponent(timerInfo);
        progressInfo = new ProgressPanel();
        statusBar.addComponent(progressInfo);
        memoryInfo = new MemoryLabel();
        statusBar.addComponent(memoryInfo);

        // Called here so the frame shows DEFAULT_TITLE even before any prefix or suffix is set.
        updateTitle();
    }

    public WindowProperties getWindowProperties() {
        return this.windowProperties;
    }

    public void setTitlePrefix(String newTitlePrefix) {
        // Compares by reference, so a different String object with the same text still counts as a
        // change and fires an event.
        if (newTitlePrefix != this.titlePrefix) {
            String oldTitlePrefix = this.titlePrefix;
            this.titlePrefix = newTitlePrefix;
            updateTitle();
            // The property change event is fired only after the title has been rebuilt, so
            // listeners see the new title.
            firePropertyChange("titlePrefix", oldTitlePrefix, newTitlePrefix);
        }
    }

    public String getTitlePrefix() {
        return this.titlePrefix;
    }

    public void setTitleSuffix(String newTitleSuffix) {
        if (newTitleSuffix != this.titleSuffix) {
            String oldTitleSuffix = this.titleSuffix;
            this.titleSuffix = newTitleSuffix;
            updateTitle();
            firePropertyChange("titleSuffix", oldTitleSuffix, newTitleSuffix);
        }
    }

    public String getTitleSuffix() {
        return this.titleSuffix;
    }

    /**
     * Each call adds the panels and registers the window, document and border listeners again, so
     * it is meant to follow the constructor once.
     */
    public void create() {
        // Needs the application's main icon to exist; a null icon makes this line throw.
        setIconImage(this.application.getMainIcon().getImage());

        mainPanel.add(toolBarPanel, BorderLayout.NORTH);
        mainPanel.add(inspectPanel, BorderLayout.CENTER);
        mainPanel.add(statusBar, BorderLayout.SOUTH);

        addWindowListener(new WindowCloseHandler());

        // From here on, load and parse events drive the status bar, title, doctype and cleanup
        // indicators.
        this.application.getXMLSourceManager().addDocumentListener(new XMLSourceListener());
        this.application.getXMLContainerManager().addDocumentListener(new XMLContainerListener());

        // Sets the first border; BorderRefresher rebuilds it when the status bar's properties
        // change, for example its visibility.
        inspectPanel.setBorder(createStatusBorder());
        statusBar.addPropertyChangeListener(new BorderRefresher());

        inspectPanel.init();

        doctypeInfo.setXmlIcon(this.application.getIconPool().getIcon("xml.png"));
        doctypeInfo.setXhtmlIcon(this.application.getIconPool().getIcon("xhtml.png"));
        doctypeInfo.setHtml5Icon(this.application.getIconPool().getIcon("html5.png"));
        cleanupInfo.setCleanupIcon(this.application.getIconPool().getIcon("cleanupOn.gif"));
        cleanupInfo.setNoCleanupIcon(this.application.getIconPool().getIcon("cleanupOff.gif"));
        // The memory label updates itself from this point on.
        memoryInfo.startRefresh();
    }

    /**
     * Joins prefix and suffix with " - ". With prefix "Report" and no suffix the title becomes
     * "Report - Martha Inspector". With an empty prefix the separator is left out and the title is
     * just "Martha Inspector".
     */
    private void updateTitle() {
        StringBuffer tempBuffer = new StringBuffer();

        String actPrefix = determineTitlePrefix();
        if (Strings.isNotEmpty(actPrefix)) {
            tempBuffer.append(actPrefix);
            tempBuffer.append(" - ");
        }
        tempBuffer.append(determineTitleSuffix());

        super.setTitle(tempBuffer.toString());
    }

    /**
     * Turns a null prefix into the empty string, so updateTitle never appends "null".
     */
    public String determineTitlePrefix() {
        if (Strings.isNotEmpty(titlePrefix)) {
            return titlePrefix;
        }

        return EMPTY_STRING;
    }

    public String determineTitleSuffix() {
        if (Strings.isNotEmpty(titleSuffix)) {
            return titleSuffix;
        }

        return DEFAULT_TITLE;
    }

    /**
     * A null toolbar is ignored.
     */
    public void addToolBar(JComponent toolBar) {
        if (toolBar != null) {
            toolBarPanel.add(toolBar);
        }
    }

    public EditorTabsView getInspectPanel() {
        return this.inspectPanel;
    }

    public StatusBar getStatusBar() {
        return this.statusBar;
    }

    public EditorInfo getEditorInfo() {
        return this.editorInfo;
    }

    public DoctypeInfo getDoctypeInfo() {
        return this.doctypeInfo;
    }

    public CleanupIndicator getCleanupInfo() {
        return this.cleanupInfo;
    }

    public TimerInfo getTimerInfo() {
        return this.timerInfo;
    }

    public ProgressPanel getProgressInfo() {
        return this.progressInfo;
    }

    public MemoryLabel getMemoryInfo() {
        return this.memoryInfo;
    }

    /**
     * Wraps a lowered bevel in an outer empty border with a 2-pixel gap on the left and right.
     * When the status bar is hidden it also gets a 2-pixel gap at the bottom. An inner empty
     * border adds 1 pixel at the bottom.
     */
    private Border createStatusBorder() {
        EmptyBorder tempEmptyBorder;
        Border tempBevelBorder = new BevelBorder(BevelBorder.LOWERED);

        if (statusBar.isVisible()) {
            tempEmptyBorder = new EmptyBorder(0, 2, 0, 2);
        } else {
            tempEmptyBorder = new EmptyBorder(0, 2, 2, 2);
        }

        CompoundBorder tempCompoundBorder = new CompoundBorder(tempEmptyBorder, tempBevelBorder);
        CompoundBorder result = new CompoundBorder(tempCompoundBorder, new EmptyBorder(0, 0, 1, 0));

        return result;
    }

    /**
     * The dialog is titled with the current title suffix rather than the full window title.
     */
    public void showExceptionDialog(Throwable exception, String text) {
        ExceptionDialog tempExceptionDialog = new ExceptionDialog(this, exception, text);
        tempExceptionDialog.setTitle(determineTitleSuffix());
        tempExceptionDialog.setVisible(true);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Listens for application window close.
    // //////////////////////////////////////////////////////////////////////////
    final class WindowCloseHandler extends WindowAdapter {
        /**
         * Sent when window is about to close.
         * @param event
         *            the event.
         */
        @Override
        public void windowClosing(WindowEvent event) {
            // Closing the window is handed to the application, which decides how to shut down.
            MainFrame.this.application.quit();
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // XML Source load listener
    // //////////////////////////////////////////////////////////////////////////
    final class XMLSourceListener implements DocumentListener2 {
        /**
         * @see com.dallator.xml.tools.marthainspector.DocumentListener2#onDocumentEvent(DocumentEvent2)
         */
        @Override
        public void onDocumentEvent(DocumentEvent2 event) {
            // Type 0 shows "Loading..." and starts the progress indicator. Type 1 only stops it
            // and leaves the message in place. Types 2 and 3 also clear the message.
            switch (event.getType()) {
                case 0:
                    statusBar.setMessage("Loading...");
                    progressInfo.enable();
                    break;
                case 1:
                    progressInfo.disable();
                    break;
                case 2:
                    statusBar.setMessage(EMPTY_STRING);
                    progressInfo.disable();
                    break;
                case 3:
                    // the event value carries the load failure
                    showExceptionDialog((java.lang.Exception) event.getValue(), "The document could not be loaded.");
                    // The message is cleared only after the exception dialog is set visible.
                    statusBar.setMessage(EMPTY_STRING);
                    progressInfo.disable();
                    break;
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // XML Container load listener
    // //////////////////////////////////////////////////////////////////////////
    final class XMLContainerListener implements DocumentListener2 {
        /**
         * @see com.dallator.xml.tools.marthainspector.DocumentListener2#onDocumentEvent(DocumentEvent2)
         */
        @Override
        public void onDocumentEvent(DocumentEvent2 event) {
            ProcessingResult tempProcessingResult;

            // Type 0 shows "Parsing...". Type 1 reads the current container and updates the title,
            // doctype and cleanup indicators. Types 2 and 3 clear the message. Type 4 resets all
            // three indicators.
            switch (event.getType()) {
                case 0:
                    statusBar.setMessage("Parsing...");
                    break;
                case 1:
                    tempProcessingResult = application.getXMLContainerManager().getXMLContainer();
                    // If no container is present, the title and indicators keep their previous
                    // values.
                    if (tempProcessingResult != null) {
                        // Goes through the application's main frame instead of this instance,
                        // which also fires the titlePrefix property change there.
                        application.getMainFrame().setTitlePrefix(describeTitle(tempProcessingResult.getDocument()));
                        doctypeInfo.setDocumentType(tempProcessingResult.getDocumentType());
                        // The cleanup indicator shows the container's validated flag.
                        cleanupInfo.enable(tempProcessingResult.isValidated());
                    }
                    break;
                case 2:
                    statusBar.setMessage(EMPTY_STRING);
                    break;
                case 3:
                    // the event value carries the parse failure
                    showExceptionDialog((java.lang.Exception) event.getValue(), "The document could not be parsed.");
                    statusBar.setMessage(EMPTY_STRING);
                    break;
                case 4:
                    // An empty prefix makes the title fall back to the suffix alone, for example
                    // "Martha Inspector".
                    setTitlePrefix(EMPTY_STRING);
                    doctypeInfo.clearDocumentType();
                    cleanupInfo.disable();
                    break;
            }
        }

        /**
         * Describes the title of an XHTML document. Title is the document title or '<code>[no title]</code>' if
         * no such title exists.
         * @param document
         *            the document to describe.
         * @return the title.
         */
        private String describeTitle(Document document) {
            // Only null falls back to "[no title]". A title that trims to an empty string is
            // returned as it is, and the window title then shows only the suffix.
            String actText = XhtmlUtils.getTrimmedTitle(document);
            if (actText != null) {
                return actText;
            }

            return "[no title]";
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Reacts to status bar property changes and updates the border of the
    // inspect panel.
    // //////////////////////////////////////////////////////////////////////////
    final class BorderRefresher implements PropertyChangeListener {
        /**
         * Called when property was changed.
         * @param propertyChangeEvent
         *            the event.
         */
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            // Any status bar property, not just visibility, rebuilds the border, so
            // createStatusBorder reads the current visibility each time.
            inspectPanel.setBorder(createStatusBorder());
        }
    }
}
