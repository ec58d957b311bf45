/*
 * Shows a modal dialog that asks for an output PDF path and optional rendering settings, then
 * renders the given XML content on a background thread. Start locks the controls and starts
 * PdfRenderThread, which copies every setting from the application's PDFreactor module into a new
 * PDFreactor and writes the result to the chosen file. Progress events reach the bar through the
 * Swing event thread. When rendering ends, the thread disposes the dialog and waits for that to
 * finish. It then either opens the file in a viewer or, if anything failed, shows an exception
 * dialog on the main frame.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.util.LocaleUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.util.Strings;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.PDFreactorModule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.xml.sax.InputSource;

public class CreatePdfDialog extends JDialog {

  /**
   * Shared with the inner listener and thread classes, which read their modules, managers and main
   * frame through it.
   */
  Application application;

  /**
   * Set once by the constructor and passed unchanged to the render thread, which gives baseUri to
   * the parser as the system id.
   */
  private String xmlContent = "";
  private String baseUri = "";

  public JButton browseButton;
  public JProgressBar progressBar;
  public JButton startButton;
  public JButton closeButton;
  public JTextField outputPathField;
  public JCheckBox openViewerCheckBox;

  public TabbedOptionsPanel optionsPanel;

  /**
   * Passing true to super makes the dialog modal. Its owner stays blocked until the render thread
   * or Close disposes it.
   */
  public CreatePdfDialog(Frame owner, Application application, String content, String baseUri, String outputPath) {
    super(owner, true);

    // Closing the window is allowed only until Start switches this to DO_NOTHING_ON_CLOSE. From
    // then on, only the render thread's closeDialog can dispose it.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);
    setTitle("Create PDF");

    this.application = application;

    this.xmlContent = content;
    this.baseUri = baseUri;

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(2, 2, 4, 2));
    getContentPane().add(mainPanel);

    JPanel midPanel = new JPanel();
    midPanel.setLayout(new BorderLayout());
    midPanel.setBorder(new EmptyBorder(2, 2, 1, 2));
    mainPanel.add(midPanel, BorderLayout.CENTER);

    JPanel topMidPanel = new JPanel();
    topMidPanel.setLayout(new BorderLayout());
    midPanel.add(topMidPanel, BorderLayout.NORTH);

    JPanel filePanel = new JPanel();
    filePanel.setBorder(BorderFactory.createTitledBorder("Output File"));
    filePanel.setLayout(new BorderLayout());
    topMidPanel.add(filePanel, BorderLayout.CENTER);

    JPanel boxPanel = new JPanel();
    boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.X_AXIS));
    filePanel.add(boxPanel, BorderLayout.NORTH);

    outputPathField = new JTextField(outputPath);
    outputPathField.setColumns(30);
    outputPathField.setAlignmentY(0.5f);
    // The huge maximum width lets the X_AXIS BoxLayout stretch the field sideways. Pinning the
    // maximum height to the preferred height stops it growing taller than one text line.
    outputPathField.setMaximumSize(new Dimension(16777215, outputPathField
        .getPreferredSize().height));
    boxPanel.add(outputPathField);

    browseButton = new JButton("Browse");
    browseButton.addActionListener(new BrowseListener());
    browseButton.setMargin(new Insets(2, 4, 2, 4));
    browseButton.setAlignmentY(0.5f);
    // Not default-capable, so pressing Enter while Browse has focus still goes to the root pane's
    // default button, Start.
    browseButton.setDefaultCapable(false);
    boxPanel.add(browseButton);

    JPanel checkBoxPanel = new JPanel();
    checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filePanel.add(checkBoxPanel);

    openViewerCheckBox = new JCheckBox("Open with PDF Viewer");
    openViewerCheckBox.setSelected(true);
    checkBoxPanel.add(openViewerCheckBox);

    JPanel progressOuterPanel = new JPanel();
    progressOuterPanel.setBorder(BorderFactory.createTitledBorder("Progress"));
    progressOuterPanel.setLayout(new BorderLayout());
    midPanel.add(progressOuterPanel, BorderLayout.CENTER);

    JPanel progressInnerPanel = new JPanel();
    progressInnerPanel.setBorder(new EmptyBorder(2, 1, 2, 1));
    progressInnerPanel.setLayout(new BorderLayout());
    progressOuterPanel.add(progressInnerPanel, BorderLayout.CENTER);

    progressBar = new JProgressBar();
    // This is only the initial scale. ProgressListener resets the maximum from each event's end
    // value.
    progressBar.setMaximum(100);
    progressBar.setStringPainted(true);
    progressInnerPanel.add(progressBar, BorderLayout.SOUTH);

    PDFreactorModule module = this.application.getPDFreactorModule();
    // The options panel is built only when the module enables it. Otherwise optionsPanel stays
    // null, and StartListener checks for that.
    if (module.getCreatePDFDialogOptions()) {
      optionsPanel = new TabbedOptionsPanel();
      optionsPanel.setBorder(new EmptyBorder(4, 2, 2, 2));
      optionsPanel.setSettings(this.application.getGuiPool());
      midPanel.add(optionsPanel, BorderLayout.SOUTH);

      // The pool, bean model and panel factory are all set before buildTabs, which is the call
      // that builds the tabs.
      optionsPanel.setBeanModel(this.application.getPropertyMap());
      optionsPanel.setPanelFactory(this.application.getUIConfig());
      optionsPanel.buildTabs();
    }

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    JPanel ctrlButtonPanel = new JPanel();
    ctrlButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
    buttonPanel.add(ctrlButtonPanel, BorderLayout.NORTH);

    startButton = new JButton("Start");
    startButton.addActionListener(new StartListener());
    JRootPane rootPane = this.getRootPane();
    rootPane.setDefaultButton(startButton);
    ctrlButtonPanel.add(startButton);

    closeButton = new JButton("Close");
    closeButton.addActionListener(new CloseListener());
    ctrlButtonPanel.add(closeButton);

    AwtUtils.packAndCenter(this);
  }

  public Application getApplication() {
    return application;
  }

  private class BrowseListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The current field text is offered as the starting file. A null result means the user
      // cancelled, so the field and focus are left unchanged.
      FileDialogHelper helper = new FileDialogHelper(application);
      helper.setFilter("pdf", "PDF File");
      File file = helper.chooseSaveFile((Frame) getOwner(), "Select File",
          outputPathField.getText());
      if (file != null) {
        outputPathField.setText(file.toString());
        startButton.requestFocus();
      }
    }
  }

  private class StartListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (optionsPanel != null) {
        // refreshPanels runs here on the event thread, before the render thread starts, so
        // anything it does is finished before the thread reads the module settings.
        optionsPanel.refreshPanels();
        optionsPanel.setEnabled(false);
      }

      // Disable GUI elements
      outputPathField.setEnabled(false);
      browseButton.setEnabled(false);
      startButton.setEnabled(false);
      closeButton.setEnabled(false);
      // No code re-enables these controls. The dialog is always disposed by the thread, on success
      // and on failure alike.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      // Run PDFreactor
      PdfRenderThread thread = new PdfRenderThread(xmlContent, baseUri,
          outputPathField.getText());
      thread.start();
    }
  }

  private class CloseListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {

      // Just close dialog
      dispose();
    }
  }

  private class ProgressListener implements ProgressEventListener {
    public void progress(final ProgressEvent progressEvent) {
      // Values are taken from the event on the reporting thread and captured in finals, so the
      // Runnable that runs later on the event thread uses them.
      final int progressValue = progressEvent.getProgressValue();
      final int endValue = progressEvent.getProgressEndValue();
      final String description = progressEvent.getDescription();

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          int minValue = progressBar.getMinimum();
          // The bar is rescaled for each event. With minimum 0, end value 50 and progress 25, the
          // bar gets maximum 50 and value 25, and shows the description followed by " 50%".
          progressBar.setMaximum(minValue + endValue);
          progressBar.setValue(minValue + progressValue);
          StringBuffer buf = new StringBuffer(description).append(' ').append(
              (int) Math.round(progressBar.getPercentComplete() * 100))
              .append('%');
          progressBar.setString(buf.toString());
        }
      });
    }
  }

  /**
   * Runs the whole render off the event thread at minimum priority, using content, system id and
   * output path captured at Start.
   */
  private class PdfRenderThread extends Thread {
    private String content = "";
    private String systemId = "";
    private String outputPath = "";

    public PdfRenderThread(String content, String systemId, String outputPath) {
      this.setName("CreatePdfThread");
      setPriority(MIN_PRIORITY);
      this.content = content;
      this.systemId = systemId;
      this.outputPath = outputPath;
    }

    /**
     * Picks the charset used to turn the content string into bytes: the current XML source's
     * encoding, or UTF-8 when there is no source.
     */
    private String getEncoding2() {
      XMLSource xmlSource = application.getXMLSourceManager().getXMLSource();
      if (xmlSource != null) {
        return xmlSource.getEncoding();
      }
      return "UTF-8";
    }

    /**
     * Turns an empty string into null, so settings left blank in the module reach PDFreactor as
     * null rather than "".
     */
    private String nullIfEmpty(String text) {
      if (text != null && text.length() > 0) {
        return text;
      }
      return null;
    }

    private String getLanguageCode() {
      Locale locale = application.getLanguageManager().getLocale();
      if (locale != null) {
        return LocaleUtil.toTag(locale);
      }
      return null;
    }

    /**
     * Builds a bit mask in which only bit 1, for save memory, can be set. The result is therefore
     * 0 or 1.
     */
    private int getProcessingPreferences(PDFreactorModule module) {
      int pref = 0;

      if (module.getProcessingPreferenceSaveMemory()) {
        pref |= 1;
      }

      return pref;
    }

    /**
     * Splits on every comma, with no trimming: "a, b" gives "a" and " b". Trailing empty entries
     * are dropped by String.split, so "a,b," gives two names. Empty input returns null.
     */
    private String[] splitCommaList(String str) {
      if (Strings.isEmpty((CharSequence) str)) {
        return null;
      }

      return str.split("\\,");
    }

    public void run() {
      try {
        // Create a new PDFreactor instance
        PDFreactor reactor = new PDFreactor();
        PDFreactorModule module = getApplication().getPDFreactorModule();

        // Set parameters
        reactor.setLogger(application.getMainLogger().getLogger());
        reactor.addProgressEventListener(new ProgressListener());
        reactor.setXSLTMode(application.getXMLContainerManager().getXslt());
        reactor.setCleanupTool(application.getXMLContainerManager()
            .getCleanup());
        reactor.setDocumentType(application.getXMLContainerManager()
            .getDocumentType());

        // Standard settings
        if (module.getLicenseKeyEnabled()) {
          reactor.setLicenseKey(nullIfEmpty(module.getLicenseKey()));
        }
        reactor.setDisableFontRegistration(module.getDisableFontRegistration());
        reactor.setCacheFonts(module.getCacheFonts());
        reactor.setFontCachePath(nullIfEmpty(module.getFontCachePath()));
        reactor.setFontDirectory(nullIfEmpty(module.getFontDirectory()));
        reactor.setBaseURL(module.getBaseURL());
        reactor.setDocumentDefaultLanguage(getLanguageCode());
        if (module.getUserStylesheetEnabled()) {
          reactor.addUserStyleSheet(nullIfEmpty(module.getUserStylesheet()), null, null, null);
        }
        reactor.setJavaScriptMode(application.getApplicationModule()
            .getJavaScriptEnabled() ? 4 : 0);
        if (module.getUserScriptEnabled()) {
          reactor.addUserScript(module.getUserScript(), null, false);
        }

        // Document properties
        reactor.setAuthor(nullIfEmpty(module.getAuthor()));
        reactor.setCreator(nullIfEmpty(module.getCreator()));
        reactor.setKeywords(nullIfEmpty(module.getKeywords()));
        reactor.setTitle(nullIfEmpty(module.getTitle()));
        reactor.setSubject(nullIfEmpty(module.getSubject()));

        // Encryption
        reactor.setEncryption(module.getEncryption());
        reactor.setFullCompression(module.getFullCompression());
        reactor.setOwnerPassword(nullIfEmpty(module.getOwnerPassword()));
        reactor.setUserPassword(nullIfEmpty(module.getUserPassword()));

        // Output settings
        reactor.setAddLinks(module.getAddLinks());
        reactor.setAddBookmarks(module.getAddBookmarks());
        reactor.setAddTags(module.getAddTags());
        reactor.setAddPreviewImages(module.getAddPreviewImages());
        reactor.setAddAttachments(module.getAddAttachments());
        reactor.setAddOverprint(module.getAddOverprint());
        reactor.setAddComments(module.getAddComments());
        reactor.setPrintDialogPrompt(module.getPrintDialogPrompt());

        // Permissions
        reactor.setAppendLog(module.getAppendLog());
        reactor.setAllowAnnotations(module.getAllowAnnotations());
        reactor.setAllowAssembly(module.getAllowAssembly());
        reactor.setAllowCopy(module.getAllowCopy());
        reactor.setAllowDegradedPrinting(module.getAllowDegradedPrinting());
        reactor.setAllowFillIn(module.getAllowFillIn());
        reactor.setAllowModifyContents(module.getAllowModifyContents());
        reactor.setAllowPrinting(module.getAllowPrinting());
        reactor.setAllowScreenReaders(module.getAllowScreenReaders());

        // Special settings
        reactor.setProcessingPreferences(getProcessingPreferences(module));
        reactor.setConformance(module.getConformance());
        reactor.setDefaultColorSpace(module.getDefaultColorSpace());
        reactor.setDisableFontEmbedding(module.getDisableFontEmbedding());
        reactor.setFontFallback(splitCommaList(module.getFontFallback()));
        reactor
            .setPixelsPerInchShrinkToFit(module.getPixelsPerInchShrinkToFit());
        reactor.setPageOrder(module.getPageOrder());
        reactor.setPagesPerSheetProperties(
            module.getPagesPerSheetColumns(),
            module.getPagesPerSheetRows(),
            module.getPagesPerSheetSheetSize(),
            module.getPagesPerSheetSheetMargin(),
            module.getPagesPerSheetSpacing(),
            module.getPagesPerSheetDirection());

        // Merge PDF
        if (module.getMergeEnabled()) {
          reactor.setMergeURL(nullIfEmpty(module.getMergeURL()));
          reactor.setMergeMode(module.getMergeMode());
          reactor.setOverlayRepeat(module.getOverlayRepeat());
        }

        // Create input source
        InputSource is = new InputSource();
        // The content is encoded with getEncoding2's charset, and the source's encoding is
        // declared alongside it. The system id lets relative references in the document resolve
        // against the dialog's base URI.
        is.setByteStream(new ByteArrayInputStream(content.getBytes(getEncoding2())));
        is.setSystemId(systemId);
        is.setEncoding(application.getXMLSourceManager().getEncoding());

        // Create output file
        File outFile = new File(outputPath);
        // Opening the stream creates the file, or truncates it if it already exists, before
        // rendering begins.
        FileOutputStream out = new FileOutputStream(outFile);

        reactor.renderDocument(is, out);

        out.close();

        sleep(200);

        // Blocks until the dialog is disposed on the event thread, so the viewer opens only after
        // the dialog has gone.
        closeDialog();

        deleteOutputFile();

      } catch (Throwable t) {
        closeDialog();

        application.getMainFrame().showExceptionDialog(t,
            "The PDF document could not be created.");
      }
    }

    private File createTempFileCopy(File outputFile) throws IOException {
      String outputFileName = outputFile.getName();
      int i = outputFileName.indexOf('.');
      String extendsion = "pdf";
      if (i >= 0) {
        if (i < outputFileName.length()) {
          extendsion = outputFileName.substring(i);
        }
        outputFileName = outputFileName.substring(0, i);
      }

      File file = File.createTempFile(outputFileName, extendsion);
      file.deleteOnExit();
      
      return file;
    }

    /**
     * invokeAndWait keeps Swing access on the event thread and blocks the render thread until
     * dispose has run. A failure while waiting is only printed.
     */
    private void closeDialog() {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            dispose();
          }
        });

      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    /**
     * Opens the output path with ObjectUtils.openPath when the viewer box is ticked. Nothing is
     * deleted. A failure here is only printed, because the dialog has already closed.
     */
    private void deleteOutputFile() {
      try {
        if (openViewerCheckBox.isSelected()) { 
          ObjectUtils.openPath(outputPath); 
        } 
      } catch (Exception e) { 
        e.printStackTrace(); 
      } 
    }
  }
}
