/*
 * Empty StyleSheet prototype that ProtoCSSStyleSheet extends.
 */
package com.dallator.xml.core.bom.script.proto;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("StyleSheet")
public interface ProtoStyleSheet {

}
