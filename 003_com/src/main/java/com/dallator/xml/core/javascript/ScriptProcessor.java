/*
 * Runs a view's JavaScript through one of two engines and returns the exported value and whether
 * processing completed. GraalJS is the default, and Rhino runs only when the settings ask for it.
 * Callers configure the processor through chained setters, settings included, then call process.
 * The Graal path runs the before-scripts, attaches the document, then runs the after-scripts
 * inside one host, checking between steps whether a terminating exception has been supplied; the
 * Rhino path hands the work to JsToolkit. Protected hooks let subclasses decide how failures and
 * the end of Rhino processing are handled.
 */
package com.dallator.xml.core.javascript;

import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.TimeoutManager;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.javascript.objects.ro.Ro;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.function.Supplier;

public class ScriptProcessor  {

  /**
   * processGraal only uses this to choose which log messages to write.
   */
  protected static final int MIN_JAVA_VERSION = 17;

  // input
  private final ViewRoot viewRoot;
  private final URLStreamHandler urlHandler;
  private List<JSScriptInfo> userScriptsBefore = null;
  private List<JSScriptInfo> userScriptsAfter = null;
  private JsSettings jsSettings = null;
  private Supplier<TerminationReason> terminationSupplier = null;
  private Supplier<DallaTorException> terminatingExceptionSupplier = null;
  private TimeoutManager.TimeoutTask timeoutTask = null;
  private Ro ro = null;
  private RoProvider roProvider = null;

  public ScriptProcessor(final ViewRoot viewRoot) {
    this(viewRoot, null);
  }

  public ScriptProcessor(final ViewRoot viewRoot, final URLStreamHandler urlHandler) {
    this.viewRoot = viewRoot;
    // A null handler falls back to the view root's own handler; runUserScripts uses it to resolve
    // script URIs.
    this.urlHandler = urlHandler != null ? urlHandler : viewRoot.getUrlStreamHandler();
  }

  public final ViewRoot getViewRoot() {
    return viewRoot;
  }

  public final URLStreamHandler getUrlHandler() {
    return urlHandler;
  }

  public final ScriptProcessor setUserScriptsBefore(final List<JSScriptInfo> userScriptsBefore) {
    this.userScriptsBefore = userScriptsBefore;
    return this;
  }

  public final List<JSScriptInfo> getUserScriptsBefore() {
    return userScriptsBefore;
  }

  public final ScriptProcessor setUserScriptsAfter(final List<JSScriptInfo> userScriptsAfter) {
    this.userScriptsAfter = userScriptsAfter;
    return this;
  }

  public final List<JSScriptInfo> getUserScriptsAfter() {
    return userScriptsAfter;
  }

  public final ScriptProcessor setJsSettings(final JsSettings jsSettings) {
    this.jsSettings = jsSettings;
    return this;
  }

  public final JsSettings getJsSettings() {
    return jsSettings;
  }

  public final ScriptProcessor setTerminationSupplier(final Supplier<TerminationReason> terminationSupplier) {
    this.terminationSupplier = terminationSupplier;
    return this;
  }

  public final Supplier<TerminationReason> getTerminationSupplier() {
    return terminationSupplier;
  }

  public final ScriptProcessor setTerminatingExceptionSupplier(final Supplier<DallaTorException> terminatingExceptionSupplier) {
    this.terminatingExceptionSupplier = terminatingExceptionSupplier;
    return this;
  }

  public final ScriptProcessor setRo(final Ro ro) {
    this.ro = ro;
    return this;
  }

  /**
   * Created lazily for the view root unless setRo supplied one; only the Graal path uses it.
   */
  private Ro getRo() {
    if (ro == null) {
      ro = new Ro(viewRoot);
    }
    return ro;
  }

  /**
   * This overload of setRo takes the provider used by the Rhino path and leaves any Ro set above
   * untouched.
   */
  public final ScriptProcessor setRo(final RoProvider roProvider) {
    this.roProvider = roProvider;
    return this;
  }

  private RoProvider getRoProvider() {
    if (roProvider == null) {
      roProvider = new RoProvider(viewRoot);
    }
    return roProvider;
  }

  public final ScriptProcessor setTimeoutTask(final TimeoutManager.TimeoutTask timeoutTask) {
    this.timeoutTask = timeoutTask;
    return this;
  }

