package com.dallator.xml.core.util;

/**
 * Holds compile-time flags. Because they are final, code guarded by them is removed at compile
 * time.
 */
public class DebugConstants {

    /**
     * The global debugging.
     */
    public static final boolean DEBUG_OUTPUT = false;
	/**
	 * For build process only. Whether Java assertions are disabled.
	 */
	public static final boolean DISABLE_ASSERTIONS = true;

    /**
     * Debug output hook; prints nothing.
     * @param message the message.
     */
    public static final void sysOut(String message) {
    }

    /**
     * Debug output hook for whole lines; prints nothing.
     * @param message the message.
     */
    public static final void sysOutln(String message) {
    }

}
