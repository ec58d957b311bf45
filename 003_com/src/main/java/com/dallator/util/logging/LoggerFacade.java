/*
 * Logging contract with one method per level plus a generic log taking the level as a LogLevel
 * value.
 */
package com.dallator.util.logging;

import com.dallator.util.LogLevel;
import com.dallator.util.annotations.CodeMarker;

@CodeMarker(enabled = true)
public interface LoggerFacade {
    void error(String message);
    void warn(String message);
    void info(String message);
    void debug(String message);
    void trace(String message);
    void log(LogLevel level, String message);
}