  public final TimeoutManager.TimeoutTask getTimeoutTask() {
    return timeoutTask;
  }

  public boolean isGraalJs() {
    // Only an explicit RHINO choice selects Rhino; missing settings or a missing engine choice
    // both mean GraalJS.
    return jsSettings == null || jsSettings.getJavaScriptEngine() == null || jsSettings.getJavaScriptEngine() != JsSettings.JavaScriptEngine.RHINO;
  }

  public ProcessResult process() throws Exception {
    if (isGraalJs()) {
      return processGraal();
    } else {
      return processRhino();
    }
  }

  /**
   * Throws whatever the supplier returns, so a caller can stop processing between steps; with no
   * supplier or a null result, nothing happens.
   */
  protected void checkTermination() throws Exception {
    final DallaTorException ex = terminatingExceptionSupplier != null ? terminatingExceptionSupplier.get() : null;
    if (ex != null) {
      throw ex;
    }
  }
  
  protected ProcessResult processGraal() throws Exception {

    final ProcessResult result = new ProcessResult();
    
    // Only HTML documents are processed; any other document yields an empty result with completed
    // false, before the settings are read.
    if (!(viewRoot.getDocument() instanceof HTMLDocumentImpl)) {
      return result;
    }
    
    // jsSettings must have been set by now; with hideRo, the host gets no Ro.
    final Ro ro = jsSettings.isHideRo() ? null : getRo();
    if (jsSettings.isNoLayout()) {
      JsToolkit.addNonUpdateViewRoot(viewRoot);
    }
    // The timeout task is cancelled at the end only when the settings give a positive timeout;
    // otherwise cancel receives null.
    TimeoutManager.TimeoutTask tt = jsSettings.getTimeout() > 0 ? timeoutTask : null;

    if (ClassNames.javaVersion() >= MIN_JAVA_VERSION && LibraryToolkit.isAvailable(LibraryToolkit.Lib.GRAALJSRO)) {
      viewRoot.getLog().info("Processing JavaScript via GraalJS " + jsSettings.getModString());
    }
    // Automatic view updates stay off while scripts run and are switched back on only when
    // processing returns normally.
    JsToolkit.setViewRootAutoUpdate(false, viewRoot);
    
    DocumentScriptHost host = null;
    try (DocumentScriptHost _host = new DocumentScriptHost(viewRoot, ro, terminationSupplier, jsSettings)) {
      // The outer variable keeps the host reachable in finally, where isActive is read after
      // try-with-resources has already closed it.
      host = _host;
      checkTermination();

      // run pre-user-scripts
      runUserScripts(userScriptsBefore, true, _host);
      checkTermination();

      // attach the document
      _host.attachDocument();
      checkTermination();
      
      // run post-user-scripts
      runUserScripts(userScriptsAfter, false, _host);
      checkTermination();

      // When the host has no context, export stays null, and the absence of scripts is logged only
      // if GraalJS is usable.
      if (_host.getContext() != null) {
        result.export = _host.getContext().getExports();
        
        viewRoot.getLog().info("JavaScript processing finished.");

        // debug
        viewRoot.getLog().debug(_host.getContext().getEngine().getStats().toString());
      } else if (ClassNames.javaVersion() >= MIN_JAVA_VERSION && LibraryToolkit.isAvailable(LibraryToolkit.Lib.GRAALJSRO)) {
        viewRoot.getLog().info("No scripts were found.");
      }
    } catch (Exception ex) {
      // By default both hooks rethrow, so finally still cancels the timeout but view updates are
      // not re-enabled.
      rethrowException(ex);
    } catch (Error err) {
      rethrowError(err);
    } finally {
      if (host != null) {
        result.completed = host.isActive();
      }
      TimeoutManager.cancel(tt);
    }
    // Termination is checked again once the host is closed, and once more after updates are
    // switched back on.
    checkTermination();
    // re-enable automatic updates of the view root
    JsToolkit.setViewRootAutoUpdate(true, true, viewRoot);
    checkTermination();

    return result;
  }

