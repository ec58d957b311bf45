/*
 * Gives scripts a per-view handle: lazy access to a LayoutDataProvider, a slot for exported
 * values, and a way to stop the conversion. The script context is set from outside and dropped by
 * destroyContext, which first turns the exports into a string for Java callers of
 * getExportAsString.
 */
package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.TerminatedByJavaScriptException;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.view.layout.ViewRoot;

@ConsoleLoggable(flattenOutput = true)
public class RoProvider
{
	protected final ViewRoot host;
	private JavaScriptContext context;
	private LayoutDataProvider layout;
	private Object exports;
	private String exportAsString;

	public RoProvider(ViewRoot host)
	{
		this.host = host;
	}

	/**
	 * Created once, on first use, with the context that is current at that moment. A later
	 * setContext does not reach an existing layout provider, so the context has to be set before
	 * the first call.
	 */
	public LayoutDataProvider getLayout()
	{
		if (layout==null)
			layout = new LayoutDataProvider(host, context);
		return layout;
	}

	public Object getExports()
	{
		return exports;
	}

	public void setExports(Object exports)
	{
		this.exports = exports;
	}

	public void terminateConversion(String reason)
	{
		host.setTerminatingException(new TerminatedByJavaScriptException(reason));
		host.abort();
	}

	@HideFromJs
	public String getExportAsString()
	{
		return exportAsString;
	}

	@HideFromJs
	public RoProvider createSubProvider(ViewRoot subView)
	{
		// A sub-provider shares this provider's context but starts with its own view, no exports
		// and no layout provider.
		RoProvider result = new RoProvider(subView);
		result.setContext(this.getContext());
		return result;
	}

	@HideFromJs
	public JavaScriptContext getContext()
	{
		return this.context;
	}

	@HideFromJs
	public Log getLog()
	{
		return host.getLog();
	}

	@HideFromJs
	public void setContext(JavaScriptContext context)
	{
		this.context = context;
	}

	@HideFromJs
	public void destroyContext()
	{
		// Exports are serialized before the context is cleared, because serializeExports needs the
		// context for toJSON.
		this.exportAsString = serializeExports();
		this.context = null;
	}

	private String serializeExports()
	{
		if (this.exports != null) {
			try {
				// A non-empty string is returned as is, and an empty one gives null. Other values
				// go through toJSON, with toString as the fallback when toJSON returns null, and
				// any exception gives null.
				if (exports instanceof String) {
					String asString = (String) this.exports;
					if (TextUtils.isNotEmpty((CharSequence) asString))
						return asString;
					else
						return null;
				} else {
					final JavaScriptContext scriptContext = getContext();
					final String serialized = scriptContext.toJSON(this.exports, null);
					if (serialized != null)
						return serialized;
					else
						return this.exports.toString();
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
