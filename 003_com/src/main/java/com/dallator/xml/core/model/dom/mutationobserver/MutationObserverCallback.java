/*
 * Receives an observer's pending records together with the observer itself, in one batch.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

@FunctionalInterface
public interface MutationObserverCallback {

    public void apply(MutationRecord[] mutations, MutationObserver observer);

}
