/*
 * Declares the script-facing MediaList prototype, which adds and removes media by name, one
 * argument each.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition fo CSS Media Lists
 */
@ProtoInterface("MediaList")
public interface ProtoMediaList {

    @IdlParams(validCounts = 1)
    void appendMedium(String medium);

    @IdlParams(validCounts = 1)
    void deleteMedium(String medium);
}
