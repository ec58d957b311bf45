/*
 * Handles HTML form behaviour for an XHTML view: finding a document's head and body, tracking form
 * control formatters, and submitting or resetting forms. Formatters register through
 * addFormElementFormatter and are grouped in the forms map by their enclosing form node; reset and
 * radio unchecking act on those groups. submit runs the form's onsubmit script and then starts a
 * SubmitThread. That thread collects the successful controls from the DOM, URL-encodes them, sends
 * a GET or POST request, and hands the response to request listeners on the Swing event thread.
 * Paint hooks let outside code draw before and after a formatter paints.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.bom.script.JavaScriptContext;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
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

public class
  XHTMLModule
{
  public static final String  VIEWROOT_PROPERTY_NAME  = "com.dallator.xml.xhtml.xhtmlModule";

  /**
   * Returns the head child of an html root element, matched case-insensitively; for a null
   * document or any other root name it returns null.
   */
  public static Node
    getHead(Document document)
  {
    if (
        (document != null))
    {
      Element       element = document.getDocumentElement();

      if (
          (element.getNodeName().equalsIgnoreCase("html")))
      {
        return DOMToolkit.getChildByName(element, "head", true);
      }
    }
    return null;
  }

  /**
   * Works the same way as getHead but looks up the body child.
   */
  public static Node
    getBody(Document document)
  {
    if (
        (document != null))
    {
      Element       element = document.getDocumentElement();

      if (
          (element.getNodeName().equalsIgnoreCase("html")))
      {
        return DOMToolkit.getChildByName(element, "body", true);
      }
    }
    return null;
  }


  /**
   * Only stored and reported through usesSwing; nothing else in this class reads it.
   */
  private boolean             useSwing          = false;
  private ArrayList           requestListeners  = new ArrayList();
  private ArrayList           paintListeners    = new ArrayList();
  /**
   * Maps each form node to the FormatterGroup of formatters whose view nodes lie inside that form.
   */
  private HashMap             forms             = new HashMap();
  /**
   * Left null until setJavaScriptContext is called; while it is null, onsubmit and onreset scripts
   * are skipped.
   */
  JavaScriptContext           javaScriptContext;


  public
    XHTMLModule()
  {
    super();
  }

  public
    XHTMLModule(boolean useSwing)
  {
    super();

    setUseSwing(useSwing);
  }


  public void
    setUseSwing(boolean   _useSwing)
  {
    if (
        (_useSwing != useSwing))
    {
      useSwing = _useSwing;
    }
  }

  public boolean
    usesSwing()
  {
    return useSwing;
  }


  /**
   * Finds the form ancestor of the formatter's view node and adds the formatter to that form's
   * group, creating the group the first time the form is seen.
   */
  protected void
    addFormElementFormatter(FormElementFormatter  formatter)
  {
    if (
        (formatter != null))
    {
      final Node    form = DOMToolkit.getAncestorByName(formatter.getView().getNode(), "form", true);
      FormatterGroup  group = (FormatterGroup)forms.get(form);

      if (
          (group == null))
      {
        group = new FormatterGroup();
        forms.put(form, group);
      }
      group.addFormatter(formatter);
    }
  }

  /**
   * Repeats the form lookup from addFormElementFormatter, so the view node must still sit under
   * the same form, or the group is not found and nothing is removed. A group that becomes empty is
   * dropped from the map.
   */
  protected void
    removeFormElementFormatter(FormElementFormatter formatter)
  {
    if (
        (formatter != null))
    {
      final Node    form = DOMToolkit.getAncestorByName(formatter.getView().getNode(), "form", true);
      FormatterGroup  group = (FormatterGroup)forms.get(form);

      if (
          (group != null))
      {
        group.removeFormatter(formatter);

        if (
            (group.isEmpty() == true))
        {
          forms.remove(form);
        }
      }
    }
  }


  public void
    setJavaScriptContext(JavaScriptContext  javaScriptContext)
  {
    this.javaScriptContext = javaScriptContext;
  }


  /**
   * Walks up from the node's parent and returns the nearest select element, stopping before the
   * form node or at the tree root. For example, option, then optgroup, then select yields the
   * select; if the form is reached first, it yields null.
   */
  private static Node
    getSelectAncestor(
      Node  node,
      Node  form)
  {
    if (
        (node != null) &&
        (form != null))
    {
      Node    current = null;

      for (
           current = node.getParentNode();
           (current != null) &&
           (current != form);
           current = current.getParentNode())
      {
        if (
            (current.getNodeName().equalsIgnoreCase("select")))
        {
          return current;
        }
      }
    }
    return null;
  }

  /**
   * A value attribute wins even when it is empty; only when it is absent is the option's text
   * content used, so a value="" option submits an empty string.
   */
  public static String
    getOptionValue(Node option)
  {
    if (
        (option != null))
    {
      String  value = DOMToolkit.getAttribute(option, "value", null, true);

      if (
          (value != null))
      {
        return value;
      }
      else
      {
        return DOMToolkit.getTextContent(option);
      }
    }
    return null;
  }


  /**
   * Decides whether one DOM node is a successful control and, if so, appends a name/value pair to
   * controls. A disabled attribute excludes the node whatever its value, because only its presence
   * is tested. Checked and selected state are likewise read from DOM attributes, not from live
   * widget state.
   */
  private static void
    addSuccessfulControl(
      Node        node,
      Node        submitter,
      ArrayList   controls,
      Node        form)
  {
    if (
        (node != null) &&
        (controls != null) &&
        (form != null))
    {
      final String  nodeName = node.getNodeName();
      final String  nodeNAME = DOMToolkit.getAttribute(node, "name", null, true);
      final String  nodeDISABLED = DOMToolkit.getAttribute(node, "disabled", null, true);

      if (
          (nodeName != null) &&
          (nodeDISABLED == null))   // disabled controls are not successful
      {
        // input
        if (
            (nodeName.equalsIgnoreCase("input")) &&
            (nodeNAME != null))   // a control needs a name
        {
          // A missing type attribute counts as "text", so a bare input with a name is always
          // submitted with its value or "".
          final String  type = DOMToolkit.getAttribute(node, "type", "text", true);

          if (
              (!type.equalsIgnoreCase("reset")))
          {
            if (
                (type.equalsIgnoreCase("submit")))
            {

              // A submit input counts only when it is the control that triggered the submission,
              // compared by identity.
              if (
                  (node == submitter))
              {
                controls.add(
                  new SuccessfulControl(
                    node,
                    nodeNAME,
                    DOMToolkit.getAttribute(node, "value", "", true)));
              }
            }
            else if (
                     (type.equalsIgnoreCase("checkbox")))
            {
              // If this checkbox has been marked as checked
              if (
                  (DOMToolkit.getAttribute(node, "checked", null, true) != null))
              {
                controls.add(
                  new SuccessfulControl(
                    node,
                    nodeNAME,
                    DOMToolkit.getAttribute(node, "value", "", true)));
              }
            }
            else if (
                     (type.equalsIgnoreCase("radio")))
            {
              // If this radio button has been marked as checked
              if (
                  (DOMToolkit.getAttribute(node, "checked", null, true) != null))
              {
                controls.add(
                  new SuccessfulControl(
                    node,
                    nodeNAME,
                    DOMToolkit.getAttribute(node, "value", "", true)));
              }
            }
            else
            {
              // Every other input type (text, hidden, password and so on) is submitted with its
              // value attribute, defaulting to "".
              controls.add(
                  new SuccessfulControl(
                    node,
                    nodeNAME,
                    DOMToolkit.getAttribute(node, "value", "", true)));
            }
          }
        }
        // button
        // Buttons of type "button" always count; other non-reset buttons only when they submitted the form.
        if (
            (nodeName.equalsIgnoreCase("button")) &&
            (nodeNAME != null))   // a control needs a name
        {
          // Unlike input, a button with no type attribute defaults to "submit".
          final String  type = DOMToolkit.getAttribute(node, "type", "submit", true);

          if (
              (!type.equalsIgnoreCase("reset")))
          {
            if (
                (type.equalsIgnoreCase("button")))
            {
              controls.add(
                new SuccessfulControl(
                  node,
                  nodeNAME,
                  DOMToolkit.getAttribute(node, "value", "", true)));
            }
            else
            {
              if (
                  (node == submitter))
              {
                controls.add(
                  new SuccessfulControl(
                    node,
                    nodeNAME,
                    DOMToolkit.getAttribute(node, "value", "", true)));
              }
            }
          }
        }

        // The pair takes the enclosing select's name, not the option's own name, so an option
        // needs a named select between it and the form. Each selected option adds its own pair, so
        // a multi-select with two selected options gives two pairs under one name.
        if (
            (nodeName.equalsIgnoreCase("option")) &&
            (DOMToolkit.getAttribute(node, "selected", null, true) != null))
        {
          final Node    selectElement = getSelectAncestor(node, form);

          if (
              (selectElement != null))
          {
            final String  selectNAME = DOMToolkit.getAttribute(selectElement, "name", null, true);

            if (
                (selectNAME != null))
            {
              final String  value = getOptionValue(node);

              if (
                  (value != null))
              {
                controls.add(
                  new SuccessfulControl(
                    node,
                    selectNAME,
                    value));
              }
            }
          }
        }

        if (
            (nodeName.equalsIgnoreCase("textarea")) &&
            (nodeNAME != null))   // a control needs a name
        {
          // The textarea's DOM text content is its submitted value, even when it is empty.
          final String    text = DOMToolkit.getTextContent(node);

          controls.add(
            new SuccessfulControl(
              node,
              nodeNAME,
              text));
        }
      }
    }
  }

  /**
   * Visits the form's descendants in walker order and returns the successful controls in document
   * order. The form itself is never tested, and the walk ends when the walker returns null or
   * comes back to the form.
   */
  private static ArrayList
    collectSuccessfulControls(
      Node  form,
      Node  submitter)
  {
    ArrayList     controls = new ArrayList();

    if (
        (form != null))
    {
      TreeWalker  walker = new TreeWalker(form.getFirstChild());
      Node        current = walker.node;

      while (
             (current != null) &&
             (current != form))
      {
        addSuccessfulControl(current, submitter, controls, form);
        // skip nodes that are reached again while walking back up
        do
        {
          current = walker.next(0);
        }
        while (
               (current != null) &&
               (current != form) &&
               (walker.getLastDirection() == 3));
      }
    }
    return controls;
  }

  /**
   * Joins the pairs as name=value separated by '&', with both parts URL-encoded as UTF-8. For
   * example, q="a b" and x="1" give "q=a+b&x=1". A multipart/form-data POST only prints a message
   * and yields "", and null input also yields "".
   */
  private static String
    encodeFormData(
      ArrayList   namedValues,
      String      encType,
      String      method)
    throws
      UnsupportedEncodingException
  {
    StringBuffer  urlString = new StringBuffer();

    if (
        (namedValues != null))
    {
      if (
          (encType != null) &&
          (encType.equalsIgnoreCase("multipart/form-data")) &&
          (method != null) &&
          (method.equalsIgnoreCase("post")))
      {
System.out.println("EncType \"multipart/form-data\" is not supported.");
      }
      else
      {
        for (
             Iterator namedValuesIterator = namedValues.iterator();
             namedValuesIterator.hasNext();
            )
        {
          SuccessfulControl namedValue = (SuccessfulControl)namedValuesIterator.next();

          urlString.append(
            URLEncoder.encode(namedValue.getName(), "UTF-8") +
            "=" +
            URLEncoder.encode(namedValue.getValue(), "UTF-8"));
          if (
              (namedValuesIterator.hasNext()))
          {
            urlString.append("&");
          }
        }
      }
    }
    return urlString.toString();
  }

  /**
   * A POST (case-insensitive) writes the encoded string as the request body to the action URL. Any
   * other method, including the empty default, appends "?" and the string to the action, so action
   * "find" with "q=a" requests "find?q=a". In both cases the URL is built from baseURI and action
   * by URLToolkit.newURL. Any exception is printed and an empty RequestInformation is returned.
   */
  private static RequestInformation
    sendRequest(
      String      urlString,
      String      method,
      String      baseURI,
      Node        form,
      String      action,
      ArrayList   namedValues)
  {
    if (
        (method.equalsIgnoreCase("POST")))
    {
      try
      {
        URLConnection       connection = URLToolkit.newURL(baseURI, action).openConnection();
        OutputStream        out;
        OutputStreamWriter  wr;
        InputSource         requestedDocumentInputSource;

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        out = connection.getOutputStream();
        // URLEncoder output is plain ASCII, so the writer's default charset does not change the
        // bytes sent.
        wr = new OutputStreamWriter(out);
        wr.write(urlString);
        wr.close();
        requestedDocumentInputSource = new InputSource();
        requestedDocumentInputSource.setByteStream(connection.getInputStream());
        // The system id is taken from the connection's final URL so that a parser can resolve
        // relative references in the response.
        requestedDocumentInputSource.setSystemId(connection.getURL().toString());
        return new RequestInformation(requestedDocumentInputSource);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      try
      {
        URLConnection       connection = URLToolkit.newURL(baseURI, action + "?" + urlString).openConnection();
        InputSource         requestedDocumentInputSource;

        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        requestedDocumentInputSource = new InputSource();
        requestedDocumentInputSource.setByteStream(connection.getInputStream());
        requestedDocumentInputSource.setSystemId(connection.getURL().toString());
        return new RequestInformation(requestedDocumentInputSource);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return new RequestInformation();
  }


  /**
   * The onsubmit script runs synchronously on the caller's thread, and an empty string is
   * evaluated when the attribute is absent. Only after that is the network work moved to a
   * separate thread, so the caller is never blocked by the request.
   */
  public void
    submit(
      final Node  form,
      final Node  submitter)
  {
    if (
        (form != null))
    {
      if (
          (javaScriptContext != null))
      {
        javaScriptContext.eval(DOMToolkit.getAttribute(form, "onsubmit", "", true), "form-submit");
      }
      new SubmitThread(form, submitter).start();
    }
  }


  /**
   * Runs onreset when a script context exists, then resets every registered formatter in the
   * form's group. A form with no registered formatters only runs the script.
   */
  public void
    reset(Node  form)
  {
    if (
        (form != null))
    {
      if (
          (javaScriptContext != null))
      {
        javaScriptContext.eval(DOMToolkit.getAttribute(form, "onreset", "", true), "form-reset");
      }
    }
    FormatterGroup  group = (FormatterGroup)forms.get(form);

    if (
        (group != null))
    {
      group.reset();
    }
  }

  /**
   * Uses the form that encloses the clicked radio node to find its group, then deselects the other
   * radios that share its name.
   */
  public void
    uncheckRadioButtons(Node  node)
  {
    if (
        (node != null))
    {
      final Node    form = DOMToolkit.getAncestorByName(node, "form", true);
      FormatterGroup  group = (FormatterGroup)forms.get(form);

      if (
          (group != null))
      {
        group.uncheckRadioButtons(node);
      }
    }
  }

  public void
    addRequestListener(RequestListener  listener)
  {
    if (
        (listener != null))
    {
      requestListeners.add(listener);
    }
  }

  public void
    removeRequestListener(RequestListener listener)
  {
    if (
        (listener != null))
    {
      requestListeners.remove(listener);
    }
  }

  /**
   * Snapshots the listeners into an array, so a listener may add or remove listeners while being
   * notified. An exception from one listener is printed and does not stop the rest.
   */
  private void
    fireRequestPerformed(RequestInformation   requestInformation)
  {
    if (
        (requestListeners.isEmpty() == false))
    {
      Object[]    listeners = requestListeners.toArray();

      for (
           int a = 0;
           (a < listeners.length);
           a++)
      {
        try
        {
          ((RequestListener)listeners[a]).requestPerformed(requestInformation);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }


  public void
    addPaintListener(PaintHook   listener)
  {
    if (
        (listener != null))
    {
      paintListeners.add(listener);
    }
  }

  public void
    removePaintListener(PaintHook  listener)
  {
    if (
        (listener != null))
    {
      paintListeners.remove(listener);
    }
  }

  /**
   * Calls every hook and ORs the results, so each hook still runs after one has returned true. For
   * example, results false, true, false give true. A hook that throws adds nothing to the result.
   */
  protected boolean
    firePrePaintEvent(
      FormElementFormatter  formatter,
      Graphics2D            graphics)
  {
    boolean   result = false;

    if (
        (paintListeners.isEmpty() == false))
    {
      Object[] listeners = paintListeners.toArray();

      for (
           int a = 0;
           (a < listeners.length);
           a++)
      {
        try
        {
          result |= ((PaintHook)listeners[a]).prePaint(formatter, graphics);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    return result;
  }

  /**
   * Notifies the same hooks after painting, with the same snapshot and exception handling as
   * firePrePaintEvent.
   */
  protected void
    firePostPaintEvent(
      FormElementFormatter  formatter,
      Graphics2D            graphics)
  {
    if (
        (paintListeners.isEmpty() == false))
    {
      Object[]  listeners = paintListeners.toArray();

      for (
           int a = 0;
           (a < listeners.length);
           a++)
      {
        try
        {
          ((PaintHook)listeners[a]).postPaint(formatter, graphics);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the live map itself, so changes made by callers affect this module's groups.
   */
  public HashMap
    getForms()
  {
    return forms;
  }


  /**
   * Runs one submission off the caller's thread, using the form and submitter captured at
   * construction.
   */
  private class SubmitThread
    extends Thread
  {
    private Node            form = null;
    private Node            submitter = null;


    public
      SubmitThread(
        Node  _form,
        Node  _submitter)
    {
      super();

      this.form = _form;
      this.submitter = _submitter;
    }

    public void
      run()
    {
      try
      {
        if (
            (form != null))
        {
          // A form with an empty or absent action is not submitted at all.
          String      action = DOMToolkit.getAttribute(form, "action", "", true);

          if (
              (action.equals("") == false))
          {
            String          method = DOMToolkit.getAttribute(form, "method", "", true);
            String          encType = DOMToolkit.getAttribute(form, "enctype", "", true);
            // Requires the form to be a Xerces NodeImpl. Any other DOM node throws
            // ClassCastException, which the catch below prints, and no request is sent.
            final String    baseURI = ((NodeImpl)form).getBaseURI();
            ArrayList namedValues = collectSuccessfulControls(form, submitter);
            String    urlString = encodeFormData(namedValues, encType, method);
            final RequestInformation  _requestInformation = sendRequest(urlString, method, baseURI, form, action, namedValues);

            // invokeAndWait delivers the result on the Swing event thread and blocks this thread
            // until every listener has returned.
            SwingUtilities.invokeAndWait(
              new Runnable()
              {
                public void
                  run()
                {
                  fireRequestPerformed(_requestInformation);
                }
              }
            );
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }


  /**
   * Holds the formatters of one form in registration order; duplicates are allowed, and
   * removeFormatter drops only the first match.
   */
  public static class
    FormatterGroup
  {
    private ArrayList   formatters = new ArrayList();


    public
      FormatterGroup()
    {
      super();
    }


    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list.
     */
    public FormElementFormatter
      get(int   index)
    {
      return (FormElementFormatter)formatters.get(index);
    }

    public int
      size()
    {
      return formatters.size();
    }

    public void
      addFormatter(FormElementFormatter   formatter)
    {
      formatters.add(formatter);
    }

    public void
      removeFormatter(FormElementFormatter  formatter)
    {
      formatters.remove(formatter);
    }

    public boolean
      isEmpty()
    {
      return formatters.isEmpty();
    }


    public void
      reset()
    {
      // Resets each formatter's form element in registration order.
      for (FormElementFormatter formatter : (ArrayList<FormElementFormatter>)formatters)
      {
        formatter.getFormElement().reset();
      }
    }

    /**
     * Deselects every radio formatter whose name matches the node's name case-insensitively,
     * except the formatter whose view node is the node itself. Both sides default to "", so
     * unnamed radios in one form act as a single group. For example, clicking one of three radios
     * named "size" clears the other two.
     */
    public void
      uncheckRadioButtons(Node node)
    {
      final Iterator  iterator = formatters.iterator();
      final String    name = DOMToolkit.getAttribute(node, "name", "", true);

      while (
             (iterator.hasNext()))
      {
        FormElementFormatter    current = (FormElementFormatter)iterator.next();
        String                  checkName = current.getAttribute("name", "");

        if (
            (current.getView().getNode() != node) &&
            (current.getFormElement() instanceof InputRadioElement) &&
            (checkName.equalsIgnoreCase(name)))
        {
          ((InputRadioElement)current.getFormElement()).getRadioButton().setSelected(false);
        }
      }
    }
  }
}
