package com.dallator.xml.core.model.dom;

import java.util.Collection;

/**
 * This class maintains a collection of class names for an extended
 * element node. Changes to this collection are reflected in the class
 * attribute of the associated element.
 */
public interface ClassList {

    /**
     * Returns the class names of the associated element as a collection, or null when none were
     * ever set.
     */
    public Collection getClasses();

    /**
     * Adds a new class name to this class name collection.
     * If successful the change will be also reflected in the class attribute
     * of the associated element.
     *
     * @param className a class name to be added.
     * @return true if successful, false otherwise.
     */
    public boolean addClass(String className);

    /**
     * Removes a class name from this class name collection, if such a name
     * exists. If successful, the change will be also reflected in the class
     * attribute of the associated element.
     * @param className a class name to be removed.
     * @return true if successful, false otherwise.
     */
    public boolean removeClass(String className);

    /**
     * Removes all class names of this class name collection. If successful,
     * the change will be also reflected in the class attribute of the
     * associated element.
     */
    public void removeAllClasses();

    /**
     * Returns the number of class names this class name collection contains.
     */
    public int getSize();

    /**
     * Returns true if this class name collection contains the class name
     * passed as argument. It returns false otherwise.
     */
    public boolean hasClass(String class_name);

    /**
     * Returns the content of this class name collection as an array of string
     * elements, or null if it is empty.
     */
    public String[] toArray();

}
