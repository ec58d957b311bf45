/*
 * Options passed to MutationObserver.observe. subtree and childList are plain booleans that
 * default to false. The other flags are Boolean, where null means the option was omitted, and
 * observe relies on that. It sets attributes or characterData to true when only their old-value or
 * filter options are present, and throws when an explicit false conflicts with them. equals and
 * hashCode cover every field, including the filter's contents.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

import java.util.Arrays;
import java.util.Objects;

public class MutationObserverInit {

    private boolean subtree = false;
    private boolean childList = false;
    /**
     * null means omitted; the manager's filtering treats null like false, since it accepts only
     * TRUE.
     */
    private Boolean attributes;
    private Boolean characterData;
    private Boolean attributeOldValue;
    private Boolean characterDataOldValue;
    /**
     * null allows every attribute; otherwise names are compared with equals, so case matters.
     */
    private String[] attributeFilter;

    public boolean isChildList() {
        return childList;
    }

    public void setChildList(boolean childList) {
        this.childList = childList;
    }

    public Boolean getAttributes() {
        return attributes;
    }

    /**
     * observe calls this on the caller's own instance, so passing options can change them.
     */
    public void setAttributes(Boolean attributes) {
        this.attributes = attributes;
    }

    public Boolean getCharacterData() {
        return characterData;
    }

    public void setCharacterData(Boolean characterData) {
        this.characterData = characterData;
    }

    public boolean isSubtree() {
        return subtree;
    }

    public void setSubtree(boolean subtree) {
        this.subtree = subtree;
    }

    public Boolean getAttributeOldValue() {
        return attributeOldValue;
    }

    public void setAttributeOldValue(Boolean attributeOldValue) {
        this.attributeOldValue = attributeOldValue;
    }

    public Boolean getCharacterDataOldValue() {
        return characterDataOldValue;
    }

    public void setCharacterDataOldValue(Boolean characterDataOldValue) {
        this.characterDataOldValue = characterDataOldValue;
    }

    public String[] getAttributeFilter() {
        return attributeFilter;
    }

    public void setAttributeFilter(String[] attributeFilter) {
        this.attributeFilter = attributeFilter;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode hashes the filter's contents, which keeps hashCode consistent with the
        // Arrays.equals check in equals.
        result = prime * result + Arrays.hashCode(attributeFilter);
        return prime * result + Objects.hash(attributeOldValue, attributes, characterData, characterDataOldValue, childList, subtree);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MutationObserverInit other = (MutationObserverInit) obj;
        // Every field is mutable, so an instance changed after being used as a hash key no longer
        // matches its stored hash.
        return Arrays.equals(attributeFilter, other.attributeFilter) && Objects.equals(attributeOldValue, other.attributeOldValue) && Objects.equals(attributes, other.attributes) && Objects.equals(characterData, other.characterData) && Objects.equals(characterDataOldValue, other.characterDataOldValue) && childList == other.childList && subtree == other.subtree;
    }
}
