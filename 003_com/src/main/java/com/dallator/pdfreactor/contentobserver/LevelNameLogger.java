/*
 * Keeps log records in a memory buffer that is sized by line count, and labels each record with a
 * short name taken from its java.util.logging level, optionally followed by a caller-supplied tag.
 * The varargs log method takes a String first argument as the tag and stores the message in a
 * LevelNameRecord. getLevelName later maps the level through the static table and appends "-" and
 * that tag.
 */
package com.dallator.pdfreactor.contentobserver;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.dallator.util.logging.MemoryLogBuffer;

public class LevelNameLogger extends MemoryLogBuffer {

	public static class LevelNameRecord extends LogRecord {
		private static final long serialVersionUID = 1L;
		
		private final String label;
		
		public LevelNameRecord(Level level, String message, String label) {
			super(level, message);
			this.label = label;
		}
		
		public String getLabel() {
			return this.label;
		}
		
	}
	
    /**
     * Levels absent from this table, such as ALL, OFF or custom levels, are not mapped, so a
     * lookup for them returns null.
     */
    private static final Map<Level, String> levelNames = new HashMap<Level, String>();
    
    private static final String LOG_LEVEL_NAME = "LOG";
    private static final String INFO_LEVEL_NAME = "INFO";
    private static final String WARN_LEVEL_NAME = "WARN";
    private static final String ERROR_LEVEL_NAME = "ERROR";
    private static final String DEBUG_LEVEL_NAME = "DEBUG";
    private static final String UI_LEVEL_NAME = "UI";
    
    static {
        levelNames.put(Level.SEVERE, ERROR_LEVEL_NAME);
        levelNames.put(Level.WARNING, WARN_LEVEL_NAME);
        levelNames.put(Level.INFO, LOG_LEVEL_NAME);
        levelNames.put(Level.CONFIG, INFO_LEVEL_NAME);
        levelNames.put(Level.FINE, DEBUG_LEVEL_NAME);
        levelNames.put(Level.FINER, DEBUG_LEVEL_NAME);
        levelNames.put(Level.FINEST, UI_LEVEL_NAME);
    }

	private final static int MAX_LEVEL_NAME_LENGTH = 10;

    public LevelNameLogger (int maxLines) {
        // The buffer is named after the SCRIPT resource type, and maxLines is passed through
        // unchanged.
        super(com.dallator.util.ResourceType.SCRIPT.name(), maxLines);
    }

    @Override
    public String getLevelName(LogRecord record) {
    	String levelName = levelNames.get(record.getLevel()); 
        if (record instanceof LevelNameRecord && ((LevelNameRecord)record).getLabel() != null) {
        	levelName = levelName + "-" + ((LevelNameRecord)record).getLabel(); 
        }
		return levelName;
    }
    
    @Override
    public int getLevelNameMaxLength() {
    	return MAX_LEVEL_NAME_LENGTH;
    }

	@Override
	public void log(Level level, String message, Object... arguments) {
		String label = null;
		// Only the first argument is checked; any other arguments, and a first argument that is
		// not a String, are not kept in the record.
		if (arguments != null && arguments.length > 0 && arguments[0] != null && arguments[0] instanceof String) {
			label = (String)arguments[0];
		}
		log(new LevelNameRecord(level, message, label));
	}

}
