/*
 * Runs collator initialization by passing executeInit's arguments straight to the inherited
 * initializeCollator and returning its result. The class holds no specialization state or cached
 * child nodes. Instances are made only through create, which hands the JSContext to the
 * superclass.
 */
package com.dallator.oracle.truffle.js.nodes.intl;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.js.runtime.JSContext;
import com.dallator.oracle.truffle.js.runtime.builtins.intl.JSCollatorObject;

@GeneratedBy(InitializeCollatorNode.class)
public final class InitializeCollatorNodeGen extends InitializeCollatorNode {

    private InitializeCollatorNodeGen(JSContext context) {
        super(context);
    }

    @Override
    public JSCollatorObject executeInit(JSCollatorObject collator, Object locales, Object opts) {
        return initializeCollator(collator, locales, opts);
    }

    @NeverDefault
    public static InitializeCollatorNode create(JSContext context) {
        return new InitializeCollatorNodeGen(context);
    }

}
