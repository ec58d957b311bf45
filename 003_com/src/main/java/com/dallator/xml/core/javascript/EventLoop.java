package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.PolyglotException;
import com.dallator.graalvm.polyglot.Source;
import com.dallator.graalvm.polyglot.SourceSection;
import com.dallator.graalvm.polyglot.Value;
import com.dallator.oracle.truffle.js.runtime.JSInterruptedExecutionException;
import com.dallator.util.Log;
import com.dallator.util.NumberFormatter;
import com.dallator.util.TextUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.bom.script.TerminatedByJavaScriptException;
import com.dallator.xml.core.javascript.convert.TypeConverter;
import com.dallator.xml.core.javascript.objects.ConsoleImpl;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserverManager;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.w3c.dom.events.Event;

/**
 * Execution loop to emulate the event loop of {@code JavaScript}, i.e. the order of the processing of tasks in a browser. For each scheduled
 * callback the time in nanoseconds when it should be executed is calculated and the callbacks are put into a {@code TreeMap}, so their
 * natural order corresponds to the order they have to be processed.
 * </p><p>
 * Executing the tasks is limited by several parameters: The maximal virtual time forwarded by the {@code clock} from task to task,
 * {@code maxTasks} to limit the overall number of processed tasks, {@code maxTasksWithoutDomChange} to cancel an execution with
 * "idle tasks" that do not change the DOM and {@code maxRepeats} to limit the repetitions of the same task.
 * </p>
 */
public class EventLoop {

	/**
	 * NOT_FINISHED only remains when runTasks was left by an exception; a normal return always
	 * replaces it with COMPLETED or a limit reason.
	 */
	public static enum StopReason {
		/** Tasks are still running or scheduled */
		NOT_FINISHED,
		/** Execution finished successfully */
		COMPLETED,
		/** Execution was terminated, search {@code terminationReason} for the reason */
		TERMINATED,
		/** Maximal number of tasks was exceeded */
		MAX_TASKS,
		/** Maximal number of consecutive tasks without change of the DOM was exceeded */
		MAX_TASKS_WITHOUT_DOM_CHANGE,
		/** Maximal number of repetitions of the same task was exceeded */
		MAX_TASKS_REPEATED,
		/** Maximal value of the forwarded virtual time was exceeded */
		MAX_FORWARDED_TIME,
	}

	/** Statistics about the execution of tasks */
	public class RunSummary {
		/**
		 * Counters are cumulative for this EventLoop; runTasks resets only stopReason, never
		 * executedCount.
		 */
		public int executedCount = 0;
		public long forwardedTime = 0;
		public StopReason stopReason = StopReason.NOT_FINISHED;
		public TerminationReason terminationReason = null;

		@Override
		public String toString() {
			StringBuilder out = new StringBuilder(256);
			out.append("JavaScript executed ").append(executedCount);
			out.append(" task").append(TextUtils.pluralS(executedCount));
			out.append(" and forwarded virtual time by ");
			// forwardedTime is in nanoseconds, so dividing by 1,000,000 yields milliseconds; e.g.
			// 2,500,000,000 ns becomes 2500 ms.
			out.append(NumberFormatter.formatDuration(forwardedTime / (float) 1000000)).append(". ");
			switch (stopReason) {
				case COMPLETED:
					out.append("All tasks were finished.");
					break;
				case TERMINATED:
					out.append("The execution of JavaScript was terminated");
					if (terminationReason != null) {
						out.append(": ").append(terminationReason.toString()).append(".");
					} else {
						out.append(" without a message.");
					}
					break;
				case MAX_TASKS:
					out.append(
							"Remaining tasks were skipped because the number of executed tasks was limited to ")
							.append(maxTasks).append(".");
					break;
				case MAX_TASKS_WITHOUT_DOM_CHANGE:
					out.append(
							"Remaining tasks were skipped because the number of successive tasks that do not change the DOM was limited to ")
							.append(maxTasksWithoutDomChange).append(".");
					break;
				case MAX_TASKS_REPEATED:
					out.append(
							"Remaining tasks were skipped because the number of repetitions of the same task was limited to ")
							.append(maxRepeats).append(".");
					break;
				case MAX_FORWARDED_TIME:
					out.append(
							"Remaining tasks were skipped because the forwarded time was limited to ")
							.append(NumberFormatter.formatDuration(maxVirtualTime / (float) 1000000)).append(".");
					break;
				// Reached when an exception left runTasks before a final reason was set.
				case NOT_FINISHED:
					out.append("The execution of JavaScript was interrupted.");
					break;
			}
			return out.toString();
		}
	}

