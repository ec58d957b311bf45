/*
 * Declares an empty script prototype interface registered under the name MutationRecord.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.ProtoInterface;

@ProtoInterface("MutationRecord")
public interface MutationRecordProto {

}
