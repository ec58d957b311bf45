package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * <p>A ColorProvider which uses the first parameter of a color value, given in double quotes, to look up
 * the registered ColorProvider to delegate the operation to.</p>
 */

public class ContextColorProvider implements ColorProvider {
    /**
     * Insertion order is kept, but lookups go by exact key only.
     */
    private LinkedHashMap providers;

    public ContextColorProvider() {
    }

    public void putColorProvider(String spec,ColorProvider provider) {
        if(provider!=null) {
            if(providers==null) providers = new LinkedHashMap();
            providers.put(spec,provider);
        }
    }

    public void removeColorProvider(String spec) {
        if(providers!=null) {
            providers.remove(spec);
        }
    }

    /**
     * Returns null without providers, when the first parameter lacks double quotes, or when no
     * provider is registered for the quoted name.
     */
    public Color getColor(CSSValueImpl value, BlockBox view) {
        if(providers!=null && !providers.isEmpty()) {
            String param = StringToolkit.extract(value.getParameterString(0), "\"", "\"");
            if(param!=null) {
                Object o = providers.get(param);
                if(o!=null) return ((ColorProvider)o).getColor(value,view);
            }
        }
        return null;
    }

}
