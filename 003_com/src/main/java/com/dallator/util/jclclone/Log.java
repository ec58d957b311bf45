/*
 * Declares a logging API with six severity levels, trace through fatal. Each level has a
 * message-only call, a message-plus-throwable call and an enabled check. Messages are typed
 * Object, so any instance can be passed. LogImpl, which LogFactory returns, implements it.
 */
package com.dallator.util.jclclone;

/**
 * Limited log interface without dependency on Apache JCL.
 */
public interface Log {

    public abstract void trace(Object message);

    public abstract void trace(Object message, Throwable throwable);

    /**
     * Lets callers skip building a costly message; in LogImpl every level but fatal shares one
     * verbose check.
     */
    public abstract boolean isTraceEnabled();

    public abstract void debug(Object message);

    public abstract void debug(Object message, Throwable throwable);

    public abstract boolean isDebugEnabled();

    public abstract void info(Object message);

    public abstract void info(Object message, Throwable throwable);

    public abstract boolean isInfoEnabled();

    public abstract void warn(Object message);

    public abstract void warn(Object message, Throwable throwable);

    public abstract boolean isWarnEnabled();

    public abstract void error(Object message);

    public abstract void error(Object message, Throwable throwable);

    public abstract boolean isErrorEnabled();

    public abstract void fatal(Object message);

    public abstract void fatal(Object message, Throwable throwable);

    public abstract boolean isFatalEnabled();

}
