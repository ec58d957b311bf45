package com.dallator.util;

import com.dallator.util.url.URLToolkit;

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

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Static class with helping methods to perform common system tasks.
 */
public class SystemToolkit {

    private final static boolean macOs = detectMac();

    public final static int SCREEN_RESOLUTION = getScreenResolution();

    // Reflection cache

    static Class fileClass, uriClass, stringClass;

    /**
     * Returns the java version.
     *
     * @return a composed String, which identifies the java version of the
     * running java VM
     */
    public static String getJavaVersion() {
        StringBuffer result = new StringBuffer();
        result.append(System.getProperty("java.vendor"));
        result.append(" ");
        result.append(System.getProperty("java.vm.name"));
        result.append(" ");
        result.append(System.getProperty("java.version"));
        return result.toString();
    }

    /**
     * Returns the installation path of the running java.
     *
     * @return a String with the defined java installation path
     */
    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    /**
     * Returns the home path of the current user.
     *
     * @return a String with the defined home path of the current user
     */
    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * Returns the system line separator.
     *
     * @return a String containing the current system line separator
     */
    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * Returns the number of available processors.
     *
     * @return an int with the number of available processors being used by this
     * java VM
     */
    public static int getNrOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the total memory.
     *
     * @return a long with the currently total memory in bytes which is hold by
     * this java VM
     *
     * @see Runtime#totalMemory()
     */
    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Returns the max memory.
     *
     * @return a long with the maximal amount of memory in bytes which could be
     * set by this java VM
     *
     * @see Runtime#maxMemory()
     */
    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Returns the free memory.
     *
     * @return a long with the currently amount of free memory in bytes which is
     * hold by this java VM
     *
     * @see Runtime#freeMemory()
     */
    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Returns the username.
     *
     * @return a String containing the current logged in username
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Returns the initials of the userName.
     *
     * @param userName
     *            A userName in the form vorname.name
     *
     * @return a String of length 2 containing the initials of the username
     */
    public static final String getUserInitials(String userName) {
        if (userName != null) {
            final int length = userName.length();
            final int dotIndex = userName.indexOf('.');
            if (dotIndex != -1 && (dotIndex > 0) && dotIndex + 1 < length) {
                return new StringBuffer().append(userName.charAt(0)).append("").append(userName.charAt(dotIndex + 1))
                        .toString();
            }
            if (length >= 2) {
                return userName.substring(0, 2);
            }
            if (length == 1) {
                return userName.substring(0, 1);
            }
        }
        return null;
    }

    /**
     * Returns the operating system name, the java VM is running on.
     *
     * @return a String containing the operating system name
     */
    public static String getOs() {
        return System.getProperty("os.name");
    }

    /**
     * Returns true if the current application is running on the jBoss
     * application server.
     *
     * @return a boolean which indicates whether the current application is
     * running on jBoss
     */
    public static boolean checkForjBoss() {
        return System.getProperty("jboss.server.name") != null;
    }

