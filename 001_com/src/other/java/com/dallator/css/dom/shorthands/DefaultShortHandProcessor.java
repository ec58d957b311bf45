/*
 * Entry point for shorthand expansion: holds one processor per supported shorthand, indexed by
 * name, and forwards each property to the processor registered under its name. A name without a
 * processor resolves to null, which tells a caller the property is not handled as a shorthand;
 * SHORTHAND_PROPERTY_SET lists the handled names.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultShortHandProcessor extends ShortHandProcessor {
    /**
     * Indices into BorderShortHandProcessor.SIDE_PROCESSORS for the four side shorthands.
     */
    public static final short BORDER_TOP_SHORTHAND = 0;

    public static final short BORDER_RIGHT_SHORTHAND = 1;

    public static final short BORDER_BOTTOM_SHORTHAND = 2;

    public static final short BORDER_LEFT_SHORTHAND = 3;

    public static final short BORDER_SHORTHAND = 4;

    public static final short OUTLINE_SHORTHAND = 5;

    /**
     * The four border side entries are the same instances that the border processor delegates to;
     * the short passed to BorderSideShortHandProcessor selects a row of
     * DIRECTION_PROPERTYNAMES_ALL.
     */
    private static final ShortHandProcessor[] PROCESSORS = {
            new BorderShortHandProcessor(),
            BorderShortHandProcessor.SIDE_PROCESSORS[BORDER_TOP_SHORTHAND],
            BorderShortHandProcessor.SIDE_PROCESSORS[BORDER_RIGHT_SHORTHAND],
            BorderShortHandProcessor.SIDE_PROCESSORS[BORDER_BOTTOM_SHORTHAND],
            BorderShortHandProcessor.SIDE_PROCESSORS[BORDER_LEFT_SHORTHAND],
            new BorderStyleShortHandProcessor("outline", new String[] { "outline-width", "outline-style", "outline-color" }),
            new BorderSideShortHandProcessor("border-width", (short) 0),
            new BorderSideShortHandProcessor("border-style", (short) 1),
            new BorderSideShortHandProcessor("border-color", (short) 2),
            new BorderSideShortHandProcessor("margin", (short) 4),
            new BorderSideShortHandProcessor("padding", (short) 5),
            new DuplicatingShortHandProcessor("border-radius", new String[] { "border-top-right-radius", "border-bottom-right-radius", "border-bottom-left-radius", "border-top-left-radius" }),
            new BackgroundShortHandProcessor(),
            new FontShortHandProcessor(),
            new ListStyleShortHandProcessor(),
            new BorderStyleShortHandProcessor("-ro-column-rule", new String[] { "-ro-column-rule-width", "-ro-column-rule-style", "-ro-column-rule-color" }),
            new ColumnsShortHandProcessor()
            
    };

    /**
     * Static fields initialize in textual order, so this map must come after PROCESSORS and before
     * the key set below.
     */
    private static final Map processorsByName = indexProcessors(PROCESSORS);

    /**
     * A view of the map's keys, so it holds exactly the registered names.
     */
    public static final Set SHORTHAND_PROPERTY_SET = processorsByName.keySet();

    public static final DefaultShortHandProcessor SHORTHAND_PROCESSOR = new DefaultShortHandProcessor();

    /**
     * Gets a null name; this instance is not in the map and dispatches by the property's name
     * instead.
     */
    DefaultShortHandProcessor() {
        super(null);
    }

    private static Map indexProcessors(final ShortHandProcessor[] pProcessors) {
        // A capacity of ceil(17 * 1.34) = 23 for the 17 processors keeps the default 0.75 load
        // factor from forcing a resize while the map is filled.
        final Map rval = new HashMap((int) Math.ceil(pProcessors.length * 1.34f));
        // Filling backward means that if two processors shared a name, the one earlier in the
        // array would win.
        for (int i = pProcessors.length - 1; i >= 0; i--) {
            rval.put(pProcessors[i].getName(), pProcessors[i]);
        }
        return rval;
    }

    public NonOMProperty[] resolveShortHandProperty(NonOMProperty pProperty) {
        final String name = pProperty.getName();
        final ShortHandProcessor processor = (ShortHandProcessor) processorsByName.get(name);
        return (processor != null) ? processor.resolveShortHandProperty(pProperty) : null;
    }
}
