/*
 * Shows XHTML documents in an editor component built on an XHTMLEditorKit and an XHTMLModule. It
 * ties them to the Application for filters, logging, status bar progress and link loading. The
 * constructor captures the superclass's screen and print media acceptors so that getMediaAcceptor
 * can return them and setMediaAcceptor can replace them. The tool mode picks the input handler,
 * and one converter each for tool mode, zoom, zoom mode, text size, page mode and canvas
 * background supplies display labels. create must be called after construction to give the editor
 * kit's actions their icons, and painting draws the element marker over the content.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.edf.BrowseInputHandler;
import com.dallator.edf.EditInputHandler;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.ScrollInputHandler;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.action.ActionUtils;
import com.dallator.util.awt.InputEventUtils;
import com.dallator.util.beans.BackgroundConverter;
import com.dallator.util.beans.ChoiceConverter;
import com.dallator.util.beans.Converter;
import com.dallator.util.beans.DefaultNumberConverter;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.NumberConverter;
import com.dallator.util.swing.GradientBackground;
import com.dallator.xml.core.model.media.MediaAcceptor;
import com.dallator.xml.core.resources.StyleSheetResources;
import com.dallator.xml.core.ui.xhtml.LinkEvent;
import com.dallator.xml.core.ui.xhtml.LinkListener;
import com.dallator.xml.core.ui.xhtml.XHTMLModule;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ProgressMonitor;
import com.dallator.xml.core.view.css.hyphenation.DefaultHyphenationEngine;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.LinkNavigator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * ViewPanel.
 *
 */
public class ViewPanel extends EditorComponent implements JavaBean {

  /**
   * Tool mode constants, in the same order as the labels in toolModeConverter: 0 Edit, 1 Scroll, 2
   * Browse.
   */
  public static final int TOOL_EDIT = 0;
  public static final int TOOL_SCROLL = 1;
  public static final int TOOL_BROWSE = 2;

  private Application application;
  private ElementMarker elementMarker;

  /**
   * Starts at 0, which is TOOL_EDIT, but the constructor installs no input handler through
   * setToolMode. A first call of setToolMode(TOOL_EDIT) therefore changes nothing.
   */
  private int toolMode;
  // Converters
  private ChoiceConverter toolModeConverter = createToolModeConverter();
  private DefaultNumberConverter zoomConverter = createZoomConverter();
  private ChoiceConverter zoomModeConverter = createZoomModeConverter();
  private DefaultNumberConverter textSizeConverter = createTextSizeConverter();
  private ChoiceConverter pageModeConverter = createPageModeConverter();
  /**
   * Field initializers run before the constructor body, so passing this here gives the background
   * gradients a reference to a component that is not yet fully set up.
   */
  private BackgroundConverter canvasBackgroundConverter = createCanvasBackgroundConverter(this);

  /**
   * Both are created during field initialization, so they already exist when the constructor body
   * installs and configures them.
   */
  final XHTMLEditorKit editorKit = new XHTMLEditorKit();
  final XHTMLModule xhtmlModule = new XHTMLModule();

  private MediaAcceptor screenMediaAcceptor;
  private MediaAcceptor printMediaAcceptor;


  /**
   * Constructs a new ViewPanel.
   *
   * @param application The Application.
   * @param xhtms       Passed on to the XHTML module.
   */
  public ViewPanel(Application application, boolean xhtms) {

    // The superclass is called directly because the overriding getMediaAcceptor would only return
    // these two fields, which are still null at this point.
    this.screenMediaAcceptor = super.getMediaAcceptor(false);
    this.printMediaAcceptor = super.getMediaAcceptor(true);

    this.application = application;
    // Hide table and container grids.
    setShowTableGrid(false);
    setShowContainerGrid(false);
    // Set the progressMonitor for the ViewRoot.
    getViewRoot().setProgressMonitor(new ProgressStatusMonitor());
    // Install filters.
    editorKit.setFilterDocument(application.getFilterDocument());
    // Install the editor kit.
    setEditorKit(editorKit);
    setHyphenationEngine(new DefaultHyphenationEngine());
    // Ctrl-style zoom gestures on the mouse wheel change the zoom, and other wheel events are left
    // alone.
    addMouseWheelListener(new ZoomWheelListener());
    // Create the ElementMarker.
    elementMarker = new ElementMarker();
    // Binding the marker to this component lets it track and repaint the component it marks.
    elementMarker.setComponent(this);
    // Install root properties
    getViewRoot().setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlModule);
    getViewRoot().getLog().setLogger(application.getMainLogger().getLogger());
    // Bring up XHTML module
    xhtmlModule.setStyleSheetsEnabled(xhtms);
    xhtmlModule.setLinkListener(new LinkSourceLoader());
    // Install user agent style sheet.
    getViewRoot().getBubbleManager().setUserAgentStyleSheet(new UserAgentStyleSheet(getViewRoot(), StyleSheetResources.BUBBLE_STYLE_SHEET));
    getViewRoot().getCommentManager().getStyleResolver().setUserAgentStyleSheet(new UserAgentStyleSheet(getViewRoot(), StyleSheetResources.COMMENT_STYLE_SHEET));
    getViewRoot().getChangesManager().getStyleResolver().setUserAgentStyleSheet(new UserAgentStyleSheet(getViewRoot(), StyleSheetResources.CHANGES_STYLE_SHEET));

  }
