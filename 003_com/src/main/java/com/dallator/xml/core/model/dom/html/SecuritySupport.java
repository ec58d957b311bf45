/*
 * Runs class-loader lookups, system-property reads and file access inside
 * AccessController.doPrivileged, so they execute with this code's own permissions rather than
 * those of its callers. A single instance is shared through getInstance, and the private
 * constructor prevents others. The class-loader methods catch SecurityException and return null in
 * that case. openFileInputStream unwraps the privileged exception so that callers see a plain
 * FileNotFoundException.
 */
package com.dallator.xml.core.model.dom.html;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

final class SecuritySupport
{

    /**
     * Created eagerly when the class loads. The class holds no state, so one instance can be
     * shared across threads.
     */
    private final static SecuritySupport instance = new SecuritySupport();

    static SecuritySupport getInstance()
    {
        return instance;
    }
    
    /**
     * Reads the current thread's context class loader and yields null if that read throws
     * SecurityException.
     */
    ClassLoader x_getContextClassLoader2()
    {
        return (ClassLoader)
        AccessController.doPrivileged(
            new PrivilegedAction () {
                @Override
                public Object run() {
                    ClassLoader cl = null;
                    try {
                        cl = Thread.currentThread().getContextClassLoader();
                    }
                    catch ( SecurityException ex ) { }

                    return cl;

                }
            });
    }

    /**
     * Returns the JVM system class loader, or null if asking for it throws SecurityException.
     */
    ClassLoader getSystemClassLoader()
    {
        return (ClassLoader)
            AccessController.doPrivileged(
                new PrivilegedAction () {
                    @Override
                    public Object run() {
                        ClassLoader cl = null;
                        try {
                            cl = ClassLoader.getSystemClassLoader();
                        }
                        catch ( SecurityException ex ) { }

                        return cl;

                    }
                });
    }

    ClassLoader getParentClassLoader(final ClassLoader child)
    {
        return (ClassLoader)
            AccessController.doPrivileged(
                new PrivilegedAction () {
                    @Override
                    public Object run() {
                        ClassLoader cl = null;
                        try {
                            cl = child.getParent();
                        }
                        catch ( SecurityException ex ) { }

                        // A loader that names itself as its parent is reported as having none, so
                        // a caller walking up the parent chain until null will stop rather than
                        // loop.
                        return (cl == child) ? null : cl;

                    }
                });
    }

    String getSystemProperty(final String propName)
    {
        return (String)
        AccessController.doPrivileged(
            new PrivilegedAction () {
                @Override
                public Object run() {
                    // Returns null when the property is not set, as System.getProperty does.
                    return System.getProperty(propName);
                }
            });
    }

    FileInputStream openFileInputStream(final File file)
    throws FileNotFoundException
    {
        try {
            return (FileInputStream )
            AccessController.doPrivileged(
                new PrivilegedExceptionAction () {
                    @Override
                    public Object run() throws FileNotFoundException {
                        return new FileInputStream(file);
                    }
                });
        }
        catch (PrivilegedActionException e) {
            // The cast holds because run declares only FileNotFoundException, which is the only
            // checked exception that doPrivileged can wrap here.
            throw (FileNotFoundException)e.getException();
        }
    }

    InputStream getResourceAsStream(final ClassLoader cl,
                                    final String name)
    {
        return (InputStream)
            AccessController.doPrivileged(
                new PrivilegedAction () {
                    @Override
                    public Object run() {
                        // A null loader means "use the system loader", so callers can pass the
                        // result of the class-loader getters above directly.
                        return cl == null ?
                            ClassLoader.getSystemResourceAsStream(name) :
                            cl.getResourceAsStream(name);
                    }
                });
    }

    boolean fileExists(final File f)
    {
        return (Boolean)
            AccessController.doPrivileged(
                new PrivilegedAction () {
                    @Override
                    public Object run() {
                        // Boxed explicitly because PrivilegedAction.run here returns Object. The
                        // caller unboxes it with a cast.
                        return f.exists() ? Boolean.TRUE : Boolean.FALSE;
                    }
                });
    }

    long getFileLastModified(final File f)
    {
        return ((Long)
            AccessController.doPrivileged(
                new PrivilegedAction () {
                    @Override
                    public Object run() {
                        // File.lastModified returns 0 when the file is missing or unreadable, and
                        // that 0 is passed back to the caller unchanged.
                        return new Long(f.lastModified());
                    }
                })).longValue();
    }

    private SecuritySupport()
    {
    }

}
