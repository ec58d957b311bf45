/*
 * Declares an event class with no members; NamedFormat passes new instances to notifyListeners.
 */
package com.dallator.edf.format;

public class EmptyEvent {
    
}
