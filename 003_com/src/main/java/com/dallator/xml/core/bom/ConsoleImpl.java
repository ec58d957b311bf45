/*
 * Sends script console output and dialog messages to a Log, writing each message twice: once as a
 * prefixed line at info level, and once as an unprefixed entry in the auxiliary log at the
 * requested level. Dialog entries also carry a tag. The console methods first merge their
 * arguments into one string, while the dialog methods pass their text as it is at trace level.
 * When a JsDebug has been set, a source location is appended to both entries.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.bom.script.JsDebug;
import com.dallator.xml.core.bom.script.ObjectStringifier;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepArrayInVarArg;
import com.dallator.xml.core.bom.script.annotations.KeepUndefinedParameters;

public class ConsoleImpl extends AbstractBomObject {

	/**
	 * Every prefix is padded to twelve characters so messages line up in the main log.
	 */
	private static final String errorPrefix = "JSerror:    ";
	private static final String warnPrefix = "JSwarn:     ";
	private static final String logPrefix = "JSlog:      ";
	private static final String infoPrefix = "JSinfo:     ";
	private static final String debugPrefix = "JSdebug:    ";
	private static final String alertPrefix = "JSalert:    ";
	private static final String confirmPrefix = "JSconfirm:  ";
	private static final String promptPrefix = "JSprompt:   ";

	private static final String alertTag = "ALERT";
	private static final String confirmTag = "CONFIRM";
	private static final String promptTag = "PROMPT";

	private final Log logger;
	private JsDebug jsDebug = null;

	public ConsoleImpl(Log logger) {
		this.logger = logger;
	}

	@KeepUndefinedParameters
	@KeepArrayInVarArg
	public void log(Object... obj) {
		emitArgs(logPrefix, LogLevel.INFO, null, obj);
	}

	@KeepUndefinedParameters
	@KeepArrayInVarArg
	public void debug(Object... obj) {
		emitArgs(debugPrefix, LogLevel.DEBUG, null, obj);

	}

	@KeepUndefinedParameters
	@KeepArrayInVarArg
	public void info(Object... obj) {
		emitArgs(infoPrefix, LogLevel.INFO, null, obj);
	}

	@KeepUndefinedParameters
	@KeepArrayInVarArg
	public void warn(Object... obj) {
		emitArgs(warnPrefix, LogLevel.WARN, null, obj);
	}

	@KeepUndefinedParameters
	@KeepArrayInVarArg
	public void error(Object... obj) {
		emitArgs(errorPrefix, LogLevel.ERROR, null, obj);
	}

	@HideFromJs
	public void alert(String message) {
		emit(alertPrefix, message, LogLevel.TRACE, alertTag);
	}


	@HideFromJs
	public void confirm(String message) {
		emit(confirmPrefix, message, LogLevel.TRACE, confirmTag);
	}


	@HideFromJs
	public void prompt(String message) {
		emit(promptPrefix, message, LogLevel.TRACE, promptTag);
	}

	@HideFromJs
	public void setJsDebug(JsDebug jsDebug) {
		this.jsDebug = jsDebug;
	}

	/**
	 * No arguments give an empty message, one argument is stringified alone, and several are
	 * joined with ", "; after the loop the separator behind the last argument is deleted.
	 */
	private void emitArgs(String prefix, LogLevel level, String tag, Object[] obj) {
		if (obj == null || obj.length == 0) {
			emit(prefix, "", level, tag);
		} else if (obj.length == 1) {
			emit(prefix, stringify(obj[0]), level, tag);
		} else {
			StringBuilder b = new StringBuilder();
			for (Object o : obj) {
				b.append(stringify(o)).append(", ");
			}
			b.delete(b.length() - 2, b.length());
			emit(prefix, b.toString(), level, tag);
		}
	}

	private void emit(String prefix, String message, LogLevel level, String tag) {
		// Without a logger only the bare message goes to standard output, with no prefix, level,
		// tag or location.
		if (logger != null) {
			// The main line is written at info level whatever the requested level; the level and
			// tag reach only the auxiliary call.
			this.logger.info(prefix + message + (jsDebug != null ? jsDebug.getLocation(true, false) : ""));
			this.logger.logToAuxiliary(level, message + (jsDebug != null ? jsDebug.getLocation(true, true) : ""), ResourceType.SCRIPT.name(), tag);
		} else {
			System.out.println(message);
		}
	}

	private String stringify(Object obj) {
		return ObjectStringifier.stringify(obj);
	}
}
