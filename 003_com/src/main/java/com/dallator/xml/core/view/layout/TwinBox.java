import com.dallator.xml.core.view.css.ViewRoot;
package com.dallator.xml.core.view.layout;
import com.dallator.xml.core.view.css.ViewRoot;

import com.dallator.xml.core.view.css.ViewRoot;
/**
import com.dallator.xml.core.view.css.ViewRoot;
 *
import com.dallator.xml.core.view.css.ViewRoot;
 * @param <T> the type of the wrapped {@link LayoutBox}.
import com.dallator.xml.core.view.css.ViewRoot;
 */
import com.dallator.xml.core.view.css.ViewRoot;
public class TwinBox<T extends LayoutBox> {
import com.dallator.xml.core.view.css.ViewRoot;
    
import com.dallator.xml.core.view.css.ViewRoot;
    T box; 
import com.dallator.xml.core.view.css.ViewRoot;
    
import com.dallator.xml.core.view.css.ViewRoot;
    /**
import com.dallator.xml.core.view.css.ViewRoot;
     * 
import com.dallator.xml.core.view.css.ViewRoot;
     * @param box should be the first twin
import com.dallator.xml.core.view.css.ViewRoot;
     */
import com.dallator.xml.core.view.css.ViewRoot;
    public TwinBox(T box) {
import com.dallator.xml.core.view.css.ViewRoot;
        // Construction fails unless the box reports isLastTwin().
import com.dallator.xml.core.view.css.ViewRoot;
        if (!box.isLastTwin()) throw new IllegalArgumentException("specified box is not a first twin");
import com.dallator.xml.core.view.css.ViewRoot;
        this.box=box;
import com.dallator.xml.core.view.css.ViewRoot;
    }
import com.dallator.xml.core.view.css.ViewRoot;

import com.dallator.xml.core.view.css.ViewRoot;
    public final ViewRoot getDocumentContext() {
import com.dallator.xml.core.view.css.ViewRoot;
        return this.box.getLayoutContext();
import com.dallator.xml.core.view.css.ViewRoot;
    }
import com.dallator.xml.core.view.css.ViewRoot;

import com.dallator.xml.core.view.css.ViewRoot;
    public final T getBox() {
import com.dallator.xml.core.view.css.ViewRoot;
        return this.box;
import com.dallator.xml.core.view.css.ViewRoot;
    }
import com.dallator.xml.core.view.css.ViewRoot;

import com.dallator.xml.core.view.css.ViewRoot;
    public final T getTwin() {
import com.dallator.xml.core.view.css.ViewRoot;
        // Unchecked cast: the box's twin tail is returned as T.
import com.dallator.xml.core.view.css.ViewRoot;
        return (T) this.box.getTwinTail();
import com.dallator.xml.core.view.css.ViewRoot;
    }
import com.dallator.xml.core.view.css.ViewRoot;
}
