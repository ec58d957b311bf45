package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.debug.DebugFrame;
import com.dallator.mozilla.javascript.debug.DebuggableScript;
import com.dallator.mozilla.javascript.debug.Debugger;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.bom.WindowImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Allows for monitoring the execution of javascript-code. Logs the enter/exit of functions (stack-trace), lines (to be) executed, and exceptions thrown.
 */
public class JsDebug {


	// /////////////////////////////////////////////////////////////////////////
	//
	// Creation
	//

	/**
	 * Enables the debugging for the specified context.
	 *
	 * @param defaultDebugMode DebugMode to use
	 * @param context          JavaScript context
	 * @param window           WindowImpl
	 * @param indentChar       Indentation char-count
	 * @param verbose          Whether to include verbose exception stack-traces
	 * @return the debugger, or <code>null</code> if the window is not the top-level window or no debug mode is set
	 */
	public static JsDebug enableDebugging(DebugMode defaultDebugMode, Context context, WindowImpl window, int indentChar, boolean verbose) {
		// Only the top-level window, whose parent is itself, gets a debugger, and only when a mode
		// other than NONE is set. Callers must expect null.
		if (window != window.getParent() || defaultDebugMode == null || defaultDebugMode.ordinal() == DebugMode.NONE.ordinal())
			return null;
		return new JsDebug(defaultDebugMode, context, window, indentChar, verbose);
	}

	/**
	 * Private constructor.
	 *
	 * @param debugMode   DebugMode to use
	 * @param context     JavaScript context
	 * @param window      WindowImpl
	 * @param indentChar  Indentation char-count
	 * @param verbose     Whether to include verbose exception stack-traces
	 */
	private JsDebug(final DebugMode debugMode, final Context context, final WindowImpl window, final int indentChar, final boolean verbose) {
		this.debugMode = debugMode;
		this.logger = window != null ? window.getViewRoot().getLog() : null;
		this.verbose = verbose;
		if (indentChar <= 0) {
			this.indentUnit = "";
		} else {
			// The unit is built by doubling one space until it is long enough, then cut to size.
			// For 5, the lengths go 1, 2, 4, 8 and the first 5 spaces are kept.
			final StringBuilder sb = new StringBuilder(indentChar * 2);
			sb.append(' ');
			while (sb.length() < indentChar) {
				sb.append(sb);
			}
			this.indentUnit = sb.substring(0, indentChar);
		}

		// Add dummy object to stack, for log-requests without "current" script.
		stack.push(new StackElement());

		if (window != null) {
			window.getConsole().setJsDebug(this);
		}
		context.setDebugger(new RoDebugger(), null);
	}




	// /////////////////////////////////////////////////////////////////////////
	//
	// Utilities
	//

	/**
	 * Returns the text of the line which is currently executed, or <code>null</code> if unknown.
	 */
	public String getCurrentLine() {
		// The dummy element at the bottom keeps the stack non-empty, so peek() never returns null
		// here. In POSITIONS and EXCEPTIONS mode no frames are pushed, and positions are recorded
		// on that element.
		return stack.peek().line;
	}