	/** Maximal number of tasks whose repeats are tracked */
	private static final int MAX_TRACKED_REPEATS = 8;

	/** Access to the javascript interface */
	private final ScriptContext engine;
	/** time counter of the event loop */
	private final NanoTimeSource clock;
	/** reference of the display component that shoud be terminated in case of an uncaught exception in the engine */
	private final ViewRoot viewRoot;

	/** All tasks scheduled or running when calling {@code runTasks()} ordered by their designated {@code Time}. */
	private final TreeMap<Long, Task> tasks = new TreeMap<>();

	/**
	 * Function of the clients that shuts down the {@code EventLoop} by returning a {@code TerminationReason}.
	 */
	private final Supplier<TerminationReason> interruptCause;

	/** Counter to detect repeated tasks and limit the number of tracked types. */
	private final LinkedHashMap<Object, Integer> repeatCounts = new LinkedHashMap<>();

	/** Limits for the execution of tasks; see {@link RunSummary} */
	private int maxTasks = 1000000;
	private int maxTasksWithoutDomChange = 1000;
	private int maxRepeats = 1000;
	/**
	 * 1000 * 1000 * 1000 * 3600 = 3.6e12 ns, i.e. one hour; the L suffix keeps the product in
	 * long, which int arithmetic would overflow.
	 */
	private long maxVirtualTime = 1000L * 1000 * 1000 * 3600; // 60 minutes

	/** The console that is used to report uncaught exceptions */
	private ConsoleImpl console;

	/** Statistics of the current execution */
	private final RunSummary stats = new RunSummary();

	/** Counter of executed tasks without some change of the DOM */
	private int tasksSinceDomChange = 0;

	/** Information about an error that caused termination of the execution loop; {@code null} when the execution was successful */
	private JsTerminationException terminationError = null;

	/** Report an uncaught Exception and terminate the engine */
	private boolean reportUncaught = false;

	/** Nesting depth of the executed tasks */
	private int nestingDepth = 0;

	/** Initialize the {@code EventLoop} */
	public EventLoop(ScriptContext engine, NanoTimeSource clock, ViewRoot viewRoot,
			Supplier<TerminationReason> interruptCause) {
		super();
		this.engine = engine;
		this.clock = clock;
		this.viewRoot = viewRoot;
		this.interruptCause = interruptCause;
	}

	/** Change limit for the number of tasks that may be executed */
	public void setMaxTasks(int maxTasks) {
		this.maxTasks = maxTasks;
	}

	/** Change limit for the number of successive tasks that do not touch the DOM */
	public void setMaxTasksWithoutDomChange(int maxTasksWithoutDomChange) {
		this.maxTasksWithoutDomChange = maxTasksWithoutDomChange;
	}

	/**
	 * Change the limit for executions of one payload; counts add up over all its runs, not only
	 * consecutive ones, and are kept across runTasks calls.
	 */
	public void setMaxRepeats(int maxRepeats) {
		this.maxRepeats = maxRepeats;
	}

	/** Change limit for the forwarded time */
	public void setMaxVirtualTime(int seconds) {
		// Multiplying by a long literal avoids int overflow; e.g. 3600 seconds gives
		// 3,600,000,000,000 ns.
		this.maxVirtualTime = seconds * 1000000000L;
	}

	/** Change the setting of reporting uncaught Exceptions in JavaScript */
	public void setReportUncaught(boolean reportUncaught) {
		this.reportUncaught = reportUncaught;
	}

