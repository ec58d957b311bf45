package com.dallator.xml.core.form;

import com.dallator.security.SecurityContext;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.TreeCursor;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.ui.xhtml.NamedNode;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This class allows to do certain "how to paint" related tasks which are related to Forms.
 * 
 */
public class FormManager
{
	public static final String XHTML_MODULE_NAME = "com.dallator.xml.xhtml.xhtmlModule";
	
	private boolean enabled = false;
	/**
	 * Listeners are kept in insertion order and may be added more than once. Remove takes out only
	 * one occurrence.
	 */
	private ArrayList submitListeners = new ArrayList();
	private ArrayList paintListeners = new ArrayList();
	/**
	 * Maps each ancestor form node to the group of its registered elements. Elements outside any
	 * form share the entry under the null key, which HashMap allows.
	 */
	private HashMap formGroups = new HashMap();
	/**
	 * When null, the onsubmit and onreset scripts are skipped, but submission and reset still
	 * happen.
	 */
	JavaScriptContext scriptContext;


	/**
	 * Constructs a new <code>FormManager</code>.
	 */
	public FormManager()
	{
	}
	
	/**
	 * Constructs a new <code>FormManager</code> with the given enable setting.
	 * 
	 * @param isEnabled  <code>true</code>, if the manager should be enabled
	 */
	public FormManager(boolean isEnabled)
	{
		setEnabled(isEnabled);
	}

	/**
	 * Sets a flag which determines, if the <code>FormManager</code> should be enabled or disabled. 
	 * 
	 * @param isEnabled  <code>true</code>, if the manager should be enabled
	 */
	public void setEnabled(boolean isEnabled)
	{
		if (isEnabled != enabled) {
			enabled = isEnabled;
		}
	}
	
	/**
	 * Returns the HTML &lt;head&gt; node of a specific document.
	 * 
	 * @param document  the input document
	 * @return the HTML &lt;head&gt; node, or <code>null</code> if the document is <code>null</code> or the root node is not an HTML node
	 */
	public static Node getHead(Document document)
	{
		if (document != null) {
			// The qualified name of the root must be html, compared case-insensitively. A prefixed
			// root such as h:html therefore yields null.
			Element htmlNode = document.getDocumentElement(); // root node should be the html node
			if (htmlNode.getNodeName().equalsIgnoreCase("html")) {
				return NodeUtils.findChildByLocalName(htmlNode, "head", true);
			}
		}
		return null;
	}
	
	/**
	 * Returns the HTML &lt;body&gt; node of a specific document.
	 * 
	 * @param document  the input document
	 * @return the HTML &lt;body&gt; node, or <code>null</code> if the document is <code>null</code> or the root node is not an HTML node
	 */
	public static Node getBody(Document document)
	{
		if (document != null) {
			Element htmlNode = document.getDocumentElement(); // root node should be the html node
			if (htmlNode.getNodeName().equalsIgnoreCase("html")) {
				return NodeUtils.findChildByLocalName(htmlNode, "body", true);
			}
		}
		return null;
	}
	
	/**
	 * Returns a flag which determines, if the <code>FormManager</code> is enabled or disabled. 
	 * 
	 * @return <code>true</code>, if the manager is enabled
	 */
	public boolean getEnabled()
	{
		return enabled;
	}
	
	/**
	 * Adds a form element.
	 * 
	 * @param formElement  the form element to add
	 */
	protected void addFormElement(FormElement formElement)
	{
		// The group is chosen by the nearest ancestor form at the time of the call. If the element
		// later moves, removeFormElement may have to search for it.
		if (formElement != null) {
			
			// get parent form
			Node formNode = NodeUtils.getAncestorByName(formElement.getElement2(), "form", true);
			
			// get fromGroup
			FormGroup fromGroup = (FormGroup) formGroups.get(formNode);
			if (fromGroup == null) {
				fromGroup = new FormGroup();
				formGroups.put(formNode, fromGroup);
			}
			
			fromGroup.addElement(formElement);
		}
	}
	
