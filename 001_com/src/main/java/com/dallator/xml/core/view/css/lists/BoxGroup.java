/*
 * Defines a box view group that answers membership checks and is told of added boxes, removed
 * boxes and the end of a modification.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.xml.core.view.css.BoxViewNode;

public interface BoxGroup {
    public boolean isMember(BoxViewNode boxView);

    public void boxAdded(BoxViewNode boxView);

    public void boxRemoved(BoxViewNode boxView);

    public void modificationEnd();
}
