/*
 * Groups form element formatters by their enclosing form element and handles submit, reset and
 * radio-group deselection for them. Submitting first runs the form's onsubmit script on the
 * caller's thread. A SubmitThread then collects the form's field values in document order,
 * URL-encodes them, and sends a GET or POST request to the action URL. The response is handed to
 * the response listeners on the Swing event thread, and a failed request yields an empty
 * SubmitResponse. Paint hooks run before and after a formatter paints.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.security.SecurityContext;
import com.dallator.util.dom.NodeCursor;
import com.dallator.util.dom.NodeUtils;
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

public class FormController {

    public static final String MODULE_ID = "com.dallator.xml.xhtml.xhtmlModule";

    private boolean enabled = false;

    /**
     * Raw lists holding ElementVisitor and PaintHook instances; the notify and fire methods
     * iterate over snapshots of them.
     */
    private ArrayList responseListeners = new ArrayList ();
    private ArrayList paintListeners = new ArrayList ();

    // form group holds a set of FormElementFormatter objects
    // that belong to the same FORM element
    private HashMap formGroups = new HashMap ();

    /**
     * When null, no onsubmit or onreset script is run, but submission and reset still proceed.
     */
    JavaScriptContext script;

    public FormController() {
    }

    public FormController(boolean enabled) {
        this.setEnabled(enabled);
    }

    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
        	this.enabled = enabled;
        }
    }

    /**
     	* Gets the head of the document.
     	*
     	* @param document The document to get the head for.
     	*
     	* @return Node The head of the document.
     */
    public static Node getHead(Document document)
    {
    	// A null document gives null. So does a root element not named html in any letter case, so
    	// non-HTML documents have no head.
    	if (document == null) return null;

    	Element root = document.getDocumentElement();
    	if (root.getNodeName().equalsIgnoreCase("html")) {
    		return NodeUtils.findChildByLocalName(root, "head", true);
    	}

    	return null;
    }

    /**
     	* Gets the body of the document.
     	*
     	* @param document The document to get the body for.
     	*
     	* @return Node The body of the document.
     */
    public static Node getBody(Document document)
    {
    	if (document == null) return null;

    	Element root = document.getDocumentElement();
    	if (root.getNodeName().equalsIgnoreCase("html")) {
    		return NodeUtils.findChildByLocalName(root, "body", true);
    	}

    	return null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Elements are keyed by their nearest form ancestor. That ancestor may be null, and HashMap
     * accepts a null key, so all elements outside any form share one group.
     */
    protected void registerElement(FormElementFormatter fElement) {
        if (fElement != null) {
            //find the parent
            Node form = NodeUtils.findAncestorByLocalName(fElement.getBoxView().getNode(), "form", true);
            FormGroup group = (FormGroup) this.formGroups.get(form);
            if (group == null) {
                group = new FormGroup();
                this.formGroups.put(form, group);
            }
            group.addElement(fElement);
        }
    }

    protected void unregisterElement(FormElementFormatter fElement) {
        if (fElement != null) {
            //find the parent
            Node form = NodeUtils.findAncestorByLocalName(fElement.getBoxView().getNode(), "form", true);
            FormGroup group = (FormGroup) this.formGroups.get(form);
            // When there is no form ancestor, group starts as the group under the null key. It is
            // replaced by any group that holds the element, and the last match in iteration order
            // wins.
            if (form == null) {
                // no form ancestor found, search all groups
                Iterator iter = this.formGroups.values().iterator();
                while (iter.hasNext()) {
                    FormGroup aGroup = (FormGroup) iter.next();
                    if (aGroup.containsElement(fElement)) {
                        group = aGroup;
                    }
                }
            }
            if (group != null) {
                group.removeElement(fElement);
                if (group.isEmpty()) {
                    // Removing through the values view drops the map entry whose group is empty,
                    // so empty groups do not accumulate.
                    this.formGroups.values().remove(group);
                }
            }
        }
    }


    /*
     	The script context evaluates the inline onsubmit and onreset scripts.
     	The onsubmit result is not checked: the form values are submitted
     	afterwards whenever the action attribute is set.
     */
    public void setScript(JavaScriptContext script) {
        this.script = script;
    }

    // for option handling, find the ancestor node that is a <SELECT>
    // but stay inside the form, return null otherwise
    private static Node findSelectAncestor(Node from, Node form) {
        // The walk starts at the parent and stops at form, so a select outside the given form is
        // never returned; the name is matched in any letter case.
        if (from != null && form != null) {
            Node anc = from.getParentNode();
            while (anc != null && anc != form) {
                if (anc.getNodeName().equalsIgnoreCase("select")) {
                    return anc;
                }
                anc = anc.getParentNode();
            }
        }
        // found nada
        return null;
    }

    /**
     * A value attribute takes precedence over the text: <option value="r">Red</option> yields "r",
     * while <option>Red</option> yields "Red".
     */
    public static String getValue(Node inputNode) {
        if (inputNode != null) {
            String value = NodeUtils.getAttribute(inputNode, "value", null, true);
            if (value != null) {
                return value;
            }
            else {
                return NodeUtils.getTextContent(inputNode);
            }
        }
        else return null;
    }

    /**
     * An element with a disabled attribute of any value, even empty, contributes nothing. Each
     * element matched below adds a NamedNode with its name and value.
     */
    private static void collectField(Node aNode, Node clickSource, ArrayList collection, Node form) {
        if (aNode == null || collection == null || form == null) return;
        String lp = aNode.getNodeName();
        String name = NodeUtils.getAttribute(aNode, "name", null, true);
        String disable = NodeUtils.getAttribute(aNode, "disabled", null, true);
        if (lp != null && disable == null) {

            // <input type="..."> delivers "name=value" data
            if (lp.equalsIgnoreCase("input") && name != null) {
                // type defaults to "text", so an input without a type is collected with its value,
                // or "" when it has none.
                String type = NodeUtils.getAttribute(aNode, "type", "text", true);
                if (type.equalsIgnoreCase("reset")) {
                    // reset is ignored in any case
                }
                else if (type.equalsIgnoreCase("submit")) {
                    // only if submit button is the one that is pressed
                    if (aNode == clickSource) {
                        collection.add(new NamedNode(aNode, name,
                            NodeUtils.getAttribute(aNode, "value", "", true)));
                    }
                }
                else if (type.equalsIgnoreCase("checkbox")) {
                    // A checked checkbox without a value attribute submits "on"; an unchecked one
                    // submits nothing.
                    if (NodeUtils.getAttribute(aNode, "checked", null, true) != null) {
                        collection.add(new NamedNode(aNode, name,
                            NodeUtils.getAttribute(aNode, "value", "on", true)));
                    }
                }
                else if (type.equalsIgnoreCase("radio")) {
                    if (NodeUtils.getAttribute(aNode, "checked", null, true) != null) {
                        collection.add(new NamedNode(aNode, name,
                            NodeUtils.getAttribute(aNode, "value", "on", true)));
                    }
                }
                else {
                    // all the rest
                    collection.add(new NamedNode(aNode, name,
                        NodeUtils.getAttribute(aNode, "value", "", true)));
                }
            }

            // <button type="..."> delivers "name=value"
            // belonging to the clicked button (we generate flat here)
            if (lp.equalsIgnoreCase("button") && name != null) {
                // type defaults to "submit", so a button without a type is collected only when it
                // is the clicked source.
                String type = NodeUtils.getAttribute(aNode, "type", "submit", true);
                if (type.equalsIgnoreCase("reset")) {
                    // reset is ignored in any case
                }
                else if (type.equalsIgnoreCase("button")) {
                    // always collect
                    collection.add(new NamedNode(aNode, name,
                        NodeUtils.getAttribute(aNode, "value", "", true)));
                }
                else {
                    // only if submit button is the one that is pressed
                    if (aNode == clickSource) {
                        collection.add(new NamedNode(aNode, name,
                            NodeUtils.getAttribute(aNode, "value", "", true)));
                    }
                }
            }

            // <select ..><option ..> yields name/<value|text> if selected TRUE
            if (lp.equalsIgnoreCase("option")) {
                if (NodeUtils.getAttribute(aNode, "selected", null, true) != null) {
                    // An option takes its field name from the enclosing select, so an option
                    // outside a named select inside the form is skipped.
                    Node select = findSelectAncestor(aNode, form);
                    if (select != null) {
                        String selname = NodeUtils.getAttribute(select, "name", null, true);
                        if (selname != null) {
                            String value = getValue(aNode);
                            if (value != null) {
                                collection.add(new NamedNode(aNode, selname, value));
                            }
                        }
                    }
                }
            }

            // <textarea .. name="name"> yields name-value_of-textcontent
            // (we generate flat here)
            if (lp.equalsIgnoreCase("textarea") && name != null) {
                // A textarea submits its text content, not a value attribute.
                String value = NodeUtils.getTextContent(aNode);
                collection.add(new NamedNode(aNode, name, value));
            }

        }
    }

    // descend into the form's content and collect those form elements
    // that do a value submission.
    private static ArrayList collectFormFields(Node form, Node clickSource) {
        ArrayList collection = new ArrayList();
        if (form != null) {
            NodeCursor cursor = new NodeCursor(form.getFirstChild());
            Node aNode = cursor.currentNode;
            // Fields are visited from the form's first child in document order, and that order is
            // kept in the encoded data.
            while (aNode != null && aNode != form) {
                collectField(aNode, clickSource, collection, form);
                // advance, skipping positions where the cursor reports state 3
                do {
                    aNode = cursor.nextNode(0);
                } while (aNode != null && aNode != form && cursor.getState() == 3);
            }
        }
        return collection;
    }

    // encode a parameter string according to HTML specs and return result
    private static String encodeFormData(ArrayList formfield, String encType,
        String method) throws UnsupportedEncodingException {
        // Yields "" for a null list, for a multipart/form-data POST, and for a form with no
        // collected fields.
        StringBuffer data = new StringBuffer();
            if (formfield != null) {
                if (encType != null && encType.equalsIgnoreCase("multipart/form-data")
                    && method != null && method.equalsIgnoreCase("post")) {
                    System.out.println("EncType \"multipart/form-data\" is not supported.");
                }
                else {
                    // case application/x-www-form-urlencoded:
                    // <entries> = <name=value>&<name=value> . . ., flat separated by &
                    // names and values are processed for URL encoding
                    Iterator it = formfield.iterator();
                    // Each name and value is encoded as UTF-8 and the pairs are joined with '&':
                    // fields q="a b" and n="1" give "q=a+b&n=1".
                    for (NamedNode next = null; it.hasNext();) {
                        next = (NamedNode) it.next();
                        data.append(
                            URLEncoder.encode(next.getName(), "UTF-8")
                            + "=" +
                            URLEncoder.encode(next.getValue(), "UTF-8")
                        );
                        if (it.hasNext()) {
                            data.append("&");
                        }
                    }
                }
            }
        return data.toString();
    }

    // Call either POST or GET and return a readable response.
    // Sends the encoded form data and returns the response
    // as an input source.
    private static SubmitResponse sendRequest(String formData, String submitMethod, String baseUri, Node form,
        String action, ArrayList formFields) {
        // The method is compared in any letter case; anything other than POST, including a missing
        // method, takes the GET branch.
        if (submitMethod.equalsIgnoreCase("POST")) {
            try {
                // The action is resolved against the form's base URI.
                URL postUrl = SecurityContext.trusted().newURL(baseUri, action);
    
                // Create a URL connection.
                URLConnection connection = postUrl.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
    
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    
                // Get an output stream from the connection
                OutputStream ostream = connection.getOutputStream();
                // The writer uses the platform default charset; the data is already URL-encoded
                // ASCII.
                OutputStreamWriter writer = new OutputStreamWriter(ostream);
                // write the post data to the output stream
                writer.write(formData);
                // Closing the writer ends the request body before the response stream is
                // requested.
                writer.close();
                
                // Wrap the response stream in an input source
                InputSource rSource = new InputSource();
                rSource.setByteStream(connection.getInputStream());
                rSource.setSystemId(connection.getURL().toString());
    
                return new SubmitResponse(rSource);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            URL getUrl;
            try {
                // The form data replaces any query in the action, and a fragment is moved to the
                // end: action "find?x=1#top" with data "q=a" gives "find?q=a#top".
                int hash = action.indexOf('#');
                String path = hash >= 0 ? action.substring(0, hash) : action;
                String fragment = hash >= 0 ? action.substring(hash) : "";
                int query = path.indexOf('?');
                getUrl = SecurityContext.trusted().newURL(baseUri,
                    (query >= 0 ? path.substring(0, query) : path) + "?" + formData + fragment);
    
                // Create a URL connection.
                URLConnection connection = getUrl.openConnection();
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
    
                // Wrap the response stream in an input source
                InputSource rSource = new InputSource();
                rSource.setByteStream(connection.getInputStream());
                rSource.setSystemId(connection.getURL().toString());
    
                return new SubmitResponse(rSource);
    
    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any failure yields an empty SubmitResponse, so listeners are still notified rather than
        // receiving null.
        return new SubmitResponse();
    }

    /**
     * onsubmit runs synchronously on the calling thread before the submit thread starts; this
     * method then returns without waiting for the request.
     */
    public void submitForm(Node form, Node clickSource) {
        if (form != null) {
            if (script != null) {
                script.eval(
                    NodeUtils.getAttribute(form, "onsubmit", "", true),
                    "form-submit");
            }

            SubmitThread thread = new SubmitThread(form, clickSource);
            thread.start();
        }
    }

    /**
     * The onreset script runs first, then each element in the form's group restores its value. A
     * null form looks up the group of elements that have no form ancestor.
     */
    public void resetForm(Node form) {
        if (form != null && script != null) {
            script.eval(
                NodeUtils.getAttribute(form, "onreset", "", true),
                "form-reset");
        }
        FormGroup group = (FormGroup) this.formGroups.get(form);
        if (group != null) {
            group.resetAll();
        }
    }

    // radio buttons
    // selecting one radio button deselects all others with the same name
    public void uncheckGroupPeers(Node node) {
        // get the parent form
        if (node != null) {
            // Peers are searched only within the group of the node's nearest form ancestor.
            Node form = NodeUtils.findAncestorByLocalName(node, "form", true);
            FormGroup group = (FormGroup) this.formGroups.get(form);
            if (group != null) {
                group.deselectOthers(node);
            }
        }
    }

    public void addResponseListener(ElementVisitor listener) {
        if (listener != null) {
            this.responseListeners.add(listener);
        }
    }

    public void removeResponseListener(ElementVisitor listener) {
        if (listener != null) {
            this.responseListeners.remove(listener);
        }
    }

    /**
     * Listeners are iterated over an array snapshot, so they may add or remove listeners during
     * notification. An exception from one listener is printed and does not stop the others.
     */
    private void notifyResponse(SubmitResponse response) {
        if (!this.responseListeners.isEmpty()) {
            Object[] els = this.responseListeners.toArray();
            for (int i=0; i<els.length; i++) {
                try {
                    ((ElementVisitor) els[i]).accept(response);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void addPaintListener(PaintHook listener) {
        if (listener != null) {
            this.paintListeners.add(listener);
        }
    }

    public void removePaintListener(PaintHook listener) {
        if (listener != null) {
            this.paintListeners.remove(listener);
        }
    }

    /**
     * Returns the OR of every hook's prePaint result. The |= operator does not short-circuit, so
     * every hook runs even after one has returned true.
     */
    protected boolean firePrePaint(FormElementFormatter source, Graphics2D g2d) {
        boolean result = false;
        if (!this.paintListeners.isEmpty()) {
            Object[] els = this.paintListeners.toArray();
            for (int i=0; i<els.length; i++) {
                try {
                    result |= ((PaintHook) els[i]).prePaint(source, g2d);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    protected void firePostPaint(FormElementFormatter source, Graphics2D g2d) {
        if (!this.paintListeners.isEmpty()) {
            Object[] els = this.paintListeners.toArray();
            for (int i=0; i<els.length; i++) {
                try {
                    ((PaintHook) els[i]).postPaint(source, g2d);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live map, so callers see and can change the controller's own groups.
     */
    public HashMap getFormGroups() {
        return this.formGroups;
    }

    /**
     * Performs the collection, encoding and network request off the calling thread, then notifies
     * listeners on the Swing event thread.
     */
    private class SubmitThread extends Thread {

        private Node form = null;
        private Node origin = null;

        public SubmitThread(Node form, Node origin) {
            this.form = form;
            this.origin = origin;
        }

        @Override
        public void run() {
            try {
                if (form != null) {
                    String action = NodeUtils.getAttribute(form, "action", "", true);
                    // An empty or missing action sends nothing, and the listeners are not
                    // notified.
                    if (!action.equals("")) {
                        String submitMethod = NodeUtils.getAttribute(form, "method", "", true);
                        String encType = NodeUtils.getAttribute(form, "enctype", "", true);
                        // The base URI comes from the DOM node and is the base against which the
                        // action is resolved.
                        String docBase = form.getBaseURI();

                        final ArrayList fields = collectFormFields(form, origin);
                        String formData = encodeFormData(fields, encType, submitMethod);
                        SubmitResponse response = FormController.sendRequest(formData, submitMethod, docBase, form,
                            action, fields);

                        final SubmitResponse r = response;
                        // invokeAndWait blocks this thread until every response listener has run
                        // on the event thread.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                notifyResponse(r);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                // Any failure, including one from invokeAndWait, is printed and ends the thread
                // without notifying listeners.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Holds one form's formatters in registration order; the backing ArrayList allows the same
     * formatter to be added twice.
     */
    public static class FormGroup {

        private ArrayList elements = new ArrayList();

        public FormGroup() {
        }

        public FormElementFormatter getElement(int index) {
            return (FormElementFormatter) this.elements.get(index);
        }

        public int size() {
            return this.elements.size();
        }

        public void addElement(FormElementFormatter element) {
            this.elements.add(element);
        }

        public void removeElement(FormElementFormatter element) {
            // Removes only the first occurrence of the element.
            this.elements.remove(element);
        }

        public boolean containsElement(FormElementFormatter element) {
            return this.elements.contains(element);
        }

        public boolean isEmpty() {
            return this.elements.isEmpty();
        }

        public void resetAll() {
            Iterator it = this.elements.iterator();
            while (it.hasNext()) {
                FormElementFormatter next = (FormElementFormatter) it.next();
                // Each element restores its own value; ButtonFormatter's restoreValue does
                // nothing.
                next.getFormElement().restoreValue();
            }
        }

        public void deselectOthers(Node button) {
            Iterator it = this.elements.iterator();

            // Names are compared in any letter case. A missing name becomes "", so nameless radios
            // all count as one group.
            String fieldName = NodeUtils.getAttribute(button, "name", "", true);

            while (it.hasNext()) {
                FormElementFormatter next = (FormElementFormatter) it.next();
                String nextName = next.getAttribute("name","");
                // The clicked node itself is skipped, and so is any element whose form element is
                // not a RadioInput.
                if (next.getBoxView().getNode() != button && next.getFormElement() instanceof RadioInput
                        && nextName.equalsIgnoreCase(fieldName)) {

                        ((RadioInput) next.getFormElement()).getButton().setSelected(false);
                }
            }
        }
    }
}
