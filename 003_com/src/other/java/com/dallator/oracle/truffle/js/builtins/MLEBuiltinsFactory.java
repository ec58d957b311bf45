/*
 * Builds the node for a one-argument builtin. The factory method create wraps the first argument
 * node. Each execute evaluates that node in the current frame, passes its value to the inherited
 * registerHook and returns what registerHook returns.
 */
package com.dallator.oracle.truffle.js.builtins;

import com.dallator.oracle.truffle.api.dsl.GeneratedBy;
import com.dallator.oracle.truffle.api.dsl.NeverDefault;
import com.dallator.oracle.truffle.api.frame.VirtualFrame;
import com.dallator.oracle.truffle.api.nodes.Node;
import com.dallator.oracle.truffle.js.nodes.JavaScriptNode;
import com.dallator.oracle.truffle.js.nodes.function.JSBuiltin;
import com.dallator.oracle.truffle.js.runtime.JSContext;

@GeneratedBy(MLEBuiltins.class)
public final class MLEBuiltinsFactory {

    @GeneratedBy(MLEBuiltins.MLERegisterEsmLookupNode.class)
    @SuppressWarnings("javadoc")
    public static final class MLERegisterEsmLookupNodeGen extends MLEBuiltins.MLERegisterEsmLookupNode {

        @Node.Child private JavaScriptNode argument0_;

        private MLERegisterEsmLookupNodeGen(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            super(context, builtin);
            // Only the first entry is kept, and any further arguments are ignored; a null or empty
            // array leaves the child null.
            this.argument0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        public JavaScriptNode[] getArguments() {
            // A new one-element array is built on every call, so writing into the returned array
            // does not change the child field.
            return new JavaScriptNode[] { argument0_ };
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            Object arg0Value_ = this.argument0_.execute(frameValue);
            return registerHook(arg0Value_);
        }

        @NeverDefault
        public static MLEBuiltins.MLERegisterEsmLookupNode create(JSContext context, JSBuiltin builtin, JavaScriptNode[] arguments) {
            return new MLERegisterEsmLookupNodeGen(context, builtin, arguments);
        }

    }
}
