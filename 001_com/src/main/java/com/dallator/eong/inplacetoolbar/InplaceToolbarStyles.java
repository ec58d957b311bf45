/*
 * Works out which in-place toolbar actions apply to a selection in an editor document. It reads
 * the computed values of two custom CSS properties on each node and on all of that node's
 * ancestors, and matches them against a JSON toolbar layout. Style sheets parsed from CSS text are
 * kept in a list and are also registered as author sheets on the editor kit's styled document
 * while a kit is attached; attach and detach add or remove the whole list. The row builders return
 * rows only after loadConfig has found a toolbar entry.
 */
package com.dallator.eong.inplacetoolbar;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;
import com.dallator.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleSheet;

public class InplaceToolbarStyles {

	public static final String addAction = "-ro-inplacetoolbaraction-add";
	public static final String removeAction = "-ro-inplacetoolbaraction-remove";
	private static final String[] actionNames = new String[] { addAction, removeAction };
	private static final int ADD_INDEX = 0;
	private static final int REMOVE_INDEX = 1;

	private ArrayList<CSSStyleSheet> styleSheets = null;
	private XHTMLEditorKitExt editorKit = null;
	private JSONObject toolbarConfig = null;
	
	public InplaceToolbarStyles(XHTMLEditorKitExt editorKit) {
		styleSheets = new ArrayList<CSSStyleSheet>();
		this.editorKit = editorKit;
	}

	public void loadConfig(String config)
			throws JSONException {

		// A config wrapped in parentheses, such as "({...})", loses its first and last character
		// before parsing.
		if(config.startsWith("(")) {
			config = config.substring(1, config.length() - 1);
		}

		JSONObject hsro = new JSONObject(config);
		
		// Browse the configuration looking for the toolbar configuration
		for (Iterator iterator = hsro.keys(); iterator.hasNext();) {
			
			// Every top-level value must be a JSON object, or getJSONObject throws. The first
			// entry that holds an "inplacetoolbar" key wins. If no entry has one, toolbarConfig
			// keeps its earlier value.
			String key = iterator.next().toString();
	        JSONObject o = hsro.getJSONObject(key);
	        
	        if(o.has("inplacetoolbar")){
	        	toolbarConfig = o.getJSONObject("inplacetoolbar");
	        	break;
	        }
	    }
	}

