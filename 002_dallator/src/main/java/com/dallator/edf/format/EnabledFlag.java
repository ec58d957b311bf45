/*
 * Holds one mutable boolean that starts as true and changes only through setEnabled.
 */
package com.dallator.edf.format;

public final class EnabledFlag {
    private boolean enabled = true;

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
