/*
 * Script console that writes every message, whatever its level, to standard output behind one
 * fixed prefix.
 */
package com.dallator.xml.core.bom;

public class ConsoleImpl
{
    public void log(final Object o)
    {
        System.out.println("JSlog: " + o);
    }

    /**
     * The level methods all route through log, so changing log changes the output of every level.
     */
    public void debug(final Object o)
    {
        log(o);
    }

    public void info(final Object o)
    {
        log(o);
    }

    public void warn(final Object o)
    {
        log(o);
    }

    public void error(final Object o)
    {
        log(o);
    }

    public void stack(final Object o)
    {
        // The exception is never thrown; it is built only to print the current call stack with the
        // message.
        new Exception("JSlog: " + o).printStackTrace(System.out);
    }

}
