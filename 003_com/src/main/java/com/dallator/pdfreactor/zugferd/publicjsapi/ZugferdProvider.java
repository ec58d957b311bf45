/*
 * Gives scripts a chainable front over one PropertyBinder built for the given ViewRoot. Each
 * setter forwards to the binder and returns this, so calls can be chained. The get overloads and
 * the defaults accessors return the binder's values and scope unchanged. All state lives in the
 * binder, so anything set through a provider is read back through that same provider.
 */
package com.dallator.pdfreactor.zugferd.publicjsapi;

import com.dallator.pdfreactor.zugferd.Invoice;
import com.dallator.pdfreactor.zugferd.store.PropertyBinder;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.view.css.ViewRoot;

public class ZugferdProvider {

	private PropertyBinder delegate;

	public ZugferdProvider(ViewRoot viewRoot) {
		delegate = new PropertyBinder(viewRoot);
	}

	public ZugferdProvider addMapping(String key, String value, Object config) {
		delegate.addMapping(key, value, config);
		return this;
	}

	public ZugferdProvider set(String key, String property, Object config) {
		// Both single-value setters pass null as the binder's fourth argument.
		delegate.setProperty(key, property, config, null);
		return this;
	}

	public ZugferdProvider setFromSelector(String key, String property, Object config) {
		delegate.setPropertyFromSelector(key, property, config, null);
		return this;
	}

	public ZugferdProvider setFromSelectorAll(String key, String property, Object config) {
		delegate.setPropertyFromSelectorAll(key, property, config);
		return this;
	}

	public ZugferdProvider setFromSelectorAll(String key, String[] properties, Object config) {
		// This array overload forwards to setPropertyFromSelectors, not to
		// setPropertyFromSelectorAll.
		delegate.setPropertyFromSelectors(key, properties, config);
		return this;
	}

	public Object get(String key, Object config) {
		return delegate.getValues(key, config);
	}

	public Object get(String key, int index) {
		return delegate.getElement(key, index);
	}

	public Object get(String key, int index, Object config) {
		return delegate.getElementAt(key, index, config);
	}

	public void setDefaults(Object defaults) {
		delegate.setScope(defaults);
	}

	public Object getDefaults() {
		return delegate.getScope();
	}

	@HideFromJs
	public Invoice getTransaction() {
		return delegate.getStore();
	}

}
