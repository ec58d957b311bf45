/*
 * Implemented by elements that expose their class tokens through getClassList.
 */
package com.dallator.xml.core.model.dom;

public interface ElementDOMClass 
{
    public ClassList getClassList();
}
