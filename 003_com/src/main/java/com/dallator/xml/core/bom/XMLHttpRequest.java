/*
 * Implements a script-facing HTTP request object. open resolves the URL against the window
 * document's base URI through an untrusted XHR security context and prepares a URLConnection,
 * which setRequestHeader then adjusts. send writes any body, reads the whole response into bytes
 * or decoded text, records the content type, sets the state to DONE and fires callbacks. Handlers
 * come from the on* properties and from listener sets filled by addEventListener; each one is
 * invoked directly for a synchronous request or queued as a task when open was given a truthy
 * async flag. The response getters serve the stored bytes, text and connection headers, and the
 * script constructor wraps each new instance and links it to EventTarget.prototype when one
 * exists.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceIo;
import com.dallator.util.TextUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.httpclient.AuthenticationDetector;
import com.dallator.util.MimeUtils;
import com.dallator.util.ClassNames;
import com.dallator.xml.htmlmodel.XhtmlSerializer;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsInitializer;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import org.w3c.dom.Document;

public class XMLHttpRequest
{
	@Override
	public String toString()
	{
		return this.getClass().getSimpleName();
	}

	private Function onreadystatechange;

	private Function onload;

	private Function onerror;

	public Function getOnreadystatechange()
	{
		return onreadystatechange;
	}

	public void setOnreadystatechange(Function onreadystatechange)
	{
		this.onreadystatechange = onreadystatechange;
	}

	public Function getOnload()
	{
		return onload;
	}

	public void setOnload(Function onload)
	{
		this.onload = onload;
	}

	public Function getOnerror()
	{
		return onerror;
	}

	public void setOnerror(Function onerror)
	{
		this.onerror = onerror;
	}

	/**
	 * Insertion-ordered sets fire listeners in registration order and ignore a second registration
	 * of the same function.
	 */
	private LinkedHashSet<Function> loadListeners = new LinkedHashSet<Function>();
	private LinkedHashSet<Function> errorListeners = new LinkedHashSet<Function>();
	private LinkedHashSet<Function> readyStateListeners = new LinkedHashSet<Function>();

	/**
	 * Null arguments and any type other than load, error or readystatechange are ignored without
	 * error.
	 */
	public void addEventListener (String type, Function function)
	{
		if (type != null && function != null)
		{
			switch (type)
			{
				case "load":
					loadListeners.add(function);
					break;
				case "error":
					errorListeners.add(function);
					break;
				case "readystatechange":
					readyStateListeners.add(function);
					break;
			}
		}
	}

	public void removeEventListener (String type, Function function)
	{
		if (type != null && function != null)
		{
			switch (type)
			{
				case "load":
					loadListeners.remove(function);
					break;
				case "error":
					errorListeners.remove(function);
					break;
				case "readystatechange":
					readyStateListeners.remove(function);
					break;
			}
		}
	}

	/**
	 * The order matters: getReadyState reports the ordinal (UNSENT 0 through DONE 4), and
	 * getStatus compares ordinals.
	 */
	private enum ReadyState
	{
		UNSENT,
		OPENED,
		HEADERS_RECEIVED,
		LOADING,
		DONE
	}

	private ReadyState readyState = ReadyState.UNSENT;

	public int getReadyState()
	{
		return readyState.ordinal();
	}

	private URLConnection connection;
	/**
	 * Set by open from the script truthiness of its third argument; fireCallback uses it to choose
	 * between queueing and direct invocation.
	 */
	private boolean async = false;
	/**
	 * Reset at the start of send; set by any body, read or content-type exception, by a missing
	 * connection, or by a redirect or out-of-range HTTP status.
	 */
	private boolean failed = false;
	private URLStreamHandler streamHandler = null;
	private byte[] responseBytes;
	private String responseText;
	private String contentType;
	private boolean withCredentials;

	/**
	 * If resolving or opening throws before openConnection returns, connection stays null, the
	 * error is logged at debug level, and readyState still becomes OPENED, so a later send reports
	 * the failure through the error handlers.
	 */
	public void open(String method, String sURL, Object async, Object user, Object password)
	{
		// Cleared first so a failed reopen cannot reuse the previous request's connection.
		connection = null;
		this.async = JsToolkit.toTruthiness(async);
		URL url = null;
		try
		{
			WindowImpl window = jsContext.getWindow();
			String base = ((HTMLDocumentImpl)window.getDocument()).getBaseURI();
			streamHandler = window.getViewRoot().getUrlStreamHandler();
			url = SecurityContext.untrusted().withResourceType(ResourceType.XHR).newURL(base, sURL, streamHandler);
			connection = url.openConnection();
			// Set as a default before the caller's setRequestHeader calls, which can replace it
			// because they run after open.
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The method is applied only to HTTP connections and only when AuthenticationDetector
			// accepts it; otherwise the connection keeps its default method.
			if (method != null && AuthenticationDetector.isStandardMethod(method))
			{
				if (AuthenticationDetector.isHttpConnection(connection))
				{
					try
					{
						((HttpURLConnection)connection).setRequestMethod(method.toUpperCase());
					}
					catch (Exception xx) { }
				}
			}
		}
		catch (Exception x)
		{
			// Logs the most specific URL known when the failure happened: the connection's, else
			// the resolved URL, else the raw argument.
			logRequest(x, (connection != null) ? connection.getURL().toString() : (url != null) ? url.toString() : sURL);
		}
		readyState = ReadyState.OPENED;
	}

	public void setRequestHeader(String name, String value)
	{
		if (connection != null)
		{
			connection.setRequestProperty(name, value);
		}
	}

	/**
	 * The whole exchange runs on the calling thread even when async is set; only the callbacks are
	 * deferred.
	 */
	public void send(Object body)
	{
		failed = false;
		// Only the first exception is kept, and it is used solely for the log line.
		Exception error = null;
		if (connection != null)
		{
			if (JsToolkit.isDefined(body))
			{
				try
				{
					// DOM documents are serialized to XHTML markup before being turned into bytes.
					if (body instanceof Document)
					{
						body = new XhtmlSerializer().serialize((Document)body);
					}
					byte[] bytes = Blob.toByteArray(body, false, false);
					connection.setDoOutput(true);
					try (OutputStream os = connection.getOutputStream())
					{
						os.write(bytes);
						os.close();
					}
				}
				catch (Exception x)	{
					failed = true;
					if (error == null) error = x;
				}
			}
			try
			{
				String mime = MimeUtils.getCharset(mimeOverride);
				// Example: with responseType "" and an overridden charset of x-user-defined,
				// binaryMode is true and raw bytes are stored; with "blob" or "arraybuffer",
				// binaryMode stays false but bytes are still read.
				boolean blob = "arraybuffer".equals(getResponseType()) || "blob".equals(getResponseType());
				binaryMode = !blob && "x-user-defined".equalsIgnoreCase(mime);
				if (binaryMode || blob)
				{
					responseBytes = ResourceIo.readConnectionBytes(connection);
				}
				else
				{
					responseText = TextDecoder.newDecoder()
						.fromConnection(connection)
						.withDeclaredEncoding(mime)
						.getText();
				}
			}
			catch (Exception x) {
				failed = true;
				if (error == null) error = x;
			}
			try
			{
				// Read in its own try so a failure here flags the request without discarding the
				// body already read.
				contentType = connection.getContentType();
			}
			catch (Exception x) {
				failed = true;
				if (error == null) error = x;
			}
		}
		else
		{
			failed = true;
		}
		// DONE is set before the status check because getStatus returns 0 for any state below
		// HEADERS_RECEIVED.
		readyState = ReadyState.DONE;
		if (!failed)
		{
			// http result codes
			if (AuthenticationDetector.isHttpConnection(connection))
			{
				// Example: 200 or 404 leave failed false, so load handlers fire; 301, 302, 303,
				// 307, 308, anything below 100 or 600 and above go to the error handlers.
				int status = getStatus();
				if (status < 100
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_SEE_OTHER
					|| status == /* TEMPORARY_REDIRECT */ 307
					|| status == /* PERMANENT_REDIRECT */ 308
					|| status >= 600
					)
				{
					failed = true;
				}
			}
		}
		// The log line is written before any handler runs.
		logRequest(error, null);
		// readystatechange fires once, for DONE, followed by exactly one of the error or load
		// handler groups.
		fireCallbacks(onreadystatechange, readyStateListeners);
		if (failed)
		{
			fireCallbacks(onerror, errorListeners);
		}
		else
		{
			fireCallbacks(onload, loadListeners);
		}
	}

	/**
	 * The event's target and currentTarget both point at the script wrapper; async calls are
	 * queued with delay 0, while sync calls run immediately with this Java object as scope and
	 * this.
	 */
	private void fireCallback(Function callback)
	{
		if (callback != null)
		{
			NativeObject event = new NativeObject();
			event.defineProperty("target", thisScriptable, ScriptableObject.EMPTY);
			event.defineProperty("currentTarget", thisScriptable, ScriptableObject.EMPTY);
			if (async)
			{
				jsContext.queueTask(new JavaScriptContext.FunctionCall(callback, thisScriptable, thisScriptable, event), 0, false);
			}
			else
			{
				jsContext.invokeFunction(callback, this, this, event);
			}
		}
	}

	/**
	 * The property handler runs first, then the listeners in registration order, skipping a
	 * listener identical to the property handler so it is not called twice; iterating over an
	 * array copy keeps the loop stable when a synchronous handler adds or removes listeners.
	 */
	private void fireCallbacks(Function callback, Collection<Function> callbackSet)
	{
		fireCallback(callback);
		if (!CollectionUtils.isNullOrEmpty(callbackSet))
		{
			for (Function item : callbackSet.toArray(new Function[0]))
			{
				if (item != callback)
				{
					fireCallback(item);
				}
			}
		}
	}

	/**
	 * If the window or view root cannot supply a log, logging is skipped; the message itself is
	 * built inside the supplier handed to logConditionally.
	 */
	private void logRequest(Exception error, String url)
	{
		Log log;
		try
		{
			log = jsContext.getWindow().getViewRoot().getLog();
		}
		catch (Exception x)
		{
			return;
		}
		log.logConditionally(LogLevel.DEBUG, () -> {
			String u = url;
			// A null or empty url, as passed by send, falls back to the connection's URL; with
			// neither, the supplier returns null.
			if (TextUtils.isEmpty((CharSequence)u))
			{
				if (connection == null)
				{
					return null;
				}
				u = connection.getURL().toString();
			}
			try
			{
				// The URL is normalized through the trusted context for display; if that throws,
				// the raw URL is kept.
				u = SecurityContext.trusted()
					.getCleanFileURI(SecurityContext.trusted().getCleanURI(u).normalize(), ClassNames.getDefault())
					.toString();
			}
			catch (Exception x) { }
			StringBuilder str = new StringBuilder(256);
			str
				.append("JS XHR:     \"")
				.append(u)
				.append("\"");
			// Example: an unfollowed 302 logs as failed (302), while a 404 logs as successful
			// (404) because only redirects and out-of-range codes set failed.
			str.append(!failed && error == null ? " successful" : " failed");
			if (getStatus() > 0)
			{
				str.append(" (")
					.append(getStatus())
					.append(")");
			}
			if (error != null)
			{
				str.append(" | ")
					.append(TextUtils.describeExceptionWith(error, false, ": "));
			}
			String debugLocation = jsContext.getDebugLocation();
			if (!TextUtils.isEmpty((CharSequence)debugLocation))
			{
				str.append(debugLocation);
			}
			return str.toString();
		});
	}

	public void abort()
	{
	}

	@KeepMethodInJs
	public String getAllResponseHeaders()
	{
		// Header names are lowercased, multiple values are joined with ", ", and lines are sorted
		// and joined with CRLF; the status line, which the connection keeps under a null key, is
		// dropped.
		return (connection == null)
			? "" :
			connection
				.getHeaderFields()
				.entrySet()
				.stream()
				.filter(e -> e.getKey() != null)
				.map(e -> e.getKey().toLowerCase() + ": " + CollectionUtils.join(e.getValue(), ", "))
				.sorted()
				.collect(Collectors.joining("\r\n"));
	}

	public String getResponseHeader(String name)
	{
		return (connection == null) ? null : connection.getHeaderField(name);
	}

	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * Parses responseText again on every call, using the override or server content type and the
	 * connection URL as system id; any failure yields null.
	 */
	public Document getResponseXML()
	{
		try
		{
			String url = null;
			if (connection != null)
			{
				try
				{
					URL u = connection.getURL();
					if (u != null)
					{
						url = u.toExternalForm();
					}
				}
				catch (Exception xx) { }
			}
			return NodeUtils.parseDocumentWithSystemId(getResponseText(), effectiveMimeType(), true, url, streamHandler);
		}
		catch (Exception x) { }
		return null;
	}

	/**
	 * Returns the real code for HTTP connections; otherwise 200 when not failed, 404 when a
	 * connection exists but failed, and 0 otherwise. Since only UNSENT, OPENED and DONE are ever
	 * set here, a nonzero value appears only after send.
	 */
	public int getStatus()
	{
		try
		{
			if (readyState.ordinal() < ReadyState.HEADERS_RECEIVED.ordinal()) return 0;
			if (AuthenticationDetector.isHttpConnection(connection))
			{
				return ((HttpURLConnection)connection).getResponseCode();
			}
			if (!failed) return 200; // success
			if (connection != null) return HttpURLConnection.HTTP_NOT_FOUND;
		}
		catch (Exception x) { }
		return 0;
	}

	public String getStatusText()
	{
		try
		{
			return (AuthenticationDetector.isHttpConnection(connection))
				? ((HttpURLConnection)connection).getResponseMessage()
				: null;
		}
		catch (Exception x) { }
		return null;
	}

	public boolean getWithCredentials()
	{
		return withCredentials;
	}

	public void setWithCredentials(boolean withCredentials)
	{
		this.withCredentials = withCredentials;
	}

	private boolean binaryMode = false;
	private String responseType = "";

	public String getResponseType()
	{
		return responseType;
	}

	public void setResponseType(String responseType)
	{
		this.responseType = responseType;
	}

	private String mimeOverride;

	public void overrideMimeType(String mimeType)
	{
		mimeOverride = mimeType;
	}

	/**
	 * A non-empty override wins over the server's content type.
	 */
	private String effectiveMimeType()
	{
		return !TextUtils.isEmpty((CharSequence)mimeOverride) ? mimeOverride : contentType;
	}

	/**
	 * binaryMode is checked first and can only be true when responseType is neither arraybuffer
	 * nor blob; unknown types fall through to text, and a JSON parse failure yields null.
	 */
	public Object getResponse()
	{
		if (binaryMode)
		{
			return TextDecoder.decodeBytes(responseBytes);
		}
		switch (getResponseType())
		{
			case "arraybuffer":
				return JsToolkit.initArrayBuffer(responseBytes, thisScriptable);
			case "blob":
				return Blob.constructBlob(responseBytes, effectiveMimeType(), thisScriptable);
			case "json":
				try
				{
					return jsContext.parseJSON(getResponseText(), thisScriptable);
				}
				catch (Exception xx) { }
				return null;
			case "document":
				return getResponseXML();
		}
		return getResponseText();
	}

	private JavaScriptContext jsContext;

	@HideFromJs
	public JavaScriptContext getJsContext()
	{
		return jsContext;
	}

	@HideFromJs
	public void setJsContext(JavaScriptContext jsContext)
	{
		this.jsContext = jsContext;
	}

	private Scriptable thisScriptable;

	@HideFromJs
	public Scriptable getThisScriptable()
	{
		return thisScriptable;
	}

	@HideFromJs
	public void setThisScriptable(Scriptable thisScriptable)
	{
		this.thisScriptable = thisScriptable;
	}

	/**
	 * The constructor's prototype property and each constructed instance's prototype are both set
	 * to EventTarget.prototype when the top-level scope defines one.
	 */
	public final static Function getConstructorFunction(Scriptable scope)
	{
		BaseFunction constructor = JsInitializer.initBaseFunctionProto(
			new BaseFunction(scope, null) {
				@Override
				public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
					XMLHttpRequest impl = new XMLHttpRequest();
					Scriptable instance = (Scriptable)cx.getWrapFactory().wrap(cx, scope, impl, null);
					// The wrapper is stored back so events and typed results use the
					// script-visible object rather than the raw Java one.
					impl.setThisScriptable(instance);
					impl.setJsContext(JavaScriptContext.getJavaScriptContext(scope));
					Object eventTarget = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(scope), "EventTarget");
					if (eventTarget instanceof Scriptable)
					{
						Object prototype = ScriptableObject.getProperty((Scriptable)eventTarget, "prototype");
						if (prototype instanceof Scriptable)
						{
							instance.setPrototype((Scriptable)prototype);
						}
					}
					return instance;
				}
			}, scope);
		Object eventTarget = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(scope), "EventTarget");
		if (eventTarget instanceof Scriptable)
		{
			Object prototype = ScriptableObject.getProperty((Scriptable)eventTarget, "prototype");
			if (prototype instanceof Scriptable)
			{
				constructor.put("prototype", constructor, prototype);
			}
		}
		return constructor;
	}
}
