package com.dallator.pdfreactor.zugferd.publicjsapi;

import com.dallator.pdfreactor.zugferd.engine.ZugferdEngine;
import com.dallator.pdfreactor.zugferd.property.ZugferdProperty;
import com.dallator.pdfreactor.zugferd.registry.PropertyRegistry;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Set;

/**
 * This class represents a single container for acceptsMultiple properties.
 * It holds the enqueued properties and methods to manage and to set values into the container.
 *
 */
public class ZugferdMultiElement {
	/**
	 * Used to set unused indices to a specific low value. This value is then not supposed to be reached from the getIndex method.
	 */
	private static final int UNSET_INDEX = Integer.MIN_VALUE + 1;
	/**
	 * Depth of repetitions for the acceptsMultiple properties
	 */
	private static final int INDEX_DEPTH = 4;

	private ZugferdEngine engine;

	/**
	 * Fully qualified identifier.
	 */
	private String resolvedIdentifier;
	/**
	 * Relative identifier in local scope.
	 */
	private String identifier;
	/**
	 * An array holding the indices of the current scope.
	 * Whenever properties include other acceptsMultiple properties this array has to be large enough
	 * to hold all indices.
	 */
	private int[] indices = createIndices();
	/**
	 * Flag used for reading properties. Is set to true while a get is called.
	 */
	private boolean active = false;

	private ZugferdMultiElement parentElement;

	/**
	 * @param identifier The local system identifier. e.g. "document"
	 * @param parentElement The parent scope
	 * @param index sciriptable index of this scope
	 *
	 */
	public ZugferdMultiElement(ZugferdEngine engine, String identifier, ZugferdMultiElement parentElement, int index) {
		this.engine = engine;

		this.parentElement = parentElement;
		this.identifier = identifier;
		this.resolvedIdentifier = qualifyIdentifier(identifier);

		// Indices must be set before defaults are applied, because applyDefaults passes them to
		// the engine.
		initIndices(index);

		applyDefaults();
	}

	/**
	 * Scriptable get method. Aquires a value for the given property in this scope.
	 *
	 * @param property The property name. e.g. "identifier"
	 * @param defaultValue value to return if nothing is found
	 */
	public Object get(String property, Object defaultValue) {
		// The flag is only reset when getValue returns normally; if it throws, the scope stays
		// active.
		setActive(true);
		Object result = engine.getValue(childIdentifier(property), defaultValue);
		setActive(false);
		return result;
	}

	/**
	 * Scriptable get method. Acquires a value for the given property in this scope.
	 *
	 * @param property The property name. e.g. "identifier"
	 */
	public Object get(String property, int iteration) {
		setActive(true);
		Object result = engine.getValue(childIdentifier(property), iteration);
		setActive(false);
		return result;
	}

	public Object get(String property, int selector, Object defaultValue) {
		setActive(true);
		Object result = engine.getValue(childIdentifier(property), selector, defaultValue);
		setActive(false);
		return result;
	}

	/**
	 * Scriptable method for setting values.
	 *
	 * @param property The property name. e.g. "identifier"
	 */
	public ZugferdMultiElement set(String property, String value, Object contextNode) {
		engine.setValue(childIdentifier(property), value, contextNode, getIndices());
		return this;
	}

	public ZugferdMultiElement setFromSelector(String property, String value, Object contextNode) {
		engine.setFromSelector(childIdentifier(property), value, contextNode, getIndices());
		return this;
	}

	@HideFromJs
	public int[] getIndices() {
		return indices;
	}

	@HideFromJs
	public int getIndex() {
		// Returns the last set slot, the index of this scope. For indices {2, 5, UNSET, UNSET} the
		// result is 5. If all four slots are set, the loop ends and the innermost index is
		// returned.
		int result = 0;
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] == UNSET_INDEX) {
				return result;
			}
			result = indices[i];
		}

		return result;
	}

	/**
	 * Sets the active flag of this scope.
	 * Used internally to resolve correct properties.
	 */
	private void setActive(boolean active) {
		this.active = active;
	}

	@HideFromJs
	public boolean isActive() {
		return active;
	}

	@HideFromJs
	public String getResolvedIdentifier() {
		return resolvedIdentifier;
	}

	@HideFromJs
	public String getIdentifier() {
		return identifier;
	}

	@HideFromJs
	public ZugferdMultiElement getParentElement() {
		return parentElement;
	}

	/**
	 * Returns the resolved identifier for the given child identifier.
	 *
	 * @param identifier Local system identifier without preceding scopes. e.g. "children"
	 */
	private String qualifyIdentifier(String identifier) {
		// A root scope keeps its own name; for example "items" under "document" becomes
		// "document.items".
		return parentElement == null ? identifier : parentElement.getResolvedIdentifier() + "." + identifier;
	}

	private String childIdentifier(String property) {
		return resolvedIdentifier + "." + property;
	}

	/**
	 * Method to apply defaults for this scope.
	 */
	private void applyDefaults() {
		Set<ZugferdProperty> elements = PropertyRegistry.getProperties(resolvedIdentifier);
		// A scope with no registered properties receives no defaults.
		if (elements == null) {
			return;
		}
		for (ZugferdProperty element : elements) {
			if (element == null) {
				continue;
			}
			String value = engine.getDefaultValue(element.getName());
			if (value == null) {
				continue;
			}
			// A failing default is logged and skipped so the other defaults are still applied.
			try {
				engine.setValue(element, value, null, indices);
			} catch (Exception e) {
				engine.log("default", element.getName(), value, null, null, e, "error", null);
			}
		}
	}

	/**
	 * Initiate the index array for this scope by copying the parents array and adding the current index.
	 */
	private void initIndices(int index) {
		if (parentElement == null) {
			indices[0] = index;
			return;
		}

		// Copies all INDEX_DEPTH slots, so the parent's array must be at least that long.
		System.arraycopy(parentElement.getIndices(), 0, indices, 0, INDEX_DEPTH);

		// The index goes into the first free slot after the parent's indices. If the parent
		// already fills all four slots, this scope's index is dropped and it shares the parent's
		// indices.
		for (int i = 0; i < INDEX_DEPTH; i++) {
			if (indices[i] == UNSET_INDEX) {
				indices[i] = index;
				break;
			}
		}
	}

	/**
	 * Creates the base index array for this scope
	 */
	private int[] createIndices() {
		// All slots start as UNSET_INDEX, so an index of 0 can be told apart from an unused slot.
		int[] result = new int[INDEX_DEPTH];
		for (int i = 0; i < INDEX_DEPTH; i++) {
			result[i] = UNSET_INDEX;
		}
		return result;
	}
}
