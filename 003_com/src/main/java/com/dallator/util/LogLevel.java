package com.dallator.util;

import com.dallator.util.annotations.CodeMarker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Enum describing informal log levels, modelled along common logging frameworks.
 */
@CodeMarker(enabled = true)
public enum LogLevel {
	
	/**
	 * The numeric values order the levels; Log compares them against the quiet level, so new
	 * constants need a value in sequence.
	 */
	TRACE("TRACE", -1), //$NON-NLS-1$ 
	DEBUG("DEBUG", 0), //$NON-NLS-1$
	INFO("INFO", 1), //$NON-NLS-1$ 
	WARN("WARN", 2), //$NON-NLS-1$
	ERROR("ERROR", 3), //$NON-NLS-1$
	FATAL("FATAL", 4); //$NON-NLS-1$

    private static final Map<LogLevel, Level> CUSTOM_LEVEL_MAP = new ConcurrentHashMap<>();
	
    /**
     * Returns the closest matching log level from a general Logger level.
     * Please note that there is no 1:1 relationship between the levels of different
     * frameworks. This method may be used selectively, if data must be converted
     * from one framework (e.g., j.u.Logger) to another (e.g., slf4j).
     * @param level logger level
	 * @return an approximately similar level
     */
    public static LogLevel from(Level level) {
		// Registered custom levels win. If several LogLevels share one Level, which one is
		// returned depends on the map's iteration order. Otherwise thresholds apply: FINER (400)
		// gives DEBUG, CONFIG (700) gives INFO, and anything above WARNING or null gives ERROR.
		// FATAL is never returned.
		if (level != null) {
			if (!CUSTOM_LEVEL_MAP.isEmpty() && CUSTOM_LEVEL_MAP.containsValue(level)) {
				return CUSTOM_LEVEL_MAP.entrySet().stream()
							.filter(entry -> level.equals(entry.getValue()))
							.findFirst().get().getKey();
			}
			if (level.intValue() <= Level.FINEST.intValue()) {
				return TRACE;
			} else if (level.intValue() <= Level.FINE.intValue()) {
				return DEBUG;
			} else if (level.intValue() <= Level.INFO.intValue()) {
				return INFO;
			} else if (level.intValue() <= Level.WARNING.intValue()) {
				return WARN;
			}
		}
		return ERROR;
	}

	/** Returns the length of the longest level description within this named collection. */
	public static int getMaxLength() {
		int max = 0;
		for (LogLevel l : values()) {
			max = Math.max(max, l.toString().length());
		}
		return max;
	}

	/** 
	 * Register a custom {@link java.util.logging.Level} to be used for the specified LogLevel.
	 * @param levelName the LogLevel to map
	 * @param customLevel the custom log level
	 */
	public static void registerCustomLevel(LogLevel levelName, Level customLevel) {
		CUSTOM_LEVEL_MAP.put(levelName, customLevel);
	}

	private final int levelValue;
	private final String levelName;

	LogLevel(String levelName, int levelValue) {
        this.levelName = levelName;
		this.levelValue =  levelValue;
    }

	/**
	 * ERROR and FATAL both map to SEVERE, so from() turns FATAL back into ERROR.
	 */
	public Level toJulLevel() {
		if (!CUSTOM_LEVEL_MAP.isEmpty() && CUSTOM_LEVEL_MAP.containsKey(this)) {
			return CUSTOM_LEVEL_MAP.get(this);
		}
		switch (this) {
		case TRACE:
			return Level.FINEST;
		case DEBUG:
			return Level.FINE;
		case INFO:
			return Level.INFO;
		case WARN:
			return Level.WARNING;
		case ERROR:
		case FATAL:
			return Level.SEVERE;
		default:
			return Level.OFF;
		}
    }

	public int getValue() {
		return levelValue;
	}
	
	public String getName() {
		return levelName;
	}
	
    @Override
    public String toString() {
        return getName();
    }
    
}