    /**
     * Returns the host address of the current host system.
     *
     * @return an <code>InetAddress</code> which contains the host address
     */
    public static InetAddress getHostAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (final UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the host name of the current host system.
     *
     * @return a String containing the host name
     */
    public static String getHostName() {
        final InetAddress address = getHostAddress();
        return address != null ? address.getCanonicalHostName() : "";
    }

    /**
     * Returns the host address of the current host system.
     *
     * @return a String containing the host address
     */
    public static String getHostAdress() {
        final InetAddress address = getHostAddress();
        return address != null ? address.getHostAddress() : "";
    }

    /**
     * Returns true if the current application is running on a windows operating
     * system, else false.
     *
     * @return a boolean which indicates whether the current system is a windows
     * OS
     */
    public static boolean isWindows() {
        String os = getOs().toLowerCase();
        return os.indexOf("windows") != -1 || os.indexOf("nt") != -1;
    }

    /**
     * Returns true if the current application is running on an old windows 95
     * or 98 operating system, else false.
     *
     * @return a boolean which indicates whether the current system is an old
     * windows 95 or 98
     */
    public static boolean isWindows9X() {
        String os = getOs().toLowerCase();
        return os.equals("windows 95") || os.equals("windows 98");
    }

    /**
     * Returns true if the current application is running on an apple mac
     * operating system, else false.
     *
     * @return a boolean which indicates whether the current system is an apple
     * MAC OS
     */
    public static boolean isMac() {
        return macOs;
    }

    private static boolean detectMac() {
        final String os = getOs().toLowerCase();
        return os.indexOf("mac") != -1 || os.indexOf("os x") != -1;
    }

    /**
     * Returns true if the current application is running on an apple mac with
     * java 1.4, else false.
     *
     * @return a boolean which indicates whether the current system is an apple
     * MAC OS running on java 1.4
     */
    public static boolean isMacJava14() {
        return isMac() && isJava14();
    }

    /**
     * Returns true if the java version is 1.4 else false.
     *
     * @return a boolean which indicates whether the current system uses a java
     * version 1.4
     */
    public static boolean isJava14() {
        return System.getProperty("java.version").indexOf("1.4") != -1;
    }

    /**
     * Returns true if the current application is running on a linux OS, else
     * false.
     *
     * @return a boolean which indicates whether the current system is a linux
     * OS
     */
    public static boolean isLinux() {
        return getOs().toLowerCase().indexOf("linux") != -1;
    }

    /**
     * If this returns true, then no toolkit is available, e.g. for Swing.
     *
     * @return true if no toolkit is available
     */
    public static final boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Returns the dimension of the screen.
     *
     * @return a <code>Dimension</code> describing the screen size
     */
    public static Dimension getScreenSize() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                final Toolkit toolkit = Toolkit.getDefaultToolkit();
                if (toolkit != null) {
                    return toolkit.getScreenSize();
                }
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return new Dimension(1280, 1024);
    }

