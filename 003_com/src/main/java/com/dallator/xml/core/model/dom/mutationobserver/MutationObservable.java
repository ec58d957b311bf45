/*
 * Nodes that can hold registered mutation observers; MutationObserver and the manager read and
 * change each node's registered observer container.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public interface MutationObservable {

    @HideFromJs
    boolean hasRegisteredObserverList();

    @HideFromJs
    RegisteredObserverContainer getRegisteredObserverList();

    @HideFromJs
    boolean isSuppressObservers();

    @HideFromJs
    boolean setSuppressObservers(boolean suppressed);

}
