// Stand-in for install4j's installer API (a host program that no registry serves): called members only.
package com.install4j.api.context;

/**
 * A component that the user may choose to install; changeable tells whether the user may still
 * change its selection.
 */
public class InstallationComponent {

    private final String id;
    private boolean selected = true;
    private boolean changeable = true;

    public InstallationComponent(String id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    @Override
    public String toString() {
        return id + (selected ? " selected" : " not selected") + (changeable ? "" : ", locked");
    }
}