    /**
     * Returns the dpi resolution of the screen.
     *
     * @return an <code>int</code> describing dpi resolution of the screen
     */
    public static int getScreenResolution() {
        try {
            if (GraphicsEnvironment.isHeadless() || isMac()) {
                return 96;
            }
            final Toolkit toolkit = Toolkit.getDefaultToolkit();

            return toolkit == null ? 96 : toolkit.getScreenResolution();
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return 96;
    }

    /**
     * Returns whether the given objects are equal..
     *
     * @param x
     *            the first Object
     * @param y
     *            the second Object
     *
     * @return a boolean indicating, whether both objects are equal
     */
    public static final boolean objectEquals(Object x, Object y) {
        return (x == y) 
                || ((x != null) 
                    && (y != null) 
                    && x.equals(y));
    }

    /**
     * Returns whether the content of the given arrays are equal.
     *
     * @param a1
     *            the first array
     * @param a2
     *            the second array
     *
     * @return a boolean indicating, whether both arrays are equal
     */
    public static final boolean arrayEquals(Object[] a1, Object[] a2) {
        if (a1 == a2) {
            return true;
        }
        if ((a1 == null) 
        	|| (a2 == null)) {
            return false;
        }
        final int length = a1.length;
        if (length != a2.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            final Object element1 = a1[i];
            final Object element2 = a2[i];
            if ((element1 != element2) 
            		&& ((element1 == null)
            			|| (element2 == null) 
            			|| !element1.equals(element2))) {
                // Not the same and not equal! 
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the content of the given array are equal.
     *
     * @param a1
     *            the first array
     * @param a2
     *            the second array
     *
     * @return a boolean indicating, whether both arrays are equal
     */
    public static final boolean arrayEquals(char[] a1, char[] a2) {
        if (a1 == a2) {
            return true;
        }
        if ((a1 == null) 
        		|| (a2 == null)) {
            return false;
        }
        final int length = a1.length;
        if (length != a2.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * Returns whether the content of the given array are equal.
     *
     * @param a1
     *            the first array
     * @param a2
     *            the second array
     *
     * @return a boolean indicating, whether both arrays are equal
     */
    public static final boolean arrayEquals(int[] a1, int[] a2) {
        if (a1 == a2) {
            return true;
        }
        if ((a1 == null) 
        		|| (a2 == null)) {
            return false;
        }
        final int length = a1.length;
        if (length != a2.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * Returns whether the content of the given List are equal.
     *
     * @param l1
     *            the first List
     * @param l2
     *            the second List
     *
     * @return a boolean indicating, whether both lists are equal
     */
    public static final boolean listEquals(List l1, List l2) {
        if (l1 == l2) {
            return true;
        }
        if ((l1 == null) 
        		|| (l2 == null)) {
            return false;
        }
        final int length = l1.size();
        if (length != l2.size()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            final Object element1 = l1.get(i);
            final Object element2 = l2.get(i);
            if ((element1 != element2) 
            		&& ((element1 == null)
            			|| (element2 == null) 
            			|| !element1.equals(element2))) {
                // Not the same and not equal!
                return false;
            }
        }
        return true;
    }

    public static final Object[][] clone(Object[][] array) throws CloneNotSupportedException {
        final int length = array.length;
        final Object[][] result = array.clone();
        for (int i = 0; i < length; i++) {
            result[i] = array[i].clone();
        }
        return result;
    }

    /**
     * Returns list model struture as an array.
     *
     * @param model
     *            the list model
     *
     * @return an array representation of the specified model structure
     */
    public static final Object[] listModelToArray(ListModel model) {
        if (model != null) {
            final int size = model.getSize();
            final Object[] arr = new Object[size];
            for (int i = 0; i < size; i++) {
                arr[i] = model.getElementAt(i);
            }
            return arr;
        }
        return null;
    }

    /**
     * Returns list model struture as an array. This is an alternative to
     * {@link #listModelToArray(ListModel)} which uses a given array.
     *
     * @param model
     *            the list model
     * @param arr
     *            an array to take over the elements of the model
     *
     * @return an array representation of the specified model structure
     */
    public static final Object[] listModelToArray(ListModel model, Object[] arr) {
        if (model != null) {
            final int arrLength = arr.length;
            final int modelSize = model.getSize();
            if (arrLength < modelSize) {
                // not enough space => new array
                arr = (Object[]) Array.newInstance(arr.getClass().getComponentType(), modelSize);
            }
            for (int i = 0; i < modelSize; i++) {
                arr[i] = model.getElementAt(i);
            }

            if (arrLength > modelSize) {
                // space left => add termination
                arr[modelSize] = null;
            }
            return arr;
        }
        return null;
    }

    /**
     * Returns list model struture as an collection.
     *
     * @param model
     *            the list model
     * @param c
     *            the target collection; if null and the model is not null, a
     *            new collection will be created
     * @param keepValid
     *            if true then <code>c</code> will be cleared before it is
     *            filled
     *
     * @return Filled collection
     */
    public static final Collection listModelToCollection(ListModel model, Collection c, boolean keepValid) {
        if ((c != null) && keepValid) {
            c.clear();
        }
        if (model != null) {
            // try to fill
            if (c == null) {
                c = new ArrayList();
            }
            for (int i = 0, modelSize = model.getSize(); i < modelSize; i++) {
                c.add(model.getElementAt(i));
            }
        }
        return c;
    }

    /**
     * Returns a unmodifiable ListModel from the specified ListModel model.
     *
     * @param model
     *            the ListModel
     *
     * @return an unmodifiable ListModel from the specified ListModel model
     */
    public static final ListModel listModelToListModel(ListModel model) {
        if ((model == null) 
        		|| (model.getSize() <= 0)) {
            return null;
        }
        return new UnmodifiableListModel(model);
    }

    /**
     * Returns a ListModel from the specified array.
     *
     * @param arr
     *            the array of objects
     *
     * @return a ListModel from the specified array objects
     */
    public static final ListModel arrayToListModel(Object[] arr) {
        if ((arr == null) 
        		|| (arr.length <= 0)) {
            return null;
        }
        return new UnmodifiableListModel(arr);
    }

    /**
     * Returns a ListModel from the specified collection.
     *
     * @param c
     *            the collection
     *
     * @return a ListModel from the specified collection
     */
    public static final ListModel collectionToListModel(Collection c) {
        if ((c == null) 
        		|| c.isEmpty()) {
            return null;
        }
        return new UnmodifiableListModel(c);
    }

    /**
     * Removes the specified object without using its {@link Object#equals}
     * method.
     *
     * @param l
     *            the list
     * @param object
     *            the object
     */
    public static void removeObject(List l, Object object) {
        if (l != null) {
            for (int i = 0, n = l.size(); i < n; i++) {
                if (l.get(i) == object) {
                    l.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns the object on the nTh position in the specified collection or
     * null.
     *
     * @param c
     *            the collection
     * @param n
     *            the position in the collection (normally zero-based)
     *
     * @return the object or null
     */
    public static Object getObject(Collection c, int n) {
        if ((c != null) && (n >= 0) && (n < c.size())) {
            int i = 0;
            for (final Iterator iterator = c.iterator(); iterator.hasNext(); i++) {
                if (i == n) {
                    return iterator.next();
                } else {
                    iterator.next();
                }
            }
        }
        return null;
    }

    /**
     * Returns the boolean value referred to by the specified key or it's
     * default.
     *
     * @param map
     *            the attributes Map
     * @param key
     *            the key to the boolean value
     * @param defaktValue
     *            the value which should be returned if the key don't refer a
     *            boolean value
     *
     * @return a boolean declaring the value referred to by the specified key or
     * it's default value.
     */
    public static boolean getBoolean(Map map, Object key, boolean defaktValue) {
        if (map != null) {
            final Object booleanObject = map.get(key);
            if (booleanObject instanceof Boolean) {
                return ((Boolean) booleanObject).booleanValue();
            }
        }
        return defaktValue;
    }

    /**
     * Returns the int value referred to by the specified key or it's default.
     *
     * @param map
     *            the attributes Map
     * @param key
     *            the key to the int value
     * @param defaktValue
     *            the value which should be returned if the key don't refer a
     *            int value
     *
     * @return a int declaring the value referred to by the specified key or
     * it's default value.
     */
    public static int getInteger(Map map, Object key, int defaktValue) {
        if (map != null) {
            final Object intObject = map.get(key);
            if (intObject instanceof Integer) {
                return ((Integer) intObject).intValue();
            }
        }
        return defaktValue;
    }

    /**
     * Returns the float value referred to by the specified key or it's default.
     *
     * @param map
     *            the attributes Map
     * @param key
     *            the key to the float value
     * @param defaktValue
     *            the value which should be returned if the key don't refer a
     *            float value
     *
     * @return a float declaring the value referred to by the specified key or
     * it's default value.
     */
    public static float getFloat(Map map, Object key, float defaktValue) {
        if (map != null) {
            final Object floatObject = map.get(key);
            if (floatObject instanceof Float) {
                return ((Float) floatObject).floatValue();
            }
        }
        return defaktValue;
    }

    /**
     * Returns the double value referred to by the specified key or it's
     * default.
     *
     * @param map
     *            the attributes Map
     * @param key
     *            the key to the double value
     * @param defaktValue
     *            the value which should be returned if the key don't refer a
     *            double value
     *
     * @return a double declaring the value referred to by the specified key or
     * it's default value.
     */
    public static double getDouble(Map map, Object key, double defaktValue) {
        if (map != null) {
            final Object doubleObject = map.get(key);
            if (doubleObject instanceof Double) {
                return ((Double) doubleObject).doubleValue();
            }
        }
        return defaktValue;
    }

    /**
     * Returns the int value for the specified string or it's default.
     *
     * @param intString
     *            the String hosting the int value
     * @param defaultValue
     *            the value which should be returned if the string does not host
     *            an int value
     *
     * @return an int value hosted by the specified String or it's default
     */
    public static int parseInt(String intString, int defaultValue) {
        try {
            if (intString == null) {
                return defaultValue;
            }
            return Integer.parseInt(intString.trim());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the int value for the specified string or it's default.
     *
     * @param intString
     *            the String hosting the int value
     * @param radix
     *            the radix in which the value is coded
     * @param defaultValue
     *            the value which should be returned if the string does not host
     *            an int value
     *
     * @return an int value hosted by the specified String or it's default
     */
    public static int parseInt(String intString, int radix, int defaultValue) {
        try {
            return Integer.parseInt(intString, radix);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns whether the specified value is a power of 2 whose exponent does
     * not exceed the specified one.
     *
     * @param value
     *            the value to check
     * @param expBase2
     *            the largest allowed exponent
     *
     * @return whether the specified value is a power of 2
     */
    public static final boolean isPowerOfTwo(int value, int expBase2) {
        return (value > 0) 
        		&& ((value & (value - 1)) == 0) 
        		&& ((expBase2 >= 31) 
        			|| (expBase2 >= 0) 
        			&& ((value & (1 << expBase2 + 1) - 1) != 0));
    }

    /**
     * Returns the signum function of the specified parameter.
     *
     * @param value
     *            the value
     *
     * @return the signum function (1, 0 or -1)
     */
    public static final int sign(int value) {
        return (value >> 31) | (-value >>> 31);
    }

    /**
     * Creates a DateFormat with the iso 8601 format yyyy-MM-dd'T'HH:mm:ss.
     *
     * @return a DateFormat
     */
    public static final DateFormat createISO8601DateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Returns same as throw new Throwable().getStackTrace();
     *
     * @return a array of StackTraceElements
     */
    public static StackTraceElement[] getStackTrace() {
        StackTraceElement[] elements = new Throwable().getStackTrace();
        StackTraceElement[] result = new StackTraceElement[elements.length - 1];
        System.arraycopy(elements, 1, result, 0, result.length);
        return result;
    }

    /**
     * Returns same as throw new Throwable().getStackTrace() and transforims it
     * in a string.
     *
     * @return a string of StackTraceElements
     */
    public static String getStackTraceString() {
        StringBuffer result = new StringBuffer();
        StackTraceElement[] elements = getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            result.append(elements[i].toString()).append('\n');
        }
        return result.toString();
    }

    /**
     * Opens the specified file in the desktop environment or shell. Might also
     * be an URL.
     *
     * @param file
     *            the file
     */
    public static void open(File file) {
        String path = file.getAbsolutePath();
        try {
            path = file.toURI().toURL().toString();
        } catch (Exception e) {
            // no handling necessary
        }
        open(path);
    }

    /**
     * Opens the specified URL or filename in the desktop environment or shell.
     *
     * @param url
     *            the URL
     */
    public static void open(String url) {
        {
            // first try as file
            String fileUrl = null;
            try {
                final File file = URLToolkit.newFile(url);
                if (file.exists()) {
                    fileUrl = file.getAbsolutePath();
                }
            } catch (Exception e) {
                // no handling necessary
            }
            try {
                final File file = new File(url);
                if (file.exists()) {
                    fileUrl = file.getAbsolutePath();
                }
            } catch (Exception e) {
                // no handling necessary
            }
            if (fileUrl != null) {
                if (!openFile(fileUrl)) {
                    openUrl(url);
                }
                return;
            }
        }
        // second try as url
        if (!openUrl(url)) {
            openFile(url);
        }
    }

    private static boolean openFile(String path) {
        try {
            final Class clazz = Class.forName("java.awt.Desktop");
            final Method method = clazz.getMethod("getDesktop");
            final Object object = method.invoke(null);
            final Method openMethod = clazz.getMethod("open", new Class[]{fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass});
            openMethod.invoke(object, new Object[]{new File(path)});
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        try {
            final Class clazz = Class.forName("java.awt.Desktop");
            final Method method = clazz.getMethod("getDesktop");
            final Object object = method.invoke(null);
            final Method openMethod = clazz.getMethod("browse", new Class[]{uriClass == null ? (uriClass = loadClass("java.net.URI")) : uriClass});
            openMethod.invoke(object, new Object[]{URLToolkit.getCleanFileURI(new File(path), true)});
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        if (isWindows()) {
            try {
                com.dallator.util.Executer.execSilent("cmd /c start \"\" \"" + path + "\"");
                return true;
            } catch (Exception e) {
                // no handling necessary
            }
        }
        if (isMac()) {
            try {
                com.dallator.util.Executer.execSilent("open \"" + path + "\"");
                return true;
            } catch (Exception e) {
                // no handling necessary
            }
        }
        try {
            com.dallator.util.Executer.execSilent("gnome-open \"" + path + "\"");
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        try {
            com.dallator.util.Executer.execSilent("kfmclient  \"" + path + "\"");
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        return false;
    }

    private static boolean openUrl(String url) {
        try {
            url = new URL(url).toString();
        } catch (Exception e) {
            // no handling necessary
        }
        try {
            url = URLToolkit.getCleanFileURI(new URI(url), true).toString();
        } catch (Exception e) {
            // no handling necessary
        }
        try {
            final Class clazz = Class.forName("java.awt.Desktop");
            final Method method = clazz.getMethod("getDesktop");
            final Object object = method.invoke(null);
            final Method openMethod = clazz.getMethod("browse", new Class[]{uriClass == null ? (uriClass = loadClass("java.net.URI")) : uriClass});
            openMethod.invoke(object, new Object[]{new URI(url)});
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        if (isWindows()) {
            try {
                com.dallator.util.Executer.execSilent("rundll32 url.dll,FileProtocolHandler " + url);
                return true;
            } catch (Exception e) {
                // no handling necessary
            }
        }
        if (isMac()) {
            try {
                final Class clazz = Class.forName("com.apple.eio.FileManager");
                final Method openMethod = clazz.getDeclaredMethod("openURL", new Class[]{stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass});
                openMethod.invoke(null, new Object[]{url});
                return true;
            } catch (Exception e) {
                // no handling necessary
            }
        }
        try {
            final String[] browsers = {"firefox", "chrome", "opera", "mozilla", "konqueror", "epiphany", "netscape"};
            String browser = null;
            for (int i = 0; (i < browsers.length) 
            		&& (browser == null); i++) {
                if (Executer.execSilent("which " + browsers[i]).waitFor() == 0) {
                    browser = browsers[i];
                }
            }
            if (browser == null) {
                return false;
            }
            com.dallator.util.Executer.execSilent(browser + " " + url);
            return true;
        } catch (Exception e) {
            // no handling necessary
        }
        return false;
    }

    public static String getSimpleClassName(Class clazz) {
        final String name = clazz.getName();
        final int index = name.lastIndexOf(".");
        if (index > -1) {
            return name.substring(index + 1);
        }
        return name;
    }

    public static String getPackageName(Class clazz) {
        final String name = clazz.getName();
        final int index = name.lastIndexOf(".");
        if (index != -1) {
            return name.substring(0, index);
        }
        return clazz.getPackage().getName();
    }

    public static Method getMethod(Class clazz, String name, Class resultType, Class[] parameters) {
        if (clazz != null) {
            Method[] methods = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (objectEquals(m.getName(), name) 
                		&& objectEquals(m.getReturnType(), resultType) 
                		&& Arrays.equals(m.getParameterTypes(), parameters)) {
                    return m;
                }
            }
        }
        return null;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw rethrow(new NoClassDefFoundError().initCause(e));
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    static final class UnmodifiableListModel implements ListModel {

        private final Object[] items;

        UnmodifiableListModel(ListModel source) {
            final int size = source.getSize();
            items = new Object[size];
            for (int i = 0; i < size; i++) {
                items[i] = source.getElementAt(i);
            }
        }

        UnmodifiableListModel(Collection collection) {
            items = new Object[collection.size()];
            int i = 0;
            for (final Iterator iterator = collection.iterator(); iterator.hasNext();) {
                items[i++] = iterator.next();
            }
        }

        UnmodifiableListModel(Object[] array) {
            final int size = array.length;
            items = new Object[size];
            for (int i = 0; i < size; i++) {
                items[i] = array[i];
            }
        }

        public int getSize() {
            return items.length;
        }

        public Object getElementAt(int index) {
            return (index >= 0) 
            		&& (index < items.length) 
            			? items[index] 
            				: null;
        }

        public void addListDataListener(ListDataListener l) {
            // no implementation needed
        }

        public void removeListDataListener(ListDataListener l) {
            // no implementation needed
        }
    }
}
