package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.bom.script.DOMParser;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.w3c.dom.Document;

/**
 * Represents the <code>com.dallator.xml.core.bom.XMLHttpRequest</code> object. 
 */
public class XMLHttpRequest extends ScriptableObject {

	private URLConnection connection;

	/** The event handler to call. */
	private Function onReadyStateChange;

	public static final int UNSENT = 0;
	public static final int OPENED = 1;
	public static final int HEADERS_RECEIVED = 2;
	public static final int LOADING = 3;
	public static final int DONE = 4;
	
    /**
     * {@inheritDoc}
     */
    public String getClassName() {
        return "XMLHttpRequest";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClassName();
    }

    /**
     * Gets the value of the property <code>onreadystatechange</code>.
     * 
     * @return a function
     */
    public Function jsGet_onreadystatechange() {
        return this.onReadyStateChange;
    }

    /**
     * Sets the value of the property <code>onreadystatechange</code>.
     * 
     * @param function
     *            a function
     */
    public void jsSet_onreadystatechange(Function function) {
        this.onReadyStateChange = function;
    }

	private int readyState = UNSENT;
	
    /**
     * Returns the current state of the request.
     * 
     * @return an int
     */
    public int jsGet_readyState() {
		return this.readyState;
    }
    
	/**
	 * Opens a connection to the given URL, resolved against the document's base URI.
	 * 
	 * @param method A <code>DOMString</code> containing an HTTP method name.
	 * @param url A <code>DOMString</code> containing a URL string, which may be either a relative or a full URL.
	 * @param async Ignored; the request is always performed synchronously.
	 * @param user Ignored.
	 * @param password Ignored.
	 */
   public void jsFunction_open(
   			String method, 
   			String url, 
   			Object async, 
   			Object user, 
   			Object password
   		) {
	   try {
	   		final WindowImpl window = JavaScriptContext.getJavaScriptContext(this).getWindow();
	   		this.connection = URLToolkit.newURL(((HTMLDocumentImpl) window.getDocument()).getBaseURI(), url, window.getViewRoot().getURLStreamHandler()).openConnection();
	   		if (method != null && (
	   					method.equalsIgnoreCase("GET") || 
	   					method.equalsIgnoreCase("POST") || 
	   					method.equalsIgnoreCase("HEAD") || 
	   					method.equalsIgnoreCase("PUT") || 
	   					method.equalsIgnoreCase("DELETE") || 
	   					method.equalsIgnoreCase("OPTIONS")
	   					) && 
	   				this.connection instanceof HttpURLConnection
	   		) {
	   			try {
 					((HttpURLConnection) this.connection).setRequestMethod(method.toUpperCase());
				}
	   			catch (Exception e) {
				}
	   		}
		} 
	   catch (Exception e) {
		}
		this.readyState = OPENED;
   }

	/**
	 * Sets the value of a request header.
	 *  
	 * @param header A <code>DOMString</code> containing the name of the HTTP header value to be set.
	 * @param value A <code>DOMString</code> containing the value to set as the body of the header specified.
	 */
   public void jsFunction_setRequestHeader(String header, String value) {
	   this.connection.setRequestProperty(header, value);
   }

	/**
	 * Sends the request and reads the response. This method doesn't return until the response has arrived. <code>send()</code> accepts one optional parameter which is the request's body; this is useful for <code>POST</code> request.
	 * 
	 * @param data the request body; a document is serialized as XML, anything else is converted to a string
	 */
   public void jsFunction_send(Object data) {
	   String content = null;
	   if (data != null && data != Undefined.instance) {
		   if (data instanceof Document) {
			   content = new XMLSerializer().serialize((Document) data);
		   }
		   else {
			   content = data.toString();
		   }
	   }
	   if (content != null) {
		   try {
			   this.connection.setDoOutput(true);
			   final OutputStreamWriter writer = new OutputStreamWriter(this.connection.getOutputStream());
			   writer.write(content);
			   writer.close();
		   }
		   catch (Exception e) {
		   }
	   }
	   try {
		   this.responseText = ResourceToolkit.getContent(URLToolkit.getReader(this.connection), true);
	   }
	   catch (Exception e) {
	   }
	   this.readyState = DONE;
	   if (this.onReadyStateChange != null) {
		   JavaScriptContext.getJavaScriptContext(this).execute(new JavaScriptContext.FunctionCall(
		           this.onReadyStateChange, this, this, null), 0, false);
	   }
   }

	/**
	 * Aborts the request if it has already been sent.
	 */
   public void jsFunction_abort() {
   }

	/**
	 * Returns all the response headers (with each header separated by a <code>CRLF</code>) as a string. Use <code>getResponseHeader()</code> to get the value of a particular header.
	 * 
	 * @return the response headers, or <code>null</code> if there are none
	 */
   public String jsFunction_getAllResponseHeaders() {
   	final StringBuffer result = new StringBuffer();
   	for (Object key : this.connection.getHeaderFields().keySet()) {
   		if (key == null) {
   			continue;
   		}
   		final StringBuffer value = new StringBuffer();
   		for (String part : this.connection.getHeaderFields().get(key)) {
   			if (value.length() > 0) {
   				value.append(", ");
   			}
   			value.append(part);
   		}
   		result.append(key + ": " + value + "\r\n");
   	}
   	if (result.length() > 1) {
   		return result.substring(0, result.length() - 2);
   	}
   	else {
   		return null;
   	}
   }
   
	/**
	 * Returns a <code>DOMString</code> containing the text of the specified header, or <code>null</code> if the
	 * header doesn't exist in the response.
	 * 
	 * @param header A DOMString representing the name of a header to retrieve the value of. 
	 * @return the header value
	 */
   public String jsFunction_getResponseHeader(String header) {
   		return this.connection.getHeaderField(header);
   }

	private String responseText;
	
	/**
	 * Returns the response as a string.
	 * 
	 * @return a string
	 */
	public String jsGet_responseText() {
		return this.responseText;
	}

	/**
	 * Returns the response as a XML document.
	 * 
	 * @return a document
	 */
	public Object jsGet_responseXML() {
		return DOMParser.parse(this.responseText, this);
	}
	
	/**
	 * Returns the HTTP response code, or <code>0</code> if it is not available.
	 * 
	 * @return an int
	 */
	public int jsGet_status() {
		try {
	   		return (this.connection instanceof HttpURLConnection) ? ((HttpURLConnection) this.connection).getResponseCode(): 0;
		}
		catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Returns the HTTP response message, or <code>null</code> if it is not available.
	 * 
	 * @return a string
	 */
	public String jsGet_statusText() {
		try {
	   		return (this.connection instanceof HttpURLConnection) ? ((HttpURLConnection) this.connection).getResponseMessage(): null;
		}
		catch (Exception e) {
		}
		return null;
	}
	
	private boolean withCredentials;
	
	/**
	 * Returns the <code>withCredentials</code> attribute; the default is <code>false</code>.
	 * 
	 * @return a boolean
	 */
	public boolean jsGet_withCredentials() {
		return this.withCredentials;
	}
	
	/**
	 * Sets the <code>withCredentials</code> attribute.
	 * 
	 * @param withCredentials The new value for <code>withCredentials</code>
	 */
	public void jsSet_withCredentials(boolean withCredentials) {
		this.withCredentials = withCredentials;
	}

}
