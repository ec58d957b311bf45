/*
 * Converts failures raised while scripts run into the converter's own exception types, and
 * refreshes the PDF provider once the engine finishes. Some failures only cause a log entry, while
 * others escape as a timeout, an internal error, a termination or an invalid resource.
 */
package com.dallator.pdfreactor.javascript;

import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.InvalidResourceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.Exceptions.TimeoutException;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.TimeoutManager;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.xml.core.bom.publicjsapi.RoProvider;
import com.dallator.xml.core.javascript.JsInitException;
import com.dallator.xml.core.javascript.JsTerminationException;
import com.dallator.xml.core.javascript.ScriptProcessor;
import com.dallator.xml.core.javascript.TerminationReason;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.URLStreamHandler;

public class PdfReactorJavaScriptProcessor extends ScriptProcessor {

    public PdfReactorJavaScriptProcessor(ViewRoot root, URLStreamHandler urlStreamHandler) {
        super(root, urlStreamHandler);
    }

    @Override
    protected void rethrowException(Exception e) throws Exception {
        if (e instanceof JsTerminationException) {
            JsTerminationException jsTE = (JsTerminationException) e;
            if (jsTE.getReason().isInternal()) {
                if (jsTE.getReason() == TerminationReason.STATEMENT_LIMIT) {
                    throw new TimeoutException(e.getMessage(), "JavaScript Processing");
                }
                if (jsTE.getReason() == TerminationReason.INITIALIZATION || jsTE.getReason() == TerminationReason.LAYOUT) {
                    throw new InternalException(e.getMessage());
                }
            }
            if (getJsSettings().isTerminateOnUncaught()) {
                throw new TerminationException(e.getMessage());
            }
        } else if (e instanceof JsInitException) {
            // The cause is attached when there is one.
            if (e.getCause() != null) {
                throw new InternalException(e.getMessage(), e.getCause());
            }
            throw new InternalException(e.getMessage());
        } else {
            TimeoutManager.TimeoutTask task = getTimeoutTask();
            // A PDFreactorException raised after the timeout task has aborted is reported as a
            // timeout rather than a script error.
            if (e instanceof PDFreactorException && (task != null) && task.hasAborted()) {
                getViewRoot().getLog().error(task.getAbortedMessage());
                throw new TimeoutException(task.getExceptionMessage(), getTimeoutTask().getName());
            }
            // Other exceptions are logged, and they stop processing only when
            // terminate-on-uncaught is set.
            getViewRoot().getLog().throwable(e, "Error during JavaScript processing via GraalJS");
            if (getJsSettings().isTerminateOnUncaught()) {
                throw new TerminationException(e.getMessage());
            }
        }
    }

    @Override
    protected void rethrowError(Error e) throws Exception, Error {
        // Missing GraalJS libraries, or a Java runtime older than 17, result in a warning and the
        // error is swallowed. Every other error goes to the parent class.
        if (e instanceof NoClassDefFoundError && !LibraryToolkit.isAvailable(LibraryToolkit.Lib.GRAALJSRO)) {
            getViewRoot().getLog().warn("JavaScript processing failed: GraalJS dependencies are not available.");
        } else if (e instanceof UnsupportedClassVersionError && ClassNames.getJavaMajorVersion() < 17) {
            getViewRoot().getLog().warn("JavaScript processing failed: GraalJS requires Java 17 or newer.");
        } else {
            super.rethrowError(e);
        }
    }

    @Override
    protected void handleException(Exception e, boolean fatal) throws Exception {
        if (fatal) {
            TimeoutManager.TimeoutTask task = getTimeoutTask();
            if ((task != null) && task.hasAborted()) {
                getViewRoot().getLog().error(task.getAbortedMessage());
                throw new TimeoutException(task.getExceptionMessage(), task.getName());
            }
            throw e;
        }

        getViewRoot().getLog().throwable(e, "Error during JavaScript processing");
        throw new InvalidResourceException("Error during JavaScript processing: " + TextUtils.describeExceptionWith(e, false, ": "));
    }

    @Override
    protected void onRhinoFinished(RoProvider roProvider) {
        if (roProvider instanceof RoPDFreactorProvider) {
            ((RoPDFreactorProvider)roProvider).refresh();
        }
    }
}