	/** Provide the console that is used to report uncaught exceptions */
	public void setConsole(ConsoleImpl console) {
		this.console = console;
	}

	/** Schedule a task to be executed {@code delay} milliseconds from now */
	private long enqueue(Task task, int delay) {
		// Check interrupts.
		checkInterrupts();
		// Execute the task immediately when delay is negative
		if (delay < 0) {
			// A negative delay runs the task synchronously as a nested task; -1 is returned
			// instead of a queue key.
			executeTask(task);
			return -1;
		}
		// Convert delay from milliseconds to nanoseconds
		long time = clock.get() + delay * 1000000L;
		// If the designated time is already used, increment the scheduled nanoseconds
		while (tasks.containsKey(time)) {
			// Keys must be unique, so a colliding task is shifted by 1 ns; tasks with equal due
			// times keep their enqueue order, e.g. two zero-delay calls at 5,000,000 get keys
			// 5,000,000 and 5,000,001.
			time++;
		}
		// Enter the task into the queue and return the calculated time
		tasks.put(time, task);
		// The key doubles as the timer handle that cancelTask later removes.
		return time;
	}

	/** Schedule a function to be invoked after a delay of {@code delay} milliseconds */
	public long scheduleCallback(Object callback, String fileName, int delay) {
		return scheduleCallbackFromFile(callback, fileName, delay, null, false);
	}

	/** Schedule a task with an associated file to be executed after a delay of {@code delay} milliseconds */
	public long scheduleCallbackFromFile(Object callback, String fileName, int delay, File target, boolean save) {
		Task task = new Task(callback, fileName, target, save);
		return enqueue(task, delay);
	}

	/** Remove a task from the event loop */
	public Object cancelTask(Object timerHandle) {
		// Returns the removed Task, or null when the handle was already executed or cancelled.
		return tasks.remove(TypeConverter.coerce(timerHandle, long.class));
	}

	/**
	 * Execute scheduled tasks; the execution is limited by the parameters
	 * {@code maxTasks} and {@code maxTasksWithoutDomChange} defining the maximal number of total tasks that may be performed and a limit
	 * for consecutive tasks without changes of the {@code DOM}
	 */
	public void runTasks() {
		// Throws an exception when the execution was interrupted or terminated
		checkInterrupts();
		// Initial status...
		stats.stopReason = StopReason.NOT_FINISHED;
		// Do nothing when the event loop does not contain any task
		if (!tasks.isEmpty()) {
			// Execute tasks until none remains or a limit is exceeded (stopReason set in the loop body).
			int taskCounter = 0;
			// When a limit stops the loop, the remaining tasks stay queued and a later runTasks
			// continues with them.
			while (!tasks.isEmpty()) {
				// Check counters for tasks and tasks without DOM change first
				if (taskCounter++ >= maxTasks) {
					// taskCounter is post-incremented, so exactly maxTasks tasks run; with
					// maxTasks = 3 the fourth iteration stops.
					stats.stopReason = StopReason.MAX_TASKS;
					break;
				}
				// The "tasksSinceDomChange" counter is reset by resetDomChangeCount().
				if (tasksSinceDomChange++ >= maxTasksWithoutDomChange) {
					// tasksSinceDomChange is not reset at the start of runTasks, so idle tasks
					// count on across calls until resetDomChangeCount().
					stats.stopReason = StopReason.MAX_TASKS_WITHOUT_DOM_CHANGE;
					break;
				}
				// Forward time to the current task.
				Long time = tasks.firstKey();
				// The limit is checked before the task is removed, so a task beyond the time limit
				// remains queued.
				stats.forwardedTime = clock.advanceTo(time);
				if (stats.forwardedTime > maxVirtualTime) {
					stats.stopReason = StopReason.MAX_FORWARDED_TIME;
					break;
				}
				// Execute the task and increment the execution counter
				stats.executedCount++;
				// Removed before execution, so the task can reschedule itself and a cancelTask
				// from inside it finds nothing.
				Task task = tasks.remove(time);
				executeTask(task);
				// Check for excessive repeats of the task.
				Object payload = task.getPayload();
				// Repeats are keyed by the payload object; the check follows execution, so with
				// maxRepeats = 1000 the 1000th run still happens before the loop stops.
				int count = repeatCounts.getOrDefault(payload, 0) + 1;
				if (count >= maxRepeats) {
					stats.stopReason = StopReason.MAX_TASKS_REPEATED;
					break;
				}
				// Cap the remembered repeats when exceeding the admissible size by forgetting the lowest value.
				repeatCounts.put(payload, count);
				// Beyond 8 tracked payloads one entry is dropped. A newly added key is ninth in
				// insertion order and never among the four candidates, so it survives its own
				// insertion; among equal counts the earliest entry is removed.
				if (repeatCounts.size() > MAX_TRACKED_REPEATS) {
					// Find the entry with the lowest count among the first few entries
					int checkAtMost = 4;
					int lowest = Integer.MAX_VALUE;
					Object key = null;
					int checkCount = 0;
					for (Map.Entry<Object, Integer> entry : repeatCounts.entrySet()) {
						if (checkCount++ == checkAtMost) {
							break;
						}
						if (entry.getValue() < lowest) {
							lowest = entry.getValue();
							key = entry.getKey();
						}
					}
					// Forget the repeats of that entry.
					repeatCounts.remove(key);
				}
			}
		}
		// The sucessful execution of all tasks did not set the stopReason
		if (stats.stopReason == StopReason.NOT_FINISHED) {
			// And when no limitations became active the execution was successful
			stats.stopReason = StopReason.COMPLETED;
		}
	}

