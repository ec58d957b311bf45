/*
 * Keeps the declarations of one block in a hash map keyed by property. getValue answers the five
 * mirrored properties straight from fields and every other property through a map lookup.
 * createSubset either filters by a property set, choosing the smaller ArrayDeclarationMap when few
 * entries match, or, given null, makes a full copy. That copy shares the DeclaredValue objects but
 * gets its own map and its own flags map. The flags map inherited from DeclarationBlock is
 * filtered or copied alongside the values.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * HashMap-backed declarations. The values of five frequently read properties are also kept in
 * fields. Invariant: each field holds the value of its entry in valuesByProperty, or null when
 * there is no entry. putValue and remove keep the two in step.
 */
public class IndexedStyleMap extends DeclarationBlock {
    private final Map<CssProperty, DeclaredValue> valuesByProperty = new HashMap<CssProperty, DeclaredValue>();
    private ComputedValue lineHeight;
    private ComputedValue color;
    private ComputedValue fontWeight;
    private ComputedValue display;
    private ComputedValue direction;

    public IndexedStyleMap(ValueFactoryImpl factory) {
        super(factory);
    }

    @Override
    DeclarationBlock createSubset(Set<CssProperty> properties) {
        // A null property set means a full copy rather than an empty subset.
        if (properties != null) {
            HashSet<Map.Entry<CssProperty, DeclaredValue>> filterResult = new HashSet<Map.Entry<CssProperty, DeclaredValue>>();
            for(Map.Entry<CssProperty, DeclaredValue> entry: valuesByProperty.entrySet()) {
                if (properties.contains(entry.getKey())) {
                    filterResult.add(entry);
                }
            }
            DeclarationBlock subset;
            // For example, three matching entries go into an ArrayDeclarationMap and six go into a
            // new IndexedStyleMap.
            if (filterResult.size() <= 5) {
                subset = new ArrayDeclarationMap(context, 5);
            } else {
                subset = new IndexedStyleMap(context);
            }
            for(Map.Entry<CssProperty, DeclaredValue> entry: filterResult) {
                subset.put(entry.getKey(), entry.getValue());
            }
            // When flags exist, the subset gets its own flags map holding only the entries for
            // requested properties, which may end up empty.
            if (flags != null) {
                subset.flags = new HashMap<CssProperty, Boolean>();
                for(Map.Entry<CssProperty, Boolean> entry: flags.entrySet()) {
                    if (properties.contains(entry.getKey())) {
                        subset.flags.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return subset;
        } else {
            IndexedStyleMap copy = new IndexedStyleMap(context);
            // The mirrored fields are copied as they stand instead of being rebuilt, which is
            // valid because the copy's map holds the same entries.
            copy.valuesByProperty.putAll(valuesByProperty);
            copy.lineHeight = lineHeight;
            copy.color = color;
            copy.fontWeight = fontWeight;
            copy.display = display;
            copy.direction = direction;
            copy.flags = flags != null ? new HashMap<CssProperty, Boolean>(flags) : null;
            return copy;
        }
    }

    @Override
    protected boolean putValue(CssProperty property, DeclaredValue declaredValue) {
        if (property == CssProperty.LINE_HEIGHT) {
            lineHeight = declaredValue.getValue();
        } else if (property == CssProperty.COLOR) {
            color = declaredValue.getValue();
        } else if (property == CssProperty.FONT_WEIGHT) {
            fontWeight = declaredValue.getValue();
        } else if (property == CssProperty.RO_DISPLAY) {
            display = declaredValue.getValue();
        } else if (property == CssProperty.DIRECTION) {
            direction = declaredValue.getValue();
        }
        // An existing entry for the property is replaced, and the result is true whatever was
        // there before.
        valuesByProperty.put(property, declaredValue);
        return true;
    }

    @Override
    public ComputedValue remove(CssProperty property) {
        if (property == CssProperty.LINE_HEIGHT) {
            lineHeight = null;
        } else if (property == CssProperty.COLOR) {
            color = null;
        } else if (property == CssProperty.FONT_WEIGHT) {
            fontWeight = null;
        } else if (property == CssProperty.RO_DISPLAY) {
            display = null;
        } else if (property == CssProperty.DIRECTION) {
            direction = null;
        }
        // Returns the removed entry's value, or null when the property had none.
        DeclaredValue specified = valuesByProperty.remove(property);
        return specified != null ? specified.getValue() : null;
    }

    /**
     * Removing through this iterator does not clear the mirrored fields; use remove.
     */
    @Override
    public Iterator<Map.Entry<CssProperty, DeclaredValue>> entries() {
        return valuesByProperty.entrySet().iterator();
    }

    @Override
    public ComputedValue getValue(CssProperty property) {
        // For the five mirrored properties the field answers without touching the map, so it must
        // match the map entry or callers of getValue and getSpecified see different values.
        if (property == CssProperty.LINE_HEIGHT) {
            return lineHeight;
        } else if (property == CssProperty.COLOR) {
            return color;
        } else if (property == CssProperty.FONT_WEIGHT) {
            return fontWeight;
        } else if (property == CssProperty.RO_DISPLAY) {
            return display;
        } else  if (property == CssProperty.DIRECTION){
            return direction;
        }
        DeclaredValue declaredValue = valuesByProperty.get(property);
        return declaredValue != null ? declaredValue.getValue() :null;
    }

    /**
     * Unlike getValue, returns the whole DeclaredValue with its specificity, importance and source
     * info.
     */
    public DeclaredValue getSpecified(CssProperty property) {
        return valuesByProperty.get(property);
    }

    @Override
    public int size() {
        return valuesByProperty.size();
    }

    @Override
    protected Set<CssProperty> keys() {
        // The key set is the map's live view, so it reflects later puts and removes.
        return valuesByProperty.keySet();
    }

    /**
     * Same as getSpecified.
     */
    @Override
    public DeclaredValue get(CssProperty property) {
        return getSpecified(property);
    }

}
