package com.dallator.util;

import com.dallator.util.urlhandler.UrlUtil;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * General utilities.
 */
public class GeneralUtils
{
	/**
	 * These flags are computed once at class load, so a change to os.name or java.vendor later in
	 * the run is not seen.
	 */
	private static final boolean macOs=detectMac();
	private static final boolean appleVendor=detectApple();
	/**
	 * Declared after the flags because getScreenResolution reads isApple(); static initializers
	 * run in textual order, so moving this above appleVendor would make isApple() read false.
	 */
	public static final int screenResolution=getScreenResolution();

	/**
	 * Return a description of the current Java VM installation. Contains vendor
	 * name, VM name and the version of the Java VM.
	 */
	public static String getJavaDescription()
	{
		StringBuffer buffer=new StringBuffer();

		buffer.append(System.getProperty("java.vendor")); //$NON-NLS-1$
		buffer.append(" "); //$NON-NLS-1$
		buffer.append(System.getProperty("java.vm.name")); //$NON-NLS-1$
		buffer.append(" "); //$NON-NLS-1$
		buffer.append(System.getProperty("java.version")); //$NON-NLS-1$

		return buffer.toString();
	}

	/**
	 * The home directory of the Java installation.
	 */
	public static String getJavaHome()
	{
		return System.getProperty("java.home"); //$NON-NLS-1$
	}

	/**
	 * The home directory of the current user.
	 */
	public static String getUserHome()
	{
		return System.getProperty("user.home"); //$NON-NLS-1$
	}

	/**
	 * @return Returns the line separator for the current OS, e.g. "\r\n" for
	 *             Windows or "\n" for Unix.
	 */
	public static String getLineSeparator()
	{
		return System.getProperty("line.separator"); //$NON-NLS-1$
	}

	/**
	 * Get the number of processors available to the JVM. (SMP-Support)
	 */
	public static int getProcessorCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * The total amount of memory currently held by the Java VM.
	 */
	public static long getTotalMemory()
	{
		return Runtime.getRuntime().totalMemory();
	}

