/*
 * Hosts the XML editing component and an optional XML source view for one editor instance. Without
 * automatic canvas size the component sits in a scroll pane, and the source view opens below it in
 * a split pane. With automatic canvas size a custom layout resizes the host editor to the content,
 * and the source view opens in a separate dialog. The constructor builds the component and editor
 * kit, init() must follow to register actions and key bindings, and close() releases everything.
 * The two views stay in sync through focus: the source text is regenerated when the undo state has
 * changed, and edited source is applied when the XML component regains focus.
 */
package com.dallator.eong;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.eong.action.EditorActionRegistry;
import com.dallator.eong.action.KeyBinder;
import com.dallator.eong.dialog.ExceptionDialog;
import com.dallator.eong.dialog.InfoDialog;
import com.dallator.eong.modules.VersioTrackModule;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.sourceview.SourceViewToolBar;
import com.dallator.sourceview.XMLSourceViewExt;
import com.dallator.util.StringToolkit;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.xml.core.model.dom.undo.DocumentState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Container panel for XML component and XML source view.
 */
public class MainPanel
  extends JPanel
{
  public static final String INFORMATION_DIALOG_ACTION = "information-dialog";

  public static final String TOGGLE_SOURCE_VIEW_ACTION = "toggle-source-view";

  /**
   * Created only when the source view is switched on without automatic canvas size, and reset to
   * null when it is switched off.
   */
  private JSplitPane splitPane;
  /**
   * Replaced each time the source view opens; it is not cleared when the view closes.
   */
  private SourceViewToolBar sourceViewToolbar = null;
  /**
   * Stays null in automatic canvas size mode, where the XML component is added to the panel
   * directly.
   */
  private JScrollPane scrollPane;
  private JXMLComponentExt xmlComponent;
  private XHTMLEditorKitExt editorKit;
  private XMLSourceView sourceView;
  /**
   * Current source view state; in dialog mode it goes back to true when the user cancels closing.
   */
  private boolean sourceViewEnabled;
  private Editor editor;

  private ToggleSourceViewAction toggleSourceViewAction;
  private SourceDialog sourceDialog = null;
  /**
   * Undo state the source text was last generated from; reset to null whenever the view opens, so
   * the first focus on the source text always regenerates it.
   */
  private DocumentState lastDocumentState = null;
  /**
   * Component that most recently gained focus, maintained by FocusTargetTracker instances.
   */
  private JComponent focusTarget;
  /**
   * Divider position as a fraction of the split pane's height or width, updated by
   * DividerLocationListener.
   */
  private double dividerRelation = 0.5;

  private EditorActionRegistry actionPool = null;
  private DocumentLoadListener documentLoadListener = null;
  private KeyBinder keyBinder = null;
  private JLabel demoLabel = null;
  private VersioTrackModule versioTrackModule = null;

  /**
   * Creates new xml panel.
   *
   * @param editor editor instance
   */
  public MainPanel(final Editor editor)
  {
    super();
    this.editor = editor;

    EditorConfiguration editorConfiguration = editor.getEditorConfiguration();

    // if no automatic canvas size requested use a JScrollPane
    if (!editorConfiguration.isAutomaticCanvasSize()) {
      setLayout(new BorderLayout());
      scrollPane = new JScrollPane();
      // A zero minimum size lets the split pane divider shrink the scroll pane completely.
      scrollPane.setMinimumSize(new Dimension(0, 0));
      scrollPane.setVerticalScrollBarPolicy(
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

      add(scrollPane, BorderLayout.CENTER);
    } else {
      // EditorLayout positions only child 0, which is the XML component because it is added first
      // in this branch.
      setLayout(new EditorLayout());
    }

    xmlComponent = new JXMLComponentExt(editor);
    xmlComponent.setShowContainerGrid(editorConfiguration.isContainerGrid());
    xmlComponent.setShowTableGrid(editorConfiguration.isShowTableGrid());
    xmlComponent.setShowMarkers(editorConfiguration.isShowMarkers());
    xmlComponent.setshowSemanticElements(editorConfiguration.isShowFooter());
    xmlComponent.setPageMode(editorConfiguration.getPageMode());
    EditorUtilities.applyResolution(xmlComponent);

    // When focus returns to the XML component, any pending edits in the source view are applied to
    // the document.
    xmlComponent.addFocusListener(new SourceViewSaveOnFocus());
    xmlComponent.setZoomMode(editorConfiguration.getZoomMode());
    xmlComponent.setContinuousLayout(true);

    if (!editorConfiguration.isAutomaticCanvasSize()) {
      scrollPane.setViewportView(xmlComponent);
    } else {
      add(xmlComponent, BorderLayout.CENTER);
    }

    editorKit = new XHTMLEditorKitExt(editor);

    // The comment list style range shares the bubble manager's user agent sheet, cast to the
    // editor's sheet type.
    xmlComponent.getCommentListStyleRange().setUserAgentStyleSheet(
      (UserAgentStyleSheet) xmlComponent.getBubbleManager().getUserAgentSheet()
      );
    xmlComponent.getCommentListStyleRange().setDisplayMode(
      editorConfiguration.getCommentMode());

    xmlComponent.setEditorKit(editorKit);

    if (editor.getEditorConfiguration().isLicensed()) {
      try {
        // detect if the jar was put into the classpath
        if (Class.forName(
          "com.dallator.edf.diffmodule.compare.DiffManager",
          false, this.getClass().getClassLoader()) != null) {
          // Passing false to Class.forName checks that the class is present without initializing
          // it. If it is absent, the call throws; the Throwable catch also covers linkage errors,
          // logs a warning, and leaves the module null, so init() skips it.
          versioTrackModule = new VersioTrackModule(editorKit, editor,
            editor.getLocaleCode());
        }
      } catch (Throwable e) {
        e.printStackTrace();
        editor.getLogger().warning("Versiotrack JAR was not loaded.");
      }
    }

    // JavaScript listener which is only added if listener property exists
    if (editor.getEditorConfiguration().getProperty("ONDOCUMENTLOADED") != null) {
      // The listener is registered only when the callback property is set, and it reads the
      // callback again on each event.
      documentLoadListener = new DocumentLoadListener();
      editorKit.addPropertyChangeListener("document", documentLoadListener);
    }

    // The XML component becomes the initial focus target without requesting focus.
    setFocusTarget(xmlComponent, false);

    // demo mode: add timer and label
    if(editor.getEditorConfiguration().getLicense().getState() != 3) {
      // Demo mode applies whenever the license state is anything other than 3.
      demoLabel = new JLabel("Demo mode: For Testing Purposes only. Editor will shut down in 300 seconds.");
      demoLabel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.GRAY));
      demoLabel.setBackground(Color.LIGHT_GRAY);
      demoLabel.setHorizontalAlignment(JLabel.CENTER);
      add(demoLabel, BorderLayout.SOUTH);

      final Timer timer = new Timer();
      // Ticks every 1000 ms with no initial delay. Because the counter is post-decremented, the
      // first tick shows 300. The tick that shows 0 leaves the counter at -1, which cancels the
      // timer, so the label is updated 301 times.
      timer.scheduleAtFixedRate(new TimerTask() {

        int remainingSeconds = 300;

        @Override
        public void run()
        {
          demoLabel.setText("Demo mode: For Testing Purposes only. Editor will shut down in " + remainingSeconds-- + " seconds.");

          if(remainingSeconds  < 0)
            timer.cancel(); 
          }
      }, 0, 1000);

      // The configuration's own timer is started separately from the label countdown.
      editor.getEditorConfiguration().getTimer().start();
    }
  }

  /**
   * Initialize main panel.
   */
  public void init()
  {
    // Depends on editorKit from the constructor, so it must run after construction and before the
    // actions or key binder are used.
    EditorConfiguration editorConfiguration = editor.getEditorConfiguration();
    actionPool = new EditorActionRegistry(editor, editorKit);
    actionPool.init();

    // Once the module is initialized, its actions are exempted from the registry's enablement rule
    // and its requirement is installed as that rule.
    if (versioTrackModule != null) {
      versioTrackModule.init();
      actionPool.setRequirementExemptIds(versioTrackModule.
        getVersioTrackActionList());
      actionPool.setEnabledRequirement(versioTrackModule.
        getVersioTrackRequirement());
    }

    // The toggle action exists only when the configuration enables the source view; otherwise
    // getToggleSourceViewAction returns null.
    if (editorConfiguration.isSourceViewEnabled()) {
      toggleSourceViewAction = new ToggleSourceViewAction();
    }
    DefaultAction informationDialogAction = new InformationDialogAction(
      editor.getLocaleCodeFromString("L_SYSTEM_INFO_BUTTON"));

    actionPool.addAction(INFORMATION_DIALOG_ACTION, informationDialogAction);
    if (editorConfiguration.isSourceViewEnabled()) {
        actionPool.addAction(TOGGLE_SOURCE_VIEW_ACTION, toggleSourceViewAction);
    }

    keyBinder = new KeyBinder(this, editor);
    // Bindings fire whenever focus is anywhere in the panel's window, not only on the panel
    // itself.
    keyBinder.setCondition(JComponent.WHEN_IN_FOCUSED_WINDOW);
    keyBinder.bind(INFORMATION_DIALOG_ACTION, informationDialogAction);
    if (editorConfiguration.isSourceViewEnabled()) {
      keyBinder.bind(TOGGLE_SOURCE_VIEW_ACTION, toggleSourceViewAction);
    }


  }

  /**
   * Close editor instance.
   */
  public void close()
  {
    // clean up source view
    if (sourceView != null) {
      // Source view and dialog resources are released before the XML component and editor kit they
      // depend on.
      sourceView.release();
    }

    if (sourceDialog != null) {
      sourceDialog.setVisible(false);
      sourceDialog.dispose();
    }

    if (this.editor.getBreadCrumbHandler() != null) {
      this.editor.getBreadCrumbHandler().release();
    }

    if (documentLoadListener != null) {
      editorKit.removePropertyChangeListener("document", documentLoadListener);
      documentLoadListener = null;
    }

    // clean up XML component
    if (xmlComponent != null) {
      xmlComponent.close();

      // The editor kit is detached only if the component reports that it actually closed.
      if (xmlComponent.isClosed()) {
        xmlComponent.setEditorKit(null);
      }
    }

    if (actionPool != null) {
      actionPool.dispose();
      actionPool = null;
    }

    editorKit.close();

    splitPane = null; // will stay null if sourceview was never activated
    scrollPane = null;
    xmlComponent = null;
    editorKit = null;
    sourceView = null;
    sourceDialog = null;
    lastDocumentState = null;
    toggleSourceViewAction = null;

  }

  /**
   * Retrieve frame containing given component.
   */
  public Frame getFrame(Component component)
  {
    // Walks up the parent chain recursively. It starts at the parent, so the given component
    // itself is never returned.
    Container container = component.getParent();
    if (container instanceof Frame) {
      return (Frame) container;
    } else {
      return getFrame(container);
    }
  }

  /**
   * <code>PropertyChangeListener</code> to be added to <code>XMLDocument</code>
   * to track when a document has completed loading.
   */
  private class DocumentLoadListener
    implements PropertyChangeListener
  {

    public void propertyChange(PropertyChangeEvent event)
    {
      // Reacts only when a document is set, that is, when the new value is not null.
      if (event.getNewValue() != null) {
        String callback = editor.getEditorConfiguration().
          getProperty("ONDOCUMENTLOADED");
        if (callback != null) {
          Object[] args = {callback};
          // The JavaScript handler receives the configured callback as its single argument.
          editor.getJavaScriptManager().call(editor.getJSObjectName() +
                                             ".callEventHandler", args);
        }
      }
    }

  }

  /**
   * Enables or disables source view depending on given flag.
   *
   * @param enabled <code>true</code> if source view is to be enabled,
   *   <code>false</code> otherwise
   */
  public void setSourceViewEnabled(boolean enabled)
  {
    // Calling this with the current state does nothing.
    if (enabled != sourceViewEnabled) {
      sourceViewEnabled = enabled;

      try {
        // The XML component stays the focus target unless a source text area replaces it below.
        JComponent newComponent = getXMLComponent();

        if (!editor.getEditorConfiguration().isAutomaticCanvasSize()) {
          if (sourceViewEnabled) {
            remove(scrollPane);
            // A vertical split with weight 0.5 places the XML view on top and shares extra space
            // equally between the two panes.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            splitPane.setContinuousLayout(true);
            splitPane.setDividerLocation(0.5d);
            splitPane.setResizeWeight(0.5d);
            splitPane.addPropertyChangeListener(
              JSplitPane.DIVIDER_LOCATION_PROPERTY,
              new DividerLocationListener());

            splitPane.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Color.LIGHT_GRAY));
            add(splitPane, BorderLayout.CENTER);
            splitPane.setTopComponent(scrollPane);
            sourceViewToolbar = new SourceViewToolBar(editor, splitPane);
            sourceView = new XMLSourceViewExt(editor);
            sourceView.setMinimumSize(new Dimension(0, 0));
            try {
              // Colors are parsed as hexadecimal RGB, so "FFFFFF" gives white. A parse failure is
              // swallowed and the default colors remain.
              sourceView.setBackground(new Color(Integer.parseInt(getEditor().getEditorConfiguration().getBackgroundColor(), 16)));
              sourceView.setForeground(new Color(Integer.parseInt(getEditor().getEditorConfiguration().getForegroundColor(), 16)));
            } catch (Exception ex) {
            }
            // set also font, matching requested font family and font size
            Font font = getXMLComponent().getViewRoot().getFontMatcher().resolveFontWithFallbacks(
                        getEditor().getEditorConfiguration().getFontFamily(),
                        getEditor().getEditorConfiguration().getFontSize()).getFont();
            // The source view uses the font that the XML component's font matcher resolves for the
            // configured family and size.
            sourceView.setFont(font);

            JPanel bottomView = new JPanel(new BorderLayout());
            bottomView.setMinimumSize(new Dimension(0, 0));
            bottomView.add(sourceView, BorderLayout.CENTER);
            bottomView.add(sourceViewToolbar, BorderLayout.SOUTH);
            splitPane.setBottomComponent(bottomView);
            lastDocumentState = null;
            newComponent = sourceView.getTextArea();
            newComponent.addFocusListener(new SourceViewFocusListener());
          } else {
            // Pending source edits are applied before the split pane is dismantled, since the
            // source view is discarded right after.
            if (sourceView != null && sourceView.hasChanged()) {
              applySourceView();
            }
            splitPane.setTopComponent(null);
            splitPane.setBottomComponent(null);
            remove(splitPane);
            splitPane = null;
            sourceView = null;
            // The scroll pane is put back in the centre position that the split pane occupied.
            add(scrollPane, BorderLayout.CENTER);
          }

          revalidate();
          repaint();
        } else {
          if (sourceViewEnabled) {
            Dimension d = new Dimension(
              editor.getEditorConfiguration().getEditorWidth(),
              editor.getEditorConfiguration().getEditorHeight()
            );
            sourceViewToolbar = new SourceViewToolBar(editor, null);
            // The source view must exist before the SourceDialog is constructed, because the
            // dialog's constructor adds the sourceView field to its content pane.
            sourceView = new XMLSourceViewExt(editor);
            sourceView.setMinimumSize(d);

            sourceDialog = new SourceDialog(editor);
            // The dialog is shown first, and the toolbar is added afterwards along its bottom
            // edge.
            sourceDialog.setVisible(true);
            sourceDialog.add(sourceViewToolbar, BorderLayout.SOUTH);
            lastDocumentState = null;
            newComponent = sourceView.getTextArea();
            newComponent.addFocusListener(new SourceViewFocusListener());
          } else {
            // Closing may be cancelled by the user, in which case the dialog stays open and
            // sourceViewEnabled is set back to true.
            closeSourceView();
            if (sourceDialog != null) {
              sourceViewEnabled = true;
            }
          }
        }

        // When the view is enabled, focus moves to the source text area; otherwise it goes back to
        // the XML component.
        setFocusTarget(newComponent, true);

      } catch (Exception ex) {
        // The flag was already flipped before the failure, so a failed switch still counts as
        // toggled.
        ex.printStackTrace();
      }
    }
  }

  public void setDividerRelation(double dividerRelation)
  {
    this.dividerRelation = dividerRelation;
  }

  public VersioTrackModule getVersioTrackModule()
  {
    return versioTrackModule;
  }

  public double getDividerRelation()
  {
    return dividerRelation;
  }

  public KeyBinder getKeyBinder()
  {
    return keyBinder;
  }

  public JSplitPane getSplitPane()
  {
    return splitPane;
  }

  public SourceViewToolBar getSourceviewToolbar()
  {
    return sourceViewToolbar;
  }

  /**
   * <code>PropertyChangeListener</code> to be added to <code>JSplitPane</code> to track the relation between pane sizes of split pane.
   */
  private class DividerLocationListener
    implements PropertyChangeListener
  {

    public void propertyChange(PropertyChangeEvent evt)
    {
      double div = 0;
      // Converts the pixel location into a fraction of the pane size; for example, location 200 in
      // a 400-pixel-high vertical split gives 0.5. A zero size gives Infinity or NaN rather than
      // an exception.
      int pHeight = splitPane.getHeight();
      int pWidht = splitPane.getWidth();
      if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
        div = (Double.parseDouble(evt.getNewValue().toString())) / pHeight;
      } else {
        div = (Double.parseDouble(evt.getNewValue().toString())) / pWidht;
      }
      setDividerRelation(div);
    }
  }

  private class SourceViewFocusListener
    implements FocusListener
  {
    public SourceViewFocusListener()
    {
    }

    /**
     * Compares undo states by reference and records the current one, so it returns true once per
     * distinct state.
     */
    private boolean documentStateChanged()
    {
      DocumentState state =
        xmlComponent.getDocument().getUndoableEditManager().
        getDocumentState();

      if (lastDocumentState != state) {
        lastDocumentState = state;

        return true;
      }

      return false;
    }

    public void focusGained(FocusEvent focusEvent)
    {
      // After regenerating, focus is requested again for the component that received the event.
      if (documentStateChanged()) {
        updateSourceView();
        focusEvent.getComponent().requestFocus();
      }
    }

    public void focusLost(FocusEvent focusEvent)
    {
    }

  }

  /**
   * Serializes the current document with a marker at the caret, loads that text into the source
   * view, and puts the source caret at the matching offset.
   */
  void updateSourceView()
  {
    Caret caret = getXMLComponent().getCaret();
    BoundaryPoint caretPosition = null;

    // A collapsed caret wins; otherwise the end of the selection is used; with neither, the marker
    // is built from null.
    if (caret.hasDot()) {
      caretPosition = caret.getDot();
    } else if (caret.hasSelection()) {
      caretPosition = caret.getSelection().getEndBoundaryPoint();
    }

    DomRangeMarker marker = new DomRangeMarker(caretPosition);
    // During serialization the marker records the character index where the caret point was
    // written.
    String source = editor.getDocumentManager().serializeCurrent(marker);

    XMLSourceView sourceView = getSourceView();
    // Line endings are normalized to the platform's new-line string before the text is shown.
    sourceView.init(StringToolkit.convertLF(source, StringToolkit.
                                            STRING_NEW_LINE));

    int pos = marker.getIndex();
    // The caret is placed only when the index lies inside the text; for example, -1 or an index
    // equal to the text length is ignored.
    if (pos >= 0 && pos < sourceView.getText().length()) {
      sourceView.setCaretPosition(pos);
      AWTToolkit.requestFocusLater(sourceView);
    }
  }

  /**
   * Replaces the edited document with the source text, keeping the user stylesheets attached.
   */
  void applySourceView()
  {
    // collect stylesheets
    CSSStyleSheetListImpl styleSheetList = getEditorKit().getStyledDocument().
      getUserSheets();
    // The sheets are copied into a separate list before reloading, so the ones present beforehand
    // can be added to the reloaded document's styled document.
    CSSStyleSheetListImpl stylesheets = new CSSStyleSheetListImpl();
    for (int index = 0; index < styleSheetList.getLength(); index++) {
      stylesheets.add((CSSStyleSheetImpl) styleSheetList.getItem(index));
    }

    // The source caret offset and the resolved base URL are passed along with the text.
    editor.getDocumentManager().loadDocumentString(
      sourceView.getText(), sourceView.getCaretPosition(),
      editor.getEditorConfiguration().getResolvedBaseUrl()
      );
    // Clears the changed flag, so focus changes do not apply the same text again.
    sourceView.markAsUnchanged();

    // re-attach stylesheets
    for (int index = 0; index < stylesheets.getLength(); index++) {
      CSSStyleSheetImpl css = (CSSStyleSheetImpl) stylesheets.getItem(index);
      getEditorKit().getStyledDocument().addUserSheet(css);
    }
  }

  private class InformationDialogAction
    extends DefaultAction
  {
    public InformationDialogAction(String text)
    {
      super(text);
      setAccelerator(
        SwingToolkit.getKeyStroke(
          KeyEvent.VK_I, true, false, true)
        );
    }

    public void actionPerformed(java.awt.event.ActionEvent actionEvent)
    {
      new InfoDialog(editor, true, false).setVisible(true);
    }

  }

  public class SourceDialog
    extends JDialog
  {
    public SourceDialog(Editor editor)
    {

      // Non-modal, so the user can keep working in the editor window while the source dialog is
      // open.
      setModal(false);
      setTitle(editor.getLocaleCodeFromString("L_TOGGLE_SOURCE_VIEW"));
      setResizable(true);

      // closing is handled by the window listener
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      addWindowListener(
        new WindowAdapter()
        {
          public void windowClosing(WindowEvent windowEvent)
          {
            closeSourceView();
          }

        }
      );

      setSize(new Dimension(
        editor.getEditorConfiguration().getEditorWidth(),
        editor.getEditorConfiguration().getEditorHeight()));
      // Uses the sourceView field of the enclosing panel, which must already be set.
      getContentPane().add(sourceView);
    }
  }

  private void closeSourceView()
  {
    // make sure we ask for confirmation only if necessary
    int res = 1;
    if (sourceView != null && sourceView.hasChanged()) {
      Object[] options = {
        editor.getLocaleCodeFromString("L_YES_BUTTON"),
        editor.getLocaleCodeFromString("L_NO_BUTTON"),
        editor.getLocaleCodeFromString("L_CANCEL_BUTTON")
      };

      // Returns the index of the chosen option: 0 for yes, 1 for no, 2 for cancel. Dismissing the
      // prompt returns -1, which falls to the default case and leaves the dialog open.
      res = JOptionPane.showOptionDialog(
        sourceDialog,
        editor.getLocaleCodeFromString("L_TOGGLE_SOURCE_VIEW_CONFIRM_CLOSE"),
        "DallaTor edit-on NG",
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,
        options,
        options[2]);
    }
    // Case 0 has no break, so applying the source falls through into closing. Case 1 then falls
    // into case 2, which only breaks.
    switch (res) {
    case 0: // Apply
      applySourceView();
    case 1:
      // Resetting the dialog to null lets setSourceViewEnabled tell that closing was not
      // cancelled.
      sourceViewEnabled = false;
      sourceDialog.setVisible(false);
      sourceDialog.dispose();
      sourceDialog = null;
      sourceView = null;
    case 2: // none, dialog stays open
    default:
      break;
    }
  }

  public EditorActionRegistry getActionPool()
  {
    return actionPool;
  }

  public boolean isSourceViewEnabled()
  {
    return sourceViewEnabled;
  }

  public XMLSourceView getSourceView()
  {
    return sourceView;
  }

  public javax.swing.Action getToggleSourceViewAction()
  {
    return toggleSourceViewAction;
  }

  /**
   * Sets specified JComponent as a focus target.
   *
   * @param component JComponent to be set as a focus target
   * @param requestFocus <code>true</code> if focus is to be requested
   */
  public void setFocusTarget(JComponent component, boolean requestFocus)
  {
    // The field is set before any listener is attached, so the latest call always decides the
    // target.
    focusTarget = component;

    if (requestFocus && null != component) {
      component.requestFocus();
    }

    // Adds at most one FocusTargetTracker per component, so repeated calls do not stack trackers.
    FocusListener[] focusListeners = component.
      getFocusListeners();
    for (int i = 0; i < focusListeners.length; i++) {
      if (focusListeners[i] instanceof FocusTargetTracker) {
        return;
      }
    }
    component.addFocusListener(new FocusTargetTracker());
  }

  /**
   * Returns JComponent which is tracked for focus.
   *
   * @return JComponent to be focused
   */
  public JComponent getFocusTarget()
  {
    return focusTarget;
  }

  /**
   * Tracks focus targets and sets focused comonent
   * as a focus target.
   */
  private class FocusTargetTracker
    implements FocusListener
  {
    public void focusGained(FocusEvent focusEvent)
    {
      // Whichever component gains focus becomes the target and also receives a tracker.
      if (focusEvent.getComponent() instanceof JComponent) {
        setFocusTarget((JComponent) focusEvent.getComponent(), false);
      }
    }

    public void focusLost(FocusEvent focusEvent)
    {
      // On focus loss the opposite component becomes the target, so tracking spreads to each
      // component that receives focus from a tracked one.
      if (focusEvent.getOppositeComponent() instanceof JComponent) {
        setFocusTarget((JComponent) focusEvent.getOppositeComponent(), false);
      }
    }

  }

  /**
   * Retrieves editor instance.
   *
   * @return associated editor instance
   */
  public Editor getEditor()
  {
    return editor;
  }

  /**
   * Shows error dialog.
   *
   * @param throwable   throwable to be displayed
   * @param description description of exception
   */
  public void showErrorDialog(Throwable throwable, String description)
  {
    // The stack trace is printed in addition to the dialog being shown.
    throwable.printStackTrace();
    ExceptionDialog dialog = new ExceptionDialog(
      editor, throwable, description);
    dialog.setTitle("edit-on NG - Error");
    dialog.setVisible(true);
  }

  public JXMLComponentExt getXMLComponent()
  {
    return xmlComponent;
  }

  public XHTMLEditorKitExt getEditorKit()
  {
    return editorKit;
  }

  /**
   * Toggle source view action.
   */
  private class ToggleSourceViewAction
    extends DefaultAction
  {
    public ToggleSourceViewAction()
    {
      super("Toggle Source View");
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
      // Each invocation flips the current state through setSourceViewEnabled.
      setSourceViewEnabled(!isSourceViewEnabled());
    }
  }

  private class SourceViewSaveOnFocus
    implements FocusListener
  {
    public SourceViewSaveOnFocus()
    {
    }

    public void focusGained(FocusEvent focusEvent)
    {
      // Applying the source clears the changed flag, so this runs once per batch of source edits.
      if (sourceView != null && sourceView.hasChanged()) {
        applySourceView();
      }
    }

    public void focusLost(FocusEvent focusEvent)
    {
    }

  }

  private class EditorLayout
    implements LayoutManager
  {

    /**
     * If the layout manager uses a per-component string, adds the component <code>comp</code>
     * to the layout, associating it with the string specified by <code>name</code>.
     * @param name the string to be associated with the component
     * @param comp the component to be added
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * Lays out the specified container.
     * @param parent the container to be laid out
     */
    public void layoutContainer(Container parent)
    {
      // Child 0 is cast to the XML component and stretched over the area inside the insets; for
      // example, an 800x600 parent with 1-pixel insets gives bounds (1, 1, 798, 598).
      JXMLComponentExt comp = (JXMLComponentExt)parent.getComponent(0);
      Insets insets = parent.getInsets();

      int top = insets.top;
      int bottom = parent.getHeight() - insets.bottom;
      int left = insets.left;
      int right = parent.getWidth() - insets.right;

      comp.setBounds(left, top, right - left, bottom - top);

      // check to fit min requirements
      int minWidth = editor.getEditorConfiguration().getEditorWidth();
      int minHeight = editor.getEditorConfiguration().getEditorHeight();
      int height = comp.getPreferredSize().height;
      // With a configured size of 600x400 and a preferred height of 900, the editor becomes
      // 600x900 and the JavaScript resize gets 600 and 900. A preferred height of 300 falls back
      // to 600x400.
      if (height >= minHeight) {
        editor.setSize(minWidth, height);
        Object[] args = {minWidth, height};
        editor.getJavaScriptManager().call(editor.getJSObjectName() +
                                           ".resize", args);
      }
      else {
        Dimension min = new Dimension(minWidth, minHeight);
        // The minimum size is applied and reported only when the editor does not already have it,
        // whereas the branch above reports the size on every layout.
        if(!editor.getSize().equals(min)) {
          editor.setSize(min);

          Object[] args = {minWidth, minHeight};
          editor.getJavaScriptManager().call(editor.getJSObjectName() +
                                             ".resize", args);
        }
      }
    }

    /**
     * Calculates the minimum size dimensions for the specified container, given the components it contains.
     * @see java.awt.Component#getMinimumSize()
     * @param parent the component to be laid out
     */
    public java.awt.Dimension minimumLayoutSize(java.awt.Container parent)
    {
      // The configured editor size is the minimum, regardless of the children.
      return new Dimension(
        editor.getEditorConfiguration().getEditorWidth(),
        editor.getEditorConfiguration().getEditorHeight());
    }

    /**
     * Calculates the preferred size dimensions for the specified container, given the components it contains.
     * @see java.awt.Component#getPreferredSize()
     * @see #minimumLayoutSize
     * @param parent the container to be laid out
     */
    public Dimension preferredLayoutSize(java.awt.Container parent)
    {
      JXMLComponentExt comp = (JXMLComponentExt)parent.getComponent(0);
      int minWidth = editor.getEditorConfiguration().getEditorWidth();
      // The preferred size uses the configured width with the XML component's preferred height, so
      // the panel grows vertically with its content.
      int height = comp.getPreferredSize().height;

      return new Dimension(minWidth, height);
    }

    /**
     * Removes the specified component from the layout.
     * @param comp the component to be removed
     */
    public void removeLayoutComponent(Component comp)
    {
    }
  }
}
