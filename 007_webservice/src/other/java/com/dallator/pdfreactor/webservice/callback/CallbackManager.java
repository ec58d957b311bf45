/*
 * Coordinates the HTTP callbacks of one conversion. The constructor keeps at most one CallbackTask
 * per type (START, PROGRESS, FINISH), so a later entry of a type replaces an earlier one, and
 * starts a CallbackCaller on one worker thread when any task exists. begin records the conversion
 * and log, fires START and the first PROGRESS event, and hands PROGRESS to the caller. fire writes
 * the event through the task's connection and stores on the task the Future the caller returns.
 * stop fires FINISH, waits on every pending Future, shuts the worker down and releases the tasks;
 * begin must run before any fire method.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.workers.CallbackCaller;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CallbackManager {

    private static final String ERROR_MESSAGE_FORMAT = "Error in callback '%s'";

    private static final String STATUS_MESSAGE_FORMAT = "Callback '%s' responded with status code %s";

    /**
     * Lower bound for PROGRESS intervals, so that 0 or a negative value still yields a repeating
     * task.
     */
    private static final long MIN_INTERVAL = 1L;

    /**
     * A single-thread pool that runs the monitor. Both fields are null whenever no task exists.
     */
    private final ExecutorService executor;
    /**
     * Null only when the constructor got a null array. It is empty when no known type was passed,
     * for example when the constructor is called with no arguments.
     */
    private final Map<WebserviceData.CallbackType, CallbackTask> tasks;
    private final CallbackCaller monitor;

    /**
     * Set by begin and cleared by stop. fireStart, fireFinish and fire read the conversion from
     * here, so calling them before begin fails with a NullPointerException.
     */
    private WebserviceLog log;
    private ConversionTask response;

    public CallbackManager(final WebserviceData.Callback ... callbacks) {
        if (callbacks != null) {
            this.tasks = new HashMap<WebserviceData.CallbackType, CallbackTask>();
            final CallbackFactory factory = new CallbackFactory(this);
            for (WebserviceData.Callback callback : callbacks) {
                // Only the three known types create tasks. Putting into the map by type means a
                // repeated type overwrites the earlier task.
                switch (callback.getType()) {
                    case FINISH:
                        this.tasks.put(callback.getType(), factory.createTask(callback));
                        break;
                    case START:
                        this.tasks.put(callback.getType(), factory.createTask(callback));
                        break;
                    case PROGRESS:
                        // Clamps the requested interval: for example 0 or -5 becomes 1, and 30
                        // stays 30.
                        this.tasks.put(callback.getType(), factory.createTask(callback, Math.max(callback.getInterval().intValue(), MIN_INTERVAL)));
                        break;
                    default:
                }
            }
        } else {
            this.tasks = null;
        }

        // The worker thread and caller exist only when at least one task was created; otherwise
        // stop skips them through their null checks.
        if (this.tasks != null && this.tasks.size() > 0) {
            this.executor = Executors.newFixedThreadPool(1);
            this.monitor = new CallbackCaller(WebserviceRuntime.getConfiguration());
            this.executor.submit(this.monitor);
        } else {
            this.executor = null;
            this.monitor = null;
        }
    }

    /**
     * A manager with no callbacks. begin then does nothing, and stop finds no FINISH task to fire.
     */
    public CallbackManager() {
        this.tasks = null;
        this.executor = null;
        this.monitor = null;
    }

    public WebserviceLog getLog() {
        return this.log;
    }

    /**
     * Does nothing when tasks is null. Tasks whose constructor recorded a content-type fallback
     * are logged as warnings here, because the log only becomes known now.
     */
    public synchronized void begin(final ConversionTask conversion, final WebserviceLog log) {
        if (this.tasks != null) {
            this.log = log;
            this.response = conversion;
            for (CallbackTask task : this.tasks.values()) {
                if (task.getErrorMessage() != null) {
                    logTaskError(task);
                }
            }
            
            fireStart();

            // getTask returns null when no PROGRESS callback was requested, and that null is
            // passed to the caller unchanged.
            this.monitor.submit(getTask(WebserviceData.CallbackType.PROGRESS));
        }
    }

    /**
     * PROGRESS is removed from the caller first so that it is not fired again. FINISH is then
     * fired, and completeTasks waits on each pending Future with skipProgress true, so complete
     * schedules no further PROGRESS event. Only after that are the caller and worker shut down and
     * the tasks released and cleared, which leaves the manager without tasks.
     */
    public synchronized void stop() {
        if (this.monitor != null) {
            this.monitor.remove(getTask(WebserviceData.CallbackType.PROGRESS));
        }

        fireFinish();
        completeTasks(true);

        if (this.monitor != null) {
            this.monitor.destroy();
        }
        if (this.executor != null) {
            try {
                this.executor.shutdownNow();
            } catch (Exception ex) {
                // just run over
            }
        }
        
        if (this.tasks != null) {
            for (CallbackTask task : this.tasks.values()) {
                if (task != null) {
                    task.release();
                }
            }

            this.tasks.clear();
        }

        this.response = null;
        this.log = null;
    }

    public synchronized OutputStream getOutputStream() {
        return null;
    }

    /**
     * Sends START with no fault, then the first PROGRESS event carrying the conversion's current
     * fault.
     */
    public void fireStart() {
        final CallbackTask startTask = getTask(WebserviceData.CallbackType.START);
        if (startTask != null) {
            fire(this.response.getTaskId().toString(), null, this.response, startTask);
        }
        
        final CallbackTask progressTask = getTask(WebserviceData.CallbackType.PROGRESS);
        if (progressTask != null) {
            fire(this.response.getTaskId().toString(), this.response.getFault(), this.response, progressTask);
        }
    }

    public void fireFinish() {
        final CallbackTask finishTask = getTask(WebserviceData.CallbackType.FINISH);
        if (finishTask != null) {
            fire(this.response.getTaskId().toString(), this.response.getFault(), this.response, finishTask);
        }
    }

    /**
     * Only tasks with a stored Future are completed. Holding the task's lock matches the lock fire
     * takes, so completing a task and dispatching a new event on it cannot interleave.
     */
    private synchronized void completeTasks(final boolean skipProgress) {
        if (this.tasks != null) {
            for (final CallbackTask task : this.tasks.values()) {
                if (task != null && task.getFuture() != null) {
                    synchronized (task) {
                        task.complete(skipProgress);
                    }
                }
            }
        }
    }

    /**
     * Returns null both when no tasks exist and when the type was never requested.
     */
    private CallbackTask getTask(final WebserviceData.CallbackType type) {
        if (this.tasks != null) {
            final CallbackTask task = this.tasks.get(type);
            if (task != null) {
                return task;
            }
        }

        return null;
    }

    /**
     * Produces for example "Error in callback 'PROGRESS': Unsupported content type …". The message
     * is dropped when no log is set.
     */
    private void logTaskError(final CallbackTask task) {
        final StringBuilder builder = new StringBuilder();
        builder.append(String.format(ERROR_MESSAGE_FORMAT, task.getCallbackType()));
        builder.append(": ");
        builder.append(task.getErrorMessage());
        if (getLog() != null) {
            getLog().addRecord(new LogRecord(Level.WARNING, builder.toString()));
        }
    }
    
    /**
     * Creates the event through the runtime's event factory. Writing it onto the task opens the
     * connection, adds headers and marshals the body.
     */
    private synchronized void dispatch(final String taskId, final WebserviceFault fault, final Object payload, final CallbackTask callback) throws Exception {
            callback.write(WebserviceRuntime.getInstance().getEventFactory().createCallbackEvent(taskId, payload, fault, callback), this.response);
    }

    /**
     * Writes the request first, then submits the task to the caller, which later runs
     * CallbackTask.call to read the reply. If building, writing or submitting throws, the method
     * returns null, and no new Future is stored on the task.
     */
    public synchronized Future<CallbackResponse> fire(final String taskId, final WebserviceFault fault, final ConversionTask conversion, final CallbackTask callback) {
        synchronized (callback) {
            try {
                dispatch(taskId, fault, buildPayload(callback, conversion), callback);
                callback.setFuture(this.monitor.submit(callback));
                return callback.getFuture();
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * For TEXT content the payload is a plain string: the task id for START and FINISH, or the
     * info provider's progress text for PROGRESS. Other content types get a WebserviceInfo from
     * the info provider with the callback URL set. Any other callback type yields null.
     */
    private Object buildPayload(final CallbackTask task, final ConversionTask conversion) { 
        WebserviceInfo info = null;
        switch (task.getCallbackType()) {
            case FINISH:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return conversion.getTaskId().toString();
                } else {
                    info = WebserviceRuntime.getConfiguration().getConversionManager().getInfoProvider().createFinishInfo(conversion);
                }
                break;
            case START:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return conversion.getTaskId().toString();
                } else {
                    info = WebserviceRuntime.getConfiguration().getConversionManager().getInfoProvider().createStartInfo(conversion);
                }
                break;
            case PROGRESS:
                if (task.getContentType() == WebserviceData.ContentType.TEXT) {
                    return WebserviceRuntime.getConfiguration().getConversionManager().getInfoProvider().createProgressText(conversion);
                } else {
                    info = WebserviceRuntime.getConfiguration().getConversionManager().getInfoProvider().createProgressInfo(conversion);
                }
                break;
            default:
        }
        
        if (info != null) {
            info.setCallbackUrl(task.getUrl());
        }
        
        return info;
    }

    /**
     * Logs at FINE level. For example FINISH with status 200 and body "ok" gives "Callback
     * 'FINISH' responded with status code 200: ok".
     */
    public void logStatus(final WebserviceData.CallbackType type, final int statusCode, final String message) {
        final String typeName = type.name();
        final StringBuilder builder = new StringBuilder();
        builder.append(String.format(STATUS_MESSAGE_FORMAT, typeName, statusCode));
        if (message != null) {
            builder.append(": ");
            builder.append(message);
        }
        if (getLog() != null) {
            getLog().addRecord(new LogRecord(Level.FINE, builder.toString()));
        }
    }

    public void logError(final WebserviceData.CallbackType type, final Exception ex) {
        logError(type, ex, 0, null);
    }

    /**
     * A positive status selects the status message; otherwise the generic error message is used. A
     * non-null message, such as an error body, is appended. Without one the exception's class and
     * message are appended, as in " (SocketTimeoutException): Read timed out", so ex must be
     * non-null in that case.
     */
    public void logError(final WebserviceData.CallbackType type, final Exception ex, final int statusCode, final String message) {
        final String typeName = type.name();
        final StringBuilder builder = new StringBuilder();
        if (statusCode > 0) {
            builder.append(String.format(STATUS_MESSAGE_FORMAT, typeName, statusCode));
        } else {
            builder.append(String.format(ERROR_MESSAGE_FORMAT, typeName));
        }
        if (message != null) {
            builder.append(": ");
            builder.append(message);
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
