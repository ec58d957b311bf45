/*
 * Exposes an associated DOM node through a getter annotated with HideFromJs.
 */
package com.dallator.css.dom2;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import org.w3c.dom.Node;

public interface RelatedNodeHolder {

    @HideFromJs
    public Node getRelatedNode();

}
