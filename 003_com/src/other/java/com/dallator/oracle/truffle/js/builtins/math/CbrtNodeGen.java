/*
 * Applies cbrt to one child's value without any specialization state. Every execution runs the
 * child generically and passes the resulting object straight to cbrt.
 */
package com.dallator.oracle.truffle.js.builtins.math;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

@GeneratedBy(CbrtNode.class)
public final class CbrtNodeGen extends CbrtNode {

    @Node.Child private JavaScriptNode argument0;

    private CbrtNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        super(context, builtin);
        // A null or empty argument array leaves argument0 null.
        this.argument0 = arguments != null && 0 < arguments.length ? arguments[0] : null;
    }

    @Override
    public JavaScriptNode[] getArguments() {
        // Returns a fresh array on each call, so callers cannot change the child field through it.
        return new JavaScriptNode[] {argument0};
    }

    @Override
    public Object execute(VirtualFrame frameValue) {
        Object argument0Value = argument0.execute(frameValue);
        return cbrt(argument0Value);
    }

    @NeverDefault
    public static CbrtNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
        return new CbrtNodeGen(context, builtin, arguments);
    }

}
