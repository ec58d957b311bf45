// Stand-in for install4j's installer script base (a host program that no registry serves): called members only.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * A compiled installer script. The installer evaluates it with its arguments, the installer
 * context first, then the action or screen that the script belongs to.
 */
public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract Object evaluate(Object[] args) throws Exception;
}