  /**
   * Evaluates each script under a label such as "user script [module before:2, lib.js]", adding
   * the resolved URL when it differs from the URI as written. The counter counts every entry,
   * skipped ones too. finish runs once after the loop whenever the list is non-empty, even if
   * nothing was evaluated.
   */
  private void runUserScripts(final List<JSScriptInfo> scripts, final boolean before, final DocumentScriptHost host) {
    if (!CollectionUtils.isNullOrEmpty(scripts)) {
      int i = 0;
      for (final JSScriptInfo info : scripts) {
        
        final StringBuilder sb = new StringBuilder(128);
        sb.append("user script [");
        if (info.getType() == JSScriptInfo.JSScriptType.MODULE) {
          sb.append("module ");
        } else if (info.getType() == JSScriptInfo.JSScriptType.IMPORTMAP) {
          sb.append("importmap ");
        }
        
        sb.append(before ? "before" : "after");
        sb.append(":");
        sb.append(++i);

        String src = info.getContent();
        // Inline content wins; only a script without it is loaded, by resolving its URI against
        // the document's base URI in an untrusted SCRIPT context. A failed load is logged as a
        // resource warning and the script is skipped.
        if (TextUtils.isEmpty(src) && !TextUtils.isEmpty(info.getUri())) {
          // no inline content: load the script from its URI
          try {
            final URL sourceUrl = SecurityContext.untrusted().withResourceType(ResourceType.SCRIPT).newURL(
                ((HTMLDocumentImpl)viewRoot.getModel().getDocument()).getBaseURI(), info.getUri(), urlHandler);
            src = ResourceIo.readUrlText(sourceUrl, "UTF-8");
            sb.append(", ");
            sb.append(info.getUri());
            if (!info.getUri().equals(sourceUrl.toExternalForm())) {
              sb.append(", ");
              sb.append(sourceUrl.toExternalForm());
            }
          } catch (IOException e) {
            viewRoot.getLog().resourceWarning(
                ResourceType.SCRIPT,
                "User script \"" + info.getUri() + "\" could not be loaded",
                info.getUri(),
                e
                );
          }
        }
            
        if (!TextUtils.isEmpty(src)) {
          sb.append("]");
          host.evaluateScript(src, sb.toString(), info.getUri(), info.getType());
          
        }
      }
      host.finish();
    }
  }

  protected void rethrowException(final Exception ex) throws Exception {
    throw ex;
  }

  protected void rethrowError(final Error err) throws Exception, Error {
    throw err;
  }
  
  /**
   * Unlike the Graal path, this one neither checks the document type nor switches view updates
   * off; JsToolkit runs the scripts and reports completion.
   */
  protected ProcessResult processRhino() throws Exception {
    final ProcessResult result = new ProcessResult();
    final RoProvider roProvider = jsSettings.isHideRo() ? null : getRoProvider();
    final Log log = viewRoot.getLog();
    log.info("Processing JavaScript " + jsSettings.getModString());
    TimeoutManager.TimeoutTask tt = jsSettings.getTimeout() > 0 ? timeoutTask : null;
    
    try {
      // A script failure is held back so the termination check runs first; with the default hooks,
      // a termination exception wins and the script failure is dropped.
      Exception ex = null;
      try {
        result.completed = JsToolkit.processJavaScript(
            viewRoot,
            userScriptsBefore,
            userScriptsAfter,
            jsSettings,
            roProvider,
            urlHandler
            );

        if (roProvider != null) {
          result.export = roProvider.getExportAsString();
        }
      } catch(final Exception e) {
        ex = e;
      }

      try {
        checkTermination();
      } catch (Exception e) {
        // checkFailed true marks a failed termination check, and false a failure from the scripts
        // themselves.
        handleException(e, true);
      }
      
      if (ex != null) {
        handleException(ex, false);
      }
    } finally {
      // remove process timeout task
      TimeoutManager.cancel(tt);
    }
    log.debug("Finished processing JavaScript");

    // Reached only when no exception escaped; subclasses can act on the provider here.
    onRhinoFinished(roProvider);
    
    return result;
  }

  protected void handleException(final Exception ex, final boolean checkFailed) throws Exception {
    throw ex;
  }
  
  protected void onRhinoFinished(RoProvider roProvider) {
    // does nothing
  }

  // --------------------------------------------------------------------------
  
  public static class ProcessResult {
    private String export = null;
    private boolean completed = false;
    
    /**
     * Private, so only ScriptProcessor creates results and fills their fields; export stays null
     * and completed false unless processing sets them.
     */
    private ProcessResult() {
    }

    public String getExport() {
      return export;
    }

    public boolean isCompleted() {
      return completed;
    }
    
  }
}