// Manage tool mode ///////

  public void setToolMode(int toolMode) {
    // Acts only on a real change and then fires a toolMode property change with the old and new
    // values. A value outside 0..2 matches no case, so it keeps the current input handler but is
    // still stored and reported.
    if (toolMode != this.toolMode) {
      switch (toolMode) {
        case TOOL_EDIT:
          setInputHandler(new EditInputHandler());
          break;
        case TOOL_SCROLL:
          setInputHandler(new ScrollInputHandler());
          break;
        case TOOL_BROWSE:
          setInputHandler(new BrowseInputHandlerExt());
          break;
      }
      int oldToolMode = this.toolMode;
      this.toolMode = toolMode;
      firePropertyChange("toolMode", oldToolMode, this.toolMode);
    }
  }

  public int getToolMode() {
    return toolMode;
  }

  /**
   * Declared to return the wider Converter type, unlike the other converter getters.
   */
  public Converter getToolModeConverter() {
    return toolModeConverter;
  }

  public NumberConverter getZoomConverter() {
    return zoomConverter;
  }

  public ChoiceConverter getZoomModeConverter() {
    return zoomModeConverter;
  }

  public NumberConverter getTextSizeConverter() {
    return textSizeConverter;
  }

  public ChoiceConverter getPageModeConverter() {
    return pageModeConverter;
  }


  public BackgroundConverter getCanvasBackgroundConverter() {
    return canvasBackgroundConverter;
  }
// Managed Bean methods //////

  public void create() {
    // Looks up each named action in the installed editor kit and gives it an icon from the
    // application's icon pool. This needs both the kit and application, so it runs only after
    // construction.
    ActionUtils.setIcon(lookupAction("toggle-text-antialiasing"), loadIcon("textAntialiasing.gif"));
    ActionUtils.setIcon(lookupAction("toggle-graphic-antialiasing"), loadIcon("graphicAntialiasing.gif"));
    ActionUtils.setIcon(lookupAction("toggle-image-antialiasing"), loadIcon("imageAntialiasing.gif"));
    ActionUtils.setIcon(lookupAction("toggle-fractional-metrics"), loadIcon("fractionalMetrics.gif"));
    ActionUtils.setIcon(lookupAction("decrease-zoom"), loadIcon("decrease.gif"));
    ActionUtils.setIcon(lookupAction("increase-zoom"), loadIcon("increase.gif"));

    ActionUtils.setIcon(lookupAction("page-mode-continuous"), loadIcon("continuous.gif"));
    ActionUtils.setIcon(lookupAction("page-mode-single-sided"), loadIcon("single.gif"));
    ActionUtils.setIcon(lookupAction("page-mode-double-sided"), loadIcon("double.gif"));

    ActionUtils.setIcon(lookupAction("bold"), loadIcon("bold.gif"));
    ActionUtils.setIcon(lookupAction("italic"), loadIcon("italic.gif"));
    ActionUtils.setIcon(lookupAction("underline"), loadIcon("underline.gif"));
    ActionUtils.setIcon(lookupAction("strikethrough"), loadIcon("strikeThrough.gif"));
    ActionUtils.setIcon(lookupAction("script-super"), loadIcon("superscript.gif"));
    ActionUtils.setIcon(lookupAction("script-sub"), loadIcon("subscript.gif"));

    ActionUtils.setIcon(lookupAction("page-index-first"), loadIcon("first.gif"));
    ActionUtils.setIcon(lookupAction("decrease-page-index"), loadIcon("previous.gif"));
    ActionUtils.setIcon(lookupAction("increase-page-index"), loadIcon("next.gif"));
    ActionUtils.setIcon(lookupAction("page-index-last"), loadIcon("last.gif"));

  }

  /**
   * Resolves through getEditorKit(), which returns the kit installed in the constructor.
   */
  private Action lookupAction(String name) {
    return getEditorKit().getAction(name);
  }

  private Icon loadIcon(String fileName) {
    return application.getIconPool().getIcon(fileName);
  }

  public ElementMarker getElementMarker() {
    return elementMarker;
  }

// Media acceptors //////////
  @Override
  protected MediaAcceptor getMediaAcceptor(boolean print) {
    // Returns the stored acceptors instead of the superclass's, so a replacement made by
    // setMediaAcceptor takes effect.
    if (print) {
      return printMediaAcceptor;
    }
    return screenMediaAcceptor;
  }

  public void setMediaAcceptor(boolean print, MediaAcceptor mediaAcceptor) {
    if (print) {
      this.printMediaAcceptor = mediaAcceptor;
    }
    else {
      this.screenMediaAcceptor = mediaAcceptor;
    }
    // Page mode is reapplied only when a document and a view root exist. Otherwise the new
    // acceptor is just kept until it is next queried.
    if (getStyledDocument() != null && getViewRoot() != null) {
      applyPageMode();
    }

  }

  /**
   * Clears any previous marking, points the marker at the given box view, and scrolls so that view
   * comes into sight.
   */
  public void resetElementMarker(BoxView boxView) {
    elementMarker.clear();
    elementMarker.setBoxView(boxView);
    scrollToBoxView(boxView);
  }

