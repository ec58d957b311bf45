package com.dallator.editor;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import com.dallator.w3c.css.sac.InputSource;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;

/**
* Class for loading and evaluating -ro-contextaction CSS properties. <br>
* Defines methods for adding and removing document specific style sheets to content
* editor kit, allowing correct redefinition of action menu properties in documents. <br>
* Defines methods for determining which actions are valid for a given position in
* the document (involves collecting actions for multiple CSS selectors).
*/
public class ContextActionManager {
   
    /** Symbolic names for context actions. */
    public static final String ADD_ACTION    = "-ro-contextaction-add";
    public static final String REMOVE_ACTION = "-ro-contextaction-remove";
    
    /** Index array for evaluating context actions found in editor kit style sheets. */	
    private static final String[] ACTION_PROPERTIES = {
        ADD_ACTION,
        REMOVE_ACTION
    };

	/** Index from ACTION_PROPERTY array. */
	private static final int ADD_INDEX    = 0;
    /**
     * These index constants must match the positions in ACTION_PROPERTIES.
     */
    private static final int REMOVE_INDEX = 1;
    
    /** ArrayList cache of style sheets to allow data driven styling of context actions. */
    private ArrayList styleSheets = null;
    /** The XMLEditorKit for calling the -ro-contextaction property evaluation methods. */
    private XMLEditorKit editorKit = null;
    
    public ContextActionManager() {
		styleSheets = new ArrayList();
	}