	/** Reset the counter of succesive tasks without changes in the DOM */
	public void resetDomChangeCount() {
		tasksSinceDomChange = 0;
	}

	/**
	 * Execute a task according to the type of its payload; payloads of other types are ignored.
	 */
	private void executeTask(Task task) {
		// Reset the limits of the engine when a top-level task starts
		if (nestingDepth == 0) {
			// Only a top-level task resets the engine limits; tasks run synchronously from inside
			// another task share the outer task's limits.
			engine.resetLimits();
		}
		// Advance the virtual clock by 10 milliseconds
		clock.advanceOffset(10000000);
		// Throws an exception when the execution was interrupted or terminated
		checkInterrupts();
		// Track nested task execution
		nestingDepth++;
		// nestingDepth is raised only after checkInterrupts, so an interrupt thrown there leaves
		// it unchanged; the finally block always restores it.
		try {
			Object payload = task.getPayload();
			// The first matching type wins; payloads of no listed type do nothing but still count
			// as executed tasks.
			if (payload instanceof Function) {
				((Function<Void, Object>)payload).apply(null);
			} else if (payload instanceof Value) {
				((Value)payload).execute();
			} else if (payload instanceof ScriptCall) {
				// The arguments object is passed as one single argument, not spread.
				engine.executeFunction(((ScriptCall)payload).getFunction(), null, new Object[]{((ScriptCall)payload).getArguments()});
			} else if (ScriptContext.POLYGLOT_WRAPPER.isInstance(payload)) {
				engine.executeFunction(payload, null);
			} else if (payload instanceof Source) {
				// Evaluate the source
				engine.evaluateSource((Source)payload);
			} else if (payload instanceof CharSequence) {
				// Evaluate the script text
				engine.evaluateFile((CharSequence)payload, task.getName(), task.getFile(), task.isFromFile());
			} else if (payload instanceof Event) {
				((Event)payload).getTarget().dispatchEvent((Event)payload);
			} else if (payload instanceof MutationObserverManager.MicroTask) {
				((MutationObserverManager.MicroTask)payload).run();
			}

		} catch (Exception e) {
			// For a JsTerminationException thrown by abort(), handleUncaught returns silently; the
			// queue is already cleared, so runTasks ends with stopReason TERMINATED.
			handleUncaught(e, task.getName());
			return;
		} finally {
			// Leave nested processing
			nestingDepth--;
		}
	}

