/*
 * Base for pagination steps that keep a source box and a result box, built from a view root.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class MergeOperation extends PaginationOperation {

    protected BoxViewNode box;
    protected BoxViewNode result;

    public MergeOperation (ViewRoot viewRoot) {
        super(viewRoot);
    }

}
