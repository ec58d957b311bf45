package com.dallator.util;

import com.ibm.icu.lang.UCharacter;
import com.dallator.security.SecurityContext;

import java.awt.AWTError;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * This class contains various static utility functions.
 */
public class SystemUtils {
	/**
	 * These flags are computed once when the class loads. SCREEN_DPI therefore queries AWT at that
	 * point, which getScreenResolution guards against.
	 */
	private static final boolean IS_MAC = detectMac();
	private static final boolean IS_WINDOWS = detectWindows();
	public static final int SCREEN_DPI = getScreenResolution();
	public static final int JAVA_MAJOR_VERSION = parseJavaMajorVersion();

	public static final Object[] EMPTY_OBJECTS = new Object[0];
	public static final boolean[] EMPTY_BOOLEANS = new boolean[0];
	public static final float[] EMPTY_FLOATS = new float[0];

	public static String getSystemInfo() {
		StringBuffer info = new StringBuffer();
		info.append(System.getProperty("java.vendor"));
		info.append(" ");
		info.append(System.getProperty("java.vm.name"));
		info.append(" ");
		info.append(System.getProperty("java.version"));
		return info.toString();
	}

	/**
	 * Get the major version of the running Java VM.
	 * @return The major version or {@link Integer#MAX_VALUE} if the
	 * version string cannot be parsed.
	 */
	public static int getJavaMajorVersion() {
		return JAVA_MAJOR_VERSION;
	}