	/** Report an Exception that occurs in the execution loop or the task in the event loop */
	public void handleUncaught(Exception e, String context) {
		// 1) Do nothing for the termination exception of the event loop
		if (e instanceof JsTerminationException) {
			return;
		}
		// 2) We report unhandled exceptions in the JavaScript execution...
		Log log = viewRoot.getLog();
		if (!(e instanceof PolyglotException)) {
			// Not an exception of the script engine
			log.throwable(e, context + " terminated with error");
			return;
		}
		// OOMs may be encapsulated by Graal as PolyglotExceptions
		if (((PolyglotException)e).isResourceExhausted() && "Java heap space".equals(e.getMessage())) {
			// Close the engine and throw an OOM
			engine.close();
			// The engine is closed first; an OutOfMemoryError is not an Exception, so it passes
			// the catch in executeTask. This check comes before checkInterrupts so a pending
			// interrupt cannot hide the out-of-memory condition.
			throw new OutOfMemoryError(e.getMessage());
		}
		// Handle interrupts after handle OOM!
		checkInterrupts();
		// An interrupted execution is returned as PolyglotException with a guest object
		// that is an instance of "JSInterruptedExecutionException".
		boolean interrupted;
		// Inspecting the guest object can fail; AssertionError is caught separately because it is
		// an Error, not an Exception.
		try {
			interrupted = ((PolyglotException)e).isGuestException()
					&& ((PolyglotException)e).getGuestObject() != null
					&& ((PolyglotException)e).getGuestObject().as(Throwable.class) instanceof JSInterruptedExecutionException;
		} catch (AssertionError ez) {
			interrupted = false;
		} catch (Exception ez) {
			interrupted = false;
		}
		// abort() always throws, so the reporting below runs only for non-interrupt failures.
		if (interrupted) {
			// Post a non-repeating warning about the interruption
			log.warnNonRepeating("JavaScript processing was interrupted");
			// Pass termination to the surrounding program
			abort();
		}
		// Limits for the length of the reported texts.
		final int cluster_maxLen = 1000000;
		final int line_maxLen = 10000;
		// Use the class name when the message is empty
		String message = e.getMessage();
		// A null or empty message falls back to the class name; trimming may empty it again, hence
		// the second check.
		if (TextUtils.isEmpty(message)) {
			message = e.getClass().getName();
		}
		// Remove leading and trailing white space characters and use the class name when nothing remains.
		message = message.trim();
		if (TextUtils.isEmpty(message)) {
			message = e.getClass().getName();
		}
		// Emergency shortening of the message to allow at least "some" processing....
		message = TextUtils.abbreviateMiddle(message, cluster_maxLen);
		// Get information about the stack frame where the Exception occurs
		StackFrameInfo ste = engine.toErrorInfo((PolyglotException)e);
		// Log a short form of the error to the console
		console.uncaught(log,
				TextUtils.abbreviateMiddle(//
						TextUtils.collapseSpaces(message) + " | " + context + (ste == null ? "" : " | " + ste),
						line_maxLen),
				ste, false);
		// Generate a detailed error text and log it to the console...
		console.uncaught(log, describeError((PolyglotException)e, message, context), ste, true);
		// When uncaught exceptions are to be reported, terminate the execution
		if (reportUncaught) {
			// Flag the exception at the view root...
			DallaTorException ee = new DallaTorException("Uncaught Exception in JavaScript", e);
			// Clearing the queue and setting terminationError makes every later checkInterrupts
			// abort as well.
			viewRoot.setTerminatingException(ee);
			// ...and cancel the execution
			tasks.clear();
			terminationError = new JsTerminationException(TerminationReason.UNCAUGHT);
			// Flag that something happened...
			stats.stopReason = StopReason.TERMINATED;
			stats.terminationReason = terminationError.getReason();
			// And kill the execution...
			throw terminationError;
		}
	}

