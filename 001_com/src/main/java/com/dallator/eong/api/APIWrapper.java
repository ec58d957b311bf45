/*
 * Exposes the editor to JavaScript callers through one facade class. Each public method either
 * reads state from the editor, its document, caret or helper modules and returns it as a plain
 * string (mostly JSON text, or "" when nothing applies), or wraps a change in a Runnable handed to
 * EditorUtilities.runPrivilegedOnEdt. Most methods check isApiEnabled, which needs a non-null
 * configuration in interactive mode, and many also do nothing while isComparisonMode reports
 * pending comparison changes. Element and attribute operations go to a DocumentApi built in the
 * constructor, and style calls go to a StyleSheetManager that is fetched on first use and then
 * kept in a field. The XPath-based methods (moveCaret, select, setElementListAttributes,
 * getElementListAttributes) all resolve expressions through evaluateXPath, relative to the current
 * caret or selection.
 */
package com.dallator.eong.api;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.Format;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.attributes.ElementListAttributeReplacement;
import com.dallator.eong.EditorLogger;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.ContentCache;
import com.dallator.eong.javascript.api.DocumentApi;
import com.dallator.eong.reference.ClassFormats;
import com.dallator.eong.styles.StyleSheetManager;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.eong.util.ResultTask;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.xpath.XpathJava15;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JApplet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.html.HTMLElement;

/**
 * A wrapper for the whole Java API, providing methods that can be called from
 * JavaScript.
 */
public class APIWrapper {

	/** The editor instance the wrapper operates on. */
	private Editor editor = null;

	/** The logger for the editor instance. */
	private EditorLogger logger = null;

	/** The configuration of the editor. */
	private EditorConfiguration editorConfiguration = null;

	/** Wrapper containing methods related to the old API and includes. */
	private DocumentApi legacyToolkit = null;

	/** The style manager of the edited document. */
	private StyleSheetManager styleManager = null;

	/** The available fonts, to be provided to JavaScript. */
	private String[] availableFonts;

	/**
	 * Creates a new API wrapper for the given editor.
	 * 
	 * @param editorInstance
	 *            the editor the wrapper will operate on
	 */
	public APIWrapper(Editor editorInstance) {
		this.editor = editorInstance;
		// The logger and configuration references are read from the editor once and kept in
		// fields, so every later call uses these same objects rather than asking the editor again.
		this.logger = editorInstance.getLogger();
		this.editorConfiguration = editorInstance.getEditorConfiguration();
		// The legacy toolkit is created per wrapper and is owned by it; release() is the only
		// place that releases it and drops the reference.
		this.legacyToolkit = new DocumentApi(editorInstance);
	}

	/**
	 * Prepares the API wrapper for being disposed.
	 */
	public void release() {
		// Nulling the configuration makes isApiEnabled return false from then on, so every gated
		// operation turns into a no-op; the editor and styleManager fields are left untouched.
		logger = null;
		editorConfiguration = null;
		// The null check lets release() run more than once without calling legacyToolkit.release()
		// a second time.
		if (legacyToolkit != null) {
			legacyToolkit.release();
			legacyToolkit = null;
		}
	}

	/**
	 * Tells whether javascript API calls should be handled.
	 * 
	 * @return <code>true</code> if the API is actually enabled
	 */
	private boolean isApiEnabled() {
		// The null test covers calls made after release(), which clears editorConfiguration;
		// interactive mode alone is not enough once the configuration has been dropped.
		return (this.editorConfiguration != null) && this.editorConfiguration.isInteractive();
	}

	/**
	 * Tells whether the VersioTrack module has been loaded and can be used.
	 * 
	 * @param methodName
	 *            the name of the method which was called, to be logged if the
	 *            module has not been loaded
	 * @return <code>true</code> if VersioTrack has been loaded
	 */
	private boolean isVersioTrackLoaded(String methodName) {
		// The comparison module counts as loaded only when the main panel returns a non-null
		// module; no other readiness test is made.
		boolean isLoaded = editor.getMainPanel().getVersioTrackModule() != null;
		if (!isLoaded) {
			// The warning names the caller, for example "VersioTrack not loaded, can not call
			// method compareDocumentsFromURL.", and the method still returns false so the caller
			// skips the module call.
			this.logger.warning(new StringBuffer("VersioTrack not loaded, can not call method ").append(methodName).append(".").toString());
		}
		return isLoaded;
	}

