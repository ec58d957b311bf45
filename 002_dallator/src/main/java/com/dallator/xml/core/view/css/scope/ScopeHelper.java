package com.dallator.xml.core.view.css.scope;

import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;
import com.dallator.xml.core.view.css.targets.TargetUtils;

public class ScopeHelper {
	
	/**
	 * Returns the given result or, if it is <code>null</code>, the value
	 * resolved from the counter's start lexical unit.
	 */
	public static String resolveStringValue(String result, CounterImpl counter, BoxView view) {
		// A null result is the only case that falls back to the counter's start unit; an empty
		// string is returned unchanged.
		if (result == null) {
			result = TargetUtils.resolveUnitValue(counter.getStartLexicalUnit(), view);
		}
		return result;
	}
	
	/**
	 * Invalidates the content of the given box. Generated text content is
	 * refreshed through its formatter, any other box is invalidated directly.
	 */
	public static void invalidateContent(Box child) {
	
		// Generated text has to be refreshed through its formatter, which must be a
		// GeneratedContentFormatter or the cast fails.
		if (child.isContentGeneratedText()) {
			((GeneratedContentFormatter)(child.getFormatter())).invalidateText();
		}
		else {
			child.invalidate((short) 1);
		}
	}
	

}