	private static final int parseJavaMajorVersion() {
		try {
			final String version = System.getProperty("java.version"); //$NON-NLS-1$
			// Optional "1." prefix is dropped so both old style "1.8.0_x" and newer "17.0.2" yield
			// the major number, 8 and 17. A property that does not match leaves text that parseInt
			// rejects, and the catch below handles it.
			final String majorNumber = version.replaceAll("(1\\.)?(\\d+).*", "$2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return Integer.parseInt(majorNumber);
		} catch (final Exception ex) {
			// An unparsable version counts as newer than any version, so isJavaVersionAtLeast
			// answers true.
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Check whether the running Java VM is at least a specific major
	 * version.
	 * @param javaMajorVersion The comparison major version.
	 * @return <code>true</code> if the running version is at least
	 * the provided major version, otherwise <code>false</code>.
	 */
	public static boolean isJavaVersionAtLeast(final int javaMajorVersion) {
		return JAVA_MAJOR_VERSION >= javaMajorVersion;
	}
	
	public static String getJavaHome() {
		return System.getProperty("java.home");
	}

	public static String getFontsDirectory() {
		final String javaDir = getJavaHome();
		if (StringUtils.isEmpty((CharSequence) javaDir))
			return null;
		return Paths.get(javaDir, "lib", "fonts").toAbsolutePath().toString();
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * Returns an estimate of the number of processors currently available
	 * to the Java virtual machine. This number may change overtime so a
	 * re-query may be advisable.
	 * <p>
	 * This is a convenience method, it just calls
	 * <code>Runtime.getRuntime().availableProcessors()</code> to query
	 * the number of tasks to execute concurrently.
	 * @see Runtime#availableProcessors()
	 * @return The number of processors available to the JVM.
	 */
	@Deprecated
	public static int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * Tries to return some initials based on name.
	 * @param name The name to extract initials from.
	 * @return Some initials based on name or <code>null</code> if a name couldn't be
	 * parsed.
	 */
	public static final String getInitials(final String name) {
		if (name == null)
			return null;
		final String pname = name.trim();
		final int length = pname.length();
		int dotIndex = pname.indexOf('.');
		// Dot, then hyphen, then space are tried in that order. A separator counts only if it is
		// neither the first nor the last character, so "J.Doe" gives "JD" but ".Doe" falls
		// through.
		if ((dotIndex != -1) && (dotIndex > 0) && (dotIndex < (length - 1)))
			return pname.charAt(0) + "" + pname.charAt(dotIndex + 1); //$NON-NLS-1$
		dotIndex = pname.indexOf('-');
		if ((dotIndex != -1) && (dotIndex > 0) && (dotIndex < (length - 1)))
			return pname.charAt(0) + "" + pname.charAt(dotIndex + 1); //$NON-NLS-1$
		dotIndex = pname.indexOf(' ');
		if ((dotIndex != -1) && (dotIndex > 0) && (dotIndex < (length - 1)))
			return pname.charAt(0) + "" + pname.charAt(dotIndex + 1); //$NON-NLS-1$ 
		// Camel-case names take the first letter and the next capital after a run of lower-case
		// letters, so "JohnDoe" gives "JD". Otherwise the first two characters are returned.
		if (length >= 2 && UCharacter.isUpperCase(pname.charAt(0))) {
			int index = 1;
			while ((index < length) && UCharacter.isLowerCase(pname.charAt(index)))
				index++;
			if ((index < length) && UCharacter.isUpperCase(pname.charAt(index)))
				return pname.charAt(0) + "" + pname.charAt(index); //$NON-NLS-1$
		}
		if (length >= 2)
			return pname.substring(0, 2);
		if (length == 1)
			return pname.substring(0, 1);
		return null;
	}

	public static String getOsName() {
		return System.getProperty("os.name");
	}

	public static boolean isJBossServer() {
		return System.getProperty("jboss.server.name") != null;
	}

	public static InetAddress getLocalHost() {
		InetAddress localhost;
		try {
			localhost = InetAddress.getLocalHost();
		} catch (final UnknownHostException ex) {
			return null;
		}
		return localhost;
	}

	public static String getLocalHostName() {
		final InetAddress localHost = getLocalHost();
		return localHost != null ? localHost.getCanonicalHostName() : ""; //$NON-NLS-1$
	}

	public static String getLocalHostAddress() {
		final InetAddress localHost = getLocalHost();
		return localHost != null ? localHost.getHostAddress() : ""; //$NON-NLS-1$
	}

	public static boolean isWindows() {
		return IS_WINDOWS;
	}

	private static boolean detectWindows() {
		final String os = getOsName().toLowerCase();
		// Any OS name containing "nt" also counts as Windows.
		return os.indexOf("windows") != -1 || os.indexOf("nt") != -1;
	}

	public static boolean isMac() {
		return IS_MAC;
	}

	private static boolean detectMac() {
		final String os = getOsName().toLowerCase();
		return os.indexOf("mac") != -1 || os.indexOf("os x") != -1; //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return getOsName().toLowerCase().indexOf("linux") != -1;
	}

	public static final boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Checks whether a command binary is available using the current
	 * PATH setting.
	 * @param command The command name.
	 * @return <code>true</code> if a file with name <i>command</i> is found in one of the PATH directories.
	 */
	public static boolean isCommandOnPath(final String command) {
		try {
			final String envPaths = System.getenv("PATH");
			if (StringUtils.isEmpty((CharSequence) envPaths))
				return false;
			final String[] paths = envPaths.split(File.pathSeparator);
			if (CollectionUtils.isNullOrEmpty(paths))
				return false;
			for (final String path : paths) {
				try {
					if (!StringUtils.isEmpty((CharSequence) path)) {
						File dir = new File(path);
						if (dir.isDirectory()) {
							final File[] files = dir.listFiles();
							if (!CollectionUtils.isNullOrEmpty(files)) {
								for (final File file : files) {
									if (command.equals(file.getName())) {
										return true;
									}
								}
							}
						}
					}
				} catch (final Exception ignore) {
					// Ignore exception if folder objects can't be retrieved.
				}
			}
			return false;
		} catch (final Exception ignore) {
			// Ignore exception if path component can't be retrieved.
		}
		return false;
	}

	/** Returns the default screen size, or 1280x1024 if it cannot be determined.
	 */
	public static Dimension getScreenSize() {
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				final Toolkit toolkit = Toolkit.getDefaultToolkit();
				if (toolkit != null) {
					return toolkit.getScreenSize();
				}
			}
		} catch (final Exception ignore) {
			// No usable display; fall back to the default size.
		}
		return new Dimension(1280, 1024);
	}

	public static int getScreenResolution() {
		try {
			if (GraphicsEnvironment.isHeadless())
				return 96;
			
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			if (toolkit == null)
				return 96;
			
			return toolkit.getScreenResolution();
		} catch (Exception | AWTError | LinkageError ex) {
			return 96;
		}
	}

	//--------------------------------------------------------------------------
	//
	// TIME AND DATES

	public static String getTimeZoneName() {
		return java.util.TimeZone.getDefault().getDisplayName() + " (" + java.util.TimeZone.getDefault().getID() + ")";
	}

	//--------------------------------------------------------------------------
	//
	// ARRAY AND COLLECTION UTILITIES

	/**
	 * Tests for equality of two objects taking into account null values.
	 * @param o1 First object to test.
	 * @param o2 Second object to test.
	 * @return <code>true</code> if both objects are equal, otherwise
	 * <code>false</code>.
	 */
	public static final boolean areEqual(final Object o1, final Object o2) {
		return (o1 == o2) || ((o1 != null) && (o2 != null) && (o1.equals(o2)));
	}

	/**
	 * Check two object arrays for equality. Two <code>null</code> arrays
	 * are equal. Elements are compared like in {@link #areEqual(Object,Object)}.
	 * @param o1 First array to compare.
	 * @param o2 Second array to compare.
	 * @return <code>true</code> if both arrays are equal, otherwise
	 * <code>false</code>.
	 */
	public static final boolean areArraysEqual(final Object[] o1, final Object[] o2) {
		// Take care of 'null' arrays.
		if (o1 == o2)
			return true;
		if ((o1 == null) || (o2 == null))
			return false;

		final int length = o1.length;

		// Take care of different sized arrays.
		if (length != o2.length)
			return false;

		// Test individual elements for equality.
		for (int i = 0; i < length; i++) {
			final Object item1 = o1[i];
			final Object item2 = o2[i];
			if (!(item1 == item2) && ((item1 == null) || (item2 == null) || !(item1.equals(item2))))
				return false;
		}
		return true;
	}

	/**
	 * Tests the two char arrays for equality.
	 * @param c1 The first character array to compare.
	 * @param c2 The second character array to compare.
	 * @return <code>true</code> if both arrays are equal, otherwise
	 * <code>false</code>.
	 */
	public static final boolean areEqual(final char[] c1, final char[] c2) {
		// Take care of 'null' arrays.
		if (c1 == c2)
			return true;
		if ((c1 == null) || (c2 == null))
			return false;
		final int length = c1.length;
		if (length != c2.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (c1[i] != c2[i])
				return false;
		}
		return true;
	}

	/**
	 * Tests the two integer arrays for equality.
	 * @param i1 The first integer array to compare.
	 * @param i2 The second integer array to compare.
	 * @return <code>true</code> if both arrays are equal, otherwise
	 * <code>false</code>.
	 */
	public static final boolean areEqual(final int[] i1, final int[] i2) {
		// Take care of 'null' arrays.
		if (i1 == i2)
			return true;
		if ((i1 == null) || (i2 == null))
			return false;
		final int length = i1.length;
		if (length != i2.length)
			return false;
		for (int i = 0; i < length; i++) {
			if (i1[i] != i2[i])
				return false;
		}
		return true;
	}

	/**
	 * Creates a deep copy of a two-dimensional object array.
	 * @param o The object to create a deep copy for.
	 * @return A deep copy of the object array.
	 */
	public static final Object[][] deepCopy(final Object[][] o) {
		final int length = o.length;
		// Clones the outer array and then each row. The row elements themselves are shared, and a
		// null row throws NullPointerException.
		final Object[][] x = o.clone();
		for (int i = 0; i < length; i++) {
			x[i] = o[i].clone();
		}
		return x;
	}

	public static final Object[] toArray(final ListModel listModel) {
		if (listModel != null) {
			final int length = listModel.getSize();
			final Object[] array = new Object[length];
			for (int i = 0; i < length; i++) {
				array[i] = listModel.getElementAt(i);
			}
			return array;
		}
		return null;
	}

	public static final Object[] toArray(final ListModel listModel, Object[] array) {
		if (listModel != null) {
			// Follows the Collection.toArray contract: a target that is too small is replaced by a
			// new array of the same component type, and one that is too large gets a null
			// terminator right after the last item. A null array throws even when listModel is
			// non-null.
			final int prescribedLength = array.length;
			final int length = listModel.getSize();
			if (prescribedLength < length) {
				array = (Object[]) Array.newInstance(array.getClass().getComponentType(), length);
			}
			for (int i = 0; i < length; i++) {
				array[i] = listModel.getElementAt(i);
			}
			if (prescribedLength > length) {
				array[length] = null;
			}
			return array;
		}
		return null;
	}

	public static final Collection fillCollection(final ListModel listModel, Collection collection, final boolean clear) {
		// The collection is cleared even when listModel is null. A new ArrayList is created only
		// when there are items to add.
		if ((collection != null) && clear) {
			collection.clear();
		}
		if (listModel != null) {
			if (collection == null) {
				collection = new ArrayList();
			}
			final int length = listModel.getSize();
			for (int i = 0; i < length; i++) {
				collection.add(listModel.getElementAt(i));
			}
		}
		return collection;
	}

	/**
	 * Creates a read-only copy of a list model.
	 * @param listModel the model that provides the items.
	 * @return the copy or <code>null</code> if the model is <code>null</code> or empty.
	 */
	public static final ListModel createListModel(final ListModel listModel) {
		if ((listModel != null) && (listModel.getSize() > 0)) {
			return new ArrayListModel(listModel);
		}
		return null;
	}

	/**
	 * Creates a read-only list model holding the items of an array.
	 * @param array the array that provides the items.
	 * @return the model or <code>null</code> if the array is <code>null</code> or empty.
	 */
	public static final ListModel createListModel(final Object[] array) {
		if ((array != null) && (array.length > 0)) {
			return new ArrayListModel(array);
		}
		return null;
	}

	/**
	 * Creates a read-only list model holding the items of a collection.
	 * @param collection the collection that provides the items.
	 * @return the model or <code>null</code> if the collection is <code>null</code> or empty.
	 */
	public static final ListModel createListModel(final Collection collection) {
		if ((collection != null) && !collection.isEmpty()) {
			return new ArrayListModel(collection);
		}
		return null;
	}

	/**
	 * Returns a new array holding the items of <code>first</code> followed by <code>rest</code>.
	 * @param first the leading items.
	 * @param rest the items to append.
	 * @return the concatenated array.
	 */
	public static final <T> T[] concat(final T[] first, final T... rest) {
		final T[] result = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, result, first.length, rest.length);
		return result;
	}

	/**
	 * A very light-weight read-only ListModel implementation.
	 */
	static final class ArrayListModel implements ListModel {
		private final Object[] items;

		/**
		 * Create a read-only list model implementation, using the
		 * source for its items.
		 * @param model the list model that provides the items for the
		 * new model.
		 */
		ArrayListModel(final ListModel model) {
			final int length = model.getSize();
			items = new Object[length];
			for (int i = 0; i < length; i++) {
				items[i] = model.getElementAt(i);
			}
		}

		/**
		 * Create a read-only list model implementation, using the
		 * source for its items.
		 * @param c the collection that provides the items for the
		 * new model.
		 */
		ArrayListModel(final Collection c) {
			items = new Object[c.size()];
			final Iterator it = c.iterator();
			int i = 0;
			while (it.hasNext()) {
				items[i++] = it.next();
			}
		}

		/**
		 * Create a read-only list model implementation, using the
		 * source for its items.
		 * @param array the array that provides the items for the
		 * new model.
		 */
		ArrayListModel(final Object[] array) {
			final int length = array.length;
			items = new Object[length];
			for (int i = 0; i < length; i++) {
				items[i] = array[i];
			}
		}

		@Override
		public int getSize() {
			return items.length;
		}

		@Override
		public Object getElementAt(final int index) {
			// Out-of-range indices return null instead of throwing.
			if ((index < 0) || (index >= items.length)) {
				return null;
			}
			return items[index];
		}

		@Override
		public void addListDataListener(final ListDataListener listener) {
		}

		@Override
		public void removeListDataListener(final ListDataListener listener) {
		}

	}

	/**
	 * A convenience method for the removal of elements from a list
	 * using identity.
	 * @param collection the list to remove the element from.
	 * @param element the element to remove; only its first occurrence is removed.
	 */
	public static void removeByIdentity(final List collection, final Object element) {
		if (collection != null) {
			final int size = collection.size();
			// Stops after the first match, so the cached size is never used after a removal.
			for (int i = 0; i < size; i++) {
				if (collection.get(i) == element) {
					collection.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Returns the item at the specified position in this collection.
	 * <p>
	 * This method is not intended for iterating over collections as
	 * it likely causes complete iteration of the collection for each
	 * request. Iterating this way leads to a quadratic runtime.
	 * @param source The collection.
	 * @param index Index of the item to return.
	 * @return The item at the specified position in this collection, or
	 * <code>null</code> if the collection is <code>null</code> or the index
	 * is out of range (index &lt; 0 || index &gt;= size).
	 */
	public static Object getItem(final Collection source, final int index) {
		// The index is checked against size() first, so the loop always reaches the item.
		if ((source != null) && (index >= 0) && (index < source.size())) {
			int current = 0;
			for (final Iterator iterator = source.iterator(); iterator.hasNext();) {
				if (index == current) {
					return iterator.next();
				}
				iterator.next();
				current++;
			}
		}
		return null;
	}

	/**
	 * Values of another type, including other numeric boxes, fall back to the default rather than
	 * being converted.
	 */
	public static boolean getBoolean(final Map map, final Object key, final boolean theDefault) {
		if (map != null) {
			final Object value = map.get(key);
			if (value instanceof Boolean)
				return (Boolean) value;
		}
		return theDefault;
	}

	public static int getInt(final Map map, final Object key, final int theDefault) {
		if (map != null) {
			final Object value = map.get(key);
			if (value instanceof Integer)
				return (Integer) value;
		}
		return theDefault;
	}

	public static float getFloat(final Map map, final Object key, final float theDefault) {
		if (map != null) {
			final Object value = map.get(key);
			if (value instanceof Float)
				return (Float) value;
		}
		return theDefault;
	}

	public static double getDouble(final Map map, final Object key, final double theDefault) {
		if (map != null) {
			final Object value = map.get(key);
			if (value instanceof Double)
				return (Double) value;
		}
		return theDefault;
	}

	public static int parseIntOrDefault(final String text, final int theDefault) {
		try {
			if (text == null)
				return theDefault;
			return Integer.parseInt(text.trim());
		} catch (final NumberFormatException ex) {
			return theDefault;
		}
	}

	public static int parseIntWithRadix(final String text, final int radix, final int theDefault) {
		try {
			return Integer.parseInt(text, radix);
		} catch (final NumberFormatException ex) {
			return theDefault;
		}
	}

	public static double parseDoubleOrDefault(final String text, final double theDefault) {
		try {
			if (text == null)
				return theDefault;
			return Double.parseDouble(text.trim());
		} catch (final NumberFormatException ex) {
			return theDefault;
		}
	}

	//
	// MATH

	/**
	 * Returns <code>true</code> if the input value is a power of two whose bit lies within
	 * bits 0 to <code>bitmask</code>, <code>false</code> otherwise.
	 * @param val the input value.
	 * @param bitmask the highest allowed bit index; values of {@link Integer#SIZE} or more impose no limit,
	 * negative values always yield <code>false</code>.
	 * @return <code>true</code> if the input value is a power of two within the range, <code>false</code> otherwise.
	 */
	public static final boolean isPowerOfTwo(int val, final int bitmask) {
		// Zero and negative values are excluded first, because val & (val - 1) is also 0 for zero
		// and for Integer.MIN_VALUE.
		final boolean isPow2 = ((val > 0) && ((val & (val - 1)) == 0));
		if (bitmask >= Integer.SIZE - 1)
			return isPow2;
		// The mask keeps bits 0 to bitmask, so a power of two passes only if its single bit lies
		// in that range. With bitmask = 3 the mask is 0b1111, so 8 passes and 16 fails. Larger
		// bitmasks return early above because shifting by 32 or more would wrap around.
		return isPow2 && (bitmask >= 0) && ((val & ((1 << (bitmask + 1)) - 1)) != 0);
	}

	/**
	 * Return the signum of the given value.
	 * @param val the input value.
	 * @return -1 if the input value is negative, 0 if it is zero or 1 if it is positive.
	 */
	public static final int signum(final int val) {
		// Arithmetic shift of val copies its sign bit, giving -1 for negatives and 0 otherwise.
		// Unsigned shift of -val gives 1 only when -val is negative, that is for positive val.
		// OR-ing them yields -1, 0 or 1; for example val = 5 gives 0 | 1 = 1 and val = -5 gives -1
		// | 0 = -1.
		return (val >> (Integer.SIZE - 1)) | ((-val) >>> (Integer.SIZE - 1));
	}
	
	/**
	 * Computes val / divisor and adds one when the remainder exceeds
	 * <code>divisor - slackFactor</code>.
	 *
	 * @param val the input dividend.
	 * @param divisor the divisor.
	 * @param slackFactor the slack factor.
	 * @return the rounding.
	 */
	public static int divideRoundingUp(final int val, final int divisor, final int slackFactor) {
		// Rounds up only when the remainder is greater than divisor - slackFactor. For example,
		// divideRoundingUp(10, 4, 3) has remainder 2, which is greater than 1, so the result is 3;
		// with slackFactor 1 the threshold is 3 and the result stays 2.
		return val / divisor + (divisor - slackFactor < val % divisor ? 1 : 0);
	}

	/**
	 * Clamps the input value to a specified range.
	 * @param val The value to clamp to the range.
	 * @param min The minimum inclusive value of the range
	 * @param max The maximum inclusive value of the range
	 * @return the clamped value or
	 * <code>min</code> if <code>val &lt; min</code>,
	 * or <code>max</code> if <code>val &gt; max</code>.
	 */
	public static final int clamp(final int val, final int min, final int max) {
		return Math.max(Math.min(val, max), min);
	}

	/**
	 * Clamps the input value to a specified range.
	 * @param val The value to clamp to the range.
	 * @param min The minimum inclusive value of the range
	 * @param max The maximum inclusive value of the range
	 * @return the clamped value or
	 * <code>min</code> if <code>val &lt; min</code>,
	 * or <code>max</code> if <code>val &gt; max</code>.
	 */
	public static final float clamp(final float val, final float min, final float max) {
		return Math.max(Math.min(val, max), min);
	}

	/**
	 * Clamps the input value to a specified range.
	 * @param val The value to clamp to the range.
	 * @param min The minimum inclusive value of the range
	 * @param max The maximum inclusive value of the range
	 * @return the clamped value or
	 * <code>min</code> if <code>val &lt; min</code>,
	 * or <code>max</code> if <code>val &gt; max</code>.
	 */
	public static final double clamp(final double val, final double min, final double max) {
		return Math.max(Math.min(val, max), min);
	}

	/**
	 * Returns sqrt(x&sup2; + y&sup2;).
	 */
	public static final double hypot(final double x, final double y) {
		// Skips the multiplication when one side is zero. Note that the result then carries the
		// sign of the non-zero argument, for example -3.
		if ((x == 0.0) || (y == 0.0)) {
			return x + y;
		}
		return Math.sqrt((x * x) + (y * y));
	}

	//
	// DATE

	/**
	 * Returns an ISO date format suitable to support ISO 8601.
	 */
	public static final DateFormat getIsoDateFormat() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	//
	// UUID

	/**
	 * Creates and returns a new {@link UUID} string using a cryptographically strong pseudo random number
	 * generator.
	 * @return a new {@link UUID#randomUUID()}.
	 */
	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static boolean isUuid(final String strUUID) {
		if ((strUUID == null) || (strUUID.length() != 36))
			return false;
		if ((strUUID.charAt(8) != '-') || (strUUID.charAt(13) != '-') || (strUUID.charAt(18) != '-') || (strUUID.charAt(23) != '-'))
			return false;
		return isHexRange(strUUID, 0, 7) && isHexRange(strUUID, 9, 12) && isHexRange(strUUID, 14, 17) && isHexRange(strUUID, 19, 22) && isHexRange(strUUID, 24, 35);
	}

	private static boolean isHexRange(final String strUUID, final int from, final int to) {
		for (int i = from; i <= to; i++) {
			final char ch = strUUID.charAt(i);
			if (!isHexDigit(ch))
				return false;
		}
		return true;
	}
	
	private static boolean isHexDigit(final char ch) {
		return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
	}

	//
	//EXCEPTION HANDLING

	static final class SuppressedExceptions extends RuntimeException {
		private int suppressedCount;
		private RuntimeException firstException;

		public SuppressedExceptions() {
			// Suppression is enabled and the stack trace is not writable, which keeps each
			// instance lightweight because it only counts failures.
			super(null, null, true, false);
		}

		/**
		 * Record a suppressed exception.
		 * @param ex the exception.
		 */
		public void record(final RuntimeException ex) {
			if (ex != null) {
				suppressedCount++;
				if (firstException == null) {
					firstException = ex;
				}
			}
		}

		@Override
		public String getMessage() {
			final StringBuilder message = new StringBuilder();
			message.append(suppressedCount);
			message.append(" suppressed ");
			message.append((suppressedCount != 1 ? "exceptions" : "exception"));
			if (suppressedCount > 0) {
				message.append(" (");
				// firstException is non-null whenever the count is positive, since record
				// increments both together.
				message.append(firstException.getClass().getName());
				if (suppressedCount > 1) {
					message.append(" and others");
				}
				message.append(")");
			}
			return message.toString();
		}
	}

	/**
	 * The marker is reused only when it is the last suppressed entry on ex. Exceptions added after
	 * it cause a new marker to be attached.
	 */
	public static RuntimeException attachSuppressed(final RuntimeException toSuppress, final RuntimeException ex) {
		if (ex == null)
			return toSuppress;
		SuppressedExceptions suppressed = null;
		final Throwable[] effectiveSuppressed = ex.getSuppressed();
		if (effectiveSuppressed.length > 0) {
			final Throwable last = effectiveSuppressed[effectiveSuppressed.length - 1];
			if (last instanceof SuppressedExceptions) {
				suppressed = (SuppressedExceptions) last;
			}
		}
		if (suppressed == null) {
			suppressed = new SuppressedExceptions();
			ex.addSuppressed(suppressed);
		}
		suppressed.record(toSuppress);
		return ex;
	}
	
	/**
	 * Executes the runnables and takes care of exceptions thrown by some of the runnables.<p/>
	 * If one or more runnables throw an exception, the remaining runnables are still executed.
	 * At the end the first exception is rethrown; later exceptions are counted in a
	 * {@link SuppressedExceptions} entry attached to it using {@link Throwable#addSuppressed(Throwable)}.
	 *
	 * @param runnables the code to execute.
	 * @throws RuntimeException the first exception thrown by the runnables.
	 */
	public static void runAll(final Runnable... runnables) {
		RuntimeException ex = null;
		for (final Runnable runnable : runnables) {
			try {
				runnable.run();
			} catch (RuntimeException rex) {
				// The first exception becomes the one rethrown. Later ones are only counted on it,
				// and are not attached individually.
				ex = SystemUtils.attachSuppressed(rex, ex);
			}
		}
		if (ex != null)
			throw ex;
	}

	//
	//STACK FRAMES

	public static StackTraceElement[] getCallerStackTrace() {
		// Retrieve caller origin.
		final StackTraceElement[] stack = new Throwable().getStackTrace();
		// Drops the frame of this method itself. The remaining frames start at the caller.
		final StackTraceElement[] newStack = new StackTraceElement[stack.length - 1];
		System.arraycopy(stack, 1, newStack, 0, newStack.length);
		return newStack;
	}

	public static String getCallerStackTraceString() {
		final StringBuffer retValue = new StringBuffer();
		final StackTraceElement[] stack = getCallerStackTrace();
		for (int i = 0; i < stack.length; i++) {
			retValue.append(stack[i].toString());
			retValue.append('\n');
		}
		return retValue.toString();
	}

	//
	//OPENING OF FILES / URLS
	public static void openFile(final File file) {
		String path = file.getAbsolutePath();
		try {
			path = file.toURI().toURL().toString();
		} catch (final Exception ignore) {
		}
		openPath(path);
	}

	/**
	 * Opens a path using the system default browser or OS file open dialog.
	 *
	 * @param location The path to open.
	 * @param desktopOnly If <code>true</code> no operating system commands are used as a fallback
	 * when opening a local path.
	 */
	public static void openLocation(final String location, final boolean desktopOnly) {
		String path = null;
		try {
			// Both file lookups run. When both succeed, the plain File result overwrites the first
			// path.
			final File file = SecurityContext.trusted().newFile(location);
			if (file.exists()) {
				path = file.getAbsolutePath();
			}
		} catch (final Exception ignore) {
		}
		try {
			final File file = new File(location);
			if (file.exists()) {
				path = file.getAbsolutePath();
			}
		} catch (final Exception ignore) {
		}
		// Existing local paths try the desktop first. Any other text is tried as a URL first, with
		// desktop opening as the fallback.
		if (path != null) {
			if (!tryOpenWithDesktop(path, desktopOnly)) {
				tryBrowseUrl(location);
			}
		} else {
			if (!tryBrowseUrl(location)) {
				tryOpenWithDesktop(location, desktopOnly);
			}
		}
	}

	/**
	 * Opens a path using the system default browser or OS file open dialog.
	 *
	 * @param location The path to open.
	 */
	public static void openPath(final String location) {
		openLocation(location, false);
	}

	/**
	 * Opens a path locally on the file system using the default java desktop mechanism.
	 *
	 * @param path The path to open.
	 * @param desktopOnly If <code>true</code> only the java desktop mechanism is used to open the path, otherwise
	 * the operating system commands are used according to the os as a fallback.
	 * @return a boolean, <code>true</code> if the operation was successful, otherwise <code>false</code>.
	 */
	private static boolean tryOpenWithDesktop(final String path, final boolean desktopOnly) {
		try {
			Desktop.getDesktop().open(new File(path));
			return true;
		} catch (final Exception ex) {
			try {
				Desktop.getDesktop().browse(SecurityContext.trusted().getCleanFileURI(new File(path), true));
				return true;
			} catch (final Exception ex2) {
				if (!desktopOnly) {
					if (isWindows()) {
						try {
							// The empty quoted argument fills start's window title slot, so the
							// path is not taken as the title.
							ProcessRunner.execute("cmd", "/c", "start", "\"\"", path);
							return true;
						} catch (final Exception ex3) {
							// Try next method.
						}
					}
					if (isMac()) {
						try {
							ProcessRunner.execute("open", path);
							return true;
						} catch (final Exception ex3) {
							// Try next method.
						}
					}
					try {
						// Launches the path itself as a command before trying desktop-specific
						// openers.
						ProcessRunner.execute(path);
						return true;
					} catch (final Exception ex3) {
						try {
							ProcessRunner.execute("gnome-open", path);
							return true;
						} catch (final Exception ex4) {
							try {
								ProcessRunner.execute("kfmclient", path);
								return true;
							} catch (final Exception ex5) {
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Opens a location using the default browser installed on the
	 * operating system.
	 *
	 * @param url The url to open.
	 * @return a boolean, <code>true</code> if the operation was successful, otherwise <code>false</code>.
	 */
	private static boolean tryBrowseUrl(String url) {
		try {
			// Normalises the text when it parses as a URL. Text that is not a URL is passed on
			// unchanged.
			url = new URL(url).toString();
		} catch (final Exception ex) {
			// Not a URL; keep the text as it is.
		}
		try {
			url = SecurityContext.trusted().getCleanFileURI(new URI(url), true).toString();
		} catch (final Exception ex) {
			// Not a URI; keep the text as it is.
		}
		// Try the java desktop browser first.
		try {
			Desktop.getDesktop().browse(new URI(url));
			return true;
		} catch (final Exception ex) {
			// Just try next method.
		}
		if (isWindows()) {
			try {
				ProcessRunner.execute("rundll32", "url.dll,FileProtocolHandler", url);
				return true;
			} catch (final Exception ex2) {
				// Just try next method.
			}
		}
		if (isMac()) {
			try {
				Class.forName("com.apple.eio.FileManager")
				.getDeclaredMethod("openURL", new Class[] {
						String.class
				}).invoke(null, new Object[] {
						url
				});
				return true;
			} catch (final Exception ex3) {
				// Just try next method.
			}
		}
		try {
			final String[] browsers = new String[] {
					"firefox", "chrome", "opera", "mozilla", "konqueror", "epiphany", "netscape"
			};
			String browser = null;
			// The loop stops at the first browser that "which" finds, so the array order is the
			// order of preference.
			for (int i = 0; (i < browsers.length) && (browser == null); i++)
				if (ProcessRunner.execute("which", browsers[i]).waitFor() == 0) {
					browser = browsers[i];
				}
			if (browser == null) {
				return false;
			}
			ProcessRunner.execute(browser, url);
			return true;
		} catch (final Exception ex4) {
		}
		return false;
	}

	/**
	 * Calculates the calss simple name without package name.
	 */
	public static String getClassSimpleName(final Class cls) {
		final String clsName = cls.getName();
		final int index = clsName.lastIndexOf(".");
		if (index > -1) {
			return clsName.substring(index + 1);
		}
		return clsName;
	}

	/**
	 * Calculates the package name without class simple name.
	 */
	public static String getClassPackageName(final Class cls) {
		final String clsName = cls.getName();
		final int index = clsName.lastIndexOf(".");
		if (index != -1) {
			return clsName.substring(0, index);
		}
		// Reached only for names without a dot, that is classes in the default package.
		return cls.getPackage().getName();
	}

	/**
	 * Searches for a public method in a class that matches the criteria provided.
	 * @param cls The class to search.
	 * @param scriptName The name of the method to search.
	 * @param returnType The method's return type.
	 * @param methodParameters The parameter types the method must have.
	 * @return The method or <code>null</code> if the method couldn't be found.
	 */
	public static Method findMethod(final Class cls, final String scriptName, final Class returnType, final Class[] methodParameters) {
		if (cls != null) {
			Method[] methods = cls.getMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				// Parameter types must match exactly and in order. A null returnType matches
				// nothing, because getReturnType never returns null.
				if (areEqual(method.getName(), scriptName) && areEqual(method.getReturnType(), returnType) && Arrays.equals(method.getParameterTypes(), methodParameters)) {
					return method;
				}
			}
		}
		return null;
	}
}
