/*
 * Provides a script-visible XMLHttpRequest built on java.net URLConnection. open resolves the URL
 * against the view's base URI through an untrusted security context tagged as an XHR resource,
 * then prepares the connection, and setRequestHeader adds properties to it. send writes the body
 * and reads the response, either at once or from a callback scheduled on the engine when async.
 * The state then jumps to DONE, the outcome is logged to the view's console, and readystatechange
 * followed by load or error is scheduled for the on* handler and each registered listener. The
 * response getters read the stored bytes, text and content type according to responseType and any
 * MIME override.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.MimeUtils;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.httpclient.AuthenticationDetector;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.ScriptContext2;
import com.dallator.xml.core.javascript.StackFrameInfo;
import com.dallator.xml.core.javascript.bridge.FunctionProxyHandler;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.javascript.dom.XMLHttpRequestProto;
import com.dallator.xml.core.model.dom.events.EventImplExt;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;

public class XMLHttpRequest implements XMLHttpRequestProto, ListenerUtil.ListenerTarget {

    /**
     * context supplies the view root (base URI, stream handler, log), the engine and the console,
     * converter moves values between Java and JS, and runtime supplies error frames, array buffers
     * and JSON parsing.
     */
    private final ScriptContext2 context;
    private final ObjectBridge converter;
    private final ScriptContext runtime;

    public XMLHttpRequest(ScriptContext2 context, ObjectBridge converter, ScriptContext runtime) {
        this.context = context;
        this.converter = converter;
        this.runtime = runtime;
    }

    /**
     * Handler properties hold JS values and are scheduled before any listener of the same event in
     * dispatchToListeners.
     */
    private Value onreadystatechange;

    public Value getOnreadystatechange() {
        return onreadystatechange;
    }

    public void setOnreadystatechange(Value onreadystatechange) {
        this.onreadystatechange = onreadystatechange;
    }

    private Value onload;

    public Value getOnload() {
        return onload;
    }

    public void setOnload(Value onload) {
        this.onload = onload;
    }

    private Value onerror;

    public Value getOnerror() {
        return onerror;
    }

    public void setOnerror(Value onerror) {
        this.onerror = onerror;
    }

    /**
     * LinkedHashSet keeps registration order for dispatch and ignores a second add of the same
     * listener.
     */
    private LinkedHashSet<EventListener> loadListeners = new LinkedHashSet<>();
    private LinkedHashSet<EventListener> errorListeners = new LinkedHashSet<>();
    private LinkedHashSet<EventListener> readyStateListeners = new LinkedHashSet<>();

    @Override
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // Event types other than load, error and readystatechange are silently dropped, and
        // useCapture has no effect.
        if (type != null && listener != null) {
            switch (type) {
                case "load":
                    loadListeners.add(listener);
                    break;
                case "error":
                    errorListeners.add(listener);
                    break;
                case "readystatechange":
                    readyStateListeners.add(listener);
                    break;
            }
        }
    }

    @Override
    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        if (type != null && listener != null) {
            switch (type) {
                case "load":
                    loadListeners.remove(listener);
                    break;
                case "error":
                    errorListeners.remove(listener);
                    break;
                case "readystatechange":
                    readyStateListeners.remove(listener);
                    break;
            }
        }
    }

    @Override
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        ListenerUtil.addListener(type, listener, options, this);
    }

    @Override
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        ListenerUtil.removeListener(type, listener, options, this);
    }

    @Override
    public boolean dispatchEvent(Event evt) throws EventException {
        // Events from script are never delivered here; the stored listeners are only run by
        // sendInternal.
        return false;
    }

    /**
     * getReadyState exposes the ordinal, so the constants must stay in this order (0 to 4); only
     * UNSENT, OPENED and DONE are ever assigned in this class.
     */
    private enum ReadyState {
        UNSENT,
        OPENED,
        HEADERS_RECEIVED,
        LOADING,
        DONE
    }

    private ReadyState readyState = ReadyState.UNSENT;

    public int getReadyState() {
        return readyState.ordinal();
    }

    /**
     * failed is reset by each sendInternal and also raised by getStatus-based checks after the
     * response is read.
     */
    private boolean async = false;
    private boolean failed = false;

    /**
     * Kept from open so getResponseXML can resolve the parsed document with the same handler.
     */
    private URLStreamHandler streamHandler = null;
    private byte[] responseBytes;
    private String responseText;
    private String responseContentType;

    private URLConnection connection;

    @Override
    public void open(String method, String url) {
        // The two-argument form defaults to asynchronous with no user or password.
        open(method, url, true, null, null);
    }

    @Override
    public void open(String method, String url, boolean async, String user, String password) {
        // Clearing first means a failure below leaves connection null, so setRequestHeader does
        // nothing and sendInternal marks the request failed.
        connection = null;
        this.async = async;
        URL parsedUrl = null;
        try {
            var baseUrl = context.getViewRoot().getBaseUri();
            streamHandler = context.getViewRoot().getUrlStreamHandler();
            parsedUrl = SecurityContext.untrusted()
                    .withResourceType(ResourceType.XHR)
                    .newURL(baseUrl, url, streamHandler);
            connection = parsedUrl.openConnection();
            // Set before any script headers, so a later setRequestHeader for Content-Type replaces
            // this default.
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            if (method != null) {
                // Only a recognized standard method on an HTTP connection is applied, uppercased
                // ("post" becomes "POST"); otherwise the connection keeps its default method, and
                // a rejected method is ignored.
                if (AuthenticationDetector.isStandardMethod(method) && AuthenticationDetector.isHttpConnection(connection)) {
                    try {
                        ((HttpURLConnection) connection).setRequestMethod(method.toUpperCase());
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // The logged URL falls back from the connection's URL to the parsed URL to the raw
            // string, and the state still becomes OPENED afterwards.
            logRequest(e, connection != null ? connection.getURL().toString() : parsedUrl != null ? parsedUrl.toString() : url, null);
        }
        readyState = ReadyState.OPENED;
    }

    @Override
    public void setRequestHeader(String name, String value) {
        if (connection != null) {
            connection.setRequestProperty(name, value);
        }
    }

    @Override
    public void send(Object body) {
        if (async) {
            // The calling script frame is captured now, before scheduling, so the console entry
            // written later can point at the call site; the synchronous path passes null.
            var frame = runtime.currentErrorInfo();
            context.getEngine().scheduleCallback((Function<Object, Object>) ignored -> {
                sendInternal(body, frame);
                return null;
            }, "XHR send" + (connection != null ? " (" + connection.getURL() + ")" : ""), 1);
        } else {
            sendInternal(body, null);
        }
    }

    @HideFromJs
    public void sendInternal(Object body, StackFrameInfo frame) {
        // Only the first exception is kept in error, so the log reports the earliest failure even
        // if later steps also fail.
        failed = false;
        Exception error = null;
        if (connection != null) {
            if (!converter.isNullish(body)) {
                try {
                    // A DOM document body is serialized to XHTML text before the converter turns
                    // it into bytes; a nullish body sends nothing.
                    if (body instanceof Document) {
                        body = new XhtmlSerializer().serialize((Document) body);
                    }
                    var bytes = converter.toBytes(body, false, false);

                    // URLConnection requires doOutput to be set before getOutputStream is called.
                    connection.setDoOutput(true);
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(bytes);
                    }
                } catch (Exception e) {
                    failed = true;
                    if (error == null) error = e;
                }
            }
            try {
                var mime = MimeUtils.normalizeMimeType(mimeOverride);
                boolean getBinary = ("arraybuffer".equals(getResponseType()) || "blob".equals(getResponseType()));
                // Bytes are read instead of text either for arraybuffer/blob, or when the
                // normalized MIME override equals x-user-defined while responseType is neither;
                // only the latter sets binaryResponse, which getResponse checks first.
                binaryResponse = !getBinary && "x-user-defined".equalsIgnoreCase(mime);
                if (binaryResponse || getBinary) {
                    responseBytes = ResourceIo.readConnectionBytes(connection);
                } else {
                    // The MIME override is passed as the declared encoding, so overrideMimeType
                    // can change how the body is decoded.
                    responseText = TextDecoder.newDecoder()
                            .fromConnection(connection)
                            .withDeclaredEncoding(mime)
                            .getText();
                }
            } catch (Exception e) {
                failed = true;
                if (error == null) error = e;
            }
            try {
                // Read in its own try so a failure here still counts as failed without skipping
                // the dispatch below.
                responseContentType = connection.getContentType();
            } catch (Exception e) {
                failed = true;
                if (error == null) error = e;
            }
        } else {
            // No connection, because open failed or was never called, counts as a failed request.
            failed = true;
        }
        // HEADERS_RECEIVED and LOADING are skipped, so readystatechange fires once per send.
        readyState = ReadyState.DONE;
        if (!failed && AuthenticationDetector.isHttpConnection(connection)) {
            var status = getStatus();
            // Because the state is now DONE, getStatus asks the connection for its real code;
            // codes below 100 (including the 0 that getStatus returns on an exception), the
            // redirect codes 301, 302, 303, 307 and 308, and codes of 600 or more count as
            // failures, while 404 or 500 still fire load.
            if (status < 100 ||
                    status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_MOVED_TEMP ||
                    status == HttpURLConnection.HTTP_SEE_OTHER ||
                    status == 307 ||
                    status == 308 ||
                    status >= 600) {
                failed = true;
            }
        }
        // The URL is passed as null so logRequest takes it from the connection.
        logRequest(error, null, frame);
        // readystatechange is always scheduled first, then exactly one of error or load.
        dispatchToListeners(onreadystatechange, readyStateListeners, "readystatechange");
        if (failed) {
            dispatchToListeners(onerror, errorListeners, "error");
        } else {
            dispatchToListeners(onload, loadListeners, "load");
        }
    }

    private void fireEvent(Object listener, String eventName) {
        if (listener != null) {
            var event = EventImplExt.init(eventName, this);
            // The handler or listener is bound with this object as receiver and a fresh event as
            // its argument, then scheduled instead of called directly; an unset handler is
            // skipped.
            Value task = FunctionProxyHandler.bindUnwrapped(listener, converter.toJs(this), converter.toJs(event), runtime);
            context.getEngine().scheduleCallback(task, "XMLHttpRequest[" + eventName + "]", async ? 1 : -1);
        }
    }

    /**
     * The on* property handler goes first, then the listeners in registration order.
     */
    private void dispatchToListeners(Value callback, Collection<EventListener> listeners, String eventName) {
        fireEvent(callback, eventName);
        if (!CollectionUtils.isNullOrEmpty(listeners)) {
            for (var listener : listeners) {
                fireEvent(listener, eventName);
            }
        }
    }

    private void logRequest(Exception e, String url, StackFrameInfo frame) {
        // The entry counts as an error if the request is marked failed or an exception was passed
        // in.
        boolean error = failed || e != null;
        var message = new StringBuilder(256);
        if (TextUtils.isEmpty((CharSequence) url) && connection != null) {
            url = connection.getURL().toString();
        }
        if (!TextUtils.isEmpty((CharSequence) url)) {
            try {
                // The URL is cleaned through the trusted security context for display; if cleaning
                // throws, the raw URL is logged unchanged.
                url = SecurityContext.trusted().getCleanFileURI(SecurityContext.trusted().getCleanURI(url).normalize(), ClassNames.getCleanFileContext()).toString();
            } catch (Exception ignored) {
            }
            message.append("\"").append(url).append("\" ");
        }
        message.append(error ? "failed" : "successful");
        // The status is appended only when positive, so entries logged from open, before DONE,
        // show no code; a successful HTTP request reads as the quoted URL followed by "successful
        // (200)".
        if (getStatus() > 0) {
            message.append(" (").append(getStatus()).append(")");
        }
        if (e != null) {
            message.append(": ").append(TextUtils.describeExceptionWith(e, false, ": "));
        }
        context.getConsole().builtIn(
            context.getViewRoot().getLog(),
            message.toString(),
            ConsoleImpl.Subtype.XHR, error, frame
        );
    }

    @Override
    public void abort() {
    }

    @KeepMethodInJs
    @Override
    public String getAllResponseHeaders() {
        // Entries with a null key (the status line) are dropped, names are lowercased, repeated
        // values are joined with ", ", and lines are sorted and joined with CRLF, e.g.
        // "content-type: text/html"; with no connection the result is empty.
        return (connection == null) ? "" : connection.getHeaderFields().entrySet().stream()
                .filter((entry) -> entry.getKey() != null) // filter out status line
                .map((entry) -> entry.getKey().toLowerCase() + ": " + CollectionUtils.join(entry.getValue(), ", "))
                .sorted() // just make order predictable
                .collect(Collectors.joining("\r\n"));
    }

    @Override
    public String getResponseHeader(String name) {
        if (connection != null) {
            return connection.getHeaderField(name);
        } else {
            return null;
        }
    }

    public String getResponseText() {
        return responseText;
    }

    /**
     * Parses the response text with the effective MIME type, using the connection's URL as system
     * id so relative references resolve against it; any exception yields null.
     */
    public org.w3c.dom.Document getResponseXML() {
        try {
            String url = null;
            if (connection != null) {
                try {
                    URL connectionUrl = connection.getURL();
                    if (connectionUrl != null) {
                        url = connectionUrl.toExternalForm();
                    }
                } catch (Exception ignored) {
                }
            }
            return NodeUtils.parseDocumentWithSystemId(getResponseText(), getEffectiveMimeType(), true, url, streamHandler);
        } catch (Exception e) {
            return null;
        }
    }

    public int getStatus() {
        try {
            // Before a send completes the status is 0.
            if (readyState.ordinal() < ReadyState.HEADERS_RECEIVED.ordinal()) {
                return 0;
            }
            if (AuthenticationDetector.isHttpConnection(connection)) {
                return ((HttpURLConnection) connection).getResponseCode();
            }
            // Non-HTTP connections report 404 after a failure and 200 after success, and 0 when
            // there is no connection or any lookup throws.
            if (failed) {
                return ((connection != null) ? 404 : 0);
            }
            return 200;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getStatusText() {
        try {
            // Null for non-HTTP connections or when the message cannot be read.
            return AuthenticationDetector.isHttpConnection(connection) ?
                    ((HttpURLConnection) connection).getResponseMessage() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean withCredentials;

    public boolean getWithCredentials() {
        return withCredentials;
    }

    public void setWithCredentials(boolean withCredentials) {
        this.withCredentials = withCredentials;
    }

    private boolean binaryResponse = false;
    /**
     * The empty string selects plain text in getResponse.
     */
    private String responseType = "";
    private String mimeOverride;

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    @Override
    public void overrideMimeType(String mime) {
        mimeOverride = mime;
    }

    private String getEffectiveMimeType() {
        // A non-empty override wins over the Content-Type the server sent.
        return !TextUtils.isEmpty((CharSequence) mimeOverride) ? mimeOverride : responseContentType;
    }

    public Object getResponse() {
        // binaryResponse takes precedence over responseType, so x-user-defined responses are
        // returned as bytes decoded by TextDecoder.
        if (binaryResponse) {
            return TextDecoder.decodeBytes(responseBytes);
        }
        return switch (getResponseType()) {
            case "arraybuffer" -> runtime.toArrayBuffer(responseBytes);
            case "blob" -> new Blob(runtime, converter, responseBytes, getEffectiveMimeType());
            // Invalid JSON yields null instead of throwing into the script.
            case "json" -> {
                try {
                    yield runtime.parseJson(getResponseText());
                } catch (Exception e) {
                    yield null;
                }
            }
            case "document" -> getResponseXML();
            default -> getResponseText();
        };
    }

}
