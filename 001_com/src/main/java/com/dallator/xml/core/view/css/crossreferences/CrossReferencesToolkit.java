/*
 * Static helpers for the cross-reference code: turning a reference string into an anchor name,
 * resolving a parameter that may be an attr() call, finding an anchor box by name, and refreshing
 * a box whose generated text depends on a reference.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.style.CSSStyledObject;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.lists.AnchorBoxGroup;

import java.net.MalformedURLException;
import java.net.URL;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Node;

public class CrossReferencesToolkit {

	/**
	 * A "#name" string gives "name" at once; a lone "#" goes on to URL resolution. Otherwise it
	 * walks up to the nearest ancestor with a DOM node and resolves the reference against that
	 * node's base URI. It returns the fragment only when the result names the same file, e.g.
	 * "other.xml#sec1" against a different base gives null. A malformed URL is printed and yields
	 * null.
	 */
	public static String getCleanTargetReference(BoxViewNode agent, String targetName) {
		if ((targetName != null) && (agent != null)) {
			if (targetName.startsWith("#") && targetName.length() > 1) {
				return targetName.substring(1);
			}

			while ((agent.getNode() == null) && (agent.getParent() != null)) {
				agent = agent.getParent();
			}

			Node node = agent.getNode();
			if (node != null) {
				try {
					String baseURI = DOMToolkit.getBaseURI(node);
					if (baseURI == null) {
						return null;
					}
					URL agentURL = URLToolkit.makeURL(baseURI, agent.getViewRoot().getURLStreamHandler());
					URL absoluteURL = URLToolkit.newURL(agentURL, targetName, agent.getViewRoot().getURLStreamHandler());
					if (agentURL.sameFile(absoluteURL)) {
						// only anchors in the same document accepted, all other return null
						String ref = absoluteURL.getRef();
						if ((ref != null) && (ref.length()>0)) {
							return ref;
						}
					}
				}
				catch (MalformedURLException mue) {
					mue.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * An attr() unit is rebuilt as a CSS value and evaluated against the agent's element with its
	 * first two parameter strings; any other unit gives its string value, and null gives null.
	 */
	public static String getParameter(LexicalUnit parameter, BoxViewNode agent) {
		if (parameter != null) {
			if (parameter.getLexicalUnitType() == LexicalUnit.SAC_ATTR) {
				CSSValueImpl cssValue = new CSSValueImpl(parameter, true);
				return CSSStyledObject.computeAttrContent(agent.getElementNode(), cssValue.getParameterString(0), cssValue.getParameterString(1));
			}
			else {
				return parameter.getStringValue();
			}
		}
		return null;
	}

	/**
	 * Returns the first box registered under the name in the view's anchor group, or null when the
	 * view or the group is missing.
	 */
	public static BoxView getAnchorBoxForName(ViewRoot viewRoot, String name) {
		if (viewRoot != null) {
			AnchorBoxGroup abg = (AnchorBoxGroup)viewRoot.getBoxGroup(AnchorBoxGroup.ANCHOR_BOXGROUP_IDENTIFIER);
			if (abg != null) {
				return abg.getFirstBox(name);
			}
		}
		return null;
	}


	/**
	 * A generated-text formatter recomputes its text in place; any other box is invalidated
	 * instead.
	 */
	public static void update(BoxViewNode agent) {
		Formatter formatter = agent.getFormatter();
		if (formatter.isGeneratedTextFormatter()) {
			((GeneratedTextFormatter)formatter).updateTextValue();
		}
		else {
			agent.invalidate((short) 1);
		}
	}


}