	/** Generate some text describing an Exception that occurred in an event task...
	 */
	private String describeError(PolyglotException e, String message, String context) {
		// Each source line is capped at 200 characters; at most 5 lines are shown at the head and
		// 5 at the tail.
		final int single_maxLen = 200;
		final int lines_maxInfo = 5;
		// Can we determine a specific line?
		StringBuilder out = new StringBuilder(1024);
		SourceSection section = e.getSourceLocation();
		// Falls back to the first stack frame that has a source location.
		if (section == null) {
			// Use the first source location found in the stack frames
			for (PolyglotException.StackFrame elem : e.getPolyglotStackTrace()) {
				section = elem.getSourceLocation();
				if (section != null) {
					break;
				}
			}
		}
		// When we have an origination line, add its text.
		if (section != null) {
			out.append(TextUtils.abbreviateMiddle(TextUtils.collapseSpaces(section.getCharacters().toString().trim()), single_maxLen));
		}
		// When we have an origination line, add the surrounding source lines.
		if (section != null) {
			// Collect the lines of the section with one line before and one line behind
			ArrayList<String> lines = new ArrayList<>(16);
			int line1 = section.getStartLine();
			int line2 = section.getEndLine();
			int line0 = Math.max(line1 - 2, 1);
			// Line numbers of the source start at 1
			for (int line = line0; line <= Math.min(line2 + 1, section.getSource().getLineCount()); line++) {
				lines.add(TextUtils.abbreviateMiddle(section.getSource().getCharacters(line).toString(), single_maxLen));
			}
			// Determine the smallest indentation of the non-empty lines to remove it
			int columnStart = -1;
			for (String line : lines) {
				// Ignore emtpy line
				if (line.trim().isEmpty()) {
					continue;
				}
				// Length minus length without spaces...
				int length = line.length() - line.replaceFirst("^\\s+", "").length();
				// columnStart stays -1 only when all lines are blank, and blank lines are never
				// printed, so substring never receives -1.
				if (columnStart < 0 || length < columnStart) {
					columnStart = length;
				}
			}
			// Mark the lines of the section with ">" and the others with "|"
			int errorLineStart = line1 - line0;
			int errorLineEnd = line2 - line0;
			// Head and tail never overlap: the tail starts at max(5, size - 5). With 12 lines, 0–4
			// and 7–11 are shown with "..." between; with 8 lines, 0–4 and 5–7 are shown without a
			// gap.
			for (int i = 0; i < Math.min(lines.size(), lines_maxInfo); i++) {
				String line = lines.get(i);
				// Ignore empty lines...
				if (line.trim().isEmpty()) {
					continue;
				}
				out.append(i >= errorLineStart && i <= errorLineEnd ? "\n    >   " : "\n    |   ");
				out.append(line.substring(columnStart));
			}
			if (lines.size() > 10) {
				out.append("\n    ... ");
			}
			for (int i = Math.max(lines_maxInfo, lines.size() - lines_maxInfo); i < lines.size(); i++) {
				String line = lines.get(i);
				// Ignore empty lines...
				if (line.trim().isEmpty()) {
					continue;
				}
				out.append(i >= errorLineStart && i <= errorLineEnd ? "\n    >   " : "\n    |   ");
				out.append(line.substring(columnStart));
			}
		}
		// The end of our report.
		out.append("\n    ");
		// A second, lower cap than the 1,000,000 applied in handleUncaught.
		out.append(TextUtils.abbreviateMiddle(message, 100000));
		appendStackTrace(e, out);
		out.append("\n    ");
		out.append(context);
		return out.toString();
	}