	public void addStyleSheet(String css) {
		CssParser parser = new CssParser();
		// If parsing fails, the IOException is only printed and the sheet is neither stored nor
		// applied.
		try {
			CSSStyleSheet ss = parser.parseStyleSheet(new InputSource(css));
			styleSheets.add(ss);
			// A detached instance only stores the sheet; attach later pushes it to the document.
			if (isAttached()) {
				editorKit.getStyledDocument().addAuthorSheet((CSSStyleSheetImpl) ss);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void removeStyleSheet(CSSStyleSheet ss) {
		// Only sheets held in the list are taken off the document, so a foreign sheet is ignored.
		if (styleSheets.contains(ss)) {
			if (isAttached()) {
				editorKit.getStyledDocument().removeAuthorSheet((CSSStyleSheetImpl) ss);
			}
			styleSheets.remove(ss);
		}
	}

	public boolean isAttached() {
		return editorKit != null;
	}

	public void attach(XHTMLEditorKitExt editorKit) {
		// A null kit is ignored and the current attachment stays as it is.
		if (editorKit != null) {
			this.editorKit = editorKit;
			for (int i = 0; i < styleSheets.size(); i++) {
				editorKit.getStyledDocument().addAuthorSheet((CSSStyleSheetImpl) styleSheets.get(i));
			}
		}
	}

	public void detach() {
		if (editorKit != null) {
			for (int i = 0; i < styleSheets.size(); i++) {
				editorKit.getStyledDocument().removeAuthorSheet((CSSStyleSheetImpl) styleSheets.get(i));
			}
			// Once the kit is cleared, the action lookups return null until attach is called
			// again.
			editorKit = null;
		}
	}

	/**
	 * Return the list of visible actions available in the current selection,
	 * grouped by toolbar row, or null if there are none.
	 */
	public ArrayList<ArrayList<String>> getActionRows(BoundaryContainer range) {

		if (toolbarConfig == null) {
			return null;
		}
		
		LinkedHashSet actionSet = getActionsInRange(range);
		if (actionSet == null) {
			return null;
		}

		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		
		try {
			
			// The config is read as positional keys "0".."rc-1", each wrapping a "rowN" object.
			// With rc=2, i=2 reads key "0"/"row1" and i=1 reads key "1"/"row2".
			int rc = toolbarConfig.length();
	
			for (int i = rc; i > 0; i--) {
				
				JSONObject o = toolbarConfig.getJSONObject(String.valueOf(rc - i)).getJSONObject("row" + String.valueOf(rc - i + 1));
				
				ArrayList<String> actions = new ArrayList<String>();
				int cc = o.length();
	
				// Column keys run "0".."cc-1" in config order, so the toolbar order follows the
				// config, not the set order.
				for (int j = cc; j > 0; j--) {
					if (actionSet.contains(o.getString(String.valueOf(cc - j))))
						actions.add(o.getString(String.valueOf(cc - j)));
				}
				
				// Rows with no applicable action are dropped rather than kept empty.
				if(actions.size()>0)
					rows.add(actions);
				
			}
			
		}
		catch(Exception ex) {
			// A malformed row stops the loop, but rows built before it are still returned.
			ex.printStackTrace();
		}
		
		if(rows.size()>0)
			return rows;
		else
			return null;
		
	}

	private LinkedHashSet getActionsInRange(BoundaryContainer range) {
		if (editorKit != null) {
			// This mutates the caller's range.
			trimBoundary(range);
			if (range.isSingleNodeFragment()) {
				return getActionsAt(new BoundaryPoint(range.getSingleNodeFragmentNode(), 0));
			}
			else {
				ArrayList nodes = RangeToolkit.getAllNodes(range);
				Node ancestor = range.getCommonAncestorContainer();
				// The common ancestor is handled apart from the other nodes: its actions are
				// unioned in at the end rather than intersected.
				nodes.remove(ancestor);

				LinkedHashSet actionSet = new LinkedHashSet();

				for (int i = 0; i < nodes.size(); i++) {
					Node node = (Node) nodes.get(i);
					LinkedHashSet nodeActionSet = getActionsAt(new BoundaryPoint(node, 0));
					// The first node's set starts the intersection; every later node narrows it.
					if (i == 0) {
						actionSet = nodeActionSet;
					} else {
						actionSet.retainAll(nodeActionSet);
					}
				}

				// If no nodes remain after removing the ancestor, only the ancestor's actions are
				// returned.
				actionSet.addAll(getActionsAt(new BoundaryPoint(ancestor, 0)));
				return actionSet;
			}
		} else {
			return null;
		}
	}

	private LinkedHashSet getActionsAt(BoundaryPoint boundaryPoint) {
		if (editorKit != null) {
			LinkedHashSet[] propertySets = collectPropertySets(boundaryPoint, actionNames);
			// Values gathered anywhere on the ancestor chain count, so a remove on any ancestor
			// cancels an add from the node itself. For example, add "bold,italic" with remove
			// "italic" leaves {bold}.
			propertySets[ADD_INDEX].removeAll(propertySets[REMOVE_INDEX]);
			return propertySets[ADD_INDEX];
		} else {
			return null;
		}
	}
	
	
	public ArrayList<ArrayList<String>> getActionRowsAt(BoundaryPoint boundaryPoint) {

		LinkedHashSet[] propertySets = collectPropertySets(boundaryPoint, actionNames);
		propertySets[ADD_INDEX].removeAll(propertySets[REMOVE_INDEX]);
		LinkedHashSet actionSet = propertySets[ADD_INDEX];

		if (actionSet == null) {
			return null;
		}

		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		
		try {
			
			int rc = toolbarConfig.length();
	
			for (int i = rc; i > 0; i--) {
				
				JSONObject o = toolbarConfig.getJSONObject(String.valueOf(rc - i)).getJSONObject("row" + String.valueOf(rc - i + 1));
				String s = "";
				
				ArrayList<String> actions = new ArrayList<String>();
				int cc = o.length();
	
				for (int j = cc; j > 0; j--) {
					// Action keys are zero-padded to four digits here
					s = String.valueOf(cc - j);
					while(s.length() < 4){
						s = "0" + s;
					}
					s = o.getString(s);
					if (actionSet.contains(s))
						actions.add(s);
				}
				
				if(actions.size()>0)
					rows.add(actions);

			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(rows.size()>0)
			return rows;
		else
			return null;
		
	}
	
	
	protected LinkedHashSet[] collectPropertySets(BoundaryPoint boundaryPoint, String[] propertyNames) {
		if (boundaryPoint != null && editorKit != null) {
			// One set per property name, at the same index as in propertyNames.
			LinkedHashSet[] result = new LinkedHashSet[propertyNames.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = new LinkedHashSet();
			}

			// Returns the same array it passes in, now filled.
			return collectAncestorSets(boundaryPoint.getContainer(), result, propertyNames);
		} else {
			return null;
		}
	}

	/**
	 * Recurses from the node up through getParentNode to the root, so recursion depth equals tree
	 * depth. Each LinkedHashSet keeps the first-seen order (nearest node first) and drops
	 * duplicates.
	 */
	private LinkedHashSet[] collectAncestorSets(Node node, LinkedHashSet[] result, String[] propertyNames) {
		if (node != null && editorKit != null && result != null) {
			for (int i = 0; i < result.length; i++) {
				result[i].addAll(getPropertyValues(node, propertyNames[i]));
			}
			collectAncestorSets(node.getParentNode(), result, propertyNames);
		}
		return result;
	}

	private ArrayList getPropertyValues(Node node, String propertyName) {

		ArrayList result = new ArrayList();

		// A null or empty computed value yields an empty list.
		String[] aV = splitValues(editorKit.getComputedPropertyValue(node, propertyName));
		if (aV != null) {
			for (int i = 0; i < aV.length; i++) {
				result.add(aV[i]);
			}
		}

		return result;
	}

	private String[] splitValues(String values) {
		if (values != null && values.length() > 0) {
			// All spaces are removed before splitting on commas. For example, "bold, italic;"
			// becomes ["bold","italic"] once the trailing semicolon is cut from the last token.
			String[] result = values.replaceAll(" ", "").split(",");
			String lastToken = result[result.length - 1];
			if (lastToken.endsWith(";")) {
				result[result.length - 1] = lastToken.substring(0, lastToken.length() - 1);
			}
			return result;
		} else {
			return null;
		}
	}

	private void trimBoundary(BoundaryContainer range) {
		Node commonParent = range.getCommonAncestorContainer();

		// Move the start boundary point forward past the ends of its containers
		BoundaryPoint start = range.getStartBoundaryPoint();
		// The start moves forward while it sits at the end of its container, stopping at the
		// common ancestor.
		while (start != null && start.getOffset() == BoundaryPoint.getMaxOffset(start.getContainer())
				&& !start.getContainer().equals(commonParent)) {
			start = start.getNext();
		}

		// If getNext ran out, the original start is kept unchanged.
		if (start != null) {
			range.setStartBoundaryPoint(start);
		}

		// Move the end boundary point back past the starts of its containers
		BoundaryPoint end = range.getEndBoundaryPoint();
		// The end moves back while it sits at offset 0 of its container, again stopping at the
		// common ancestor.
		while (end != null && end.getOffset() == 0 && !end.getContainer().equals(commonParent)) {
			end = end.getPrevious();
		}

		if (end != null) {
			range.setEndBoundaryPoint(end);
		}

	}
}
