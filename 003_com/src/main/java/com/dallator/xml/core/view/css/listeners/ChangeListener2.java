/*
 * Receives each RegistryEvent that a registry fires to its observers.
 */
package com.dallator.xml.core.view.css.listeners;

public interface ChangeListener2 {

    void onChange(RegistryEvent event);
}