// Paint //////////
  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // The marker is drawn only once the component is initialized. It goes on a copy of the
    // graphics scaled by getPaintScaling(): with scaling 1.5, a marker point at (100, 40) lands at
    // (150, 60). Disposing the copy leaves the caller's transform untouched.
    if (isInitialized()) {
      Graphics2D g2d = (Graphics2D) (g.create());
      float pageScale = getPaintScaling();
      g2d.scale(pageScale, pageScale);
      // Draw the element marker.
      elementMarker.update();
      elementMarker.draw(g2d);
      g2d.dispose();
    }
  }

  public XHTMLModule getXHTMLModule() {
    return xhtmlModule;
  }
// Converter creation methods ////////////

  private static ChoiceConverter createToolModeConverter() {
    return new ChoiceConverter(new String[]
                       {"Edit", "Scroll", "Browse"});
  }

  /**
   * Configured exactly like the text size converter: scale 100, rounded, "%" unit and increment 1.
   */
  private static DefaultNumberConverter createZoomConverter() {
    DefaultNumberConverter converter = new DefaultNumberConverter();
    converter.setScale(100f);
    converter.setRounded(true);
    converter.setUnit("%");
    converter.setIncrement(1f);
    return converter;
  }

  private static ChoiceConverter createZoomModeConverter() {
    return new ChoiceConverter(new String[]
                       {"User Defined", "Window Width", "Window Height", "Window Contain"});
  }

  private static DefaultNumberConverter createTextSizeConverter() {
    DefaultNumberConverter converter = new DefaultNumberConverter();
    converter.setScale(100f);
    converter.setRounded(true);
    converter.setUnit("%");
    converter.setIncrement(1f);
    return converter;
  }

  private static ChoiceConverter createPageModeConverter() {
    return new ChoiceConverter(new String[]
                       {"Continuous", "Single Sided", "Double Sided"});
  }

  /**
   * Static so the field initializer can call it, which is why the component is passed in
   * explicitly. "Grey" maps to the component's default background, while "Silver" and "Blue" are
   * two-colour gradients drawn on that component.
   */
  private static BackgroundConverter createCanvasBackgroundConverter(EditorComponent editorComponent) {
    BackgroundConverter converter = new BackgroundConverter();
    converter.addValue(EditorComponent.DEFAULT_BACKGROUND, "Grey");
    converter.addValue(new GradientBackground(editorComponent, new Color(211, 211, 211), new Color(179, 179, 179)), "Silver");
    converter.addValue(new GradientBackground(editorComponent, new Color(157, 189, 230), new Color(86, 125, 176)), "Blue");
    return converter;
  }

// Inner Classes //////
  final class LinkSourceLoader implements LinkListener {
    @Override
    public void linkActivated(LinkEvent link) {
      application.getXMLSourceManager().load(link.getLocation(), true);
    }
  }

  final class ProgressStatusMonitor implements ProgressMonitor {
    /*
     * @see ProgressMonitor.step(int,int)
     */
    @Override
    public void step(int current, int maximum) {
      // Converts the zero-based step and maximum into one-based text. For example, step(2, 3)
      // shows "Layout Content (Step 3 of 4)" in the main frame's status bar.
      String text = "" + describeStep(current) + " (Step " + (current + 1) + " of " + (maximum + 1) + ")";
      application.getMainFrame().getStatusBar().setMessage(text);
    }

    /*
     * @see ProgressMonitor.begin(int,int)
     */
    @Override
    public void begin(int current, int maximum) {
    }

    /**
     * Steps 0 to 3 have names. Any other step number is shown as "ERROR".
     */
    private String describeStep(int step) {
      switch (step) {
        case 0:
          return "Initialize View";
        case 1:
          return "Determine Style";
        case 2:
          return "Layout Content";
        case 3:
          return "Finished";
      }
      return "ERROR";
    }
  }

  final class ZoomWheelListener implements MouseWheelListener {
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      // A negative rotation (wheel turned away from the user) zooms in, and a positive one zooms
      // out. The event is consumed only for zoom gestures, so plain wheel scrolling still reaches
      // the component.
      if (InputEventUtils.isZoomGesture(e)) {
        if (e.getWheelRotation() < 0) {
          increaseZoom();
        }
        else if (e.getWheelRotation() > 0) {
          decreaseZoom();
        }
        e.consume();
      }
    }
  }

  final class BrowseInputHandlerExt extends BrowseInputHandler {
    @Override
    public void hyperlinkActivated(String link) {
      // Null links are ignored. Others are opened by LinkNavigator using this panel and the
      // application's source and container managers.
      if (link != null) {
        LinkNavigator.openLink(link, ViewPanel.this, application.getXMLSourceManager(), application.getXMLContainerManager());
      }
    }
  }
}
