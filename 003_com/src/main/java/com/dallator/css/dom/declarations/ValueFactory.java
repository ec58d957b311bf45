/*
 * Factory that produces every computed value kind through a KeyedCache. Each create method first
 * takes the cache's key object with getKey, writes the arguments into the key's public fields, and
 * then calls create. Writing the fields between those two calls is required, because the key's
 * hashCode and equals decide which requests count as the same value. reset clears all nine caches
 * together.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssFunction;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.KeyedCache;

public class ValueFactory {

    private final KeyedCache<ValueList.Builder, ValueList> valueListFactory;

    private final KeyedCache<StringValue.Builder, StringValue> identFactory;

    private final KeyedCache<StringValue2.Builder, StringValue2> stringFactory;

    private final KeyedCache<IntegerValue.Builder, IntegerValue> integerFactory;

    private final KeyedCache<DimensionValue.DimensionBuilder, DimensionValue> floatFactory;

    private final KeyedCache<FunctionValue2.Builder, FunctionValue2> functionFactory;

    private final KeyedCache<FunctionValue.Builder, FunctionValue> namedFactory;

    private final KeyedCache<FunctionValue3.CalcValueFactory, FunctionValue3> calcFactory;

    private final KeyedCache<DeclaredValue.DeclaredValueFactory, DeclaredValue> selectorFactory;

    /**
     * Only the function cache's keys receive the context, because FunctionValue2.Builder passes it
     * on to FunctionValue3.create.
     */
    ValueFactory(ValueFactoryImpl context) {
        valueListFactory = new KeyedCache<>(ValueList.Builder::new);
        identFactory = new KeyedCache<>(StringValue.Builder::new);
        stringFactory = new KeyedCache<>(StringValue2.Builder::new);
        integerFactory = new KeyedCache<>(IntegerValue.Builder::new);
        floatFactory = new KeyedCache<>(DimensionValue.DimensionBuilder::new);
        functionFactory = new KeyedCache<>(() -> new FunctionValue2.Builder(context));
        namedFactory = new KeyedCache<>(FunctionValue.Builder::new);
        calcFactory = new KeyedCache<>(FunctionValue3.CalcValueFactory::new);
        selectorFactory = new KeyedCache<>(DeclaredValue.DeclaredValueFactory::new);
    }

    /**
     * Resets all nine caches, so later requests build fresh instances.
     */
    public void reset() {
        valueListFactory.reset();
        identFactory.reset();
        stringFactory.reset();
        integerFactory.reset();
        floatFactory.reset();
        functionFactory.reset();
        namedFactory.reset();
        calcFactory.reset();
        selectorFactory.reset();
    }

    public ValueList createValueList(ComputedValue[] items) {
        // ValueList keeps this array and hashes it when it is built, so changing its elements
        // afterwards would break the stored hash's agreement with equals.
        var key = valueListFactory.getKey();
        key.items = items;
        return valueListFactory.create();
    }

    public StringValue createIdent(String identifier) {
        var key = identFactory.getKey();
        key.text = identifier;
        return identFactory.create();
    }

    public StringValue2 createString(String text) {
        var key = stringFactory.getKey();
        key.text = text;
        return stringFactory.create();
    }

    public IntegerValue createInteger(int value) {
        var key = integerFactory.getKey();
        key.value = value;
        return integerFactory.create();
    }

    public DimensionValue createFloat(float number, CssUnit unit) {
        var key = floatFactory.getKey();
        // Amount and unit are both part of the key, so 2 px and 2 em are distinct requests.
        key.amount = number;
        key.unit = unit;
        return floatFactory.create();
    }

    public FunctionValue2 createFunction(CssFunction type, ComputedValue params) {
        var key = functionFactory.getKey();
        key.type = type;
        key.params = params;
        return functionFactory.create();
    }

    public FunctionValue createNamed(String name, ComputedValue params) {
        var key = namedFactory.getKey();
        key.name = name;
        key.params = params;
        return namedFactory.create();
    }

    public FunctionValue3 createCalc(CalcTree calcTree) {
        var key = calcFactory.getKey();
        key.calcTree = calcTree;
        return calcFactory.create();
    }

    public DeclaredValue createSelector(ComputedValue value, SpecificityImpl specificity, boolean important, SourceInfo sourceInfo) {
        var key = selectorFactory.getKey();
        // All four fields form the key, including the important flag and the source info.
        key.value = value;
        key.specificity = specificity;
        key.important = important;
        key.sourceInfo = sourceInfo;
        return selectorFactory.create();
    }

}
