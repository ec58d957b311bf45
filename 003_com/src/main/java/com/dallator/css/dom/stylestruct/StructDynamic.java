/*
 * Holds properties keyed by a name string rather than by a CssProperty constant, in a map that is
 * created only when first needed. The enum-based setProperty and getProperty overrides throw
 * UnsupportedOperationException, so callers must use the String overloads, and isPropertyHandled
 * answers false for every enum property. The struct is built with a null property list. derive
 * copies the map into a new instance bound to another owner: the map itself is copied, while the
 * NonOMProperty objects inside it are shared.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StructDynamic extends AbstractStyleStruct {

    /**
     * Name-to-property map; it stays null until the first String-keyed setProperty call, and
     * readers treat null as empty.
     */
    private Map<String, NonOMProperty> properties2;

    public StructDynamic(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, null);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.DYNAMIC;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {

    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return null;
    }

    @Override
    public AbstractStyleStruct derive(ComputedStyleData ownerStyleData) {
        StructDynamic derivation = new StructDynamic(ownerStyleData);
        // A null map stays null in the derived copy, which getProperty(String) then reads as
        // "nothing set".
        if (properties2 != null) {
            derivation.properties2 = new HashMap<>(properties2);
        }
        return derivation;
    }

    @Override
    public void makeComputed() {

    }

    @Override
    public boolean isPropertyHandled(CssProperty propertyEnum) {
        return false;
    }

    @Override
    public void setProperty(CssProperty propertyEnum, NonOMProperty property, boolean forceImportant) {
        throw new UnsupportedOperationException("The Style struct of the type " + getType() + " does not handle enum based Css Properties.");
    }

    /**
     * Passing a null property removes the name instead of storing a null entry; the map is still
     * created even when the call only removes.
     */
    public void setProperty(String propertyName, NonOMProperty property) {
        if (properties2 == null) {
            properties2 = new HashMap<>();
        }
        if (property != null) {
            properties2.put(propertyName, property);
        } else {
            properties2.remove(propertyName);
        }
    }

    @Override
    public NonOMProperty getProperty(CssProperty propertyEnum) {
        throw new UnsupportedOperationException("The Style struct of the type " + getType() + " does not handle enum based Css Properties.");
    }

    public NonOMProperty getProperty(String propertyName) {
        // No map yet means no String-keyed property has been set, so the answer is null.
        if (properties2 == null) {
            return null;
        }
        return properties2.get(propertyName);
    }

}
