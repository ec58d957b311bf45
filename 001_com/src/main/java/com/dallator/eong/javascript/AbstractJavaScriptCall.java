package com.dallator.eong.javascript;

import com.dallator.eong.Editor;
import com.dallator.eong.util.SingleThreadExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

/**
 * <p>
 * The base class for an asynchronous JavaScript call. Provides for pending task
 * handling and provides an execution thread separate from the incoming thread.
 * The incoming thread posts input to the pending task. If no pending task
 * exists a new task is created and scheduled on the Swing event dispatch thread.
 * <p/>
 * When the pending task runs it computes the call arguments and hands an
 * {@link com.dallator.eong.javascript.AbstractJavaScriptCall.Invocation} to the
 * {@link com.dallator.eong.util.SingleThreadExecutor}, which then calls
 * {@link com.dallator.eong.javascript.JavaScriptManager} and calls the JavaScript.</p>
 */
public abstract class AbstractJavaScriptCall<A> {

    /**
     * Each attach creates a new executor, and detach shuts it down. Between the two, invocations
     * run one at a time on that executor.
     */
    private SingleThreadExecutor executor = null;
    /**
     * Holds the task that has been scheduled but not yet run. Posts made in the meantime are fed
     * into it instead of scheduling another.
     */
    private Computation<A, ?> pendingTask = null;
    private JavaScriptManager scriptManager;
    private Editor editor = null;
    private String functionName;
    private boolean waitForResult = true;

    public AbstractJavaScriptCall(String functionName, boolean waitForResult) {
        this.functionName = functionName;
        this.waitForResult = waitForResult;
    }

    public AbstractJavaScriptCall(String functionName) {
        this(functionName, true);
    }


    public void attach(Editor editor) {
        // Detaching first means a repeated attach drops the old executor and any pending task
        // instead of leaving them running.
        detach();
        this.executor = new SingleThreadExecutor();
        // The manager is read once here. Invocations use it without checking for null, so a
        // manager released elsewhere gives calls that return null.
        this.scriptManager = editor.getJavaScriptManager();
        this.editor = editor;
    }

    public void detach() {
        this.pendingTask = null;
        this.scriptManager = null;
        this.editor = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized void post(A input) {
        // Only the first post after a run creates and schedules a task. Later posts only add
        // input, so a burst of posts ends in a single JavaScript call.
        boolean startTask = pendingTask == null;
        if (startTask) {
            pendingTask = createTask();
        }

        // Input is processed before the task is scheduled, so the task never runs without the
        // input that created it.
        pendingTask.process(input);

        if (startTask) {
            // The task runs on the Swing event dispatch thread. The JavaScript call itself happens
            // later, on the executor.
            SwingUtilities.invokeLater(pendingTask);
        }
    }

    protected abstract Computation<A, ?> createTask();

    protected Computation<A, ?> getPendingTask() {
        return pendingTask;
    }

    public boolean hasPendingTask() {
        return pendingTask != null;
    }

    public Editor getEditor() {
        return editor;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isWaitForResult() {
        return waitForResult;
    }

    public abstract class Computation<I, O> implements Runnable {

        public abstract void process(I input);

        protected abstract O compute();

        protected Invocation<O> createInvocation() {
            O returnValue = compute();
            // When compute returns null, no invocation is made and nothing is sent to JavaScript.
            return returnValue != null ? new Invocation<O>(returnValue) : null;
        }

        public void run() {
            // When there is no editor or it is inactive, the task does nothing and pendingTask is
            // not cleared. Further posts then only add input and schedule nothing until detach or
            // attach resets it.
            if (editor != null && editor.isActive()) {
                // The task is cleared before compute, so a post that arrives while computing
                // waits and then starts a new task instead of being lost.
                Invocation<O> invocation;
                synchronized (AbstractJavaScriptCall.this) {
                    pendingTask = null;
                    invocation = createInvocation();
                }
                if (invocation != null) {
                    executor.execute(invocation);
                }
            }
        }
    }

    public class Invocation<D> implements Runnable {

        private D arguments;

        public Invocation(D arguments) {
            this.arguments = arguments;
        }

        public void run() {
            // Runs on the single-thread executor. When waitForResult is set, each invocation
            // blocks until its call completes, so calls reach the page strictly one after another.
            Future<Object> returnValue = scriptManager.call(functionName, arguments);

            try {
                awaitResult(returnValue);
            } catch (InterruptedException e) {
                if (editor != null && editor.getLogger() != null) {
                    editor.getLogger().finest(e.getMessage());
                }
            } catch (ExecutionException e) {
                editor.getLogger().finer(e.getMessage());
            }
        }

        protected void awaitResult(final Future<Object> returnValue) throws InterruptedException, ExecutionException {
            // When waitForResult is off, the next invocation can start before this call has
            // finished.
            if (waitForResult) {
                returnValue.get();
            }
        }
    }
}
