/*
 * A document editor component set up as an XHTML viewer with an XHTML editor kit, hyphenation, an
 * element marker painted over the content, and zoom by Ctrl/Cmd plus the mouse wheel. Layout
 * progress is shown in the main frame's status bar. Links followed in browse mode go to
 * LinkNavigator, and form responses are loaded through the application's source manager. The
 * constructor wires the component up, create() then attaches icons to the kit's actions, and
 * init(ProcessingResult) wraps a load result in an XMLContainer for display. The converter objects
 * supply the display names for the tool mode, zoom, zoom mode, text size, page mode and canvas
 * background bean properties.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.edf.BrowseInputHandler;
import com.dallator.edf.EditInputHandler;
import com.dallator.edf.ScrollInputHandler;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.action.ActionProperties;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.beans.FloatFormat;
import com.dallator.util.beans.FloatNameTable;
import com.dallator.util.beans.IndexedStrings;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.ObjectNameRegistry;
import com.dallator.util.beans.ArrayFormat;
import com.dallator.util.swing.FixedGradientPaint;
import com.dallator.xml.core.ui.xhtml.FormController;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CoordinateListener;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.LinkNavigator;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Action;
import javax.swing.Icon;

public class ViewPanel extends EditorComponent implements JavaBean {
	/**
	 * These values are indexes into the labels of toolModeConverter ("Edit", "Scroll", "Browse"),
	 * so the two must stay in the same order.
	 */
	public static final int MODE_EDIT = 0;
	public static final int MODE_SCROLL = 1;
	public static final int MODE_BROWSE = 2;

	private Application application;

	private ElementMarker elementMarker;

	/**
	 * Starts at 0, the value of MODE_EDIT, so calling setToolMode(MODE_EDIT) before any other mode
	 * has been set changes nothing and fires no event.
	 */
	private int toolMode;

	private ArrayFormat toolModeConverter = createToolModeConverter();
	private FloatFormat zoomConverter = createZoomConverter();
	private ArrayFormat zoomModeConverter = createZoomModeConverter();
	private FloatFormat textSizeConverter = createTextSizeConverter();
	private ArrayFormat pageModeConverter = createPageModeConverter();
	/**
	 * The canvas paints hold a reference to this panel, so this converter is built per instance
	 * rather than shared.
	 */
	private ObjectNameRegistry canvasBackgroundConverter = createCanvasBackgroundConverter(this);

	final XHTMLEditorKit xhtmlEditorKit = new XHTMLEditorKit();

	final FormController xhtmlModule = new com.dallator.xml.core.ui.xhtml.FormController();

	public ViewPanel(Application application, boolean xhtmlViewer) {
		super();

		this.application = application;

		setShowTableGrid(false);
		setShowContainerGrid(false);

		// Reports each layout stage as a message in the status bar; see StatusProgressMonitor.
		getViewRoot().setProgressMonitor(new StatusProgressMonitor());

		xhtmlEditorKit.setFilterDocument(application.getFilterDocument());

		setEditorKit(xhtmlEditorKit);

		setHyphenationEngine(new com.dallator.xml.core.view.css.hyphenation.FopHyphenationProvider());

		addMouseWheelListener(new ZoomWheelListener());

		elementMarker = new ElementMarker();
		elementMarker.setComponent(this);

		// Registers the form controller on the view root under this key, so view code can find it
		// by that name.
		getViewRoot().setProperty("com.dallator.xml.xhtml.xhtmlModule", xhtmlModule);
		getViewRoot().getLog().setLogger(application.getMainLogger().getLogger());
		// The xhtmlViewer flag only switches form handling on or off; the XHTML editor kit is
		// installed either way.
		xhtmlModule.setEnabled(xhtmlViewer);
		xhtmlModule.addResponseListener(new SourceLinkHandler());

		// The sheets hang on the panel's bubble manager and comment range; a sheet adds itself to the
		// panel's styled document when a view is initialised (the change range holds no sheet).
		getBubbleManager().setUserAgentSheet(new UserAgentStyleSheet(this,
			com.dallator.xml.core.styles.StyleResources.bubbleStyles));
		getCommentListStyleRange().setUserAgentStyleSheet(new UserAgentStyleSheet(this,
			com.dallator.xml.core.styles.StyleResources.commentStyles));
		new UserAgentStyleSheet(this, com.dallator.xml.core.styles.StyleResources.changeStyles);
	}

	/**
	 * Acts only when the mode actually changes. It installs the input handler for that mode, then
	 * stores the mode and fires "toolMode". An unknown value such as 5 installs no handler, but it
	 * is still stored and announced.
	 */
	public void setToolMode(int toolMode) {
		if (toolMode != this.toolMode) {
			switch (toolMode) {
				case MODE_EDIT:
					setInputHandler(new EditInputHandler());
					break;
				case MODE_SCROLL:
					setInputHandler(new ScrollInputHandler());
					break;
				case MODE_BROWSE:
					setInputHandler(new BrowseInputHandlerExt());
					break;
			}

			int oldToolMode = this.toolMode;
			this.toolMode = toolMode;
			// The event is fired after the field is updated, so listeners that call getToolMode()
			// see the new value.
			firePropertyChange("toolMode", oldToolMode, toolMode);
		}
	}

	public int getToolMode() {
		return this.toolMode;
	}

	public IndexedStrings getToolModeConverter() {
		return toolModeConverter;
	}

	public FloatNameTable getZoomConverter() {
		return zoomConverter;
	}

	public ArrayFormat getZoomModeConverter() {
		return zoomModeConverter;
	}

	public FloatNameTable getTextSizeConverter() {
		return textSizeConverter;
	}

	public ArrayFormat getPageModeConverter() {
		return pageModeConverter;
	}

	public ObjectNameRegistry getCanvasBackgroundConverter() {
		return canvasBackgroundConverter;
	}

	/**
	 * Attaches toolbar icons to actions looked up by name in the editor kit, so it must run after
	 * the constructor has installed the kit. The icons come from the application's icon pool.
	 */
	public void create() {
		ActionProperties.setSmallIcon(lookupAction("toggle-text-antialiasing"), loadIcon("textAntialiasing.gif"));
		ActionProperties
			.setSmallIcon(lookupAction("toggle-graphic-antialiasing"), loadIcon("graphicAntialiasing.gif"));
		ActionProperties.setSmallIcon(lookupAction("toggle-image-antialiasing"), loadIcon("imageAntialiasing.gif"));
		ActionProperties
			.setSmallIcon(lookupAction("toggle-fractional-metrics"), loadIcon("fractionalMetrics.gif"));
		ActionProperties.setSmallIcon(lookupAction("decrease-zoom"), loadIcon("decrease.gif"));
		ActionProperties.setSmallIcon(lookupAction("increase-zoom"), loadIcon("increase.gif"));
		ActionProperties.setSmallIcon(lookupAction("page-mode-continuous"), loadIcon("continuous.gif"));
		ActionProperties.setSmallIcon(lookupAction("page-mode-single-sided"), loadIcon("single.gif"));
		ActionProperties.setSmallIcon(lookupAction("page-mode-double-sided"), loadIcon("double.gif"));
		ActionProperties.setSmallIcon(lookupAction("bold"), loadIcon("bold.gif"));
		ActionProperties.setSmallIcon(lookupAction("italic"), loadIcon("italic.gif"));
		ActionProperties.setSmallIcon(lookupAction("underline"), loadIcon("underline.gif"));
		ActionProperties.setSmallIcon(lookupAction("strikethrough"), loadIcon("strikeThrough.gif"));
		ActionProperties.setSmallIcon(lookupAction("script-super"), loadIcon("superscript.gif"));
		ActionProperties.setSmallIcon(lookupAction("script-sub"), loadIcon("subscript.gif"));
		ActionProperties.setSmallIcon(lookupAction("page-index-first"), loadIcon("first.gif"));
		ActionProperties.setSmallIcon(lookupAction("decrease-page-index"), loadIcon("previous.gif"));
		ActionProperties.setSmallIcon(lookupAction("increase-page-index"), loadIcon("next.gif"));
		ActionProperties.setSmallIcon(lookupAction("page-index-last"), loadIcon("last.gif"));
	}

	private Action lookupAction(String name) {
		return getEditorKit().getAction(name);
	}

	private Icon loadIcon(String name) {
		return application.getIconPool().getIcon(name);
	}

	/**
	 * Shows the document of a load result; the editor reads the document, its type (XHTML and HTML5
	 * documents take the XHTML styles) and the parser features from its container.
	 */
	public void init(ProcessingResult result) {
		// A null result stays a null container, which is passed on to init. Any type other than
		// TYPE_XML is shown as XHTML.
		XMLContainer container = null;
		if (result != null) {
			container = new XMLContainer();
			container.setDocument(result.getDocument());
			container.setDocumentType(result.getDocumentType() == ProcessingResult.TYPE_XML
					? XMLContainer.DOCUMENT_TYPE_XML : XMLContainer.DOCUMENT_TYPE_XHTML);
			container.setUsedFeatures(result.getSettings());
			container.setUsedProperties(result.getProperties());
		}
		init(container);
	}

	public ElementMarker getElementMarker() {
		return elementMarker;
	}

	/**
	 * Clears the previous marking, points the marker at the given box and scrolls the box into
	 * view.
	 */
	public void resetElementMarker(BlockBox box) {
		elementMarker.clear();
		elementMarker.setBoxView(box);
		scrollToBoxView(box);
	}

	/**
	 * The marker is drawn after the normal painting, so it appears on top. It is drawn on a copy
	 * of the Graphics, which is scaled first by the zoom and then by one CSS pixel, so the marker
	 * can draw in CSS units; for example, zoom 1.5 and a CSS pixel of 1.25 give an overall scale
	 * of 1.875. Disposing the copy keeps the scaling out of the caller's Graphics.
	 */
	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if (isInitialized()) {
			Graphics2D g2 = (Graphics2D) graphics.create();
			float zoom = getZoom();
			float cssPixel = getViewRoot().getCssPixel(1f);
			g2.scale(zoom, zoom);
			g2.scale(cssPixel, cssPixel);

			elementMarker.update();
			elementMarker.draw(g2);
			g2.dispose();
		}
	}

	final class StatusProgressMonitor implements CoordinateListener {
		@Override
		public void onChangeFirst(int horizontal, int vertical) {
			// horizontal is the current step and vertical the last step index; the call (1, 3)
			// shows "Determine Style (Step 2 of 4)".
			String s = "" + stepName(horizontal) + " (Step " + (horizontal + 1) + " of " + (vertical + 1) + ")";
			application.getMainFrame().getStatusBar().setMessage(s);
		}

		@Override
		public void onChangeSecond(int horizontal, int vertical) {
			// simply ignore
		}

		/**
		 * Names steps 0 to 3; any other index shows "ERROR" instead of throwing.
		 */
		private String stepName(int step) {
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

	/**
	 * Null hrefs are ignored; any other href is resolved by LinkNavigator against this panel and
	 * the application's source and container managers.
	 */
	final class BrowseInputHandlerExt extends BrowseInputHandler {
		@Override
		public void hyperlinkActivated(String href) {
			if (href != null) {
				LinkNavigator.navigate(href, ViewPanel.this, application.getXMLSourceManager(),
					application.getXMLContainerManager());
			}
		}
	}

	public FormController getXHTMLModule() {
		return xhtmlModule;
	}

	/**
	 * Loads the source of each form response through the application's source manager, passing
	 * true.
	 */
	final class SourceLinkHandler implements com.dallator.xml.core.ui.xhtml.ElementVisitor {
		@Override
		public void accept(com.dallator.xml.core.ui.xhtml.SubmitResponse response) {
			application.getXMLSourceManager().load(response.getSource(), true);
		}
	}

	final class ZoomWheelListener implements MouseWheelListener {
		@Override
		public void mouseWheelMoved(MouseWheelEvent event) {
			// Zooms only while the menu shortcut modifier is held. A negative rotation zooms in, a
			// positive one zooms out, and a rotation of 0 does neither. Consuming the event stops
			// it from also scrolling; without the modifier the wheel scrolls as usual.
			if (AwtUtils.hasMenuShortcutModifier(event)) {
				if (event.getWheelRotation() < 0) {
					increaseZoom();
				}
				else if (event.getWheelRotation() > 0) {
					decreaseZoom();
				}
				event.consume();
			}
		}
	}

	private static ArrayFormat createToolModeConverter() {
		return new ArrayFormat(new String[] { "Edit", "Scroll", "Browse" });
	}

	/**
	 * Scale 100, rounding, a "%" suffix and a default of 1. The text size converter uses exactly
	 * the same settings, so a change to one usually belongs in both.
	 */
	private static FloatFormat createZoomConverter() {
		FloatFormat n1 = new FloatFormat();
		n1.setScale(100f);
		n1.setRounding(true);
		n1.setSuffix("%");
		n1.setDefaultValue(1f);
		return n1;
	}

	/**
	 * The label order is the index order of the zoom modes.
	 */
	private static ArrayFormat createZoomModeConverter() {
		return new ArrayFormat(new String[] { "User Defined", "Window Width", "Window Height",
				"Window Contain" });
	}

	private static FloatFormat createTextSizeConverter() {
		FloatFormat n1 = new FloatFormat();
		n1.setScale(100f);
		n1.setRounding(true);
		n1.setSuffix("%");
		n1.setDefaultValue(1f);
		return n1;
	}

	private static ArrayFormat createPageModeConverter() {
		return new ArrayFormat(new String[] { "Continuous", "Single Sided", "Double Sided" });
	}

	/**
	 * Registers three canvas paints by display name: the editor's default paint as "Grey", and two
	 * vertical gradients running from a lighter to a darker colour as "Silver" and "Blue".
	 */
	private static ObjectNameRegistry createCanvasBackgroundConverter(EditorComponent view) {
		ObjectNameRegistry i1 = new ObjectNameRegistry();
		i1.register(EditorComponent.CANVAS_BACKGROUND_DEFAULT_VALUE, "Grey");
		i1.register(new FixedGradientPaint(view, new Color(211, 211, 211), new Color(179, 179, 179)),
			"Silver");
		i1.register(new FixedGradientPaint(view, new Color(157, 189, 230), new Color(86, 125, 176)),
			"Blue");
		return i1;
	}
}
