/*
 * Base for checks of whether nodes around a position match a format value. Subclasses reach the
 * editor kit through the package-set inline context, and get null when no context is set.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatValue;

import org.w3c.dom.Node;

abstract public class StyleMatcherBase {

	InlineControllers inlineContext;
	
	public final InlineControllers getInlineContext() {
		return inlineContext;
	}

	public final XMLEditorKit getEditorKit() {
		return (inlineContext != null)? inlineContext.getEditorKit(): null;
	}

	public abstract boolean matches( Node before, Node after, FormatValue value);
}