	/**
	 * Prepares a stack trace for printing: it appends the guest frames, and a block of host (java) frames between guest frames is
	 * collapsed to one single line that is labeled as {@code [native]}.
	 */
	public static StringBuilder appendStackTrace(PolyglotException e, StringBuilder sb) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		// "[native]" is emitted only for host frames between two guest frames; leading and
		// trailing host frames produce no output.
		boolean js = false;
		boolean java = false;
		for (PolyglotException.StackFrame elem : e.getPolyglotStackTrace()) {
			if (elem.isGuestFrame()) {
				if (java) {
					if (js) {
						sb.append("\n    [native]");
					}
				}
				sb.append("\n    ");
				StackFrameInfo info = new StackFrameInfo(elem);
				// A frame without a source location but with a function name is printed by name
				// only.
				if (elem.getSourceLocation() == null && !TextUtils.isEmpty(info.getFunctionName())) {
					sb.append("unknown source | ").append(info.getFunctionName());
				} else {
					info.appendTo(sb);
				}
				js = true;
				java = false;
			} else {
				java = true;
			}
		}
		return sb;
	}

	/**
	 * Throws a {@link JsTerminationException} when the execution of the {@code EventLoop} was terminated or interrupted...
	 */
	private void checkInterrupts() {
		// A layout exception kills the execution of JavaScript
		DallaTorException exception = viewRoot.getTerminatingException();
		// Interrupt and script-initiated terminations are not converted into LAYOUT terminations.
		// terminateWith only records the error; the terminationError test below is what throws.
		if (exception != null
				&& !(exception instanceof com.dallator.util.exceptions.InterruptedException)
				&& !(exception instanceof TerminatedByJavaScriptException)) {
			// Terminate with the message of the exception
			terminateWith(TerminationReason.LAYOUT, exception.getMessage());
		}
		// Handle abort signals
		if (viewRoot.isAborted() || terminationError != null || interruptCause != null && interruptCause.get() != null) {
			// && binds tighter than ||, so interruptCause is consulted only when it is not null.
			abort();			// Abort execution; throws an exception...
		}
	}

	/**
	 * Clear the tasks and throw the termination exception; when none exists yet, it is created from the interrupt cause.
	 */
	private void abort() {
		// Abort execution.
		tasks.clear();
		// An existing error is reused, so repeated aborts throw the same instance and keep the
		// first reason.
		if (terminationError == null) {
			TerminationReason terminationReason = interruptCause == null ? null : interruptCause.get();
			if (terminationReason == null) {
				terminationReason = TerminationReason.INTERRUPTED;
			}
			terminationError = new JsTerminationException(terminationReason);
			// Flag that something happened...
			stats.stopReason = StopReason.TERMINATED;
			stats.terminationReason = terminationReason;
		}
		throw terminationError;
	}

	/**
	 * Return details about an abort; {@code null} is returned when the task was not yet stopped.
	 */
	public JsTerminationException getTermination() {
		return terminationError;
	}

	/**
	 * Terminate the execution, e.g. when a layout exception was observed.
	 */
	public JsTerminationException terminateWith(TerminationReason reason, String message) {
		// Instantiate the termination error
		terminationError = new JsTerminationException(reason, message);
		// Flag end of the execution
		stats.stopReason = StopReason.TERMINATED;
		// Neither throws nor clears the queue; the next checkInterrupts does both through abort().
		stats.terminationReason = reason;
		// Report the termination to the caller
		return terminationError;
	}

	/** Access the statistcis of the last execution */
	public RunSummary getStats() {
		return stats;
	}

	/**
	 * Access to the current value of the virtual clock.
	 */
	public long currentTime() {
		return clock.get();
	}


	/**
	 * Pairs a function with one arguments object for deferred invocation.
	 */
	public static class ScriptCall {

		private final Object function;
		private final Object arguments;

		public ScriptCall(Object function, Object arguments) {
			this.function = function;
			this.arguments = arguments;
		}

		public Object getFunction() {
			return function;
		}

		public Object getArguments() {
			return arguments;
		}
	}

	/**
	 * One queued unit of work; the payload's type selects how executeTask runs it.
	 */
	public static class Task {

		private final Object payload;
		private final String name;
		private final File file;
		private final boolean fromFile;

		public Task(Object p, String name2, File file, boolean fromFile) {
			payload = p;
			// An empty name becomes "unknown", so error context strings always have a label.
			name = TextUtils.isEmpty(name2) ? "unknown" : name2;
			this.file = file;
			this.fromFile = fromFile;
		}

		public Object getPayload() {
			return payload;
		}

		public String getName() {
			return name;
		}

		public File getFile() {
			return file;
		}

		public boolean isFromFile() {
			return fromFile;
		}
	}

}
