/*
 * Static helpers that run a document's JavaScript and support the script bindings.
 * processJavaScript creates a window and a JavaScriptContext for an HTML ViewRoot and runs the
 * before-scripts, the document's script elements and the after-scripts, draining the task queue
 * after each stage. It then restores layout auto update through setViewRootAutoUpdate, which
 * consults the registry that addNonUpdateViewRoot fills. logException turns script and Java
 * failures into a report, logs it to the ViewRoot's Log, may record a terminating exception and
 * may rethrow; formatLocation and unrepackageStackTrac build parts of that report. The remaining
 * helpers convert Rhino values, read arguments, build DOMExceptions and construct script objects
 * by name.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.FunctionObject;
import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.ScriptRuntime;
import com.dallator.mozilla.javascript.ScriptStackElement;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.mozilla.javascript.WrappedException;
import com.dallator.mozilla.javascript.Wrapper;
import com.dallator.mozilla.javascript.typedarrays.NativeArrayBuffer;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.TreeCursor;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.views.AbstractView;

public class JsToolkit {

  /**
   * Rhino's undefined singleton, exposed so callers can return it or compare against it by
   * identity.
   */
  public static final Object UNDEFINED = Undefined.instance;

  /**
   * The view roots whose auto update is left untouched by setViewRootAutoUpdate.
   */
  private static final WeakHashMap<ViewRoot, Object> nonUpdatingViewRoots = new WeakHashMap<>();
  
  private static final Pattern digitsPattern = Pattern.compile("\\d+");

  /**
   * Builds DOMExceptions whose message is a source template followed by a reason template; every
   * exception it builds carries the same code, set in createDomException.
   */
  public static class ErrorBuilder {

    public enum ErrorSource {
      CONSTRUCTOR("Failed to construct '%s': "),
      FUNCTION("Failed to execute '%s' of '%s': ");

      private final String messageTemplate;

      ErrorSource(String s) {
        messageTemplate = s;
      }

      public String getMessage() {
        return messageTemplate;
      }
    }

    public enum ErrorReason {
      INVALID_TYPE("Invalid argument type. Argument must be %s, but is %s."),
      INVALID_TYPE_GENERIC("Invalid argument type: %s"),
      INSUFFICIENT_ARGUMENTS("%s argument required, but only %s present.");

      private final String messageTemplate;

      ErrorReason(String s) {
        messageTemplate = s;
      }

      public String getMessage() {
        return messageTemplate;
      }
    }

    /**
     * The what values fill the placeholders of both templates in order. For example, FUNCTION with
     * INSUFFICIENT_ARGUMENTS and ("append", "Node", 1, 0) gives "Failed to execute 'append' of
     * 'Node': 1 argument required, but only 0 present."
     */
    public static DOMException build(ErrorSource from, ErrorReason because, Object... what) {
      return createDomException(formatMessage(from, because, what));
    }

    public static DOMException build(String message) {
      return createDomException(message);
    }

    private static String formatMessage(ErrorSource from, ErrorReason because, Object... what) {
      // Joining the two templates before formatting lets one argument list span both; too few
      // values make String.format throw.
      return String.format(from.getMessage() + because.getMessage(), what);
    }

    private static DOMException createDomException(String message) {
      // 17 = DOMException.TYPE_MISMATCH_ERR
      return new DOMException((short) 17, message);
    }
  }

  /**
   * Process all <script> and <noscript> elements in an html document.
   * 
   * @deprecated {@link #processJavaScript(ViewRoot, List, List, JsSettings, RoProvider, URLStreamHandler)}
   */
  @Deprecated
  public static void processJavaScript(ViewRoot renderContext) {
    // Runs with default settings and no extra scripts; the boolean result of the full overload is
    // dropped.
    processJavaScript(renderContext, null, null, new JsSettings());
  }

  /**
   * Process all script elements from the (HTML) document. Apart from that, also take care of "before" and "after" scripts.
   *
   * @deprecated {@link #processJavaScript(ViewRoot, List, List, JsSettings, RoProvider, URLStreamHandler)}
   */
  @Deprecated
  public static void processJavaScript(
      ViewRoot renderContext,
      List<JSScriptInfo> beforeScripts,
      List<JSScriptInfo> afterScripts,
      JsSettings jsSettings)
  {
    processJavaScript(renderContext, beforeScripts, afterScripts, jsSettings, null, null);
  }
  
  /**
   * Process all script elements from the (HTML) document. Apart from that, also take care of "before" and "after" scripts.
   * 
   * @param provider optional provider, destroyed after processing
   * @return true if scripts were executed, even if exceptions occurred. 
   */
  public static boolean processJavaScript(
      ViewRoot renderContext,
      List<JSScriptInfo> beforeScripts,
      List<JSScriptInfo> afterScripts,
      JsSettings jsSettings, 
      RoProvider provider,
      URLStreamHandler urlStreamHandler)

  {
    // Without settings nothing runs and the result is false; a non-HTML model is rejected the same
    // way.
    if (jsSettings == null) {
      return false;
    }
    PSVIDocumentImplExt model = renderContext.getModel().getDocument();
    if (!(model instanceof HTMLDocumentImpl)) {
      return false;
    }

    Element scriptElement = null;
    // The scan runs only when both script lists are null or empty. If either list has entries,
    // scripts run even when the document has no script elements, and scriptElement stays null.
    if (CollectionUtils.isNullOrEmpty(beforeScripts) && CollectionUtils.isNullOrEmpty(afterScripts)) {
      // check if the document contains script elements that might be relevant
      Element root = ((HTMLDocumentImpl) model).getDocumentElement();
      // current tracks the last element node passed in document order. So when the first script or
      // noscript node is met, scriptElement becomes the element visited just before it (the root
      // if it comes first), not the script itself.
      Element current = root;
      TreeCursor cursor = new TreeCursor(root);
      cursor.nextNode(0);
      if (cursor.getState() == 1) {
        while (cursor.node != null && cursor.node != root) {
          if (JavaScriptContext.isScriptElement(cursor.node) || JavaScriptContext.isNoscriptElement(cursor.node))   {
            scriptElement = current;
            break;
          } else if (cursor.node.getNodeType() == 1) {
            current = (Element) cursor.node;
          }
          // Advance at least once, and keep advancing while the cursor is in state 3. The loop
          // ends when the cursor reaches null or comes back to the root.
          do {
            cursor.nextNode(0);
          } while (cursor.getState() == 3 && cursor.node != null && cursor.node != root);
        }
      }
      // No script or noscript element was found, so no JavaScript context is created at all.
      if (scriptElement == null) {
        return false;
      }
    }
    // Fall back to the ViewRoot's own handler, which is then passed to both evalList calls.
    if (urlStreamHandler == null) {
      urlStreamHandler = renderContext.getUrlStreamHandler();
    }
    
    // Captured before any script runs, so that the same auto-update state is reapplied after the
    // scripts finish.
    boolean layoutEnabled = !renderContext.isUpdateSuspended();
    
    // Start JavaScript
    HTMLDocumentImpl doc = (HTMLDocumentImpl) model;
    JavaScriptContext context = new JavaScriptContext();
    try {
      // The stages run in a fixed order: before-scripts, then document elements starting from
      // scriptElement, then after-scripts. Each stage is followed by processTaskQueue, so tasks
      // queued by one stage finish before the next stage starts.
      WindowImpl window = WindowImpl.createBrowsingContent(doc);
      window.setViewRoot(renderContext);
      context.initialize(window, jsSettings, provider);
      // Process the scripts to run before the document's scripts
      context.evalList(beforeScripts, urlStreamHandler);
      context.processTaskQueue();
      // Process JavaScript on elements in document order
      context.processElementsFromDocument(doc, scriptElement);
      context.processTaskQueue();
      
      // Process the scripts to run after the document's scripts
      context.evalList(afterScripts, urlStreamHandler);
      context.processTaskQueue();
      
      // The provider is destroyed only when every stage completed without throwing; the context is
      // released in either case.
      if (provider != null) {
        provider.destroyContext();
      }     
    } finally {
      context.release();
    }
    
    // Reached only on normal completion; an exception from the stages propagates after release,
    // and auto update is not restored.
    setViewRootAutoUpdate(layoutEnabled, renderContext);
    return context.hasExecuted();
  }

  /**
   * @deprecated Use {@link #processJavaScript(ViewRoot, List, List, JsSettings, RoProvider, URLStreamHandler)}
   */
  @Deprecated
  public static void processJavaScriptNoLayout(HTMLDocumentImpl document, List<JSScriptInfo> beforeScripts, List<JSScriptInfo> afterScripts, JsSettings settings, URLStreamHandler urlStreamHandler, Logger logger) {
    if (settings == null) {
      return;
    }

    // Changes the caller's settings object, so noLayout stays true after this call returns.
    settings.setNoLayout(true);
    // The fresh ViewRoot starts with updates suspended, so processJavaScript records layout as
    // disabled and leaves it suspended afterwards.
    ViewRoot renderContext = SecureObjectFactory.createViewRoot();
    renderContext.setUrlStreamHandler(urlStreamHandler);
    renderContext.setUpdateSuspended(true);
    renderContext.getLog().setLogger(logger);
    renderContext.setModel(new CSSStyledDocument(document));

    processJavaScript(renderContext, beforeScripts, afterScripts, settings);
  }

  /**
   * Switch auto update of this <code>renderContext</code> on or off.
   * 
   * @param autoUpdate whether auto update is switched on
   * @param renderContext
   *        a {@link ViewRoot}
   * @return old value of {@link ViewRoot#isLayoutValid()} and not {@link ViewRoot#isUpdateSuspended()},
   *         or <code>false</code> if the render context is left untouched
   */

  public static boolean setViewRootAutoUpdate(boolean autoUpdate, ViewRoot renderContext) {
    // Delegates with forceRefresh false, so switching on may re-bind the models and reset the
    // ViewRoot.
    return setViewRootAutoUpdate(autoUpdate, false, renderContext);
  }

  /**
   * Switch auto update of this <code>renderContext</code> on or off.
   * 
   * @param reallyUpdate whether auto update is switched on
   * @param forceRefresh if true, the models are not updated and the render context is not reset
   *        before auto update is switched on
   * @param renderContext
   *        (optional) {@link ViewRoot}
   * @return old value of {@link ViewRoot#isLayoutValid()} and not {@link ViewRoot#isUpdateSuspended()},
   *         or <code>false</code> if the render context is left untouched
   */

  public static boolean setViewRootAutoUpdate(boolean reallyUpdate, boolean forceRefresh, ViewRoot renderContext) {
    // Returns false without changing anything for a null ViewRoot, a registered non-updating one,
    // or an aborted one that is being switched on. Switching off an aborted ViewRoot still
    // proceeds.
    if (renderContext == null || (reallyUpdate && renderContext.isAborted()) || nonUpdatingViewRoots.containsKey(renderContext)) {
      return false;
    }
    // Auto update counts as on only when the layout is valid and updates are not suspended.
    boolean layoutValid = renderContext.isLayoutValid() && !renderContext.isUpdateSuspended();
    // Nothing changes when the ViewRoot is already in the requested state; for example, a valid,
    // unsuspended ViewRoot asked to turn on just returns true.
    if (layoutValid != reallyUpdate) {
      // Only when switching on without forceRefresh, with an invalid layout and a model present,
      // are the models re-bound to the document and the ViewRoot reset before updates resume.
      if (reallyUpdate && !forceRefresh && !renderContext.isLayoutValid() && renderContext.getModel() != null) {
        PSVIDocumentImplExt document = renderContext.getModel().getDocument();
        if (document instanceof HTMLDocumentImpl) {
          AbstractView view = ((HTMLDocumentImpl) document).getDefaultView();
          // The debug line names the script location that triggered the layout; it is written only
          // when the window has a provider holding a context.
          if (view instanceof WindowImpl) {
            RoProvider ro = ((WindowImpl) view).getRo();
            if (ro != null) {
              JavaScriptContext context = ro.getContext();
              if (context != null) {
                renderContext.getLog().debug("JavaScript requires layout" + context.getDebugLocation());
              }
            }
          }
          if (view instanceof Window && ((Window) view).getConsoleInternal() != null) {
            ((Window) view).getConsoleInternal().layout(renderContext.getLog());
          }
        }
        renderContext.getCommentsModel().applyDocument(document);
        renderContext.getChangesModel().setDocument(document);
        renderContext.reset();
      }
      // Suspension is set to the opposite of the request.
      renderContext.setUpdateSuspended(!reallyUpdate);
      if (reallyUpdate) {
        // The image pool is flushed each time updates are switched back on.
        renderContext.getImagePool().flush();
      }
    }
    // Returns the state before the switch. For example, a valid, unsuspended ViewRoot asked to
    // turn off becomes suspended, and the call returns true.
    return layoutValid;
  }

  /**
   * setViewRootAutoUpdate skips registered ViewRoots from then on. Because the keys are weak, an
   * entry disappears once its ViewRoot is no longer referenced elsewhere.
   */
  public static final void addNonUpdateViewRoot(ViewRoot renderContext) {
    if (renderContext != null) {
      nonUpdatingViewRoots.put(renderContext, null);
    }
  }

  public static Object unwrap(final Object value) {
    Object result = value;

    // Peels nested wrappers one layer at a time until a non-Wrapper value remains; null and plain
    // values come back unchanged.
    while (result instanceof Wrapper) {
      result = ((Wrapper) result).unwrap();
    }

    return result;
  }

  public static boolean isDefined(final Object value) {
    // Rhino's not-found and null-value sentinels count as not defined, just like Java null and
    // undefined.
    return value != null && value != Undefined.instance && value != UniqueTag.NOT_FOUND && value != UniqueTag.NULL_VALUE;
  }

  /**
   * Follows JavaScript falsiness: null, undefined, false, the empty string, any numeric zero
   * (including -0.0) and NaN are false. Everything else, including objects and the string "0", is
   * true.
   */
  public static boolean toTruthiness(final Object object) {

    if (object == null) {
      return false;
    } else if (object == Undefined.instance) {
      return false;
    } else if (object == Boolean.FALSE) {
      return false;
    } else if ("".equals(object)) {
      return false;
    } else if (object instanceof Number && (((Number) object).doubleValue() == 0 || Double.isNaN(((Number) object).doubleValue()))) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Builds a label "file/id" from the last path segment of the document URI and the element's id,
   * else its name, else its 1-based position among elements with the same local name. Example: a
   * document at /dir/page.html whose third script has no id or name gives "page.html/3".
   */
  public static String getSourceName(Element element) {

    String path = TextUtils.toStringOrEmpty(element.getOwnerDocument().getDocumentURI());
    if (!TextUtils.isEmpty(path)) {
      try {
        // When the URI parses and has a non-empty path, only that path is kept; otherwise the URI
        // text is used unchanged.
        String check = SecurityContext.trusted().newURL(path).getPath();
        if (!TextUtils.isEmpty(check)) {
          path = check;
        }
      } catch (Exception ex) {
        // ignored - keep path as-is
      }
    }
    String filename = TextUtils.toStringOrEmpty(path).substring(path.lastIndexOf('/') + 1);
    String id = element.getAttribute("id");
    if (TextUtils.isEmpty(id)) {
      id = element.getAttribute("name");
    }
    if (TextUtils.isEmpty(id)) {
      NodeList scripts = element.getOwnerDocument().getElementsByTagName(element.getLocalName());
      int count = 0;
      // The loop stops at the first match. count stays 0 when the element is not among them, which
      // gives "file/0".
      for (int i = 0; count < 1 && i < scripts.getLength(); i++) {
        if (scripts.item(i) == element) {
          count = i + 1;
        }
      }
      id = count + "";
    }
    return filename + "/" + id;
  }  
  
  /**
   * Builds a report for a failure, logs it when the window has a ViewRoot, and returns it. A
   * failure counts as real when it is an Error, a non-Rhino exception that is not a parse failure,
   * or a wrapped Java exception other than a DOMException or an interrupt. Real failures are
   * logged as errors with a stack trace; others are logged as JSuncaught warnings. escalate and
   * always control rethrowing and the terminating exception below.
   */
  public static String logException(final Throwable exception, final WindowImpl window, final JsDebug debug, final boolean escalate, final boolean always) {
    ViewRoot renderContext = window != null ? window.getViewRoot() : null;
    Log log = renderContext != null ? renderContext.getLog() : null;
    String line = debug != null ? debug.getCurrentLine() : null;
    String caller = debug != null ? debug.getCallerLocation() : null;
    boolean realException = exception instanceof Error;
    StringBuilder report = new StringBuilder();
    RhinoException jsException = null;
        
    if (exception instanceof RhinoException) {
      jsException = (RhinoException) exception;
    } else {
      if (!isParseFailure(exception)) {
        realException = true;
      }
    }

    Throwable rootCause = exception;
    // Wrapped Java exceptions from the bindings are handled here. DOM type-mismatch and index-size
    // codes get JavaScript error names, an interrupt is recorded and rethrown at once, and
    // anything else is treated as real and prefixed with its class name.
    if (exception instanceof WrappedException) {
      rootCause = ((WrappedException) exception).getWrappedException();
      if (rootCause instanceof DOMException) {
        switch (((DOMException) rootCause).code) {
          case DOMException.TYPE_MISMATCH_ERR:
            report.append("TypeError: ");
            break;
          case DOMException.INDEX_SIZE_ERR:
            report.append("RangeError: ");
            break;
        }
      }  else if (rootCause instanceof InterruptedException) {
        if (renderContext != null) {
          renderContext.setTerminatingException(new com.dallator.util.exceptions.InterruptedException());
        }
        // An interrupt skips all of the logging that follows.
        throw new RuntimeException(rootCause);
      } else {
        realException = true;
        report.append(rootCause.getClass().getName());
        report.append(": ");
      }
    }
    
    // Wrapped and non-Rhino exceptions contribute their Java message; a plain RhinoException
    // contributes its details text.
    if (rootCause != jsException) {
      report.append(rootCause.getMessage());
    } else {
      report.append(jsException.details());
    }

    String[] highlight = null;
    boolean multi = false;
    // Script exceptions add a bracketed location: the top stack frame, or the exception's own
    // source, line and column when there is no script stack. The full-stack highlight lines are
    // collected only for non-real failures, and only when a log exists.
    if (jsException != null) {
      highlight = new String[0];
      ScriptStackElement[] scriptStack = jsException.getScriptStack();
      report.append("   [");
      multi = true;
      if (CollectionUtils.isNullOrEmpty(scriptStack)) {
        String mainPosition = formatLocation(jsException.sourceName(), jsException.lineNumber(), jsException.columnNumber(), null, debug);
        report.append(mainPosition);
        if (!realException && log != null) {
          highlight = new String[] { mainPosition };
        }
      } else {
        String sourceName = scriptStack[0].fileName;
        int lineNumber = scriptStack[0].lineNumber;
        String functionName = scriptStack[0].functionName;
        String mainPosition = formatLocation(sourceName, lineNumber, -1, functionName, null);
        report.append(mainPosition);
        if (!realException && log != null) {
          highlight = new String[scriptStack.length];
          int index = 0;
          for (ScriptStackElement element : scriptStack) {
            String position = formatLocation(element.fileName, element.lineNumber, -1, element.functionName, debug);
            highlight[index++] = position;
          }
          // A one-frame stack that matches the main position would only repeat it, so no highlight
          // is logged.
          if (scriptStack.length == 1 && highlight[0].trim().equals(mainPosition.trim())) {
            // elements identical
            highlight = new String[0];
          }
        }
      }
    }    
    if (line != null) {
      String codeLine = line.trim();
      if (codeLine.length() > 0) {
        report.append(": ");
        report.append(codeLine);
      }
    }
    // Without a log, a real failure gets the first stack-frame line inline with its leading word
    // cut off; for example, "at a.B.c(B.java:5)" becomes "a.B.c(B.java:5)".
    if (log == null && realException) {
      String[] stackLines = unrepackageStackTrac(rootCause).split("\\r?\\n");
      if (stackLines.length > 1) {
        String location = stackLines[1].trim();
        location = location.substring(location.indexOf(' ') + 1);
        report.append(" / ");
        report.append(location);
        report.append(" ");
      }
    }
    if (multi) {
      report.append("]");
    }
    String message = report.toString();
    
    // A parse failure replaces the whole report with a fixed message.
    if (isParseFailure(rootCause)) {
      message = "Script could not be parsed.";
    }
    if (log != null) {
      if (realException) {
        String info = "An unexpected exception occured during JavaScript processing: " + message;
        log.error(info);
        log.logToAuxiliary(LogLevel.ERROR, info, ResourceType.SCRIPT.name());
      } else {
        log.warn("JSuncaught: " + message);
        log.logToAuxiliary(LogLevel.WARN, message, ResourceType.SCRIPT.name());
      }
      if (!CollectionUtils.isNullOrEmpty(highlight)) {
        for (String hl : highlight) {
          log.debug("    " + hl);
          log.logToAuxiliary(LogLevel.DEBUG, "    " + hl, ResourceType.SCRIPT.name());
        }
      }
      if (caller != null) {
        caller = caller.trim();
        if (!caller.isEmpty()) {
          log.debug(caller);
          log.logToAuxiliary(LogLevel.DEBUG, caller, ResourceType.SCRIPT.name());
        }
      }
    }
    // Real failures append the full stack trace to the returned message; when logging, its first
    // line (the exception header) is skipped.
    if (realException) {
      String stackTrac = unrepackageStackTrac(rootCause);
      if (stackTrac != null && stackTrac.trim().length() > 0) {
        message += "\n" + stackTrac;
        if (log != null) {
          String[] stackLines = stackTrac.split("\\r?\\n");
          for (int i = 1; i < stackLines.length; i++) {
            log.error(stackLines[i]);
            log.logToAuxiliary(LogLevel.ERROR, stackLines[i], ResourceType.SCRIPT.name());
          }
        }
      }
    }
    // The ViewRoot gets a terminating exception when always is set, the failure is real, or the
    // root cause is an Error or a RuntimeException that is not a Rhino, DOM or parse failure.
    if (renderContext != null && (always || realException || 
        rootCause instanceof Error || 
        rootCause instanceof RuntimeException 
          && !(rootCause instanceof RhinoException) 
          && !(rootCause instanceof DOMException)
          && !isParseFailure(rootCause)))
    {
      renderContext.setTerminatingException(new DallaTorException((escalate ? "JSuncaught" : "An unexpected exception occured during JavaScript processing") + ": " + 
          message, rootCause));
    }
    
    // With escalate, those same Java-level causes are rethrown unchanged after logging, so the
    // return below is reached only for script-level failures.
    if (escalate) {
      if (rootCause instanceof Error) {
        throw (Error) rootCause;
      } 
      if (rootCause instanceof RuntimeException && !(rootCause instanceof RhinoException) 
          && !(rootCause instanceof DOMException)
          && !isParseFailure(rootCause)) {
        throw (RuntimeException) rootCause;
      }
    }
    return message;
  }
  
  private static boolean isParseFailure(Throwable exception) {
    // A parse failure is recognized only by the exact class RuntimeException with an all-digit
    // message; subclasses never match.
    return exception.getClass() == RuntimeException.class && exception.getMessage() != null
        && digitsPattern.matcher(exception.getMessage()).matches();
  }

  /**
   * Produces source#line/column(function), followed by the source text of that line when debug can
   * supply it. For example, ("page.html/1", 12, 5, "f", null) gives "page.html/1#12/5(f)". A
   * negative line drops both numbers, and the column is shown only when it is above zero.
   */
  static final String formatLocation(String sourceName, int lineNumber, int columnNumber, String functionName, JsDebug debug) {
    StringBuilder report = new StringBuilder();
    if (sourceName != null) {
      report.append(sourceName);
    }
    if (lineNumber > -1) {
      report.append("#");
      report.append(lineNumber);
      if (columnNumber > 0) {
        report.append("/");
        report.append(columnNumber);
      }
    }
    if (functionName != null) {
      report.append("(");
      report.append(functionName);
      report.append(")");
    }
    if (debug != null) {
      String line = debug.getLineFromName(sourceName, lineNumber);
      if (line != null) {
        report.append(":       ");
        report.append(line);
      }
    }
    return report.toString();
  }

  public static final String unrepackageStackTrac(Throwable throwable) {
     ByteArrayOutputStream stream = new ByteArrayOutputStream();
     // Closing the writer flushes it into the buffer before the bytes are read below.
     try (PrintWriter writer = new PrintWriter(stream)) {
       throwable.printStackTrace(writer);
     }
     // Decodes with the platform default charset and rewrites every com.dallator.mozilla prefix in
     // the trace text to org.mozilla.
     return new String(stream.toByteArray()).replaceAll("com\\.dallator\\.mozilla", "org.mozilla");
  }

  /**
   * Guarantees at least one element so callers can read args[0]: a null or empty array becomes
   * [undefined], and a non-empty array is returned as it is.
   */
  public static final Object[] ensureArgs(final Object[] args) {
    if (CollectionUtils.isNullOrEmpty(args)) {
      return new Object[] {Undefined.instance};
    }
    return args;
  }
  
  public static void addWindowAwareStaticFunction(FunctionObject interfaceConstructor, String functionName, 
      JsStaticFunctionWrapper.JsStaticFunction function) 
  {
    // The wrapper becomes a property of the constructor, so scripts call it as a static method,
    // and the lambda receives the window resolved from the calling scope.
    ScriptableObject.putProperty(interfaceConstructor, functionName, new JsStaticFunctionWrapper(function));  
  }
  
  /**
   * Eliminate checks in static wrapper methods, which are otherwise needed when accessing array elements. 
   * 
   * @param args function arguments
   * @param index argument index
   * @return argument from this index or <code>null</code>
   */
  
  public static Object getArgument(Object[] args, int index) {
    // A null array and an out-of-range index both give null, which cannot be told apart from an
    // explicit null argument.
    if (args != null && args.length > index) {
      return args[index];
    }
    return null;
  }
  
  
  /**
   * <ul>
   *  <li>Eliminate checks in static wrapper methods, which are otherwise needed when accessing array elements.</li>
   *  <li>Convert argument to string according to JS rules.</li>
   * </ul> 
   * 
   * @param args function arguments
   * @param index argument index
   * @return argument from this index or <code>null</code>
   */
  
  public static String getArgumentAsString(Object[] args, int index) {
    Object object = getArgument(args, index);
    // Null stays Java null instead of being converted; every other value goes through Rhino's
    // JavaScript string conversion.
    return object == null ? null : ScriptRuntime.toString(object);
  }

  /**
   * Convenience method to initialize an ArrayBuffer from byte data.
   *
   * @param data data to initialize ArrayBuffer with
   * @param scope Scriptable object to construct ArrayBuffer from
   * @return a new NativeArrayBuffer
   */
  public static NativeArrayBuffer initArrayBuffer(byte[] data, Scriptable scope) {
    // Builds an ArrayBuffer of exactly data.length bytes through the script's own constructor,
    // then copies the data into its backing array; empty data gives a zero-length buffer.
    NativeArrayBuffer arrayBuffer = (NativeArrayBuffer) construct("ArrayBuffer", scope, data.length);
    System.arraycopy(data, 0, arrayBuffer.getBuffer(), 0, data.length);
    return arrayBuffer;
  }
    
  /**
   * Convenience method to construct Javascript objects.
   * Provides an easier way to construct objects (without much Rhino code). 
   *
   * @param name Javascript name of the object to construct (e.g. <code>Image</code>). 
   * @param scope Scriptable object that constructed objects will be attached to
   * @param args arguments to pass to the constructor (if any).
   * @return a new object (instance of given Javascript object)
   */
  public static Object construct(String name, Scriptable scope, Object... args) {
    // The constructor is looked up on the top-level scope, not on the given scope, and runs with
    // the Context bound to the current thread; a name whose value is not a Function fails the
    // cast.
    Scriptable toplevel = ScriptableObject.getTopLevelScope(scope);
    Function constructorFunction = (Function) ScriptableObject.getProperty(toplevel, name);
    return constructorFunction.construct(Context.getCurrentContext(), toplevel, args);
  }
}
