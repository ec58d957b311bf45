/*
 * Empty interface with no members; it only names a type.
 */
package com.dallator.xml.core.model.dom.html;

public interface TimeRanges {

}
