/*
 * Yes-or-no test on a box, used by NodeCollector's traversals.
 */
package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.BoxView;

public interface NodeFilter2 {
    boolean accepts(BoxView box);

}
