/*
 * Registers the application's configurable bean properties with the inherited registry, together
 * with converters for the properties that need one. bindProperties walks eight groups in a fixed
 * order: application module, document, main frame, WYSIWYG views, status bar, XML source view, CSS
 * source view and system console. Each group's keys start with its own dotted prefix, so the same
 * property name on different components gives different keys. The only state is the application
 * passed to the constructor. Every component is fetched through that application while
 * bindProperties runs, so the registry holds whatever objects those getters return at that moment.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.xml.tools.marthainspector.gui.MultiView;

public class ApplicationSettingsBinder extends BeanPropertyRegistry {

  // PUBLIC: Constructors

  public ApplicationSettingsBinder(final Application application) {
    // Only stores the application; nothing is registered until bindProperties is called.
    this.application = application;
  }

  // PUBLIC: Instance methods

  public void bindProperties() {
    // Each call adds one group of entries. Distinct prefixes keep repeated names apart:
    // continuousLayout, for example, is bound three times, on the multi view and on each view
    // panel, and gets three different keys.
    bindApplicationModuleProperties();
    bindDocumentProperties();
    bindMainFrameProperties();
    bindWYSIWYGViewProperties();
    bindStatusBarProperties();
    bindXMLSourceViewProperties();
    bindCSSSourceViewProperties();
    bindSystemConsoleProperties();
  }

  // PRIVATE: Instance methods

  private void bindApplicationModuleProperties() {
    // Keys here become e.g. "dallator.mi.application.startMode"; the trailing dot keeps the
    // prefix and property name apart.
    final String prefix = "dallator.mi.application.";
    // These four identity values are bound without converters, as javaScriptEnabled is below.
    addProperty(prefix, application.getApplicationModule(), "applicationName");
    addProperty(prefix, application.getApplicationModule(), "applicationCodeName");
    addProperty(prefix, application.getApplicationModule(), "applicationVersion");
    addProperty(prefix, application.getApplicationModule(), "platform");
    // A property bound on its manager with that manager's converter registered under the same
    // name lets the converter handle the text form of the value; the pairs below follow the same
    // rule, component first, converter second.
    addProperty(prefix, application.getLAFManager(), "lookAndFeel");
    addConverter(prefix, application.getLAFManager().getLAFConverter(), "lookAndFeel");
    addProperty(prefix, application.getLanguageManager(), "locale");
    addConverter(prefix, application.getLanguageManager().getLocaleConverter(), "locale");
    addProperty(prefix, application.getApplicationModule(), "startMode");
    addConverter(prefix, application.getApplicationModule().getStartModeConverter(), "startMode");
    addProperty(prefix, application.getApplicationModule(), "javaScriptEnabled");
  }

  /**
   * Document settings come from two managers under one prefix. The source manager supplies the
   * loading inputs (user agent, encoding, home page, last file and URL, URL list), and the
   * container manager supplies the parsing and transformation options.
   */
  private void bindDocumentProperties() {
    final String prefix = "dallator.mi.document.";
    addProperty(prefix, application.getXMLSourceManager(), "userAgent");
    addConverter(prefix, application.getXMLSourceManager().getUserAgentConverter(), "userAgent");
    addProperty(prefix, application.getXMLSourceManager(), "encoding");
    addConverter(prefix, application.getXMLSourceManager().getEncodingConverter(), "encoding");
    addProperty(prefix, application.getXMLSourceManager(), "useCharset");
    addProperty(prefix, application.getXMLSourceManager(), "homePage");
    addProperty(prefix, application.getXMLSourceManager(), "lastDialogFile");
    addProperty(prefix, application.getXMLSourceManager(), "lastUrl");
    addProperty(prefix, application.getXMLSourceManager(), "urlList");
    // From here on the beans are the container manager, while the keys keep the same document
    // prefix.
    addProperty(prefix, application.getXMLContainerManager(), "disableDTDLoading");
    addProperty(prefix, application.getXMLContainerManager(), "xslt");
    addProperty(prefix, application.getXMLContainerManager(), "documentType");
    addConverter(prefix, application.getXMLContainerManager().getDocumentTypeConverter(), "documentType");
    addProperty(prefix, application.getXMLContainerManager(), "preferredHTML");
    addConverter(prefix, application.getXMLContainerManager().getPreferredHTMLConverter(), "preferredHTML");
    addProperty(prefix, application.getXMLContainerManager(), "cleanup");
    addConverter(prefix, application.getXMLContainerManager().getCleanupConverter(), "cleanup");
  }

  /**
   * Unlike the two groups above, the prefix is not final here, although this method never
   * reassigns it.
   */
  private void bindMainFrameProperties() {
    String prefix = "dallator.mi.mainframe.";
    // The bean is the frame's window-properties object rather than the frame itself, yet the key
    // still uses the main frame prefix, giving "dallator.mi.mainframe.bounds".
    addProperty(prefix, application.getMainFrame().getWindowProperties(), "bounds");
    addProperty(prefix, application.getMainFrame(), "titlePrefix");
    addProperty(prefix, application.getMainFrame(), "titleSuffix");
  }

  /**
   * The prefix is reassigned twice in this method. The first block binds multi-view options, then
   * the same variable is pointed at the primary and then the secondary panel.
   */
  private void bindWYSIWYGViewProperties() {
    String prefix = "dallator.mi.mainframe.wysiwyg.";
    // Only documentStructureEnabled comes from the WYSIWYG view; the other keys under this prefix
    // are read from the multi view.
    addProperty(prefix, application.getWysiwygView(), "documentStructureEnabled");
    addProperty(prefix, application.getMultiView(), "contextMenuEnabled");
    addProperty(prefix, application.getMultiView(), "hyperlinksEnabled");
    addProperty(prefix, application.getMultiView(), "viewMode");
    // The view mode names table is the converter here, which pairs with the viewMode
    // property registered on the line above.
    addConverter(prefix, MultiView.VIEW_MODE_NAMES, "viewMode");
    addProperty(prefix, application.getMultiView(), "continuousLayout");
    addProperty(prefix, application.getMultiView(), "elementMarkerEnabled");
    addProperty(prefix, application.getMultiView(), "elementMarkerBlinkEnabled");
    addProperty(prefix, application.getMultiView(), "elementMarkerAutoUpdate");
    // Everything after this reassignment lands under the primary view prefix. For example, zoom
    // becomes "dallator.mi.mainframe.wysiwyg.primaryview.zoom".
    prefix = "dallator.mi.mainframe.wysiwyg.primaryview.";
    // The caption is read from the outer panel wrapper, while the remaining properties come from
    // the view panel inside it.
    addProperty(prefix, application.getMultiView().getViewPanel1(), "caption");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "toolMode");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getToolModeConverter(), "toolMode");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "editable");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "continuousLayout");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "graphicAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "textAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "imageAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "fractionalMetrics");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "zoom");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getZoomConverter(), "zoom");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "zoomMode");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getZoomModeConverter(), "zoomMode");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "pageMode");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getPageModeConverter(), "pageMode");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "textSize");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getTextSizeConverter(), "textSize");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "showMarkers");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "showTableGrid");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "showContainerGrid");
    // Background is bound without a converter, whereas canvasBackground, two lines below, has one.
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "background");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "canvasBackground");
    addConverter(prefix, application.getMultiView().getViewPanel1().getViewPanel().getCanvasBackgroundConverter(), "canvasBackground");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "CSSPixelResolution");
    addProperty(prefix, application.getMultiView().getViewPanel1().getViewPanel(), "outputDeviceResolution");
    // The second panel binds the same 19 properties and the same 6 converters (toolMode, zoom,
    // zoomMode, pageMode, textSize, canvasBackground) as the first. Only the panel and the prefix
    // differ, so the two lists must be edited together to keep both views configurable alike.
    prefix = "dallator.mi.mainframe.wysiwyg.secondaryview.";
    addProperty(prefix, application.getMultiView().getViewPanel2(), "caption");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "toolMode");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getToolModeConverter(), "toolMode");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "editable");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "continuousLayout");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "graphicAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "textAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "imageAntialiasing");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "fractionalMetrics");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "zoom");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getZoomConverter(), "zoom");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "zoomMode");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getZoomModeConverter(), "zoomMode");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "pageMode");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getPageModeConverter(), "pageMode");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "textSize");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getTextSizeConverter(), "textSize");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "showMarkers");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "showTableGrid");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "showContainerGrid");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "background");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "canvasBackground");
    addConverter(prefix, application.getMultiView().getViewPanel2().getViewPanel().getCanvasBackgroundConverter(), "canvasBackground");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "CSSPixelResolution");
    addProperty(prefix, application.getMultiView().getViewPanel2().getViewPanel(), "outputDeviceResolution");
  }

  /**
   * The status bar contributes one flag, its visibility.
   */
  private void bindStatusBarProperties() {
    String prefix = "dallator.mi.mainframe.statusbar.";
    addProperty(prefix, application.getStatusBar(), "visible");
  }

  /**
   * This view and the CSS source view below both bind contentEditable; their separate prefixes are
   * what keep the two keys distinct.
   */
  private void bindXMLSourceViewProperties() {
    String prefix = "dallator.mi.mainframe.xmlsourceview.";
    addProperty(prefix, application.getXMLSourceView(), "contentEditable");
  }

  private void bindCSSSourceViewProperties() {
    String prefix = "dallator.mi.mainframe.csssourceview.";
    addProperty(prefix, application.getCSSSourceView(), "contentEditable");
  }

  /**
   * Both console flags are bound without converters.
   */
  private void bindSystemConsoleProperties() {
    String prefix = "dallator.mi.systemconsole.";
    addProperty(prefix, application.getSystemConsole(), "messagesEnabled");
    addProperty(prefix, application.getSystemConsole(), "exceptionsEnabled");
  }

  // PRIVATE: Instance variables

  private Application application;

}
