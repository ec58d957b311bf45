/*
 * Keeps the named-string scopes of one view root and answers which value a name has at a box.
 * Lookups first search this view root by climbing from the box through scope ranges
 * (getInnerValue). If nothing is found and the view root is wrapped by an inner XHTML replaced
 * element, the lookup is handed to the outer view root's manager at a reference box in the page
 * (getOuterValue). The constructor installs NamedStringScopeUpdater, which turns string-set
 * assignments into scope entries. Element names to skip in string-set content are computed lazily
 * once from the comment configuration.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.comments.CommentListHolder;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.UserToolkit;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Map;

public class NamedStringManager extends ScopeManager<NamedStringScope>
{
	public static final String NAME = "NamedString";
	/**
	 * Null until the first getIgnoredNodes call; afterwards the cached array is returned, even
	 * when it is empty.
	 */
	private String[] ignoredNodes;


	public NamedStringManager(ViewRoot viewRoot)
	{
		super(viewRoot);
		userToolkit = new UserToolkit<NamedStringScope>(this){};
		manipulatorToolkit = new NamedStringScopeUpdater(this);
	}
	@Override
	public String getNameValue()
	{
		return NAME;
	}
	public String[] getIgnoredNodes()
	{
		// Any null link in the view root, comment manager, style range, list or config chain
		// yields an empty array that is still cached.
		if (ignoredNodes == null)
		{
			java.util.ArrayList<String> ignoredStrings = new java.util.ArrayList<String>();
			if (viewRoot != null)
			{
				CommentListHolder commentManager = viewRoot.getCommentManager();
				if (commentManager != null)
				{
					CoreCommentListStyleRange styleRange = commentManager.getStyleRange();
					if (styleRange != null)
					{
						CoreCommentList commentList = styleRange.getCommentList();
						if (commentList != null)
						{
							CommentConfig cc = commentList.getCommentConfig();
							if (cc != null)
							{
								// Entry is the comment body's qualified name "prefix:bodyName",
								// handed on to content evaluation as an element to skip.
								ignoredStrings.add(cc.getPreferredNSPrefix() + ":" + cc.getBodyName());
							}
						}
					}
				}
			}
			ignoredNodes = ignoredStrings.toArray(new String[ignoredStrings.size()]);
		}
		return ignoredNodes;
	}
	public void setStartValue(String name, String value)
	{
		// Root scopes live in the map keyed by the view root itself; a missing one is created
		// before its start value is set.
		NamedStringScope scope = getRootScope(name);
		if (scope == null)
		{
			scope = new NamedStringScope(name, viewRoot);
			addScope(scope);
		}
		scope.setValue(value);
	}

	private NamedStringScope getRootScope(String name)
	{
		// Scopes are grouped per scope-range box, then per name; a null scopes table means no root
		// scope.
		Map<String, NamedStringScope> map = (scopes == null) ? null : scopes.get(viewRoot);
		return (map == null) ? null : map.get(name);
	}

	public String getStartValue(String name)
	{
		NamedStringScope scope = getRootScope(name);
		return (scope == null) ? "" : scope.getValue();
	}
	public String getValue(BlockBox lb, String name, String pageSelector)
	{
		// Never returns null: the inner value, else the outer value, else "".
		String val = getInnerValue(lb, name, pageSelector);
		if (val == null)
		{
			val = getOuterValue(name, pageSelector);
		}
		return (val == null) ? "" : val;
	}
	@Override
	public NamedStringScope getScope(BlockBox lb, String name)
	{
		if (scopes == null || scopes.isEmpty())
		{
			return null;
		}

		NamedStringScope scope = null;
		BlockBox lastScopeRange = null;
		boolean reachedPage = false;
		BlockBox marginAncestor = null;
		boolean inPageMarginBox = false;

		// Climbs one scope range per pass until a scope of that name is found, the box has no
		// parent, or the range stops changing.
		while (scope == null && lb != null && lb.getParent() != null && (lastScopeRange == null || !lastScopeRange.equals(lb)))
		{
			if (lb.isPageMarginBox())
			{
				inPageMarginBox = true;
			}
			lastScopeRange = lb;
			lb = getScopeRange(lb);
			if (lb.isPageBox())
			{
				// On the first page box reached from inside a page-margin box, the walk continues
				// from the page's first descendant. Margin content thus sees the named strings set
				// in the page's flow; this only happens when the page has a last content child.
				if (inPageMarginBox && !reachedPage)
				{
					BlockBox marginContent = ((PageBox) lb).getLastContentChild();
					if (marginContent != null)
					{
						marginAncestor = lb.getFirstDescendant();
					}
					if (marginAncestor != null)
					{
						lastScopeRange = marginAncestor;
						lb = getScopeRange(lastScopeRange);
					}
				}
				reachedPage = true;
			}

			Map<String, NamedStringScope> map = scopes.get(lb);
			if (map != null)
			{
				scope = map.get(name);
			}
		}
		return scope;
	}

	@Override
	public BlockBox getScopeRange(BlockBox lb)
	{
		BlockBox scopeRange;
		BlockBox parent = lb.getParent();
		if (parent == null)
		{
			// A root box is its own scope range; any other box uses its parent's first twin, so
			// all fragments of a split parent share one key.
			scopeRange = lb;
		}
		else
		{
			scopeRange = parent.getFirstTwin();
		}
		return scopeRange;
	}
	
	public String getInnerValue(BlockBox lb, String name, String pageSelector)
	{
		NamedStringScope scope = getScope(lb, name);
		if (scope != null)
		{
			return scope.lookupValue(lb, pageSelector);
		}
		return null;
	}
	public String getOuterValue(String name, String pageSelector)
	{
		// Without a wrapping element there is no outer document, so the result is "" rather than
		// null.
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		if (ire != null)
		{
			BlockBox boxInPage = getReferenceBoxInPage(ire);
			NamedStringManager manager = ire.getViewRoot().getNamedStringManager();
			return manager.getValue(boxInPage, name, pageSelector);
		}
		return "";
	}
	@Override
	protected NamedStringManager getScopeManagerOfSameClass(ViewRoot root)
	{
		return root.getNamedStringManager();
	}
	@Override
	protected NamedStringScope getCorrespondingOuterScope(String scopeName)
	{
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		if (ire != null)
		{
			BlockBox boxInPage = getReferenceBoxInPage(ire);
			NamedStringManager manager = ire.getViewRoot().getNamedStringManager();
			return manager.getScope(boxInPage, scopeName);
		}
		return null;
	}

	@Override
	public NamedStringScope getOrCreateScope(BlockBox referenceBox, String scopeName)
	{
		// A new scope is attached to the reference box's view root and registered, so later
		// lookups from that box find it.
		NamedStringScope scope = getScope(referenceBox, scopeName);
		if (scope == null)
		{
			scope = new NamedStringScope(scopeName, referenceBox.getViewRoot());
			addScope(scope);
			
		}
		return scope;
	}
}
