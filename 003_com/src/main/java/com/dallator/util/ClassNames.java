package com.dallator.util;

import java.io.Console;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers for null-safe equality, class names, the running system and Java version, and
 * shared empty arrays. Where {@link SystemUtils} already does the work, the helper delegates to it.
 */
public final class ClassNames {

	public static final Object[] EMPTY_OBJECTS = SystemUtils.EMPTY_OBJECTS;
	public static final Object[] EMPTY_OBJECT_ARRAY = EMPTY_OBJECTS;
	public static final boolean[] EMPTY_BOOLEANS = SystemUtils.EMPTY_BOOLEANS;
	public static final boolean[] EMPTY_BOOLEAN_ARRAY = EMPTY_BOOLEANS;
	public static final float[] EMPTY_FLOATS = SystemUtils.EMPTY_FLOATS;
	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final char[] EMPTY_CHAR_ARRAY = new char[0];
	public static final long[] EMPTY_LONG_ARRAY = new long[0];

	/** The major version of the running Java VM. */
	public static final int javaVersion = SystemUtils.getJavaMajorVersion();

	private ClassNames() {
	}

	// EQUALITY

	/** <code>true</code> if both are <code>null</code> or equal. */
	public static boolean areEqual(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean isEqual(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean equal(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean objectsEqual(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean sameOrEqual(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean sameValue(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean equalsOrBothNull(final Object o1, final Object o2) {
		return SystemUtils.areEqual(o1, o2);
	}

	public static boolean isSameText(final String s1, final String s2) {
		return SystemUtils.areEqual(s1, s2);
	}

	public static boolean sameName(final String s1, final String s2) {
		return SystemUtils.areEqual(s1, s2);
	}

	/** <code>true</code> if both are the same object (or both <code>null</code>). */
	public static boolean sameObject(final Object o1, final Object o2) {
		return o1 == o2;
	}

	/** Element-wise equality of two arrays; two <code>null</code> arrays are equal. */
	public static boolean equalArrays(final Object[] a1, final Object[] a2) {
		return SystemUtils.areArraysEqual(a1, a2);
	}

	// CLASS NAMES

	/** The class name without its package. */
	public static String getShortName(final Class<?> cls) {
		return SystemUtils.getClassSimpleName(cls);
	}

	public static String shortName(final Class<?> cls) {
		return SystemUtils.getClassSimpleName(cls);
	}

	public static String simpleName(final Class<?> cls) {
		return SystemUtils.getClassSimpleName(cls);
	}

	public static String nameOf(final Class<?> cls) {
		return SystemUtils.getClassSimpleName(cls);
	}

	public static String getPackageName(final Class<?> cls) {
		return SystemUtils.getClassPackageName(cls);
	}

	/**
	 * The name of the public static int constant of <code>cls</code> that starts with
	 * <code>prefix</code> and has the given value, or <code>null</code> if there is none.
	 */
	public static String getConstantName(final Class<?> cls, final String prefix, final int value) {
		for (final Field field : cls.getFields()) {
			final int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && field.getType() == int.class && field.getName().startsWith(prefix)) {
				try {
					if (field.getInt(null) == value) {
						return field.getName();
					}
				} catch (final IllegalAccessException ignore) {
					// not readable: not a candidate
				}
			}
		}
		return null;
	}

	/** The names of the constants of an enum, in declaration order. */
	public static Collection<String> constantNames(final Class<? extends Enum<?>> enumClass) {
		final List<String> names = new ArrayList<>();
		for (final Enum<?> constant : enumClass.getEnumConstants()) {
			names.add(constant.name());
		}
		return names;
	}

	// SYSTEM

	public static boolean isWindows() {
		return SystemUtils.isWindows();
	}

	public static boolean isMac() {
		return SystemUtils.isMac();
	}

	public static boolean isLinux() {
		return SystemUtils.isLinux();
	}

	public static boolean isHeadless() {
		return SystemUtils.isHeadless();
	}

	/** Whether file names differ in case only on this system's usual file systems (Windows, macOS). */
	public static boolean isCaseInsensitiveFileSystem() {
		return isWindows() || isMac();
	}

	/** Whether file URIs are cleaned for Windows paths (see <code>UrlUtils.fixFileUri</code>). */
	public static boolean getCleanFileContext() {
		return isWindows();
	}

	/** Same as {@link #getCleanFileContext()}. */
	public static boolean getDefault() {
		return isWindows();
	}

	/** Whether the console shows plain ASCII without colours: no console attached, or Windows. */
	public static boolean isPlainConsole() {
		final Console console = System.console();
		return console == null || isWindows();
	}

	public static boolean isCommandInPath(final String command) {
		return SystemUtils.isCommandOnPath(command);
	}

	public static long getMaxMemory() {
		return SystemUtils.getMaxMemory();
	}

	public static String getOs() {
		return SystemUtils.getOsName();
	}

	public static String getOperatingSystem() {
		return SystemUtils.getOsName() + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}

	public static String getHostName() {
		return SystemUtils.getLocalHostName();
	}

	public static String getHostAddress() {
		return SystemUtils.getLocalHostAddress();
	}

	public static String getTimeZone() {
		return SystemUtils.getTimeZoneName();
	}

	public static String getLineSeparator() {
		return SystemUtils.getLineSeparator();
	}

	public static String defaultLineSeparator() {
		return SystemUtils.getLineSeparator();
	}

	public static String getFontDirectory() {
		return SystemUtils.getFontsDirectory();
	}

	// JAVA VERSION

	/** Vendor, VM name and version of the running Java, for logs. */
	public static String getJavaVersion() {
		return SystemUtils.getSystemInfo();
	}

	public static int getJavaMajorVersion() {
		return SystemUtils.getJavaMajorVersion();
	}

	public static int javaVersion() {
		return SystemUtils.getJavaMajorVersion();
	}

	public static boolean isVersionAtLeast(final int javaMajorVersion) {
		return SystemUtils.isJavaVersionAtLeast(javaMajorVersion);
	}

	public static boolean isSupported(final int javaMajorVersion) {
		return SystemUtils.isJavaVersionAtLeast(javaMajorVersion);
	}

	public static String getVmName() {
		return System.getProperty("java.vm.name");
	}

	public static String getVmVersion() {
		return System.getProperty("java.vm.version");
	}

	/** The vendor of the running Java; with {@link #getSecondaryName()} it tells one Java from another. */
	public static String getPrimaryName() {
		return System.getProperty("java.vendor");
	}

	/** The version of the running Java. */
	public static String getSecondaryName() {
		return System.getProperty("java.version");
	}

	// NUMBERS, COLLECTIONS, UUIDS

	/** <code>a + b</code>, held at <code>Integer.MAX_VALUE</code> / <code>MIN_VALUE</code> instead of overflowing. */
	public static int safeAdd(final int a, final int b) {
		final long sum = (long) a + b;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum));
	}

	public static int applyIncrement(final int value, final int increment) {
		return safeAdd(value, increment);
	}

	public static int toInt(final String text, final int theDefault) {
		return SystemUtils.parseIntOrDefault(text, theDefault);
	}

	public static double toDouble(final String text, final double theDefault) {
		return SystemUtils.parseDoubleOrDefault(text, theDefault);
	}

	/** The element at <code>index</code> in iteration order, or <code>null</code> if out of range. */
	public static Object elementAt(final Collection<?> source, final int index) {
		return SystemUtils.getItem(source, index);
	}

	public static String randomUuid() {
		return SystemUtils.generateUuid();
	}

	public static boolean isUuid(final String text) {
		return SystemUtils.isUuid(text);
	}
}
