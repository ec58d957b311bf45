/*
 * Turns a request's callback definitions into one CallbackTask per START, FINISH or PROGRESS type
 * and drives those tasks over a conversion job's life. start records the job and log, logs setup
 * errors, sends START and a first PROGRESS, and passes the PROGRESS task to a CallbackCaller
 * running on a one-thread executor. Each send goes through submitCallback, which builds a payload,
 * has the task deliver the event, and stores the Future the caller returns. stop sends FINISH,
 * waits for every pending Future, then tears down the caller and executor and resets all tasks.
 * When callbacks exist, start must precede stop, because both read the job.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;
import com.dallator.pdfreactor.webservice.workers.CallbackCaller;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CallbackManager {

    private static final String errorMessageFormat = "Error in callback '%s'";

    /**
     * Filled with the callback type and the HTTP status code, e.g. "Callback 'FINISH' responded
     * with status code 200".
     */
    private static final String statusMessageFormat = "Callback '%s' responded with status code %s";

    /**
     * Lower bound for PROGRESS intervals, so a requested interval of 0 or below becomes 1.
     */
    private static final long minInterval = 1;

    /**
     * Holds one task per type; a repeated type in the input replaces the earlier task. It is null
     * when the no-argument constructor is used or null was passed.
     */
    private final Map<WebserviceData.CallbackType, CallbackTask> callbacksByType;

    /**
     * Non-null only when at least one task exists; every Future stored by submitCallback comes
     * from it.
     */
    private final CallbackCaller progressMonitor;

    private final ExecutorService executor;

    private WebserviceLog log;

    /**
     * Set by start and cleared by stop. notifyStart and notifyFinish dereference it, so they need
     * start to have run.
     */
    private ConversionTask job;

    public CallbackManager(WebserviceData.Callback... callbacks) {
        if (callbacks != null) {
            callbacksByType = new HashMap<WebserviceData.CallbackType, CallbackTask>();
            CallbackFactory factory = new CallbackFactory(this);
            for (WebserviceData.Callback callback : callbacks) {
                // Types other than START, FINISH and PROGRESS match no case and get no task.
                switch (callback.getType()) {
                    case START:
                    case FINISH:
                        callbacksByType.put(callback.getType(), factory.createTask(callback));
                        break;
                    case PROGRESS:
                        callbacksByType.put(callback.getType(), factory.createTask(callback, Math.max(callback.getInterval(), minInterval)));
                        break;
                }
            }
        } else {
            callbacksByType = null;
        }
        // The executor and caller exist only if a task was created; otherwise getCallback finds
        // nothing and no method ever reaches them.
        if (callbacksByType != null && callbacksByType.size() > 0) {
            executor = Executors.newFixedThreadPool(1);
            progressMonitor = new CallbackCaller(ServiceContext.getConfiguration());
            // The caller is submitted to the single pool thread; stop destroys it and shuts the
            // pool down.
            executor.submit(progressMonitor);
        } else {
            executor = null;
            progressMonitor = null;
        }
    }

    /**
     * Creates a manager with no tasks, so start and stop send nothing and stop only clears job and
     * log.
     */
    public CallbackManager() {
        callbacksByType = null;
        executor = null;
        progressMonitor = null;
    }

    public WebserviceLog getLog() {
        return log;
    }

    public synchronized void start(ConversionTask job, WebserviceLog log) {
        if (callbacksByType != null) {
            this.log = log;
            this.job = job;
            for (CallbackTask callback : callbacksByType.values()) {
                // Setup problems a task recorded, such as an unsupported content type, go to the
                // job log before anything is sent.
                if (callback.getErrorMessage() != null) {
                    logCallbackError(callback);
                }
            }
            // START and the first PROGRESS are delivered on this thread before the PROGRESS task
            // is also handed to the caller.
            notifyStart();
            CallbackTask progress = getCallback(WebserviceData.CallbackType.PROGRESS);
            if (progressMonitor != null && progress != null) {
                progressMonitor.submit(progress);
            }
        }
    }

    public synchronized void stop() {
        // PROGRESS is withdrawn from the caller before FINISH is sent.
        if (progressMonitor != null) {
            progressMonitor.remove(getCallback(WebserviceData.CallbackType.PROGRESS));
        }
        notifyFinish();
        // Passing stopping=true makes each task's complete wait for its pending Future without
        // resending interval callbacks.
        awaitCallbacks(true);
        if (progressMonitor != null) {
            progressMonitor.destroy();
        }
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Exception ignored) {
            }
        }
        // Tasks are reset and the map emptied, so a second stop finds no callbacks and sends
        // nothing.
        if (callbacksByType != null) {
            for (CallbackTask callback : callbacksByType.values()) {
                if (callback != null) {
                    callback.reset();
                }
            }
            callbacksByType.clear();
        }
        job = null;
        log = null;
    }

    public synchronized OutputStream getOutputStream() {
        return null;
    }

    public void notifyStart() {
        CallbackTask callback = getCallback(WebserviceData.CallbackType.START);
        if (callback != null) {
            // START carries no fault, while the initial PROGRESS carries the job's current fault.
            submitCallback(job.getId().toString(), null, job, callback);
        }
        // send initial progress
        callback = getCallback(WebserviceData.CallbackType.PROGRESS);
        if (callback != null) {
            submitCallback(job.getId().toString(), job.getFault(), job, callback);
        }
    }

    public void notifyFinish() {
        // send finish
        CallbackTask callback = getCallback(WebserviceData.CallbackType.FINISH);
        if (callback != null) {
            submitCallback(job.getId().toString(), job.getFault(), job, callback);
        }
    }

    /**
     * Blocks while holding this manager's lock until every task with a pending Future has
     * completed; each complete logs the outcome and releases the connection.
     */
    private synchronized void awaitCallbacks(boolean stopping) {
        if (callbacksByType != null) {
            for (CallbackTask callback : callbacksByType.values()) {
                if (callback != null && callback.getFuture() != null) {
                    synchronized (callback) {
                        callback.complete(stopping);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no map or no task of that type; callers use this to skip sending.
     */
    private CallbackTask getCallback(WebserviceData.CallbackType type) {
        if (callbacksByType != null) {
            CallbackTask callbackTask = callbacksByType.get(type);
            if (callbackTask != null) {
                return callbackTask;
            }
        }
        return null;
    }

    private void logCallbackError(CallbackTask callback) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(errorMessageFormat, callback.getType()));
        builder.append(": ");
        builder.append(callback.getErrorMessage());
        // The message is dropped when start was given no log, or after stop has cleared it.
        if (getLog() != null) {
            getLog().addRecord(new LogRecord(Level.WARNING, builder.toString()));
        }
    }

    /**
     * Creates the event through the service's event factory and has the task deliver it at once,
     * which opens the HTTP connection, writes the body and reads the status.
     */
    private synchronized void fireEvent(String jobId, WebserviceFault fault, Object payload, CallbackTask task) throws Exception {

        CallbackEvent event = ServiceContext.getInstance().getEventFactory().createCallbackEvent(jobId, payload, fault, task);
        task.deliver(event, job);
    }

    /**
     * Locks the manager first and then the task, the same order awaitCallbacks uses. Any exception
     * from building the payload, creating the event or submitting returns null and leaves the
     * task's previous Future in place.
     */
    public synchronized Future<CallbackResponse> submitCallback(String jobId, WebserviceFault fault, ConversionTask job, CallbackTask task) {
        synchronized (task) {
            try {
                fireEvent(jobId, fault, buildPayload(task, job), task);
                task.setFuture(progressMonitor.submit(task));
                return task.getFuture();
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * TEXT tasks get a bare string: the progress percentage for PROGRESS (42 becomes "42") and the
     * job id for START and FINISH. Other content types get a WebserviceInfo from the task factory,
     * holding progress data for PROGRESS and job info otherwise, stamped with the callback URL.
     */
    private Object buildPayload(CallbackTask task, ConversionTask job) {
        WebserviceInfo info = null;
        switch (task.getType()) {
            case PROGRESS:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return String.valueOf(ServiceContext.getConfiguration().getConversionManager().getTaskFactory().getProgressPercent(job));
                } else {
                    info = ServiceContext.getConfiguration().getConversionManager().getTaskFactory().getProgress(job);
                }
                break;
            case START:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return job.getId().toString();
                } else {
                    info = ServiceContext.getConfiguration().getConversionManager().getTaskFactory().getInfo(job);
                }
                break;
            case FINISH:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return job.getId().toString();
                } else {
                    info = ServiceContext.getConfiguration().getConversionManager().getTaskFactory().getInfo(job);
                }
                break;
        }
        if (info != null) {
            info.setCallbackUrl(task.getUrl());
        }
        return info;
    }

    /**
     * Logs at FINE. For example, FINISH, 200 and "ok" give "Callback 'FINISH' responded with
     * status code 200: ok"; a null message omits the colon part.
     */
    public void logStatus(WebserviceData.CallbackType type, int statusCode, String statusMessage) {
        String typeName = type.name();
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(statusMessageFormat, typeName, statusCode));
        if (statusMessage != null) {
            builder.append(": ");
            builder.append(statusMessage);
        }
        if (getLog() != null) {
            getLog().addRecord(new LogRecord(Level.FINE, builder.toString()));
        }
    }

    public void logError(WebserviceData.CallbackType type, Exception ex) {
        // Status code 0 and a null message select the error format followed by the exception's
        // class and message.
        logFailure(type, ex, 0, null);
    }

    /**
     * A positive status code picks the status format, otherwise the error format. A non-null
     * statusMessage is appended as is. Otherwise ex must be non-null, since its simple class name
     * and message are used, e.g. "Error in callback 'START' (ConnectException): Connection
     * refused". Logged at WARNING.
     */
    public void logFailure(WebserviceData.CallbackType type, Exception ex, int statusCode, String statusMessage) {
        String typeName = type.name();
        StringBuilder builder = new StringBuilder();
        if (statusCode > 0) {
            builder.append(String.format(statusMessageFormat, typeName, statusCode));
        } else {
            builder.append(String.format(errorMessageFormat, typeName));
        }
        if (statusMessage != null) {
            builder.append(": ");
            builder.append(statusMessage);
        } else {
            builder.append(" (");
            builder.append(ex.getClass().getSimpleName());
            builder.append("): ");
            builder.append(ex.getMessage());
        }
        if (getLog() != null) {
            getLog().addRecord(new LogRecord(Level.WARNING, builder.toString()));
        }
    }
}
