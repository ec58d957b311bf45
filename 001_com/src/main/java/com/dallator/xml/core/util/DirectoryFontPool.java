package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.List;
import java.util.logging.Logger;

/**
 * <p>
 * Base class for concrete font pool implementations that store font 
 * files in directories.
 * </p>
 */
public abstract class DirectoryFontPool extends FontPool {

    /** The font directories. */
    protected List<String> directoryStrings;

	/**
	 * The stream handler and the logger are passed straight to FontPool.
	 */
	public DirectoryFontPool(URLStreamHandler streamHandler, Logger log) {
		super(streamHandler, log);
	}

	/**
	 * Sets the directories containing font files.
	 * @param pDirectoryStrings List of Strings specifying directories.
	 */
	public void setDirectories(List<String>pDirectoryStrings) {
		directoryStrings = pDirectoryStrings;
	}
	
	public List<String> getDirectories() {
		return directoryStrings;
	}

}