	/** Applied to the wrapped editor. */
	public void addEmbeddedStyles(final String style) {
		// The public method only schedules the work; logging, the API and comparison checks, and
		// the style change all happen when the Runnable runs, not when this method returns.
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method addEmbeddedStyles(").append(style).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The style manager is fetched from the editor on first use and cached in the
					// shared field, so every style method after the first reuses the same manager.
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					// The literal four-letter text "null" is turned into a real null argument;
					// style must not itself be a Java null, because equals is called on it.
					if (style.equals("null")) {
						styleManager.addEmbeddedStyles(null);
					} else {
						styleManager.addEmbeddedStyles(style);
					}
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void addUserAgentStyles(final String style) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method addUserAgentStyles(").append(style).append(")").toString());
				// Same flow as addEmbeddedStyles, but the text is passed through unchanged, with
				// no special treatment of "null".
				if (isApiEnabled() && !isComparisonMode()) {
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					styleManager.addUserAgentStyles(style);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void addUserStyles(final String style) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method addUserStyles(").append(style).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					// User styles go to a separate addUserStyles entry point on the manager;
					// clearUserStyles undoes them through removeUserStyles.
					styleManager.addUserStyles(style);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void clearUserAgentStyles() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method clearUserAgentStyles()");
				if (isApiEnabled() && !isComparisonMode()) {
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					// Clearing user-agent styles is done through the manager's resetStyles call,
					// under the same API and comparison checks as the add methods.
					styleManager.resetStyles();
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void clearUserPreferences() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method clearUserPreferences()");
				// No API or comparison check applies, so preferences are cleared even when the
				// editor is not interactive.
				editor.clearUserPreferences();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void clearUserStyles() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method clearUserStyles()");
				if (isApiEnabled() && !isComparisonMode()) {
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					styleManager.removeUserStyles();
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void createActionMap() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method createActionMap()");
				// Binds the action pool's actions with no API check; createCustomJavaAction and
				// createJavaScriptAction add further actions to the same pool.
				editor.getActionPool().bindAllActions();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentsFromURL(final String firstDocument, final String secondDocument) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method compareDocumentsFromURL(").append(firstDocument).append(", ")
						.append(secondDocument).append(")").toString());
				// Because && short-circuits, isVersioTrackLoaded runs only when the API is
				// enabled, so the missing-module warning is logged only in interactive mode.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentsFromURL")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentsFromURL(firstDocument, secondDocument);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentsFromURL(final String firstDocument, final String secondDocument, final String thirdDocument) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(150).append("Called API method compareDocumentsFromURL(").append(firstDocument).append(", ")
						.append(secondDocument).append(", ").append(thirdDocument).append(")").toString());
				// Same flow as the two-argument overload, with a third document forwarded to the
				// module's three-argument variant.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentsFromURL")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentsFromURL(firstDocument, secondDocument, thirdDocument);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentsFromContent(final String firstDocument, final String secondDocument) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(150).append("Called API method compareDocumentsFromContent(").append(firstDocument).append(", ")
						.append(secondDocument).append(")").toString());
				// Content variants pass the markup text itself instead of a location; the module
				// receives both strings unchanged.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentsFromContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentsFromContent(firstDocument, secondDocument);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentsFromContent(final String firstDocument, final String secondDocument, final String thirdDocument) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(200).append("Called API method compareDocumentsFromContent(").append(firstDocument).append(", ")
						.append(secondDocument).append(", ").append(thirdDocument).append(")").toString());
				// Three-content variant: the API and module checks are repeated inside the
				// Runnable, exactly as in the URL variants.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentsFromContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentsFromContent(firstDocument, secondDocument, thirdDocument);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentURLToEditorContent(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(120).append("Called API method compareDocumentURLToEditorContent(").append(url).append(")")
						.toString());
				// Compares the document at url with the editor's current content, and only runs
				// when the comparison module is present.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentURLToEditorContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentURLToEditorContent(url);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentURLToEditorContent(final String url, final String secondUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(150).append("Called API method compareDocumentURLToEditorContent(").append(url).append(", ")
						.append(secondUrl).append(")").toString());
				// Two-URL overload of the editor-content comparison; both strings are passed to
				// the module as they are.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentURLToEditorContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentURLToEditorContent(url, secondUrl);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentContentToEditorContent(final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				// This overload writes no log line and calls the two-argument module method with
				// null as the second content.
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentContentToEditorContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentContentToEditorContent(content, null);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void compareDocumentContentToEditorContent(final String content, final String secondContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(150).append("Called API method compareDocumentContentToEditorContent(").append(content).append(", ")
						.append(secondContent).append(")").toString());
				if (isApiEnabled() && isVersioTrackLoaded("compareDocumentURLToEditorContent")) {
					editor.getMainPanel().getVersioTrackModule().compareDocumentContentToEditorContent(content, secondContent);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void createCustomJavaAction(final String name, final String location, final String enabledIn) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method creatCustomJavaAction(").append(name).append(")").toString());
				// The kit builds the action from the three strings, and the pool stores it under
				// the same name, so that name is the key later used to reach it. No API check
				// applies.
				XHTMLEditorKitExt.CustomAction newAction = editor.getXHTMLEditorKitExt().createCustomJavaAction(name, location, enabledIn);
				editor.getActionPool().addAction(name, newAction);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void createJavaScriptAction(final String name, final String location, final String enabledIn, final String script) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method createJavaScriptAction(").append(name).append(")").toString());
				// Besides the fine-level call log, the location and enabledIn values are logged at
				// finest level, because the fine line shows only the name.
				editor.getLogger().finest(new StringBuffer(150).append("Creating action ").append(name).append(" at location ").append(
						location).append(", enabled in ").append(enabledIn).toString());
				// The script text is passed to the kit together with name, location and enabledIn,
				// and the resulting action is registered in the pool under name.
				XHTMLEditorKitExt.JavaScriptAction newAction = editor.getXHTMLEditorKitExt().createJavaScriptAction(name, location, enabledIn,
						script);
				editor.getActionPool().addAction(name, newAction);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void editCrossReference(final String json) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method insertCrossReference(").append(json).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						// The argument must be JSON object text; on a parse failure only a warning
						// is logged and no reference is updated.
						JSONObject jo = new JSONObject(json);
						editor.getCrossReferencesHandler().updateReference(jo);
					} catch (JSONException e) {
						editor.getLogger().warning("Error when calling editCrossReference. Argument is not a JSONObject.");
					}
				}
			}
		});
	}

	public Format getAnchorFormat(int id) {
		// Reads from the static ClassFormats.classFormat holder, so the result does not depend on
		// this wrapper's editor and no API check applies.
		return ClassFormats.classFormat.getClassFormat(id);
	}

	/** Tells the wrapped applet. */
	public JApplet getApplet() {
		return editor.getApplet();
	}

	/** Returns the available font families. */
	public String getAvailableFonts() {
		// The font families are looked up again on every call, and the field is overwritten with
		// the latest list each time.
		availableFonts = EditorUtilities.getFontFamilies();
		JSONArray fonts;
		try {
			// The String array becomes a JSON array of names; if JSONException is raised, the
			// stack trace is printed and the method falls through to "".
			fonts = new JSONArray(availableFonts);
			return fonts.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getBlockElementAttributes() {
		if (isApiEnabled() && !isComparisonMode()) {
			// "" covers three cases: API disabled, comparison pending, or a null from the toolkit.
			JSONArray attributes = legacyToolkit.getBlockAttributes();
			if (attributes != null) {
				return attributes.toString();
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getBodyFragment() {
		if (isApiEnabled() && !isComparisonMode()) {
			// Only the first body element is used; a null list or an empty list gives "".
			NodeList bodies = editor.getXMLComponent().getDocument().getElementsByTagName("body");
			if (bodies != null) {
				Node bodyNode = bodies.item(0);
				if (bodyNode != null) {
					String body;
					XMLSerializer serializer = new XMLSerializer();
					// Named entity references are used exactly when numeric character references
					// are not configured, so the two output styles never apply together.
					serializer.setEntityReferences(!editor.getEditorConfiguration().isNumericCharacterReferences());
					serializer.setEncoding(editor.getDocumentManager().getEncoding());
					// A single-line fragment without an XML declaration is produced, because the
					// text is returned as body content rather than as a whole document.
					serializer.setPrettyPrint(false);
					serializer.setXMLDeclaration(false);
					body = serializer.serialize(bodyNode);
					// The serialized text still contains the body element's own tags; it is passed
					// through stripOuterTags, and a null result falls through to "".
					body = legacyToolkit.stripOuterTags(body);
					if (body != null) {
						return body;
					}
				}
			}
		}
		return "";
	}

	/** Applied to the wrapped editor. */
	public String getBookmarkList() {
		if (isApiEnabled() && !isComparisonMode()) {
			// The bookmark names come from the reference module as a JSON array; its string form
			// is returned.
			JSONArray bookmarks = editor.getXHTMLEditorKitExt().getReferenceModule().getBookmarkNames();
			if (bookmarks != null) {
				return bookmarks.toString();
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getBookmarkProperties() {
		// Unlike getBookmarkList, no API or comparison check is made here; the reference module's
		// current bookmark JSON is returned, or "" when it is null.
		JSONObject properties = editor.getXHTMLEditorKitExt().getReferenceModule().getBookmarkJson();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCellProperties() {
		// The table getters (cell, column, row, table) all follow one pattern: ask the table
		// module for a JSON object and return "" for null, with no API check.
		JSONObject properties = editor.getXHTMLEditorKitExt().getTableModule().getCellProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getColumnProperties() {
		JSONObject properties = editor.getXHTMLEditorKitExt().getTableModule().getColumnProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getContextNames() {
		// The start node is the common ancestor of all selection ranges when there is a selection,
		// otherwise the caret's dot container; with neither, null is passed to getNodeContext.
		EditorComponent xmlComponent = editor.getXMLComponent();
		XMLEditorKit editorKit = xmlComponent.getEditorKit();
		Caret caret = xmlComponent.getCaret();
		Node startNode = null;
		if (caret.hasSelection()) {
			startNode = RangeToolkit.getCommonAncestorContainer(caret.getSelectionList());
		} else if (caret.hasDot()) {
			startNode = caret.getDot().getContainer();
		}
		Set nodeContexts = editorKit.getNodeContext(startNode);

		// A null or empty context set gives "" rather than "[]", so callers see one empty value
		// for "no context".
		if ((nodeContexts == null) || nodeContexts.isEmpty()) {
			return "";
		}

		JSONArray contexts = new JSONArray();
		// The raw Set is read through casts, so every entry must be a String or null. Null entries
		// are dropped, so {"table", null} becomes ["table"], in iterator order.
		Iterator contextIt = nodeContexts.iterator();
		while (contextIt.hasNext()) {
			String context = (String) contextIt.next();
			if (context != null) {
				contexts.put(context);
			}
		}
		return contexts.toString();
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCrossReferenceBlockList() {
		// Returns the cross-reference handler's collections JSON without any API or comparison
		// check.
		JSONObject properties = editor.getCrossReferencesHandler().getCollectionsAsJson();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCurrentCrossReferenceProperties() {
		// The reference currently under edit is returned as JSON text, or "" when the handler has
		// none.
		JSONObject properties = editor.getCrossReferencesHandler().getReferenceAsJson();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCurrentElement() {
		if (isApiEnabled() && !isComparisonMode()) {
			// The legacy toolkit's selection markup is returned as is; unlike the JSON getters,
			// its value is not checked for null here.
			return legacyToolkit.getSelectedXml();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCurrentElementContent() {
		if (isApiEnabled() && !isComparisonMode()) {
			return legacyToolkit.getSelectedInnerXml();
		}
		return "";
	}

	public String getCurrentFontFamily() {
		// The font family is taken from the editor kit's current format; a missing or invalid
		// format gives the text "default" rather than "".
		Format fontFamilyFormat = editor.getMainPanel().getEditorKit().getFontFamilyFormat();
		if ((fontFamilyFormat != null) && fontFamilyFormat.isValid()) {
			return fontFamilyFormat.getValueText().toString();
		} else {
			return "default";
		}
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCurrentTableColumnCellAttributes() {
		if (isApiEnabled() && !isComparisonMode()) {
			// The attribute list comes from the legacy toolkit's first-column lookup and is
			// returned as a JSON array string.
			JSONArray attributes = legacyToolkit.getFirstColumnAttributes();
			if (attributes != null) {
				return attributes.toString();
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getCurrentTableRowCellAttributes() {
		if (isApiEnabled() && !isComparisonMode()) {
			// Row counterpart of the column getter, backed by the toolkit's first-row attribute
			// lookup.
			JSONArray attributes = legacyToolkit.getFirstRowAttributes();
			if (attributes != null) {
				return attributes.toString();
			}
		}
		return "";
	}

	/** Returns the default base URL of the wrapped editor. */
	public String getDefaultBaseURL() {
		logger.fine("Called API method getDefaultBaseURL()");
		// The configured default base URL is returned directly, with no API check.
		return editorConfiguration.getDefaultBaseUrl();
	}

	/** Returns the document base URL of the wrapped editor. */
	public String getDocumentBaseURL() {
		logger.fine("Called API method getDocumentBaseURL()");
		// Returns the resolved base URL, which is also the base URL that setBodyFragment passes on
		// when inserting a fragment.
		return editorConfiguration.getResolvedBaseUrl();
	}

	/** Applied to the document included in the wrapped editor. */
	public String getDocument() {
		logger.fine("Called API method getDocument()");
		if (isApiEnabled() && !isComparisonMode()) {
			// The whole document is serialized by the document manager; a null result becomes "".
			String document = editor.getDocumentManager().getSerializedText();
			if (document != null) {
				return document;
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getDocumentLanguage() {
		// The document language is the language module's block language, and no API check applies
		// here, unlike getFragmentLanguage.
		String docLanguage = editor.getXHTMLEditorKitExt().getLanguageModule().getBlockLanguage();
		if (docLanguage != null) {
			return docLanguage;
		}
		return "";
	}

	/** Returns the map with annotation properties of the selected annotation. */
	public String getEditAnnotationProperties() {
		// The module's JSON for the annotation being edited is returned;
		// initializeEditAnnotationHelper calls the same module's startEditing.
		JSONObject properties = editor.getXHTMLEditorKitExt().getAnnotationModule().getEditedAnnotationJson();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getElementAttributes() {
		if (isApiEnabled() && !isComparisonMode()) {
			// Attributes of the current selection come from the legacy toolkit as a JSON array.
			JSONArray attributes = legacyToolkit.getSelectedAttributes();
			if (attributes != null) {
				return attributes.toString();
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getEmbeddedStyles() {
		if (isApiEnabled() && !isComparisonMode()) {
			String styles;
			if (styleManager == null) {
				styleManager = editor.getStyleManager();
			}
			// The style sheets are serialized by the lazily cached manager, the same one the style
			// setters use.
			styles = styleManager.serializeStyleSheets();
			if (styles != null) {
				return styles;
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getFragmentLanguage() {
		if (isApiEnabled() && !isComparisonMode()) {
			// The fragment language is the language module's inline language and, unlike the block
			// language, is checked against the API and comparison gates.
			String fragLanguage = editor.getXHTMLEditorKitExt().getLanguageModule().getInlineLanguage();
			if (fragLanguage != null) {
				return fragLanguage;
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getHeadElementContent() {
		if (isApiEnabled() && !isComparisonMode()) {
			// The head markup comes from the legacy toolkit; setHeadElementContent writes through
			// the toolkit's matching setter.
			String headContent = legacyToolkit.getHeadMarkup();
			if (headContent != null) {
				return headContent;
			}
		}
		return "";
	}

	/** Returns the properties of the current hyperlink in JSON format. */
	public String getHyperlinkProperties() {
		try {
			// Any exception from the module chain is caught, its stack trace printed, and ""
			// returned, so JavaScript never receives an exception from this getter.
			JSONObject properties = editor.getXHTMLEditorKitExt().getReferenceModule().getHyperlinkJson();

			if (properties == null) {
				return "";
			} else {
				return properties.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Applied to the document included in the wrapped editor. */
	public String getImageProperties() {
		// Image properties come from the insertions module; getObjectProperties reads the same
		// module's object properties.
		JSONObject properties = editor.getXHTMLEditorKitExt().getInsertionsModule().getImageProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Returns the map with annotation properties to be inserted. */
	public String getInsertAnnotationProperties() {
		// Returns the JSON prepared for a new annotation; initializeInsertAnnotationHelper calls
		// the module's startInserting.
		JSONObject properties = editor.getXHTMLEditorKitExt().getAnnotationModule().getNewAnnotationJson();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String[] getLanguageCodes() {
		// These two getters return Java string arrays instead of JSON text, unlike most getters in
		// this class.
		return editor.getXHTMLEditorKitExt().getLanguageModule().getLanguageValues();
	}

	/** Applied to the document included in the wrapped editor. */
	public String[] getLanguageNames() {
		return editor.getXHTMLEditorKitExt().getLanguageModule().getLanguageLabels();
	}

	/**
	 * Gets the wrapper that exposes methods for backwards compatibility with
	 * existing JavaScript code.
	 * 
	 * @return an instance of the legacy API wrapper
	 */
	public DocumentApi getLegacyToolkit() {
		return legacyToolkit;
	}

	/** Applied to the document included in the wrapped editor. */
	public int getNumberOfCharacters(boolean skipWhiteSpace) {
		// Each count call fetches the statistics again through the toolkit chain; the flag decides
		// whether whitespace characters are counted.
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit().getStatistics().getCharacterCount(skipWhiteSpace);
	}

	/** Applied to the document included in the wrapped editor. */
	public int getNumberOfImages() {
		// Image, paragraph and word counts use the same statistics chain without any flag.
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit().getStatistics().getImageCount();
	}

	/** Applied to the document included in the wrapped editor. */
	public int getNumberOfParagraphs() {
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit().getStatistics().getParagraphCount();
	}

	/** Applied to the document included in the wrapped editor. */
	public int getNumberOfWords() {
		return editor.getMainPanel().getEditorKit().getDocumentStatisticsToolkit().getStatistics().getWordCount();
	}

	/** Applied to the document included in the wrapped editor. */
	public String getObjectProperties() {
		JSONObject properties = editor.getXHTMLEditorKitExt().getInsertionsModule().getObjectProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getPageProperties() {
		// Builds a JSON object with up to five keys: title, base, color, bgcolor and bgimage. A
		// key is missing when its source is absent.
		JSONObject properties = new JSONObject();
		String title = XHTMLToolkit.getTitle(editor.getXMLComponent().getDocument());
		try {
			properties.put("title", title);

			// Only the first base element is read, and its href value is used.
			Node baseNode = editor.getXMLComponent().getDocument().getElementsByTagName("base").item(0);
			if (baseNode != null) {
				String baseURL = baseNode.getAttributes().getNamedItem("href").getNodeValue();
				properties.put("base", baseURL);
			}

			Node bodyElement = XHTMLToolkit.getBody(editor.getXMLComponent().getDocument());
			// Inline CSS wins over the old body attribute. With style="color:red" and text="blue",
			// color is "red"; with text="blue" alone it is "blue".
			String textColor = DOMToolkit.getCSSInlinePropertyValue(bodyElement, "color");
			if (textColor != null) {
				properties.put("color", textColor);
			} else {
				textColor = DOMToolkit.getAttribute(bodyElement, "text", null, true);
				if (textColor != null) {
					properties.put("color", textColor);
				}
			}
			// Background colour follows the same order: the inline background-color first, then
			// the bgcolor attribute.
			String bgColor = DOMToolkit.getCSSInlinePropertyValue(bodyElement, "background-color");
			if (bgColor != null) {
				properties.put("bgcolor", bgColor);
			} else {
				bgColor = DOMToolkit.getAttribute(bodyElement, "bgcolor", null, true);
				if (bgColor != null) {
					properties.put("bgcolor", bgColor);
				}
			}
			// Background image follows the same order: the inline background-image first, then the
			// background attribute. setPageProperties writes this value back as inline CSS wrapped
			// in url(...).
			String bgImage = DOMToolkit.getCSSInlinePropertyValue(bodyElement, "background-image");
			if (bgImage != null) {
				properties.put("bgimage", bgImage);
			} else {
				bgImage = DOMToolkit.getAttribute(bodyElement, "background", null, true);
				if (bgImage != null) {
					properties.put("bgimage", bgImage);
				}
			}
		} catch (Exception e) {
			// An exception ends the filling early; keys already put remain, and the partly filled
			// object is still returned.
			e.printStackTrace();
		}
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getParentElementByName(String name) {
		if (isApiEnabled() && !isComparisonMode()) {
			// The ancestor getters pass the element name to the legacy toolkit, which looks for
			// that ancestor of the current position.
			return legacyToolkit.getAncestorMarkup(name);
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getParentElementByNameAttributes(String name) {
		if (isApiEnabled() && !isComparisonMode()) {
			// The named ancestor's attributes come back as a JSON array, or "" when the toolkit
			// gives null.
			JSONArray attributes = legacyToolkit.getAncestorAttributes(name);
			if (attributes != null) {
				return attributes.toString();
			}
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getParentElementByNameContent(String name) {
		if (isApiEnabled() && !isComparisonMode()) {
			return legacyToolkit.getAncestorContent(name);
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getPlainText() {
		// The text comes from the view's character sequence, and only the API check applies, so it
		// also works in comparison mode.
		if (isApiEnabled()) {
			return editor.getXMLComponent().getViewCharSequence().toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getRowProperties() {
		JSONObject properties = editor.getXHTMLEditorKitExt().getTableModule().getRowProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getSelectionContent() {
		if (isApiEnabled() && !isComparisonMode()) {
			return legacyToolkit.getSelectedText();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getSelectionPlainText() {
		// Selected text is read only when the caret has a selection; without one, "" is returned
		// even in interactive mode.
		if (isApiEnabled() && editor.getXMLComponent().getCaret().hasSelection()) {
			return editor.getXMLComponent().getCaret().getSelectedText();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public String getTableProperties() {
		JSONObject properties = editor.getXHTMLEditorKitExt().getTableModule().getTableProperties();
		if (properties != null) {
			return properties.toString();
		}
		return "";
	}

	public String getUserPreferences() {
		// The preferences object is fetched twice, once for the null test and once for its string
		// form; setUserPreferences supplies it as a string.
		if (editor.getUserPreferences() != null) {
			return editor.getUserPreferences().toString();
		}
		return "";
	}

	/** Applied to the document included in the wrapped editor. */
	public boolean hasContentChanged() {
		// A change is inferred from the undo stack alone: any undoable edit gives true, and
		// undoing every edit gives false again.
		if (editor.getDocumentManager().getUndoManager().getCanUndo()) {
			return true;
		}
		return false;
	}

	/** Applied to the document included in the wrapped editor. */
	public void initializeEditAnnotationHelper() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method initializeEditAnnotationHelper()");
				// Starts the annotation module's edit mode; getEditAnnotationProperties reads the
				// same module's edited-annotation JSON.
				editor.getXHTMLEditorKitExt().getAnnotationModule().startEditing();
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void initializeInsertAnnotationHelper() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method initializeInsertAnnotationHelper()");
				// Starts the module's insert mode; no API or comparison check applies to either
				// helper.
				editor.getXHTMLEditorKitExt().getAnnotationModule().startInserting();
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void insertContent(final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method insertContent(").append(content).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The markup string is passed to the document manager's insertHtml, the same
					// entry point that insertImage uses for its generated tag.
					editor.getDocumentManager().insertHtml(content);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void importLegacyDocumentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method importLegacyDocumentFromURL(").append(url).append(")").toString());
				// The import methods only check isApiEnabled, not comparison mode, because they
				// replace the document rather than edit it.
				if (isApiEnabled()) {
					editor.getDocumentManager().openUrl(url);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void importLegacyDocumentFromURL(final String url, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method importLegacyDocumentFromURL(").append(url).append(", ").append(
						baseUrl).append(")").toString());
				if (isApiEnabled()) {
					// The two-argument form passes url and baseUrl to openUrlWithEncoding.
					editor.getDocumentManager().openUrlWithEncoding(url, baseUrl);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void importLegacyDocument(final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger
						.fine(new StringBuffer(80).append("Called API method importLegacyDocumentFromContent(").append(content).append(")")
								.toString());
				if (isApiEnabled()) {
					// The markup text is loaded as a new document; the overload below also passes
					// baseUrl.
					editor.getDocumentManager().loadText(content);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void importLegacyDocument(final String content, final String baseUrl) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger
						.fine(new StringBuffer(80).append("Called API method importLegacyDocumentFromContent(").append(content).append(")")
								.toString());
				if (isApiEnabled()) {
					// The log line uses the same text as the one-argument form and does not
					// include baseUrl.
					editor.getDocumentManager().loadTextWithEncoding(content, baseUrl);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void insertContentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method insertContentFromURL(").append(url).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// Unlike the import methods, this one is also blocked in comparison mode.
					editor.getDocumentManager().loadDocumentFromUrl(url);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void insertCrossReference(final String json) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method insertCrossReference(").append(json).append(")").toString());
				try {
					// Invalid JSON only logs a warning; no API or comparison check applies here,
					// unlike editCrossReference.
					JSONObject jo = new JSONObject(json);
					editor.getCrossReferencesHandler().insertReference(jo);
				} catch (JSONException e) {
					editor.getLogger().warning("Error when calling insertCrossReference. Argument is not a JSONObject.");
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void insertImage(final String src, final String height, final String width, final String border, final String alt) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(150).append("Called API method insertImage(").append(src).append(", ").append(height).append(
						", ").append(width).append(", ").append(border).append(", ").append(alt).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					StringBuffer sb = new StringBuffer();
					// Every value goes through escapeAttribute, so a null argument appears as the
					// text "null". Attributes are written in the order src, width, height, border,
					// alt; for alt a"b the result is alt="a&quot;b".
					sb.append("<img src=\"").append(escapeAttribute(src)).append("\" width=\"").append(escapeAttribute(width)).append(
							"\" height=\"").append(escapeAttribute(height)).append("\" border=\"").append(escapeAttribute(border)).append(
							"\" alt=\"").append(escapeAttribute(alt)).append("\"/>");
					editor.getDocumentManager().insertHtml(sb.toString());
				}
			}
		});
	}

	/**
	 * Encodes a value for use inside a double-quoted markup attribute.
	 * 
	 * @param value
	 *            the attribute value
	 * @return the encoded value
	 */
	private static String escapeAttribute(String value) {
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		String text = String.valueOf(value);
		// The initial capacity is the input length; the buffer grows when an entity replaces a
		// character.
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A single quote is copied
			// unchanged, since the result is meant for a double-quoted attribute.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Applied to the wrapped editor. */
	public void invokeAction(final String action, final String param) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called invokeAction(").append(action).append(", ").append(param).append(")")
						.toString());
				// The pool performs the named action with the optional parameter; no API check
				// applies. The bookmark movers below call this method.
				editor.getActionPool().performAction(action, param);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public boolean isActionEnabled(String action) {
		// Looks in the component's ActionMap rather than the action pool; an unknown name gives
		// false.
		Action act = editor.getXMLComponent().getActionMap().get(action);
		if (act != null) {
			return act.isEnabled();
		}
		return false;
	}

	/** Applied to the document included in the wrapped editor. */
	public boolean isComparisonMode() {
		// Comparison mode means the module exists and reports changes. Without the module, this is
		// always false, so the gated methods run normally.
		if ((editor.getMainPanel().getVersioTrackModule() != null) && editor.getMainPanel().getVersioTrackModule().hasChanges()) {
			return true;
		} else {
			return false;
		}
	}

	/** Applied to the document included in the wrapped editor. */
	public String isCrossReferenceSelected() {
		// The boolean is returned as the text "true" or "false".
		return String.valueOf(editor.getMainPanel().getEditorKit().getReferenceToolkit().getHasCurrentCrossRefAnchor());
	}

	public boolean isIdValidAndAvailable(String id) {
		// The ID check is done by the kit's ID manager; this wrapper adds no checks of its own.
		return editor.getXHTMLEditorKitExt().getIdManager().isIdValidAndAvailable(id);
	}

	/** Tells whether the wrapped editor is enabled. */
	public boolean isEnabled() {
		// Reports the persist-changes flag, which setEnabled writes only while the API is enabled.
		return editorConfiguration.isPersistChanges();
	}

	/** Applied to the document included in the wrapped editor. */
	public void setBodyFragment(final String fragment) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setBodyFragment(").append(fragment).append(")").toString());

				if (isApiEnabled()) {
					XHTMLEditorKitExt xekit = editor.getXHTMLEditorKitExt();
					Node docRoot = xekit.getDocumentRoot();
					if (docRoot != null) {
						// The boundary covers all content of the document root, and this range is
						// passed to insertFragment with the resolved base URL. Without a root,
						// nothing happens.
						BoundaryContainer bndDefault = BoundaryContainer.fromNodeContents(docRoot);
						editor.getDocumentManager().insertFragment(fragment, editorConfiguration.getResolvedBaseUrl(), false, bndDefault);
					}
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void loadDocument(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method loadDocument(").append(url).append(")").toString());
				if (isApiEnabled()) {
					// Same call as loadDocumentFromURL(String): both public names go to
					// openLocation.
					editor.getDocumentManager().openLocation(url);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void loadDocument(final String url, final String baseURL) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method loadDocument(").append(url).append(", ").append(baseURL).append(
						")").toString());
				if (isApiEnabled()) {
					// The two-argument forms of loadDocument and loadDocumentFromURL both call
					// loadUrl with the base URL.
					editor.getDocumentManager().loadUrl(url, baseURL);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void loadDocumentFromURL(final String url) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method loadDocumentFromURL(").append(url).append(")").toString());
				if (isApiEnabled()) {
					editor.getDocumentManager().openLocation(url);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void loadDocumentFromURL(final String url, final String baseURL) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method loadDocumentFromURL(").append(url).append(", ").append(baseURL)
						.append(")").toString());
				if (isApiEnabled()) {
					editor.getDocumentManager().loadUrl(url, baseURL);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToDocumentEnd() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToDocumentEnd()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				// The caret moves first and the component asks for focus afterwards, so typing
				// continues at the new position; the other caret movers use the same order.
				caret.moveDocumentEnd();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToDocumentStart() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToDocumentStart()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				caret.moveDocumentStart();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToNextBlock() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToNextBlock()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				// Block and page movement uses the caret's own methods; nothing is checked against
				// the API or comparison gates.
				caret.moveNextBlock();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToNextPage() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToNextPage()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				caret.moveNextPage();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToPreviousBlock() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToPreviousBlock()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				caret.movePreviousBlock();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveCaretToPreviousPage() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method moveCaretToPreviousPage()");
				JXMLComponentExt xmlComponent = editor.getXMLComponent();
				Caret caret = xmlComponent.getCaret();
				caret.movePreviousPage();
				xmlComponent.requestFocus();
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveToBookmark(final String bookmark) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(50).append("Called API method moveToBookmark()").toString());
				// invokeAction itself goes through runPrivilegedOnEdt, so the action is scheduled
				// again from inside this Runnable rather than run directly.
				invokeAction("move-to-bookmark", bookmark);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveToNextBookmark() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(50).append("Called API method moveToNextBookmark()").toString());
				// The next and previous movers pass a null parameter to their named actions.
				invokeAction("move-to-next-bookmark", null);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void moveToPreviousBookmark() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(50).append("Called API method moveToPreviousBookmark()").toString());
				invokeAction("move-to-previous-bookmark", null);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void registerEventHandler(String eventName, String funcCall) {
		// The JavaScript call text is stored as a configuration property keyed by the event name;
		// this runs at once, without any Runnable.
		editor.getEditorConfiguration().setProperty(eventName, funcCall);
	}

	/** Applied to the document included in the wrapped editor. */
	public void removeCurrentTableColumnCellAttributes() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method removeCurrentTableColumnCellAttributes()").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The work is done by the legacy toolkit's splitBlock call, under the API and
					// comparison checks.
					legacyToolkit.splitBlock();
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void removeCurrentTableRowCellAttributes() {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method removeCurrentTableRowCellAttributes()").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The work is done by the legacy toolkit's joinBlock call, under the same
					// checks.
					legacyToolkit.joinBlock();
				}
			}
		});
	}

	/**
	 * Applied to the document included in the wrapped editor.
	 * 
	 * @param elementName
	 *            the ancestor node name
	 */
	public void removeParentElementByNameAttributes(final String elementName) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method removeParentElementByNameAttributes(").append(elementName).append(
						")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The element name is passed to the legacy toolkit's wrapInElement.
					legacyToolkit.wrapInElement(elementName);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void replaceEditor(final boolean drawAsImage) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method replaceEditor(").append(drawAsImage).append(")").toString());
				// The drawAsImage flag goes to the browser-workarounds helper unchanged.
				editor.getBrowserWorkarounds().replaceEditor(drawAsImage);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void requestFocus() {
		// Runs at once, not through runPrivilegedOnEdt; the tasks in moveCaret and select call it
		// after their work.
		editor.getMainPanel().getFocusTarget().requestFocus();
	}

	/** Applied to the wrapped editor. */
	public void selectDocumentPaletteIndex(final int index) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called method selectDocumentPaletteIndex(").append(index).append(")").toString());
				// The palette index goes to the breadcrumb handler; the overload below also passes
				// a level.
				editor.getBreadCrumbHandler().selectDocumentPaletteIndex(index);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void selectDocumentPaletteIndex(final int index, final int level) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called selectDocumentPaletteIndex(").append(index).append(", ").append(level).append(
						")").toString());
				editor.getBreadCrumbHandler().selectDocumentPaletteIndex(index, level);
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setBlockElementAttributes(final String attributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setBlockElementAttributes(").append(attributes).append(")")
						.toString());
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						// The block attributes must be JSON object text; a parse failure logs a
						// warning and applies nothing.
						JSONObject jo = new JSONObject(attributes);
						legacyToolkit.applyAttributesToBlock(jo);
					} catch (JSONException e) {
						editor.getLogger().warning("Error when calling setBlockElementAttributes. Argument is not a JSONObject.");
					}
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setContentCacheKey(final String key) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setContentCacheKey(").append(key).append(")").toString());
				// The key is written to the configuration before ContentCache.restore is called
				// with the editor, so restore runs with the new value already in place.
				editor.getEditorConfiguration().setEmptyText(key);
				ContentCache.restore(editor);
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setCurrentElementContent(final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method setCurrentElementContent(" + content + ")");
				if (isApiEnabled() && !isComparisonMode()) {
					// The new content replaces the selection's contents through the legacy
					// toolkit.
					legacyToolkit.replaceSelectionContents(content);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setCurrentTableColumnCellAttributes(final String attributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method setCurrentTableColumnCellAttributes(" + attributes + ")");
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						// The column setter expects a JSON array; parse errors are logged as
						// warnings and nothing is applied.
						JSONArray array = new JSONArray(attributes);
						legacyToolkit.setColumnAttributes(array);
					} catch (JSONException e) {
						editor.getLogger().warning("Error when calling setCurrentTableColumnCellAttributes. Argument is not a JSONObject.");
					}
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setCurrentTableRowCellAttributes(final String attributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method setCurrentTableRowCellAttributes(" + attributes + ")");
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						// Row counterpart: the parsed array goes to the toolkit's
						// setRowAttributes.
						JSONArray array = new JSONArray(attributes);
						legacyToolkit.setRowAttributes(array);
					} catch (JSONException e) {
						editor.getLogger().warning("Error when calling setCurrentTableRowCellAttributes. Argument is not a JSONObject.");
					}
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setDefaultBaseURL(final String baseURL) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setDefaultBaseURL(").append(baseURL).append(")").toString());
				if (isApiEnabled()) {
					// Only the configuration's default base URL changes; the open document is not
					// reloaded here.
					editorConfiguration.setDefaultBaseUrl(baseURL);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setElementAttributes(final String attributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setElementAttributes(").append(attributes).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						JSONObject jo = new JSONObject(attributes);
						legacyToolkit.applyAttributesToSelection(jo);
					} catch (JSONException e) {
						editor.getLogger().warning("Error when calling setElementAttributes. Argument is not a JSONObject.");
					}
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setEmbeddedStyles(final String styles) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setEmbeddedStyles(").append(styles).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					if (styleManager == null) {
						styleManager = editor.getStyleManager();
					}
					// Same "null" rule as addEmbeddedStyles, but existing embedded styles are
					// replaced rather than added to.
					if (styles.equals("null")) {
						styleManager.replaceEmbeddedStyles(null);
					} else {
						styleManager.replaceEmbeddedStyles(styles);
					}
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setEnabled(final boolean enabled) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setEnabled(").append(enabled).append(")").toString());
				if (isApiEnabled()) {
					// The persist flag is set first, so isEnabled reports the new state; then the
					// editor is updated, repainted and made editable or read-only.
					editorConfiguration.setPersistChanges(enabled);
					editor.setEnabled(enabled);
					editor.getXMLComponent().repaint();
					editor.getXMLComponent().setEditable(enabled);
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setHeadElementContent(final String headerContent) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setHeadElementContent(").append(headerContent).append(")")
						.toString());
				if (isApiEnabled() && !isComparisonMode()) {
					legacyToolkit.setHeadMarkup(headerContent);
				}
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setMinCanvasHeight(final int height) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setMinCanvasHeight(").append(height).append(")").toString());
				// Only the configuration value is written; no repaint or relayout is requested
				// here.
				editor.getEditorConfiguration().setEditorHeight(height);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setMinCanvasWidth(final int width) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setMinCanvasWidth(").append(width).append(")").toString());
				editor.getEditorConfiguration().setEditorWidth(width);
			}
		});
	}

	/** Applied to the wrapped editor. */
	public void setPageProperties(final String properties) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setPageProperties(").append(properties).append(")").toString());
				try {
					// Each recognised key is handled on its own; invalid JSON text is ignored
					// without any log entry.
					JSONObject prop = new JSONObject(properties);
					PSVIDocumentImplExt document = editor.getXMLComponent().getDocument();
					if (prop.has("title")) {
						// A new title element is created, the existing ones are removed, and the
						// new one is appended to the first head element.
						Element titleNode = document.createElement("title");
						Node headNode = document.getElementsByTagName("head").item(0);
						NodeList titleNodes = document.getElementsByTagName("title");
						if (titleNodes != null) {
							for (int i = 0; i < titleNodes.getLength(); i++) {
								Node currentNode = titleNodes.item(i);
								currentNode.getParentNode().removeChild(currentNode);
							}
						}
						try {
							// If reading the title fails, the error is ignored and the element is
							// appended without text.
							titleNode.setTextContent(prop.getString("title"));
						} catch (Exception e) {
						}
						headNode.appendChild(titleNode);
					}
					if (prop.has("base")) {
						// The base key follows the title pattern: existing base elements are
						// removed and a new one gets the value as href.
						Element titleNode = document.createElement("base");
						Node headNode = document.getElementsByTagName("head").item(0);
						NodeList titleNodes = document.getElementsByTagName("base");
						if (titleNodes != null) {
							for (int i = 0; i < titleNodes.getLength(); i++) {
								Node currentNode = titleNodes.item(i);
								currentNode.getParentNode().removeChild(currentNode);
							}
						}
						try {
							titleNode.setAttribute("href", prop.getString("base"));
						} catch (Exception e) {
						}
						headNode.appendChild(titleNode);
					}
					if (prop.has("color")) {
						Node bodyNode = document.getElementsByTagName("body").item(0);
						try {
							// Colours are written as inline CSS on the first body, the form that
							// getPageProperties reads first.
							DOMToolkit.setCSSInlineProperty(bodyNode, "color", prop.getString("color"), null);
						} catch (JSONException e) {
						}
					}
					if (prop.has("bgcolor")) {
						Node bodyNode = document.getElementsByTagName("body").item(0);
						try {
							DOMToolkit.setCSSInlineProperty(bodyNode, "background-color", prop.getString("bgcolor"), null);
						} catch (JSONException e) {
						}
					}
					if (prop.has("bgimage")) {
						Node bodyNode = document.getElementsByTagName("body").item(0);
						try {
							// The image value is wrapped for CSS, so "img/bg.png" becomes
							// url(img/bg.png).
							DOMToolkit.setCSSInlineProperty(bodyNode, "background-image", "url(" + prop.getString("bgimage") + ")", null);
						} catch (JSONException e) {
						}
					}
				} catch (JSONException e1) {
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setParentElementByNameAttributes(final String name, final String attributes) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method setParentElementByNameAttributes(").append(name).append(", ")
						.append(attributes).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					try {
						// The attributes must be JSON object text; parse errors print a stack
						// trace instead of logging a warning.
						JSONObject jo = new JSONObject(attributes);
						legacyToolkit.applyAttributesToAncestor(name, jo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** Applied to the document included in the wrapped editor. */
	public void setParentElementByNameContent(final String name, final String content) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(100).append("Called API method setParentElementByNameContent(").append(name).append(", ").append(
						content).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					// The named ancestor's contents are replaced through the legacy toolkit.
					legacyToolkit.replaceAncestorContents(name, content);
				}
			}
		});
	}

	public void setUserPreferences(final String preferences) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine("Called API method setUserPreferences");
				// The full preferences text is logged only at the finest level; the fine line
				// records just the call.
				logger.finest("UserPreferences: " + preferences);
				editor.setUserPreferences(preferences);
			}
		});
	}

	/**
	 * Evaluates an XPath expression relative to the caret. It returns null when there is no caret,
	 * no start node, or the evaluation fails before a result is assigned.
	 */
	private NodeList evaluateXPath(String xpath) {
		NodeList results = null;
		boolean isMulti = false;
		try {
			Caret caret = editor.getXHTMLEditorKitExt().getCaret();
			if (caret != null) {
				Node startNode = null;
				if (caret.hasSelection()) {
					// The selection is spanned from its minimum to its maximum boundary point. If
					// that span is exactly one node, that node becomes the context; otherwise the
					// common ancestor is used and isMulti marks the results for filtering.
					BoundaryContainer bnd = new BoundaryContainer(caret.getMinBoundaryPoint(), caret.getMaxBoundaryPoint());
					if (bnd.isSingleNodeFragment()) {
						startNode = bnd.getSingleNodeFragmentNode();
					} else {
						isMulti = true;
						startNode = bnd.getCommonAncestorContainer();
					}
				} else if (caret.hasDot()) {
					startNode = caret.getDot().getContainer();
				}
				if (startNode != null) {
					// Expressions are evaluated with the "html" prefix, so callers write steps
					// like html:p, matching the paths that getNodeXPath builds.
					results = XpathJava15.xpath(startNode, xpath, "html");
					if (isMulti) {
						// keep only element results that touch one of the selection ranges
						BoundaryContainer[] bndList = caret.getSelectionList();
						List refinedNodes = new ArrayList();
						for (int i = 0; i < results.getLength(); i++) {
							Node currentNode = results.item(i);
							if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
								// A zero result from nodeRelated leaves a node out. Text and
								// attribute results are dropped in this multi-range case.
								for (BoundaryContainer bnd : bndList) {
									if (RangeToolkit.nodeRelated(bnd, currentNode) != 0) {
										refinedNodes.add(currentNode);
									}
								}
							}
						}
						// The local class presents the filtered List through the NodeList
						// interface, so callers handle both cases the same way.
						class NodeListWrapper implements NodeList {

							private List<Node> nodes;

							public NodeListWrapper(List<Node> nodes) {
								this.nodes = nodes;
							}

							public Node item(int index) {
								return nodes.get(index);
							}

							public int getLength() {
								return nodes.size();
							}
						}
						results = new NodeListWrapper(refinedNodes);
					}
				}
			}
		} catch (Exception e) {
			// The failure is logged, and the method returns whatever results held at that point:
			// null if the evaluation itself failed.
			editor.getLogger().warning("Error evaluating XPath expression: " + e.toString());
		}
		return results;
	}

	public boolean moveCaret(final String xpath, final boolean atEnd) {
		if (isApiEnabled()) {
			// The task starts as false and becomes true only when a node was found; the value is
			// read once runPrivilegedOnEdt returns.
			ResultTask<Boolean> task = new ResultTask<Boolean>(false) {

				public void run() {
					NodeList resu = evaluateXPath(xpath);
					if ((resu != null) && (resu.getLength() > 0)) {
						// Only the first match is used; atEnd puts the caret at that node's
						// maximum offset instead of 0.
						Node mn = resu.item(0);
						int offset = 0;
						if (atEnd)
							offset = BoundaryPoint.getMaxOffset(mn);
						editor.getXHTMLEditorKitExt().getCaret().move(mn, offset);
						setValue(true);
					}
					// Focus is requested whether or not a match was found.
					requestFocus();
				}
			};
			EditorUtilities.runPrivilegedOnEdt(task);
			return task.getValue();
		}
		return false;
	}

	public String getCaretPosition() {
		// The result is a JSON array of XPath strings: two (start and end) for a selection, one
		// for a plain caret, and "" when neither applies or the API is off.
		JSONArray cp = new JSONArray();
		if (isApiEnabled()) {
			Caret curCaret = editor.getXHTMLEditorKitExt().getCaret();
			if (curCaret.hasSelection()) {
				// A table cell selection has priority; otherwise the start container of the first
				// range and the end container of the last range are used.
				ElementList selection = editor.getXHTMLEditorKitExt().getTableToolkit().getCells();
				Node startNode;
				Node endNode;
				if ((selection != null) && (selection.getSize() > 0)) {
					startNode = (Node) selection.getElementAt(0);
					endNode = (Node) selection.getElementAt(selection.getSize() - 1);
				} else {
					BoundaryContainer selectionList[] = curCaret.getSelectionList();
					startNode = selectionList[0].getStartContainer();
					endNode = selectionList[selectionList.length - 1].getEndContainer();
				}
				String s = getNodeXPath(startNode);
				String e = getNodeXPath(endNode);
				// When an end point is a table row, the cell step is added, for example a path
				// ending in /html:tr[2] becomes .../html:tr[2]/html:td[3].
				if (startNode.getNodeName().equals("tr")) {
					s += getCurrentCellPath(true);
				}
				if (endNode.getNodeName().equals("tr")) {
					e += getCurrentCellPath(false);
				}
				cp.put(s);
				cp.put(e);
				return cp.toString();
			} else if (curCaret.hasDot()) {
				cp.put(getNodeXPath(curCaret.getDot().getContainer()));
				return cp.toString();
			}
		}
		return "";
	}

	/**
	 * Expects getCells to return a non-empty list; the first or last cell is used depending on the
	 * flag.
	 */
	private String getCurrentCellPath(boolean first) {
		String cell = "";
		ElementList selection = editor.getXHTMLEditorKitExt().getTableToolkit().getCells();
		Node break1;
		if (first) {
			break1 = (Node) selection.getElementAt(0);
		} else {
			break1 = (Node) selection.getElementAt(selection.getSize() - 1);
		}
		int index = 1;
		// Every preceding sibling node is counted regardless of type, starting from 1; a cell with
		// two earlier siblings gives /html:td[3].
		while (break1.getPreviousSibling() != null) {
			break1 = break1.getPreviousSibling();
			index++;
		}
		cell = "/html:" + "td" + "[" + index + "]";
		return cell;
	}

	/**
	 * Builds an XPath from the document body down to the node, with the "html" prefix that
	 * evaluateXPath uses.
	 */
	private String getNodeXPath(Node node) {
		HTMLElement body = ((HTMLDocumentImpl) editor.getXHTMLEditorKitExt().getDocument()).getBody();
		StringBuffer sb = new StringBuffer("");
		Node[] pathNodes = DOMToolkit.getPath(body, node);
		for (int i = 0; i < pathNodes.length; i++) {
			Node currentNode = pathNodes[i];
			// Only element nodes add a step, so a text container gives the path of its element
			// ancestors.
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String name = currentNode.getNodeName();
				int index = 1;
				Node previous = currentNode.getPreviousSibling();
				while (previous != null) {
					// The position counts earlier siblings with the same name plus one; the second
					// p among its siblings gives /html:p[2].
					if (previous.getNodeName().equals(name)) {
						index++;
					}
					previous = previous.getPreviousSibling();
				}
				StringBuffer sb2 = sb;
				sb2.append("/html:");
				sb2.append(name);
				sb2.append("[");
				sb2.append(index);
				sb2.append("]");
			}

		}
		// The body prefix is added when there is at least one step, or when the node is the body
		// itself, which gives "//html:body"; any other empty path stays "".
		if (sb.length() > 0 || node == body) {
			sb.insert(0, "//html:body");
		}

		return sb.toString();
	}

	public boolean moveCaret(final String xpath) {
		// The one-argument form puts the caret at the start (offset 0) of the first match.
		return moveCaret(xpath, false);
	}

	public boolean select(final String xpath) {
		if (isApiEnabled() && !isComparisonMode()) {
			// Unlike moveCaret, selecting is also blocked in comparison mode.
			ResultTask<Boolean> task = new ResultTask<Boolean>(false) {

				public void run() {
					NodeList results = evaluateXPath(xpath);
					if ((results != null) && (results.getLength() > 0)) {
						BoundaryContainer[] bndList = new BoundaryContainer[results.getLength()];

						for (int i = 0; i < results.getLength(); i++) {
							// Each match becomes its own boundary, so several matches give a
							// selection with several ranges.
							bndList[i] = new BoundaryContainer(results.item(i));
						}
						editor.getXHTMLEditorKitExt().getCaret().select(bndList);
						setValue(true);
					}
					requestFocus();

				}
			};
			EditorUtilities.runPrivilegedOnEdt(task);
			return task.getValue();
		}
		return false;
	}

	public void setElementListAttributes(final String xpath, final String json) {
		EditorUtilities.runPrivilegedOnEdt(new Runnable() {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method setElementListAttributes(").append(json).append(", ").append(xpath)
						.append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {

					NodeList resu = evaluateXPath(xpath);
					if ((resu != null) && (resu.getLength() > 0)) {
						try {
							JSONArray jsonArr = null;
							JSONObject jsonObj = null;
							// The replacement helper gets the matched nodes first, then either an
							// array or an object of attributes, and perform applies them.
							ElementListAttributeReplacement e = new ElementListAttributeReplacement(editor.getXHTMLEditorKitExt());
							e.setNodeList(resu);
							// The first character decides the JSON form, so text starting with a
							// space, such as " {...}", only logs a warning.
							if (json.startsWith("[")) {
								jsonArr = new JSONArray(json);
								e.setJsonArray(jsonArr);
								e.perform();
							} else if (json.startsWith("{")) {
								jsonObj = new JSONObject(json);
								e.setJsonObject(jsonObj);
								e.perform();
							} else {
								editor.getLogger().warning(
										"The argument provided for the method setElementListAttributes is not a JSONObject or JSONArray.");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	public String getElementListAttributes(final String xpath) {
		// The task starts as "", which is returned when the API is off, comparison is pending, or
		// nothing matches; logging also happens inside the task.
		ResultTask<String> task = new ResultTask<String>("") {

			public void run() {
				logger.fine(new StringBuffer(80).append("Called API method getElementListAttributes(").append(xpath).append(")").toString());
				if (isApiEnabled() && !isComparisonMode()) {
					NodeList resu = evaluateXPath(xpath);
					if ((resu != null) && (resu.getLength() > 0)) {
						JSONArray jsonArr = new JSONArray();
						for (int i = 0; i < resu.getLength(); i++) {
							Node currentNode = resu.item(i);
							// Attribute matches are mapped to their owner element and text matches
							// to their parent; other non-element nodes are skipped.
							if (currentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
								currentNode = ((Attr) currentNode).getOwnerElement();
							} else if (currentNode.getNodeType() == Node.TEXT_NODE) {
								currentNode = currentNode.getParentNode();
							}
							if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
								NamedNodeMap attr = currentNode.getAttributes();
								// Each element adds one entry: an object of its attributes, or
								// null when it has none. For <p class="a"> and <br>, the result is
								// [{"class":"a"},null].
								if (attr.getLength() > 0) {
									JSONObject jo = new JSONObject();
									for (int j = 0; j < attr.getLength(); j++) {
										try {
											jo.put(attr.item(j).getNodeName(), attr.item(j).getNodeValue());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									jsonArr.put(jo);
								} else {
									jsonArr.put((Object) null);
								}
							}
						}
						setValue(jsonArr.toString());
					}
				}
			}
		};
		EditorUtilities.runPrivilegedOnEdt(task);
		return task.getValue();
	}
}