	/**
	 * Removes a form element.
	 * 
	 * @param formElement  the form element to remove
	 */
	protected void removeFormElement(FormElement formElement)
	{
		if (formElement != null) {
			
			// get parent form
			Node formNode = NodeUtils.getAncestorByName(formElement.getElement2(), "form", true);
			
			// get fromGroup
			FormGroup formGroup = (FormGroup) formGroups.get(formNode);
			// Without an ancestor form, the element may still be registered under a form it has
			// since left. Every group is searched, and the last one containing the element is
			// used.
			if (formNode == null) {
				
				// element not in a form, search all groups
				Iterator values = formGroups.values().iterator();
				while (values.hasNext()) {
					FormGroup cmpFormGroup = (FormGroup) values.next();
					if (cmpFormGroup.containsElement(formElement)) {
						formGroup = cmpFormGroup;
					}
				}
			}
			
			// Only one occurrence is removed, so an element that was added twice stays in the
			// group.
			if (formGroup != null) {
				formGroup.removeElement(formElement);
				if (formGroup.isEmpty()) {
					// the map is keyed by form node, so remove the entry holding this group
					formGroups.values().remove(formGroup);
				}
			}
		}
	}

	/**
	 * Sets the scriptContext associated with this manager.
	 * 
	 * @param context  the scripting context
	 */
	public void setScriptContext(JavaScriptContext context)
	{
		scriptContext = context;
	}
	
