/*
 * Callback that receives a RevalidateEvent reporting whether the document size changed.
 */
package com.dallator.xml.core.view.css;

public interface RevalidateListener {

    public void revalidateComponent(RevalidateEvent revalidateEvent);
}
