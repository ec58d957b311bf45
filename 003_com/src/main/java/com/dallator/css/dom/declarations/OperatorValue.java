/*
 * Fixed set of computed values for operators. The static block builds exactly one instance per
 * OperatorType into the public EnumMap, and the private constructor leaves that map as the only
 * source of instances.
 */
package com.dallator.css.dom.declarations;

import java.util.EnumMap;
import java.util.Objects;

public class OperatorValue extends ComputedValue {

    public static final EnumMap<OperatorType, OperatorValue> instances = new EnumMap<>(OperatorType.class);

    static {
        for (var op : OperatorType.values()) {
            instances.put(op, new OperatorValue(op));
        }
    }

    private final OperatorType operator;

    private OperatorValue(OperatorType operator) {
        super(Objects.hash(operator));
        this.operator = operator;
    }

    @Override
    public OperatorType getOperator() {
        return operator;
    }

    @Override
    public String getCssText() {
        // Serializes as the operator's own toString text.
        return operator.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OperatorValue other = (OperatorValue) obj;
        return operator == other.operator;
    }

}