	/**
	 * Returns the ancestor &lt;select&gt; tag, but only if it lies between
	 * the <code>node</code> and the given <code>form</code>.
	 * 
	 * @param node  the input node
	 * @param form  the form which contains the input node
	 * @return the &lt;select&gt; tag between the <code>node</code> and the <code>form</code>, or <code>null</code> if there is none
	 */
	private static Node findSelectAncestor(Node node, Node form)
	{
		if (node != null && form != null) {
			// The walk starts at the parent, so node itself is never returned. If form is not an
			// ancestor, the walk reaches the root and returns any select found on the way.
			for (Node ancestor = node.getParentNode(); ancestor != null; ancestor = ancestor.getParentNode()) {
				if (ancestor == form) {// form found before select
					return null;
				}
				if (ancestor.getNodeName().equalsIgnoreCase("select")) {
					return ancestor;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the value of a form element. If there is a 'value' attribute, the value of this
	 * attribute is returned. If there is no 'value' attribute, the text content of the element
	 * is returned.
	 * 
	 * @param node  the element to get the value from
	 * @return the value of the element, or <code>null</code> if the <code>node</code> is <code>null</code>
	 */
	public static String getElementValue(Node node)
	{
		if (node != null) {
			// A present but empty value attribute returns an empty string rather than falling back
			// to the text content.
			String value = NodeUtils.getAttributeValueOrDefault(node, "value", null, true);
			if (value != null) {
				return value;
			}
			return NodeUtils.getTextContentOrEmpty(node);
		}
		return null;
	}

	/**
	 * Collects a form field and adds it to a list of fields.
	 * 
	 * @param node  the form field (input, button, option, textarea)
	 * @param clickedSubmit  the submit button which was clicked
	 * @param fields  the list of fields to add the input field to
	 * @param form  the form which contained the input field
	 */
	private static void collectField(Node node, Node clickedSubmit, ArrayList fields, Node form)
	{
		if (node != null && fields != null && form != null) {
			String nodeName = node.getNodeName();
			String fieldName = NodeUtils.getAttributeValueOrDefault(node, "name", null, true);
			// Only the presence of a disabled attribute is tested, so any disabled attribute
			// excludes the field whatever its value.
			String disabled = NodeUtils.getAttributeValueOrDefault(node, "disabled", null, true);
			
			if (nodeName != null && disabled == null) {
				
				// an input node
				if (nodeName.equalsIgnoreCase("input") && fieldName != null) {
					// An input without a type counts as text. Types not listed below, such as
					// hidden or password, are sent with their value attribute, or an empty string.
					String type = NodeUtils.getAttributeValueOrDefault(node, "type", "text", true);
					if (!type.equalsIgnoreCase("reset")) {
						
						// Only the submit input that triggered the submission contributes. Other
						// submit inputs are left out.
						if (type.equalsIgnoreCase("submit")) {
							if (node == clickedSubmit) {
								// add node which submitted the form
								String value = NodeUtils.getAttributeValueOrDefault(node, "value", "", true);
								fields.add(new NamedNode(node, fieldName, value));
							}
						} else if (type.equalsIgnoreCase("checkbox")) {
							// Checkbox and radio state is taken from the checked attribute in the
							// DOM.
							String checked = NodeUtils.getAttributeValueOrDefault(node, "checked", null, true);
							if (checked != null) {
								String value = NodeUtils.getAttributeValueOrDefault(node, "value", "on", true);
								fields.add(new NamedNode(node, fieldName, value));
							}
						} else if (type.equalsIgnoreCase("radio")) {
							String checked = NodeUtils.getAttributeValueOrDefault(node, "checked", null, true);
							if (checked != null) {
								String value = NodeUtils.getAttributeValueOrDefault(node, "value", "on", true);
								fields.add(new NamedNode(node, fieldName, value));
							}
						} else {
							String value = NodeUtils.getAttributeValueOrDefault(node, "value", "", true);
							fields.add(new NamedNode(node, fieldName, value));
						}
					}
				}
				
				// a button node
				if (nodeName.equalsIgnoreCase("button") && fieldName != null) {
					// A button without a type is treated as submit. Buttons of type button are
					// always included, and any other type only when it was clicked.
					String type = NodeUtils.getAttributeValueOrDefault(node, "type", "submit", true);
					if (!type.equalsIgnoreCase("reset")) {
						
						if (type.equalsIgnoreCase("button")) {
							String value = NodeUtils.getAttributeValueOrDefault(node, "value", "", true);
							fields.add(new NamedNode(node, fieldName, value));
						} else {
							// submit button
							if (node == clickedSubmit) {
								// add node which submitted the form
								String value = NodeUtils.getAttributeValueOrDefault(node, "value", "", true);
								fields.add(new NamedNode(node, fieldName, value));
							}
						}
					}
				}
				
				// an option
				if (nodeName.equalsIgnoreCase("option")) {
					String selected = NodeUtils.getAttributeValueOrDefault(node, "selected", null, true);

					if (selected != null) {
						// The field name comes from the enclosing select, not the option. An
						// option with no select between it and the form is ignored.
						Node selectNode = findSelectAncestor(node, form);
						if (selectNode != null) {

							fieldName = NodeUtils.getAttributeValueOrDefault(selectNode, "name", null, true);
							if (fieldName != null) {
								// Without a value attribute, the option's text content is sent.
								String value = getElementValue(node);
								if (value != null) {
									fields.add(new NamedNode(node, fieldName, value));
								}
							}
						}
					}
				}
				
				// a textarea
				if (nodeName.equalsIgnoreCase("textarea") && fieldName != null) {
					// A textarea sends its DOM text content, and a value attribute is ignored.
					String value = NodeUtils.getTextContentOrEmpty(node);
					fields.add(new NamedNode(node, fieldName, value));
				}
			}
		}
	}
	
	/**
	 * Collects all form fields which are contained in a specific form, and adds them to a list of fields.
	 * 
	 * @param form  the form
	 * @param clickedSubmit  the submit button which was clicked
	 * @return the list of collected fields
	 */
	private static ArrayList collectFields(Node form, Node clickedSubmit)
	{
		// Fields are returned in the order the cursor visits them, which becomes the order of the
		// query string.
		ArrayList fields = new ArrayList();
		
		if (form != null) {
			TreeCursor formCursor = new TreeCursor(form.getFirstChild());
			Node node = formCursor.node;
			while (node != null && node != form) {
	
				// read fields
				collectField(node, clickedSubmit, fields, form);
				
				// advance to the next node, skipping cursor steps of type 3
				do {
					// The walk ends when the cursor yields null or comes back to the form itself.
					node = formCursor.nextNode(0);
				} while (node != null && node != form && formCursor.getState() == 3);
			}
		}
		return fields;
	}
	
	/**
	 * Builds the query string.
	 * 
	 * @param fields  the list of collected fields
	 * @param enctype  the encoding type ("application/x-www-form-urlencoded" or "multipart/form-data" - default is "application/x-www-form-urlencoded")
	 * @param method  the method ("post" or "get" - default is "get")
	 * @return the query string, or an empty string if the <code>fields</code> list is <code>null</code>
	 * @throws UnsupportedEncodingException  if an encoding is not supported
	 */
	private static String buildQueryString(ArrayList fields, String enctype, String method) throws UnsupportedEncodingException
	{
		// Example: fields a=1 and b=2 give "a=1&b=2", with names and values escaped by
		// escapeUriComponent. A repeated name appears once per field.
		StringBuffer queryString = new StringBuffer();
		if (fields != null) {
			
			// check encoding (default)
			if (enctype != null && enctype.equalsIgnoreCase("multipart/form-data") && method != null && method.equalsIgnoreCase("post")) {
				// Only multipart with POST is rejected, and it yields an empty string, so the
				// request is still sent with an empty body. Multipart with GET is URL-encoded like
				// any other enctype.
				System.out.println("EncType \"multipart/form-data\" is not supported."); //$NON-NLS-1$ 
			} else {
				// "application/x-www-form-urlencoded" or empty or other
				
				// build query string
				Iterator iter = fields.iterator();
				for (NamedNode candidate = null; iter.hasNext(); ) {
					candidate = (NamedNode) iter.next();
					queryString.append(UrlUtils.escapeUriComponent(candidate.getName()) + "=" + UrlUtils.escapeUriComponent(candidate.getValue())); //$NON-NLS-1$
					if (iter.hasNext()) {
						queryString.append("&"); //$NON-NLS-1$
					}
				}
			}
		}
		return queryString.toString();
	}
	
	/**
	 * Sends a request and reads the response.
	 * 
	 * @param queryString  the query string
	 * @param method  the method ("post" or "get")
	 * @param baseURI  the base URI of the document which contains the form
	 * @param form  the form
	 * @param action  the action of the form
	 * @param fields  the list of collected fields
	 * @return the response (may be empty/unprocessable)
	 */
	private static SubmitResponse sendRequest(String queryString, String method, String baseURI, Node form, String action, ArrayList fields)
	{
		// The method is compared case-insensitively. Every method other than POST, including an
		// empty one, is sent as GET.
		if (method.equalsIgnoreCase("POST")) { //$NON-NLS-1$
			
			try {
				// The action is resolved against the base URI of the form's document, so relative
				// actions work.
				URL postUrl = SecurityContext.trusted().newURL(baseURI, action);
				
				URLConnection con = postUrl.openConnection();
				con.setUseCaches(false);
				// setDoOutput must come before getOutputStream, which URLConnection otherwise
				// refuses.
				con.setDoOutput(true);
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				OutputStream os = con.getOutputStream();
				// No charset is given to the writer, so the body is written in the platform
				// default charset.
				OutputStreamWriter out = new OutputStreamWriter(os);
				out.write(queryString);
				// Closing the writer completes the body before getInputStream reads the response.
				out.close();
				
				InputSource source = new InputSource();
				source.setByteStream(con.getInputStream());
				// The system id is read from the connection after the response is opened. It names
				// the URL the connection reports, which may differ from postUrl after a redirect.
				source.setSystemId(con.getURL().toString());
				
				return new SubmitResponse(source);
				
			} catch (Exception e) {
				// Any failure, including an HTTP error status raised by getInputStream, falls
				// through to an empty response, so listeners are still notified.
				e.printStackTrace();
			}
		} else {
			
			// method == "get" or empty
			try {
				// The query string is always appended after "?", so a form with no fields requests
				// the action followed by a bare "?".
				// A query part of the action is replaced by the fields, and a fragment is kept last.
				String target = action;
				String fragment = ""; //$NON-NLS-1$
				int hash = target.indexOf('#');
				if (hash >= 0) {
					fragment = target.substring(hash);
					target = target.substring(0, hash);
				}
				int query = target.indexOf('?');
				if (query >= 0) {
					target = target.substring(0, query);
				}
				URL getUrl = SecurityContext.trusted().newURL(baseURI, target + "?" + queryString + fragment); //$NON-NLS-1$
				
				URLConnection con = getUrl.openConnection();
				con.setUseCaches(false);
				con.setRequestProperty("User-Agent", "Mozilla/5.0");
				
				InputSource source = new InputSource();
				source.setByteStream(con.getInputStream());
				source.setSystemId(con.getURL().toString());
				
				return new SubmitResponse(source);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// no processable input source
		return new SubmitResponse();
	}
	
	/**
	 * Sends the action of a form, and passes the answer to all listeners.
	 * 
	 * @param form  the form to be submitted
	 * @param clickedSubmit  the submit button which was clicked
	 */
	public void submit(Node form, Node clickedSubmit)
	{
		// A null form does nothing: no script runs and no thread starts.
		if (form != null) {
			
			// execute form-specific script
			if (scriptContext != null) {
				String onSubmit = NodeUtils.getAttributeValueOrDefault(form, "onsubmit", "", true);
				// The script runs synchronously on the calling thread before submission starts.
				// Its result does not affect whether the form is sent.
				scriptContext.eval(onSubmit, "form-submit");
			}
			
			// start submission in a new thread
			SubmitThread submitThread = new SubmitThread(form, clickedSubmit);
			// Network I/O runs on a separate thread, so this call returns before the response
			// arrives.
			submitThread.start();
		}
	}
	
	/**
	 * Resets all elements of a form.
	 * 
	 * @param form  the form to be resetted
	 */
	public void reset(Node form)
	{
		if (form != null) {
			
			// execute form-specific script
			if (scriptContext != null) {
				String onReset = NodeUtils.getAttributeValueOrDefault(form, "onreset", "", true);
				scriptContext.eval(onReset, "form-reset");
			}
		}
		
		// The lookup also runs for a null form, so reset(null) resets the elements registered
		// outside any form.
		FormGroup formGroup = (FormGroup) formGroups.get(form);
		if (formGroup != null) {
			formGroup.resetAll();
		}
	}
	
	/**
	 * Deselects all radio buttons except this element.
	 * 
	 * @param radio  the radio button to be selected
	 */
	public void deselectRadioGroup(Element radio)
	{
		// A radio outside any form is matched within the null-keyed group.
		if (radio != null) {
			// get parent form
			Node formNode = NodeUtils.getAncestorByName(radio, "form", true);
			
			// get fromGroup
			FormGroup formGroup = (FormGroup) formGroups.get(formNode);
			if (formGroup != null) {
				formGroup.deselectOthers(radio);
			}
		}
	}
	
	/**
	 * Adds a listener which is called if a form was submitted.
	 * 
	 * @param listener  the listener to add
	 */
	public void addSubmitListener(SubmitListener listener)
	{
		if (listener != null) {
			submitListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener which is called if a form was submitted.
	 * 
	 * @param listener  the listener to remove
	 */
	public void removeSubmitListener(SubmitListener listener)
	{
		if (listener != null) {
			submitListeners.remove(listener);
		}
	}
	
	/**
	 * Fires an event to all submit-listeners.
	 * 
	 * @param response  the response to pass to the listeners
	 */
	private void fireSubmitted(SubmitResponse response)
	{
		if (!submitListeners.isEmpty()) {
			// The snapshot lets a listener add or remove listeners during its callback. A listener
			// that throws is logged, and the remaining ones are still called.
			Object[] listeners = submitListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					// attention!! could be a long lasting call
					((SubmitListener) listeners[i]).onSubmit(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds a listener which is called before and after a form element is painted.
	 * 
	 * @param listener  the listener to add
	 */
	public void addPaintListener(PaintListener listener)
	{
		if (listener != null) {
			paintListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener which is called before and after a form element is painted.
	 * 
	 * @param listener  the listener to remove
	 */
	public void removePaintListener(PaintListener listener)
	{
		if (listener != null) {
			paintListeners.remove(listener);
		}
	}
	
	/**
	 * Fires an event to all before-paint listeners.
	 * 
	 * @param element  the layout-node which is going to get painted
	 * @param graphics the graphic device to paint on
	 * @return <code>true</code>, if any listener returned <code>true</code>
	 */
	protected boolean firePrePaint(FormElement element, Graphics2D graphics)
	{
		// Every listener is called, since |= does not short-circuit. A listener that throws
		// contributes false.
		boolean result = false;
		if (!paintListeners.isEmpty()) {
			// The snapshot allows listener changes during a callback.
			Object[] listeners = paintListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					// attention!! could be a long lasting call
					result |= ((PaintListener) listeners[i]).beforePaint(element, graphics);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Fires an event to all after-paint listeners.
	 * 
	 * @param element  the layout-node which has been painted
	 * @param graphics the graphic device to paint on
	 */
	protected void firePostPaint(FormElement element, Graphics2D graphics)
	{
		if (!paintListeners.isEmpty()) {
			Object[] listeners = paintListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					// attention!! could be a long lasting call
					((PaintListener) listeners[i]).afterPaint(element, graphics);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns a map which holds all formGroups found for this manager.
	 * 
	 * @return the map of formGroups
	 */
	public HashMap getFormGroups()
	{
		// The live map is returned, so changes made by the caller affect this manager.
		return formGroups;
	}
	
	/**
	 * A <code>SubmitThread</code> for non-blocking submission of a form.
	 * 
	 */
	private class SubmitThread extends Thread
	{
		private Node form = null;
		private Node clickedSubmit = null;
		
		/**
		 * Constructs a new <code>SubmitThread</code>.
		 * 
		 * @param form  the form to be submitted
		 * @param clickedSubmit  the submit button which was clicked
		 */
		public SubmitThread(Node form, Node clickedSubmit)
		{
			this.form = form;
			this.clickedSubmit = clickedSubmit;
		}
		
		@Override
		public void run()
		{
			// This runs off the event dispatch thread. Exceptions, including interruption while
			// waiting for listeners, are printed and dropped.
			try {
				if (form != null) {
					
					// get action attribute
					final String action = NodeUtils.getAttributeValueOrDefault(form, "action", "", true);
					// A form without an action, or with an empty one, is neither sent nor reported
					// to listeners.
					if (!action.equals("")) {
						
						// get method attribute
						String method = NodeUtils.getAttributeValueOrDefault(form, "method", "", true);
	
						// get enctype attribute
						String enctype = NodeUtils.getAttributeValueOrDefault(form, "enctype", "", true);
						
						// get base URI
						String baseURI = form.getBaseURI();
						
						// collect fields
						ArrayList fields = collectFields(form, clickedSubmit);
						
						// build query string
						String queryString = buildQueryString(fields, enctype, method);
						
						// send request
						final SubmitResponse response = sendRequest(queryString, method, baseURI, form, action, fields);
						
						// notify the listeners on the event dispatch thread
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run()
							{
								// invokeAndWait keeps the submit thread waiting until every
								// listener has returned.
								fireSubmitted(response);
							}
						});
						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A <code>FormGroup</code> represents all form elements that a specific form holds.
	 * 
	 *
	 */
	public static class FormGroup
	{
		/**
		 * Elements are kept in registration order, and duplicates are kept.
		 */
		private ArrayList elements = new ArrayList();
		
		/**
		 * Returns the element at a specified index position.
		 * 
		 * @param index  the index
		 * @return the element
		 */
		public FormElement getElement(int index)
		{
			return (FormElement) elements.get(index);
		}
		
		/**
		 * Returns the number of elements in the group.
		 * 
		 * @return the number of elements
		 */
		public int getSize()
		{
			return elements.size();
		}
		
		/**
		 * Adds a form element to the group.
		 * 
		 * @param formElement  the form element to add
		 */
		public void addElement(FormElement formElement)
		{
			elements.add(formElement);
		}
		
		/**
		 * Removes a form element from the group.
		 * 
		 * @param formElement  the form element to remove
		 */
		public void removeElement(FormElement formElement)
		{
			elements.remove(formElement);
		}

		/**
		 * Checks, if an element is contained in the group.
		 * 
		 * @param formElement  the form element to check
		 * @return <code>true</code>, if the element is in the group, otherwise <code>false</code>
		 */
		public boolean containsElement(FormElement formElement)
		{
			return elements.contains(formElement);
		}
		
		/**
		 * Checks, if the group has no elements.
		 * 
		 * @return <code>true</code>, if the group is empty, otherwise <code>false</code>
		 */
		public boolean isEmpty()
		{
			return elements.isEmpty();
		}
		
		/**
		 * Resets the values of all elements in the group.
		 */
		public void resetAll()
		{
			Iterator iterator = elements.iterator();
			while (iterator.hasNext()) {
				FormElement formElement = (FormElement) iterator.next();
				formElement.getControl().refreshContent();
			}
		}
		
		/**
		 * Deselects all elements except one.
		 * 
		 * @param radio  the element to be selected
		 */
		public void deselectOthers(Element radio)
		{
			Iterator iterator = elements.iterator();
			// Names match case-insensitively. Radios without a name all match each other under the
			// empty string.
			String name = NodeUtils.getAttributeValueOrDefault(radio, "name", "", true);
			while (iterator.hasNext()) {
				FormElement formElement = (FormElement) iterator.next();
				String cmpName = formElement.getAttribute("name", "");
				// The given radio is skipped by identity and only RadioButtonControl members are
				// deselected. The given radio itself is not selected here.
				if (formElement.getElement2() != radio && formElement.getControl() instanceof RadioButtonControl
						&& cmpName.equalsIgnoreCase(name)) {
					((RadioButtonControl) formElement.getControl()).getRadioButton().setSelected(false);
				}
			}
		}
	}
}
