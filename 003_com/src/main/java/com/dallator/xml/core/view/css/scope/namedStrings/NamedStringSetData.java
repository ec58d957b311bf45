/*
 * Evaluates a box's computed string-set once, at construction, into an insertion-ordered map from
 * name to text. The map's keys are exposed as the holder's names. Element names returned by the
 * view root's manager are passed to content evaluation so that those elements are skipped.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NamedStringSetData extends ScopeNameHolder
{
	private Map<String, String> namedStrings;
	private String[] ignoredNodes = null;
	public NamedStringSetData(BlockBox box)
	{
		ViewRoot viewRoot = box.getViewRoot();
		if (viewRoot != null)
		{
			NamedStringManager manager = viewRoot.getNamedStringManager();
			if (manager != null)
			{
				ignoredNodes = manager.getIgnoredNodes();
			}
		}
		namedStrings = buildNamedStringMap(box);
		names = this.getKeys(namedStrings);
	}
	private Map<String, String> buildNamedStringMap(BlockBox lb)
	{
		CSSValueImpl stringSetDecl = lb.getComputedStyle().getPropertyCSSValueSimple(CssProperty.STRING_SET);
		int length = stringSetDecl.getLength();
		if (length == 0)
		{
			// A zero-length value stands for 'none' and gives a null map, so names become null
			// too.
			return null; // 'none'
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		String currentKey = null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			CSSValueImpl node = (CSSValueImpl)stringSetDecl.item(i);
			if (node.getChildCount() != 0)
			{
				// Items with children are skipped and only leaf values are evaluated.
				continue;
			}
			CssValueUtil.ContentResult cs = CssValueUtil.appendContentValue(node, sb, lb, ignoredNodes);
			// NEW_NAME starts a key with a fresh buffer, and each ADDED stores the buffer as it
			// stands, so the last ADDED holds the whole text. NONE records "" for the current key
			// and ends it. A repeated name keeps its first map position but takes the later value.
			switch (cs)
			{
			case NONE:
				if (currentKey != null)
				{
					map.put(currentKey, "");
				}
				sb = new StringBuilder("");
				currentKey = null;
				break;
			case ADDED:
				if (currentKey != null)
				{
					String key = currentKey;
					map.put(key, sb.toString());
				}
				break;
			case NEW_NAME:
				sb = new StringBuilder("");
				currentKey = node.getStringValue();
				break;
			}
		}
		
		return map;
	}
	private String[] getKeys(Map<String, String> map)
	{
		// Null for a missing or empty map; otherwise the keys in insertion order.
		if (map == null || map.isEmpty())
		{
			return null;
		}
		String[] temp = new String[map.size()];
		Set<String> keySet = map.keySet();
		int index = 0;
		for (String key : keySet)
		{
			temp[index] = key;
			index++;
		}
		return temp;
	}
	public Map<String, String> getNamedStrings()
	{
		return namedStrings;
	}
}