	/**
	 * Enables/disables the debugging.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the source-location of the comment to be logged.
	 */
	public String getLocation(final boolean excludeLines, final boolean includeSource) {
		// No location is given before any script has been recorded, or when excludeLines is
		// requested without includeSource in LINES mode, where each line is already logged
		// separately.
		if ((excludeLines && !includeSource && debugMode.ordinal() >= DebugMode.LINES.ordinal()) || stack.peek().script == null)
			return "";
		final StringBuilder sb = new StringBuilder();
		sb.append("   [");
		sb.append(JsToolkit.formatLocation(stack.peek().script.getSourceName(), stack.peek().lineNo, -1, stack.peek().script.getFunctionName(), null));
		if (excludeLines && !StringUtils.isEmpty(stack.peek().line)) {
			sb.append(": ");
			sb.append(stack.peek().line);
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Recursively collects the possible line-numbers, based on the structure of the script. Used to generate a line-map for better output in case of line-changes.
	 */
	private void collectLines(final DebuggableScript script, final TreeSet<Integer> lines) {
		// Each script is visited once for the lifetime of this debugger, since visitedScripts is
		// never cleared.
		if (visitedScripts.add(script)) {
			final int[] scriptLines = script.getLineNumbers();
			if (scriptLines != null) {
				final TreeSet<Integer> tmp = new TreeSet<>();
				for (final int scriptLine : scriptLines) {
					tmp.add(scriptLine);
				}
				if (!tmp.isEmpty()) {
					// A nested function ending before the lines already known adds a boundary just
					// before the next known line, so a statement range cannot run past the
					// function. For example, known {1, 10} and function {3, 4} give {1, 3, 4, 9,
					// 10}. ceiling() cannot return null because lines.last() exceeds smlLine.
					if (!lines.isEmpty()) {
						final Integer smlLine = tmp.last();
						if (smlLine < lines.last()) {
							final Integer nextLine = lines.ceiling(smlLine + 1);
							final int nxt = nextLine - 1;
							if (nxt > smlLine) {
								lines.add(nxt);
							}
						}
					}
					lines.addAll(tmp);
				}
			}
			for (int i = 0; i < script.getFunctionCount(); i++) {
				collectLines(script.getFunction(i), lines);
			}
		}
	}

	/**
	 * Returns the line-text from the source (may return null), always with possible line-range-map, even if source-line was empty.
	 */
	public String getLineFromName(final String scriptName, final int line) {
		if (scriptName == null)
			return null;
		String source = null;
		// Only scripts compiled while enabled are searched. If several share a source name,
		// HashMap order decides which one is used.
		for (final DebuggableScript script : compiledSources.keySet()) {
			if (scriptName.equals(script.getSourceName())) {
				source = compiledSources.get(script);
				break;
			}
		}
		return formatSourceLine(source, line, null);
	}

	/**
	 * Returns the formatted line from the source (may return null), always with possible line-range-map, even if source-line was empty, or <code>null</code>, if error.
	 */
	private String formatSourceLine(final String source, final int line, String[] sourceLines) {
		try {
			if (source == null)
				return null;
			if (sourceLines == null) {
				sourceLines = getSourceLines(source);
			}
			// The line number is used directly as an index into the split lines. An index out of
			// range ends in the outer catch and yields null.
			final String txt = StringUtils.abbreviateMiddle(sourceLines[line].trim(), 200);
			String text = txt;
			int startLine = line;
			int endLine = line;
			try {
				final TreeSet<Integer> lineNumbers = lineNumbersBySource.get(source);
				try {
					// The range runs from just after the previous known line to just before the
					// next one. A missing map or neighbour throws here, and the bound stays at
					// line.
					startLine = lineNumbers.floor(line - 1) + 1;
					startLine = Math.max(startLine, lineNumbers.first());
				} catch (final Exception ex) {
					// ignore; keep old value
				}
				try {
					endLine = lineNumbers.ceiling(line + 1) - 1;
					endLine = Math.min(endLine, lineNumbers.last());
				} catch (final Exception ex) {
					// ignore; keep old value
				}

				String tmptext = "";
				for (int i = startLine; i <= endLine; i++) {
					final String t = sourceLines[i].trim();
					if (!t.isEmpty()) {
						tmptext += t + " ";
						if (tmptext.endsWith("; ") || tmptext.endsWith("} ")) {
							if (i >= line) {
								endLine = i;
								break;
							}
							tmptext = "";
							startLine = i + 1;
						}
					} else if (startLine == i) {
						startLine = startLine + 1;
					}
				}
				text = StringUtils.abbreviateMiddle(tmptext.trim(), 200);
			} catch (final Exception ex) {
				// ignore; keep old value
			}
			// The range is shown only when it spans several lines and differs from the current
			// line alone.
			if (startLine != endLine && !txt.equals(text)) {
				return txt + "   ::" + startLine + "-" + endLine + "::   " + text;
			}
			return txt;
		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the source lines split by line-break. Always non-null or error. Uses local cache for already split lines.
	 */
	private String[] getSourceLines(final String source) {
		if (source == null)
			return null;
		// The cache is keyed by source text, so equal sources share one split. A '\r' left by
		// splitting on '\n' is removed by the later trim(), and String.split drops trailing empty
		// lines.
		String[] lines = splitSourceCache.get(source);
		if (lines == null) {
			lines = source.split("\\n");
			splitSourceCache.put(source, lines);
		}
		return lines;
	}

	/**
	 * Returns the caller-location as registered with <code>{@link #setCallerLocations(String) setCallerLocations}(..)</code>.
	 */
	public String getCallerLocation() {
		return callerLocations;
	}

	/**
	 * Registers the caller-locations, which are to be printed with "Enter" log-lines of top-level scripts.
	 */
	public void setCallerLocations(final String comment) {
		this.callerLocations = comment;
	}




	// /////////////////////////////////////////////////////////////////////////
	//
	// Members
	//

	/**
	 * Prefix of all debug log-lines.
	 */
	private static final String JS_DBG = "JS Debug:   ";

	/**
	 * Defines the conditions under which logging becomes active.
	 */
	public enum DebugMode {NONE, POSITIONS, EXCEPTIONS, FUNCTIONS, LINES }

	/**
	 * Modes are compared by ordinal, so declaration order is a level. EXCEPTIONS and above log
	 * throws, FUNCTIONS and above log enter and exit, and only LINES logs each line. Reordering
	 * the enum changes what is logged.
	 */
	private final DebugMode debugMode;

	/**
	 * Stack-element used to store debug-information.
	 */
	private static final class StackElement {
		public DebuggableScript script = null;
		public String line = null;
		public int lineNo = -1;
	}

	/**
	 * Sources of the scripts compiled while debugging was enabled.
	 */
	private final HashMap<DebuggableScript, String> compiledSources = new HashMap<>();

	/**
	 * Sources which were compiled while debugging was disabled. Frames of these scripts are not logged.
	 */
	private final HashMap<DebuggableScript, String> disabledSources = new HashMap<>();

	/**
	 * Source map: for each source String, the line-numbers of its statements, used to find the source-lines belonging to the current line.
	 */
	private final HashMap<String, TreeSet<Integer>> lineNumbersBySource = new HashMap<>();

	/**
	 * Our JS execution-stack.
	 */
	private final LinkedList<StackElement> stack = new LinkedList<>();

	/**
	 * Cache to save split sources.
	 */
	private final HashMap<String, String[]> splitSourceCache = new HashMap<>();

	/**
	 * The logger for debug logging.
	 */
	private final Log logger;

	/**
	 * If <code>true</code>, stack-traces of thrown objects are logged in verbose mode.
	 */
	private final boolean verbose;

	/**
	 * Comments of caller-location
	 */
	private String callerLocations = null;

	/**
	 * Current indentation, depending on the function-level.
	 */
	private String indent = "";

	/**
	 * One level indentation, as count of spaces.
	 */
	private final String indentUnit;

	/**
	 * When <code>disabled</code>, no log-actions are printed, and no current-line is registered.
	 */
	private boolean enabled = true;

	/**
	 * "Recursion-guard" for <code>{@link #collectLines(DebuggableScript, TreeSet) collectLines(..)}</code>. Not used out of that method!
	 */
	private HashSet<DebuggableScript> visitedScripts = new HashSet<>();


	// /////////////////////////////////////////////////////////////////////////
	//
	// Debugger
	//

	/**
	 * Main debugger instance.
	 */
	private final class RoDebugger implements Debugger {

		@Override
		public void handleCompilationDone(final Context cx, final DebuggableScript info, final String source) {
			// The flag at compile time decides for good whether a script's frames are logged;
			// toggling later does not move a script between the maps.
			if (enabled) {
				compiledSources.put(info, source);
			} else {
				disabledSources.put(info, source);
			}
		}

		@Override
		public DebugFrame getFrame(final Context ctx, final DebuggableScript script) {
			// A script in neither map counts as compiled while enabled but has no source, so its
			// lines show no text.
			return new RoDebugFrame(script, compiledSources.get(script), !disabledSources.containsKey(script));
		}
	}



	// /////////////////////////////////////////////////////////////////////////
	//
	// DebugFrame
	//

	/**
	 * Implementation of the <code>{@link DebugFrame DebugFrame}</code> interface.
	 */
	private final class RoDebugFrame implements DebugFrame {

		public RoDebugFrame(final DebuggableScript script, final String source, final boolean added) {
			this.script = script;
			this.source = source;
			this.lines = getSourceLines(source);
			this.compiledWhileEnabled = added;

			// Frames of the same source text share one line map. A null source gets a fresh set
			// that is never stored.
			TreeSet<Integer> lineNumbers = lineNumbersBySource.get(source);
			if (lineNumbers == null) {
				lineNumbers = new TreeSet<>();
				if (source != null) {
					lineNumbersBySource.put(source, lineNumbers);
				}
			}
			// For a top-level script, the last line index is the final boundary, so the last
			// statement's range ends with the source.
			if (this.lines != null && !script.isFunction()) {
				lineNumbers.add(this.lines.length - 1);
			}
			collectLines(script, lineNumbers);
		}

		private final DebuggableScript script;
		private final String source;
		private final String[] lines;
		private final boolean compiledWhileEnabled;

		@Override
		public void onEnter(final Context cx, final Scriptable activation, final Scriptable thisObj, final Object[] args) {
			if (!enabled || !compiledWhileEnabled || debugMode.ordinal() < DebugMode.FUNCTIONS.ordinal())
				return;
			// A push happens under the same conditions that let onExit pop, as long as enabled
			// does not change while the frame runs.
			stack.push(new StackElement());
			stack.peek().script = script;
			indent = indent + indentUnit;
			final StringBuilder sb = new StringBuilder();
			sb.append(JS_DBG + indent + "Enter:       ");
			if (script.isFunction()) {
				sb.append(StringUtils.toStringOrEmpty(script.getFunctionName()));
				sb.append("(");
				if (!CollectionUtils.isEmpty(args)) {
					// Named parameters are labelled and extra arguments are not. Calling f(a, b)
					// with 1, 2, 3 gives 'f(a: 1, b: 2, 3)'; the trailing ', ' is cut afterwards.
					for (int i = 0; i < args.length; i++) {
						sb.append((i < script.getParamCount() ? script.getParamOrVarName(i) + ": " : "") + ObjectStringifier.stringify(args[i]).replaceAll("(\\r\\n|\\r|\\n)", " ") + ", ");
					}
					sb.delete(sb.length() - 2, sb.length());
				}
				sb.append(")");
			}
			sb.append(getLocation(true, false));
			if (script.isTopLevel() && !StringUtils.isEmpty(callerLocations)) {
				sb.append("   from:");
				sb.append(callerLocations.trim());
			}
			logger.info(sb.toString());
		}

		@Override
		public void onExit(final Context cx, final boolean byThrow, final Object resultOrException) {
			if (!enabled || !compiledWhileEnabled || debugMode.ordinal() < DebugMode.FUNCTIONS.ordinal())
				return;
			stack.peek().script = script;
			try {
				final StringBuilder sb = new StringBuilder();
				sb.append(JS_DBG + indent + "Exit" + (byThrow && resultOrException instanceof Throwable ? "/throw:  " : ":        "));
				if (!StringUtils.isEmpty(script.getFunctionName())) {
					sb.append(script.getFunctionName());
					sb.append(": ");
				}
				sb.append(byThrow && resultOrException instanceof Throwable ? JsToolkit.logException((Throwable) resultOrException, null, JsDebug.this, false, verbose) : ObjectStringifier.stringify(resultOrException).replaceAll("(\\r\\n|\\r|\\n)", " "));
				sb.append(getLocation(true, false));
				logger.info(sb.toString());
			} finally {
				// Unwinding in finally keeps indent and stack in step with onEnter even if
				// formatting the exit fails.
				indent = indent.substring(indentUnit.length());
				stack.pop();
			}
		}

		@Override
		public void onExceptionThrown(final Context cx, final Throwable ex) {
			if (!enabled || !compiledWhileEnabled || debugMode.ordinal() < DebugMode.EXCEPTIONS.ordinal())
				return;
			stack.peek().script = script;
			logger.warning(JS_DBG + indent + "Throw:       " + JsToolkit.logException(ex, null, JsDebug.this, false, verbose));
		}

		@Override
		public void onLineChange(final Context cx, final int lineNumber) {
			if (!enabled || !compiledWhileEnabled)
				return;
			// The position is recorded for every enabled frame, even below LINES, so
			// getCurrentLine and getLocation stay current. Only LINES logs it.
			stack.peek().script = script;
			stack.peek().lineNo = lineNumber;
			final String line = formatSourceLine(source, lineNumber, lines);
			stack.peek().line = line;
			if (debugMode.ordinal() < DebugMode.LINES.ordinal())
				return;
			final StringBuilder sb = new StringBuilder();
			sb.append(JS_DBG + indent + "Line:");
			sb.append(StringUtils.pad("" + lineNumber, 6, ' ', true));
			sb.append(": ");
			sb.append(StringUtils.toStringOrEmpty(line));
			sb.append(getLocation(false, false));
			logger.fine(sb.toString());
		}

		@Override
		public void onDebuggerStatement(final Context cx) {
			// nothing to do here
		}
	}



}
