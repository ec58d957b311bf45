package com.dallator.pdfreactor.zugferd.publicjsapi;

import com.dallator.pdfreactor.zugferd.ZugferdTransaction;
import com.dallator.pdfreactor.zugferd.engine.ZugferdEngine;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.view.css.CssContext;

/**
 * Public API object for ZUGFeRD interaction in the script object model.
 * Stores the set elements to provide method access to them.
 *
 */
public class ZugferdProvider {
	private ZugferdEngine engine;

	/**
	 * @param context the current xml context
	 */
	public ZugferdProvider(CssContext context) {
		// Each provider owns one engine, which holds all values set through this provider and its
		// scopes.
		engine = new ZugferdEngine(context);
	}

	/**
	 * Aquires the value with the given source and sets it to the enqueued resultProperty
	 *
	 * @param resultProperty the targeted document information property
	 * @param source         the contextNode property. The first found element with matching name is resolved.
	 */
	public ZugferdProvider addMapping(String resultProperty, String source, Object contextNode) {
		engine.addMapping(resultProperty, source, contextNode);
		return this;
	}

	/**
	 * Sets a value to the given document information property.
	 *
	 * @param targetProperty targeted document information property
	 * @param value     contextNode property.
	 * @param contextNode contextNode if property gets fetched from the script object model
	 */
	public ZugferdProvider set(String targetProperty, String value, Object contextNode) {
		// Passes null indices, so the value is set without any repetition scope, unlike the scoped
		// set in ZugferdMultiElement.
		engine.setValue(targetProperty, value, contextNode, null);
		return this;
	}

	/**
	 * Aquires the value with the given source and sets it to the enqueued resultProperty
	 *
	 * @param resultProperty the targeted document information property
	 * @param source         the source property. The first found element with matching name is resolved.
	 * @param contextNode         xml element from that the value is fetched.
	 */
	public ZugferdProvider setFromSelector(String resultProperty, String source, Object contextNode) {
		// Null indices here as well, so the selection is not bound to a repeated scope.
		engine.setFromSelector(resultProperty, source, contextNode, null);
		return this;
	}

	/**
	 * This method aquires the value with the given source from all matching xml elements and sets it to the enqueued resultProperty.
	 *
	 * @param resultProperty the targeted document information property
	 * @param source         the source property. Every element with matching name is resolved and the attached information are set to the resultProperty.
	 * @param contextNode         xml element from that the value is fetched.
	 */
	public ZugferdProvider setFromSelectorAll(String resultProperty, String source, Object contextNode) {
		engine.setFromSelectorAll(resultProperty, source, contextNode);
		return this;
	}

	/**
	 * This method fetches the value with the given source from all matching xml elements and sets it to the enqueued resultProperty.
	 *
	 * @param resultProperty the targeted document information property
	 * @param sources        the source properties. Every element with matching name is resolved and the attached information are set to the resultProperty.
	 */
	public ZugferdProvider setFromSelectorAll(String resultProperty, String[] sources, Object source) {
		// Here the third argument is the context node from which the sources are read, although it
		// is named source.
		engine.setFromSelectorAll(resultProperty, sources, source);
		return this;
	}

	/**
	 * Scriptable method to get the value the given document info property has been set.
	 *
	 * @param property The fully qualified property name for the document info property. e.g. "listItems.itemCode.identifier"
	 * @param defaultValue  If no value is found this value will be returned.
	 */
	public Object get(String property, Object defaultValue) {
		return engine.getValue(property, defaultValue);
	}

	public Object get(String property, int iteration) {
		return engine.getValue(property, iteration);
	}

	public Object get(String property, int iteration, Object defaultValue) {
		return engine.getValue(property, iteration, defaultValue);
	}

	/**
	 * Sets complete property blocks
	 */
	public void setDefaults(Object data) {
		engine.setDefaults(data);
	}

	/**
	 * Getter for defaults
	 */
	public Object getDefaults() {
		return engine.getDefaults();
	}

	/**
	 * Get the transaction for this context.
	 * e.g. holds the available properties for the current ZUGFeRD-profile.
	 */
	@HideFromJs
	public ZugferdTransaction getTransaction() {
		return engine.getTransaction();
	}
}
