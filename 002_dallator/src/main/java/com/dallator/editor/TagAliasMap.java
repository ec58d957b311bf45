package com.dallator.editor;

import java.util.HashMap;

import org.w3c.dom.Node;

import com.dallator.util.dom.DomUtil;

/**
 * Renames DOM elements whose name is a key in the map to the mapped alias.
 */
public class TagAliasMap {

    private HashMap tagMap = null;
    
    /**
     * With defaults, the given entries are copied on top of the built-in mappings. Without
     * defaults, the given map is used directly, so later changes through this object also change
     * the caller's map.
     */
    public TagAliasMap(HashMap tagMap, boolean addDefaults) {
        if (addDefaults) {
            addDefaultTags();
            if(tagMap != null && ! tagMap.isEmpty()) {
                this.tagMap.putAll(tagMap);
            }
        }
        else {
            if (tagMap != null) {
                this.tagMap = tagMap;
            }
            else {
                this.tagMap = new HashMap();
            }
        }
    }
    
    public TagAliasMap(HashMap tagMap) {
        this(tagMap, false);
    }
    
    public TagAliasMap() {
        this(null, true);
    }
    
    /** Adds default mappings from presentational tags to more semantic tags. */
    public void addDefaultTags() {
        if (tagMap == null) {
            tagMap = new HashMap();
        }
        // Mappings are added in both lower case and upper case because lookups are case sensitive.
        addTagMapping("i", "em", true);
        addTagMapping("b", "strong", true);
        addTagMapping("s", "strike", true);
    }
    
    /** Removes default mappings from presentational tags to more semantic tags. */
    public void removeDefaultTags() {
        if (tagMap != null) {
            removeTagMapping("i", true);
            removeTagMapping("b", true); 
            removeTagMapping("s", true);
        }
    }

    /**
     * Tag aliasing. Replaces given tags with aliases specified in tagMap. 
     * Note that names are case sensitive!
     */
    public void replaceTags(Node node) {
        // The node is renamed before its children are walked. Children are reached through the
        // node passed in, so renameElement is assumed to leave that node in the tree.
        if (node != null && tagMap != null && tagMap.size() > 0) {
            String name = node.getNodeName();
            if (tagMap.containsKey(name)) {
                renameNode(node, (String) tagMap.get(name));
            }
            Node child = node.getFirstChild();
            while (child != null) {
                replaceTags(child);
                child = child.getNextSibling();
            }
        }
    }

    private void renameNode(Node node, String newName) {
        DomUtil.renameElement(node, newName);
    }

    /** 
     * Adds a mapping from one tag name to another for tag aliasing. 
     * If addSwapped is set, the lower case and the upper case forms are added.
     */
    public void addTagMapping(String rawTag, String aliasTag, boolean addSwapped) {
        if (addSwapped) {
            // Upper-case keys map to upper-case aliases, for example "B" to "STRONG".
            tagMap.put(rawTag.toLowerCase(), aliasTag.toLowerCase());
            tagMap.put(rawTag.toUpperCase(), aliasTag.toUpperCase()); 
        }
        else {
            tagMap.put(rawTag, aliasTag);
        }
    }

    /** Removes a mapping from tagMap.
     * If removeSwapped is set, the lower case and the upper case forms are removed.
     */
    public void removeTagMapping(String rawTag, boolean removeSwapped) {
        if (removeSwapped) {
            tagMap.remove(rawTag.toLowerCase()); 
            tagMap.remove(rawTag.toUpperCase());
        }
        else {
            tagMap.remove(rawTag);
        }
    }

    /**
     * Adds a mapping for the tag name exactly as given.
     */
    public void addTagMapping(String rawTag, String aliasTag) {
        addTagMapping(rawTag, aliasTag, false);
    }
    
    /**
     * Removes the mapping for the tag name exactly as given.
     */
    public void removeTagMapping(String rawTag) {
        removeTagMapping(rawTag, false);
    }
}
