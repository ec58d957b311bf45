/*
 * Loads the editor's bundled CSS files and adds them to the styled document, and lets callers add,
 * reset or remove author and user style sheets at run time. Bundled sheets are parsed from files
 * in one resource folder and applied through XHTMLToolkit to the editor component's styled
 * document. A list of registered URLs decides which author sheets survive resetStyles. The
 * constructor fills that list, and addConfiguredStyles and addStyleSheetUrl extend it. Sheets
 * added from JSON through addUserAgentStyles are also tracked in a separate list that resetStyles
 * empties. Changes to embedded style elements are handed to the two edit operations of this
 * package.
 */
package com.dallator.eong.styles;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.edf.EditorComponent;
import com.dallator.eong.DocumentManager;
import com.dallator.eong.Editor;
import com.dallator.eong.EditorLogger;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * Manager to handle style sheets
 *
 */
public class StyleSheetManager {
	
	/**
	 * Base location obtained from URLToolkit for DiffStyles and an empty name; each bundled sheet
	 * URL below is this string plus a file name, for example baseUrl + "eong.css", so all these
	 * files must sit in that one folder.
	 */
	public static final String baseUrl = URLToolkit.getResource(DiffStyles.class, "").toString();
	public static final String defaultParagraphStylesUrl = baseUrl + "defaultParagraphStyles.css";
	public static final String crossReferencesUrl = baseUrl + "crossReferences.css";
	public static final String contextActionsUrl = baseUrl + "contextActions.css";
	public static final String listTemplatesUrl = baseUrl + "listTemplates.css";
	public static final String inplaceToolbarActionsUrl = baseUrl + "inplaceToolbarActions.css";
	public static final String semanticElementsUrl = baseUrl + "semanticElements.css";
	public static final String diffStylesUrl = baseUrl + "diffStyles.css";
	public static final String defaultCommentStylesUrl = baseUrl + "DefaultCommentStyles.css";
	private static final String eongStylesUrl = baseUrl + "eong.css";
	
	// urls of the style sheets that are kept when the styles are reset
	private List<String> styleSheetUrls = new ArrayList<String>(); 
	
	private XHTMLEditorKitExt editorKit = null;
	private EditorLogger logger = null;
	private DocumentManager documentManager = null;
	private Editor editor = null;
	/**
	 * Author sheets added through addUserAgentStyles, in the order added; resetStyles empties this
	 * list.
	 */
	private CSSStyleSheetListImpl addedStyleSheets = new CSSStyleSheetListImpl();
	/**
	 * The semantic elements sheet as last loaded by addSemanticStyles, kept so
	 * removeSemanticStyles can remove that exact instance; it is null until then.
	 */
	private CSSStyleSheetImpl defaultStyleSheet = null;
	
	public StyleSheetManager(Editor editor) {
		this.editorKit = editor.getXHTMLEditorKitExt();
		this.logger = editor.getLogger();
		this.documentManager = editor.getDocumentManager();
		this.editor = editor;
		// Registration must happen here so a later resetStyles keeps the bundled sheets.
		registerStyleSheetUrls();
	}
	
	/** Clean up */
	public void dispose() {
		// After dispose the manager cannot be used again, because methods that touch these fields
		// would dereference null.
		this.editorKit = null;
		this.logger = null;
		this.documentManager = null;
		this.editor = null;
	}
	
	/**
	 * Helper method to parse a style sheet from a url
	 * @param styleSheetUrl
	 * @return the parsed style sheet, or <code>null</code> if the url is <code>null</code>
	 * @throws IOException
	 */
	private static CSSStyleSheetImpl parseStyleSheet2(String styleSheetUrl) throws IOException {
		if(styleSheetUrl != null) {
			// Each call builds a fresh parser and reads the URL again, so every load returns a new
			// sheet instance.
			InputSource reader = new InputSource(styleSheetUrl);
			return (CSSStyleSheetImpl) (new CssParser()).parseStyleSheet(reader);
		} else {
			return null;
		}
	}
	
