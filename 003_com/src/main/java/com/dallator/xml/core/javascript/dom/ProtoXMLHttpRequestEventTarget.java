/*
 * Adds no methods of its own, inheriting all from ProtoEventTarget under the name
 * XMLHttpRequestEventTarget.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.bom.script.proto.ProtoEventTarget;

@ProtoInterface("XMLHttpRequestEventTarget")
public interface ProtoXMLHttpRequestEventTarget extends ProtoEventTarget {

}
