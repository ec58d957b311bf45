package com.dallator.css.dom2;

/*
 * Allows elements to provide custom role
 */
public interface RoleProvider {
    /**
     * Returns the role as a plain string; this interface imposes no set of allowed values.
     */
    String computeRole();
}