	/**
	 * Each static loader parses one bundled file and passes any IOException on to its caller.
	 */
	public static CSSStyleSheetImpl loadDefaultParagraphStyles() throws IOException {
		return parseStyleSheet2(defaultParagraphStylesUrl);
	}
	
	public static CSSStyleSheetImpl loadEongStyles() throws IOException {
		return parseStyleSheet2(eongStylesUrl);
	}
	
	public static CSSStyleSheetImpl loadCrossReferenceStyles() throws IOException {
		return parseStyleSheet2(crossReferencesUrl);
	}
	
	public static CSSStyleSheetImpl loadListTemplateStyles() throws IOException {
		return parseStyleSheet2(listTemplatesUrl);
	}
	
	public static CSSStyleSheetImpl loadContextActionStyles() throws IOException {
		return parseStyleSheet2(contextActionsUrl);
	}
	
	public static CSSStyleSheetImpl loadSemanticStyles() throws IOException {
		return parseStyleSheet2(semanticElementsUrl);
	}	
	
	/**
	 * The list also holds eong.css, which has no public constant, and XHTMLToolkit's transitional
	 * sheet URL, so those sheets survive a reset too. Duplicates are not checked.
	 */
	private void registerStyleSheetUrls() {
		styleSheetUrls.add(defaultParagraphStylesUrl);
		styleSheetUrls.add(crossReferencesUrl);
		styleSheetUrls.add(contextActionsUrl);
		styleSheetUrls.add(listTemplatesUrl);
		styleSheetUrls.add(inplaceToolbarActionsUrl);
		styleSheetUrls.add(semanticElementsUrl);
		styleSheetUrls.add(diffStylesUrl);
		styleSheetUrls.add(eongStylesUrl);
		styleSheetUrls.add(defaultCommentStylesUrl);
		styleSheetUrls.add(XHTMLToolkit.XHTML1_TRANSITIONAL_CSS_URL);
	}
	
	/**
	 * Registers an extra URL to keep on resetStyles; the match is by exact string equality with a
	 * sheet's href.
	 */
	public void addStyleSheetUrl(final String styleSheetUrl) {
		styleSheetUrls.add(styleSheetUrl);
	}
	
