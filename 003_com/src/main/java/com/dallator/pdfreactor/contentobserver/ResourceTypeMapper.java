/*
 * Translates a util ResourceType into this package's ResourceType by constant name, giving UNKNOWN
 * for null or for names with no local match.
 */
package com.dallator.pdfreactor.contentobserver;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ResourceTypeMapper {

    /**
     * Local constant names are gathered once, so valueOf is called only for a name that exists and
     * cannot throw.
     */
    private static final List<String> knownTypeNames = Arrays.asList(ResourceType.values())
            .stream()
            .map(t -> t.name())
            .collect(Collectors.toList());

    public static ResourceType toLocalResourceType(com.dallator.util.ResourceType type) {
        ResourceType result = null;
        if (type != null && knownTypeNames.contains(type.name())) {
            result = ResourceType.valueOf(type.name());
        } else {
            result = ResourceType.UNKNOWN;
        }
        return result;
    }
}
