/*
 * Reports a window's progress on the taskbar through java.awt.Taskbar, which is looked up by
 * reflection so the class still loads on runtimes without that API. The first setState or setValue
 * call runs initialize once, caching the two setter methods and the five state constants. The
 * taskbar field stays null unless the platform supports both window progress features, and while
 * it is null both setters do nothing. Each setter also skips a value equal to the last one sent.
 * showFallback drives a separate TaskbarBadge and does not depend on the reflective setup.
 */
package com.dallator.util.awt;

import com.dallator.util.ClassNames;

import java.awt.Color;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides a wrapper facility for Java-dependent progress functions.
 * <p>
 * The taskbar progress API is available starting with Java 9 and is
 * accessed via reflection, so this class can also be used with older versions.
 *
 */
public final class TaskbarProgress {
    /**
     * Set before the lookup begins, so a failed lookup is not retried.
     */
    private boolean initialized;
    private Method setProgressStateMethod;
    private Method setProgressValueMethod;
    private Object offState;
    private Object normalState;
    private Object pausedState;
    private Object indeterminateState;
    private Object errorState;
    /**
     * Becomes non-null only after every method and constant was found, so the setters test this
     * field alone.
     */
    private Object taskbar;

    /**
     * Enumeration of progress indicator states.
     */
    public enum ProgressState {
        OFF,
        NORMAL,
        PAUSED,
        INDETERMINATE,
        ERROR
    }

    /**
     * Sentinels meaning nothing has been sent yet: the first state always goes through, but a
     * first setValue(-1) is skipped.
     */
    private int progressValue = -1;
    private ProgressState progressState = null;

    private final Window window;

    private TaskbarBadge fallbackProgress;

    public TaskbarProgress(Window window) {
	if (window == null) {
	    throw new IllegalArgumentException("window may not be null");
	}
	this.window = window;
    }

    public void setState(ProgressState state) {
	if (state == null) {
	    throw new IllegalArgumentException("state may not be null");
	}
	initialize();
	// Repeating the current state makes no reflective call.
	if (taskbar == null || state == progressState) {
	    return; // nothing to do
	}
	progressState = state;
	try {
	    setProgressStateMethod.invoke(taskbar, window, stateObject(state));
	} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
	    new RuntimeException(e);
	}
    }

    public void setValue(int value) {
	initialize();
	// Repeating the last value makes no call, and any int is passed on without a range check.
	if (taskbar == null || value == progressValue) {
	    return; // nothing to do
	}
	progressValue = value;
	try {
	    setProgressValueMethod.invoke(taskbar, window, value);
	} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
	    new RuntimeException(e);
	}
    }

    public void showFallback(int count, Color background, Color foreground) {
	// The badge is created lazily and only for a positive count; once it exists, every count,
	// including zero, is passed to it.
	if (fallbackProgress == null) {
	    if (count <= 0) {
		return; // do not create for zero count
	    }
	    fallbackProgress = new TaskbarBadge(window);
	}
	fallbackProgress.setCount(count, background, foreground);
    }

    private void initialize() {
	if (initialized) {
	    return; // nothing to do
	}
	initialized = true;
	// Before Java 9 the classes below do not exist, so the lookup is skipped and taskbar stays
	// null.
	if (ClassNames.javaVersion < 9) {
	    return;  // does not support progress on taskbar/dock
	}

	try {
	    Class<?> taskbarClass = Class.forName("java.awt.Taskbar");
	    Class<?> taskbarFeature = Class.forName("java.awt.Taskbar$Feature");
	    Class<?> taskbarState = Class.forName("java.awt.Taskbar$State");
	    Method isTaskbarSupportedMethod = taskbarClass.getMethod("isTaskbarSupported");
	    Method getTaskbarMethod = taskbarClass.getMethod("getTaskbar");
	    Method isSupported = taskbarClass.getMethod("isSupported", taskbarFeature);

	    if ((Boolean) isTaskbarSupportedMethod.invoke(null)) {
		Object tb = getTaskbarMethod.invoke(null);
		// Both the state feature and the value feature must be supported, otherwise nothing is
		// cached.
		if ((Boolean) isSupported.invoke(tb, taskbarFeature.getField("PROGRESS_STATE_WINDOW").get(null))
			&& (Boolean) isSupported.invoke(tb, taskbarFeature.getField("PROGRESS_VALUE_WINDOW").get(null))) {
		    setProgressStateMethod = taskbarClass.getMethod("setWindowProgressState", Window.class, taskbarState);
		    setProgressValueMethod = taskbarClass.getMethod("setWindowProgressValue", Window.class, int.class);
		    offState = taskbarState.getField("OFF").get(null);
		    normalState = taskbarState.getField("NORMAL").get(null);
		    pausedState = taskbarState.getField("PAUSED").get(null);
		    indeterminateState = taskbarState.getField("INDETERMINATE").get(null);
		    errorState = taskbarState.getField("ERROR").get(null);
		    taskbar = tb;
		}
	    }
	} catch (ClassNotFoundException | NoSuchMethodException | SecurityException
		| IllegalAccessException | IllegalArgumentException | InvocationTargetException
		| NoSuchFieldException e) {
	    new RuntimeException(e);
	}
    }
    
    /**
     * Maps the enum to the matching Taskbar.State constant read in initialize.
     */
    private Object stateObject(ProgressState state) {
	switch (state) {
	case ERROR:
	    return errorState;
	case INDETERMINATE:
	    return indeterminateState;
	case NORMAL:
	    return normalState;
	case OFF:
	    return offState;
	case PAUSED:
	    return pausedState;
	default:
	    return offState;
	}
    }
}
