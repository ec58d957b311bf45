package com.dallator.eong.modules.dialogs;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.util.ColorTraitHandler;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.StringTraitHandler;
import com.dallator.eong.XHTMLEditorKitExt;

import org.json.JSONObject;

/**
 * In general there are two types of edit operations:
 *  - raw edit operations which just do anything with anyone element list
 *  - highlevel edit operations which use further functionality provided by trait-handlers for specific element types
 */
public class StyleEditOperation extends EditOperation {
	/**
	 * Parameter object for the edit; this class itself never reads it, it only stores it for
	 * callers.
	 */
	public JSONObject params       = null;
	/**
	 * When null, each apply method lets its trait handler collect the target elements by type
	 * instead.
	 */
	private ElementList elements     = null;
	/**
	 * Marker value meaning the selected element has no such trait; the apply methods return early
	 * on it.
	 */
	public final String undefinedValue = "undefined";
	public final String notApplicable = "n.a.";
	private XMLEditorKit editorKit55;
	public StyleEditOperation(XMLEditorKit editorKit55) {
		super(editorKit55);
		this.editorKit55=editorKit55	;
	}
	public void setParams(JSONObject params) {
		this.params = params;
	}
	public JSONObject getParams() {
		return this.params;
	}
	public void setElements(ElementList elements) {
		this.elements = elements;
	}
	public ElementList getElements() {
		return elements;
	}
	/**
	 * Runs applyEdit, which does nothing here, so a subclass must override one of the two to have
	 * any effect.
	 */
	public void performEditOperation() { applyEdit(); }
	public void applyEdit() {
	}
		/**
		 * Passes a null handler, so applyLength will fail with a NullPointerException unless the
		 * trait is undefined or n.a.
		 */
		public void setLength(String elementType, String elementResput) {
		applyLength(elementType, elementResput, null);
	}
	/**
	 * The numeric value is taken from elementType and the unit from elementResput, e.g. "12.5" and
	 * "px" set 12.5 px. A number that fails to parse is logged at finer level and nothing is set,
	 * but the handler already has its elements.
	 */
	public void applyLength(String elementType, String elementResput, LengthTraitHandler lengthHandler) {
		// do nothing if the xml element does not have the requested trait type
		if (elementType.equals(undefinedValue) || elementType.equals(notApplicable)) return;

		// initialize the trait handler with the elements to edit, or let it collect them by type
		if (elements==null) lengthHandler.updateElementsByType();
		else                lengthHandler.setElements(elements);

		// the string "null" removes the value
		if (elementType.equals("null")) lengthHandler.setValue(null);
		else
			try { lengthHandler.setValue(Float.parseFloat(elementType), elementResput); }
			catch (NumberFormatException e) { ( (XHTMLEditorKitExt) editorKit55).getEditor().getLogger().finer(e.toString()); }
	}

	/**
	 * Passes a null handler, so only "undefined" returns cleanly.
	 */
	public void setString(String string) {
		applyString(string, (StringTraitHandler) null);
	}
	public void applyString(String string, StringTraitHandler stringHandler) {
		// do nothing if the xml element does not have the requested trait type
		if (string.equals(undefinedValue)) return;

		// initialize the trait handler with the elements to edit, or let it collect them by type
		if (elements==null) { stringHandler.updateElementsByType(); }
		else { stringHandler.setElements(elements); }

		// the string "null" removes the value
		if (string.equals("null")) stringHandler.setValue((String) null);
		else                       stringHandler.setValue(string);
	}

	/**
	 * Passes a null handler, so only "undefined" returns cleanly.
	 */
	public void setColor(String color) {
		applyColor(color, (ColorTraitHandler) null);
	}
	public void applyColor(String color, ColorTraitHandler colorHandler) {
		// do nothing if the xml element does not have the requested trait type
		if (color.equals(undefinedValue)) return;

		// initialize the trait handler with the elements to edit, or let it collect them by type
		if (elements==null) { colorHandler.updateElementsByType(); }
		else { colorHandler.setElements(elements); }

		// the string "null" removes the value
		if (color.equals("null")) colorHandler.setValue( (String) null);
		else                      colorHandler.setValue(color);
	}

}
