/*
 * Lists the XHTML elements treated as containers, with "div" as the default. The names can be read
 * either as the shared static array or by copying them into a caller's collection.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.container.ContainerConfig;

import java.util.Collection;

public class XHTMLContainerConfig extends ContainerConfig {

    private static final String[] containerElements = new String[]{"div", "center", "blockquote", "form", "fieldset"};

    private static final String defaultContainerElement = "div";

    public XHTMLContainerConfig() {
    }

    /**
     * @see ContainerConfig#getContainerElements()
     */
    public String[] getContainerElements() {
        return containerElements;
    }

    /**
     * @see ContainerConfig#getContainerElements(java.util.Collection)
     */
    public final void getContainerElements(Collection containerElements) {
        // A null collection is ignored. The names are appended without clearing or checking what
        // is already there, so passing the same List twice adds each name twice.
        if (containerElements != null) {
            for (int i = 0, n = XHTMLContainerConfig.containerElements.length; i < n; i++) {
                containerElements.add(XHTMLContainerConfig.containerElements[i]);
            }
        }
    }


    /**
     * @see ContainerConfig#getDefaultContainerElement()
     */
    public String getDefaultContainerElement() {
        return defaultContainerElement;
    }

}