	/**
	 * The maximum amount of memory which the Java VM may use.
	 * 
	 * @return the maximum amount of memory that the VM will attempt to use, measured
	 *         in bytes, or {@link java.lang.Long#MAX_VALUE Long.MAX_VALUE} if there is
	 *         no inherent limit.
	 */
	public static long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * The amount of free memory within the memory currently held by the Java VM.
	 */
	public static long getFreeMemory()
	{
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * The user name.
	 */
	public static String getUserName()
	{
		return System.getProperty("user.name"); //$NON-NLS-1$
	}

	/**
	 * Returns initials from a name, a maximum of two chars.
	 */
	public static final String getInitials(String name)
	{
		if(name!=null)
		{
			// For "john.smith" the dot sits at 4, giving "js"; a leading dot ("p>0") or a trailing
			// dot ("p+1<len") falls through to the first two characters.
			int len=name.length(),
				p=name.indexOf('.');
			if(p!=-1 && p>0 && p+1<len)
			{
				return name.charAt(0)+"" + name.charAt(p+1); //$NON-NLS-1$
			}else if(len>=2)
			{
				return name.substring(0, 2);
			}else if(len==1)
			{
				return name.substring(0, 1);
			}
		}
		// Null input and the empty string both return null.
		return null;
	}

	/**
	 * Get the operating system name.
	 */
	public static String getOsName()
	{
		return System.getProperty("os.name"); //$NON-NLS-1$
	}

	/**
	 * @return true if running in a JBoss application server, false otherwise.
	 */
	public static boolean isJBossServer()
	{
		return System.getProperty("jboss.server.name") != null; //$NON-NLS-1$
	}

	/**
	 * Get the local host's address, or null if it cannot be resolved.
	 */
	public static InetAddress getLocalHost()
	{
		try
		{
			return InetAddress.getLocalHost();
		}catch(UnknownHostException ex)
		{
			return null;
		}
	}

	/**
	 * Get the host name.
	 */
	public static String getHostName()
	{
		InetAddress addr=getLocalHost();
		// Returns the empty string, not null, when the local host cannot be resolved.
		return addr!=null ? addr.getCanonicalHostName() : ""; //$NON-NLS-1$
	}

	/**
	 * Get the IP address as string.
	 */
	public static String getLocalHostAddress()
	{
		InetAddress addr=getLocalHost();
		return addr!=null ? addr.getHostAddress() : ""; //$NON-NLS-1$
	}

	/**
	 * @return true if current OS is a Microsoft OS
	 */
	public static boolean isWindows()
	{
		String lcasename=getOsName().toLowerCase();
		// Matches "nt" anywhere in the lowercased name, so any OS name containing those two
		// letters counts as Windows.
		return lcasename.indexOf("windows") != -1 || lcasename.indexOf("nt") != -1; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true if current OS is Windows 95/98
	 */
	public static boolean isWindows9x()
	{
		String lcasename=getOsName().toLowerCase();
		return lcasename.equals("windows 95") || lcasename.equals("windows 98"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true if current OS is Mac
	 */
	public static boolean isMac()
	{
		return macOs;
	}

	/**
	 * @see #isMac()
	 */
	private static boolean detectMac()
	{
		String lcaseName=getOsName().toLowerCase();
		return lcaseName.indexOf("mac")>-1 || lcaseName.indexOf("os x")>-1; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true if running in an Apple-provided VM.
	 */
	public static boolean isApple()
	{
		return appleVendor;
	}

	/**
	 * @see #isApple()
	 */
	private static boolean detectApple()
	{
		// Throws NullPointerException at class load if java.vendor is unset, which would fail the
		// whole class's initialization.
		return System.getProperty("java.vendor").toLowerCase().indexOf("apple")>-1; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return true if current OS is Linux
	 */
	public static boolean isLinux()
	{
		return getOsName().toLowerCase().indexOf("linux") != -1; //$NON-NLS-1$
	}

	/**
	 * @return true if this Java VM is running in headless mode
	 */
	public static final boolean isHeadless()
	{
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Get the size of the primary screen in pixels.
	 * 
	 * @see java.awt.Toolkit#getScreenSize()
	 */
	public static Dimension getScreenSize()
	{
		try
		{
			if(!GraphicsEnvironment.isHeadless())
			{
				Toolkit tk=Toolkit.getDefaultToolkit();
				if(tk!=null)
					return tk.getScreenSize();
			}
		}catch(Throwable t)
		{
			t.printStackTrace();
		}

		// Fallback size used when headless or when the toolkit fails; callers get a plausible
		// screen instead of null.
		return new Dimension(1280, 1024);
	}

	/**
	 * Get the resolution of the primary screen.
	 * 
	 * @return the number of pixels per inch; use 96 as a fallback
	 * @see java.awt.Toolkit#getScreenResolution()
	 */
	public static int getScreenResolution()
	{
		try
		{
			// Apple VMs and headless mode skip the toolkit and report 96 directly.
			if(GraphicsEnvironment.isHeadless() || isApple())
				return 96;
			Toolkit tk=Toolkit.getDefaultToolkit();
			if(tk!=null)
				return tk.getScreenResolution();
		}catch(Throwable t)
		{
			t.printStackTrace();
		}

		return 96;
	}

	/**
	 * Performs a NULL safe equals operation.
	 */
	public static final boolean isEqual(Object a, Object b)
	{
		// Two nulls count as equal; a null and a non-null never do.
		return a==b || (a!=null && b!=null && a.equals(b));
	}

	/**
	 * Performs a NULL safe equals operation.
	 */
	public static final boolean arraysEqual(Object[] a, Object[] b)
	{
		if(a==b)
			return true;
		if(a==null || b==null)
			return false;
		int len=a.length;
		if(len!=b.length)
			return false;
		for(int i=0; i<len; i++)
		{
			Object ai=a[i];
			Object bi=b[i];
			if(!(ai==bi || (ai!=null && bi!=null && ai.equals(bi))))
				return false;
		}
		return true;
	}

	/**
	 * Performs a NULL safe equals operation.
	 */
	public static final boolean charArraysEqual(char[] a, char[] b)
	{
		if(a==b)
			return true;
		if(a==null || b==null)
			return false;
		int len=a.length;
		if(len!=b.length)
			return false;
		for(int i=0; i<len; i++)
		{
			if(a[i]!=b[i])
				return false;
		}
		return true;
	}

	/**
	 * Performs a NULL safe equals operation.
	 */
	public static final boolean intArraysEqual(int[] a, int[] b)
	{
		if(a==b)
			return true;
		if(a==null || b==null)
			return false;
		int len=a.length;
		if(len!=b.length)
			return false;
		for(int i=0; i<len; i++)
		{
			if(a[i]!=b[i])
				return false;
		}
		return true;
	}

	/**
	 * Clones a two dimensional array by cloning the outer array and each row.
	 */
	public static final Object[][] cloneMatrix(Object[][] matrix)
	{
		// The matrix and every row must be non-null; elements are shared, not cloned.
		int len=matrix.length;
		Object[][] clone=matrix.clone();
		for(int x=0; x<len; x++)
			clone[x]=matrix[x].clone();
		return clone;
	}

	/**
	 * Creates an array from a list's content.
	 */
	public static final Object[] toObjectArray(ListModel model)
	{
		if(model!=null)
		{
			int s=model.getSize();
			Object[] array=new Object[s];
			for(int i=0; i<s; i++)
				array[i]=model.getElementAt(i);
			return array;
		}
		return null;
	}

	/**
	 * Copies a list's content into an array.
	 */
	public static final Object[] copyToArray(ListModel model,
		Object[] array)
	{
		if(model!=null)
		{
			// The array must be non-null whenever the model is; it may be null only together with
			// a null model.
			int asize=array.length;
			int msize=model.getSize();
			// Like Collection.toArray(T[]): a too-small array is replaced by a new one of the same
			// component type and exact size.
			if(asize<msize)
				array=(Object[])Array.newInstance(array.getClass()
					.getComponentType(), msize);
			for(int i=0; i<msize; i++)
				array[i]=model.getElementAt(i);
			// A larger array gets a null right after the last copied element, so callers can find
			// the end; slots beyond that are left as they were.
			if(asize>msize)
				array[msize]=null;
			return array;
		}
		return null;
	}

	/**
	 * Copies a list's content into a Collection.
	 */
	public static final Collection copyToCollection(ListModel model,
		Collection collection, boolean clearCollection)
	{
		// Clearing happens even when the model is null, so a null model with clearCollection
		// empties the collection and returns it.
		if(collection!=null && clearCollection)
			collection.clear();
		if(model!=null)
		{
			if(collection==null)
				collection=new ArrayList();
			int s=model.getSize();
			for(int i=0; i<s; i++)
				collection.add(model.getElementAt(i));
		}
		return collection;
	}

	/**
	 * Takes a snapshot of a list.
	 */
	public static final ListModel snapshotListModel(ListModel model)
	{
		// An empty model yields null, not an empty snapshot; the same holds for arrayListModel and
		// collectionListModel.
		if(model!=null && model.getSize()>0)
			return new SnapshotListModel(model);
		return null;
	}

	public static final ListModel arrayListModel(Object[] array)
	{
		if(array==null || array.length<=0)
			return null;
		return new SnapshotListModel(array);
	}

	public static final ListModel collectionListModel(Collection col)
	{
		if(col==null || col.isEmpty())
			return null;
		return new SnapshotListModel(col);
	}

	/**
	 * Concatenates two arrays of any object type.
	 */
	public static final <T> T[] concat(T[] a, T... b)
	{
		// Neither array may be null; the result keeps a's runtime component type, so elements of b
		// must fit that type or arraycopy throws ArrayStoreException.
		T[] l=Arrays.copyOf(a, a.length+b.length);
		System.arraycopy(b, 0, l, a.length, b.length);
		return l;
	}

	/**
	 * Removes an object from a list by identity.
	 * <p>
	 * The method works by searching for an object in the list by identity. To this
	 * end it accesses the list by index. Only the first occurrence is removed. The
	 * caller is responsible for synchronizing the list.
	 * 
	 * @param list     The list where to remove the object. No effect if null
	 *                 reference.
	 * @param instance The object to be removed.
	 */
	public static void removeByIdentity(List list, Object instance)
	{
		if(list!=null)
		{
			int len=list.size();
			for(int i=0; i<len; i++)
				if(list.get(i)==instance)
				{
					// Removing by index, not list.remove(Object), so an equal but distinct object
					// is never removed instead.
					list.remove(i);
					break;
				}
		}
	}

	/**
	 * Returns an object from a collection.
	 * <p>
	 * The method works by iterating a collection. It can only be used for small
	 * sets.
	 * 
	 * @param collection Collection to search the object.
	 * @param index      The position of the object in iteration order.
	 * @return the object or null if the collection is null or the index is out of
	 *         range
	 */
	public static Object getItemAt(Collection collection, int index)
	{
		// Runs in O(index) by walking the iterator; the size check up front ensures the loop
		// always finds the position.
		if(collection!=null && index>=0 && index<collection.size())
		{
			Iterator it=collection.iterator();
			int i=0;
			while(it.hasNext())
			{
				if(i==index)
					return it.next();
				else
					it.next();
				i++;
			}
		}
		return null;
	}

	/**
	 * Get a boolean property value. The method uses a defaultValue, because usually
	 * boolean properties are not required and if they are, then only with a default
	 * value.
	 * 
	 * @param props        the properties to search
	 * @param name         The name of the property. If props are null or the
	 *                     property is not Boolean-compatible then the defaultValue
	 *                     is returned.
	 * @param defaultValue the default value passed back when none is set
	 * @return the value of the property
	 */
	public static boolean getBoolean(Map props, Object name,
		boolean defaultValue)
	{
		if(props!=null)
		{
			Object o=props.get(name);
			// Only an actual Boolean counts; a string such as "true" returns the default. The same
			// strictness applies to getInt, getFloat and getDouble.
			if(o instanceof Boolean)
				return ((Boolean)o).booleanValue();
		}
		return defaultValue;
	}

	/**
	 * Get an int property value. The method uses a defaultValue, because usually
	 * int properties are not required and if they are, then only with a default
	 * value.
	 * 
	 * @param props        the properties to search
	 * @param name         The name of the property. If props are null or the
	 *                     property is not an integer, the defaultValue is returned.
	 * @param defaultValue the default value passed back when none is set
	 * @return the value of the property
	 */
	public static int getInt(Map props, Object name, int defaultValue)
	{
		if(props!=null)
		{
			Object o=props.get(name);
			if(o instanceof Integer)
				return ((Integer)o).intValue();
		}
		return defaultValue;
	}

	/**
	 * Get a float property value. The method uses a defaultValue, because usually
	 * float properties are not required and if they are, then only with a default
	 * value.
	 * 
	 * @param props        the properties to search
	 * @param name         The name of the property. If props are null or the
	 *                     property is not a float, the defaultValue is returned.
	 * @param defaultValue the default value passed back when none is set
	 * @return the value of the property
	 */
	public static float getFloat(Map props, Object name, float defaultValue)
	{
		if(props!=null)
		{
			Object o=props.get(name);
			if(o instanceof Float)
				return ((Float)o).floatValue();
		}
		return defaultValue;
	}

	/**
	 * Get a double property value. The method uses a defaultValue, because usually
	 * double properties are not required and if they are, then only with a default
	 * value.
	 * 
	 * @param props        the properties to search
	 * @param name         The name of the property. If props are null or the
	 *                     property is not a double, the defaultValue is returned.
	 * @param defaultValue the default value passed back when none is set
	 * @return the value of the property
	 */
	public static double getDouble(Map props, Object name, double defaultValue)
	{
		if(props!=null)
		{
			Object o=props.get(name);
			if(o instanceof Double)
				return ((Double)o).doubleValue();
		}
		return defaultValue;
	}

	/**
	 * Returns an integer from a String or a default value.
	 */
	public static int parseIntOrDefault(String str, int defaultValue)
	{
		try
		{
			// Surrounding whitespace is tolerated here; parseIntRadix does not trim and throws
			// NullPointerException-free NumberFormatException on null.
			return str==null ? defaultValue : Integer.parseInt(str.trim());
		}catch(NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Returns an integer from a String or a default value. Wrapper for
	 * {@link Integer#parseInt(String, int)}.
	 */
	public static int parseIntRadix(String str, int radix, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str, radix);
		}catch(NumberFormatException ex)
		{
			return defaultValue;
		}
	}

	/**
	 * Checks whether a value is a power of 2 that is not greater than 2^maxexp.
	 * This is a very efficient internal method without any object overhead.
	 * 
	 * @param value  a positive integer
	 * @param maxexp maximum allowed power of 2, which is 2^maxexp. A negative
	 *               number always gives false, 32 or more allows any power of 2.
	 * @return true if value is a power of two and <= 2^maxexp
	 */
	public static final boolean isPowerOfTwoWithin(int value, int maxexp)
	{
		// value&(value-1) clears the lowest set bit, so zero means exactly one bit is set. The
		// mask keeps bits 0..maxexp; e.g. value 8, maxexp 3 gives mask 15 and passes, maxexp 2
		// gives mask 7 and fails. maxexp 31 would overflow the shift to mask 0, so 31 or more is
		// handled separately.
		return value>0 && (value&(value-1))==0 && (maxexp>=31 || maxexp>=0 && (value&((1<<(maxexp+1))-1))!=0);
	}

	/**
	 * Efficient implementation of the signum function: Returns -1 for negative
	 * values, 0 for zero values and 1 for positive values.
	 */
	public static final int signum(int i)
	{
		// i>>31 is -1 for negatives and 0 otherwise; (-i)>>>31 is 1 for positives. For
		// Integer.MIN_VALUE, -i stays negative, giving -1|1 = -1, still correct.
		return (i>>31)|((-i)>>>31);
	}

	/**
	 * Creates an ISO date format object. The format used is "yyyy-MM-dd'T'HH:mm:ss"
	 * and serves for formatting and parsing ISO 8601 timestamps without
	 * milliseconds.
	 */
	public static final DateFormat createIsoDateFormat()
	{
		// A new instance per call because SimpleDateFormat is not thread-safe; the default time
		// zone applies and no offset is written.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * Generates a new UUID.
	 * 
	 * @see UUID#randomUUID()
	 * @see UUID#toString()
	 */
	public static String randomUuid()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Checks whether a string is a UUID, that is, a string of the format
	 * {@code 01234567-0123-0123-0123-0123456789ab} or in other words, 32 hexadecimal
	 * digits split into sections with a 8-4-4-4-12 grouping.
	 * 
	 * @param s String to check, may be null
	 * @return true if string is a UUID in string representation, false otherwise
	 */
	public static boolean isUuid(String s)
	{
		// The length check comes first so the fixed charAt positions cannot go out of range.
		return s!=null
			&& s.length()==36
			&& s.charAt(8)=='-'
			&& s.charAt(13)=='-'
			&& s.charAt(18)=='-'
			&& s.charAt(23)=='-'
			&& isHexRange(s, 0, 7)
			&& isHexRange(s, 9, 12)
			&& isHexRange(s, 14, 17)
			&& isHexRange(s, 19, 22)
			&& isHexRange(s, 24, 35);
	}

	private static boolean isHexRange(String s, int start, int end)
	{
		// Both bounds are inclusive.
		for(int i=start; i<=end; i++)
			if(!isHexDigit(s.charAt(i)))
				return false;
		return true;
	}

	private static boolean isHexDigit(char c)
	{
		return c>='0' && c<='9'
			|| c>='a' && c<='f'
			|| c>='A' && c<='F';
	}

	/**
	 * Gets the stack trace from the calling position. The implementation makes
	 * debugging easier, but have in mind that calling this method is slow.
	 */
	public static StackTraceElement[] getCallerStackTrace()
	{
		StackTraceElement[] full=new Throwable().getStackTrace();
		// Drops index 0, which is this method's own frame, so the trace starts at the caller.
		StackTraceElement[] trace=new StackTraceElement[full.length-1];
		System.arraycopy(full, 1, trace, 0, trace.length);
		return trace;
	}

	/**
	 * Gets the stack trace from this position in the code. This is for debugging or
	 * logging only, as getting the stack trace this way is very heavy.
	 */
	public static String getStackTraceText()
	{
		StringBuffer b=new StringBuffer();
		// Trace also starts with this method's frame, since getCallerStackTrace drops only its
		// own.
		StackTraceElement[] trace=getCallerStackTrace();
		for(int i=0; i<trace.length; i++)
		{
			b.append(trace[i].toString());
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * Opens a local file with the OS's default handler. The file is passed on as
	 * a URL if one can be formed, otherwise by its absolute path.
	 * 
	 * @param file The file object to be opened.
	 * @see #openPath(String)
	 */
	public static void openFile(File file)
	{
		String url=file.getAbsolutePath();
		try
		{
			// A URL form keeps the path unambiguous for the handlers; on failure the absolute path
			// is used as is.
			url=file.toURI().toURL().toString();
		}catch(Exception e)
		{/* keep the absolute path */
		}
		openPath(url);
	}

	/**
	 * Opens either a local file or an URI with the OS's default handler.
	 */
	public static void openPath(String path)
	{
		// If the path refers to an existing local file, open it as a file first
		// and fall back to a browser; otherwise try a browser first.
		String localPath=null;
		try
		{
			// Both checks run; a plain file name that exists wins over a URL form because it is
			// checked second.
			File f=UrlUtil.toFile(path);
			if(f.exists())
				localPath=f.getAbsolutePath();
		}catch(Exception e)
		{
			// Not a local file encoded as URL.
		}
		try
		{
			File f=new File(path);
			if(f.exists())
				localPath=f.getAbsolutePath();
		}catch(Exception e)
		{
			// Not a local file referred to by file name.
		}
		// Each route falls back to the other, so a path is tried both as file and as URL whatever
		// it looks like.
		if(localPath!=null)
		{
			if(!openLocalFile(localPath))
				openUrl(path);
		}else
		{
			if(!openUrl(path))
				openLocalFile(path);
		}
	}

	private static boolean openLocalFile(String path)
	{
		try
		{
			// The handlers are tried in order and the first that does not throw wins; a launch
			// that starts but fails later still counts as success.
			Desktop.getDesktop().open(new File(path));
			return true;
		}catch(Exception e1)
		{
			// That didn't work either, so try Desktop.browse
			try
			{
				Desktop.getDesktop().browse(UrlUtil.fileToUri(new File(path), true));
				return true;
			}catch(Exception e2)
			{
				// That also didn't work. Next, OS specific commands.
			}
		}

		if(isWindows())
		{
			try
			{
				// The empty quoted title makes "start" treat the path as the target.
				ProcessRunner.execute("cmd", "/c", "start", "\"\"", path);
				return true;
			}catch(Exception e)
			{
				// Try the next handler.
			}
		}

		if(isMac())
		{
			try
			{
				ProcessRunner.execute("open", path);
				return true;
			}catch(Exception e)
			{
				// Try the next handler.
			}
		}
		try
		{
			ProcessRunner.execute("gnome-open", path);
			return true;
		}catch(Exception e)
		{
			// No Gnome, try KDE.
		}
		try
		{
			ProcessRunner.execute("kfmclient", path);
			return true;
		}catch(Exception e)
		{
			// No handler left.
		}

		return false;
	}

	private static boolean openUrl(String path)
	{
		try
		{
			// Open a proper URL as URL
			path=new URL(path).toString();
		}catch(Exception e)
		{
			// Not an URL, not a problem.
		}
		try
		{
			// Open an URL that is not a proper URI as URI
			path=UrlUtil.fixFileUri(new URI(path), true).toString();
		}catch(Exception e)
		{
			// Not an URI, not a problem.
		}

		try
		{
			URI toOpen=new URI(path);
			Desktop.getDesktop().browse(toOpen);
			return true;
		}catch(Exception e)
		{
			// Didn't work, try OS specific handlers.
		}
		if(isWindows())
		{
			try
			{
				ProcessRunner.execute("rundll32", "url.dll,FileProtocolHandler", path);
				return true;
			}catch(Exception e)
			{
				// Try the next handler.
			}
		}
		if(isMac())
		{
			try
			{
				Class.forName("com.apple.eio.FileManager")
					.getDeclaredMethod("openURL", String.class)
					.invoke(null, path);
				return true;
			}catch(Exception e)
			{
				// Try the next handler.
			}
		}

		try
		{
			// Look for the first installed browser from the list.
			String[] browsers={ "firefox", "chrome", "opera", "mozilla",
				"konqueror", "epiphany", "netscape" };
			String browser=null;
			// Stops at the first browser for which "which" exits with 0, so list order sets the
			// preference.
			for(int i=0; i<browsers.length && browser==null; i++)
				if(ProcessRunner.execute("which", browsers[i]).waitFor()==0)
					browser=browsers[i];
			if(browser==null)
				return false;
			ProcessRunner.execute(browser, path);
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the simple name of a class.
	 */
	public static String getClassSimpleName(Class c)
	{
		String name=c.getName();
		// Find position of last dot in full class name
		int p=name.lastIndexOf(".");
		// Nested classes keep their "Outer$Inner" form since only dots are split.
		if(p>-1)
			return name.substring(p+1);
		return name;
	}

	/**
	 * Returns the package name of a class.
	 */
	public static String getClassPackageName(Class c)
	{
		String name=c.getName();
		// Find position of last dot in full class name
		int p=name.lastIndexOf(".");
		if(p!=-1)
			return name.substring(0, p);
		// Reached only for classes in the default package; getPackage() may return null there,
		// giving a NullPointerException.
		Package pack=c.getPackage();
		return pack.getName();
	}

	/**
	 * Finds a method by its signature.
	 * 
	 * @param c       the class
	 * @param name    the name of the method to find
	 * @param retType the result type to look for
	 * @param params  the required parameters
	 */
	public static Method findMethod(Class c, String name, Class retType,
		Class[] params)
	{
		if(c!=null)
		{
			Method[] methods=c.getMethods();
			for(Method m: methods)
			{
				// Parameter types must match exactly in order; a null params array matches no
				// method, since getParameterTypes never returns null.
				if(isEqual(m.getName(), name) &&
					isEqual(m.getReturnType(), retType) &&
					Arrays.equals(m.getParameterTypes(), params))
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Contents are copied at construction and never change, so listeners are never notified and
	 * are not stored.
	 */
	static final class SnapshotListModel implements ListModel
	{
		private final Object[] items;

		/**
		 * Creates the model and copies the list into an array.
		 */
		SnapshotListModel(ListModel model)
		{
			int len=model.getSize();
			items=new Object[len];
			for(int i=0; i<len; i++)
				items[i]=model.getElementAt(i);
		}

		SnapshotListModel(Collection col)
		{
			// Assumes the collection does not grow between size() and iteration; a larger
			// collection would overflow the array.
			items=new Object[col.size()];
			Iterator it=col.iterator();
			int idx=0;
			while(it.hasNext())
				items[idx++]=it.next();
		}

		/**
		 * Creates the model and copies the array.
		 */
		SnapshotListModel(Object[] array)
		{
			int len=array.length;
			items=new Object[len];
			for(int i=0; i<len; i++)
				items[i]=array[i];
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#getSize()
		 */
		@Override
		public int getSize()
		{
			return items.length;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#getElementAt(int)
		 */
		@Override
		public Object getElementAt(int idx)
		{
			// Out-of-range indexes return null instead of throwing.
			return idx>=0 && idx<items.length ? items[idx] : null;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
		 */
		@Override
		public void addListDataListener(ListDataListener l)
		{
			// This is an immutable model.
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
		 */
		@Override
		public void removeListDataListener(ListDataListener l)
		{
			// This is an immutable model.
		}
	}
}