	/**
	 * Each add method parses its sheet anew and hands it to XHTMLToolkit with the component's
	 * styled document and container; an IOException is only printed and the method returns
	 * normally.
	 */
	public void addEongStyles() {
		EditorComponent xmlComponent = editor.getXMLComponent();
		try {
			XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), loadEongStyles());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void addDefaultParagraphStyles() {
		EditorComponent xmlComponent = editor.getXMLComponent();
		try {
			XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), loadDefaultParagraphStyles());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addListTemplateStyles() {
		EditorComponent xmlComponent = editor.getXMLComponent();
		try {
			XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), loadListTemplateStyles());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The location comes from getSpecialCharacterText of the editor configuration. If it is empty,
	 * the bundled cross reference sheet is used. Otherwise the location is resolved against the
	 * editor's code base, so a relative path is read relative to it, and the resulting URL is
	 * registered so resetStyles keeps that sheet.
	 */
	public void addConfiguredStyles() {
		String styleSheetLocation = editor.getEditorConfiguration().getSpecialCharacterText();
		EditorComponent xmlComponent = editor.getXMLComponent();
		if(styleSheetLocation.equals("")) {
			try {
				XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), loadCrossReferenceStyles());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				URL url = new URL(editor.getCodeBase(), styleSheetLocation);
				XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(),
						xmlComponent.getXMLContainer(), parseStyleSheet2(url.toString()));
				addStyleSheetUrl(url.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addSemanticStyles() {
		EditorComponent xmlComponent = editor.getXMLComponent();
		try {
			// The sheet is stored before it is added so that removeSemanticStyles can later remove
			// the same object.
			defaultStyleSheet = loadSemanticStyles();
			XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), defaultStyleSheet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void removeSemanticStyles() {
		// Removes this sheet from the author sheets of the kit's styled document, so it only
		// undoes an earlier addSemanticStyles call.
		editorKit.getStyledDocument().removeAuthorSheet(defaultStyleSheet);
	}
	
	/**
	 * Used by resetStyles to put the XHTML transitional defaults back after the unregistered
	 * sheets are removed.
	 */
	private void addXhtmlTransitionalStyles() {
		EditorComponent xmlComponent = editor.getXMLComponent();
		try {
			XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), 
														XHTMLToolkit.getXHTMLTransitionalStyleSheet());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *	Removes all unregistered user agent style sheets and adds the XHTML default styles again.
	 *	User style sheets are not affected.
	 */
	public void resetStyles() {
		// remove all user agent style sheets that are not registered
		CSSStyleSheetListImpl userAgentStyleSheets = editorKit.getStyledDocument().getAuthorSheets();
		// Author sheets are checked from last to first, so removing one never shifts the index of
		// a sheet not yet checked; any sheet whose href is not in styleSheetUrls is removed.
		if(userAgentStyleSheets != null && userAgentStyleSheets.getLength() > 0) {
			int listLength = userAgentStyleSheets.getLength();
			for(int i=listLength; i > 0; i--) {
				CSSStyleSheetImpl currentSheet = (CSSStyleSheetImpl) userAgentStyleSheets.item(i-1);
				if(!styleSheetUrls.contains(currentSheet.getHref())) {
					editorKit.getStyledDocument().removeAuthorSheet(currentSheet);
				}
			}
		}
		// add default styles specified in the xhtml spec
		addXhtmlTransitionalStyles();
		// reset internal list of user added stylesheets
		addedStyleSheets.clear();
	}
	
	/**
	 * Removes every user sheet, walking backwards for the same index reason as resetStyles; author
	 * sheets and the addedStyleSheets list are left alone.
	 */
	public void removeUserStyles() {
		CSSStyleSheetListImpl userStyleSheets = editorKit.getStyledDocument().getUserSheets();
		if(userStyleSheets != null && userStyleSheets.getLength() > 0) {
			int listLength = userStyleSheets.getLength();
			for(int i=listLength; i > 0; i--) {
				editorKit.getStyledDocument().removeUserSheet((CSSStyleSheetImpl) userStyleSheets.item(i-1));
			}
		}
	}
	
	/**
	 * Only the keys content, media, title and href are read, and other keys are ignored. Content
	 * wins over href: when content is present the sheet is parsed from that CSS text and href is
	 * not loaded. With neither key, an empty sheet is returned that still gets media and title.
	 * Example: {"href":"a.css","media":"print"} loads a.css resolved against the configured base
	 * URL and sets its media to print.
	 */
	private CSSStyleSheetImpl createStyleSheetFromJson(final String jsonString) {
		CSSStyleSheetImpl result = new CSSStyleSheetImpl();
		try {
			JSONObject userStyleObject = new JSONObject(jsonString);
			Iterator keys = userStyleObject.keys();
			
			HashMap attributes = new HashMap();
			while (keys.hasNext()) {
				String currentKey = (String) keys.next();
				if(currentKey.equals("content")) {
					attributes.put("content",userStyleObject.getString(currentKey));
				}
				if(currentKey.equals("media")) {
					attributes.put("media",userStyleObject.getString(currentKey));
				}
				if(currentKey.equals("title")) {
					attributes.put("title",userStyleObject.getString(currentKey));
				}
				if(currentKey.equals("href")) {
					attributes.put("href",userStyleObject.getString(currentKey));
				}
			}
			
			if(attributes.get("content") != null) {
				// parse stylesheet from content
				result.setCssText((String) attributes.get("content"));
			} else if (attributes.get("href") != null) {
				// load stylesheet from url
				String href = (String) attributes.get("href");
				try {
					// A malformed base URL and an unreadable file both end in the IOException
					// handler, and the empty sheet created above is then returned without an href.
					href = new URL(new URL(editor.getEditorConfiguration().getResolvedBaseUrl()), href).toString();
					result = editorKit.getStyledDocument().parseStyleSheet(href);
					result.setHref(href);
				} catch (IOException e) {
					logger.severe("Could not parse style sheet at: " + href);
				}
			}
			
			if(attributes.get("media") != null) {
				result.setMedia((String) attributes.get("media"));
			}
			if(attributes.get("title") != null) {
				result.setTitle((String) attributes.get("title"));
			}
			
		} catch (JSONException e) {
			// Invalid JSON yields null, which the two add methods pass on to the styled document
			// as is.
			logger.severe("Error when calling addUserStyles. Argument is not a JSONObject");
			result = null;
		}
		
		return result;		
	}
	
	/**
	 * Adds the sheet as an author sheet and records it, so getAddedStyleSheets reports it until
	 * the next resetStyles.
	 */
	public void addUserAgentStyles(final String jsonString) {
		CSSStyleSheetImpl newStyleSheet = createStyleSheetFromJson(jsonString); 
		editorKit.getStyledDocument().addAuthorSheet(newStyleSheet);
		addedStyleSheets.add(newStyleSheet);
	}
	
	/**
	 * Adds the sheet as a user sheet; unlike addUserAgentStyles it is not recorded, and
	 * removeUserStyles, not resetStyles, clears it.
	 */
	public void addUserStyles(final String jsonString) {
		CSSStyleSheetImpl newStyleSheet = createStyleSheetFromJson(jsonString);
		editorKit.getStyledDocument().addUserSheet(newStyleSheet);
	}
	
	/**
	 * Returns the user-added stylesheets. These are all stylesheets that where
	 * added by calling addUserAgentStyles() 
	 * 
	 * @return a list of user-added stylesheets
	 */
	public CSSStyleSheetListImpl getAddedStyleSheets() {
		return addedStyleSheets;
	}
	
	/**
	 * Extract the style sheets of the current document as a String.
	 * @return String representation of the style sheets in CSS format of the current document
	 */
	public String serializeStyleSheets() {
		// Sheets whose media is missing, empty or "all" are appended as they are, and any other
		// media wraps the sheet in an @media block. Example: media print gives "@media print {", a
		// line separator, the sheet, "}" and another separator.
		String result = "";
		StyleSheetList documentStyleSheets = documentManager.getEmbeddedStyleSheets2();
		for(int i=0;i<documentStyleSheets.getLength();i++) {
			StyleSheet currentStyleSheet = documentStyleSheets.item(i);
			MediaList media = currentStyleSheet.getMedia();
			if (media == null || media.toString().equals("") || media.toString().equals("all")) {
				result += currentStyleSheet;
			} else {
				result += "@media "+media+" {"+System.getProperty("line.separator");
				result += currentStyleSheet;
				result += "}"+System.getProperty("line.separator");
			}
		}
		
		return result;
	}
	
	public void replaceEmbeddedStyles(final String jsonString) {
		EmbeddedStylesReplacement edit = new EmbeddedStylesReplacement(editorKit);
		// Null or empty input leaves the style text empty, so the operation only removes existing
		// style elements; the string is used as CSS text and is not parsed as JSON.
		if(jsonString != null && !jsonString.equals("")) {
			edit.setStyleText(jsonString);
		}
		edit.perform();
	}
	
	public void addEmbeddedStyles(final String jsonString) {
		EmbeddedStyleAddition edit = new EmbeddedStyleAddition(editorKit);
		// Null or empty input leaves the style text empty, and the addition then changes nothing.
		// Otherwise the text goes into the last style element with no media or media "all", or
		// into a new style element in head.
		if(jsonString != null && !jsonString.equals("")) {
			edit.setStyleText(jsonString);
		}
		edit.perform();
	}

}
