package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

/**
 * Prototype definition for CSS Media Query Lists
 */
@ProtoInterface("MediaQueryList")
public interface ProtoMediaQueryList extends ProtoEventTarget {

}
