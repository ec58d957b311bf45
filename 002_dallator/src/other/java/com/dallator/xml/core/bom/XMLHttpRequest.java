/*
 * A script-visible request object lets page JavaScript fetch a URL through a synchronous
 * URLConnection. The open method resolves the URL against the document's base URI and stores the
 * connection. The setRequestHeader method, send and the header and status getters then all work on
 * that stored connection, so open must run before any of them. The send method writes an optional
 * body and reads the whole response into responseText. It then marks the request done and calls
 * onreadystatechange, followed by onerror or onload.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.StreamUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.load.XhtmlSerializer;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;

public class XMLHttpRequest extends ScriptableObject
{
    /**
     * Null until open succeeds; a failed open leaves the previous value, possibly null, in place.
     */
    private URLConnection connection;

    @Override
    public String getClassName()
    {
        return "XMLHttpRequest";
    }

    @Override
    public String toString()
    {
        return getClassName();
    }

    private Function onReadyStateChange;

    public Function jsGet_onreadystatechange()
    {
        return onReadyStateChange;
    }

    public void jsSet_onreadystatechange(final Function onreadyStateChange)
    {
        this.onReadyStateChange = onreadyStateChange;
    }

    private Function onLoad;

    public Function jsGet_onload()
    {
        return onLoad;
    }

    public void jsSet_onload(final Function onload)
    {
        this.onLoad = onload;
    }

    private Function onError;

    public Function jsGet_onerror()
    {
        return onError;
    }

    public void jsSet_onerror(final Function onerror)
    {
        this.onError = onerror;
    }

    /**
     * Of these states only UNSENT, OPENED and DONE are ever assigned here.
     */
    public static final int UNSENT = 0;
    public static final int OPENED = 1;
    public static final int HEADERS_RECEIVED = 2;
    public static final int LOADING = 3;
    public static final int DONE = 4;

    private int readyState = UNSENT;

    public int jsGet_readyState()
    {
        return readyState;
    }

    /**
     * Any failure while resolving or opening is swallowed, and readyState still becomes OPENED.
     */
    public void jsFunction_open(final String method, final String url, final Object async, final Object user, final Object password)
    {
        try
        {
            final WindowImpl window = JavaScriptContext.getJavaScriptContext(this).getWindow();
            final String baseURI = ((HTMLDocumentImpl)window.getDocument()).getBaseURI();
            final URL targetURL = UrlUtil.resolve(baseURI, url, window.getViewRoot().getURLStreamHandler());
            connection = targetURL.openConnection();
            // Set before any setRequestHeader call, so a script can replace this default.
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");

            // Only these six verbs, in any case, are applied; "patch", for example, leaves the
            // connection's default method (GET for HttpURLConnection).
            if (method != null && (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("HEAD") ||
                                   method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("DELETE") || method.equalsIgnoreCase("OPTIONS")) &&
               connection instanceof HttpURLConnection)
            {
                try
                {
                    ((HttpURLConnection)connection).setRequestMethod(method.toUpperCase());
                }
                catch (final Exception e)
                {
                    //ignore
                }
            }
        }
        catch (final Exception e)
        {
            //ignore
        }
        readyState = OPENED;
    }

    public void jsFunction_setRequestHeader(final String header, final String value)
    {
        connection.setRequestProperty(header, value);
    }

    private String responseText;

    /**
     * Blocks the calling script until the whole response has been read.
     */
    public void jsFunction_send(final Object body)
    {
        boolean error = false;

        String bodyText = null;
        try
        {
            // Null or undefined means no body; a Document is serialized as XHTML, and anything
            // else goes through toString.
            if (body != null && body != Undefined.instance)
            {
                if (body instanceof Document)
                {
                    final XhtmlSerializer serializer = new XhtmlSerializer();
                    bodyText = serializer.serializeToString((Document)body);
                }
                else
                {
                    bodyText = body.toString();
                }
            }
        }
        catch (final Exception e)
        {
            error = true;
        }

        if (bodyText != null)
        {
            try
            {
                // Output must be enabled before getOutputStream, and the writer is closed so the
                // body is flushed before the response is read.
                connection.setDoOutput(true);
                final OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                writer.write(bodyText);
                writer.close();
            }
            catch (final Exception e)
            {
                error = true;
            }
        }

        try
        {
            // Reading the response makes the request happen if writing the body did not already.
            responseText = StreamUtils.readToString(UrlUtil.getReader(connection), true);
        }
        catch (final Exception e)
        {
            error = true;
        }

        if (!error && connection instanceof HttpURLConnection)
        {
            final int status = jsGet_status();
            // A status below 100 counts as an error, including the 0 that jsGet_status returns on
            // failure; so do the redirect codes and anything of 600 or above. A 404, for example,
            // still leads to onload, while a 302 leads to onerror.
            if (status < 100 || status == 301 || status == 302 || status == 303 || status == 307 || status == 308 || status >= 600)
            {
                error = true;
            }
        }
        // readyState moves straight from OPENED to DONE, so onreadystatechange fires once, before
        // onload or onerror.
        readyState = DONE;
        invokeHandler(onReadyStateChange);

        if (error)
            invokeHandler(onError);
        else
            invokeHandler(onLoad);
    }

    /**
     * Missing handlers are skipped; otherwise the call runs through the window's script context.
     */
    private void invokeHandler(final Function function)
    {
        if (function != null)
        {
            JavaScriptContext.getJavaScriptContext(this).execute(new JavaScriptContext.FunctionCall(function, this, this), 0, false);
        }
    }

    public void jsFunction_abort()
    {
    }

    /**
     * Each named header becomes "Name: v1, v2" and lines are joined with CRLF; the null key that
     * HttpURLConnection uses for the status line is skipped.
     */
    public String jsFunction_getAllResponseHeaders()
    {
        final StringBuffer result = new StringBuffer();
        for (Object key : connection.getHeaderFields().keySet())
        {
            if (key == null)
                continue;
            result.append(key + ": ");
            String separator = "";
            for (Object value : connection.getHeaderFields().get(key))
            {
                result.append(separator).append(value);
                separator = ", ";
            }
            result.append("\r\n");
        }
        // Drops the trailing CRLF; with no headers the buffer is empty and null is returned.
        if (result.length() > 1)
            return result.substring(0, result.length() - 2);
        else
            return null;
    }

    public String jsFunction_getResponseHeader(final String key)
    {
        return connection.getHeaderField(key);
    }

    public String jsGet_responseText()
    {
        return responseText;
    }

    public Object jsGet_responseXML()
    {
        // Parses responseText again on every read, so each access yields a new document.
        return new DOMParser().parseFromString(responseText, "application/xml", this);
    }

    public int jsGet_status()
    {
        try
        {
            // Returns 0 for non-HTTP connections or when the code cannot be read, which send then
            // treats as an error.
            return connection instanceof HttpURLConnection ? ((HttpURLConnection)connection).getResponseCode() : 0;
        }
        catch (final Exception e)
        {
            //ignore
            return 0;
        }
    }

    public String jsGet_statusText()
    {
        try
        {
            return connection instanceof HttpURLConnection ? ((HttpURLConnection)connection).getResponseMessage() : null;
        }
        catch (final Exception e)
        {
            //ignore
            return null;
        }
    }

    private boolean withCredentials;

    public boolean jsGet_withCredentials()
    {
        return withCredentials;
    }

    public void jsSet_withCredentials(final boolean withCredentials)
    {
        this.withCredentials = withCredentials;
    }
}