	/**
	 *  Adds a new style sheet URL and attaches that style to the current editor kit. This is 
     *  done by creating a style sheet object from the given URL, storing the object locally
     *  and adding it to the styles of the editor kit if that has been created before. 
	 */
	public void addStyleSheet(String url) {
		CssParser parser = new com.dallator.css.parser.CssParser();
		try {
			CSSStyleSheet styleSheet = parser.parseStyleSheet(new InputSource(url));
			styleSheets.add(styleSheet);
			// A sheet added before attach() is only cached and gets pushed to the document when
			// attach() is called.
			if (isAttached()) {
				editorKit.getStyledDocument().addAuthorSheet((CSSStyleSheetImpl) styleSheet);
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Removes the style sheet from the editor kit style and removes it from the style cache. */
	public void removeStyleSheet(CSSStyleSheet styleSheet) {
		if (styleSheets.contains(styleSheet)) {
			if (isAttached()) {
				editorKit.getStyledDocument().removeAuthorSheet((CSSStyleSheetImpl) styleSheet);
			}
			styleSheets.remove(styleSheet);
		}
	}
	
    /** 
     * Returns whether an editor kit is currently attached.
     */
    public boolean isAttached() {
		return editorKit != null;
	}

    /** 
     * Attaches the editor kit and adds the cached style sheets to its document.
     */
    public void attach (XMLEditorKit editorKit) {
		// Attaching null is ignored. Attaching a new kit does not remove the sheets from a
		// previously attached kit.
		if (editorKit != null) {
			this.editorKit = editorKit;
			int count = styleSheets.size();
			// add style sheets
			for (int i = 0; i < count; i++) {
				CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl) styleSheets.get(i);
				editorKit.getStyledDocument().addAuthorSheet(styleSheet);
			}
		}
	}

    /** 
     * Removes the cached style sheets from the document of the attached editor kit and detaches it.
     */
	public void detach() {
        if (editorKit != null) {
        	// remove style sheets
            int count = styleSheets.size();
            for (int i = 0; i < count; i++) {
				editorKit.getStyledDocument().removeAuthorSheet((CSSStyleSheetImpl) styleSheets.get(i));
            }
        	editorKit = null;
        }
    }
	
    /**
     * Evaluates the -ro-contextaction values set for a given CaretRange. If that is collapsed, only
     * actions directly defined for the caret position are used, otherwise actions have to be valid
     * for all nodes included in the caret range. 
     */
    public HashSet getActionsInRange(CaretRange range) {
        if (editorKit != null) {
            // The range is changed in place before actions are evaluated.
            normalizeRange(range);
            if (range.isCollapsed()) {
                // For a collapsed range, only the actions at the start container are used.
                return getActions(new BoundaryPoint (range.getStartContainer(),0));                			
            }
            else {
                ArrayList nodes = DomDisplayUtils.nodesInRange(range);
                Node ancestor = range.getCommonAncestorContainer();
                // The common ancestor is taken out of the intersection and its actions are added
                // as a union afterwards.
                nodes.remove(ancestor);
                // only pick actions set for all nodes
                HashSet activeActions = new HashSet();
                for (int i = 0; i < nodes.size(); i++) {
                    BoundaryPoint point = new BoundaryPoint((Node) nodes.get(i), 0);
                    HashSet newSet = getActions(point);
                    // The running set is seeded from the first node only, so an empty
                    // intersection stays empty.
                    if (i == 0) {
                        activeActions = newSet;
                    }
                    else {
                        activeActions.retainAll(newSet);
                    }
                }
                activeActions.addAll(getActions(new BoundaryPoint(ancestor, 0)));
                return activeActions;
            }
        }
        // Returns null when no editor kit is attached.
        return null;
    }
    
    /**
     * Evaluates the -ro-contextaction values set for a given boundary point. All ancestor 
     * nodes are considered up to and including the document element.
     */
    public HashSet getActions(BoundaryPoint location) {
        if (editorKit != null) {
            HashSet[] actionSets = collectActionSets(location, ACTION_PROPERTIES);
            // Any action named in a remove property anywhere up the ancestor chain cancels the
            // same action added at any level.
            actionSets[ADD_INDEX].removeAll(actionSets[REMOVE_INDEX]);
            return actionSets[ADD_INDEX]; 
        }
        return null;
    }

    /**
     * Collects all sets of actions defined for the properties in the indexing array for the 
     * given boundary point and all ancestors of that point. The sets of properties are stored
     * in an array indexed by the index array strings and filled by the recursive method 
     * collectAncestorActions().
     */
    protected HashSet[] collectActionSets(BoundaryPoint location, String[] indexArray) {
        if (location != null && editorKit != null) {
            HashSet[] actionSets = new HashSet[indexArray.length];
            for (int i = 0; i < actionSets.length; i++) {
                actionSets[i] = new HashSet();
            }
            return collectAncestorActions(location.getNode(), actionSets, indexArray);
        }
        else {
            return null;
        }
    }
    
    /**
     * Collects the actions defined in the properties defined by a string array for a
     * node and all its ancestors and appends them to the input action sets, keeping
     * the order defined by the input array. 
     */
    private HashSet[] collectAncestorActions(Node node, HashSet[] actionSets, String[] indexArray) {
        if (node != null && editorKit != null && actionSets != null) {
            int count = actionSets.length;
            for (int i = 0; i < count; i++) {
                HashSet set = actionSets[i];
                String property = indexArray[i];
                set.addAll(getPropertyActions(node, property));
            }
            // The recursion climbs to the parent until getParentNode() returns null.
            collectAncestorActions(node.getParentNode(), actionSets, indexArray);
        }
        return actionSets;
    }

    /**
     * Returns a HashSet of action for a given node and property from the style sheet set.
     */
    private HashSet getPropertyActions(Node node, String property) {
        HashSet interitedActions = new HashSet();
        String  actionList       = editorKit.getComputedPropertyValue(node, property);
        String[] actionByName    = parseActionList(actionList);
        if (actionByName != null) {
            for (int i = 0; i < actionByName.length; i++) {
                interitedActions.add(actionByName[i]);
            }
        }
        return interitedActions;
    }
    
    /**
     * Parses a CSS computed value and evaluates the string values by removing spaces and comma.
     */
    private String[] parseActionList(String actionList) {
        if (actionList != null && actionList.length() > 0) {
            // All spaces are stripped before splitting on commas, and a trailing semicolon is cut
            // from the last entry. For example, "a, b;" gives ["a","b"].
            actionList = actionList.replaceAll(" ","");
            String[] actions = actionList.split(",");    
            String last = actions[actions.length - 1];
            if (last.endsWith(";")) {
                actions[actions.length - 1] = last.substring(0, last.length() - 1);
            }
            return actions;
        }
        else {
            return null;
        }
    }
    
    /**
     * Moves the range boundaries out of nodes they sit at the end (start point) or
     * beginning (end point) of, up to the common ancestor.
     */
    private void normalizeRange(CaretRange range) {
        Node           ancestor = range.getCommonAncestorContainer();
        BoundaryPoint  point    = range.getStartPoint();
        // The start point moves outward while it sits at the end of its node, stopping at the
        // common ancestor.
        while (point != null && point.getOffset() == BoundaryPoint.endOffsetOf(point.getNode())
                             && ! point.getNode().equals(ancestor)) {
            point = point.parentAtEnd();
        }
        if (point != null) {
            range.setStartPoint(point);
        }
        point = range.getEndPoint();
        // The end point moves outward while it sits at offset 0 of its node.
        while (point != null && point.getOffset() == 0 
                             && ! point.getNode().equals(ancestor)) {
            point = point.parentAtStart();
        }
        if (point != null) {
            range.setEndPoint(point);
        }
    }
}
