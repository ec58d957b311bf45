/*
 * Declares MutationObserver-named calls that observe a Node with MutationObserverInit options,
 * disconnect, and take records as a MutationRecordProto array.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserverInit;

import org.w3c.dom.Node;

@ProtoInterface("MutationObserver")
public interface ProtoMutationObserver {
    /**
     * options is the trailing parameter beyond nonOptionalCount 1.
     */
    @IdlParams(validCounts = { 1, 2 }, nonOptionalCount = 1)
    void observe(Node target, MutationObserverInit options);

    @IdlParams(validCounts = 0)
    void disconnect();

    @IdlParams(validCounts = 0)
    MutationRecordProto[] takeRecords();
}
