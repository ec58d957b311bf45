/*
 * Supplies style templates built from a document's style sheets, with switches that select which
 * sheet groups are read, a list of extra custom sheets, and flags for observing sheet changes.
 */
package com.dallator.edf.styletemplates;

import com.dallator.xml.core.model.style.StyleResolver;

import java.util.ArrayList;

import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

public interface StyleTemplateProvider {

	/**
	 * Rebuilds the template list from the document using the current switches; any previous result
	 * is discarded.
	 */
	void init(StyleResolver document, StyleTemplateTools tools, boolean updatePath);

	/**
	 * Empties the current template list.
	 */
	void release(boolean updatePath);

	/**
	 * Returns the templates from the last init.
	 */
	ArrayList getStyleTemplates();

	boolean isUseCustomSheets();

	boolean isUseUserAgentSheets();

	boolean isUseUserSheets();

	boolean isUseAuthorSheets();

	boolean isUseUserImportantSheets();

	/**
	 * When false, the observe settings have no effect.
	 */
	boolean isObservationFeatureProvided();

	boolean isObserveCustomSheets();

	boolean isObserveUserAgentSheets();

	boolean isObserveUserSheets();

	boolean isObserveAuthorSheets();

	boolean isObserveUserImportantSheets();

	/**
	 * Custom sheets are read only while use of custom sheets is switched on.
	 */
	void addCustomStyleSheet(StyleSheet sheet);

	void removeCustomStyleSheet(StyleSheet sheet);

	StyleSheetList getCustomStyleSheets();

	void setUseCustomSheets(boolean useSheet);

	void setUseUserAgentSheets(boolean useSheet);

	void setUseUserSheets(boolean useSheet);

	void setUseAuthorSheets(boolean useSheet);

	void setUseUserImportantSheets(boolean useSheet);

	void setObserveCustomSheets(boolean observeSheet);

	void setObserveUserAgentSheets(boolean observeSheet);

	void setObserveUserSheets(boolean observeSheet);

	void setObserveAuthorSheets(boolean observeSheet);

	void setObserveUserImportantSheets(boolean observeSheet);
}
