/*
 * Builds and sends HTML form submissions and manages the live state of a page's form controls. On
 * submit, the form's onsubmit script runs first when a script context is set. A background thread
 * then walks the form's descendants, keeps the controls that count as successful, URL-encodes them
 * and sends them to the action URL. The reply goes to submit listeners on the Swing event thread.
 * Registered element formatters are grouped by their enclosing form node, so reset can push stored
 * values back into each control and same-named radios can be deselected. Painting of form elements
 * is routed through registered renderers.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.script.JavaScriptContext;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FormSubmitter {

	public static final String moduleName = "com.dallator.xml.xhtml.xhtmlModule";

	private boolean enabled = false;
	
	/**
	 * submitListeners receive each SubmitResponse; elementListeners are FormElementRenderer
	 * instances asked to take over and perform painting.
	 */
	private ArrayList submitListeners = new ArrayList();
	private ArrayList elementListeners = new ArrayList();

	/**
	 * Keys are the form nodes returned by DomUtil.findAncestor for each registered element's node;
	 * values hold the formatters registered under that form.
	 */
	private HashMap formGroups = new HashMap();

	/**
	 * When null, the onsubmit and onreset scripts are not evaluated.
	 */
	JavaScriptContext scriptContext;

	public FormSubmitter() {
	}

	public FormSubmitter(boolean enabled) {
		setEnabled(enabled);
	};
	
	public void setEnabled(boolean state) {
		if (state != enabled) {
			enabled = state;
		}
	}
	
	/**
	 * Returns null for a null document or when the root element is not named html (compared
	 * case-insensitively); otherwise returns whatever DomUtil.findElement finds under the root.
	 */
	public static Node findHead (Document doc) {
		if (doc!=null) {
			Element documentElement = doc.getDocumentElement();
			if (documentElement.getNodeName().equalsIgnoreCase("html")) {
				return DomUtil.findElement(documentElement, "head", true);
			}
		}
		return null;
	}
	
	public static Node findBody (Document doc) {
		if (doc!=null) {
			Element documentElement = doc.getDocumentElement();
			if (documentElement.getNodeName().equalsIgnoreCase("html")) {
				return DomUtil.findElement(documentElement, "body", true);
			}
		}
		return null;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Groups are created lazily on the first element of a form. unregisterElement must resolve the
	 * same form node to find the group again.
	 */
	protected void registerElement(FormElementFormatter element) {
		if (element != null) {
			Node formNode = DomUtil.findAncestor(element.getBoxView().getNode(), "form", true);
			FormGroup group = (FormGroup)formGroups.get(formNode);
			if (group == null) {
				group = new FormGroup();
				formGroups.put(formNode, group);
			}
			group.addElement(element);
		}
	}

	/**
	 * Drops the group once its last element is removed, so formGroups holds no empty groups.
	 */
	protected void unregisterElement(FormElementFormatter element) {
		if (element != null) {
			Node formNode = DomUtil.findAncestor(element.getBoxView().getNode(), "form", true);
	
			FormGroup group = (FormGroup)formGroups.get(formNode);
			if (group != null) {
				group.removeElement(element);
				if (group.isEmpty()) {
					formGroups.remove(formNode);
				}
			}
		}
	}

        public void setScriptContext(JavaScriptContext context) {
          scriptContext = context;
        }

	/**
	 * Walks up from the reference's parent and stops on reaching the form. A select that lies
	 * above the form is therefore never returned. Returns null if either argument is null.
	 */
	private static Node findEnclosingSelect(Node reference, Node form) {
		if (reference != null && form != null) {
			Node searchNode = reference.getParentNode();
			while (searchNode != null && searchNode != form) {
				if (searchNode.getNodeName().equalsIgnoreCase("select")) {
					return searchNode;
				}
				searchNode = searchNode.getParentNode();
			}
		}
		return null;
	}

	/**
	 * The value attribute wins over text content: an option written with value "r" and text "Red"
	 * yields "r", and one with only the text "Red" yields "Red".
	 */
	public static String getElementValue(Node anElement) {
		if (anElement != null) {
			String value = DomUtil.getAttribute(anElement, "value", null, true);
			if (value != null) {
				return value;
			} else {
				return DomUtil.getTextContent(anElement);
			}
		}
		return null;
	}

	/**
	 * Appends at most one NamedNode per call. Any node carrying a disabled attribute is skipped,
	 * whatever the attribute's value.
	 */
	private static void collectEntry(Node node, Node submitterButton, ArrayList entries, Node sourceForm) {
		if (node != null && entries != null && sourceForm != null) {
			String nodeName = node.getNodeName();
			String nodeNameValue = DomUtil.getAttribute(node, "name", null, true);
			String disabled = DomUtil.getAttribute(node, "disabled", null, true);

			if (nodeName != null && disabled == null) {
				if (nodeName.equalsIgnoreCase("input") && nodeNameValue != null) {
					// A missing type counts as text, so a bare named input is always submitted
					// with its value, or "" when it has none.
					String type = DomUtil.getAttribute(node, "type", "text", true);
					if (!type.equalsIgnoreCase("reset")) {
						// Submit inputs only count when they are the control that triggered the
						// submission. Checkboxes and radios only count when they carry a checked
						// attribute.
						if (type.equalsIgnoreCase("submit")) {
							if (node == submitterButton) {
								entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
							}
						} else if (type.equalsIgnoreCase("checkbox")) {
							if (DomUtil.getAttribute(node, "checked", null, true) != null) {
								entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
							}
						} else if (type.equalsIgnoreCase("radio")) {
							if (DomUtil.getAttribute(node, "checked", null, true) != null) {
								entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
							}
						} else {
							entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
						}
					}
				}
				if (nodeName.equalsIgnoreCase("button") && nodeNameValue != null) {
					// A button with no type defaults to submit. type="button" is always included,
					// and any other non-reset type only when it is the submitter.
					String type = DomUtil.getAttribute(node, "type", "submit", true);
					if (!type.equalsIgnoreCase("reset")) {
						if (type.equalsIgnoreCase("button")) {
							entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
						} else {
							if (node == submitterButton) {
								entries.add(new NamedNode(node, nodeNameValue, DomUtil.getAttribute(node, "value", "", true)));
							}
						}
					}
				}
				// An option takes its name from the enclosing select inside the form, not from
				// itself. A selected option with no such select, or with an unnamed select, adds
				// nothing.
				if (nodeName.equalsIgnoreCase("option")) {
					if (DomUtil.getAttribute(node, "selected", null, true) != null) {
						Node select = findEnclosingSelect(node, sourceForm);
						if (select != null) {
							nodeNameValue = DomUtil.getAttribute(select, "name", null, true);
							if (nodeNameValue != null) {
								String value = getElementValue(node);
								if (value != null) {
									entries.add(new NamedNode(node, nodeNameValue, value));
								}
							}
						}
					}
				}
				// A textarea submits its text content rather than a value attribute.
				if (nodeName.equalsIgnoreCase("textarea") && nodeNameValue != null) {
					String value = DomUtil.getTextContent(node);
					entries.add(new NamedNode(node, nodeNameValue, value));
				}
			}
		}
	}

	/**
	 * Visits the form's descendants through NodeWalker, starting at its first child and stopping
	 * at null or on returning to the form. nextNode(0) is repeated while getState() reports 3, so
	 * collectEntry only runs for positions reached in other states. A form with no children yields
	 * an empty list.
	 */
	private static ArrayList collectFormEntries(Node form, Node submitterButton) {
		ArrayList result = new ArrayList();
		if (form != null) {
			NodeWalker walker = new NodeWalker(form.getFirstChild());
			Node currentNode = walker.currentNode;
			while (currentNode != null && currentNode != form) {
				collectEntry(currentNode, submitterButton, result, form);
				do {
					currentNode = walker.nextNode(0);
				} while (currentNode != null && currentNode != form && walker.getState() == 3);
			}
		}
		return result;
	}

	/**
	 * Produces name=value pairs encoded with UTF-8 and joined by "&". For example, entries (q, "a
	 * b") and (x, "1") give "q=a+b&x=1". A null or empty list gives "".
	 */
	private static String encodeEntries(ArrayList entries, String encType, String method) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		if (entries != null) {
			if (encType != null && 
				encType.equalsIgnoreCase("multipart/form-data") && 
				method != null &&
				method.equalsIgnoreCase("post")) {
					// TODO: multipart-post not yet supported
					System.out.println("EncType \"multipart/form-data\" is not supported.");
			} else {
				// "application/x-www-form-urlencoded"
				Iterator iter = entries.iterator();
				NamedNode node = null;
				while (iter.hasNext()) {
					node = (NamedNode)iter.next();
					sb.append(URLEncoder.encode(node.getName(), "UTF-8") + "=" + 
						URLEncoder.encode(node.getValue(), "UTF-8"));
					if (iter.hasNext()) {
						sb.append("&");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A method equal to POST (ignoring case) sends the query as the request body. Any other
	 * method, including an empty one, appends "?" plus the query to the action. Both branches
	 * resolve against baseURI and wrap the reply stream in an InputSource whose system id is the
	 * connection's URL. An exception is printed and an empty SubmitResponse with a null source is
	 * returned.
	 */
	private static SubmitResponse sendRequest(String query, 
													String method, 
													String baseURI, 
													Node form,
													String action, 
													ArrayList entries) {
	
		if (method.equalsIgnoreCase("POST")) {
			try {
				URL url = UrlUtil.resolve(baseURI, action);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setUseCaches(false);
				// setDoOutput(true) must come before getOutputStream, which would otherwise refuse
				// to open a body stream.
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty ("User-Agent", "Mozilla/5.0");
				OutputStream out = urlConnection.getOutputStream();
				OutputStreamWriter wr = new OutputStreamWriter(out);
				wr.write(query);
				// Closing the writer flushes the body before getInputStream reads the reply.
				wr.close();
				InputSource source = new InputSource();
				source.setByteStream(urlConnection.getInputStream());
				source.setSystemId(urlConnection.getURL().toString());
				return new SubmitResponse(source);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// For example, action "search" and query "q=a" resolve "search?q=a" against the
				// base URI.
				URL url = UrlUtil.resolve(baseURI, action + "?" + query);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setUseCaches(false);
				urlConnection.setRequestProperty ("User-Agent", "Mozilla/5.0");
				InputSource source = new InputSource();
				source.setByteStream(urlConnection.getInputStream());
				source.setSystemId(urlConnection.getURL().toString());
				return new SubmitResponse(source);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return new SubmitResponse();
	}
	
	/**
	 * The onsubmit script runs synchronously on the caller's thread. The network exchange runs on
	 * SubmitThread so the caller is not blocked.
	 */
	public void submit (Node form, Node submitterButton) {
		if (form!=null) {
			if (scriptContext!=null) {
				scriptContext.eval(DomUtil.getAttribute(form, "onsubmit", "", true), "form-submit");
			}
			Thread submitThread = new SubmitThread(form, submitterButton);
			submitThread.start();
		}
	}
	
	/**
	 * After onreset runs, commitAll calls applyValue on every registered element of the form. For
	 * text inputs this restores the value captured at initialization.
	 */
	public void reset(Node form) {
		if (form!=null && scriptContext!=null) {
			scriptContext.eval(DomUtil.getAttribute(form, "onreset", "", true), "form-reset");
		}
		
		FormGroup group = (FormGroup)formGroups.get(form);
		if (group!=null) {
			group.commitAll();
		}
	}
	
	public void onRadioChanged (Node node) {
		if (node!=null) {
			Node form = DomUtil.findAncestor(node, "form", true);
			FormGroup group = (FormGroup)formGroups.get(form);
			if (group!=null) {
				group.unselectOtherRadios(node);
			}
		}
	}
	
	public void addSubmitListener (ElementVisitor listener) {
		if (listener!=null) {
			submitListeners.add(listener);
		}
	}
	
	public void removeSubmitListener (ElementVisitor listener) {
		if (listener!=null) {
			submitListeners.remove(listener);
		}
	}
	
	/**
	 * Iterates over a snapshot so listeners may add or remove listeners during dispatch. An
	 * exception from one listener is printed and does not stop the rest.
	 */
	private void fireSubmitResult (final SubmitResponse response) {
		if (!submitListeners.isEmpty()) {
			Object[] listeners = submitListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					((ElementVisitor)listeners[i]).accept(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void addElementListener (FormElementRenderer renderer) {
		if (renderer!=null) {
			elementListeners.add(renderer);
		}
	}
	
	public void removeElementListener (FormElementRenderer renderer) {
		if (renderer!=null) {
			elementListeners.remove(renderer);
		}
	}
	
	/**
	 * Uses |= rather than an early return, so every renderer's matches is called even after one
	 * answers true. A renderer that throws contributes false.
	 */
	protected boolean interceptPaint (FormElementFormatter formatter, Graphics2D g) {
		boolean answer = false;
		if (!elementListeners.isEmpty()) {
			Object[] listeners = elementListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					answer |= ((FormElementRenderer)listeners[i]).matches(formatter, g);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return answer;
	}
	
	/**
	 * Calls draw on every renderer; matches is not consulted here.
	 */
	protected void paintElement (FormElementFormatter formatter, Graphics2D g) {
		if (!elementListeners.isEmpty()) {
			Object[] listeners = elementListeners.toArray();
			for (int i = 0; i < listeners.length; i++) {
				try {
					((FormElementRenderer)listeners[i]).draw(formatter, g);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class SubmitThread extends Thread {
		private Node form = null;
		private Node submitter = null;

		public SubmitThread(Node form, Node submitter) {
			this.form = form;
			this.submitter = submitter;
		}

		/**
		 * Does nothing when the action attribute is empty. Collecting, encoding and sending happen
		 * on this thread. invokeAndWait then blocks until the listeners have run on the event
		 * thread. Casting the form to NodeImpl for its base URI requires that implementation; any
		 * failure, including that cast, is caught and printed.
		 */
		public void run() {
			try {
				if (form != null) {
					String action = DomUtil.getAttribute(form, "action", "", true);
					if (!action.equals("")) {
						String method = DomUtil.getAttribute(form, "method", "", true);
						String enctype = DomUtil.getAttribute(form, "enctype", "", true);
						String baseURI = ((NodeImpl)form).getBaseURI();
						ArrayList entries = collectFormEntries(form, submitter);
						final SubmitResponse response = sendRequest(encodeEntries(entries, enctype, method), method, baseURI, form, action, entries);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								fireSubmitResult(response);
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
	 * Holds formatters in registration order. Duplicates are kept, and removeElement removes one
	 * occurrence.
	 */
	public static class FormGroup {
		private ArrayList elements = new ArrayList();
		
		public FormGroup() {
		}
		
		public FormElementFormatter getElement(int n) {
			return (FormElementFormatter)elements.get(n);
		}
		
		public int getCount() {
			return elements.size();
		}
		
		public void addElement(FormElementFormatter element) {
			elements.add(element);
		}
		
		public void removeElement(FormElementFormatter element) {
			elements.remove(element);
		}
		
		public boolean isEmpty() {
			return elements.isEmpty();
		}
		
		public void commitAll() {
			Iterator iter = elements.iterator();
			while (iter.hasNext()) {
				FormElementFormatter elem = (FormElementFormatter)iter.next();
				elem.getFormElement().applyValue();
			}
		}

		/**
		 * Deselects every other radio whose name matches the current node's name, ignoring case. A
		 * missing name reads as "", so unnamed radios in one form all deselect each other.
		 */
		public void unselectOtherRadios(Node currentNode) {
			Iterator iter = elements.iterator();
			String name = DomUtil.getAttribute(currentNode, "name", "", true);
			while (iter.hasNext()) {
				FormElementFormatter elem = (FormElementFormatter)iter.next();
				String resultName = elem.getAttribute("name", "");
				if (elem.getBoxView().getNode() != currentNode && 
				    elem.getFormElement() instanceof RadioButtonElement &&
				    resultName.equalsIgnoreCase(name)) {
					((RadioButtonElement)elem.getFormElement()).getRadioButton().setSelected(false);
				}
			}
		}
	}

	/**
	 * Returns the live map; changes made through it affect registration and reset.
	 */
	public HashMap getFormGroups() {
		return formGroups;
	}
	
}
